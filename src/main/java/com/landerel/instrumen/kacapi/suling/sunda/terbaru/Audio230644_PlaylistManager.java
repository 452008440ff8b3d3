/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Each step's status is kept in a
 * volatile field and also written to SharedPreferences, so the static isLoading, isExpanding and
 * isSaving helpers can read it through any ContextWrapper. A loaded or expanded playlist is kept
 * in a static field that callers read with getCurrentPlaylist and that save and expand use as
 * input. Cancel intents are handled in onStartCommand on the main thread, so they can flag the
 * worker's loader and builder while a job runs; onHandleIntent then reports a cancelled status.
 */
package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio230644_PlaylistManager extends IntentService {

    /**
     * Returned by getActionPrefix; every action and broadcast name below begins with it, while the
     * extra keys do not.
     */
    private static final String ACTION_PREFIX =
            "com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230644.PlaylistManager.";
    /**
     * SharedPreferences file name shared by saveStatusValue for writes and readStatus for reads;
     * both must use the same name for the status to be seen.
     */
    private static final String PREFERENCES_KEY =
            "com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230644.PlaylistManager";
    /**
     * The single key holding the status, stored as the enum constant's name.
     */
    private static final String KEY_STATUS = "STATUS";
    /**
     * 86400000 ms = 24 h. This applies only when a load intent has no max-age extra.
     * createLoadIntent always puts 0, which turns the staleness check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * onHandleIntent handles the load, expand and save actions; cancel takes effect in
     * onStartCommand.
     */
    private static final String ACTION_LOAD_PLAYLIST =
            "com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230644.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST =
            "com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230644.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_CURRENT_PLAYLIST =
            "com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230644.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL_LOADING_OR_EXPANDING =
            "com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230644.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers registered in this
     * app's process get them.
     */
    private static final String ACTION_PLAYLIST_LOADED =
            "com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230644.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230644.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
            "com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230644.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR =
            "com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230644.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME =
            "com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it is shared by every instance of the service and by callers in the same process.
     * Load and expand replace it only on success; save and expand read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * creates and uses these objects on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * In-memory copy of the last value given to setStatus; the error and not-loaded broadcasts
     * send its name.
     */
    private volatile PlaylistStatus status;
    /**
     * Set by a cancel intent; checked after a load finishes and before an expand starts building.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;

    public Audio230644_PlaylistManager() {
        super("Audio230644_PlaylistManager");
        // Only the in-memory status starts as UNKNOWN; the stored preference is left as it was.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds an explicit intent that starts this service with the load action. A max age of 0
     * makes loadPlaylist read the file whatever its timestamp.
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent i = new Intent(ACTION_LOAD_PLAYLIST, null,
                c, Audio230644_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the stored status, not the field, so it works from any context.
     */
    static boolean isExpanding(ContextWrapper c) {
        PlaylistStatus ps = readStatus(c);
        return ps == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading too, so a caller polling this sees true through both a load and
     * an expand.
     */
    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus ps = readStatus(c);
        return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, so this is true for the whole of an expand as well as a
     * save.
     */
    static boolean isSaving(ContextWrapper c) {
        PlaylistStatus ps = readStatus(c);
        return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns null unless the file opens, the loader is neither cancelled nor failed, and the
     * timestamp passes the age check. If the loader is cancelled without failing, the status is
     * left unchanged and null is returned; onHandleIntent then sees the cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist p = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before open so the time spent opening the file does not count toward the
                // age.
                long nowDate = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = nowDate - playlistLoader.timestamp;
                    // With maxAge 86400000 and a file stamped 25 h ago, age is 90000000 > maxAge,
                    // so the status is STALE and nothing is read. A timestamp in the future gives
                    // a negative age and is also stale. maxAge 0 skips the check.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        p = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent broadcasts it.
                        AudioService.onPlaylistLoaded(p);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
     * broadcast. A successful write returns early and sends the saved broadcast instead.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(p);
            if (playlistLoader != null) {
                try {
                    playlistLoader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSavedBroadcast(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * Updates the field and the stored preference together; commit writes synchronously, so
     * readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus ps) {
        status = ps;
        saveStatusValue(KEY_STATUS, ps);
    }

    /**
     * Returns UNKNOWN when no status was ever stored. Enum.valueOf throws on a string that is not
     * a constant name; setStatus only stores names.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = c.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(KEY_STATUS)) {
                result = PlaylistStatus.valueOf(
                        sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once per service instance; all broadcast senders below use it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL_LOADING_OR_EXPANDING.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.cancelState = Playlist.PlaylistLoader.LoaderCancelState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isReading() || playlistLoader.isWriting())) {
            playlistLoader.cancelState = Playlist.PlaylistLoader.LoaderCancelState.CANCELLED;
        }
        if (playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Written before the filename is checked, so pollers see loading even for bad
                // input, which then turns into ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the 24 h default applies; createLoadIntent always sends 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Any of the three cancel signals makes the load count as cancelled; a
                    // playlist that was read is then dropped and currentPlaylist keeps its old
                    // value.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before sending, so receivers that call getCurrentPlaylist
                                // get the new playlist.
                                currentPlaylist = loadedPlaylist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status name tells receivers why nothing was loaded, such as
                            // STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Expanding builds from currentPlaylist, so a load must have succeeded first;
                // otherwise the else branch reports ERROR_EXPANDING with no id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Copied to a local so a setCurrentPlaylist call during the build does not change
                // the source.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    final String playlistId = sourcePlaylist.id;
                    // Each resource id falls back to 0 when its extra is missing.
                    int filenamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename blocks saving. A null filename still sets saveAllowed, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAllowed = ! "".equals(filename);
                    boolean shouldSave = saveAllowed &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before building, so a cancel sent before this job started skips
                    // reading the resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder keeps the source's id and folder and copies its
                            // description, category, author and source; the tracks come from the
                            // four string-array resources.
                            playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id,
                                    sourcePlaylist.folder);
                            if (playlistExpander != null) {
                                String[] filenames = res.getStringArray(filenamesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.category = sourcePlaylist.category;
                                playlistExpander.author = sourcePlaylist.author;
                                playlistExpander.source = sourcePlaylist.source;
                                expandedPlaylist = playlistExpander
                                        .addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked before the result, so a cancelled build reports CANCELLED_EXPANDING
                    // even if build returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Order is AudioService, then currentPlaylist and the expanded broadcast,
                        // then the optional save, so any saved or error broadcast from saving
                        // follows the expanded one.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (shouldSave) {
                            // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, replacing
                            // EXPANDED as the stored status.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE_CURRENT_PLAYLIST.equals(action)) {
                // Set here and again in savePlaylist; a null currentPlaylist or a missing filename
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL_LOADING_OR_EXPANDING.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Tells receivers which file was written; sent only after write returned without an exception.
     */
    private void sendPlaylistSavedBroadcast(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit runs on the worker thread and blocks until the write finishes, unlike apply.
     */
    private void saveStatusValue(String key, PlaylistStatus ps) {
        SharedPreferences sp = getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor edits = sp.edit();
            if (edits != null) {
                edits.putString(key, ps.name());
                edits.commit();
            }
        }
    }

    /**
     * The status name is always included; filename and playlist id are added only when non-null,
     * so expand errors carry only the id and load errors only the filename.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
}
