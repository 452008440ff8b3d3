/*
 * Runs playlist load, expand and save requests one at a time on a worker thread, and reports each
 * outcome twice: as a status saved in shared preferences and as a local broadcast. A load reads a
 * playlist file, checks its age and keeps the result in the static current playlist. An expand
 * builds a new playlist from that current playlist plus four string-array resources, replaces it
 * and may then save it. Expand and save both work on the current playlist, so a load or
 * setCurrentPlaylist must come first; otherwise they report ERROR_EXPANDING or ERROR_SAVING.
 * Cancel requests are caught in onStartCommand and flag the running loader or builder.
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

public class Audio230643_PlaylistManager extends IntentService {

    /**
     * Name of the shared-preferences file that holds the persisted status. The service writes to
     * it and the static readers read from it, so both sides must use this same name.
     */
    private static final String PREFS_NAME = "com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230643.PlaylistManager";
    private static final String ACTION_PREFIX = "com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230643.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String SHARED_PREFS_PLAYLIST_STATUS = "STATUS";
    /**
     * 24 × 60 × 60 × 1000 ms. It is the maximum age used when a load intent carries no
     * EXTRA_MAX_AGE, so a file stamped 25 hours ago would be reported STALE.
     */
    private static final long PLAYLIST_MAX_AGE_1_DAY = 86400000L;
    /**
     * Static, so the loaded or expanded playlist outlives each service instance and can be read
     * through getCurrentPlaylist by code outside the service.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
     * which is why it is volatile.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistFile;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status set; broadcasts put its name in EXTRA_STATUS, and
     * onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    public Audio230643_PlaylistManager() {
        super("Audio230643_PlaylistManager");
    }

    /**
     * Max age 0 turns off the staleness check in loadPlaylist, so any file that opens and reads
     * without failure is used however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio230643_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so callers asking either
     * question treat an expansion as busy.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the playlist only on the FRESH path; STALE, NOT_FOUND and ERROR_LOADING return null
     * with that status set. A cancelled open sets no status here and also returns null, leaving
     * onHandleIntent to detect the cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Load the playlist
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                final long now = System.currentTimeMillis();
                playlistFile.open(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // If playlist is too old, don't reuse. 0 or negative max age disables this check.
                    long playlistAgeMillis = now - playlistFile.timestamp;
                    // Example: with maxAgeMillis 86400000 and a file stamped 2 hours ago, age
                    // 7200000 passes. A timestamp in the future gives a negative age and is
                    // treated as STALE.
                    if (maxAgeMillis <= 0 || (playlistAgeMillis >= 0 && playlistAgeMillis <= maxAgeMillis)) {
                        playlist = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been written yet. Mode 0 is Context.MODE_PRIVATE.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null && prefs.contains(SHARED_PREFS_PLAYLIST_STATUS)) {
            readStatus = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return readStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and goes straight to
     * ERROR_SAVING with an error broadcast, as does an IOException from write. Only a completed
     * write sets SAVED and sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String newFile) {
        if (playlist != null && newFile != null && !"".equals(newFile)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.write(this, newFile);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(newFile);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(newFile, null);
    }

    /**
     * Keeps the field and the persisted value in step, so the broadcast status and what readStatus
     * reports agree.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus(SHARED_PREFS_PLAYLIST_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent i = new Intent();
        i.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * commit writes synchronously, so a readStatus call made right after this returns already sees
     * the new value.
     */
    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports whatever status was set last, so every caller sets the failure status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent i = new Intent();
        i.setAction(ACTION_PREFIX + "broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If saving, let the save complete.
        boolean isSaving = status == PlaylistStatus.SAVING;

        // Loader work is cancelled only when no save is under way, so a save in progress can still
        // finish writing its file.
        if (!isSaving && playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting())) {
            playlistFile.cancelState = Playlist.PlaylistLoader.LoaderCancelState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before any work so that isLoading is already true while the file is being
                // read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means the one-day limit applies; createLoadIntent always
                // supplies 0 instead.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE,
                        PLAYLIST_MAX_AGE_1_DAY);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked before the result is stored, so a cancelled load never becomes the
                    // current playlist, even if loadPlaylist returned one.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced only on a successful load, so a
                            // later expand or save uses this one.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        return;
                    } else {
                        // The status sent here is the one loadPlaylist left behind, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        Intent i = new Intent();
                        i.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                        return;
                    }
                }
                // Reached only when the filename is null or empty.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else if (ACTION_EXPAND.equals(action)) {
                // Set before the work starts, so isLoading and isSaving both report true during
                // the expansion.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    Playlist expandedPlaylist = null;
                    final String playlistId = playlist.id;
                    // Each id names a string-array resource; the four arrays are handed to
                    // addTracks together.
                    final int filenamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveAsFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save is requested only when the flag is true and the filename is not
                    // empty. A null filename still passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(saveAsFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // Keeps the current playlist's id and folder and copies its author,
                            // creation time, category and tags, so the expanded playlist differs
                            // only in its tracks.
                            playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
                            if (playlistExpander != null) {
                                final String[] filenames     = r.getStringArray(filenamesResId);
                                final String[] titles        = r.getStringArray(titlesResId);
                                final String[] descriptions  = r.getStringArray(descriptionsResId);
                                final String[] trackTypes    = r.getStringArray(trackTypesResId);
                                playlistExpander.author = playlist.author;
                                playlistExpander.created = playlist.created;
                                playlistExpander.category = playlist.category;
                                playlistExpander.tags = playlist.tags;
                                expandedPlaylist =
                                        playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives during build takes precedence over any result, so the
                    // current playlist stays unchanged.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    // EXPANDED is set and the new playlist becomes current before any save, so
                    // savePlaylist then moves the status on to SAVING and SAVED.
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveAsFilename);
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // No current playlist exists, so the error carries neither a filename nor a
                // playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String newFile = intent.getStringExtra(EXTRA_FILENAME);
                // With no current playlist, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, newFile);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    // Cancel requests are handled here, before they are queued behind running work.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // These flags are read by the worker thread, so the loader and builder can stop
            // partway through and the next check in onHandleIntent sets a CANCELLED status.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.cancelState = Playlist.PlaylistLoader.LoaderCancelState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
