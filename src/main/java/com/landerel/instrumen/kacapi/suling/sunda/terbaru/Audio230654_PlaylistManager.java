/*
 * Runs playlist loading, track expansion and saving one request at a time on an IntentService
 * worker thread, and reports each outcome through local broadcasts. LOAD reads a file through a
 * PlaylistLoader, rejects it if it is older than the allowed age, and stores the result in the
 * static current playlist. EXPAND rebuilds that playlist with tracks from four string-array
 * resources and can then save it, while SAVE writes the current playlist. Every state change goes
 * through setStatus, which also copies it into shared preferences for the static readStatus
 * helpers. CANCEL is acted on as soon as the intent arrives, and the worker checks the cancel
 * flags after each step.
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

public class Audio230654_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name starts with this prefix, while extras use the separate
	 * EXTRA_PFX.
	 */
	private static final String ACTION_PREFIX = "com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230654.PlaylistManager.";
	private static final String EXTRA_PFX = "com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PFX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PFX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PFX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PFX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PFX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_PFX + "ERROR";

	public static final String EXTRA_FILENAME = EXTRA_PFX + "FILENAME";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PFX + "PLAYLIST_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PFX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PFX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PFX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PFX + "FILES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PFX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = EXTRA_PFX + "STATUS";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PFX + "MAX_AGE_MILLISECS";

	private static final String STATUS_PREF_KEY = "STATUS";

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread in
	 * onHandleIntent, hence volatile. Nothing resets it, so once set it stays true for this
	 * service instance.
	 */
	private volatile boolean cancelled;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * A new object is stored here by each EXPAND and by each load or save, so a CANCEL reaches
	 * whichever builder or loader is working at that moment.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader playlistIo;
	/**
	 * Static so the playlist survives the service being destroyed between intents. EXPAND and SAVE
	 * read it, and it only changes through a LOAD, an EXPAND or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * This is 24 h in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000, which fits in int arithmetic
	 * before it is widened to long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	public Audio230654_PlaylistManager() {
		super("Audio230654_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = "";
		if (intent != null) {
			action = intent.getAction();
			// IntentService passes intents to onHandleIntent one at a time, so a queued CANCEL
			// would only arrive after the work it is meant to stop. It is therefore handled here
			// on arrival, by flagging the loader and builder and stopping the service.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistIo != null)
					playlistIo.cancelState = Playlist.PlaylistLoader.LoaderCancelState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// CANCEL is still passed on, so it is queued as well, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// Cancel unfinished loading and expanding work
		if (status != PlaylistStatus.SAVING && playlistIo != null && (playlistIo.isReading() || playlistIo.isWriting())) {
			playlistIo.cancelState = Playlist.PlaylistLoader.LoaderCancelState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) 
			return;
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			// LOADING is recorded before the filename is checked, so readStatus reports it even
			// when the filename is missing.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (filename != null && ! "".equals(filename)) {
				final Playlist playlist = loadPlaylist(filename, maxAge);
				// This check runs after the load, so a cancel that arrived while reading discards
				// even a playlist that was read successfully.
				if (cancelled || playlistIo != null && playlistIo.isCancelled() || expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					
					if (playlist != null) {	
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist changes only on success; a failed or cancelled load
						// leaves the previous one in place.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
						
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// EXTRA_STATUS carries the reason recorded by loadPlaylist, such as STALE,
					// NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			// EXPAND needs an earlier LOAD or setCurrentPlaylist; without one it reports
			// ERROR_EXPANDING.
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist expandedPlaylist = null;
			String playlistId = playlist.id;
			// Missing resource extras default to 0, and getStringArray needs a real string-array
			// id, so all four ids must be supplied.
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveChanges = false;
			// A null filename passes this test, because "".equals(null) is false; savePlaylist
			// then reports ERROR_SAVING.
			if (! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
				saveChanges = true;
			}
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				final Resources resources = getResources();
				if (resources != null) {
					// The new builder starts from the loaded playlist's id and folder, and its
					// description, artwork, author and category are copied below; its tracks come
					// only from the resource arrays.
					expander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
					if (expander != null) {
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);
						expander.description = playlist.description;
						expander.artwork = playlist.artwork;
						expander.author = playlist.author;
						expander.category = playlist.category;
						expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancel that reaches the builder during addTracks or build is reported as
			// CANCELLED_EXPANDING instead of as an expansion.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService learns of the new playlist before the broadcast is sent and before
				// currentPlaylist is replaced.
				AudioService.onPlaylistExpanded(expandedPlaylist); 
				if (expandedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				// Saving runs after the EXPANDED broadcast, so receivers see EXPANDED first and
				// then either SAVED or an error carrying ERROR_SAVING.
				if (saveChanges) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// If there is no current playlist or no filename, savePlaylist reports ERROR_SAVING
			// instead of writing.
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}
	
	/**
	 * Returns the playlist only if open succeeds, no cancel is seen and the file is fresh enough.
	 * Otherwise it returns null and leaves the reason in status, or leaves LOADING if the loader
	 * was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		playlistIo = new Playlist.PlaylistLoader();
		if (playlistIo != null) {
			Playlist result = null;
			try {
				long now = System.currentTimeMillis();
				playlistIo.open(this, filename);
				if (! playlistIo.isCancelled() && ! playlistIo.hasFailed()) {
					final long fileAge = now - playlistIo.timestamp;
					// A maxAge of 0 or less accepts any age, and a timestamp in the future gives a
					// negative fileAge, which counts as stale. Example: with the default of
					// 86,400,000 and a file written 25 h ago, fileAge is 90,000,000, so status
					// becomes STALE and null is returned.
					if (maxAge <= 0 || fileAge >= 0 && fileAge <= maxAge) {
						result = playlistIo.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist here, before the LOAD broadcast
						// and before it becomes current.
						AudioService.onPlaylistLoaded(result);
						
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistIo.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its parent IOException, so a missing file
				// gets its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return result;
		} else {
			return null;
		}
	}

	/**
	 * Writes through a new PlaylistLoader that wraps the playlist and replaces playlistIo. Success
	 * broadcasts PLAYLIST_SAVED; a bad argument or an IOException broadcasts ERROR with
	 * ERROR_SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistIo = new Playlist.PlaylistLoader(playlist);
			if (playlistIo != null) {
				try {
					playlistIo.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The status is kept both in memory and in preferences, so readStatus works from other
	 * components even when the service is not running.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref(STATUS_PREF_KEY, status);
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatusPref(String pref, PlaylistStatus status) {
		// This preferences name must match the one in readStatus. commit writes synchronously on
		// the calling thread.
		SharedPreferences sp = getSharedPreferences("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230654.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(pref, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status just set by the caller tells receivers which step failed or was cancelled.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String pref = STATUS_PREF_KEY;
		SharedPreferences sp = context.getSharedPreferences("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230654.PlaylistManager", MODE_PRIVATE);
		// Only saveStatusPref writes this key, and always with an enum name, so valueOf receives a
		// known constant; when the key is absent the result is UNKNOWN.
		if (sp != null && sp.contains(pref))
			status = PlaylistStatus.valueOf(sp.getString(pref, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, since an expand replaces the
		// current playlist and may end in a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Builds an explicit LOAD intent for this service. A LOAD without the max-age extra gets the
	 * one-day default, but this one accepts a file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio230654_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the staleness check
		return intent;
	}
}
