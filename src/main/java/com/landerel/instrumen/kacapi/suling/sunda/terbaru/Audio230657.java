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
import android.graphics.drawable.Drawable;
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
 * The three interfaces route control-button taps to onClick, row taps to onItemClick and row
 * long-presses to onCreateItemContextMenu, so the adapter and the buttons call back into this one
 * object.
 */
public class Audio230657 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * String resource used both for the action bar title in onCreate and as the value returned
     * from getActivityTitle.
     */
    private static final int ACTIVITY_TITLE = R.string.Audio230657_activity_title;

    // Dialog IDs
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * These ids go through the Activity's managed dialogs: showing the progress dialog makes
     * onPrepareDialog start a metadata task, and the task's result later shows the info dialog
     * through showTrackInfo.
     */
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * One file name is passed to the playlist manager for load, save and expand requests and to
     * createLoadIntent, so all of them read and write the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio230657_playlist.json";
    /**
     * These keys live in the activity's own preferences from getPreferences, not in the shared
     * audio preferences that hold the shuffle and repeat modes.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";

    private static boolean enabled = true;

    /**
     * Static, so one helper is shared by every instance of this screen; shouldShowAds asks it
     * whether ads should appear.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    private int backgroundColor;            // This affects the top control panel
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. Several
     * methods compare it with the no_track string to decide whether a new title may overwrite it,
     * and it is saved in the instance state.
     */
    private String statusText;
    /**
     * Set when the player service connects and set back to null in onDestroy; most methods test it
     * for null because commands can arrive before the connection or after destruction.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set both from the boolean that bindService returns in onStart and from the connection
     * callbacks, and cleared in onStop after unbinding.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Receivers are created and registered in onStart and unregistered and set to null in onStop;
     * the null checks stop a second registration.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop; doInBackground checks isCancelled on every loop step so
     * cancellation ends its pass over the playlist early.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Kept after the info dialog is inflated so onPrepareDialog can fill its sections and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields are filled by showTrackInfo, read by onPrepareDialog and carried
     * through onSaveInstanceState and onCreate, so a recreated screen can show the same dialog
     * again without fetching.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved in the instance state, and a non-null value on
     * restore makes onCreate treat the info dialog as pending.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running metadata task; it is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo when a result arrives.
     */
    MetadataTask trackInfoTask;
    /**
     * Volatile because it can be written off the UI thread. isNewHtml compares a stream uri with
     * it, and a match makes onPrepareDialog skip the stream status fetch and show the title only.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expanding by the playlist manager; it decides whether
     * onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh creation that did not come from a notification; onServiceConnected or
     * refreshPlaylistView consumes it once to start the first track.
     */
    private boolean autoPlayPending;
    private boolean retained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation is requested before the options menu exists;
     * onCreateOptionsMenu then starts it, and it is saved in the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
     * restored from the instance state.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi audioCacheApi;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to NowPlayingText.getText to build the fallback share text when no track text is
     * available.
     */
    int selectedIndex = -1;
    /**
     * permissionRequest and permissionTrack remember a pending sound request (type 1, 2 or 3 and
     * the track index) across the permission and settings dialogs; -1 means nothing is pending,
     * and every exit path puts both back to -1.
     */
    private int permissionRequest = -1;
    private int permissionTrack = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single toast is reused so that quick messages replace the shown text instead of queueing a
     * new toast each time.
     */
    private Toast toast = null;
    /**
     * tintColor and indicatorColor start at a fixed value and are replaced by applyThemeColor in
     * onCreate and applyColors; indicatorColor is the dimmer tint used for inactive mode icons.
     */
    private int tintColor = -536870913;
    private int indicatorColor = -536870913;
    /**
     * serviceBound is true only while connected. bindRequested marks a bind already asked for, so
     * onStart and playTrack do not bind twice before the connection arrives, and onStop unbinds if
     * either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate both which context menu entries are added and whether the matching
     * selection is acted on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareContextMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it from
     * task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra; -1 means none, and it is cleared once the
     * first playback attempt has been made.
     */
    private int autoPlayTrack = -1;

    /**
     * On connection the screen reconciles its playlist with the service: it adopts the service's
     * list when the two match, hands over its own list when the service has none, and leaves a
     * different playing list alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder b) {
            ServiceBinder binder = (ServiceBinder) b;
            // audioService may still be null here after the get, so the following steps test it
            // before use.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Update UI
            updatePlaybackUi();
            // Restarts the blinking time display when the service is paused on our own playlist,
            // since the paused broadcast may have come while unbound.
            if (audioService != null && isPlaybackActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service playlist that is non-empty but does not match ours is left in place,
                // so connecting never stops another playlist; only the size check decides whether
                // ours is handed over.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // The playlist and the service playlist match.
                        playlist = servicePlaylist;                 // Use the service playlist
                        // Resetting startPosition and the resume flag makes the next play start
                        // from the beginning rather than from a saved position.
                        audioService.startPosition = 0;
                        audioService.setResumeOnPrepare(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);   // Update to use the service playlist
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeOnPrepare(false);
                }

                // A specific AutoPlayTrack wins over the generic pending auto-play; both flags are
                // cleared so a later reconnection does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are refreshed after the reconciliation because getShuffleMode and
            // getRepeatMode may fall back on the playlist or service chosen above.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy, so
            // checks on it alone do not show that the service is still connected.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder b) {
            ServiceBinder binder = (ServiceBinder) b;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The service first switches to the audio_cache.dat file and then merges the screen's
            // own cache file and deletes it; this pair runs on every connection.
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio230657_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache api is dropped together with the connection.
            audioCacheApi = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each tick flips visibility, so the time blinks at the timer's rate until
                // resetBlink stops it and makes the view visible again.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reschedules itself every second only while the service reports playing; it stops when
     * playback stops or when onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int seekPosition = audioService.getPosition();
                // A position of -1 means the service has none, and the time shows 0:00 in that
                // case.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    // Show the refresh icon and run the refresh animation.
    private void showRefreshProgress() {
        // Expanding the action view shows the refresh progress; when the menu does not exist yet
        // the request is deferred through startProgressWhenReady.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    // Hide the refresh icon.
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared in both branches so a deferred start cannot fire after the refresh has already
        // finished.
        startProgressWhenReady = false;
    }

    private void updatePlaybackUi() {
        // Initialize the seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Active only when the service plays our playlist; otherwise the panel is reset so
            // another playlist's progress is never shown here.
            if (audioService != null && isPlaybackActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is only replaced when nothing is shown yet or the placeholder is
                    // shown, so text set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress ticker.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Handle seek bar change.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser filters out the setProgress calls made by the ticker and
                        // broadcasts, which would otherwise seek the player to its own position.
                        if (fromUser && audioService != null) {
                            if (isPlaybackActive()) {
                                // Seek to the given position.
                                audioService.seekTo(progress);
                            }
                            // Update the audio time information in the seek bar.
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Also called with the service's playing flag so the play or pause button matches
                // the current state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                // Rows are redrawn so they no longer reflect a playing track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Saves through the playlist manager service: the playlist object goes through the manager's
     * static setter and the file name through the intent, and the setter is called before the
     * service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230657.PlaylistManager.action.SAVE",
                null, this, Audio230657_PlaylistManager.class);
        intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Audio230657_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void resetBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Builds the "listening to" text for sharing a track.
    private String buildNowPlayingText(AudioItem item) {
        // Example: title Song, artist A, no album, year 1999 gives Song (A, 1999); album B only
        // gives Song (B). A remote item adds a space and its uri, an empty title uses only the
        // uri, and the result is always wrapped in the listening_to string.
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
                    else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // When the title is non-empty a single space separates it from the uri.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * The max age travels in the intent to the manager; onCreate passes a day normally and 0 when
     * a track info dialog is being restored.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230657.PlaylistManager.action.LOAD",
                null, this, Audio230657_PlaylistManager.class);
        intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Clears the task fields at once on the calling thread, then fills the dialog fields and shows
     * the dialog on the UI thread through the handler, so task callbacks may call it from a worker
     * thread.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        // Put the result on a handler so we can display metadata from the UI thread.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Remove the progress dialog.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    String newline = System.getProperty("line.separator");
                    // TrackInfo.empty() is compared by reference, so only that exact object
                    // selects the title-only branch.
                    if (info != null && info != TrackInfo.empty()) {
                        // The track title is on the top line, followed by the stream text if we have it.
                        String status = info.getSongTitle();
                        // Example: item title Radio and stream song Tune give Radio, a blank line,
                        // then Tune; an empty song title leaves just Radio.
                        trackInfoTitle = (status.length() > 0 ?
                                audioItem.title + (newline + newline) + status : audioItem.title);

                        status = getString(info.online != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                newline +
                                getString(R.string.metadata_current_listeners, info.currentListeners,
                                        info.uniqueListeners) +
                                newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = status;
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always empty here, so onPrepareDialog hides those
                    // three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;               // Always init to zero

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL puts back the shuffle icon with the inactive color; SHUFFLE keeps the current
     * icon and uses the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleModeIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleModeIndicator != null) {
            int tint;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    Drawable background = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleModeIndicator.setImageDrawable(background);
                    tint = indicatorColor;
                    break;

                case SHUFFLE:
                    tint = tintColor;
                    break;

                default:
                    background = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleModeIndicator.setImageDrawable(background);
                    shuffleModeIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleModeIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the local playlist, the service's playlist, the icon and the stored mode in that
     * order, then shows the optional message; passing null or empty skips the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Update the playlist we are playing on.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        // Also update the audio service playlist.
        Playlist playingList = null;
        if (audioService != null) {
            playingList = audioService.getPlaylist();
        }
        if (playingList != null) {
            playingList.shuffleMode = shuffleMode;
            // The service list is shuffled again only when our list is null or its order differs
            // from ours.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    ((playlist != null) ? !playingList.hasSameOrder(playlist) : true)) {
                playingList.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        // Save ordering state
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The stored name is read back by loadShuffleMode through valueOf, so it must be
                // an enum constant name; commit writes synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon; only OFF
     * takes the inactive color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatModeIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatModeIndicator != null) {
            int tint;
            switch (repeatMode) {
                case OFF:
                    Drawable background = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatModeIndicator.setImageDrawable(background);
                    tint = indicatorColor;
                    break;
                case ONE_TRACK:
                    background = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatModeIndicator.setImageDrawable(background);
                    tint = tintColor;
                    break;
                case ALL_TRACKS:
                    background = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatModeIndicator.setImageDrawable(background);
                    // The color filter set here is replaced by the tint applied after the switch.
                    repeatModeIndicator.setColorFilter(ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary));
                    tint = tintColor;
                    break;
                default:
                    background = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatModeIndicator.setImageDrawable(background);
                    repeatModeIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatModeIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode is set on the service first and on the local playlist second, then the icon and
     * stored preference follow; the toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // Save the repeat state
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Read back by loadRepeatMode, which feeds getRepeatMode for the indicator, the
                // options menu and new playlists.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles both buttons, so each caller switches on the which value; a
        // back-press goes to the cancel listener instead.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private void updatePlayPauseButtons(boolean showPause) {
        // The pause button is shown only when the service plays our playlist, whatever the caller
        // passes.
        showPause = showPause && isPlaybackActive();

        // Obtain references to play and pause buttons.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean cacheFileExists(String path) {
        // Resolves the name through the cache service's file path; false when the service is
        // unbound or the name is null or empty.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    private boolean isNewHtml(String html) {
        // True for a non-null uri that differs from the last stream whose status fetch failed.
        return (html != null && !html.equals(lastBadHtml));
    }

    // Request codes 1, 2 and 3 set a ringtone, a notification sound and an alarm sound.
    private void checkStoragePermission(int ringtoneType, int track) {
        // Stored first so the rationale dialog and onRequestPermissionsResult can finish the
        // request later.
        permissionRequest = ringtoneType;
        permissionTrack = track;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due the request is only made after the user confirms; either
            // button other than OK or a cancel clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                        ActivityCompat.requestPermissions(Audio230657.this, permissions,
                                                permissionRequest);
                                        return;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequest = -1;
                                        permissionTrack = -1;
                                        return;

                                    default:
                                        permissionRequest = -1;
                                        permissionTrack = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequest = -1;
                                permissionTrack = -1;
                            }
                        });
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
            return;
        }

        // Permissions already granted! Continue.
        switch (ringtoneType) {
            case 1:
                setAsRingtone(track, 1);
                break;

            case 2:
                setAsRingtone(track, 2);
                break;

            case 3:
                setAsRingtone(track, 4);
                break;

            default:
                break;
        }
        permissionRequest = -1;
        permissionTrack = -1;
    }

    /**
     * Hands a newly loaded playlist to the service. If the service's list is not equal to ours and
     * does not match the new one, nothing changes; otherwise the service's current track is
     * carried over by index.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The uri index is cleared before the comparisons and the indexOfUri lookup below.
                Playlist.clearUriIndex();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is distrusted when it is -1 or points at a different
                    // item than the one playing; the track is then found in the new list by item
                    // and, failing that, by uri, and -1 remains when neither finds it.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index the new list cannot hold leaves its own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the playback state keeps play/pause markers right on the list that
                // replaces the service's.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service had no list, when its list equals ours, or when it matches
            // the new one; the start position is reset to zero each time.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored; the toast is created once with empty text and its
        // text is replaced on each call.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The OK button opens the system screen for this package with request code 50, and
     * onActivityResult then resumes with checkStoragePermission using the stored type and track.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int track) {
        permissionRequest = ringtoneType;
        permissionTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent manage = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                manage.setData(Uri.parse("package:com.landerel.instrumen.kacapi.suling.sunda.terbaru"));
                                startActivityForResult(manage, 50);
                                return;

                            default:
                                permissionRequest = -1;
                                permissionTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequest = -1;
                        permissionTrack = -1;
                    }
                });
    }

    private void setTotalTime(String time) {
        // The view is looked up lazily and cached; a missing view makes the call a no-op.
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(time);
    }

    private void applyThemeColor(int themeColor) {
        // -1 asks for the toolbar theme's active color; when the theme attribute is missing
        // tintColor keeps its previous value.
        if (themeColor == -1) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColor = ThemeUtils.getActiveColor(ThemeUtils.wrapTheme(this, themeId));
                tintColor = themeColor;
            }
        }
        else {
            tintColor = themeColor;
        }
        // indicatorColor equals tintColor unless the toolbar theme exists, in which case it is the
        // theme's inactive variant of tintColor.
        indicatorColor = tintColor;
        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, themeId), tintColor);
        }

        // Play, pause, previous, next, title and both times use the active tint, while the shuffle
        // and repeat icons use the indicator color.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        TextView trackText = (TextView) findViewById(R.id.track_title);
        if (trackText != null) trackText.setTextColor(tintColor);
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) timeText.setTextColor(tintColor);
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) prevImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) nextImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) shuffleImage.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) repeatImage.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        TextView durationText = (TextView) findViewById(R.id.time_total);
        if (durationText != null) durationText.setTextColor(tintColor);
    }

    // Type 1 is a ringtone, 2 a notification sound and 4 an alarm sound.
    private void setAsRingtone(int clickedTrack, int type) {
        // We must have external storage mounted.
        if (isExternalStorageMounted()) {
            // Checks run in order: external storage, playlist, a valid item, not a live stream,
            // and telephony for ringtones only; each failure shows its own toast and stops.
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(clickedTrack) ?
                        playlist.getItem(clickedTrack) : null);
                if (item != null) {
                    // A live stream cannot be used as a sound.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Setting the ringtone requires telephony.
                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // SetRingtoneService receives the item, the playlist folder and the sound
                    // type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.SetRingtoneService.AUDIO_ITEM",
                            item);
                    intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.SetRingtoneService.RINGTONE_TYPE",
                            type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void setCurrentTime(String time) {
        // Looked up lazily like the other labels; onStop does not clear this one.
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(time);
    }

    /**
     * The local cursor moves even when the track is not shown in the adapter. The service is only
     * asked to play when the adapter has an item at id and the service is known. Every path that
     * hands the service a playlist also resets startPosition to 0 and clears the resume-on-prepare
     * flag.
     */
    private void playTrack(int id) {
        // Set the current index on our local playlist
        if (playlist != null) {
            playlist.setCurrentIndex(id);
        }

        // Verify that the requested track is valid before attempting to play it.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter must have an item at the index and the service must be known, or nothing is
        // sent.
        if ((playlistAdapter != null ? playlistAdapter.getItem(id) : null) != null
                && audioService != null) {
            // Use this playlist to play tracks on our service.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeOnPrepare(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.TRACK_INDEX", id);
            startService(playIntent);
            trackTitleView = null;          // So that it will be found in findViewById

            // Bind to the audio service if necessary
            if (!serviceBound) {
                // bindRequested is set so onStart does not bind again, and the return skips the UI
                // update because onServiceConnected performs it.
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setTrackTitle(String title) {
        // The status text is recorded before the view lookup, so comparisons with it work even
        // when the label is missing.
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    private String getSoundTypeName(int type) {
        int title;
        switch (type) {
            case 1:
                title = R.string.ringtone;
                break;

            case 2:
                title = R.string.notification_sound;
                break;

            case 4:
                title = R.string.alarm_sound;
                break;

            default:
                // Only types 1, 2 and 4 are named; callers pass only these values.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(title);
    }

    // Return the name for event logging.
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        // The manager is given an empty playlist template with name, modes and id through its
        // static setter, plus the resource arrays and file name in the intent; it saves after
        // expanding, and the PLAYLIST_EXPANDED broadcast ends the refresh progress.
        Intent intent = new Intent("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230657.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio230657_PlaylistManager.class);

        // Set the current playlist before starting the expand action
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio230657/playlist_9";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio230657_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio230657_track_files);
        intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio230657_track_titles);
        intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio230657_track_descriptions);
        intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio230657_track_types);
        intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use and rebinds it on later calls, then restores the scroll
     * position. Auto-play runs here only while the service is stopped, or is paused on a
     * different playlist. If the service is in any other state, the pending request is dropped
     * without playing.
     */
    private void refreshPlaylistView() {
        // Does nothing until onCreate has set up the list view.
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio230657));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The scroll position is restored after the adapter is set so the position refers to the
        // new rows.
        restoreListIndex();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean servicePlaylistMatches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistMatches)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayPending) {
                    return;
                }
                boolean servicePlaylistMatches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistMatches)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // A fixed file name, so every instance of this screen reads and writes the same stored
        // modes.
        return getSharedPreferences("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // loadRepeatMode supplies OFF when nothing is saved, so the playlist and service fallbacks
        // apply only when the preferences object is null.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // As with repeat, a missing preference yields SEQUENTIAL and the fallbacks apply only
        // without a preferences object.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode constant
        // name.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode constant
        // name.
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when no position was saved.
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            // Move to the saved list index.
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager == null) return;
        // Uses the first fully visible row; when none is fully visible, for example in a very
        // short view, position 0 is stored.
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION) position = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(PREF_LIST_INDEX, position);
                if (playlist != null) {
                    // The playback state and current track are stored alongside the scroll
                    // position when a playlist exists.
                    editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private boolean isPlaybackActive() {
        // The gate used by most UI and broadcast code: true only when the service is known and
        // plays a playlist matching ours.
        return (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // Before API 23 no special permission is needed to write system settings, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {           // Android API 23?
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        boolean telephony = false;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // Only PHONE_TYPE_NONE counts as no telephony; unknown types and a missing manager
            // count as having it.
            switch (telephonyManager.getPhoneType()) {
                case TelephonyManager.PHONE_TYPE_GSM:
                case TelephonyManager.PHONE_TYPE_CDMA:
                    telephony = true;
                    break;

                case TelephonyManager.PHONE_TYPE_NONE:
                    telephony = false;
                    break;

                default:
                    telephony = true;
                    break;
            }
        }
        else {
            telephony = true;
        }
        return telephony;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    //
    // Base class overrides (AndromoActivity)
    //

    @Override
    protected final void applyColors(int backgroundColor, int themeColor) {
        // -1 keeps the current background; the theme color is always applied.
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(this.backgroundColor);
        }
        applyThemeColor(themeColor);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem selectedItem = playlist.getItem(index);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                // Track info is offered only when the index holds an item.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is also hidden on devices without telephony.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected final boolean shouldShowAds() {
        return activityHelper.check(this, "none");
    }

    @Override
    public final void onItemClick(int id) {
        // Negative ids, such as an unbound row, are ignored.
        if (id < 0) return;
        playTrack(id);
        getEventName();
        getString(ACTIVITY_TITLE);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(ACTIVITY_TITLE);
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
        // 50 is the request code used when opening the write-settings screen; on success the
        // pending sound request is resumed, otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequest != -1 && permissionTrack != -1) {
                    checkStoragePermission(permissionRequest, permissionTrack);
                }
            }
            else {
                permissionRequest = -1;
                permissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the view id; prev and next act on the service only when it plays our
        // playlist.
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Hands our playlist to the service before playing, even if it was playing
                // another, and resumes at our current index or 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                // The service computes the track to resume from the index we pass.
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));
                playIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getString(ACTIVITY_TITLE);
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {
            // Without active playback only the local cursor moves, and the rows are redrawn to
            // show the new current track.
            if (isPlaybackActive()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(prevIntent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();     // Update the display
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlaybackActive()) {
                Intent nextIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();     // Update the display
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes based on the stored mode, with a toast naming
            // the new state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its own toast.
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index set in onCreateItemContextMenu. An id of -1 is passed
        // to the base class.
        int index = item.getItemId();
        if (index == -1) return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        // Only stores the item and shows the progress dialog; onPrepareDialog then starts the
        // fetch for it.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(index);
                if (selectedItem != null) {
                    gettingTrackInfoItem = selectedItem;
                    showDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
            }
            return true;
        }
        // Groups 1 to 3 each need the settings-write permission first and storage permission
        // after; request types 1, 2 and 3 later become sound types 1, 2 and 4.
        switch (groupId) {
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(1, index);
                    }
                    else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(2, index);
                    }
                    else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(3, index);
                    }
                    else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            case 4:
                if (shareContextMenuEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem playlistItem = this.playlist.getItem(index);
                        if (playlistItem != null) {
                            String nowPlaying = buildNowPlayingText(playlistItem);
                            // Falls back to the NowPlayingText prompt when the built text is
                            // empty.
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        NowPlayingText.getText(this, selectedIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 11:
                // Download the track and play it when done.
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(index);
                    if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.nextId.
                        // PendingIntents whose intents differ only in extras and share a request
                        // code would be merged into one.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = this.playlist;
                        String title = cacheItem.title;
                        // The play intent carries the track index, player type, playlist id,
                        // manager prefix, optional title and a pending load intent, and is wrapped
                        // in a PendingIntent for the cache service to fire after the download.
                        Intent playIntent = new Intent("com.landerel.instrumen.kacapi.suling.sunda.terbaru.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.TRACK_INDEX",
                                index);
                        playIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.PLAYER_TYPE",
                                0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio230657_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.TITLE",
                                    title);
                        }
                        Intent loadIntent = Audio230657_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILENAME);
                        playIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // A bound cache service is called directly; otherwise the download is
                            // requested by starting the service with the same uri and the autoplay
                            // intent.
                            if (cacheService != null) {
                                cacheService.download(cacheItem.uri, false, true, service);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.FROM_URI",
                                        cacheItem.uri);
                                downloadIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.AUTOPLAY_INTENT",
                                        service);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getString(ACTIVITY_TITLE);
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // Download the track.
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(index);
                    // Only cacheable items that are not live streams are downloaded; others are
                    // ignored silently.
                    if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.FROM_URI",
                                    cacheItem.uri);
                            intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                        else {
                            cacheService.queueDownload(cacheItem.uri);
                        }
                    }
                }
                break;

            case 13:
                // Cancel the download.
                if (playlist != null && cacheService != null) {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    AudioItem cacheItem = playlist.getItem(index);
                    if (cacheItem != null) {
                        cacheService.cancelDownload(cacheItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                // Groups 14 and 15 both play the track at the index.
                playTrack(index);
                getEventName();
                getString(ACTIVITY_TITLE);
                break;

            case 16:
                // Pause
                if (audioService != null && playlist != null &&
                        (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                    audioService.startPosition = 0;
                    audioService.setResumeOnPrepare(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case 17:
                // Stop
                if (audioService != null && playlist != null &&
                        (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                    audioService.startPosition = 0;
                    audioService.setResumeOnPrepare(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case 18:
                // Clear the track progress.
                if (audioService != null && playlist != null) {
                    boolean resetProgress = false;      // Have we reset any track progress?
                    // For the playing track the player is seeked to zero and its stored progress
                    // cleared; for other tracks only the stored progress is cleared, which needs
                    // the cache service.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setResumeOnPrepare(false);
                        audioService.seekTo(0);         // Set progress to zero
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        resetProgress = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(index), 0);
                        resetProgress = true;
                    }
                    if (resetProgress) {
                        // Refresh the adapter view.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Delete the cached file.
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(index);
                    if (cacheItem != null) {
                        // Without a bound cache service the delete is sent as a started-service
                        // request instead.
                        if (cacheService == null) {
                            Intent intent = new Intent("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.FROM_URI",
                                    cacheItem.uri);
                            startService(intent);
                        }
                        else {
                            cacheService.deleteCachedFile(cacheItem.uri);
                        }
                    }
                }
                break;

            default:
                // Unknown groups go to the base class, which decides the return value.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the base class sets the layout, so views can be looked up, and theme
        // colors are applied last after all controls exist.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Initialize the action bar.
        setActivityTitle(ACTIVITY_TITLE);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            // A null inflate result hides the stub so an empty panel takes no space.
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE); // Hide this if there's nothing to show.
            }
        }
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleImageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) shuffleImageView.setOnClickListener(this);
        ImageButton repeatImageView = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) repeatImageView.setOnClickListener(this);

        // Setup the RecyclerView for showing the playlist.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list view is used without a null check, so the layout must contain it.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);             // Vertical scrolling
        recyclerView.setLayoutManager(layoutManager);

        boolean fromNotification = false;

        // Restore saved instance state.
        boolean showTrackInfo;
        if (savedInstanceState != null) {
            // A pending fetch counts as a shown dialog for choosing the playlist load age.
            showTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            showTrackInfo = false;
        }

        // Get parameters.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play is armed only on a fresh start that did not come from a notification, so
        // rotation or returning from a notification does not restart playback.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // Initialize the playlist and the playlist view.
        if (!Audio230657_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio230657_track_types, R.array.Audio230657_track_files);
            if (playlistExpandable) {
                // We have expandable tracks, so try to load the playlist.
                needRefreshAction = true;
                long maxAge = 86400000L;        // By default, re-expand after a day.
                if (showingTrackInfo || showTrackInfo) {
                    // A restored info dialog asks for a max age of 0 instead of the usual day.
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            }
            else {
                // Non-expandable tracks are built synchronously from the resource arrays and shown
                // at once, with modes taken from preferences.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio230657/playlist_9";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this,
                        R.array.Audio230657_track_files,
                        R.array.Audio230657_track_titles,
                        R.array.Audio230657_track_descriptions,
                        R.array.Audio230657_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            // Only a fresh creation recomputes these flags; a recreation keeps the restored
            // values.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio230657_track_types, R.array.Audio230657_track_files);
            }
            if (Audio230657_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Initialize the volume control stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Setup the advertisement banner.
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, adContainer);

        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The display rotation at creation is recorded.
        if (d != null) lastRotation = d.getRotation();

        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Managed dialogs are built once here and refreshed by onPrepareDialog on each
                // show, so the view is kept in a field for that method.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Both OK and cancel clear the flag so a recreation does not show
                                // the dialog again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops a running task and removes the dialog so the next request
                // prepares a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancel any pending track info request.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced onto the bar with its icon, or removed when sharing is off.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and a deferred progress request
        // starts now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public void onDestroy() {
        // Cancel any pending track info request.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemSelected;
        switch (item.getItemId()) {
            // Always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemSelected = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding so restoreListIndex returns to it
                // after the new list arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getString(ACTIVITY_TITLE);
                itemSelected = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemSelected = true;
                    break;
                }
                itemSelected = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemSelected = true;
                    break;
                }
                itemSelected = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemSelected = true;
                    break;
                }
                itemSelected = false;
                break;

            case R.id.share:
                // Initialize with track information if it is available.
                String nowPlaying = "";
                // Service text is preferred, with a remote item's uri appended; without a service
                // track the local current item is described instead.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        // Append the stream URL.
                        if (nowPlaying.length() > 0) nowPlaying += " ";
                        nowPlaying += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Provide a prompt if no track information is available.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            NowPlayingText.getText(this, selectedIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                itemSelected = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                itemSelected = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemSelected = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                itemSelected = true;
                break;

            default:
                itemSelected = false;
                break;
        }
        // Items not handled here fall through to the base class.
        return itemSelected || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves scroll position, playback state and current track each time the screen leaves the
        // foreground.
        saveListState();
        retained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each section is shown only when its text is non-empty, and heading, rule and text
            // change visibility together.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the dialog lays out; scrolling
                            // earlier would be clamped to an empty height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
                return;
            }
        }
        else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // Chooses the fetch by item kind: live streams get a stream status task, assets a
            // local metadata task, and other items a remote task.
            final AudioItem trackItem = gettingTrackInfoItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    // A stream whose last status fetch failed is not queried again; its title is
                    // shown with empty info.
                    if (isNewHtml(trackItem.uri)) {
                        gettingTrackInfoItem = trackItem;
                        // The listener also records a stream whose status page failed in lastBadHtml.
                        DetailsListener listener = new Audio230657_MetadataResultListener(this, trackItem);
                        StreamStatusTask shoutcastTask = new StreamStatusTask(listener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{trackItem.uri});
                        return;
                    }
                    showTrackInfo(trackItem, TrackInfo.empty());
                    return;
                }
                gettingTrackInfoItem = trackItem;
                DetailsListener listener = new Audio230657_TrackDetailsListener(this, trackItem);
                // Assets are opened from the app's asset store; an IOException clears the fetch
                // fields and posts a runnable for this item instead of starting a task.
                if (trackItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = trackItem.uri;
                        String folder = playlist != null ? playlist.folder : "Audio230657/playlist_9";
                        // Asset paths are relative to the playlist folder: folder "music" and uri
                        // "a.mp3" give "music/a.mp3". A null or empty folder uses the uri alone. A
                        // dialog restored before the list is back uses the folder the screen gives
                        // its list.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio230657_TrackInfoUpdateRunnable(this, trackItem));
                        }
                        return;
                    }
                }
                // Everything not a live stream or asset is fetched from its uri in the background.
                RemoteInfoTask urlTask = new RemoteInfoTask(listener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{trackItem.uri});
                return;
            }
            // No item to query, for example when the dialog is restored without one. The dialog is
            // removed from a later message rather than inside its own prepare call, and a toast
            // says that no track info could be got.
            if (handler != null) {
                handler.post(new Audio230657_TrackInfoFailureRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set shuffle mode
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        // Set repeat mode
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Defaults to off and switches to the single or all item for the other modes.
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
                MenuItem repeatItem = repeatMenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Request codes 1 to 3 come from checkStoragePermission and map to sound types 1, 2 and 4
        // for the stored track; a denial does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrack, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrack, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrack, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the result, so a stale track is never used
        // later.
        permissionRequest = -1;
        permissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists, an EXPANDED status expands again and a SAVED status loads with
        // a day's max age; other statuses do nothing.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio230657_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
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
        // Marks that the instance is being kept across a configuration change; onPause clears it.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here must match those read in onCreate, including the LastBad7Html
        // spelling.
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read only while the info dialog is shown; otherwise no key is
        // written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Binds the player service with a START intent unless already bound or requested, binds
        // the cache service, registers the three receivers and then refreshes the panel.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.landerel.instrumen.kacapi.suling.sunda.terbaru.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes the return of bindService, so a failed bind leaves it false and the
            // next start tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // The filter lists the state, text, position, track and error broadcasts of the player
            // service with the default category.
            IntentFilter filter = new IntentFilter("com.landerel.instrumen.kacapi.suling.sunda.terbaru.broadcast.STATE_CHANGED");
            filter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.broadcast.POSITION_CHANGED");
            filter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.broadcast.TRACK_CHANGED");
            filter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.landerel.instrumen.kacapi.suling.sunda.terbaru.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230657.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230657.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230657.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230657.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Expandable playlists are saved on stop unless the manager is already saving.
        if (playlistExpandable && !Audio230657_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds when a bind was only requested as well, because the connection is registered
        // with bindService even before it connects.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Views are cleared so the next start finds them again, and the progress ticker stops
        // because seekBar is null.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.landerel.instrumen.kacapi.suling.sunda.terbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.landerel.instrumen.kacapi.suling.sunda.terbaru.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's broadcasts: a loaded or expanded playlist replaces ours, a failed load
     * triggers an expansion, and an expand error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230657.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Only update the service playlist if it isn't playing a different playlist.
                boolean updateService = !(audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));

                // Save the repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist updated = Audio230657_PlaylistManager.getCurrentPlaylist();
                if (updated != null) {
                    playlist = updated;
                    playlist.repeatMode = repeatMode;           // Update modes in loaded playlist
                    playlist.shuffleMode = shuffleMode;
                    // Sync first, then refreshPlaylistView, which may auto-play the new list.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saved again so the stored copy carries the current repeat and shuffle modes.
                    savePlaylist();                             // Save the playlist (with repeat and shuffle modes)

                    if (updateService) {
                        audioService.setPlaylist(playlist);     // Set service playlist
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    // Restarts the blink when the new list is the one paused in the service.
                    if (audioService != null && isPlaybackActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
                return;
            }
            if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Expand the playlist
                expandPlaylist();
                return;
            }
            if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230657.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same as a load, except there is no save here because the expand request asked
                // the manager to save afterwards, and the progress is hidden even when no playlist
                // came back.
                boolean updateService = !(audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));

                // Save the repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist updated = Audio230657_PlaylistManager.getCurrentPlaylist();
                if (updated != null) {
                    playlist = updated;
                    playlist.repeatMode = repeatMode;           // Update modes in loaded playlist
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);     // Set service playlist
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshProgress();
                return;
            }
            if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230657.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent.getStringExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant, since valueOf throws
                    // otherwise; only ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaybackActive()) return;            // Ignore broadcast if we didn't start the service
            if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.STATE");
                intent.getIntExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and name a PlaybackState constant, because
                // valueOf rejects null and unknown names.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState) {
                    // While preparing, the pause button shows, blinking stops and the position
                    // resets to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // The seek bar is looked up again here because onStop may have cleared it.
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // A real title is blanked on stop, but the no_track placeholder is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updatePlaybackUi also restarts the once-a-second progress ticker.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the playing marker follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Moves the seek bar and time label only when a seek bar is held.
                    int position = intent.getIntExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder; while stopped, a title other than the
                // placeholder is blanked instead of replaced.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.ERROR_MESSAGE");
                if (message != null) {
                    // An error message replaces the title; a missing message leaves it unchanged.
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the cached files and the player.
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, since doInBackground reads the playlist and services through
         * it.
         */
        Audio230657 activity;                               // parent activity

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean cacheUpdated = false;
            if (playlist != null && activity.cacheService != null) {
                AudioCacheService cache = activity.cacheService;
                // keep says whether cached files should stay flagged; autoDownload allows queued
                // items to start downloading.
                boolean keep = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                AudioService audio = activity.audioService;
                if (audio != null) {
                    boolean isCurrentList = playlist.matches(audio.getPlaylist());
                    // When our list is not the one playing, currentItem is the empty item so no
                    // row counts as the current track.
                    AudioItem currentItem = isCurrentList ? audio.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean matched = item.isSameAs(currentItem);
                            if (cache.hasItem(uri)) {
                                CacheItem cacheItem = cache.getCacheItem(uri);
                                // A flagged entry loses its flag when caching is off or its file
                                // is gone.
                                if (cacheItem.flagged) {
                                    if (!(keep && activity.cacheFileExists(cacheItem.fileName))) {
                                        cache.setItemFlag(uri, false);
                                        cacheUpdated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keep && activity.cacheFileExists(cacheItem.fileName)) {
                                        cache.setItemFlag(uri, true);
                                    }
                                    else {
                                        cache.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    cacheUpdated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        cache.queueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentList || !matched)) {
                                    cache.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    cacheUpdated = true;
                                }
                            }
                            // The current track's entry takes the live state: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isCurrentList && matched) {
                                if (audio.isPlaying()) {
                                    if (audio.isStreaming()) {
                                        cache.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        cache.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheUpdated = true;
                                }
                                else if (audio.isPaused()) {
                                    cache.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player service only the flag reconciliation runs; entries that
                    // need no change are skipped with continue.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cache.hasItem(uri)) {
                                CacheItem cacheItem = cache.getCacheItem(uri);
                                if (cacheItem.flagged) {
                                    if (keep && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cache.setItemFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keep && activity.cacheFileExists(cacheItem.fileName)) {
                                        cache.setItemFlag(uri, true);
                                    }
                                    else {
                                        cache.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheUpdated = true;
                            }
                        }
                    }
                }
            }
            // The boolean is autoboxed, and onPostExecute casts it back.
            return cacheUpdated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean cacheChanged = (Boolean) o;
            // Rows are redrawn only when the pass changed something and was not cancelled.
            if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
