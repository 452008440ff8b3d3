/*
 * Runs playlist work on an IntentService worker thread: onHandleIntent dispatches load, expand and
 * save actions. Each action records a PlaylistStatus both in the status field and in private
 * SharedPreferences, then reports the outcome through local broadcasts that carry filename,
 * playlist id or status extras. Load reads a stored file through a PlaylistLoader and rejects it
 * when it is older than a maximum age; expand rebuilds the current playlist with a PlaylistBuilder
 * from string-array resources and can then save it; save writes the current playlist to a file.
 * The static currentPlaylist is shared between these actions, so expand and save act on whatever
 * the last load, expand or setCurrentPlaylist left there. Cancel requests arrive through
 * onStartCommand on the main thread and flag the running loader or builder, while the static
 * isLoading, isExpanding and isSaving helpers let other components poll the persisted status.
 */
package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.landerel.instrumen.kacapi.suling.sunda.terbaru.Playlist.PlaylistBuilder;
import com.landerel.instrumen.kacapi.suling.sunda.terbaru.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread. It loads, expands and saves playlists.
 */
public class Audio230657_PlaylistManager extends IntentService {

    /**
     * Callers set these on the intent and onHandleIntent compares them with equals, so the value
     * must match exactly; getActionPrefix is derived from ACTION_LOAD.
     */
    public static final String ACTION_LOAD = "com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230657.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230657.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230657.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230657.PlaylistManager.action.CANCEL";
    /**
     * Sent through LocalBroadcastManager with CATEGORY_DEFAULT. BROADCAST_ERROR covers invalid
     * input, cancellation, and expand or save failures, while a failed or stale load gets
     * BROADCAST_PLAYLIST_NOT_LOADED instead.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230657.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230657.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230657.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230657.PlaylistManager.broadcast.ERROR";

    /**
     * EXTRA_STATUS carries a PlaylistStatus name(), so receivers can turn it back into the enum
     * with PlaylistStatus.valueOf.
     */
    public static final String EXTRA_FILENAME = "com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.STATUS";
    /**
     * These four ids name string arrays read by the expand action; each defaults to 0 when absent,
     * so an expand intent must supply all four.
     */
    public static final String EXTRA_FILES_RES_ID = "com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Each setStatus writes this preferences file with commit, and readStatus reads it, so the
     * status outlives this service instance and is visible to other components of the app.
     */
    public static final String PREFERENCES_NAME = "com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230657.PlaylistManager";

    // Preference key under which the current status is stored.
    public static final String PREFERENCE_STATUS = "STATUS";

    /**
     * The currently loaded and/or expanded playlist.
     */
    private static Playlist currentPlaylist;

    // Local broadcast manager to send local broadcasts.
    private LocalBroadcastManager broadcastManager;

    /**
     * The worker thread replaces these fields, while onStartCommand and onDestroy read them on the
     * main thread; volatile makes a cancel reach whichever instance is current at that moment.
     */
    private volatile PlaylistLoader playlistStore;
    private volatile PlaylistBuilder playlistBuilder;

    /**
     * Current status of the service represented as the PlaylistStatus enumerator.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Whether or not a cancel request has been received.
     */
    private volatile boolean cancelled;

    /**
     * The name given to super names the worker thread.
     */
    public Audio230657_PlaylistManager() {
        super("Audio230657_PlaylistManager");
    }

