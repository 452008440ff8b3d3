/*
 * Runs one audio playlist screen: a list of tracks, transport controls, a seek bar, shuffle and
 * repeat toggles, and context actions to play, cache, share, look up track info or set a track as
 * a ringtone, notification or alarm sound. onCreate either builds the playlist straight from
 * resource arrays or asks Audio230655_PlaylistManager to load or expand it. onStart binds
 * AudioService and AudioCacheService and registers three local receivers, and onStop saves,
 * unbinds and unregisters them. The playlist field and the service's playlist are linked through
 * matches(): playback broadcasts and service-side actions only drive these controls while the
 * service is on this screen's list. Modes persist in shared preferences, and the list position and
 * track-info dialog survive recreation through saved state.
 */
package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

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
 * Serves as the adapter's row click and context-menu callback as well as the click listener for
 * every transport button, so one onClick and one onContextItemSelected dispatch on view id and
 * menu group.
 */
public class Audio230655 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Registered in onStart and unregistered in onStop for the ringtone service's RINGTONE_SET and
     * ERROR actions, which arrive through the local broadcast manager.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            "com.landerel.instrumen.kacapi.suling.sunda.terbaru.SetRingtoneService.ERROR".equals(action);
        }
    }

    private static boolean active = true;
    /**
     * Shared by every instance of the screen; shouldShowAds passes it this activity and the key
     * "none" to decide whether ads appear.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    /**
     * setAsRingtone calls this before anything else; a null state string counts as not mounted, so
     * the method never throws on a missing state.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return state != null && state.equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Reacts to the playlist manager's load, expand, save and error broadcasts, swapping the
     * screen's playlist for the one the manager holds and keeping the service pointed at it when
     * appropriate.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230655.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because afterwards matches()
                // would compare against the new list; it is true when the service has no list or
                // is still on the list this screen was showing.
                boolean isCurrent = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                // Modes are read before the swap so the user's current choice, taken from
                // preferences first, is written onto the loaded list rather than whatever the
                // saved file carried.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loaded = Audio230655_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Lets the service keep its current track and playback state in the new list,
                    // and hands the list over when the service was on a matching one.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());
                    // Writes the freshly loaded list straight back through the manager's SAVE
                    // action, with the reapplied modes.
                    savePlaylist();
                    // Only a service that was idle or on this screen's old list is moved to the
                    // new one, restarting at position 0; a service playing another screen's list
                    // is left alone.
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    // A paused track on this list keeps its elapsed-time label blinking after the
                    // reload, matching what the Paused state broadcast does.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            }
            // A failed load falls back to rebuilding the list from the resource arrays, whose
            // result comes back as PLAYLIST_EXPANDED.
            if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same swap as the loaded case but without an immediate save, since expandPlaylist
            // already asks the manager to save after expanding, and without updateControls.
            if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230655.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrent = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loaded = Audio230655_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh spinner stops whether or not a playlist came back, so a null result
                // cannot leave it spinning.
                stopRefreshProgress();
                return;
            }
            if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230655.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230655.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING has an effect, stopping the
                    // spinner started by expandPlaylist.
                    PlaylistStatus mgrStatus = PlaylistStatus.valueOf(statusText);
                    switch (mgrStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls: state changes, position ticks,
     * now-playing text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped while the service plays some other list, so another
            // screen's playback never moves this screen's seek bar, buttons or title.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.STATE");
                intent.getIntExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.PLAYER_TYPE", 0);
                // A missing state extra gives a null name and valueOf then throws
                // NullPointerException; an unknown name throws IllegalArgumentException.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateName);
                switch (playerState) {
                    // Preparing already shows the pause button and a zeroed seek bar and clock, so
                    // the controls switch before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Paused leaves the position alone and starts blinking the elapsed time;
                    // resetBlink in the other states stops it and makes the label visible again.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Playing:
                        updateControls();
                        updatePlayButtons(true);
                        resetBlink();
                        break;
                    // On stop the title is blanked only when it shows real text; with statusText
                    // "Song A" it becomes empty, while null or the no_track string is left as it
                    // is.
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        resetBlink();
                        if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the adapter can mark the playing
                // row; recyclerView is assumed set, which onCreate guarantees.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the seek bar maximum, which
                    // updateControls sets from getDuration, so it can be applied directly.
                    int seekPosition = intent.getIntExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                return;
            }
            if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newNowPlayingTitle = intent.getStringExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.NOW_PLAYING_TEXT");
                // An empty or missing text falls back to the no_track string; otherwise, while the
                // service is stopped and a real title is shown, the new text is replaced by an
                // empty string so a stopped player shows no title.
                if (newNowPlayingTitle == null || newNowPlayingTitle.length() == 0) {
                    newNowPlayingTitle = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    newNowPlayingTitle = "";
                }
                setTrackTitle(newNowPlayingTitle);
                return;
            }
            if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title in place; any other message replaces it.
                String errorMessage = intent.getStringExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Passed to NowPlayingText.getText when neither the service nor the playlist gives share text;
     * starts at -1.
     */
    int trackIndex = -1;
    /**
     * Only set by applyColors when it receives a background other than -1.
     */
    private int backgroundColor;
    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) of a request waiting on a
     * permission prompt or the system settings screen; -1 means none is pending.
     */
    private int pendingRingtoneType = -1;
    /**
     * Row index that goes with pendingRingtoneType; both are cleared together on every exit path
     * of the permission flow.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences each time the screen starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved
     * across recreation and compared against the no_track string to decide when to overwrite the
     * title.
     */
    private String statusText;
    private TextView trackTitleView;
    /**
     * One Toast is reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Starting tint for the controls; applyTheme in onCreate replaces it when the toolbar theme
     * attribute resolves or a foreground color is supplied.
     */
    private int accentColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators; applyTheme derives it from accentColor.
     */
    private int dimColor = -536870913;
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; together with
     * serviceBinding it stops onStart and playTrack from binding twice.
     */
    private boolean serviceBound = false;
    /**
     * Set just before bindService and cleared in onStop, so onStop also unbinds a binding that has
     * not connected yet.
     */
    private boolean serviceBinding = false;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The cast assumes AudioService returns a ServiceBinder; serviceRef.get() may give
            // null, which is why every later use checks audioService.
            ServiceBinder audioServiceBinder = (ServiceBinder) binder;
            audioService = (AudioService) audioServiceBinder.serviceRef.get();
            serviceBound = true;
            updateControls();
            // Reconnecting to a paused service on this list restarts the blinking elapsed time.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A service with no tracks is given this list without resuming, so binding alone
                // never starts sound.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeOnPrepare(false);
                } else if (playlist.matches(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.startPosition = 0;
                    audioService.setResumeOnPrepare(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }
                // Auto-play waits for both a playlist and a connected service; an AutoPlayTrack
                // extra wins over playing the first row, and both flags are reset so it happens
                // once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Indicators are refreshed here because currentShuffleMode and currentRepeatMode can
            // fall back to the service once it is connected.
            updateShuffleIndicator(currentShuffleMode());
            updateRepeatIndicator(currentRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its old reference, and playTrack
            // rebinds when it sees serviceBound false.
            serviceBound = false;
        }
    };
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The cast assumes AudioCacheService returns a ServiceBinder whose reference is set; a
            // null here would fail on the next line.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected before the merge, so the screen's own
            // Audio230655_cache.dat is merged into it.
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio230655_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheService = null;
        }
    };
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Created in the constructor so it exists before any receiver or connection can call start or
     * stop.
     */
    private BlinkTimer blinker;
    /**
     * Visibility the next blink tick applies; it flips after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so posted runnables such as dialog updates
     * run on the UI thread.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private MenuItem refreshItem;
    /**
     * Set when the refresh spinner is requested before the options menu exists; saved across
     * recreation so the menu can start it later.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept; true only when the playlist is expandable.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog is open; saved so a recreated screen shows it again.
     */
    boolean showingTrackInfo;
    /**
     * Whether the playlist is built by the manager from the resource arrays rather than directly;
     * it enables saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private Playlist playlist;
    private AudioCacheApi audioCacheApi;
    private SeekBar seekBar;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info description, read in onSaveInstanceState and restored by
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The track-info dialog's text fields, filled by showTrackInfo and the details listener, saved
     * and restored with the screen.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; non-null means the progress dialog is up, and it is
     * saved so a recreated screen restarts the fetch.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch, cancelled from the progress dialog, onDestroy, or replaced by the next
     * fetch.
     */
    MetadataTask metadataTask;
    /**
     * URI of the stream whose status fetch last failed; volatile because the result listener may
     * write it off the UI thread. isNewHtml compares against it to skip a repeat fetch.
     */
    volatile String lastBadHtml;
    /**
     * True only for a fresh launch that did not come from the notification; the first row then
     * plays once both list and service are ready.
     */
    private boolean autoPlayFirst;
    /**
     * Row named by the launching intent's AutoPlayTrack extra, or -1; it takes precedence over
     * autoPlayFirst.
     */
    private int autoPlayTrack = -1;
    /**
     * Set while the activity is handing over a non-configuration instance and cleared in onPause.
     */
    private boolean retaining;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Feature switches for the context menu and options menu, all on here; each menu entry and
     * handler checks its own flag.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareIconEnabled = true;
    private TextView timeCurrent;
    private TextView timeTotal;
    private ImageButton playButton;
    private ImageButton pauseButton;

    public Audio230655() {
        // Toggles the elapsed time label on and off while playback is paused.
        blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // timeCurrent is looked up lazily by setCurrentTime, so a tick before the first
                // time update does nothing.
                if (timeCurrent != null) {
                    timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    @Override
    protected final void applyColors(int background, int foreground) {
        // -1 means keep the current background; the foreground goes to applyTheme, where -1 means
        // take the color from the toolbar theme.
        if (background != -1) {
            backgroundColor = background;
            LinearLayout musicBackground = (LinearLayout) findViewById(R.id.music_controls);
            if (musicBackground != null) {
                musicBackground.setBackgroundColor(backgroundColor);
            }
        }
        applyTheme(foreground);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Every entry's item id is the row position and its group id names the action (6 info, 1
        // ringtone, 2 notification, 3 alarm, 4 share), which is how onContextItemSelected recovers
        // both; an invalid position yields an empty menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only when hasPhone finds a phone radio or no TelephonyManager.
            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected final boolean shouldShowAds() {
        // The decision rests entirely on the shared helper, given this activity and the key
        // "none".
        return helper.check(this, "none");
    }

    @Override
    public final void onItemClick(int index) {
        // A negative index, such as the -1 RecyclerView gives for a row without a position, is
        // ignored.
        if (index >= 0) {
            playTrack(index);
            buildEventName();
            getString(R.string.Audio230655_activity_title);
        }
    }

    @Override
    public final String[] getActivityClasses() {
        // Read from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio230655_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void setupAds() {
        super.setupAds();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses for the system write-settings
        // screen; if permission was granted, the pending request continues to the
        // storage-permission step, otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        // Other request codes are passed on untouched.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play always moves the service to this screen's list and starts at the list's current
            // index, or 0 with no list; for example, with row 3 selected TRACK_INDEX is 3.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    buildEventName();
                    getString(R.string.Audio230655_activity_title);
                    return;
                }
                return;
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop are sent to the service whatever list it holds.
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
                return;
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
                return;
            } else if (id == R.id.prev) {
                // When the service is on this list it moves the track itself; otherwise only the
                // screen's selection moves and rows are redrawn, without starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                // Next uses a MANUAL advance so the playlist can treat a user skip differently
                // from reaching a track's end.
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes, and the toast says which is now on.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                return;
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                switch (currentRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row position stored as the item id; -1 means the item did not come from a row menu
        // and goes to the superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 opens the progress dialog; onPrepareDialog for dialog 3 then starts the fetch
        // for trackInfoItem.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(index);
                if (selectedItem != null) {
                    trackInfoItem = selectedItem;
                    showDialog(3);
                    return true;
                }
            }
            // No list or no row at this position: there is nothing to get track info for.
            new Audio230655_TrackInfoFailureRunnable(this).run();
            return true;
        }
        // Groups 1 to 3 need write-settings access first, then storage; an alarm request (group 3)
        // on a device that already allows writing goes to requestStoragePermission(3, index) and
        // ends as setAsRingtone(index, 4).
        switch (groupId) {
            case 1:
                if (!ringtoneEnabled) {
                    break;
                } else if (canWriteSettings()) {
                    requestStoragePermission(1, index);
                    break;
                } else {
                    requestWriteSettingsPermission(1, index);
                    break;
                }
            case 2:
                if (!notificationEnabled) {
                    break;
                } else if (canWriteSettings()) {
                    requestStoragePermission(2, index);
                    break;
                } else {
                    requestWriteSettingsPermission(2, index);
                    break;
                }
            case 3:
                if (!alarmEnabled) {
                    break;
                } else if (canWriteSettings()) {
                    requestStoragePermission(3, index);
                    break;
                } else {
                    requestWriteSettingsPermission(3, index);
                    break;
                }
            case 4:
                if (!shareEnabled) {
                    break;
                } else {
                    // Share builds the text from the chosen row, falls back to NowPlayingText when
                    // that text is empty, and shows a toast instead when there is no list or no
                    // item.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem sharedItem = playlist.getItem(index);
                        if (sharedItem != null) {
                            String shareText = getListeningText(sharedItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, NowPlayingText.getText(this, trackIndex));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                    break;
                }
            // Group 11 downloads a cacheable, non-live track and plays it once done; the play
            // request travels as a PendingIntent so the download side can fire it later.
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator so it does
                        // not share an identity with an earlier one and pick up its extras.
                        int id = IdGenerator.nextId();
                        // Local snapshot of the field that the extras below are read from.
                        Playlist playlist = this.playlist;
                        String title = selectedItem.title;
                        Intent audioIntent = new Intent("com.landerel.instrumen.kacapi.suling.sunda.terbaru.audio.action.PLAY", null, this, AudioService.class);
                        audioIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.TRACK_INDEX", index);
                        audioIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            audioIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.PLAYLIST_ID", playlist.id);
                        }
                        audioIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.PLAYLIST_MANAGER_PREFIX", Audio230655_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            audioIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.TITLE", title);
                        }
                        // Lets the receiver of the play request reload this screen's saved
                        // playlist file before playing.
                        Intent loadPlaylistIntent = Audio230655_PlaylistManager.createLoadIntent(this, "Audio230655_playlist.json");
                        audioIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylistIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, id, audioIntent, 0);
                        if (playIntent != null) {
                            // The bound cache service takes the request directly; without it the
                            // same download is started through an intent carrying the URI, the
                            // autoplay flag and the play request.
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            buildEventName();
                            getString(R.string.Audio230655_activity_title);
                            break;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }
                    }
                }
                break;
            // Group 12 queues a cacheable, non-live track for download without autoplay, by direct
            // call when bound and by intent otherwise.
            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(selectedItem.uri);
                            break;
                        }
                        Intent downloadIntent = new Intent("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.FROM_URI", selectedItem.uri);
                        downloadIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        break;
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it the request is silently
                // dropped.
                if (playlist != null && cacheService != null) {
                    final AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                    break;
                }
                break;
            // Groups 14 and 15 both play the row, like a plain click.
            case 14:
            case 15:
                playTrack(index);
                buildEventName();
                getString(R.string.Audio230655_activity_title);
                break;
            // Pause acts only when the service is on this list and the row is its current track,
            // and it clears the start position and resume flag first.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrent) {
                        audioService.startPosition = 0;
                        audioService.setResumeOnPrepare(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        break;
                    }
                    break;
                }
                break;
            // Stop follows the same rule as pause: only the service's current track on this list
            // is affected.
            case 17:
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrent) {
                        audioService.startPosition = 0;
                        audioService.setResumeOnPrepare(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        break;
                    }
                    break;
                }
                break;
            // Rewind seeks the service to 0 when the row is current and resets the stored cache
            // progress; for any other row only the stored progress is reset, which needs the cache
            // service. Rows are redrawn only when something was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrent) {
                        audioService.startPosition = 0;
                        audioService.setResumeOnPrepare(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        isCurrent = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(index), 0);
                        isCurrent = true;
                    } else {
                        isCurrent = false;
                    }
                    if (isCurrent) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
                break;
            // Delete removes the cached copy by direct call when bound, otherwise through a DELETE
            // intent to the cache service.
            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(selectedItem.uri);
                            break;
                        }
                        Intent deleteIntent = new Intent("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.FROM_URI", selectedItem.uri);
                        startService(deleteIntent);
                        break;
                    }
                }
                break;
            default:
                // Groups not listed here go to the superclass; handled groups always report true,
                // even when a precondition stopped them.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;
        super.onCreate(savedInstanceState);
        // Fetched before anything else because every receiver registration in onStart uses it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio230655_activity_title);
        // NO_ID keeps the inflated layout's own root id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The stub is replaced by the music_controls layout; a null result hides the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The transport buttons are looked up once and cached; updatePlayButtons only searches
        // again when a field is still null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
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
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The recycler is assumed present in audio_main; its size does not depend on the adapter's
        // contents.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean fromNotification = false;
        boolean shouldAutoExpand = false;
        if (savedInstanceState != null) {
            // Restores what onSaveInstanceState wrote; each key must match the spelling used
            // there, including "LastBad7Html".
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress when the screen was destroyed makes the playlist load
            // below ask for a max age of 0.
            shouldAutoExpand = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored title is shown at once so the screen does not flash the no_track
                // text.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        if (getIntent() != null) {
            intent = getIntent();
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play only happens on a fresh launch: a restored screen or one opened from the
        // notification gets false here.
        this.autoPlayFirst = savedInstanceState == null && !fromNotification;
        // When the manager is not already loading, an expandable list is requested from the
        // manager with a max age of 0 or 86400000 ms (one day), and a fixed list is built directly
        // from the four resource arrays with the current modes.
        if (!Audio230655_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio230655_track_types, R.array.Audio230655_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                loadPlaylist((this.showingTrackInfo || shouldAutoExpand) ? 0L : 86400000L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio230655/playlist_8";
                builder = builder.fromResources(this, R.array.Audio230655_track_files, R.array.Audio230655_track_titles, R.array.Audio230655_track_descriptions, R.array.Audio230655_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = currentRepeatMode();
                // The class name doubles as the playlist id, the same id expandPlaylist uses, so
                // lists from either path can be matched against each other.
                builder.id = getClass().getName();
                this.playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // A load already in flight is not repeated; on a fresh start the expandable flag is
            // worked out again, while a restored screen keeps its saved value.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio230655_track_types, R.array.Audio230655_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            // The spinner is requested even though the menu does not exist yet;
            // startRefreshProgress defers it until onCreateOptionsMenu.
            if (Audio230655_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // The hardware volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Rotation is recorded only when the default display is available.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // -1 makes applyTheme take the accent from the toolbar theme.
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Dialog 2 shows the fetched details; its view is kept in trackInfoView so
                // onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Leaving the dialog by OK or cancel clears the flag so a recreated screen
                        // does not reopen it.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog so the
                // next showDialog(3) builds and prepares a new one; with no fetch running,
                // cancelling does nothing extra.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing enabled the share item is pinned to the action bar with its icon; otherwise
        // it is removed.
        if (shareIconEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for expandable lists, and a spinner requested before the
        // menu existed is started now.
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * startProgressWhenReady is saved across recreation, so a spinner asked for before the menu
     * existed comes back in onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        // Expanding the refresh item's action view is how the spinner is shown.
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenReady = false;
        } else {
            // The menu is not ready yet; start once it is created.
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Always clears startProgressWhenReady, so a deferred start is dropped even when there is no
     * menu item.
     */
    private void stopRefreshProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Cancelling the fetch keeps its listener from posting to a destroyed screen; the item was
     * already written to saved state by then if the screen is being recreated.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved first because expanding replaces the adapter's list
                // and refreshAdapter scrolls back to the saved position.
                saveListState();
                expandPlaylist();
                buildEventName();
                getString(R.string.Audio230655_activity_title);
                handled = true;
                break;
            case R.id.repeat_mode_off:
                // Repeat choices from the menu need a playlist and show no toast, unlike the
                // indicator button.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.share: {
                // Share text comes from the service when it has a track: "listening to" plus its
                // now-playing text, then the item URI for a remote item, giving for example the
                // listening_to text for "Song A" followed by a space and the URI. Otherwise the
                // screen's current item is used, and as a last resort NowPlayingText.
                String title = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        title = title + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = getListeningText(playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, NowPlayingText.getText(this, this.trackIndex));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", title);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            default:
                handled = false;
                break;
        }
        // Items not handled here are passed to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The first fully visible row is stored so refreshAdapter can scroll back to it.
        saveListState();
        this.retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // The dialog is filled only while showingTrackInfo is set; each optional field
                // hides its heading, divider and text together when empty, so no empty section
                // shows.
                if (showingTrackInfo && this.trackInfoView != null) {
                    TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String titleValue;
                        // An empty title falls back to the track_has_no_title string.
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            titleValue = this.trackInfoTitle;
                        } else {
                            titleValue = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(titleValue);
                    }
                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(this.trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll is posted because the ScrollView has not been laid out
                            // yet when the dialog is prepared, and scrolling now would be clamped
                            // to zero.
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                return;
            // Picks a loader for trackInfoItem. A live stream uses StreamStatusTask unless its URI
            // equals lastBadHtml, in which case empty info is shown at once. An asset uses
            // AssetMetadataTask, and anything else uses RemoteInfoTask.
            case 3:
                final AudioItem audioItem = this.trackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // isNewHtml is false for a null URI or the URI of the last failed stream;
                        // that stream goes straight to TrackInfoUpdateRunnable instead of fetching
                        // again.
                        if (isNewHtml(audioItem.uri)) {
                            this.trackInfoItem = audioItem;
                            // The listener also records a stream whose status page failed in
                            // lastBadHtml.
                            StreamStatusTask streamTask = new StreamStatusTask(new Audio230655_MetadataResultListener(this, audioItem));
                            this.metadataTask = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                            return;
                        }
                        if (this.handler != null) {
                            this.handler.post(new Audio230655_TrackInfoUpdateRunnable(this, audioItem));
                        }
                        return;
                    }
                    this.trackInfoItem = audioItem;
                    // The listener shows the track's artist, album and year too.
                    DetailsListener listener = new Audio230655_TrackDetailsListener(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        this.metadataTask = assetTask;
                        try {
                            String fileName = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : "Audio230655/playlist_8";
                            // With folder "sounds" and uri "a.mp3", the asset opened is
                            // "sounds/a.mp3". A null or empty folder uses the uri as is. A dialog
                            // restored before the list is back uses the folder the screen gives
                            // its list.
                            if (!(folder == null || "".equals(folder))) {
                                fileName = folder + "/" + fileName;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            return;
                        } catch (IOException e) {
                            // A missing asset clears the fetch state and, on the UI thread, closes
                            // the progress dialog and shows a toast that quotes the URI, for
                            // example the message followed by ("a.mp3"), or only the message when
                            // the URI is empty.
                            e.printStackTrace();
                            metadataTask = null;
                            this.trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        String message = getString(R.string.specified_audio_does_not_exist_ellipses);
                                        showToast(audioItem.uri.length() > 0 ? message + " (\"" + audioItem.uri + "\")" : message);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Anything that is neither a live stream nor an asset is looked up by URI with
                    // RemoteInfoTask.
                    RemoteInfoTask localTask = new RemoteInfoTask(listener);
                    this.metadataTask = localTask;
                    localTask.execute(new String[]{audioItem.uri});
                    return;
                }
                // With no item to look up, the progress dialog is closed and a toast explains why.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            showToast(getString(R.string.no_track_to_obtain_information_for));
                        }
                    });
                }
                return;
            default:
                return;
        }
    }

    /**
     * Result entry point for a stream status fetch; the fetch state is cleared at once so a
     * following request can start, and the dialog change is posted to the UI thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        this.metadataTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String description = "";
                    // With no status info only the item title is shown; otherwise the song title
                    // is appended after a blank line, for example "Station" then two line
                    // separators then "Song A", and the description lists online status,
                    // listeners, peak, maximum and bitrate, one per line.
                    if (info == null || info == TrackInfo.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String separator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        description = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}) + separator + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)}) + separator + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)}) + separator + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
                    }
                    trackInfoShoutcast = description;
                    // Stream info has no artist, album or year, so those sections are emptied and
                    // onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result starts at the top of the description rather than at a saved
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The submenus are radio groups; the item matching the current shuffle and repeat modes is
        // checked each time the menu opens.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                item = submenu.findItem(currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id;
                switch (currentRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the menu groups 1 to 3 recorded as pendingRingtoneType, and they map
        // to ringtone types 1, 2 and 4; for example a granted code 3 sets an alarm sound. A denied
        // permission does nothing further.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the result, including codes handled by the
        // superclass.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to an expandable list: an EXPANDED status triggers a new expansion, a SAVED
        // status reloads the file with a one-day max age, and any other status leaves the list as
        // it is.
        if (this.playlistExpandable) {
            PlaylistStatus status;
            AdManager.reset();
            status = Audio230655_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a non-configuration instance is being handed over; onPause clears it.
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        int y;
        super.onSaveInstanceState(savedInstanceState);
        // An item whose details are still being fetched is saved so onCreate can restart the
        // fetch.
        if (this.trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The description scroll offset is read from the dialog only while it is showing;
        // otherwise the last stored offset is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View v = this.trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                y = v.getScrollY();
                this.trackInfoScrollY = y;
                savedInstanceState.putInt("TrackInfoScrollY", y);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        Intent intent;
        // serviceBinding is set before bindService so a second onStart or playTrack before the
        // connection arrives does not bind again.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            intent = new Intent("com.landerel.instrumen.kacapi.suling.sunda.terbaru.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // cacheBound takes bindService's result, so a failed bind is retried on the next
            // start.
            this.cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop nulls the fields
        // after unregistering, so registrations never pile up.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.landerel.instrumen.kacapi.suling.sunda.terbaru.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.landerel.instrumen.kacapi.suling.sunda.terbaru.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230655.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230655.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230655.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230655.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // Paints the controls from whatever state exists now; onServiceConnected paints them again
        // once the service arrives.
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving it.
        if (this.playlistExpandable) {
            if (!Audio230655_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding also covers a binding still in progress, and both flags are cleared so onStart
        // binds afresh.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again; clearing seekBar also
        // ends the one-second progress updates.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshProgress();
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The selection is set first so the list handed to the service already points at the
            // chosen row.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // The item comes from the adapter; with no adapter, no item or no service nothing is
        // played, although the selection above has still moved.
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (!(item == null || this.audioService == null)) {
            Intent intent;
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setResumeOnPrepare(false);
            intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updateControls rewrite the title from the
            // service's now-playing text.
            this.trackTitleView = null;
            // After a disconnect the play intent is also used to bind again; the controls update
            // when onServiceConnected runs.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        Playlist shufflePlaylist;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Switching on shuffle reorders the screen's list; switching off only changes the
                // mode.
                playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            shufflePlaylist = this.audioService.getPlaylist();
        } else {
            shufflePlaylist = null;
        }
        if (shufflePlaylist != null) {
            shufflePlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when its order differs from the screen's; when
            // both are the same instance the first shuffle already applied, so it is not shuffled
            // twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !shufflePlaylist.hasSameOrder(this.playlist) : true)) {
                shufflePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit() writes the preference before returning, so currentShuffleMode reads the
                // new value right away.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // The menu passes null and gets no toast; the indicator button passes a message.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (this.audioService != null) {
            // The service is told first, then the screen's list, so both agree whichever one is
            // asked later.
            this.audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateControls() {
        // Looked up every time rather than cached, because onStop clears the field.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // Controls are live only when the service plays this list; otherwise everything is
            // reset and disabled.
            if (this.audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is rewritten only when the title view is not cached, no title was
                    // set, or it shows the no_track text, so an error message or blank title set
                    // by a broadcast survives.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    // The service reports -1 when it has no position; that shows as 0 and "0:00".
                    // The same fallback applies to a duration of -1.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // While playing, progressRunnable updates the bar again after 1000 ms and
                    // keeps rescheduling itself.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        // Only user drags act; while the service plays another list the bar still
                        // shows the dragged time but no seek is sent.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTime(TimeFormatter.format(position));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Stops quietly when the service or the seek bar is gone, which ends the cycle after
            // onStop.
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                // Rescheduling only while playing means a pause ends the one-second updates, and
                // the next updateControls starts them again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Background reconciliation of cache entries with files on disk and with current playback; it
     * reads the activity through the activity field, which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio230655 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            // Nothing is done without both a playlist and the bound cache service; the result then
            // stays false.
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in for the current
                    // one so no row matches it.
                    AudioItem current = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int len = this.activity.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String itemUri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(current);
                            if (this.activity.cacheService.hasItem(itemUri)) {
                                CacheItem item = this.activity.cacheService.getCacheItem(itemUri);
                                // A flagged entry whose file is gone, or whose caching is off, is
                                // unflagged; an unflagged DOWNLOADED entry is flagged when its
                                // file exists and caching is on, and is reset to NONE otherwise.
                                if (item.flagged) {
                                    if (!(cacheEnabled && this.activity.cachedFileExists(item.fileName))) {
                                        this.activity.cacheService.setItemFlag(itemUri, false);
                                        updated = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.cachedFileExists(item.fileName)) {
                                        this.activity.cacheService.setItemFlag(itemUri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // With auto-download on, a QUEUED, cacheable, non-live track is
                                // queued again; a PLAYING or STREAMING entry that is not the
                                // service's current track on this list is set to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        this.activity.cacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The service's current track on this list is marked STREAMING or
                            // PLAYING while it plays and PAUSED while paused; a stopped current
                            // track keeps its status.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the flag-versus-file checks run; an entry counts as
                    // updated only when one of them changed something.
                    int len = this.activity.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String itemUri = audioItem.uri;
                            if (this.activity.cacheService.hasItem(itemUri)) {
                                CacheItem item = this.activity.cacheService.getCacheItem(itemUri);
                                if (item.flagged) {
                                    if (cacheEnabled && this.activity.cachedFileExists(item.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemFlag(itemUri, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.cachedFileExists(item.fileName)) {
                                        this.activity.cacheService.setItemFlag(itemUri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(updated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // Rows are redrawn only when the task finished, was not cancelled and changed at least
            // one entry.
            if (!isCancelled() && updated.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private boolean cachedFileExists(String fileName) {
        // False without the cache service or a file name; the name is resolved to a path by the
        // cache service before checking.
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            // With a service list present, the new list takes over the service's current track and
            // playback state; with none, the service simply receives the new list.
            if (servicePlaylist != null) {
                Playlist.clearUriIndex();
                // When the service list is the screen's current list, the index carry-over is
                // skipped; a service list that does not match the new one ends the method, leaving
                // the service on its own list.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Keep the track that the service is currently on selected in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when the item there is the one playing;
                    // otherwise the playing item is searched for in the new list, first as an item
                    // and then by URI, and -1 means not found.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not valid in the new list, such as -1, leaves its current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the playback state lets the new list report the service's real state,
                // for example Paused.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // Runs whether or not the service had a list, and always restarts at position 0.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void resetBlink() {
        // Stopping the timer may leave the label invisible, so it is made visible explicitly.
        if (!(this.blinker == null || this.timeCurrent == null)) {
            this.blinker.stop();
            this.timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    private void setTrackTitle(String statusText) {
        // The text is recorded even when no title view exists, so it can still be saved and
        // restored.
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Maps ringtone types to labels; only 1, 2 and 4 are valid. The menu's alarm group 3 must be
     * turned into 4 before it reaches here, or this throws IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        int id;
        switch (type) {
            case 1:
                id = R.string.ringtone;
                break;
            case 2:
                id = R.string.notification_sound;
                break;
            case 4:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Builds share text: a titled item gives "T (A, B, Y)" from title, artist, album and year,
     * dropping absent parts so title T with only artist A gives "T (A)", and a remote item appends
     * a space and its URI; an untitled item uses its URI alone. The result is wrapped in the
     * listening_to string, even when it is empty.
     */
    private String getListeningText(AudioItem item) {
        String title = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle == null || itemTitle.length() <= 0) {
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    title = item.uri;
                }
            } else {
                String infoText = itemTitle;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistPresent = artist != null && artist.length() > 0;
                boolean albumPresent = album != null && album.length() > 0;
                boolean yearPresent = year != null && year.length() > 0;
                if (artistPresent || albumPresent || yearPresent) {
                    infoText = itemTitle + " (";
                    if (artistPresent) {
                        infoText = infoText + artist;
                        if (albumPresent) {
                            infoText = infoText + ", " + album;
                        }
                        if (yearPresent) {
                            infoText = infoText + ", " + year;
                        }
                    } else if (albumPresent) {
                        infoText = infoText + album;
                        if (yearPresent) {
                            infoText = infoText + ", " + year;
                        }
                    } else if (yearPresent) {
                        infoText = infoText + year;
                    }
                    infoText = infoText + ")";
                }
                if (item.isRemote()) {
                    title = (infoText.length() > 0 ? infoText + " " : infoText) + item.uri;
                } else {
                    title = infoText;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    private void setAsRingtone(int trackIndex, int type) {
        // Checks run in order: mounted storage, a playlist, a valid row, not a live stream, and a
        // phone for ringtone type 1; each failure shows its own toast.
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem pending = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    pending = this.playlist.getItem(trackIndex);
                }
                if (pending != null) {
                    if (pending.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getTypeLabel(type)}), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasPhone() || type != 1) {
                        // The service receives the item, the playlist's folder and the type, the
                        // same values the track-info path uses to locate an asset.
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.SetRingtoneService.AUDIO_ITEM", pending);
                        serviceIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        serviceIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getTypeLabel(type)}), Toast.LENGTH_LONG).show();
    }

    private void requestStoragePermission(int type, int trackIndex) {
        // The request is recorded first because the permission answer arrives later through
        // onRequestPermissionsResult, keyed by the same type.
        this.pendingRingtoneType = type;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system suggests explaining, a confirm dialog comes first; OK sends the
            // permission request, and cancel, back or any other button drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio230655.this.pendingRingtoneType = -1;
                                Audio230655.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio230655.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio230655.this.pendingRingtoneType);
                                return;
                            default:
                                Audio230655.this.pendingRingtoneType = -1;
                                Audio230655.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio230655.this.pendingRingtoneType = -1;
                        Audio230655.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The menu group 1 to 3 is the permission request code, which
            // onRequestPermissionsResult maps back to a ringtone type.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, this.pendingRingtoneType);
            return;
        }
        // With storage already granted the request finishes now, mapping group 3 to alarm type 4,
        // and is then cleared.
        switch (type) {
            case 1:
                setAsRingtone(this.pendingTrackIndex, 1);
                break;
            case 2:
                setAsRingtone(this.pendingTrackIndex, 2);
                break;
            case 3:
                setAsRingtone(this.pendingTrackIndex, 4);
                break;
            default:
                break;
        }
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    private void requestWriteSettingsPermission(int type, int trackIndex) {
        this.pendingRingtoneType = type;
        this.pendingTrackIndex = trackIndex;
        // A confirm dialog sends the user to the system screen that grants this package
        // write-settings access; onActivityResult picks up the answer under request code 50.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio230655.this.pendingRingtoneType = -1;
                        Audio230655.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.landerel.instrumen.kacapi.suling.sunda.terbaru"));
                        Audio230655.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio230655.this.pendingRingtoneType = -1;
                        Audio230655.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio230655.this.pendingRingtoneType = -1;
                Audio230655.this.pendingTrackIndex = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Write-settings access is a special runtime grant only from API 23; earlier versions
        // report true.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void applyTheme(int primaryColor) {
        // -1 asks for the toolbar theme's active color; when that attribute does not resolve, the
        // previous accent stays.
        if (primaryColor == -1) {
            int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryColor = ThemeUtils.getActiveColor(ThemeUtils.wrapTheme(this, themeResId));
                this.accentColor = primaryColor;
            }
        } else {
            this.accentColor = primaryColor;
        }
        // The dim color starts equal to the accent and is replaced by the theme's inactive variant
        // when the toolbar theme resolves.
        this.dimColor = this.accentColor;
        int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            this.dimColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, toolbarThemeResId), this.accentColor);
        }
        // Play, pause, prev, next and both time labels take the accent; shuffle and repeat start
        // dim until their indicator methods tint them by mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device without a TelephonyManager counts as having a phone, so the ringtone option is
        // still offered.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void updatePlayButtons(boolean playing) {
        // Pause is shown only while playing this list; otherwise play is shown, so exactly one of
        // the two buttons is visible when both exist.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                // Shuffle on only changes the tint to the accent and keeps whatever icon is set;
                // shuffle off and any other mode restore the shuffle icon in the dim color.
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                // OFF shows the repeat icon dimmed, ONE_TRACK the repeat-one icon in accent, and
                // ALL_TRACKS the repeat icon ending with the accent tint.
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    private void showToast(String message) {
        // Empty or null messages are ignored; otherwise the shared toast's text is replaced and
        // shown.
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private boolean isNewHtml(String html) {
        // False for null or for the URI recorded as the last failed stream; anything else is worth
        // fetching.
        if (html == null || html.equals(this.lastBadHtml)) {
            return false;
        }
        return true;
    }

    private boolean isPlayingThisPlaylist() {
        // The gate most controls use: a connected service whose list matches this screen's list.
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230655.PlaylistManager.action.LOAD", null, this, Audio230655_PlaylistManager.class);
        // The manager reads the saved JSON file named here; how maxAge is applied is up to the
        // manager.
        intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.FILENAME", "Audio230655_playlist.json");
        intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void refreshAdapter() {
        int requiredAction = 0;
        if (this.recyclerView != null) {
            // The adapter is created once and later only given the new list, which keeps its
            // scroll state and listeners.
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio230655));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            restoreListPosition();
            if (this.playlist != null && this.audioService != null) {
                boolean isCurrentPlaylist;
                // Auto-play starts only when the service is stopped, or paused on another list, so
                // it never interrupts music this screen already owns; both flags are then cleared.
                if (this.autoPlayTrack >= 0) {
                    isCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylist)) {
                        requiredAction = 1;
                    }
                    if (requiredAction != 0) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (this.autoPlayFirst) {
                    isCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    requiredAction = (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylist)) ? 1 : 0;
                    if (requiredAction != 0) {
                        playTrack(0);
                    }
                }
                this.autoPlayFirst = false;
            }
        }
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230655.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio230655_PlaylistManager.class);
        // The current playlist is set before the service starts, so the manager finds an empty
        // list carrying this screen's name, modes and id to fill from the resource arrays.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio230655/playlist_8";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.id = getClass().getName();
        Audio230655_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio230655_track_files);
        intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio230655_track_titles);
        intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio230655_track_descriptions);
        intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio230655_track_types);
        intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.FILENAME", "Audio230655_playlist.json");
        intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
        startRefreshProgress();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230655.PlaylistManager.action.SAVE", null, this, Audio230655_PlaylistManager.class);
        intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.FILENAME", "Audio230655_playlist.json");
        // The manager saves the list it holds as current, so it is handed over before the SAVE
        // intent is sent.
        Audio230655_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat preferences live in this named file, separate from the per-activity
        // file that holds list position.
        return getSharedPreferences("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode currentRepeatMode() {
        // The stored preference wins; the playlist and service fallbacks apply only when getPrefs
        // returns null. valueOf throws IllegalArgumentException for a stored name that is not a
        // RepeatMode constant.
        Playlist.RepeatMode current = savedRepeatMode();
        if (current != null) {
            return current;
        }
        if (playlist != null) {
            return playlist.repeatMode;
        }
        if (audioService != null) {
            return audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        // Same lookup order as currentRepeatMode, with SEQUENTIAL as the final default.
        Playlist.ShuffleMode current = savedShuffleMode();
        if (current != null) {
            return current;
        }
        if (playlist != null) {
            return playlist.shuffleMode;
        }
        if (audioService != null) {
            return audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    private Playlist.RepeatMode savedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // With nothing stored, the default name gives OFF, so this returns null only when the
            // preferences object is null.
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private Playlist.ShuffleMode savedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons, so callers switch on the button value; back
        // or an outside tap goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void restoreListPosition() {
        // Row 0 is used when no position was stored yet.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (this.layoutManager != null) {
            int savedIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row was fully visible, which is stored as 0.
            if (savedIndex == -1) {
                savedIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", savedIndex);
                    if (this.playlist != null) {
                        // Playback state and current index are stored too, under keys separate
                        // from the shuffle and repeat preferences.
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void setTotalTime(String text) {
        // The time labels are looked up lazily the first time they are written and then cached.
        if (this.timeTotal == null) {
            this.timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (this.timeTotal != null) {
            this.timeTotal.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (this.timeCurrent == null) {
            this.timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrent != null) {
            this.timeCurrent.setText(text);
        }
    }

    private static String buildEventName() {
        // Always gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }
}
