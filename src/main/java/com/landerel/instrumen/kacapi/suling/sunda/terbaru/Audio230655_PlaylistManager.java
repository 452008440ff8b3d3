/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file, SAVE writes
 * the shared current playlist, and EXPAND builds a larger playlist from string-array resources.
 * Each step records a PlaylistStatus both in a field and in private shared preferences, so other
 * components can poll progress through the static readStatus helpers while the field feeds the
 * STATUS extra of local broadcasts. onStartCommand runs on the main thread and flips cancel flags
 * on whatever loader or expander the worker is using, which is why those fields are volatile. The
 * static currentPlaylist is shared state: SAVE and EXPAND read it, and successful load and expand
 * broadcasts replace it, so a playlist must be made current before SAVE or EXPAND is sent.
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

public class Audio230655_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance; set through setCurrentPlaylist or by the
     * loaded and expanded broadcasts, read by SAVE and EXPAND.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Only ever set to true here, by a CANCEL intent; onHandleIntent checks it before expanding
     * and after loading.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * A MAX_AGE_MILLISECS of 0 turns off the age check in loadPlaylist, because that check needs
     * maxAge > 0; without the extra the default would be 86400000 ms, or 24 hours.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230655" + "."
                + "PlaylistManager.action.LOAD", null,
                context, Audio230655_PlaylistManager.class);
        loadIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru" + ".PlaylistManager" +
                        ".extra.FILENAME",
                filename);
        loadIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru" + ".PlaylistManager" +
                        ".extra.MAX_AGE_MILLISECS",
                0L);
        return loadIntent;
    }

    public static String getActionPrefix() {
        return "com.landerel.instrumen.kacapi.suling.sunda.terbaru" + ".Audio230655.PlaylistManager" + ".";
    }

    /**
     * Reads the persisted status, so it works from any component without a service instance;
     * EXPANDING counts as loading here and also in isSaving.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; stored values are always enum names written
     * by saveStatus, so valueOf can map them back, though any other string would make it throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same preferences file and mode 0 (MODE_PRIVATE) as saveStatus, so both sides see the
        // same STATUS key.
        SharedPreferences pref = contextWrapper.getSharedPreferences(
                "com.landerel.instrumen.kacapi.suling.sunda.terbaru" + ".Audio230655.PlaylistManager", 0);
        if (pref != null) {
            if (pref.contains("STATUS")) {
                status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio230655_PlaylistManager() {
        super("Audio230655_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, so it must exist before onHandleIntent runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in use while status is SAVING is left alone, so a write in progress is not
        // interrupted; a reading or writing loader in any other state is told to stop.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.cancelState = Playlist.PlaylistLoader.LoaderCancelState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are handled here, on the main thread, so they can interrupt the work in progress.
        if (intent != null) {
            final String action = intent.getAction();
            if (("com.landerel.instrumen.kacapi.suling.sunda.terbaru" + ".Audio230655.PlaylistManager" +
                    ".action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelState = Playlist.PlaylistLoader.LoaderCancelState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop once the cancel flags are set; onDestroy then repeats
                // the cancellation for anything still pending or running.
                stopSelf();
            }
        }
        // super queues CANCEL intents too; when they reach onHandleIntent they match none of its
        // actions and are ignored.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (("com.landerel.instrumen.kacapi.suling.sunda.terbaru" + ".Audio230655.PlaylistManager" +
                    ".action.LOAD").equals(action)) {
                // Stored before any file access, so isLoading reports true while the read is in
                // progress.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.landerel.instrumen.kacapi.suling.sunda" +
                        ".terbaru" + ".PlaylistManager" + ".extra.FILENAME");
                final long maxAge = intent.getLongExtra("com.landerel.instrumen.kacapi.suling.sunda" + ".terbaru" +
                                ".PlaylistManager" + ".extra.MAX_AGE_MILLISECS",
                        86400000);
                Playlist playlist = null;
                // A null or empty filename never reaches the loader; it ends at once with
                // ERROR_LOADING and an error broadcast.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Cancellation is checked after loading and takes precedence over a playlist that
                // did load, so a cancelled request never publishes one.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    // Besides broadcasting, this makes the loaded playlist the shared current one.
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.landerel.instrumen.kacapi.suling.sunda" + ".terbaru" +
                            ".Audio230655.PlaylistManager" + ".broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru" +
                            ".PlaylistManager" + ".extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru" +
                            ".PlaylistManager" + ".extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (("com.landerel.instrumen.kacapi.suling.sunda.terbaru" + ".Audio230655" +
                    ".PlaylistManager" + ".action.SAVE").equals(action)) {
                // savePlaylist handles a null currentPlaylist or filename by reporting
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.landerel.instrumen.kacapi.suling.sunda" +
                        ".terbaru" + ".PlaylistManager" + ".extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if (("com.landerel.instrumen.kacapi.suling.sunda.terbaru" + ".Audio230655" + ".PlaylistManager" +
                    ".action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Local copy, so the whole expansion uses one source even if currentPlaylist is
                // replaced while it runs.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                final String playlistId = sourcePlaylist.id;
                final int filesResId = intent.getIntExtra("com.landerel.instrumen.kacapi.suling.sunda" +
                                ".terbaru" + ".PlaylistManager" + ".extra.FILES_RES_ID",
                        0);
                final int titlesResId = intent.getIntExtra("com.landerel.instrumen.kacapi.suling.sunda" + ".terbaru" +
                                ".PlaylistManager" + ".extra.TITLES_RES_ID",
                        0);
                final int descriptionsResId = intent.getIntExtra("com.landerel.instrumen.kacapi.suling.sunda" +
                                ".terbaru" + ".PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID",
                        0);
                final int trackTypesResId = intent.getIntExtra("com.landerel.instrumen.kacapi.suling.sunda" +
                                ".terbaru" + ".PlaylistManager" + ".extra.TRACK_TYPES_RES_ID",
                        0);
                final String filename = intent.getStringExtra("com.landerel.instrumen.kacapi.suling.sunda" +
                        ".terbaru" + ".PlaylistManager" + ".extra.FILENAME");
                // An empty filename turns saving off; a null one still reads the flag, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename) ? intent.getBooleanExtra("com.landerel" +
                                ".instrumen.kacapi.suling.sunda.terbaru" + ".PlaylistManager" +
                                ".extra.SAVE_AFTER_EXPANDING",
                        false) : false);
                // A cancel that arrived before the build started skips reading the resources
                // entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expanded playlist keeps the source's id and folder and copies its
                        // author, artwork, description and info, then gets the four resource
                        // arrays as tracks.
                        expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.folder);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.author = sourcePlaylist.author;
                            expander.artwork = sourcePlaylist.artwork;
                            expander.description = sourcePlaylist.description;
                            expander.info = sourcePlaylist.info;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation is checked before the result, so a cancelled build reports
                // CANCELLED_EXPANDING even if it returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The expanded playlist becomes current through broadcastPlaylistExpanded.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        broadcastPlaylistExpanded(expandedPlaylist);
                    }
                    // savePlaylist overwrites the EXPANDED status with SAVING, then SAVED or
                    // ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
        }
    }

    /**
     * Outcomes: FRESH with a playlist, STALE, NOT_FOUND or ERROR_LOADING with null; a cancelled
     * open leaves the status at LOADING and returns null, and onHandleIntent then reports
     * CANCELLED_LOADING. The new loader is stored in the field so a CANCEL can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        long now = System.currentTimeMillis();
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // open must run first because it supplies the timestamp used for the age check and
                // sets the cancelled or failed state tested next.
                loader.open(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    playlist = null;
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // A positive maxAge rejects playlists older than that many milliseconds.
                    long age = now - loader.timestamp;
                    // Example with maxAge 86400000: a file stamped two days earlier gives age
                    // 172800000, which is more than maxAge, so it is STALE; a timestamp in the
                    // future gives a negative age and is also STALE.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        // The playlist is read only after the age check passes; FRESH is stored
                        // before AudioService is told about it.
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnf) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Starts as true so a null playlist or a null or empty filename, which skip the write, end
        // in ERROR_SAVING and an error broadcast.
        boolean error = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy sees SAVING and leaves this write running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                error = false;
                setStatus(PlaylistStatus.SAVED);
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            broadcastPlaylistSaved(filename);
        }
    }

    /**
     * The field feeds the STATUS extra of later broadcasts. The persisted copy is what readStatus
     * reads.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * currentPlaylist is set before the broadcast is sent, so a receiver calling
     * getCurrentPlaylist gets the new playlist.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.landerel.instrumen.kacapi.suling.sunda" + ".terbaru" +
                    ".Audio230655.PlaylistManager" + ".broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru" + ".PlaylistManager" +
                    ".extra.FILENAME", filename);
            broadcastIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru" + ".PlaylistManager" +
                    ".extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.landerel.instrumen.kacapi.suling.sunda" + ".terbaru" +
                ".Audio230655.PlaylistManager" + ".broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru" + ".PlaylistManager" +
                ".extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Like broadcastPlaylistLoaded, it updates currentPlaylist before sending, but carries only
     * the playlist id.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.landerel.instrumen.kacapi.suling.sunda" + ".terbaru" +
                    ".Audio230655.PlaylistManager" + ".broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru" + ".PlaylistManager" +
                    ".extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * commit writes synchronously on the worker thread, so the stored status is up to date before
     * the next step runs.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences(
                "com.landerel.instrumen.kacapi.suling.sunda.terbaru" + ".Audio230655.PlaylistManager", 0);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the field, so every caller sets the status first; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.landerel.instrumen.kacapi.suling.sunda" + ".terbaru" +
                ".Audio230655.PlaylistManager" + ".broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru" + ".PlaylistManager" +
                ".extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru" + ".PlaylistManager" +
                    ".extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru" + ".PlaylistManager" +
                    ".extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