    /**
     * Creates an intent that asks this service to load the playlist stored in the given file.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit component intent. A max age of 0L disables the age check in loadPlaylist, so a
        // load started through this helper accepts a file of any age.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio230657_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load playlist from local files.
     *
     * @param filename          local file name to load the playlist from.
     * @param maxAgeMillisecs   max age in milliseconds of the stored playlist; a value of 0 or
     *                          less disables the age check.
     * @return                  the freshly loaded playlist, or null if it could not be loaded,
     *                          was stale or the loading was cancelled.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        // A new loader is made for each call and kept in the field so that onStartCommand and
        // onDestroy can cancel it.
        playlistStore = new PlaylistLoader();

        if (playlistStore == null)
            return null;

        try {
            // The time is taken before opening, so the age is measured from when loading began.
            long curDate = System.currentTimeMillis();

            // Open the stored playlist file.
            playlistStore.open(this, filename);

            // Content that is not a playlist file is an ERROR_LOADING; a cancel is reported by the
            // caller.
            if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                // A cancelled open returns null with the status still LOADING; only a failed open
                // sets ERROR_LOADING here.
                if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }

            long fileTime = playlistStore.timestamp;

            // Example: with maxAgeMillisecs 86,400,000 and a file stamped 90,000,000 ms before
            // curDate, age exceeds the limit and the result is STALE. A negative age, meaning a
            // timestamp in the future, is treated as stale too.
            long age = curDate - fileTime;
            if (maxAgeMillisecs > 0L) {
                if ((age < 0L) || (age > maxAgeMillisecs)) {
                    // Stale playlist.
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }

            // Fresh playlist.
            playlist = playlistStore.read(this);
            // FRESH is set only after read returns; an IOException from read skips it and ends in
            // ERROR_LOADING instead.
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent stores currentPlaylist and sends the
            // loaded broadcast.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException fnf) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return null;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPreferences = contextWrapper.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        // A missing key leaves the result at UNKNOWN.
        if (statusPreferences != null && statusPreferences.contains(PREFERENCE_STATUS)) {
            // The stored string must be an exact PlaylistStatus constant name, because valueOf
            // throws IllegalArgumentException for any other value.
            status = PlaylistStatus.valueOf(statusPreferences.getString(PREFERENCE_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        // Swaps the .action.LOAD suffix for a dot, giving a prefix of every ACTION_ and BROADCAST_
        // constant but not of the EXTRA_ keys.
        return ACTION_LOAD.replace(".action.LOAD", ".");
    }

    /**
     * Sets the playlist that later expand and save actions work on; the worker thread also writes
     * this static field, and nothing synchronizes the two.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips writing and goes straight to ERROR_SAVING
     * with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // Write the playlist to the given file.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The field holds the writing loader, which onDestroy leaves uncancelled while the
            // status is SAVING.
            playlistStore = new PlaylistLoader(playlist);
            if (playlistStore == null)
                return;
            try {
                playlistStore.write(this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning skips the error path below; an IOException from write falls through to
                // ERROR_SAVING and an error broadcast naming the file.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updating the field together with the preference lets broadcastError read the value just set.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREFERENCE_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a readStatus call made
                // after setStatus returns sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so callers run setStatus before broadcasting the error.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class uses this manager, so it must be set before onHandleIntent
        // runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A write under way is allowed to finish when the status is SAVING; otherwise an active
        // read or write is flagged as cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore != null && (playlistStore.isReading() || playlistStore.isWriting()))
                    playlistStore.cancelState = PlaylistLoader.LoaderCancelState.CANCELLED;
            }
        }

        if (playlistBuilder != null) {
            // Only a builder that is pending or running is cancelled.
            if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
                playlistBuilder.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Load action.
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before validation, so pollers see the request even if it is
                // rejected at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default of 86,400,000 ms applies only when the extra is absent,
                // which createLoadIntent never allows.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                // Check if invalid.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // The cancel test runs after loadPlaylist returns, so it overrides any status set
                // there, even FRESH, and a playlist that was read is not stored in
                // currentPlaylist.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                        (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist == null) {
                    // Playlist loading failed.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Receivers learn why from this extra, for example STALE or NOT_FOUND as set
                    // by loadPlaylist.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                }

                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is stored before the broadcast goes out, so receivers
                    // calling getCurrentPlaylist get the new playlist.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                return;
            }

            // Expand action.
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This local shadows the static field, which is why the later assignment names the
                // class explicitly.
                Playlist currentPlaylist = getCurrentPlaylist();
                String playlistId;
                Playlist playlist = null;
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;

                    Resources resources = getResources();

                    int filesId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename still passes this test when saving is requested, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The cancel flag is checked only before building starts; a cancel during the
                    // build shows up later through playlistBuilder.isCancelled.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null && resources != null) {
                        // The rebuilt playlist keeps the current id and folder, and the lines
                        // below copy the author, artwork, description and category; only the
                        // tracks come from the resource arrays.
                        playlistBuilder = new PlaylistBuilder(currentPlaylist.id,
                                currentPlaylist.folder);
                        if (playlistBuilder != null) {
                            String[] files = resources.getStringArray(filesId);
                            String[] titles = resources.getStringArray(titlesId);
                            String[] descriptions = resources.getStringArray(descriptionsId);
                            String[] trackTypes = resources.getStringArray(trackTypesId);
                            playlistBuilder.author = currentPlaylist.author;
                            playlistBuilder.artwork = currentPlaylist.artwork;
                            playlistBuilder.description = currentPlaylist.description;
                            playlistBuilder.category = currentPlaylist.category;
                            playlist = playlistBuilder.addTracks(files, titles, descriptions,
                                    trackTypes)
                                    .build();
                        }
                    }
                    // A cancel that arrived during the build wins over a playlist that was built.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        // EXPANDED is set before any save, so with saving requested the status
                        // moves on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. The static field is
                        // replaced with it just below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The class name is needed here because the local currentPlaylist
                            // hides the static field.
                            Audio230657_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        if (shouldSave) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist, so the error carries neither a filename nor an
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            }

            // Save action.
            if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and reports ERROR_SAVING when there is no current
                // playlist.
                setStatus(PlaylistStatus.SAVING);
                Playlist currentPlaylist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
                return;
            }

            // Cancel action.
            if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here; cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect while the worker is
     * still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel action.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag is never cleared in this class, so it stays set for the rest of this
            // instance's life.
            cancelled = true;
            // Reading the volatile field once into a local keeps the check and the use on the same
            // instance while the worker may be replacing it.
            PlaylistLoader loader = playlistStore;
            if (loader != null) {
                loader.cancelState = PlaylistLoader.LoaderCancelState.CANCELLED;
            }
            PlaylistBuilder builder = playlistBuilder;
            if (builder != null) {
                builder.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed to super and queued, where onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted status, so it works without a bound service but reports only the
        // last value written.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // An expand in progress also counts as loading.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // An expand in progress also counts as saving, so callers see an expand as both loading
        // and saving.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
