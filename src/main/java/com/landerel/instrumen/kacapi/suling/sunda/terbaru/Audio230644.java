/*
 * Shows one fixed playlist of sounds, drives playback through a bound AudioService and downloads
 * through a bound AudioCacheService, and mirrors the service's state in a control bar and a
 * RecyclerView list. onCreate either builds the playlist straight from resource arrays or asks
 * Audio230644_PlaylistManager to load or expand it, and the result comes back as a local
 * broadcast. onStart binds both services and registers the receivers; onServiceConnected then
 * reconciles the activity's playlist with the service's and performs any pending auto-play. onStop
 * saves, unbinds and unregisters everything again. Shuffle and repeat choices live in a named
 * SharedPreferences file, while scroll position and playback state live in the activity's own
 * preferences. Per-track context menus set ringtones, share, download and open a track-info dialog
 * that runs background metadata tasks.
 */
package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Plays a list of sounds using the device's media player.
 */
public class Audio230644 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean sFirstLaunch = true;

	/**
	 * Static, so every instance of this activity shares one helper; shouldShowAds asks it whether
	 * ads may be shown.
	 */
	private static AndromoActivity.ActivityHelper adGate = new AndromoActivity.ActivityHelper();

	/**
	 * Passed to NowPlayingText.getText when a share text comes out empty; this class only reads
	 * it, so it stays at -1 unless code outside this class sets it.
	 */
	int currentTrackIndex = -1;

	/**
	 * Set only by applyColors, and only when the caller supplies a layout color other than -1.
	 */
	private int controlsColor;

	// RecyclerView and its layout manager for the list of tracks.
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True when the track resources must be expanded by the playlist manager rather than read
	 * directly. It chooses between loadPlaylist and building the list in onCreate, and it decides
	 * whether onStop saves and onRestart reloads; it is kept in the saved instance state so a
	 * rotation does not recompute it.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification; it is cleared as soon as
	 * an auto-play attempt has been made.
	 */
	private boolean autoPlayFirst;

	// Contains the music playlist
	private Playlist playlist;

	private AudioCacheApi audioCacheApi;

	/**
	 * The three receivers are created and registered in onStart and unregistered and nulled in
	 * onStop, so a null value means "not registered".
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * A ringtone request waiting on a permission round trip: the type is 1 for ringtone, 2 for
	 * notification and 3 for alarm, and the track is a playlist position. Both fields are -1 when
	 * nothing is waiting.
	 */
	private int pendingType = -1;
	private int pendingTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is reused by showToast, so each new message replaces the text of the same toast.
	 */
	private Toast toast = null;

	/**
	 * accentColor marks active controls and tintColor marks inactive ones; applyThemeColors
	 * replaces both from the toolbar theme or from an explicit primary color.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;

	// The audio service interface
	private AudioService audioService;
	/**
	 * serviceBound becomes true only in onServiceConnected. bindRequested is set as soon as
	 * bindService is called, so that onStart does not bind a second time before the connection
	 * arrives; onStop unbinds if either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	// The audio cache service interface
	private AudioCacheService cacheService;
	/**
	 * Holds the boolean that bindService returns in onStart, so a bind that fails is not later
	 * unbound; it is set again when the connection arrives.
	 */
	private boolean cacheBound;

	// The background task for cache cleanup
	private PlaylistCacheTask cacheTask;

	/**
	 * All five flags start true and are not changed in this class. They gate the context-menu
	 * entries, the share action in the options menu and the handling of the matching menu groups.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * The blink phase: false means the next tick hides the current time, and true means it shows
	 * it again.
	 */
	private boolean blinkOn = false;

	/**
	 * Created while the activity is constructed, so the posted runnables run on that thread; this
	 * is how metadata results are brought back to the dialog code.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * The index from the launch intent's "AutoPlayTrack" extra, or -1. It is consumed once, either
	 * in onServiceConnected or in setupPlaylistView, and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/*
	 * Connect to the AudioService, receive Service information
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{

		// Runs when the bind made in onStart or playTrack completes. serviceRef.get() may yield
		// null, which the checks that follow allow for.
		@Override
		public final void onServiceConnected(
				ComponentName className, IBinder service)
		{
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			// The controls are refreshed first so they show the service's current track before the
			// playlist is reconciled below.
			refreshControls();

			if (audioService != null && isPlayingThisPlaylist())
			{
				// Only the Paused state needs work here: the broadcast that starts the blink may
				// have arrived while this activity was not bound.
				switch (audioService.getPlaybackState())
				{
					case Paused:
					{
						// Make sure we resume blinking the current time.
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
						break;
					}
				}
			}

			// Reconciliation rules: if the service has no list, it takes ours from the start; if
			// it holds the same playlist, we adopt its instance so that both share one object; if
			// it holds another playlist, it is left playing untouched.
			if (playlist != null && audioService != null)
			{
				Playlist serviceList = audioService.getPlaylist();

				if (serviceList == null || serviceList.size() == 0)
				{
					// The service has no playlist, so use ours.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumeOnPrepare(false);
				}
				else
				{
					// Use the service's existing playlist.
					if (playlist.matches(serviceList))
					{
						// Taking the service's object means later index, shuffle and repeat
						// changes made here act directly on the list the service plays, and the
						// adapter is pointed at that same object.
						playlist = serviceList;
						audioService.startPosition = 0;
						audioService.setResumeOnPrepare(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.setPlaylist(serviceList);
						}
					}
				}

				// Handle a pending request to auto-play.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else
				{
					if (autoPlayFirst)
					{
						playTrack(0);
						autoPlayFirst = false;
					}
				}
			}


			// The indicators are redrawn from the stored preferences, because the service's
			// playlist may carry different modes than the screen last showed.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the flag is cleared; audioService keeps its reference until onDestroy, so the null
		// checks elsewhere still pass after a disconnect.
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Client must stop using the service.
			serviceBound = false;
		}
	};

	/*
	 * Connect to the AudioCacheService, receive Service information
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{

		// Points the bound cache at the shared cache file first and then folds in this screen's
		// own file, which the service deletes afterwards; reversing the two calls would merge into
		// the wrong file.
		@Override
		public final void onServiceConnected(
				ComponentName className, IBinder binder)
		{
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;

			// Switch to the local cache file, then merge in and delete the old one.
			cacheService.switchFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio230644_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Client must stop using the service.
			cacheBound = false;
			// The cache interface is dropped together with the cache service binding.
			audioCacheApi = null;
		}
	};


	/**
	 * Every broadcast is ignored unless the service is playing this activity's playlist, so events
	 * about another playlist never touch these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.STATE");
				intent.getIntExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws if the extra is missing or does not name a PlaybackState.
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
					// A new track is being prepared, so the title is taken from the service and
					// the time and seek bar are reset to zero. The pause button shows at once so
					// the user can stop the preparation.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						resetBlink();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;
					}

					case Playing:
					{
						refreshControls();
						updatePlayPauseButtons(true);
						resetBlink();
						break;
					}

					// The current time blinks while paused, until resetBlink runs on the next
					// Preparing, Playing or Stopped broadcast.
					case Paused:
					{
						updatePlayPauseButtons(false);

						// Blink the current time while paused.
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
						break;
					}

					case Stopped:
					{
						// onStop nulls seekBar, so it is looked up again in case a Stopped
						// broadcast arrives before refreshControls has run.
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						resetBlink();

						// The title is blanked only when it is not already the "no track"
						// placeholder, so an idle screen keeps showing the placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
				}

				// Every state change redraws the list so that each row's play or pause indicator
				// follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.broadcast.POSITION_CHANGED".equals(action))
				{
					// Display the seek position in the UI and update the progress seekbar.
					if (seekBar != null)
					{
						// The position uses the same units as the seek bar's maximum, which
						// refreshControls sets from getDuration.
						int position = intent.getIntExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.SEEK_POSITION", 0);

						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				}
				else
				{
					if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
					{
						String nowPlayingText = intent.getStringExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.NOW_PLAYING_TEXT");

						// An empty text becomes the placeholder. A non-empty text that arrives
						// while the service is stopped is shown as blank instead, unless the
						// placeholder is already on screen.
						if (nowPlayingText == null || nowPlayingText.length() == 0)
						{
							nowPlayingText = getString(R.string.no_track);
						}
						else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
						{
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								nowPlayingText = "";
							}
						}

						setTrackTitle(nowPlayingText);
					}
					else
					{
						if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.broadcast.TRACK_CHANGED".equals(action))
						{
							// Nothing to do for a track change.
						}
						else
						{
							if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.broadcast.ERROR".equals(action))
							{
								// An error replaces the title only when the broadcast carries a
								// message.
								String msg = intent.getStringExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.ERROR_MESSAGE");

								if (msg != null)
								{
									setTrackTitle(msg);
								}
							}
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Plays the track at index trackIndex in the adapter.
	 * @param trackIndex    the index in the adapter at which to play the
	 *                      current sound.
	 */
	private void playTrack(int trackIndex)
	{
		// The playlist's current index is moved even when nothing can be played, so the list still
		// highlights the chosen row.
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item is looked up through the adapter; when there is no adapter, no item at that
		// index or no bound service, this method does nothing more.
		AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;

		if (item != null)
		{
			if (audioService != null)
			{
				// Update the service's playlist.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setResumeOnPrepare(false);

				// The play command is sent with startService and carries the index as TRACK_INDEX;
				// the same intent is reused below for binding.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.TRACK_INDEX", trackIndex);
				startService(intent);

				// Look up the title view again on the next update.
				trackTitleView = null;

				// Bind the activity to the service so the activity can
				// send commands to the service and receive updates.
				if (!serviceBound)
				{
					// The service connection will do the rest.
					bindRequested = true;
					// When not yet bound, refreshControls is left to onServiceConnected, which
					// runs it once the connection arrives.
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					refreshControls();
				}
			}
		}
	}

	/**
	 * Updates the seekbar, times, title and play/pause buttons.
	 *
	 */
	private void refreshControls()
	{
		// Looked up on every call because onStop nulls the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);

				// With no track loaded, only the seek bar is reset; the title and times keep
				// whatever they showed before.
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// Make sure we have the track title.
					if (trackTitleView == null || statusText == null
						|| statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int seekPosition = audioService.getPosition();
					String posText;

					// A position of -1 means the service does not know it yet, so the bar and the
					// time fall back to zero.
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						posText = TimeFormatter.format(seekPosition);
					}
					else
					{
						seekBar.setProgress(0);
						posText = "0:00";
					}

					setCurrentTime(posText);

					int duration = audioService.getDuration();

					if (duration != -1)
					{
						posText = TimeFormatter.format(duration);
					}
					else
					{
						posText = "0:00";
					}

					setTotalTime(posText);

					// Starts a chain of progress updates one second apart; progressUpdater keeps
					// reposting itself for as long as the service reports playing.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A fresh listener is attached on each refresh. Only moves made by the user are
				// acted on, and a seek is sent only while this playlist is the one playing; the
				// time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingThisPlaylist())
								{
									audioService.seekTo(progress);
								}

								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Nothing of ours is playing, so the controls are disabled and reset to zero with
				// the placeholder title, and the list is redrawn to clear any row indicator.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				resetBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// The playing look is shown only for this activity's own playlist. Exactly one of play and
		// pause is visible; for example, playing another playlist gives isPlaying false, so the
		// play button shows.
		isPlaying = isPlaying && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Save the playlist to the default output file.
	 *
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230644.PlaylistManager.action.SAVE",
					null, this, Audio230644_PlaylistManager.class);

		intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.FILENAME",
				"Audio230644_playlist.json");
		// The playlist is handed over through a static setter before the service starts, so the
		// manager already has it when it handles SAVE.
		Audio230644_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Toggles the visibility of the current time view.
	 *
	 */
	private boolean blinkTimerTask()
	{
		// Returns false while the time view has not been found yet. Otherwise it alternates
		// between hidden and visible; because blinkOn starts false, the first tick hides the time.
		if (currentTimeView != null)
		{
			if (blinkOn)
			{
				currentTimeView.setVisibility(View.VISIBLE);
			}
			else
			{
				currentTimeView.setVisibility(View.INVISIBLE);
			}

			blinkOn = !blinkOn;
			return true;
		}

		return false;
	}

	private void resetBlink()
	{
		// Stops the blinking and forces the time visible so it is not left hidden halfway through
		// a blink; this happens only once the time view has been found.
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each timer tick runs blinkTimerTask. The timer is started on Paused and stopped by
	 * resetBlink.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			blinkTimerTask();
		}
	});

	/**
	 * Moves the seek bar and the time once per second and reposts itself only while the service is
	 * still playing, so the chain ends on pause or stop or once onStop nulls seekBar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			String posText;

			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getPosition();

					if (pos != -1)
					{
						seekBar.setProgress(pos);
						posText = TimeFormatter.format(pos);
					}
					else
					{
						seekBar.setProgress(pos);
						posText = "0:00";
					}

					setCurrentTime(posText);

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * The last text given to setTrackTitle, even when no view was there to show it. It is compared
	 * with the "no track" placeholder and saved across configuration changes.
	 */
	private String statusText;
	/**
	 * Records that the refresh spinner was requested before the options menu existed;
	 * onCreateOptionsMenu replays the request.
	 */
	private boolean refreshSpinning;

	int trackInfoScrollY;
	/**
	 * Null until the options menu is created, and also when the refresh entry has been removed
	 * because needRefresh is false.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Whether the options menu keeps its refresh entry; it is true for expandable playlists and is
	 * saved in the instance state.
	 */
	private boolean needRefresh;

	/**
	 * Expands the refresh item's action view as a spinner. If the menu is not built yet, it only
	 * remembers the request in refreshSpinning.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		}
		else
		{
			refreshSpinning = true;
		}
	}

	/**
	 * Collapses the spinner if there is one and drops any remembered request, so a later menu
	 * build does not restart it.
	 */
	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshSpinning = false;
	}

	// Pending track information that hasn't been loaded yet.
	AudioItem pendingItem;

	// Active task obtaining track information.
	MetadataTask metadataTask;

	/**
	 * Receives the results of load, expand, save and error requests sent to
	 * Audio230644_PlaylistManager and swaps the result into the activity and the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String status = null;

			if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230644.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the playlist is replaced. Examples: no service gives false; a
				// service with no list gives true; a service list that matches ours gives true; a
				// service list from another playlist gives false, so that playback is left alone.
				boolean mustSwapServiceList = true;

				if (audioService == null
						|| (audioService.getPlaylist() != null
							&& !audioService.getPlaylist().matches(playlist)))
				{
					mustSwapServiceList = false;
				}

				// The current modes are read first so that the loaded list takes on the user's
				// current shuffle and repeat choice rather than the ones stored with it.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist saved = Audio230644_PlaylistManager.getCurrentPlaylist();

				if (saved != null)
				{
					playlist = saved;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					// The service is brought up to date before the list view is rebuilt from the
					// new object.
					syncServicePlaylist(playlist);

					setupPlaylistView();

					// Make sure the shuffle and repeat indicators are set.
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Writes the loaded list straight back through the manager, with the current
					// modes applied.
					savePlaylist();

					if (mustSwapServiceList)
					{
						// audioService cannot be null here, because mustSwapServiceList is true
						// only when the service exists.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshControls();

					if (audioService != null && isPlayingThisPlaylist())
					{
						switch (audioService.getPlaybackState())
						{
							case Paused:
							{
								// Make sure we resume blinking the current time.
								if (blinkTimer != null)
								{
									blinkTimer.start();
								}
								break;
							}
						}
					}
				}
			}
			else
			{
				if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				{
					// Nothing could be loaded, so the playlist is built anew by expanding the
					// resource arrays.
					expandPlaylist();
				}
				else
				{
					if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230644.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
					{
						// Same swap as for a loaded playlist, except the list is not saved here
						// and the refresh spinner stops afterwards whether or not a playlist
						// arrived.
						boolean mustSwapServiceList = true;

						if (audioService == null
								|| (audioService.getPlaylist() != null
									&& !audioService.getPlaylist().matches(playlist)))
						{
							mustSwapServiceList = false;
						}

						Playlist.RepeatMode repeat = getRepeatMode();
						Playlist.ShuffleMode shuffle = getShuffleMode();
						Playlist saved = Audio230644_PlaylistManager.getCurrentPlaylist();

						if (saved != null)
						{
							playlist = saved;
							playlist.repeatMode = repeat;
							playlist.shuffleMode = shuffle;

							syncServicePlaylist(playlist);

							setupPlaylistView();

							// Make sure the shuffle and repeat indicators are set.
							updateShuffleIndicator(getShuffleMode());
							updateRepeatIndicator(getRepeatMode());

							if (mustSwapServiceList)
							{
								audioService.setPlaylist(playlist);
								audioService.startPosition = 0;
							}
						}

						hideRefreshProgress();
					}
					else
					{
						if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230644.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
						{
						}
						else
						{
							if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230644.PlaylistManager.broadcast.ERROR".equals(action))
							{
								// PlaylistStatus.valueOf throws if the extra names no status. Only
								// a failed expansion stops the spinner; other errors leave the
								// screen as it is.
								status = intent.getStringExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.STATUS");

								if (status != null)
								{
									PlaylistStatus plStatus = PlaylistStatus.valueOf(status);

									switch (plStatus)
									{
										case ERROR_EXPANDING:
											hideRefreshProgress();
											break;

										default:
											break;
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the
	 * service's current track where possible.
	 */
	private void syncServicePlaylist(Playlist newList)
	{
		// Keeps the service's current track when the new list is another copy of the playlist the
		// service is playing. The index is kept if it still points at the service's current item;
		// otherwise the item is searched for in the new list, first as an item and then by its
		// URI. If the service is playing another playlist, the method returns without handing over
		// anything.
		if (audioService != null && newList != null)
		{
			Playlist serviceList = audioService.getPlaylist();

			if (serviceList != null)
			{
				Playlist.clearUriIndex();

				// The playlist field is compared here; both callers have just set it to newList,
				// so the two are the same object.
				if (!serviceList.isEqualTo(playlist))
				{
					if (!serviceList.matches(newList))
					{
						return;
					}

					// Verify that the current track is still the current track.
					int trackIndex = serviceList.getCurrentIndex();

					// Example: the service is on index 4 but the refresh removed one earlier
					// track, so index 4 now holds another item; the service's item is then found
					// again in the new list, say at index 3.
					if (trackIndex == -1 || !AudioItem.areSame(
								serviceList.getItem(trackIndex),
								audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();

						if (item != null)
						{
							trackIndex = newList.indexOf(item);

							if (trackIndex == -1)
							{
								// Maybe the title changed. Check the URL.
								trackIndex = newList.indexOfUri(item.uri);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}

					// An index that could not be found stays -1, fails isValidIndex, and leaves
					// the new list's own current index unchanged.
					if (newList.isValidIndex(trackIndex))
					{
						newList.setCurrentIndex(trackIndex);
					}
				}

				// The new list takes the service's playback state so that the rows show the right
				// indicator.
				newList.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newList);
			audioService.startPosition = 0;
		}
	}

	/**
	 */
	private void setupPlaylistView()
	{
		// Creates the adapter once and later only swaps its playlist, restores the saved scroll
		// position, and then performs any auto-play request that is still pending.
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio230644));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				// We were started from some other
				// activity to play a specific track.
				Playlist serviceList = audioService.getPlaylist();
				boolean samePlaylist = playlist.matches(serviceList);

				// Only switch tracks when stopped, or when paused on another playlist.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if (autoPlayFirst)
			{
				Playlist serviceList = audioService.getPlaylist();
				boolean samePlaylist = playlist.matches(serviceList);

				// Only switch tracks when stopped, or when paused on another playlist.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
			}
			else
			{
				// Neither request is pending, so autoPlayFirst is left as it is.
				return;
			}

			autoPlayFirst = false;
		}
	}

	/**
	 * A named file, so shuffle and repeat choices are shared by every screen that opens the same
	 * name, unlike getPreferences, which keeps scroll state per activity class.
	 */
	private SharedPreferences getPrefs()
	{
		SharedPreferences prefs = getSharedPreferences("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioActivity", MODE_PRIVATE);
		return prefs;
	}

	/**
	 * The preference wins. Because loadShufflePref returns SEQUENTIAL by default whenever the
	 * preferences exist, the playlist and service fallbacks run only if getPrefs returned null.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = loadShufflePref();

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Works like getShuffleMode: the stored choice first, and OFF when nothing is stored.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = loadRepeatPref();

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * RepeatMode.valueOf throws if the stored name is not a RepeatMode.
	 */
	private Playlist.RepeatMode loadRepeatPref()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;

		if (prefs != null)
		{
			String repeatName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(repeatName);
		}

		return mode;
	}

	private Playlist.ShuffleMode loadShufflePref()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = null;

		if (prefs != null)
		{
			String shuffleName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(shuffleName);
		}

		return mode;
	}

	/**
	 * Scrolls back to the first fully visible row saved by saveScrollState, or to the top when
	 * nothing was saved.
	 */
	private void restoreScrollPosition()
	{
		// Restore the scroll position.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null)
		{
			int firstVisibleIndex = 0;

			firstVisibleIndex = prefs.getInt(PREF_LIST_INDEX, firstVisibleIndex);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(firstVisibleIndex);
			}
		}
	}

	/**
	 * Called from onPause and before a refresh. Along with the first visible row it stores the
	 * playlist's playback state and current index; commit writes synchronously before the activity
	 * goes on.
	 */
	private void saveScrollState()
	{
		// Save the scroll position.
		if (layoutManager != null)
		{
			int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			// RecyclerView might not have focus on any rows, so just prevent
			// saving an illegal value.
			if (firstVisibleIndex == -1)
			{
				firstVisibleIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt(PREF_LIST_INDEX, firstVisibleIndex);

					// Save the playlist information to be restored next time, too.
					if (playlist != null)
					{
						editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Builds an empty playlist carrying the current modes and this class's name as its id, and
	 * publishes it for the manager. It then sends the four resource array ids so the manager can
	 * fill the list in and save it afterwards; the result arrives as PLAYLIST_EXPANDED or as an
	 * ERROR broadcast.
	 */
	private void expandPlaylist()
	{
		// The application context is used so the request does not depend on this activity
		// instance.
		Intent intent = new Intent("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230644.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(), Audio230644_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio230644/playlist_5";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = this.getClass().getName();

		// Share the new playlist with the manager before expanding.
		Audio230644_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio230644_track_files);
		intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio230644_track_titles);
		intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio230644_track_descriptions);
		intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio230644_track_types);
		intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.FILENAME",
				"Audio230644_playlist.json");
		intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		showRefreshProgress();
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else
			{
				if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.SetRingtoneService.ERROR".equals(action))
				{
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The base class has already run by this point, so the layout that holds the views looked
		// up below is expected to be in place.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio230644_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		if (stub != null)
		{
			// With an inflated id of View.NO_ID, the inflated control bar keeps the id given in
			// its own layout; the stub is hidden if inflation returns nothing.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);

			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because updatePlayPauseButtons toggles them; prev,
		// next, shuffle and repeat only need the click listener.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton)findViewById(R.id.prev);

		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.next);

		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_repeat);

		if (button != null)
		{
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean trackInfoPending;

		// Restores the dialog and title state after a configuration change. A saved pendingItem
		// means a metadata lookup was running, and it counts as a pending track-info dialog.
		if (savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingItem != null)
			{
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		boolean fromNotification;

		if (intent != null)
		{
			// -1 means no specific track was requested.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		else
		{
			fromNotification = false;
		}

		// Example: after a rotation savedInstanceState is not null, so nothing auto-plays again; a
		// launch from a notification does not auto-play either.
		autoPlayFirst = savedInstanceState == null && !fromNotification;

		// When the manager is already loading this playlist, no new request is made and the list
		// arrives later through PlaylistManagerReceiver.
		if (!Audio230644_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio230644_track_types, R.array.Audio230644_track_files);

			if (playlistExpandable)
			{
				needRefresh = true;
				// 86400000 ms is 24 hours. 0 is passed instead while the track-info dialog is
				// showing or pending.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}
			else
			{
				// A list that needs no expansion is built synchronously from the four resource
				// arrays, with the stored modes applied.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio230644/playlist_5";
				Playlist.PlaylistBuilder loaded = builder.fromResources(this,
						R.array.Audio230644_track_files,
						R.array.Audio230644_track_titles,
						R.array.Audio230644_track_descriptions,
						R.array.Audio230644_track_types);
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.id = getClass().getName();
				playlist = loaded.build();
				setupPlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// After a configuration change the saved flags are kept; only a fresh launch works
				// them out from the resources.
				needRefresh = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio230644_track_types, R.array.Audio230644_track_files);
			}

			if (Audio230644_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 means "no explicit color", so the colors are taken from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			// The inflated view is kept in trackInfoView so that onPrepareDialog can fill it each
			// time the dialog is shown; both OK and cancel clear showingTrackInfo.
			case TRACK_INFO:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface di, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface di)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}

			case TRACK_INFO_PROGRESS:
			{
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling stops the lookup and removes the dialog, so the next showDialog
				// builds a new one and prepares it again with the next pendingItem.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface di)
					{
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(TRACK_INFO_PROGRESS);
						}
					}
				});
				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	@Override
	public void onDestroy()
	{
		// The metadata task is cancelled so its result cannot come back to this activity after it
		// is destroyed.
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}

		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Runs each time the menu is shown, so the checked shuffle and repeat entries follow the
		// stored preferences.
		MenuItem item = menu.findItem(R.id.shuffle_mode);

		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();

			if (subMenu != null)
			{
				int idx
						= getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				item = subMenu.findItem(idx);

				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);

		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();

			if (subMenu != null)
			{
				int idx = R.id.repeat_mode_off;

				switch (getRepeatMode())
				{
					case OFF:
						break;

					case ALL_TRACKS:
						idx = R.id.repeat_mode_all;
						break;

					case ONE_TRACK:
						idx = R.id.repeat_mode_single;
						break;
				}

				item = subMenu.findItem(idx);

				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is always shown as an action icon when the share action is enabled; otherwise it
		// is removed from the menu.
		if (shareActionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh entry is kept only for expandable playlists. A spinner request made before
		// the menu existed is replayed here.
		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshSpinning)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// result true consumes the event; false passes it on to the base class.
		int id = item.getItemId();
		boolean result = true;

		switch (id)
		{
			case R.id.repeat_mode_all:
				{
					// Repeat changes need a playlist; without one the event is passed on.
					if (playlist != null)
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					}
					else
					{
						result = false;
					}

					break;
				}

			case R.id.repeat_mode_off:
				{
					if (playlist != null)
					{
						setRepeatMode(Playlist.RepeatMode.OFF, null);
					}
					else
					{
						result = false;
					}

					break;
				}

			case R.id.repeat_mode_single:
				{
					if (playlist != null)
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					}
					else
					{
						result = false;
					}

					break;
				}

			case R.id.shuffle_mode_off:
				{
					// The shuffle entries still return false, so the base class also receives them
					// after the mode has changed.
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
					result = false;

					break;
				}

			case R.id.shuffle_mode_on:
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
					result = false;

					break;
				}

			case R.id.goto_current_track:
				{
					// This entry always shows the "no current track" message.
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					break;
				}

			case R.id.refresh:
				{
					// Show we're retrieving updates.
					saveScrollState();
					expandPlaylist();
					getEventName();
					getString(R.string.Audio230644_activity_title);
					break;
				}

			case R.id.share:
			{
				// The text comes from the service's now-playing title unless that is the
				// placeholder, and the URI is appended for a remote item. With no loaded track,
				// the playlist's current item is used; an empty result falls back to
				// NowPlayingText.
				String text = "";

				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();

					if (title != null && title.length() > 0)
					{
						String noTrack = getString(R.string.no_track);

						if (!title.equals(noTrack))
						{
							text = getString(R.string.listening_to, title);
						}
					}

					AudioItem current = audioService.getCurrentItem();

					if (current != null && current.isRemote())
					{
						if (text.length() > 0)
						{
							text += " ";
						}

						text += current.uri;
					}
				}
				else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						text = buildNowPlayingText(playlist.getCurrentItem());
					}
				}

				if (text.length() == 0)
				{
					text = getString(R.string.listening_to,
				                 NowPlayingText.getText(this, currentTrackIndex));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					// Stop is sent as a service command, as the stop button does in onClick.
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				break;
			}

			default:
			{
				result = false;
				break;
			}
		}

		if (result)
		{
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds "title (artist, album, year)" from whichever parts are non-empty, appends " " and the
	 * URI for a remote item, and wraps the result in the listening_to string. Example: title "A",
	 * no artist, album "B", year "1999" gives "A (B, 1999)". With no title, only the URI is used.
	 */
	private String buildNowPlayingText(AudioItem trackInfo)
	{
		String title = "";

		if (trackInfo != null)
		{
			String name = trackInfo.title;

			if (name != null && name.length() > 0)
			{
				String artist = trackInfo.artist;
				String album = trackInfo.album;
				String year = trackInfo.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear)
				{
					String detail = name + " (";

					if (hasArtist)
					{
						detail += artist;

						if (hasAlbum)
						{
							detail += ", " + album;
						}

						if (hasYear)
						{
							detail += ", " + year;
						}
					}
					else
					{
						if (hasAlbum)
						{
							detail += album;

							if (hasYear)
							{
								detail += ", " + year;
							}
						}
						else
						{
							if (hasYear)
							{
								detail += year;
							}
						}
					}

					name = detail + ")";
				}

				if (trackInfo.isRemote())
				{
					if (name.length() > 0)
					{
						name += " ";
					}

					name += trackInfo.uri;
				}

				title = name;
			}
			else
			{
				String url = trackInfo.uri;

				if (url != null && url.length() > 0)
				{
					title = trackInfo.uri;
				}
			}
		}

		title = getString(R.string.listening_to, title);
		return title;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the row position and the group id carries the action.
		// onCreateItemContextMenu adds only groups 1, 2, 3, 4 and 6.
		int position = item.getItemId();

		if (position != -1)
		{
			int group = item.getGroupId();

			switch (group)
			{
				case 1:
				{
					// Save as ringtone
					if (ringtoneMenuEnabled)
					{
						// On Android M and later, writing system settings needs a special grant,
						// which is requested through the settings screen first.
						if (canWriteSettings())
						{
							saveRingtoneWithPermission(1, position);
						}
						else
						{
							requestWriteSettingsPermission(1, position);
						}
					}

					break;
				}

				case 2:
				{
					// Save as notification sound.
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
						{
							saveRingtoneWithPermission(2, position);
						}
						else
						{
							requestWriteSettingsPermission(2, position);
						}
					}

					break;
				}

				case 3:
				{
					// Save as alarm.
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
						{
							saveRingtoneWithPermission(3, position);
						}
						else
						{
							requestWriteSettingsPermission(3, position);
						}
					}

					break;
				}

				case 4:
				{
					// Share the track.
					if (shareMenuEnabled)
					{
						Intent intent = null;

						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);

							if (audioItem != null)
							{
								String text = buildNowPlayingText(audioItem);

								if (text.length() == 0)
								{
									text = getString(R.string.listening_to,
											NowPlayingText.getText(this, currentTrackIndex));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null)
						{
							startActivity(intent);
						}
					}

					break;
				}

				case 11:
				{
					// Download the track and play it when done.
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);

						// Only items that can be cached and are not live streams are downloaded.
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
						{
							// Each PendingIntent gets its own request code from IdGenerator;
							// PendingIntents with the same code and an equal intent would
							// otherwise be merged into one.
							int id = IdGenerator.nextId();
							Playlist current = playlist;

							String title = audioItem.title;

							// Built to be fired by the cache once the download finishes. It plays
							// the same index and carries the playlist id, the manager's action
							// prefix, the title and a PendingIntent that reloads the saved
							// playlist.
							Intent playIntent = new Intent("com.landerel.instrumen.kacapi.suling.sunda.terbaru.audio.action.PLAY",
									null, this, AudioService.class);

							playIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.PLAYER_TYPE", 0);

							if (current != null)
							{
								playIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.PLAYLIST_ID",
										current.id);
							}

							playIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.PLAYLIST_MANAGER_PREFIX",
								Audio230644_PlaylistManager.getActionPrefix());

							if (title != null && !title.isEmpty())
							{
								playIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.TITLE", title);
							}

							Intent loadIntent = Audio230644_PlaylistManager.createLoadIntent(this, "Audio230644_playlist.json");
							playIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this,
									IdGenerator.nextId(),
									loadIntent,
									0));

							PendingIntent pending
									= PendingIntent.getService(this, id, playIntent, 0);

							if (pending != null)
							{
								// A bound cache service is called directly; otherwise the download
								// request is sent as a service command with the play intent
								// attached.
								if (cacheService != null)
								{
									cacheService.download(audioItem.uri,
										false, true, pending);
								}
								else
								{
									// Get the item's file and cache it.
									Intent downloadIntent
											= new Intent(
												"com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioCache.action.DOWNLOAD",
												null,
												this.getApplicationContext(),
												AudioCacheService.class);

									downloadIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.FROM_URI",
											audioItem.uri);

									// When the cache finishes downloading,
									// be notified on the pending intent.
									downloadIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.AUTOPLAY_INTENT", pending);

									startService(downloadIntent);
								}

								getEventName();
								getString(R.string.Audio230644_activity_title);
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							}
						}
					}

					break;
				}

				case 12:
				{
					// Download the track for later
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
						{
							// Downloads without playing afterwards: queued directly when the cache
							// is bound, otherwise sent as a DOWNLOAD command with AUTOPLAY false.
							if (cacheService == null)
							{
								// Get the item's file and cache it.
								Intent downloadIntent
										= new Intent(
											"com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioCache.action.DOWNLOAD",
											null,
											this.getApplicationContext(),
											AudioCacheService.class);

								downloadIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.FROM_URI",
										audioItem.uri);
								downloadIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.AUTOPLAY", false);

								startService(downloadIntent);
							}
							else
							{
								cacheService.queueDownload(audioItem.uri);
							}
						}
					}

					break;
				}

				case 13:
				{
					// Cancel download
					if (playlist != null && cacheService != null)
					{
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.uri);
						}
					}

					break;
				}

				case 14:
				case 15:
				{
					// Play the track
					playTrack(position);
					getEventName();
					getString(R.string.Audio230644_activity_title);
					break;
				}

				case 16:
				{
					// Pause play
					boolean isCurrentTrack = false;

					if (audioService != null && playlist != null)
					{
						// The pause is sent only when this playlist is the service's and the
						// chosen row is its current track; any other row does nothing.
						isCurrentTrack = playlist.matches(audioService.getPlaylist());

						if (isCurrentTrack && playlist.isCurrentIndex(position))
						{
							audioService.startPosition = 0;
							audioService.setResumeOnPrepare(false);
							Intent intent = new Intent(audioService.getPauseAction(),
														null, this, audioService.getClass());
							startService(intent);
							break;
						}
					}

					break;
				}

				case 17:
				{
					// Stop play
					boolean isCurrentTrack = false;

					if (audioService != null && playlist != null)
					{
						isCurrentTrack = playlist.matches(audioService.getPlaylist());

						if (isCurrentTrack && playlist.isCurrentIndex(position))
						{
							audioService.startPosition = 0;
							audioService.setResumeOnPrepare(false);
							Intent intent = new Intent(audioService.getStopAction(),
														null, this, audioService.getClass());
							startService(intent);
							break;
						}
					}

					break;
				}

				case 18:
				{
					// Restart track (from the beginning)
					boolean isCurrentTrack = false;
					boolean changed = false;

					if (audioService != null && playlist != null)
					{
						isCurrentTrack = playlist.matches(audioService.getPlaylist());

						// The current track seeks to zero and its saved progress is reset. Any
						// other row only has its saved progress reset, and that needs the bound
						// cache service. The list is redrawn only if something changed.
						if (isCurrentTrack && playlist.isCurrentIndex(position))
						{
							audioService.startPosition = 0;
							audioService.setResumeOnPrepare(false);
							audioService.seekTo(0);

							if (cacheService != null)
							{
								cacheService.setItemProgress(
									playlist.getUri(position), 0);
							}

							changed = true;
						}
						else
						{
							if (cacheService != null)
							{
								cacheService.setItemProgress(playlist.getUri(position), 0);
								changed = true;
							}
						}

						if (changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}

					break;
				}

				case 19:
				{
					// Delete the download
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null)
						{
							// Without the bound cache service, the delete goes out as a service
							// command; both routes are keyed by the item's URI.
							if (cacheService == null)
							{
								Intent intent = new Intent("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioCache.action.DELETE",
															null, this.getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.FROM_URI", audioItem.uri);

								startService(intent);
							}
							else
							{
								cacheService.deleteCachedFile(audioItem.uri);
							}
						}
					}

					break;
				}

				case 6:
				{
					// Display track attributes.
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null)
						{
							// The item is stored before the progress dialog is shown, because
							// onPrepareDialog starts the lookup for pendingItem.
							pendingItem = audioItem;
							showDialog(TRACK_INFO_PROGRESS);
						}
					}

					break;
				}

				default:
				{
					// Groups not listed above go to the base class.
					return super.onContextItemSelected(item);
				}
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Before Android M no special grant exists, so writing settings is always allowed.
	 */
	private boolean canWriteSettings()
	{
		boolean canset;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canset = Settings.System.canWrite(this);
		}
		else
		{
			canset = true;
		}

		return canset;
	}

	private boolean hasTelephony()
	{
		// A missing TelephonyManager counts as a device with a phone, so the ringtone option stays
		// available there.
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void requestWriteSettingsPermission(int type, int position)
	{
		// The request is kept so onActivityResult can finish it once the user comes back from the
		// settings screen.
		pendingType = type;
		pendingTrackIndex = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// showConfirmDialog gives the same listener to OK and Cancel, so the button is
					// told apart by which; only OK opens the system screen for this package.
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							// Give the user access to the settings panel to grant permission.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.landerel.instrumen.kacapi.suling.sunda.terbaru"));
							startActivityForResult(intent, REQ_CODE_MANAGE_WRITE_SETTINGS);
							break;

						default:
							pendingType = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingType = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the settings screen does not report a grant, so it is checked again; with
		// the grant, the stored request goes on to the storage permission step.
		switch (requestCode)
		{
			case REQ_CODE_MANAGE_WRITE_SETTINGS:
			{
				if (canWriteSettings())
				{
					// We have permission. Carry on.
					if (pendingType != -1 && pendingTrackIndex != -1)
					{
						saveRingtoneWithPermission(pendingType, pendingTrackIndex);
					}
				}
				else
				{
					pendingType = -1;
					pendingTrackIndex = -1;
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * After the settings grant, this checks the storage permission. The request code passed on is
	 * the sound type, so onRequestPermissionsResult can map it back; for example, an alarm request
	 * uses code 3 and ends in TYPE_ALARM.
	 */
	private void saveRingtoneWithPermission(int type, int position)
	{
		pendingType = type;
		pendingTrackIndex = position;

		if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// When a rationale is due, the request goes out only after the user confirms;
				// declining or cancelling clears the pending request.
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio230644.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingType);
									break;

								default:
									pendingType = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingType = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);

				// The callback method gets the result of the request.
			}
		}
		else
		{
			// With the permission already held, the sound is set at once and the pending request
			// is cleared.
			switch (type)
			{
				case 1:
					setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for messages, and throws
	 * IllegalArgumentException for any other type.
	 */
	private String soundTypeName(int ringtoneType)
	{
		int id;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				id = R.string.ringtone;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				id = R.string.notification_sound;
				break;
			}

			case RingtoneManager.TYPE_ALARM:
			{
				id = R.string.alarm_sound;
				break;
			}

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}

		return getString(id);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults)
	{
		// Codes 1 to 3 are the sound types used as request codes in saveRingtoneWithPermission;
		// the track comes from pendingTrackIndex. The pending request is cleared whatever the
		// outcome.
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission was granted Save the ringtone.
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission was granted Save the notification sound.
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case 3:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission was granted Save the alarm sound.
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode,
					permissions, grantResults);
				break;
			}
		}

		pendingType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The checks run in order: storage mounted, a playlist, a valid index, not a live stream, and
	 * a phone for ringtones. Only then is SetRingtoneService started with the item, the playlist's
	 * folder and the type; its outcome comes back to SetRingtoneReceiver.
	 */
	private void setTrackAsSound(int position, int ringtoneType)
	{
		if (Audio230644.isStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem audioItem
						= (playlist.isValidIndex(position))
							? playlist.getItem(position) : null;

				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(
								R.string.unable_to_set_live_stream,
								soundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
					else
					{
						if (!hasTelephony()
							&& ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.SetRingtoneService.AUDIO_ITEM",
									audioItem);
							intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					soundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private static boolean isStorageMounted()
	{
		// True only in the fully mounted, writable state; read-only and removed states count as
		// not mounted.
		boolean mounted = Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState());
		return mounted;
	}

	/**
	 * The same click listener serves both buttons, so callers must check which to tell OK from
	 * Cancel.
	 */
	private void showConfirmDialog(String msg,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog dialog
				= new AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();
		dialog.show();
	}

	@Override
	protected final void applyColors(int layoutColor, int primaryColor)
	{
		LinearLayout controls;

		// A layout color of -1 means none was given, and the controls' background is left
		// unchanged.
		if (layoutColor != -1)
		{
			this.controlsColor = layoutColor;

			controls = (LinearLayout) findViewById(R.id.music_controls);

			if (controls != null)
			{
				controls.setBackgroundColor(this.controlsColor);
			}
		}

		applyThemeColors(primaryColor);
	}

	/**
	 * With primaryColor -1, the toolbar theme's active color becomes the accent, and with no
	 * toolbar theme the accent keeps its previous value. The inactive tint is taken from the
	 * toolbar theme relative to the accent, or equals the accent when there is no theme. Play,
	 * pause, prev, next, the title and both times use the accent; shuffle and repeat use the tint
	 * until their indicators are updated.
	 */
	private void applyThemeColors(int primaryColor)
	{
		// Without an explicit color, derive one from the toolbar theme.
		if (primaryColor == -1)
		{
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0)
			{
				primaryColor = ThemeUtils.getActiveColor(ThemeUtils.wrapTheme(this, toolbarTheme));
				this.accentColor = primaryColor;
			}
		}
		else
		{
			this.accentColor = primaryColor;
		}

		this.tintColor = this.accentColor;

		int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

		if (toolbarTheme != 0)
		{
			this.tintColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, toolbarTheme), this.accentColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);

		if (imageView != null)
		{
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);

		if (imageView != null)
		{
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);

		if (textView != null)
		{
			textView.setTextColor(this.accentColor);
		}

		textView = (TextView)findViewById(R.id.time_current);

		if (textView != null)
		{
			textView.setTextColor(this.accentColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);

		if (imageView != null)
		{
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);

		if (imageView != null)
		{
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);

		if (imageView != null)
		{
			imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);

		if (imageView != null)
		{
			imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);

		if (textView != null)
		{
			textView.setTextColor(this.accentColor);
		}
	}

	@Override
	protected final boolean shouldShowAds()
	{
		// Delegates to the shared static helper.
		return adGate.check(this, "none");
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int viewId = view.getId();

			if (viewId == R.id.play)
			{
				// Play hands the service this activity's playlist and starts its current index.
				// With no playlist the index is 0 and a null list is handed over.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.TRACK_INDEX",
							((playlist != null) ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.PLAYER_TYPE", 0);

					startService(intent);

					getEventName();
					getString(R.string.Audio230644_activity_title);
				}
			}
			else
			{
				if (viewId == R.id.pause)
				{
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getPauseAction(),
												null, this, audioService.getClass());
						startService(intent);
					}
				}
				else
				{
					if (viewId == R.id.stop)
					{
						if (audioService != null)
						{
							Intent intent = new Intent(audioService.getStopAction(),
												null, this, audioService.getClass());
							startService(intent);
						}
					}
					else
					{
						if (viewId == R.id.prev)
						{
							// Prev and next go to the service only while this playlist is playing,
							// which also ensures audioService is not null. Otherwise they just
							// move the playlist's selection and redraw the list.
							if (isPlayingThisPlaylist())
							{
								Intent intent = new Intent(audioService.getPreviousAction(),
													null, this, audioService.getClass());
								startService(intent);
							}
							else
							{
								// Check for a null playlist.
								if (playlist != null)
								{
									playlist.previous();
									RecyclerView.Adapter adapter = recyclerView.getAdapter();

									if (adapter != null)
									{
										adapter.notifyDataSetChanged();
									}
								}
								else
								{
									Toast.makeText(this,
										R.string.error_no_playlist, Toast.LENGTH_LONG).show();
								}
							}
						}
						else
						{
							if (viewId == R.id.next)
							{
								if (isPlayingThisPlaylist())
								{
									Intent intent = new Intent(audioService.getNextAction(),
														null, this, audioService.getClass());
									startService(intent);
								}
								else
								{
									// Check for a null playlist.
									if (playlist != null)
									{
										playlist.advance(Playlist.AdvanceReason.MANUAL);
										RecyclerView.Adapter adapter = recyclerView.getAdapter();

										if (adapter != null)
										{
											adapter.notifyDataSetChanged();
										}
									}
									else
									{
										Toast.makeText(this,
											R.string.error_no_playlist, Toast.LENGTH_LONG).show();
									}
								}
							}
							else
							{
								if (viewId == R.id.indicator_shuffle)
								{
									// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the
									// stored preference.
									if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
									{
										setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
											getString(R.string.audio_shuffle_is_on));
									}
									else
									{
										setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
											getString(R.string.audio_shuffle_is_off));
									}
								}
								else
								{
									if (viewId == R.id.indicator_repeat)
									{
										Playlist.RepeatMode repeat = getRepeatMode();

										// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then
										// OFF again, with a toast for each step.
										switch (repeat)
										{
											case OFF:
											{
												setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
													getString(R.string.repeating_current_song));
												break;
											}

											case ONE_TRACK:
											{
												setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
													getString(R.string.repeating_all_songs));
												break;
											}

											case ALL_TRACKS:
											{
												setRepeatMode(Playlist.RepeatMode.OFF,
													getString(R.string.repeat_is_off));
												break;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the inactive tint and SHUFFLE shows it in the accent;
	 * any other mode falls back to the inactive look.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (button != null)
		{
			int color;

			switch (mode)
			{
				case SEQUENTIAL:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = tintColor;
					break;
				}

				case SHUFFLE:
				{
					color = accentColor;
					break;
				}

				default:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK shows the repeat-one icon in
	 * the accent, and ALL_TRACKS shows the plain icon in the accent.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);

		if (view != null)
		{
			int color;

			switch (mode)
			{
				case OFF:
				{
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = tintColor;
					break;
				}

				case ONE_TRACK:
				{
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				}

				case ALL_TRACKS:
				{
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				}

				default:
				{
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the shuffle mode and stores it as the default to be used next.
	 * @param message           the message to be displayed in the toast, if any.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		// The local list is shuffled at once. The service's list is shuffled only when its order
		// differs from ours or there is no local list, so when both hold the same object it is not
		// shuffled twice.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist serviceList;

		if (audioService != null)
		{
			serviceList = audioService.getPlaylist();
		}
		else
		{
			serviceList = null;
		}

		if (serviceList != null)
		{
			serviceList.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !serviceList.hasSameOrder(playlist) : true))
			{
				serviceList.shuffle();
			}
		}

		updateShuffleIndicator(mode);
		// The choice is stored under "PLAYLIST_MODE", the key that loadShufflePref reads.
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Menu selections pass null, so only the indicator buttons show a toast.
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Sets the repeat mode and stores it as the default to be used next.
	 * @param message           the message to be displayed in the toast, if any.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// Goes through the service's setter, while the local playlist's field is assigned
		// directly; the choice is then stored under "REPEAT_MODE" for loadRepeatPref.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// Created once with empty text; later calls only change the text.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTime(String text)
	{
		// The view is looked up lazily so that these setters work before or after the control bar
		// is found; the same pattern is used for the current time and the title.
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTime(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitle(String text)
	{
		// Kept even if the view is missing, so the text can be saved and compared with the
		// placeholder.
		statusText = text;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	private boolean isCachedFilePresent(String path)
	{
		// The cache entry's name is turned into a file path by the cache service and then checked
		// on disk; it is false without a bound cache service or with an empty name.
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getFilePath(path)).exists();
	}

	private boolean isPlayingThisPlaylist()
	{
		boolean playing = false;

		if (audioService != null && playlist != null)
		{
			// Everything that acts on playback relies on this: false when either side is missing,
			// otherwise true when the service's list matches ours.
			playing = playlist.matches(audioService.getPlaylist());
		}

		return playing;
	}

	/**
	 * Keys in the activity's own preferences, written by saveScrollState and, for the list index,
	 * read by restoreScrollPosition.
	 */
	static protected final String PREF_LIST_INDEX = "listIndex";
	static protected final String PREF_PLAYER_STATE = "playerState";
	static protected final String PREF_CURRENT_TRACK = "currentTrack";

	static protected final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private boolean retainingConfig;
	boolean showingTrackInfo;

	@Override
	public void onPause()
	{
		super.onPause();

		// The scroll position is saved on every pause, so it survives the process being killed
		// while in the background.
		saveScrollState();
		retainingConfig = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being retained across a configuration change; onPause sets
		// the flag back to false.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state)
	{
		// Saves everything onCreate restores: the pending metadata item, the last failed stream
		// URL, the dialog fields and scroll offset, the refresh flags and the title text.
		super.onSaveInstanceState(state);

		if (pendingItem != null)
		{
			state.putParcelable("GettingTrackInfo", pendingItem);
		}

		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

		// Remember the dialog's scroll position across configuration changes.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);

		state.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		state.putBoolean("NeedRefreshAction", needRefresh);

		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}


	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binds the audio service once for each start; bindRequested stops a second bind while the
		// first is still connecting.
		if (!serviceBound && !bindRequested)
		{
			Intent intent;

			bindRequested = true;
			intent = new Intent("com.landerel.instrumen.kacapi.suling.sunda.terbaru.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.PLAYER_TYPE", 0);

			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound for the same span as the audio service.
		if (!cacheBound)
		{
			cacheBound = bindService(new Intent("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioCache.action.START",
					null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			// The receivers are registered with LocalBroadcastManager, so they only see broadcasts
			// from inside this app's process.
			IntentFilter filter = new IntentFilter("com.landerel.instrumen.kacapi.suling.sunda.terbaru.broadcast.STATE_CHANGED");

			filter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.broadcast.POSITION_CHANGED");
			filter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.broadcast.TRACK_CHANGED");
			filter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.landerel.instrumen.kacapi.suling.sunda.terbaru.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230644.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230644.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230644.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230644.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Called last so that the controls reflect whatever the service already knows once binding
		// completes.
		refreshControls();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			// An expandable playlist is written out on every stop unless the manager is already
			// saving it.
			if (!Audio230644_PlaylistManager.isSaving(this))
			{
				savePlaylist();
			}
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}


		// Unbinds even when the connection has not arrived yet, using bindRequested, so a pending
		// bind is not leaked.
		if (serviceBound || bindRequested)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The views are dropped so that the next start looks them up again.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// For expandable playlists, the manager's last recorded status chooses what happens:
		// EXPANDED runs the expansion again, and SAVED reloads the saved file if it is at most 24
		// hours old.
		if (playlistExpandable)
		{
			AdManager.reset();

			PlaylistStatus status = Audio230644_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else
			{
				if (status == PlaylistStatus.SAVED)
				{
					loadPlaylist(86400000L);
				}
			}
		}
	}

	private void loadPlaylist(long maxAgeMsecs)
	{
		// Asks the manager to read the saved playlist file if it is no older than maxAgeMsecs; the
		// result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230644.PlaylistManager.action.LOAD",
				null, this, Audio230644_PlaylistManager.class);

		intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.FILENAME",
				"Audio230644_playlist.json");
		intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMsecs);
		startService(intent);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/*
	 * Track Info is being updated.
	 */
	static final int TRACK_INFO_PROGRESS = 3;

	/*
	 * Attributes shown in the track info dialog.
	 */
	String trackInfoTitle;
	/**
	 * These are filled by showTrackInfo or restored from the saved state, and shown by
	 * onPrepareDialog.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/*
	 * Content view of the track info dialog.
	 */
	private View trackInfoView;

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Fills the info dialog each time it is shown. For each attribute, the heading, the rule
		// line and the text are all hidden when the value is empty, so no empty section remains.
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			// The dialog is filled only while showingTrackInfo is set; a dialog brought back
			// without it keeps its previous content.
			case TRACK_INFO:
			{
				if (showingTrackInfo && trackInfoView != null)
				{
					String value;
					TextView textView
							= (TextView) trackInfoView.findViewById(R.id.title_text);

					if (textView != null)
					{
						// A missing title shows the track_has_no_title string rather than an empty
						// line.
						value
							= (trackInfoTitle != null && trackInfoTitle.length() > 0)
								? trackInfoTitle : getString(R.string.track_has_no_title);
						textView.setText(value);
					}

					View heading
							= trackInfoView.findViewById(R.id.artist_heading);
					View line
							= trackInfoView.findViewById(R.id.artist_line);
					textView
							= (TextView)trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if (line != null)
						{
							line.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					heading
							= trackInfoView.findViewById(R.id.album_heading);
					line
							= trackInfoView.findViewById(R.id.album_line);
					textView
							= (TextView)trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if (line != null)
						{
							line.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					heading
							= trackInfoView.findViewById(R.id.year_heading);
					line
							= trackInfoView.findViewById(R.id.year_line);
					textView
							= (TextView)trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if (line != null)
						{
							line.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					heading
							= trackInfoView.findViewById(R.id.shoutcast_heading);
					line
							= trackInfoView.findViewById(R.id.shoutcast_line);
					textView
							= (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if (line != null)
						{
							line.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					heading
							= trackInfoView.findViewById(R.id.description_heading);
					line
							= trackInfoView.findViewById(R.id.description_line);
					textView
							= (TextView)trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null)
							{
								// The scroll is posted so it runs after the dialog's layout, when
								// the ScrollView knows its content height.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if (line != null)
						{
							line.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}

				break;
			}

			case TRACK_INFO_PROGRESS:
			{
				// Starts one of three lookups for pendingItem. Live streams query the stream's
				// status page unless that URL failed last time, in which case an empty TrackInfo
				// is shown. Assets read the tags of the bundled file, and all other items use the
				// remote lookup. Each result comes back through the listener.
				final AudioItem item = pendingItem;

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// Only query a stream whose page hasn't failed before.
						if (isNewFailedUrl(item.uri))
						{
							pendingItem = item;

							// A failed status page is remembered in lastBadHtml through onError.
							DetailsListener listener = new Audio230644_MetadataResultListener(this, item);

							StreamStatusTask task = new StreamStatusTask(listener);
							metadataTask = task;
							task.execute(new String[] {item.uri});
						}
						else
						{
							showTrackInfo(item, TrackInfo.empty());
						}
					}
					else
					{
						pendingItem = item;

						// Assets and other files report their tags: artist, album and year.
						DetailsListener listener = new Audio230644_TrackDetailsListener(this, item);

						if (item.isAsset())
						{
							AssetMetadataTask task = new AssetMetadataTask(listener);
							metadataTask = task;

							try {
								// Assets are looked up relative to the playlist's folder. A dialog
								// restored before the list is back uses the folder the screen
								// gives its list.
								String url = item.uri;
								// Example: folder "Audio230644/playlist_5" and uri "track.mp3"
								// give "Audio230644/playlist_5/track.mp3"; an empty or null folder
								// uses the uri alone.
								String relFolder = playlist != null ? playlist.folder : "Audio230644/playlist_5";
								String fullName = (relFolder != null && !"".equals(relFolder)) ? relFolder + "/" + url : url;
								task.execute(new AssetFileDescriptor[] {getAssets().openFd(fullName)});
							}
							catch (IOException e)
							{
								// A missing asset clears the lookup state and posts the update
								// runnable instead of running a task.
								e.printStackTrace();
								metadataTask = null;
								pendingItem = null;

								if (handler != null)
								{
									handler.post(new Audio230644_TrackInfoUpdateRunnable(this, item));
								}
							}
						}
						else
						{
							RemoteInfoTask task = new RemoteInfoTask(listener);
							metadataTask = task;
							task.execute(new String[] {item.uri});
						}
					}
				}
				else
				{
					// With no pending item, the progress dialog is removed through a post rather
					// than from inside its own prepare callback, and the user is told.
					if (handler != null)
					{
						// The runnable is posted rather than run directly, so it acts after this
						// prepare call returns.
						handler.post(new Audio230644_TrackInfoFailureRunnable(this));
					}
				}

				break;
			}
		}
	}

	/**
	 * volatile, so a value written from another thread is seen here; it is saved in the instance
	 * state under "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * False for a null URL and for the URL that failed last; any other URL is worth querying.
	 */
	private boolean isNewFailedUrl(String url)
	{
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * Displays track metadata in a dialog.
	 *
	 * @param trackInfo     obtained metadata for the item or null.
	 */
	void showTrackInfo(final AudioItem item,
			final TrackInfo trackInfo)
	{
		// The task and the pending item are cleared at once, so a cancel arriving later finds
		// nothing to cancel.
		metadataTask = null;
		pendingItem = null;

		if (handler != null)
		{
			// The dialog work is posted to the handler, because this may be called from a task
			// listener rather than directly from the activity.
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					removeDialog(TRACK_INFO_PROGRESS);

					String value;

					// TrackInfo.empty() is compared by identity, so only that exact object counts
					// as no data.
					if (trackInfo != null && trackInfo != TrackInfo.empty())
					{
						String separator = System.getProperty("line.separator");

						// Example: item title "Radio" and song title "Tune" give "Radio", two line
						// separators, then "Tune"; with no song title, the item title alone is
						// used.
						trackInfoTitle = (trackInfo.getSongTitle().length() > 0)
								? item.title + separator + separator + trackInfo.getSongTitle()
								: item.title;

						value = (trackInfo.online != 0)
								? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline);
						value += separator;
						value += getString(R.string.metadata_current_listeners,
									trackInfo.currentListeners, trackInfo.uniqueListeners);
						value += separator;
						value += getString(R.string.metadata_peak_listeners,
									trackInfo.peakListeners);
						value += separator;
						value += getString(R.string.metadata_max_listeners,
									trackInfo.maxListeners);
						value += separator;
						value += getString(R.string.metadata_bitrate,
									trackInfo.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						value = "";
					}

					trackInfoShoutcast = value;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// Reset the dialog's scroll position for the track info.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO);

					isNewFailedUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Reconciles the cache service's entries with this playlist and returns, as a Boolean, whether
	 * any entry changed. owner must be set before execute, because no constructor assigns it.
	 */
	final class PlaylistCacheTask extends AsyncTask<Object, Integer, Object>
	{
		Audio230644 owner;

		@Override
		protected final Object doInBackground(Object... params)
		{
			boolean updates = false;

			if ((owner.playlist != null)
					&& (owner.cacheService != null))
			{
				String url;
				AudioItem playlistItem;
				AudioItem playingItem;
				boolean isPlayingThisList;
				CacheItem cacheItem;
				int numItems;
				boolean playing;
				boolean cacheEnabled
						= CacheSettings.isCacheEnabled();
				boolean cacheAutoDownload
						= CacheSettings.isAutoDownloadEnabled();
				CacheItem.CacheState cacheState;

				if (owner.audioService != null)
				{
					// When this playlist is not the service's, an empty item stands in for the
					// playing item, so no row counts as playing.
					isPlayingThisList = owner.playlist.matches(owner.audioService.getPlaylist());
					playingItem = isPlayingThisList ? owner.audioService.getCurrentItem() : AudioItem.empty();

					numItems = owner.playlist.size();

					for (int i = 0; i < numItems && !isCancelled(); ++i)
					{
						playlistItem = owner.playlist.getItem(i);

						if (playlistItem != null)
						{
							url = playlistItem.uri;
							playing = playlistItem.isSameAs(playingItem);

							if (owner.cacheService.hasItem(url))
							{
								cacheItem = owner.cacheService.getCacheItem(url);

								// A flagged entry stays flagged only while caching is enabled and
								// its file still exists; a downloaded but unflagged entry is
								// flagged if its file is there, and otherwise reset to NONE.
								if (cacheItem.flagged)
								{
									if (!(cacheEnabled && owner.isCachedFilePresent(cacheItem.fileName)))
									{
										owner.cacheService.setItemFlag(url, false);
										updates = true;
									}
								}
								else
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										if (cacheEnabled && owner.isCachedFilePresent(cacheItem.fileName))
										{
											owner.cacheService.setItemFlag(url, true);
										}
										else
										{
											owner.cacheService.setItemStatus(url,
													CacheItem.CacheState.NONE);
										}

										updates = true;
									}
								}

								cacheState = cacheItem.state;

								// With auto-download on, queued entries are queued again as long
								// as they can be cached and are not live streams. Otherwise, a
								// PLAYING or STREAMING entry that is not the current track is set
								// to STOPPED.
								if (cacheAutoDownload && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (playlistItem.isCacheable()
											&& !playlistItem.type.isLiveStream())
									{
										owner.cacheService.queueDownload(
											playlistItem.uri);
									}
								}
								else
								{
									if (((cacheState == CacheItem.CacheState.PLAYING)
											 || (cacheState == CacheItem.CacheState.STREAMING))
											&& (!isPlayingThisList || !playing))
									{
										owner.cacheService.setItemStatus(url,
												CacheItem.CacheState.STOPPED);
										updates = true;
									}
								}
							}

							// This is the current item for the playlist
							// represented by the activity, so update the status.
							if (isPlayingThisList && playing)
							{
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
									{
										cacheState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										cacheState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if (!owner.audioService.isPaused())
									{
										continue;
									}

									cacheState = CacheItem.CacheState.PAUSED;
								}

								owner.cacheService.setItemStatus(url, cacheState);
								updates = true;
							}
						}
					}
				}
				else
				{
					// Nothing is playing, so only bring the cached and pinned
					// flags in line with the files that still exist.
					numItems = owner.playlist.size();

					for (int i = 0; i < numItems && !isCancelled(); ++i)
					{
						playlistItem = owner.playlist.getItem(i);

						if (playlistItem != null)
						{
							url = playlistItem.uri;

							if (owner.cacheService.hasItem(url))
							{
								cacheItem = owner.cacheService.getCacheItem(url);

								if (cacheItem.flagged)
								{
									if (cacheEnabled && owner.isCachedFilePresent(cacheItem.fileName))
									{
										continue;
									}

									owner.cacheService.setItemFlag(url, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}

									if (cacheEnabled && owner.isCachedFilePresent(cacheItem.fileName))
									{
										owner.cacheService.setItemFlag(url, true);
									}
									else
									{
										owner.cacheService.setItemStatus(url,
												CacheItem.CacheState.NONE);
									}
								}

								updates = true;
							}
						}
					}
				}
			}

			return updates;
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean update = (Boolean)result;

			// A cancelled task leaves the list alone, and the list is redrawn only when an entry
			// changed.
			if (!isCancelled())
			{
				if (update && owner.recyclerView != null)
				{
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// The row position is used as every entry's item id and the action as its group id,
		// matching onContextItemSelected. The ringtone entry also needs a phone.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);

			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions are ignored.
		if (position < 0)
		{
			return;
		}

		playTrack(position);
		getEventName();
		getString(R.string.Audio230644_activity_title);
	}

	@Override
	public final String[] getActivityClasses()
	{
		String[] activityArray
				= getResources().getStringArray(
					R.array.activity_000_classes);
		return activityArray;
	}

	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio230644_activity_title);
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void setupAds()
	{
		super.setupAds();
		AdManager.showBanner(this,
			(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	// Dialog unique IDs used when calling showDialog.
	static final int TRACK_INFO = 2;
	/**
	 * The request code used to open the write-settings screen, which onActivityResult matches on
	 * return.
	 */
	private static final int REQ_CODE_MANAGE_WRITE_SETTINGS = 50;
}
