/*
 * Runs playlist work one intent at a time on a background worker thread: LOAD reads a playlist
 * from a file name or URI, EXPAND rebuilds the current playlist with tracks taken from
 * string-array resources, and SAVE writes a playlist back out. Each step records a PlaylistStatus
 * both in a field and in private SharedPreferences, so the static helpers such as
 * isLoadingOrExpanding can check progress from any ContextWrapper without a service instance.
 * Results go out as local broadcasts carrying the file name, playlist id or status name. A loaded
 * or expanded playlist is kept in a static field and also handed to AudioService. A CANCEL intent
 * is caught in onStartCommand on the main thread, so it can flag the running loader or builder
 * while onHandleIntent is still busy.
 */
package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1607597508_cee2f296b9_PlaylistManager extends IntentService {
    /**
     * Each ACTION_ string in this class begins with this prefix, so a receiver can match all of
     * them by testing against getActionPrefix.
     */
    private static final String ACTION_PREFIX    = "com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audioplayer_1607597508_cee2f296b9.PlaylistManager.";

    private static final String ACTION_LOAD      = "com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audioplayer_1607597508_cee2f296b9.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND    = "com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audioplayer_1607597508_cee2f296b9.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE      = "com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audioplayer_1607597508_cee2f296b9.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL    = "com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audioplayer_1607597508_cee2f296b9.PlaylistManager.action.CANCEL";

    /**
     * Name of the private SharedPreferences file; the persisted status is stored in it under
     * KEY_STATUS.
     */
    private static final String KEY_PLAYLIST_MANAGER_PREFS = "com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audioplayer_1607597508_cee2f296b9.PlaylistManager";

    private static final String KEY_STATUS = "STATUS";

    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audioplayer_1607597508_cee2f296b9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_LOADED = "com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audioplayer_1607597508_cee2f296b9.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audioplayer_1607597508_cee2f296b9.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audioplayer_1607597508_cee2f296b9.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = "com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audioplayer_1607597508_cee2f296b9.PlaylistManager.broadcast.ERROR";

    /**
     * Reported by readStatus until some status has been written.
     */
    private static final PlaylistStatus DEFAULT_STATUS = PlaylistStatus.UNKNOWN;

    /**
     * Public extra keys, read by receivers of the broadcasts below.
     */
    public static final String KEY_PLAYLIST_ID = "com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.PLAYLIST_ID";
    public static final String KEY_FILENAME = "com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.FILENAME";

    private static final String KEY_FILES_RES_ID = "com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.FILES_RES_ID";
    private static final String KEY_TITLES_RES_ID = "com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.TITLES_RES_ID";
    private static final String KEY_DESCRIPTIONS_RES_ID = "com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String KEY_TRACK_TYPES_RES_ID = "com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Honoured by EXPAND only when the intent's FILENAME extra is not empty.
     */
    private static final String KEY_SAVE_AFTER_EXPANDING = "com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String KEY_MAX_AGE_MILLISECS = "com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String KEY_STATUS_EXTRA = "com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.STATUS";

    /**
     * Used by LOAD when the intent has no max-age extra; createLoadIntent always puts 0, which
     * turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE = DateUtils.DAY_IN_MILLIS;

    /**
     * Volatile because the worker thread replaces these while onStartCommand and onDestroy read
     * them on the main thread to cancel.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Static, so it is shared by every instance of the service; it is set on load and expand and
     * is the input of EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirrors the status persisted in preferences; the error broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent; onHandleIntent checks it before and after its work.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, so each broadcast method depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1607597508_cee2f296b9_PlaylistManager() {
        // The name given to IntentService is used for its worker thread.
        super("Audioplayer_1607597508_cee2f296b9_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service; the max age of 0 means the file is read
     * however old it is.
     */
    static Intent createLoadIntent(final Context context, String playlistFileNameOrUri) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1607597508_cee2f296b9_PlaylistManager.class);
        intent.putExtra(KEY_FILENAME, playlistFileNameOrUri);
        intent.putExtra(KEY_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when it was read; on a stale, missing, failed or cancelled load it
     * returns null, and the status set here tells which case happened. A cancelled, unfailed load
     * sets no status here, so onHandleIntent's cancel check decides the result.
     */
    private Playlist loadPlaylist(String playlistFileNameOrUri, long maxStaleTimeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before open, so the age is measured against when the request started.
                long now = System.currentTimeMillis();

                loader.open(this, playlistFileNameOrUri);

                if (!loader.hasFailed() && !loader.isCancelled()) {
                    long age = now - loader.timestamp;
                    // A negative age (timestamp in the future) also counts as stale. With a
                    // one-day limit of 86,400,000 ms, a file written 25 hours ago has an age of
                    // 90,000,000 ms, so it becomes STALE and is not read.
                    if (maxStaleTimeMillis > 0 && (age < 0 || age > maxStaleTimeMillis)) {
                        setStatus(PlaylistStatus.STALE);

                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService learns of the new playlist here, on the worker thread,
                        // before onHandleIntent broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Static so other components can read the last persisted status; a missing key gives UNKNOWN,
     * and a stored name that matches no PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = DEFAULT_STATUS;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(KEY_PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, DEFAULT_STATUS.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty target, or an IOException while writing, ends in ERROR_SAVING and an error
     * broadcast; only a completed write reaches SAVED and the saved broadcast, then returns early.
     */
    private void savePlaylist(Playlist playlist, String playlistFileNameOrUri) {
        if (playlist != null && playlistFileNameOrUri != null && !"".equals(playlistFileNameOrUri)) {

            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {

                loader.write(this, playlistFileNameOrUri);
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(playlistFileNameOrUri);

                return;

            } catch (IOException e) {
                e.printStackTrace();

            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFileNameOrUri, null);
    }

    /**
     * Keeps the field and the preferences in step; writeStatus uses commit, which writes
     * synchronously, so the worker thread waits until the value is stored.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String playlistFileNameOrUri) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(KEY_FILENAME, playlistFileNameOrUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores the playlist as current before sending, so a receiver that calls getCurrentPlaylist
     * sees the new one; the playlist must not be null because its id is read.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String playlistFileNameOrUri) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(KEY_FILENAME, playlistFileNameOrUri);
        intent.putExtra(KEY_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra tells receivers why no playlist came back, such as STALE, NOT_FOUND or
     * ERROR_LOADING.
     */
    private void broadcastPlaylistNotLoaded(String playlistFileNameOrUri) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(KEY_STATUS_EXTRA, status.name());
        intent.putExtra(KEY_FILENAME, playlistFileNameOrUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Like the loaded broadcast, it updates currentPlaylist before receivers are told.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(KEY_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(KEY_PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Always carries the current status name; the file name and playlist id are added only when
     * they are non-null.
     */
    private void broadcastError(String playlistFileNameOrUri, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(KEY_STATUS_EXTRA, status.name());
        if (playlistFileNameOrUri != null) {
            intent.putExtra(KEY_FILENAME, playlistFileNameOrUri);
        }
        if (playlistId != null) {
            intent.putExtra(KEY_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status rather than a running instance, so they reflect
     * whatever setStatus wrote last.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While saving, the loader is left to finish its write; otherwise an active read or write is
     * marked cancelled. A running or pending builder is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isReading() || loader.isWriting()) {
                    loader.cancelState = Playlist.PlaylistLoader.LoaderCancelState.CANCELLED;
                }
            }
        }
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the file name is checked, so status queries see the
                // load as started.
                setStatus(PlaylistStatus.LOADING);

                final String playlistFileNameOrUri = intent.getStringExtra(KEY_FILENAME);
                // Without the extra, a file older than one day counts as stale.
                final long maxAgeMillis = intent.getLongExtra(KEY_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);

                if (playlistFileNameOrUri == null || "".equals(playlistFileNameOrUri)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileNameOrUri, null);

                } else {
                    Playlist playlist = loadPlaylist(playlistFileNameOrUri, maxAgeMillis);
                    // Cancellation wins over any result. A cancelled loader, or a builder cancelled
                    // by CANCEL, marks this load CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileNameOrUri, null);

                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, playlistFileNameOrUri);
                    } else {
                        broadcastPlaylistNotLoaded(playlistFileNameOrUri);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Snapshot of the shared playlist, so a later change to the static field does not
                // affect this expand.
                Playlist sourcePlaylist = currentPlaylist;
                String oldPlaylistId = null;
                if (sourcePlaylist != null) {
                    oldPlaylistId = sourcePlaylist.id;
                    // All four resource ids must be supplied, because each is passed to
                    // getStringArray below.
                    final int filesResId = intent.getIntExtra(KEY_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(KEY_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(KEY_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(KEY_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(KEY_FILENAME);
                    // An empty filename turns saving off; a null filename passes this test, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(KEY_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    // A CANCEL seen before building ends the expand without touching the builder.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;

                    } else if (sourcePlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The builder is given the source's id and folder, and the metadata
                            // below is copied over, so the expanded playlist keeps the old
                            // identity.
                            this.builder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.folder);
                            if (this.builder != null) {
                                String[] fileNames = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                this.builder.category = sourcePlaylist.category;
                                this.builder.artwork = sourcePlaylist.artwork;
                                this.builder.description = sourcePlaylist.description;
                                this.builder.version = sourcePlaylist.version;

                                // The four arrays are parallel lists of file names, titles,
                                // descriptions and track types.
                                playlist = this.builder
                                        .addTracks(fileNames, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancel that arrived during build takes priority over any playlist it
                    // returned.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);

                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before the broadcast, which also
                        // makes it the current playlist.
                        AudioService.onPlaylistExpanded(playlist);

                        broadcastPlaylistExpanded(playlist);

                        // The save writes the just-built playlist, not a later value of
                        // currentPlaylist.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes the shared current playlist; when there is none, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = currentPlaylist;
                final String playlistFileNameOrUri = intent.getStringExtra(KEY_FILENAME);

                savePlaylist(playlist, playlistFileNameOrUri);

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect at once instead
     * of waiting behind the running work. It flags this instance, marks the loader, cancels the
     * builder and asks the service to stop, which leads to onDestroy's cleanup. The intent is
     * still passed to super, where CANCEL does nothing when it is handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (loader != null) {
                    loader.cancelState = Playlist.PlaylistLoader.LoaderCancelState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
