/*
 * Drives a single audio playlist screen: it builds or loads the track list, shows it in a
 * RecyclerView, and relays play, pause, seek, shuffle and repeat commands to a bound AudioService
 * while mirroring that service's state in the player controls. Loading, expanding and saving the
 * playlist are requested from Audio230643_PlaylistManager with service intents, and
 * PlaylistManagerReceiver reacts to the PLAYLIST_* local broadcasts. Playback state, position and
 * title arrive as local broadcasts handled by AudioServiceReceiver. Binding, receiver registration
 * and playlist saving follow the start/stop lifecycle: onStart binds and registers, and onStop
 * saves, unbinds and unregisters. Long-press actions either set a track as a ringtone,
 * notification or alarm sound after a chain of settings and storage permission requests, or fetch
 * track details into a dialog that survives recreation through the saved instance state.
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
import android.support.v4.view.MenuItemCompat;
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
 * Activity for one playlist screen. It is the click listener for its own control buttons and also
 * implements both PlaylistAdapter callbacks, so refreshPlaylistAdapter passes this for every
 * listener argument of the adapter constructor. Row taps arrive in onItemClick and row long-press
 * menus in onCreateItemContextMenu.
 */
public class Audio230643 extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener {

    /**
     * Managed dialog ids used with showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     * The progress dialog (3) is shown first, and its onPrepareDialog starts the lookup. The
     * result dialog (2) is shown by fetchTrackInfo once data is in.
     */
    static final int DIALOG_TRACK_INFO_ANDROMO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Keys of the saved instance state Bundle. onSaveInstanceState writes each one and onCreate
     * reads it back, so both sides must keep using these constants.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * Holds _progressVisible, so a spinner that was running or waiting for the menu is started
     * again by onCreateOptionsMenu after recreation.
     */
    private static final String START_PROGRESS = "StartProgressWhenActionReady";
    private static final String REFRESH = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    // One day.
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    private static boolean __doOnce = true;
    /**
     * Static, so all instances share it. shouldShowAds returns its check result for the key
     * "none".
     */
    private static AndromoActivity.ActivityHelper _helper = new AndromoActivity.ActivityHelper();
    /**
     * Last layout color other than -1 given to applyColors; it is applied as the background of the
     * music controls.
     */
    private int _controlsBackgroundColor;
    /**
     * Text last passed to setTitle. It is saved under STATUS_TEXT, and the receivers and
     * updatePlayerControls compare it with the no_track string to decide whether the shown title
     * may be replaced or cleared.
     */
    private String _statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy. It can be null even after
     * connecting, because serviceRef.get() may yield null, so callers check it before use.
     */
    private AudioService _audioService;
    /**
     * Each receiver field is non-null only while its receiver is registered. onStart creates and
     * registers it when the field is null, and onStop unregisters and clears it, so a second
     * onStart does not register it twice.
     */
    private AudioServiceReceiver _receiver;
    /**
     * _cacheBound and _cacheService follow the cache service connection, and onStop also clears
     * both. While _cacheService is null, the download, queue and delete actions fall back to
     * starting AudioCacheService with an intent.
     */
    private boolean _cacheBound;
    private AudioCacheService _cacheService;
    private SetRingtoneReceiver _ringtoneReceiver;
    private PlaylistManagerReceiver _playlistReceiver;
    private LocalBroadcastManager _broadcastMgr;
    /**
     * onStop cancels it with interruption and clears it.
     */
    private CacheSyncTask _cacheSyncTask;
    /**
     * Inflated content of the track info dialog. onPrepareDialog fills its sections, and
     * onSaveInstanceState reads the scroll offset of its scroll view.
     */
    private View _trackInfoView;
    /**
     * Lookup started by onPrepareDialog for the progress dialog. Cancelling that dialog or
     * destroying the activity cancels it, and fetchTrackInfo clears it once a result arrives.
     */
    MetadataTask _trackInfoTask;
    /**
     * Item whose details are being fetched. It is parcelled under GETTING_TRACK_INFO, so after
     * recreation the progress dialog can start the same lookup again, and onCreate treats a
     * restored item as a pending dialog.
     */
    AudioItem _gettingTrackInfoItem;
    /**
     * Uri that isNewFailedUrl treats as already failed, so a live-stream lookup for it is skipped.
     * It survives recreation under LAST_BAD_HTML.
     */
    volatile String _lastBadHtml;
    /**
     * True while the info dialog is up; OK or cancel clear it. A restored true value, like a
     * pending lookup, makes onCreate load the playlist with a maximum age of 0 instead of one day.
     */
    boolean _showingTrackInfo;
    /**
     * Texts for the five dialog sections plus the title. A null or empty section value hides that
     * section's heading, line and text. An empty title falls back to track_has_no_title instead.
     */
    String _trackInfoTitle;
    String _trackInfoArtist;
    String _trackInfoAlbum;
    String _trackInfoYear;
    String _trackInfoShoutcast;
    String _trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view. It is saved only while the dialog is shown and
     * is reapplied after layout in onPrepareDialog.
     */
    int _trackInfoScrollY;
    /**
     * Refresh menu item, null before onCreateOptionsMenu runs or when _refresh is false.
     * startProgress and stopProgress expand or collapse its action view.
     */
    private MenuItem _refreshItem;
    /**
     * A spinner request that could not be shown yet because _refreshItem was null.
     * onCreateOptionsMenu honours it, and startProgress clears it once the spinner is shown.
     */
    private boolean _progressVisible;
    /**
     * Keeps the refresh item in the options menu. onCreate sets it true whenever the playlist is
     * expandable.
     */
    private boolean _refresh;
    /**
     * Result of Playlist.isExpandable for this screen's type and file arrays. It decides whether
     * onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean _playlistExpandable;
    private boolean _retaining;

    // Context menu groups.
    private static final int RT_GROUP = 1;                              // RINGTONE
    private static final int NS_GROUP = 2;                              // NOTIFICATION_SOUND
    private static final int AS_GROUP = 3;                              // ALARM_SOUND
    private static final int SHARE_GROUP = 4;                           // SHARE
    private static final int CM_TRACK_INFO_GROUP = 6;                   // TRACK_INFO
    /**
     * Further group ids for cache and playback actions. onContextItemSelected switches on the
     * group id and takes the track index from the item id, as for the groups above.
     */
    private static final int CM_DOWNLOAD = 11;
    private static final int CM_QUEUE_DOWNLOAD = 12;
    private static final int CM_CANCEL_DOWNLOAD = 13;
    private static final int CM_PLAY = 14;
    private static final int CM_RESUME = 15;
    private static final int CM_PAUSE = 16;
    private static final int CM_STOP = 17;
    private static final int CM_GO_TO_BEGINNING = 18;
    private static final int CM_DELETE_FROM_CACHE = 19;

    // Permission request codes.
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;

    // Playlist.
    protected RecyclerView _recyclerView;
    /**
     * Its first fully visible row is stored by saveListPosition and scrolled back to by
     * restoreListPosition.
     */
    protected LinearLayoutManager _layoutManager;
    /**
     * Playlist shown by the adapter. It starts null and is filled by the resource build in
     * onCreate or by PlaylistManagerReceiver. onServiceConnected may replace it with the service's
     * own matching instance.
     */
    private Playlist _playlist;
    /**
     * Passed to NowPlayingText.getText when a share message would otherwise be empty; it starts at
     * -1.
     */
    int _selectedItemIndex = -1;
    private AudioCacheApi _audioCacheApi;

    // UI controls.
    private ImageButton _playButton;
    private ImageButton _pauseButton;
    private SeekBar _seekBar;
    private TextView _currentTimeView;
    private TextView _totalTimeView;
    private TextView _titleView;

    // Remember which track user wants to set as sound, while requesting permission from user.
    private int _requestCode = -1;
    /**
     * _requestCode and this index form the pending sound action. The end points of the permission
     * flow, whether the action was done, declined or cancelled, set both back to -1, and
     * onActivityResult resumes only when both are set.
     */
    private int _actionTrackIndex = -1;

    private PlayerType _pendingPlayerType = PlayerType.STREAM;
    /**
     * A single Toast is reused, so a new showToast message replaces the text of one still on
     * screen rather than queueing another.
     */
    private Toast _toast = null;

    // Text color/control tinting.
    private int _activeTint = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators while they are off. applyThemeColors recomputes
     * both tints from the toolbar theme.
     */
    private int _inactiveTint = 0xDFFFFFFF;

    // Media player.
    private boolean _playerConnected = false;
    /**
     * True from a bindService call until onStop resets it. Together with _playerConnected it keeps
     * onStart from binding twice, and it tells onStop that unbindService is due even if the
     * connection never completed.
     */
    private boolean _bindRequested = false;

    // Context menu visibility.
    private boolean _hasRingtoneContextMenu = true;
    private boolean _hasNotificationSoundContextMenu = true;
    private boolean _hasAlarmSoundContextMenu = true;
    private boolean _hasShareContextMenu = true;
    private boolean _hasShareOptionsMenu = true;

    // Blinker to make the current time text blink.
    private boolean _blinkOn = false;
    /**
     * Created without a looper argument during construction, so it posts to the main thread.
     * Dialog removal and track info results go through it.
     */
    private final Handler _handler = new Handler();

    // Display rotation.
    private int _rotation = -1;

    // Track to play once the playlist and player are ready.
    private int _playTrackIndex = -1;
    /**
     * Whether the first track should start once both the playlist and the service are ready.
     * onServiceConnected or refreshPlaylistAdapter consumes it, whichever one finds both present.
     */
    private boolean _autoplay;

    // Blinks the current time text when playback is paused.
    private BlinkTimer _blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies _blinkOn and then flips it, so the time text alternates between
            // shown and hidden. resetBlink stops the timer and leaves the text shown.
            if (_currentTimeView != null) {
                _currentTimeView.setVisibility(_blinkOn ? View.VISIBLE : View.INVISIBLE);
                _blinkOn = !_blinkOn;
            }
        }
    });

    // Updates the progress bar periodically.
    private Runnable _positionChecker = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every 1000 ms only while the service reports playing, so the loop
            // ends by itself on pause or stop. updatePlayerControls starts it again.
            if (_audioService != null) {
                if (_seekBar != null) {
                    int position = _audioService.getPosition();
                    // -1 means the service has no position; the time text then shows 0:00.
                    if (position != -1) {
                        _seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        _seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (_audioService.isPlaying()) {
                        _seekBar.postDelayed(_positionChecker, 1000L);
                    }
                }
            }
        }
    };


    /**
     * Marks that a non-configuration instance is being retained; onPause sets the flag back to
     * false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        _retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // ------------------------------------------------------------------------
    // Manage progress and refresh.
    // ------------------------------------------------------------------------

    private void startProgress() {
        // If the menu item exists, the spinner is shown in its action view at once and nothing
        // stays pending. Otherwise the request is parked in _progressVisible for
        // onCreateOptionsMenu.
        if (_refreshItem != null) {
            MenuItemCompat.expandActionView(_refreshItem);
            _progressVisible = false;
        }
        else {
            _progressVisible = true;
        }
    }

    private void stopProgress() {
        // Collapses the action view if there is one and always drops a parked request, so a stop
        // that comes before the menu exists cancels a start that was waiting for it.
        if (_refreshItem != null) {
            MenuItemCompat.collapseActionView(_refreshItem);
        }
        _progressVisible = false;
    }


    // ------------------------------------------------------------------------
    // Player service connection.
    // ------------------------------------------------------------------------

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs once bindService has connected. It stores the service, redraws the controls, and
        // reconciles the service's playlist with the screen's before starting any requested track.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // serviceRef.get() can yield null, which the checks below allow for.
            _audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            _playerConnected = true;

            updatePlayerControls();

            // Resumes blinking the time text when the service holds this list paused.
            if (_audioService != null && isPlayingCurrentPlaylist()
                    && _audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (_blinkTimer != null) {
                    _blinkTimer.start();
                }
            }

            if (_playlist != null && _audioService != null) {
                Playlist playlist = _audioService.getPlaylist();
                // There are three cases. If the service has a non-empty list matching ours, the
                // screen adopts the service's instance and so shares its current index and state.
                // If the service has no list or an empty one, it receives ours. If it holds a
                // different list, both sides keep what they have.
                if (playlist != null && playlist.size() != 0) {
                    if (_playlist.matches(playlist)) {
                        _playlist = playlist;
                        _audioService.startPosition = 0;
                        _audioService.setResumeOnPrepare(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) _recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                else {
                    _audioService.setPlaylist(_playlist);
                    _audioService.startPosition = 0;
                    _audioService.setResumeOnPrepare(false);
                }

                // A track requested through the AutoPlayTrack extra wins over autoplay. Both
                // requests are consumed here, so refreshPlaylistAdapter does not start them again.
                // Unlike refreshPlaylistAdapter, this path plays without checking whether the
                // service is already playing.
                if (_playTrackIndex >= 0) {
                    playTrack(_playTrackIndex);
                    _playTrackIndex = -1;
                    _autoplay = false;
                }
                else if (_autoplay) {
                    // Set to the first track when starting playlist.
                    playTrack(0);
                    _autoplay = false;
                }
            }

            // The icons are refreshed after the list may have been swapped, because both getters
            // fall back on _playlist or the service when no saved mode is read.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

            // Only the flag changes. _audioService keeps its reference until onDestroy, and
            // onStart will not bind again until onStop resets _bindRequested.
            _playerConnected = false;
        }
    };


    // ------------------------------------------------------------------------
    // Cache service connection.
    // ------------------------------------------------------------------------

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // Runs on every bind, and onStart binds each time the screen becomes visible, so
            // switchFile and then mergeAndDelete run again on each return.
            _cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            _cacheBound = true;

            _cacheService.switchFile("audio_cache.dat");
            _cacheService.mergeAndDelete("Audio230643_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

            _cacheBound = false;
            // _audioCacheApi is dropped together with the connection.
            _audioCacheApi = null;
        }
    };


    // ------------------------------------------------------------------------
    // Receive broadcasts from audio service.
    // ------------------------------------------------------------------------

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Broadcasts are dropped while the service plays a different list, so these controls
            // keep showing this list's idle state.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.broadcast.STATE_CHANGED".equals(action)) {

                // The state extra must hold a PlaybackState constant name; valueOf throws on null
                // or on an unknown name.
                String stateStr = intent.getStringExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.STATE");
                intent.getIntExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                switch (state) {

                case Playing:
                    updatePlayerControls();
                    updatePlayPauseButtons(true);
                    resetBlink();
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    if (_blinkTimer != null) {
                        _blinkTimer.start();
                    }
                    break;

                case Stopped:
                    // onStop clears _seekBar, so it may need looking up again here.
                    if (_seekBar == null) {
                        _seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (_seekBar != null) {
                        _seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    resetBlink();
                    // On stop the title is cleared, unless it currently shows the no_track text.
                    if (_statusText != null) {
                        if (!_statusText.equals(getString(R.string.no_track))) {
                            setTitle("");
                        }
                    }
                    break;

                case Preparing:
                    // While the new track loads, its title and the pause button are shown and the
                    // time is reset to 0:00.
                    if (_audioService != null) {
                        setTitle(_audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    resetBlink();
                    if (_seekBar != null) {
                        _seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                default:
                    break;
                }

                // Every state change redraws the rows, so their per-track state follows the
                // player.
                RecyclerView.Adapter adapter = _recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.broadcast.POSITION_CHANGED".equals(action)) {

                if (_seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    int playbackPosition = intent.getIntExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.SEEK_POSITION", 0);
                    _seekBar.setProgress(playbackPosition);
                    setCurrentTimeText(TimeFormatter.format(playbackPosition));
                }
            }

            else if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText = intent.getStringExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track string. Non-empty text is blanked
                // only when the player is stopped and the current status is not no_track. For
                // example, a stopped player showing an old title gets an empty title.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (_audioService != null) {
                        if (_audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (_statusText != null) {
                                if (!_statusText.equals(getString(R.string.no_track))) {
                                    // No title.
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                }
                else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTitle(nowPlayingText);
            }

            else if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.broadcast.TRACK_CHANGED".equals(action)) {

            }

            else if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.broadcast.ERROR".equals(action)) {

                // An error message replaces the title; a missing message leaves the title as it
                // was.
                String msg = intent.getStringExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTitle(msg);
                }
            }
        }
    }


    // ------------------------------------------------------------------------
    // Receive broadcasts from audio cache service.
    // ------------------------------------------------------------------------

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    // ------------------------------------------------------------------------
    // Receive broadcasts from 'set ringtone' service.
    // ------------------------------------------------------------------------

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }


    // ------------------------------------------------------------------------
    // Receive broadcasts from playlist manager.
    // ------------------------------------------------------------------------

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Applies playlist manager results to the screen. Loaded and expanded lists replace
         * _playlist and keep the current shuffle and repeat modes. A list that was not loaded is
         * rebuilt by expanding. Expand errors stop the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            Playlist playlist;

            String action = intent.getAction();

            if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230643.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided from the previous _playlist, before it is replaced. It is true when the
                // service is bound and either holds no list or holds one matching the old list.
                // For example, a service playing a list for other content gives false, so that
                // list is left alone.
                boolean updateAudioService = !(_audioService == null
                        || (_audioService.getPlaylist() != null && !_audioService.getPlaylist().matches(_playlist)));
                // The modes are read before _playlist changes, so saved preferences, or the old
                // list's modes, carry over to the loaded list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                playlist = Audio230643_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    _playlist = playlist;
                    _playlist.repeatMode = repeatMode;
                    _playlist.shuffleMode = shuffleMode;
                    // Lines the loaded list up with the service's current track, and hands it over
                    // when the service's list matches it.
                    syncAudioServicePlaylist(_playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Publishes the loaded list as the manager's current playlist and asks for it
                    // to be saved.
                    savePlaylist();

                    if (updateAudioService) {
                        _audioService.setPlaylist(_playlist);
                        _audioService.startPosition = 0;
                    }

                    updatePlayerControls();

                    // Restarts blinking if the service holds this list paused.
                    if (_audioService != null && isPlayingCurrentPlaylist()) {
                        if (_audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (_blinkTimer != null) {
                                _blinkTimer.start();
                            }
                        }
                    }
                }
                return;
            }
            else if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230643.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no stored playlist, the list is built again from the resource arrays
                // through the manager.
                expandPlaylist();
                return;
            }
            else if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230643.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // This is the same handover as for PLAYLIST_LOADED but without a save here; the
                // request sent by expandPlaylist already carries SAVE_AFTER_EXPANDING.
                boolean updateAudioService = !(_audioService == null
                        || (_audioService.getPlaylist() != null && !_audioService.getPlaylist().matches(_playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                playlist = Audio230643_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    _playlist = playlist;
                    _playlist.repeatMode = repeatMode;
                    _playlist.shuffleMode = shuffleMode;
                    syncAudioServicePlaylist(_playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateAudioService) {
                        _audioService.setPlaylist(_playlist);
                        _audioService.startPosition = 0;
                    }
                }
                // Ends the spinner started by expandPlaylist, even when no playlist came back.
                stopProgress();
                return;
            }
            else if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230643.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // STATUS must be a PlaylistStatus constant name, or valueOf throws. Only
                    // ERROR_EXPANDING has an effect, which is to stop the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopProgress();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }


    // Hands the given playlist to the audio service, keeping its current track in sync.
    private void syncAudioServicePlaylist(Playlist playlist) {
        // Nothing happens without a bound service and a list. When the service holds no list, the
        // given one is simply handed over with a reset start position.
        if (_audioService != null && playlist != null) {
            Playlist audioServicePlaylist = _audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                // Prevent AudioItem.equals parsing.
                Playlist.clearUriIndex();

                // Lists that are already equal need no index work; only their playback state is
                // copied below.
                if (!audioServicePlaylist.isEqualTo(_playlist)) {
                    // A service list for other content is left untouched, because the method
                    // returns before setPlaylist.
                    if (!audioServicePlaylist.matches(playlist)) {
                        return;
                    }
                    // The service's current index is kept when it still points at the service's
                    // current item. Otherwise that item is looked up in the new list, first with
                    // indexOf and then by uri. For example, if index 3 no longer holds the playing
                    // item, the playing item's own position in the new list is used.
                    int index = audioServicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(index), _audioService.getCurrentItem())) {
                        AudioItem item = _audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);

                            // Allow for changed titles in loaded playlist.
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // Only a valid index is applied; a failed lookup leaves the list's current
                    // index as it was.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Carries the service's play state onto the list the UI will show.
                playlist.playbackState = _audioService.getPlaybackState();
            }
            // The start position is reset after every handover.
            _audioService.setPlaylist(playlist);
            _audioService.startPosition = 0;
        }
    }


    /**
     * Refreshes the seek bar, the times, the title and the play/pause buttons from the service.
     * Controls are enabled only while the service plays this screen's list; otherwise everything
     * is reset to the no-track state.
     */
    private void updatePlayerControls() {

        // SeekBar.
        _seekBar = (SeekBar) findViewById(R.id.seekbar);
        // The seek bar was looked up again just above, because onStop clears the field. Without it
        // in the layout, nothing here is updated.
        if (_seekBar != null) {
            if (_audioService != null && isPlayingCurrentPlaylist()) {
                _seekBar.setEnabled(true);
                if (_audioService.hasTrack()) {
                    // The maximum is the track duration, so progress values are positions as
                    // reported by getPosition.
                    _seekBar.setMax(_audioService.getDuration());
                    // The service's title replaces the shown one only when no title view is
                    // cached, no status exists, or the status is no_track. Otherwise a title set
                    // by a broadcast is kept.
                    if (_titleView == null || _statusText == null
                            || _statusText.equals(getString(R.string.no_track))) {
                        setTitle(_audioService.getNowPlayingText());
                    }
                    int position = _audioService.getPosition();
                    if (position != -1) {
                        _seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        _seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = _audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Starts the position loop only while playing; once started, the loop stops
                    // itself.
                    if (_audioService.isPlaying()) {
                        _seekBar.postDelayed(_positionChecker, 1000L);
                    }
                }
                else {
                    _seekBar.setProgress(0);
                }
                // A new listener is set on each call. A user drag seeks the service only if it
                // still plays this list at that moment, while the time text follows the drag
                // whenever a service is bound.
                _seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (_audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    _audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                updatePlayPauseButtons(_audioService.isPlaying());
            }
            else {
                // With no service, or a service on another list: seeking is disabled, both times
                // read 0:00, no_track and the play button are shown, and blinking stops.
                _seekBar.setEnabled(false);
                _seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = _recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Asks the playlist manager to read this screen's playlist file, passing the maximum age in
     * milliseconds. onCreate passes one day, or 0 while the info dialog is open or pending, and
     * onRestart passes one day. PlaylistManagerReceiver handles the outcome.
     */
    private void loadPlaylist(long expirationAge) {

        Intent serviceIntent = new Intent("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230643.PlaylistManager.action.LOAD",
                null, this, Audio230643_PlaylistManager.class);
        serviceIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.FILENAME",
                "Audio230643_playlist.json");
        serviceIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS",
                expirationAge);
        startService(serviceIntent);
    }

    /**
     * The intent carries only the file name, so the list to save is set as the manager's current
     * playlist before the service is started.
     */
    private void savePlaylist() {

        Intent serviceIntent = new Intent("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230643.PlaylistManager.action.SAVE",
                null, this, Audio230643_PlaylistManager.class);
        serviceIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.FILENAME",
                "Audio230643_playlist.json");
        Audio230643_PlaylistManager.setCurrentPlaylist(_playlist);
        startService(serviceIntent);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager. A list built with only a
     * name, modes and id is set as current, the array resource ids go into the intent, and the
     * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {

        Intent serviceIntent = new Intent("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230643.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio230643_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio230643/playlist_4";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio230643_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio230643_track_files);
        serviceIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio230643_track_titles);
        serviceIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio230643_track_descriptions);
        serviceIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio230643_track_types);
        serviceIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.FILENAME",
                "Audio230643_playlist.json");
        serviceIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(serviceIntent);
        startProgress();
    }


    /**
     * Shows the banner in contentAdLayout after the base setup; onCreate shows it as well.
     */
    @Override
    public final void setupAds() {
        super.setupAds();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio230643_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final boolean shouldShowAds() {
        return _helper.check(this, "none");
    }

    /**
     * Inflates the controls, wires the buttons, restores dialog and menu state from the bundle,
     * decides on autoplay, and starts getting the playlist. Binding and receivers wait for
     * onStart.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        _broadcastMgr = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio230643_activity_title);

        // The controls come from a ViewStub; if inflation yields nothing, the stub is hidden.
        ViewStub musicControlsLayout = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsLayout != null) {
            musicControlsLayout.setLayoutResource(R.layout.music_controls);
            musicControlsLayout.setInflatedId(View.NO_ID);  // remove ViewStub id
            if (musicControlsLayout.inflate() == null) {
                musicControlsLayout.setVisibility(View.GONE);
            }
        }
        // Buttons found here are cached for updatePlayPauseButtons; missing ones are skipped.
        if (_playButton == null) {
            _playButton = (ImageButton) findViewById(R.id.play);
        }
        if (_playButton != null) {
            _playButton.setOnClickListener(this);
        }
        if (_pauseButton == null) {
            _pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (_pauseButton != null) {
            _pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }


        // The layout must contain the recycler, because it is used here and in several helpers
        // without a null check.
        _recyclerView = (RecyclerView) findViewById(R.id.recycler);
        _recyclerView.setHasFixedSize(true);
        _layoutManager = new LinearLayoutManager(this);
        _recyclerView.setLayoutManager(_layoutManager);


        boolean trackInfoPending;
        // A restored bundle means recreation. Dialog state, titles and menu flags come back, and
        // either an open dialog or a pending lookup sets trackInfoPending.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean(SHOWING_TRACK_INFO);
            _showingTrackInfo = trackInfoPending;
            _lastBadHtml = bundle.getString(LAST_BAD_HTML);
            _gettingTrackInfoItem = bundle.getParcelable(GETTING_TRACK_INFO);
            if (_gettingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            _trackInfoTitle = bundle.getString(TRACK_INFO_TITLE);
            _trackInfoAlbum = bundle.getString(TRACK_INFO_ALBUM);
            _trackInfoArtist = bundle.getString(TRACK_INFO_ARTIST);
            _trackInfoYear = bundle.getString(TRACK_INFO_YEAR);
            _trackInfoShoutcast = bundle.getString(TRACK_INFO_SHOUTCAST);
            _trackInfoDescription = bundle.getString(TRACK_INFO_DESCRIPTION);
            _trackInfoScrollY = bundle.getInt(TRACK_INFO_SCROLLY, 0);
            _statusText = bundle.getString(STATUS_TEXT);
            // The restored status goes back on screen through setTitle, which also stores it
            // again.
            if (_statusText != null) {
                setTitle(_statusText);
            }

            _progressVisible = bundle.getBoolean(START_PROGRESS);
            _refresh = bundle.getBoolean(REFRESH);
            _playlistExpandable = bundle.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        else {
            trackInfoPending = false;
        }

        boolean fromNotification;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack names a track to start once the list and the service are ready; -1
            // means none.
            _playTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else {
            fromNotification = false;
        }

        // Play the first track on a fresh start.
        _autoplay = bundle == null && !fromNotification;

        // If the manager is already loading, no second request is made. Otherwise an expandable
        // playlist is loaded from its file, and a fixed one is built right here.
        if (!Audio230643_PlaylistManager.isLoading(this)) {
            _playlistExpandable = Playlist.isExpandable(this, R.array.Audio230643_track_types, R.array.Audio230643_track_files);
            if (_playlistExpandable) {
                _refresh = true;
                // Load existing playlist (then expand and save, if time-based expired).
                long expirationAgeInMillisecs = ((!_showingTrackInfo && !trackInfoPending) ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
                // For example, after recreation with the info dialog open, an age of 0 is passed
                // instead of 86,400,000 ms (24 × 60 × 60 × 1000).
                loadPlaylist(expirationAgeInMillisecs);
            }
            else {
                // A fixed playlist needs no manager: it is built synchronously from the four
                // resource arrays and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio230643/playlist_4";
                // fromResources returns the builder used from here on. The modes come from
                // getShuffleMode and getRepeatMode, which prefer the saved values.
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(
                        this,
                        R.array.Audio230643_track_files,
                        R.array.Audio230643_track_titles,
                        R.array.Audio230643_track_descriptions,
                        R.array.Audio230643_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                _playlist = trackBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // On a fresh start while the manager is busy, the flags are recomputed; after
            // recreation they already came from the bundle.
            if (bundle == null) {
                _refresh = _playlistExpandable = Playlist.isExpandable(this, R.array.Audio230643_track_types, R.array.Audio230643_track_files);
            }
            // Shows the spinner again if an expand is in progress; with no menu yet, the request
            // is parked in _progressVisible.
            if (Audio230643_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // Allows the MediaController buttons to adjust the loudness of the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            _rotation = display.getRotation();
        }

        // Apply default theme colors.
        applyThemeColors(-1);

    }


    /**
     * Binds the audio and cache services, registers the three local receivers, and refreshes the
     * controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        _pendingPlayerType = PodcastPreferences.getPlayerType(this);
        // Binds only when neither connected nor already requested. The flag is set before the
        // call, so a repeated onStart does not bind again.
        if (!_playerConnected && !_bindRequested) {

            _bindRequested = true;

            Intent serviceIntent = new Intent("com.landerel.instrumen.kacapi.suling.sunda.terbaru.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind the cache service too; onStop unbinds it.
        bindService(new Intent("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioCache.action.START",
                null, this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Register for audio server broadcasts.
        if (_receiver == null) {
            // Registration goes through LocalBroadcastManager, so only broadcasts sent through it
            // within this process arrive.
            IntentFilter filter = new IntentFilter("com.landerel.instrumen.kacapi.suling.sunda.terbaru.broadcast.STATE_CHANGED");
            filter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.broadcast.POSITION_CHANGED");
            filter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.broadcast.TRACK_CHANGED");
            filter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            _receiver = new AudioServiceReceiver();
            if (_receiver != null) {
                _broadcastMgr.registerReceiver(_receiver, filter);
            }
        }

        // Register for 'set ringtone' broadcasts.
        if (_ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.landerel.instrumen.kacapi.suling.sunda.terbaru.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            _ringtoneReceiver = new SetRingtoneReceiver();
            if (_ringtoneReceiver != null) {
                _broadcastMgr.registerReceiver(_ringtoneReceiver, filter);
            }
        }

        // Register for playlist manager broadcasts.
        if (_playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230643.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230643.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230643.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230643.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230643.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            _playlistReceiver = new PlaylistManagerReceiver();
            if (_playlistReceiver != null) {
                _broadcastMgr.registerReceiver(_playlistReceiver, filter);
            }
        }
        // Draws the controls before the service connects; onServiceConnected draws them again.
        updatePlayerControls();

    }


    /**
     * Saves an expandable playlist, cancels background work, unbinds both services, unregisters
     * the receivers and drops cached views, mirroring onStart.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is already saving, so no second save request is sent.
        if (_playlistExpandable && !Audio230643_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (_cacheSyncTask != null) {
            _cacheSyncTask.cancel(true);
            _cacheSyncTask = null;
        }

        // Unbinds when connected or still connecting, and resets both flags so onStart binds again.
        if (_playerConnected || _bindRequested) {
            unbindService(audioServiceConnection);
            _playerConnected = false;
            _bindRequested = false;
        }
        // The cache service is unbound unconditionally, matching the unconditional bind in
        // onStart.
        unbindService(audioCacheServiceConnection);
        _cacheBound = false;
        _cacheService = null;

        // Unregister broadcast receivers.
        if (_receiver != null) {
            _broadcastMgr.unregisterReceiver(_receiver);
            _receiver = null;
        }
        if (_ringtoneReceiver != null) {
            _broadcastMgr.unregisterReceiver(_ringtoneReceiver);
            _ringtoneReceiver = null;
        }
        if (_playlistReceiver != null) {
            _broadcastMgr.unregisterReceiver(_playlistReceiver);
            _playlistReceiver = null;
        }

        // Cached views are dropped, so later lookups find the current layout's views.
        _titleView = null;
        _seekBar = null;
        // Collapses the spinner and clears any parked request.
        stopProgress();

    }


    /**
     * Runs before onStart when returning from the stopped state. For an expandable list, the
     * manager's stored status decides what happens: EXPANDED triggers a new expand, SAVED reloads
     * with the one-day age, and any other status does nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (_playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio230643_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();

        // On every pause, remembers the scroll row, the play state and the current track in this
        // activity's preferences.
        saveListPosition();

        _retaining = false;
    }


    @Override
    public void onDestroy() {

        // Cancels a pending lookup and forgets its item before the base class tears down.
        if (_trackInfoTask != null) {
            _trackInfoTask.cancel(true);
            _trackInfoTask = null;
        }
        _gettingTrackInfoItem = null;

        _audioService = null;

        super.onDestroy();

    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The item is written only while a lookup is pending; otherwise onCreate reads null.
        if (_gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, _gettingTrackInfoItem);
        }
        savedInstanceState.putString(LAST_BAD_HTML, _lastBadHtml);

        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, _showingTrackInfo);
        // The scroll offset is written only while the dialog is shown and its scroll view exists;
        // otherwise onCreate defaults to 0.
        if (_showingTrackInfo) {
            if (_trackInfoView != null) {
                View scrollView = _trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    _trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt(TRACK_INFO_SCROLLY, _trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString(TRACK_INFO_TITLE, _trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, _trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, _trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, _trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, _trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, _trackInfoDescription);

        savedInstanceState.putBoolean(START_PROGRESS, _progressVisible);
        savedInstanceState.putBoolean(REFRESH, _refresh);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, _playlistExpandable);

        savedInstanceState.putString(STATUS_TEXT, _statusText);
    }


    @Override
    protected void onUserLeaveHint() {
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * The class list comes from the activity_000_classes string array.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    // ------------------------------------------------------------------------------------------
    // Options Menu.
    // ------------------------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflates the options menu. The share item is forced onto the action bar with its icon,
        // and the refresh item is kept only when _refresh is set.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (_hasShareOptionsMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (_refresh) {
            _refreshItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is started now that _refreshItem is set.
            if (_progressVisible) {
                startProgress();
            }
        }
        else {
            _refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Returns whatever the base class's createOptionsMenu returns.
        return super.createOptionsMenu(inflater, menu);
    }


    /**
     * Checks the radio item for the current modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Use a radio menu group to show current selection.
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // SEQUENTIAL maps to shuffle off; any other mode checks shuffle on.
                MenuItem selectedMenuItem = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedMenuItem != null) {
                    selectedMenuItem.setChecked(true);
                }
            }
        }
        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF, and any mode not listed below, checks repeat off.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem selectedMenuItem = submenu.findItem(id);
                if (selectedMenuItem != null) {
                    selectedMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int id = item.getItemId();

        // The share text is taken in this order: the service's playing track (its title, plus its
        // uri when remote), then this list's current item, then the NowPlayingText fallback.
        if (id == R.id.share) {

            String msg = "";
            if (_audioService != null && _audioService.hasTrack()) {
                String title = _audioService.getNowPlayingText();
                if (title != null) {
                    if (title.length() > 0) {
                        // A title equal to no_track counts as no title.
                        if (!title.equals(getString(R.string.no_track))) {
                            msg = getString(R.string.listening_to, title);
                        }
                    }
                }
                AudioItem currentItem = _audioService.getCurrentItem();
                if (currentItem != null) {
                    // For example, a remote track with title T gives the listening_to text for T,
                    // then a space, then the uri.
                    if (currentItem.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    }
                }
            }
            else if (_playlist != null) {
                if (_playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = _playlist.getCurrentItem();
                    msg = createNowPlayingText(audioItem);
                }
            }
            if (msg.length() == 0) {
                msg = getString(R.string.listening_to, NowPlayingText.getText(this, _selectedItemIndex));
            }

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(share);

            return true;
        }

        else if (id == R.id.shuffle_mode_off) {

            // The shuffle items do not return here, so after the mode changes, control reaches
            // super.onOptionsItemSelected.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }

        else if (id == R.id.shuffle_mode_on) {

            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }

        else if (id == R.id.repeat_mode_off) {

            // Repeat items are handled only when a playlist exists; without one they fall through
            // to the base class.
            if (_playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                return true;
            }
        }

        else if (id == R.id.repeat_mode_single) {

            if (_playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                return true;
            }
        }

        else if (id == R.id.repeat_mode_all) {

            if (_playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                return true;
            }
        }

        else if (id == R.id.goto_current_track) {

            // Shows a toast and does nothing else.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            return true;
        }

        else if (id == R.id.refresh) {

            // Refresh stores the scroll row before the list is rebuilt, so refreshPlaylistAdapter
            // can scroll back to it.
            saveListPosition();
            expandPlaylist();
            getEventKey();
            getString(R.string.Audio230643_activity_title);

            return true;
        }

        else if (id == R.id.stop) {

            if (_audioService != null) {
                // Stop goes to the service as an intent for its stop action, addressed to the
                // service's own class.
                startService(new Intent(_audioService.getStopAction(), null, this, _audioService.getClass()));
            }

            return true;
        }

        // Handles basic andromo options.
        return super.onOptionsItemSelected(item);
    }


    // ------------------------------------------------------------------------------------------
    // Context Menu.
    // ------------------------------------------------------------------------------------------

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {

        // Builds the long-press menu for one row; a missing list or an out-of-range index adds
        // nothing. Each entry's item id is the row index, and its group id is the action.
        Playlist playlist = _playlist;

        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        // Header title.
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the row's item exists.
            menu.add(CM_TRACK_INFO_GROUP, index, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Set ringtone.
        if (_hasRingtoneContextMenu && hasCellularPhone()) {
           // Offered only when hasCellularPhone reports a phone.
           menu.add(RT_GROUP, index, 0, R.string.audio_context_menu_ringtone);
        }

        // Set notification sound.
        if (_hasNotificationSoundContextMenu) {
            menu.add(NS_GROUP, index, 0, R.string.audio_context_menu_notification_sound);
        }

        // Set alarm sound.
        if (_hasAlarmSoundContextMenu) {
            menu.add(AS_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        // Share.
        if (_hasShareContextMenu) {
            menu.add(SHARE_GROUP, index, 0, R.string.audio_context_menu_share);
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem aItem) {

        // The item id holds the row index; an id of -1 goes straight to the base class.
        int index = aItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(aItem);
        }

        int groupId = aItem.getGroupId();

        if (groupId == CM_TRACK_INFO_GROUP) {
            if (_playlist != null) {
                AudioItem item = _playlist.getItem(index);
                if (item != null) {
                    // Stored first, because onPrepareDialog reads it to start the lookup.
                    _gettingTrackInfoItem = item;
                    // Get info before opening the dialog.
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {

        case RT_GROUP:
            if (_hasRingtoneContextMenu) {
                // Sound actions need permission to write system settings and then storage
                // permission. The chain starts at whichever step is still missing.
                if (canWriteSettings()) {
                    requestRingtonePermission(REQUEST_RINGTONE, index);
                }
                else {
                    requestWriteSettingsPermission(REQUEST_RINGTONE, index);
                }
            }
            break;

        case NS_GROUP:
            if (_hasNotificationSoundContextMenu) {
                if (canWriteSettings()) {
                    requestRingtonePermission(REQUEST_NOTIFICATION_SOUND, index);
                }
                else {
                    requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, index);
                }
            }
            break;

        case AS_GROUP:
            if (_hasAlarmSoundContextMenu) {
                if (canWriteSettings()) {
                    requestRingtonePermission(REQUEST_ALARM_SOUND, index);
                }
                else {
                    requestWriteSettingsPermission(REQUEST_ALARM_SOUND, index);
                }
            }
            break;

        case SHARE_GROUP: {
            if (_hasShareContextMenu) {
                Intent intent = null;

                if (_playlist != null) {
                    AudioItem audioItem = _playlist.getItem(index);
                    if (audioItem != null) {
                        String msg = createNowPlayingText(audioItem);
                        // A zero-length message falls back to the NowPlayingText text.
                        if (msg.length() == 0) {
                            // No title.
                            msg = getString(R.string.listening_to, NowPlayingText.getText(this, _selectedItemIndex));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, msg);
                    }
                    else {
                        Toast.makeText(Audio230643.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(Audio230643.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        }

        case CM_DOWNLOAD: {
            if (_playlist != null) {
                AudioItem audioItem = _playlist.getItem(index);
                // Only cacheable items that are not live streams are downloaded.
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    // Play after download.
                    int requestCode = IdGenerator.nextId();
                    Playlist playlist = _playlist;
                    String title = audioItem.title;
                    // The play request that runs after the download. It names the track index, the
                    // playlist id, the manager prefix, an optional title, and a pending load
                    // intent for the playlist file.
                    Intent playIntent = new Intent("com.landerel.instrumen.kacapi.suling.sunda.terbaru.audio.action.PLAY",
                            null, this, AudioService.class);
                    playIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        playIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.PLAYLIST_ID", playlist.id);
                    }
                    playIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio230643_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.TITLE", title);
                    }
                    // Wrapped with a fresh request code from IdGenerator. PendingIntents whose
                    // intents differ only in extras are matched as one, unless their request codes
                    // differ.
                    Intent loadIntent = Audio230643_PlaylistManager.createLoadIntent(this, "Audio230643_playlist.json");
                    playIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                    // The same rule applies to the outer play PendingIntent, which uses the
                    // requestCode drawn above.
                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (pendingIntent != null) {
                        // A bound cache service is called directly; otherwise the download goes
                        // out as an intent carrying the same autoplay PendingIntent.
                        if (_cacheService != null) {
                            _cacheService.download(audioItem.uri, false, true, pendingIntent);
                        }
                        else {
                            Intent serviceIntent = new Intent("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(serviceIntent);
                        }
                        getEventKey();
                        getString(R.string.Audio230643_activity_title);
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        }

        case CM_QUEUE_DOWNLOAD: {
            if (_playlist != null) {
                AudioItem audioItem = _playlist.getItem(index);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    // Queues the download without autoplay, either directly or through an intent
                    // when the cache service is not bound.
                    if (_cacheService == null) {
                        Intent serviceIntent = new Intent("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.FROM_URI", audioItem.uri);
                        serviceIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.AUTOPLAY", false);
                        startService(serviceIntent);
                    }
                    else {
                        _cacheService.queueDownload(audioItem.uri);
                    }
                }
            }
            break;
        }

        case CM_CANCEL_DOWNLOAD: {
            // Cancelling needs a bound cache service; without one, nothing happens.
            if (_playlist != null && _cacheService != null) {
                AudioItem audioItem = _playlist.getItem(index);
                if (audioItem != null) {
                    _cacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        }

        // Play and resume both start the track through playTrack.
        case CM_PLAY:
        case CM_RESUME:
            playTrack(index);
            getEventKey();
            getString(R.string.Audio230643_activity_title);
            break;

        case CM_PAUSE:
            // Pause and stop act only on the current track of this list, while the service plays
            // that list.
            if (_audioService != null && _playlist != null
                    && _playlist.matches(_audioService.getPlaylist()) && _playlist.isCurrentIndex(index)) {
                _audioService.startPosition = 0;
                _audioService.setResumeOnPrepare(false);
                startService(new Intent(_audioService.getPauseAction(), null, this, _audioService.getClass()));
            }
            break;

        case CM_STOP:
            if (_audioService != null && _playlist != null
                    && _playlist.matches(_audioService.getPlaylist()) && _playlist.isCurrentIndex(index)) {
                _audioService.startPosition = 0;
                _audioService.setResumeOnPrepare(false);
                startService(new Intent(_audioService.getStopAction(), null, this, _audioService.getClass()));
            }
            break;

        case CM_GO_TO_BEGINNING:
            if (_audioService != null && _playlist != null) {
                boolean dirty = false;
                // Rewinding the playing track seeks the service to 0. Any other track only has its
                // stored cache progress reset. The rows are redrawn when either happened.
                if (_playlist.matches(_audioService.getPlaylist()) && _playlist.isCurrentIndex(index)) {
                    _audioService.startPosition = 0;
                    _audioService.setResumeOnPrepare(false);
                    _audioService.seekTo(0);
                    if (_cacheService != null) {
                        _cacheService.setItemProgress(_playlist.getUri(index), 0);
                    }
                    dirty = true;
                }
                else if (_cacheService != null) {
                    _cacheService.setItemProgress(_playlist.getUri(index), 0);
                    dirty = true;
                }
                if (dirty) {
                    RecyclerView.Adapter adapter = _recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        case CM_DELETE_FROM_CACHE: {
            if (_playlist != null) {
                AudioItem audioItem = _playlist.getItem(index);
                if (audioItem != null) {
                    // Deletes the cached file directly, or through a DELETE intent when the cache
                    // service is not bound.
                    if (_cacheService == null) {
                        Intent serviceIntent = new Intent("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.FROM_URI", audioItem.uri);
                        startService(serviceIntent);
                    }
                    else {
                        _cacheService.deleteCachedFile(audioItem.uri);
                    }
                }
            }
            break;
        }

        // Unknown groups go to the base class, and its result is returned.
        default:
            return super.onContextItemSelected(aItem);
        }

        return true;
    }


    // ------------------------------------------------------------------------------------------
    // Permissions.
    // ------------------------------------------------------------------------------------------

    private void requestRingtonePermission(int requestCode, int trackIndex) {

        // Stores the pending action, then asks for storage write permission if it is missing:
        // through a rationale dialog when the platform says one should be shown, or directly
        // otherwise. When the permission is already granted, the sound is set at once and the
        // pending action is cleared.
        _requestCode = requestCode;
        _actionTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously; after the user
                // sees the explanation, try again to request the permission.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only OK goes on to the system request; Cancel, any other button and
                        // dismissal clear the pending action.
                        switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            _requestCode = -1;
                            _actionTrackIndex = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            // Uses the stored _requestCode, so onRequestPermissionsResult can tell
                            // which sound was asked for.
                            ActivityCompat.requestPermissions(Audio230643.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    _requestCode);
                            break;

                        default:
                            _requestCode = -1;
                            _actionTrackIndex = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        _requestCode = -1;
                        _actionTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission right now.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Maps the request code to a RingtoneManager type; an unknown code leaves -1, and
            // nothing is set. For example, REQUEST_ALARM_SOUND (3) gives TYPE_ALARM.
            int type = -1;
            switch (requestCode) {
            case REQUEST_RINGTONE:
                type = RingtoneManager.TYPE_RINGTONE;
                break;
            case REQUEST_NOTIFICATION_SOUND:
                type = RingtoneManager.TYPE_NOTIFICATION;
                break;
            case REQUEST_ALARM_SOUND:
                type = RingtoneManager.TYPE_ALARM;
                break;
            }
            if (type != -1) {
                setAsSound(trackIndex, type);
            }
            _requestCode = -1;
            _actionTrackIndex = -1;
        }
    }

    /**
     * Before API level 23 this always returns true; from API level 23 on it returns
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {

        boolean allow = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                allow = false;
            }
        }

        return allow;
    }

    /**
     * Explains the need, and on OK opens the system screen for this package's write-settings
     * permission with request code 50, which onActivityResult picks up.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {

        _requestCode = requestCode;
        _actionTrackIndex = trackIndex;

        // Explain to the user.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    _requestCode = -1;
                    _actionTrackIndex = -1;
                    break;

                case DialogInterface.BUTTON_POSITIVE:
                    // start the WRITE_SETTINGS management screen
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.landerel.instrumen.kacapi.suling.sunda.terbaru"));
                    startActivityForResult(intent, 50);
                    break;

                default:
                    _requestCode = -1;
                    _actionTrackIndex = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                _requestCode = -1;
                _actionTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only code 50, from requestWriteSettingsPermission, is handled here; every result is also
        // passed on to the base class.
        switch (requestCode) {

        // WRITE_SETTINGS
        case 50: {
            // The result code is ignored; whether access was granted is read again through
            // canWriteSettings.
            if (canWriteSettings()) {
                // Continue processing the pending action.
                if (_requestCode != -1 && _actionTrackIndex != -1) {
                    requestRingtonePermission(_requestCode, _actionTrackIndex);
                }
            }
            else {
                _requestCode = -1;
                _actionTrackIndex = -1;
            }
            break;
        }

        default:
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // Each sound code sets the sound only when the first result is PERMISSION_GRANTED, using
        // the track index stored earlier.
        int type = -1;
        switch (requestCode) {
        case REQUEST_RINGTONE: {
            type = RingtoneManager.TYPE_RINGTONE;
            // If request is cancelled, the result arrays are empty.
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(_actionTrackIndex, type);
            }
            break;
        }

        case REQUEST_NOTIFICATION_SOUND: {
            type = RingtoneManager.TYPE_NOTIFICATION;
            // If request is cancelled, the result arrays are empty.
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(_actionTrackIndex, type);
            }
            break;
        }

        case REQUEST_ALARM_SOUND: {
            type = RingtoneManager.TYPE_ALARM;
            // If request is cancelled, the result arrays are empty.
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(_actionTrackIndex, type);
            }
            break;
        }

        // Process other permissions.
        default: {
            super.onRequestPermissionsResult(requestCode, permissions, results);
            break;
        }
        }

        // The pending action is cleared for every code, including codes handled by the base class.
        _requestCode = -1;
        _actionTrackIndex = -1;
    }


    // ------------------------------------------------------------------------------------------
    // Alert dialogs.
    // ------------------------------------------------------------------------------------------

    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which value; dismissing
        // without a button calls cancelListener.
        int ok = android.R.string.ok;
        int cancel = android.R.string.cancel;
        AlertDialog aDialog = new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(ok, listener)
                .setNegativeButton(cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        aDialog.show();
    }


    // ------------------------------------------------------------------------------------------
    // Dialogs.
    // ------------------------------------------------------------------------------------------


    @Override
    protected Dialog onCreateDialog(int id) {

        // Builds the two managed dialogs. Their content is filled later in onPrepareDialog, which
        // runs each time a dialog is shown.
        Dialog aDialog;
        switch (id) {

        case DIALOG_TRACK_INFO_ANDROMO:

            LayoutInflater factory = LayoutInflater.from(this);
            // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the dialog's
            // views.
            _trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            aDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(_trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        _showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        _showingTrackInfo = false;
                    }
                })
                .create();
            return aDialog;

        case DIALOG_GETTING_TRACK_INFO:

            // Indeterminate progress shown while the details load.
            aDialog = new ProgressDialog(this);
            ((ProgressDialog) aDialog).setMessage(getString(R.string.getting_track_info));
            ((ProgressDialog) aDialog).setIndeterminate(true);
            aDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling stops the lookup, forgets the item and removes the dialog, so the
                    // next show builds it anew. If no task is set, nothing happens.
                    if (_trackInfoTask != null) {
                        _trackInfoTask.cancel(true);
                        _trackInfoTask = null;
                        _gettingTrackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            return aDialog;

        default:
            // Other ids go to the base class.
            aDialog = super.onCreateDialog(id);
            break;
        }
        return aDialog;

    }


    /**
     * Fills the dialogs each time they are shown, including when the platform shows managed
     * dialogs again after recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO_ANDROMO) {

            // Support screen rotation.
            if (_showingTrackInfo && _trackInfoView != null) {

                TextView titleText = (TextView) _trackInfoView.findViewById(R.id.title_text);
                View heading = null;
                View hr = null;
                View text = null;

                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title string.
                    titleText.setText(_trackInfoTitle != null && _trackInfoTitle.length() > 0 ? _trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Artist, album, year, status and description follow one pattern. The heading,
                // line and text appear together when the value is non-empty, and all three are
                // hidden otherwise.
                heading = _trackInfoView.findViewById(R.id.artist_heading);
                hr = _trackInfoView.findViewById(R.id.artist_line);
                text = _trackInfoView.findViewById(R.id.artist_text);
                if (_trackInfoArtist != null && _trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (hr != null) hr.setVisibility(View.VISIBLE);
                    if (text != null) {
                        ((TextView) text).setText(_trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (hr != null) hr.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = _trackInfoView.findViewById(R.id.album_heading);
                hr = _trackInfoView.findViewById(R.id.album_line);
                text = _trackInfoView.findViewById(R.id.album_text);
                if (_trackInfoAlbum != null && _trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (hr != null) hr.setVisibility(View.VISIBLE);
                    if (text != null) {
                        ((TextView) text).setText(_trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (hr != null) hr.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = _trackInfoView.findViewById(R.id.year_heading);
                hr = _trackInfoView.findViewById(R.id.year_line);
                text = _trackInfoView.findViewById(R.id.year_text);
                if (_trackInfoYear != null && _trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (hr != null) hr.setVisibility(View.VISIBLE);
                    if (text != null) {
                        ((TextView) text).setText(_trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (hr != null) hr.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                // fetchTrackInfo fills this section for live streams.
                heading = _trackInfoView.findViewById(R.id.shoutcast_heading);
                hr = _trackInfoView.findViewById(R.id.shoutcast_line);
                text = _trackInfoView.findViewById(R.id.shoutcast_text);
                if (_trackInfoShoutcast != null && _trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (hr != null) hr.setVisibility(View.VISIBLE);
                    if (text != null) {
                        ((TextView) text).setText(_trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (hr != null) hr.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = _trackInfoView.findViewById(R.id.description_heading);
                hr = _trackInfoView.findViewById(R.id.description_line);
                text = _trackInfoView.findViewById(R.id.description_text);
                if (_trackInfoDescription != null && _trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (hr != null) hr.setVisibility(View.VISIBLE);
                    if (text != null) {
                        ((TextView) text).setText(_trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) _trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout, when the restored offset can
                            // take effect. It is restored only when a description is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, _trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (hr != null) hr.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
            }
        }

        else if (id == DIALOG_GETTING_TRACK_INFO) {

            // Chooses how to fetch details for the stored item. A null item, for example after a
            // cancelled lookup, removes the dialog on a later handler turn.
            final AudioItem item = _gettingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose uri last failed is not fetched again;
                    // TrackInfoUpdateRunnable is posted instead.
                    if (isNewFailedUrl(item.uri)) {
                        _gettingTrackInfoItem = item;

                        // On a failed fetch the listener remembers the uri, saved across
                        // recreation, so the next request for it skips the fetch.
                        DetailsListener callback = new MetadataResultListener(this, item);

                        StreamStatusTask task = new StreamStatusTask(callback);
                        _trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else if (_handler != null) {
                        _handler.post(new TrackInfoUpdateRunnable(this, item));
                    }
                }
                else {
                    _gettingTrackInfoItem = item;
                    // Fills artist, album and year from the track's tags.
                    DetailsListener callback = new TrackDetailsListener(this, item);
                    // Bundled assets are read through a file descriptor; other items go to
                    // RemoteInfoTask with their uri.
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        _trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            // Prefix the playlist folder if it exists. A dialog restored before
                            // the list is back uses the folder the screen gives its list.
                            String folder = _playlist != null ? _playlist.folder : "Audio230643/playlist_4";
                            // For example, with folder "Audio230643/playlist_4" and uri
                            // "song.mp3", the path is "Audio230643/playlist_4/song.mp3". A null or
                            // empty folder leaves the uri as it is.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a descriptor; the catch below handles that.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            _trackInfoTask = null;
                            _gettingTrackInfoItem = null;
                            if (_handler != null) {
                                // The failure is told on a later handler turn, after this dialog
                                // has finished preparing, so removing it then takes effect.
                                _handler.post(new TrackInfoFailureRunnable(this));
                            }
                        }
                    }
                    else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        _trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                if (_handler != null) {
                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }


    // ------------------------------------------------------------------------------------------
    // Utilities.
    // ------------------------------------------------------------------------------------------

    private void refreshPlaylistAdapter() {

        // Shows _playlist in the recycler, creating the adapter on first use, and scrolls to the
        // saved row. It then starts a pending track, or autoplays, when the service is bound.
        if (_recyclerView == null) {
           return;
        }

        if (_recyclerView.getAdapter() == null) {
            _recyclerView.setAdapter(new PlaylistAdapter(this, this, this, _playlist, R.layout.audio_list_row_audio230643));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) _recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(_playlist);
            }
        }

        restoreListPosition();

        // Without a bound service, the requests stay pending for onServiceConnected.
        if (_playlist != null && _audioService != null) {
            if (_playTrackIndex >= 0) {
                boolean sameList = _playlist.matches(_audioService.getPlaylist());
                // A requested track starts only if the service is stopped, or is paused on a
                // different list; otherwise the request is dropped.
                if (_audioService.isStopped() || (_audioService.isPaused() && !sameList)) {
                    playTrack(_playTrackIndex);
                }
                _playTrackIndex = -1;
            }
            else {
                // Without autoplay nothing more happens, and _autoplay stays false.
                if (!_autoplay) {
                    return;
                }
                boolean sameList = _playlist.matches(_audioService.getPlaylist());
                if (_audioService.isStopped() || (_audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            // Autoplay is consumed even when the service state kept the track from starting.
            _autoplay = false;
       }
    }


    /**
     * Selects the track, hands the list to the service, and asks it to play that index. Nothing is
     * sent when the adapter has no item at the index or no service is bound.
     */
    private void playTrack(int trackIndex) {
        if (_playlist != null) {
            _playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) _recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (_audioService != null) {
                _audioService.setPlaylist(_playlist);
                _audioService.startPosition = 0;
                _audioService.setResumeOnPrepare(false);
                Intent serviceIntent = new Intent(_audioService.getPlayAction(), null, this, _audioService.getClass());
                serviceIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.TRACK_INDEX", trackIndex);
                startService(serviceIntent);
                // Dropped so that setTitle looks the view up again.
                _titleView = null;
                // When not connected, it binds with the same play intent and marks a pending bind
                // for onStart and onStop; when connected, the controls are refreshed at once.
                if (!_playerConnected) {
                    _bindRequested = true;  // indicate who called bind
                    bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlayerControls();
                }
            }
        }
    }


    /**
     * Exactly one of the play and pause buttons is shown. Pause is shown only when asked for and
     * when the service plays this list.
     */
    private void updatePlayPauseButtons(boolean toPause) {

        boolean isPlaying = (toPause && isPlayingCurrentPlaylist());
        if (_playButton == null) {
            _playButton = (ImageButton) findViewById(R.id.play);
        }
        if (_playButton != null) {
            if (isPlaying) {
                _playButton.setVisibility(View.GONE);
            }
            else {
                _playButton.setVisibility(View.VISIBLE);
            }
        }
        if (_pauseButton == null) {
            _pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (_pauseButton != null) {
            if (isPlaying) {
                _pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                _pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Localized name of a RingtoneManager type for messages; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {

        String soundType = "";
        switch (type) {

        case RingtoneManager.TYPE_RINGTONE:
            soundType = getString(R.string.ringtone);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            soundType = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_ALARM:
            soundType = getString(R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return soundType;
    }


    /**
     * Always returns "audio_event": "Audio" lowercased, followed by the suffix.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Assumes a phone when no TelephonyManager is available; returns false only when it reports
     * PHONE_TYPE_NONE.
     */
    private boolean hasCellularPhone() {
        boolean hasPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }
        return hasPhone;
    }


    /**
     * True only when the external storage state is MEDIA_MOUNTED; setAsSound requires this.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


    /**
     * Requires a bound cache service and a non-empty name, then checks that a file exists at the
     * cache service's path for it. CacheSyncTask uses this.
     */
    private boolean isCachedFileAvailable(String path) {
        return _cacheService != null && path != null && path.length() > 0
                && new File(_cacheService.getFilePath(path)).exists();
    }


    /**
     * Falls back to row 0 when no row is fully visible. The row is stored in this activity's
     * private preferences together with the list's play state and current index, and commit writes
     * synchronously.
     */
    private void saveListPosition() {
        if (_layoutManager != null) {
            int position = _layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (_playlist != null) {
                        editor.putString("playerState", _playlist.playbackState.name());
                        editor.putInt("currentTrack", _playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored row, or to 0 if none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (_layoutManager != null) {
                _layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Overloads Activity.setTitle. Calls passing a String pick this method, so the window title
     * stays unchanged and the track title view shows the text instead. The text is also kept in
     * _statusText.
     */
    private void setTitle(String title) {
        _statusText = title;
        if (_titleView == null) {
            _titleView = (TextView) findViewById(R.id.track_title);
        }
        if (_titleView != null) {
            _titleView.setText(title);
        }
    }

    /**
     * Looks the time view up lazily and sets its text if the layout has one.
     */
    private void setCurrentTimeText(String title) {
        if (_currentTimeView == null) {
            _currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (_currentTimeView != null) {
            _currentTimeView.setText(title);
        }
    }

    private void setTotalTimeText(String text) {
        if (_totalTimeView == null) {
            _totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (_totalTimeView != null) {
            _totalTimeView.setText(text);
        }
    }

    /**
     * Needs the time view to have been looked up already; otherwise the timer is not stopped here.
     */
    private void resetBlink() {
        if (_blinkTimer != null && _currentTimeView != null) {
            _blinkTimer.stop();
            _currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (_toast == null) {
                _toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (_toast != null) {
                _toast.setText(msg);
                _toast.show();
            }
        }
    }

    /**
     * Builds the share line for an item: the title with details in parentheses, with the uri
     * appended for remote items, or the uri alone when there is no title. The result goes through
     * the listening_to format.
     */
    private String createNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // For example, title T with no artist, album B and year 2001 gives "T (B, 2001)".
                // With a year only, it gives "T (2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // Remote items get a space and their uri after the title.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Even with no title and no uri, the listening_to format is applied, to an empty string.
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onClick(View view) {

        if (view != null) {

            int id = view.getId();

            if (id == R.id.play) {
                if (_audioService != null) {
                    // Play hands the list to the service and starts its current index, or index 0
                    // when there is no list.
                    _audioService.setPlaylist(_playlist);
                    _audioService.startPosition = 0;
                    Intent serviceIntent = new Intent(_audioService.getPlayAction(), null, this, _audioService.getClass());
                    serviceIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.TRACK_INDEX",
                            (_playlist != null ? _playlist.getCurrentIndex() : 0));
                    serviceIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    getEventKey();
                    getString(R.string.Audio230643_activity_title);
                }
            }

            else if (id == R.id.pause) {
                if (_audioService != null) {
                    Intent serviceIntent = new Intent(_audioService.getPauseAction(), null, this, _audioService.getClass());
                    startService(serviceIntent);
                }
            }

            else if (id == R.id.stop) {
                if (_audioService != null) {
                    Intent serviceIntent = new Intent(_audioService.getStopAction(), null, this, _audioService.getClass());
                    startService(serviceIntent);
                }
            }

            else if (id == R.id.prev) {
                // Previous and next go to the service while it plays this list. Otherwise they
                // only move this list's current index and redraw the rows.
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(_audioService.getPreviousAction(), null, this, _audioService.getClass());
                    startService(serviceIntent);
                }
                else if (_playlist != null) {
                    _playlist.previous();
                    RecyclerView.Adapter adapter = _recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio230643.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(_audioService.getNextAction(), null, this, _audioService.getClass());
                    startService(serviceIntent);
                }
                else if (_playlist != null) {
                    _playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = _recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio230643.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes and shows a toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }

            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // each time.
                switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
                }
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes show the plain icon with the inactive tint. SHUFFLE keeps the
     * current drawable and switches only to the active tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(_inactiveTint, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                button.setColorFilter(_activeTint, PorterDuff.Mode.SRC_IN);
                break;

            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(_inactiveTint, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the single-repeat drawable. ONE_TRACK and ALL_TRACKS get the active tint,
     * and other modes get the inactive one.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {

        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (mode) {
            case OFF:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(_inactiveTint, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                button.setColorFilter(_activeTint, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                button.setColorFilter(color);
                button.setColorFilter(_activeTint, PorterDuff.Mode.SRC_IN);
                break;

            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(_inactiveTint, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies the mode to the screen's list and to the service's list, refreshes the icon, stores
     * the mode under PLAYLIST_MODE, and shows msg when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {

        if (_playlist != null) {
            _playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                _playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (_audioService != null) {
            audioServicePlaylist = _audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled unless hasSameOrder says it already matches the
                // screen's list; with no screen list, it is always shuffled.
                if (_playlist != null ? !audioServicePlaylist.hasSameOrder(_playlist) : true) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null) {
            if (msg.length() > 0) {
                showToast(msg);
            }
        }
    }

    /**
     * Works like setShuffleMode for repeat: the service first, then the list, the icon, the
     * REPEAT_MODE preference and the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {

        if (_audioService != null) {
            _audioService.setRepeatMode(mode);
        }
        if (_playlist != null) {
            _playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null) {
            if (msg.length() > 0) {
                showToast(msg);
            }
        }
    }

    /**
     * A named preferences file rather than getPreferences, so the stored modes are tied to this
     * fixed name instead of to the activity class.
     */
    private SharedPreferences getPrefs() {
        String prefsId = "com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioActivity";
        SharedPreferences prefs = getSharedPreferences(prefsId, MODE_PRIVATE);
        return prefs;
    }


    // ShuffleMode/RepeatMode.

    private Playlist.RepeatMode getRepeatMode() {
        // readSavedRepeatMode yields null only when getPrefs does, because a missing value
        // defaults to OFF. The fallbacks below serve that case.
        Playlist.RepeatMode mode = readSavedRepeatMode();
        if (mode == null) {
            if (_playlist != null) {
                mode = _playlist.repeatMode;
            }
            else if (_audioService != null) {
                mode = _audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // As for repeat, a missing stored value reads as SEQUENTIAL, so the fallbacks are used
        // only without preferences.
        Playlist.ShuffleMode mode = readSavedShuffleMode();
        if (mode == null) {
            if (_playlist != null) {
                mode = _playlist.shuffleMode;
            }
            else if (_audioService != null) {
                mode = _audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A stored name that matches no RepeatMode constant makes valueOf throw.
            String saved = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(saved);
        }
        return mode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A stored name that matches no ShuffleMode constant makes valueOf throw.
            String saved = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(saved);
        }
        return mode;
    }

    /**
     * Hands a track to SetRingtoneService as the given sound type after a series of checks, each
     * shown as a toast when it fails: storage mounted, a list present, a valid index, not a live
     * stream, and a phone for ringtones.
     */
    private void setAsSound(int index, int type) {

        if (isExternalStorageMounted()) {
            Playlist playlist = _playlist;
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(Audio230643.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                       Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                       return;
                    }

                    // The service receives the item, the list's folder and the type.
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.SetRingtoneService.AUDIO_ITEM", audioItem);
                    serviceIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(serviceIntent);
                }
                else {
                    Toast.makeText(Audio230643.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Audio230643.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Audio230643.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * True when a service is bound and its playlist matches this screen's list; most controls
     * decide on this.
     */
    private boolean isPlayingCurrentPlaylist() {

        boolean same = (_audioService != null && _playlist != null && _playlist.matches(_audioService.getPlaylist()));

        return same;
    }


    /**
     * A themeColor of -1 takes the active tint from the toolbar theme; without such a theme, the
     * previous active tint stays. The inactive tint is derived from the active one, or equals it
     * when the theme is missing. Play, pause, previous, next, the title and the times get the
     * active tint.
     */
    private void applyThemeColors(int themeColor) {

        if (themeColor == -1) {
            // Text color of the theme's Toolbar, if any.
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColor = ThemeUtils.getActiveColor(ThemeUtils.wrapTheme(this, themeId));
                _activeTint = themeColor;
            }
        }
        else {
            _activeTint = themeColor;
        }

        _inactiveTint = _activeTint;
        int inactiveId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (inactiveId != 0) {
            _inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, inactiveId), _activeTint);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(_activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(_activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(_activeTint);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(_activeTint);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(_activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(_activeTint, PorterDuff.Mode.SRC_IN);
        }
        // The indicators start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // switch them when a mode is on.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(_inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(_inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(_activeTint);
        }
    }


    @Override
    protected final void applyColors(int layoutColor, int themeColor) {
        // A layoutColor of -1 keeps the current background; the theme color always goes to
        // applyThemeColors.
        if (layoutColor != -1) {
            _controlsBackgroundColor = layoutColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(_controlsBackgroundColor);
            }
        }
        applyThemeColors(themeColor);
    }


    // ------------------------------------------------------------------------------------------
    // Menu item onTap.
    // ------------------------------------------------------------------------------------------

    @Override
    public final void onItemClick(int index) {

        // Play.
        if (index < 0) {
            return;

        }
        // A row tap with a non-negative index starts that track.
        playTrack(index);

        getEventKey();
        getString(R.string.Audio230643_activity_title);
    }


    // ------------------------------------------------------------------------------------------
    // Track info dialog.
    // ------------------------------------------------------------------------------------------

    private boolean isNewFailedUrl(String url) {

        // False for null, or for the uri recorded in _lastBadHtml.
        return url != null && !url.equals(_lastBadHtml);
    }

    /**
     * Takes a finished lookup's result for a live stream item. It clears the pending state, then
     * on the main thread removes the progress dialog, fills the dialog fields and shows the info
     * dialog.
     */
    void fetchTrackInfo(final AudioItem item, final TrackInfo info) {

        _trackInfoTask = null;
        _gettingTrackInfoItem = null;
        if (_handler != null) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // TrackInfo.empty() is compared by reference, so only that exact instance
                    // counts as no data.
                    if (info != null && info != TrackInfo.empty()) {
                        String eolStr = System.getProperty("line.separator");
                        // For example, item title A and song title B give A, two line separators,
                        // then B. An empty song title leaves A alone.
                        _trackInfoTitle = info.getSongTitle().length() > 0 ?
                                item.title + eolStr + eolStr + info.getSongTitle()
                                : item.title;
                        // Builds the status text with one line each for the online state, the
                        // current and unique listeners, the peak, the maximum and the bitrate.
                        _trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eolStr +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eolStr +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + eolStr +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + eolStr +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        _trackInfoTitle = item.title;
                        _trackInfoShoutcast = "";
                    }
                    // Artist, album and year stay empty for streams, which hides those sections.
                    _trackInfoArtist = "";
                    _trackInfoAlbum = "";
                    _trackInfoYear = "";
                    _trackInfoDescription = item.description;
                    _trackInfoScrollY = 0;
                    // Set before showDialog, so onPrepareDialog fills the sections.
                    _showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ANDROMO);

                    isNewFailedUrl(item.uri);
                }
            });
        }
    }


    // ------------------------------------------------------------------------------------------
    // Synchronizes cache states of the playlist's tracks with the cache service.
    // ------------------------------------------------------------------------------------------

    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services the task reads on each run.
         */
        Audio230643 activity;

        /**
         * Reconciles each playlist item's cache record with the files on storage and with the
         * player's state, and returns whether anything changed. Nothing runs without a list and a
         * bound cache service. The loops check isCancelled for each item, so the cancel in onStop
         * stops the task between items.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity._playlist;
            boolean changed = false;
            if (playlist != null && activity._cacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                // With a bound player, play states are tracked as well; without one, only the
                // downloaded flags are checked.
                if (activity._audioService != null) {
                    boolean playingThisList = activity._playlist.matches(activity._audioService.getPlaylist());
                    // When another list plays, items are compared with AudioItem.empty(), so
                    // isCurrent is decided against that item.
                    AudioItem currentItem = playingThisList ? activity._audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity._playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity._playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity._cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity._cacheService.getCacheItem(uri);
                                // A flagged record loses its flag when its file is gone or caching
                                // is disabled.
                                if (cacheItem.flagged) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity._cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unflagged DOWNLOADED record is flagged when its file
                                    // exists, or reset to NONE otherwise; both count as a change.
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity._cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity._cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download allowed, QUEUED items that are cacheable and
                                // not live streams are queued again.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity._cacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisList || !isCurrent)) {
                                    // A record still marked PLAYING or STREAMING that is not the
                                    // current track of this playing list becomes STOPPED.
                                    activity._cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track of this list gets STREAMING, PLAYING or PAUSED
                            // from the player; a stopped player changes nothing.
                            if (playingThisList && isCurrent) {
                                if (activity._audioService.isPlaying()) {
                                    if (activity._audioService.isStreaming()) {
                                        activity._cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity._cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity._audioService.isPaused()) {
                                    activity._cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int count = activity._playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity._playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity._cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity._cacheService.getCacheItem(uri);
                                // The same flag rules as above: a flagged record whose file is
                                // available is skipped, and otherwise loses its flag.
                                if (cacheItem.flagged) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity._cacheService.setItemFlag(uri, false);
                                }
                                else {
                                    // Unflagged records in any state other than DOWNLOADED are
                                    // skipped without counting a change.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity._cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity._cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The rows are redrawn only when the task was not cancelled and something changed.
            if (!isCancelled() && changed && activity._recyclerView != null) {
                RecyclerView.Adapter adapter = activity._recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
