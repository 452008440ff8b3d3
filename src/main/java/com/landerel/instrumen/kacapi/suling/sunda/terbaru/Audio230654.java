/*
 * Runs a playlist screen whose control bar (play, pause, previous, next, seek bar, shuffle and
 * repeat) drives a bound audio playback service. onStart binds to the audio service and to a cache
 * service and registers local broadcast receivers. The service's state, position, title and error
 * broadcasts then update the controls, while the playlist manager service's load and expand
 * results replace the list shown in the RecyclerView. When the service's list matches this
 * screen's list, both use the same Playlist object. Shuffle and repeat choices are stored in
 * shared preferences, and the stored values win over the list's and the service's own modes.
 * Long-press actions set a track as a sound after permission steps, share it, show track details
 * in a managed dialog filled by background tasks, or manage cached downloads; onStop undoes what
 * onStart bound and registered.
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
import android.text.format.DateUtils;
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

import com.landerel.instrumen.kacapi.suling.sunda.terbaru.Playlist.RepeatMode;
import com.landerel.instrumen.kacapi.suling.sunda.terbaru.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as the adapter's context-menu and
 * item-click callback, which is why the adapter is built with this activity passed in three times.
 */
public class Audio230654 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares one helper; here only shouldShowAds uses it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Set in onCreate. onStart registers the three receivers on it and onStop unregisters them, so
     * broadcasts reach them only while the screen is started.
     */
    private LocalBroadcastManager broadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int layoutColor;
    /**
     * Both colours start equal; applyColors(-1) at the end of onCreate replaces them from the
     * toolbar theme when the theme gives one.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private Playlist playlist;
    private boolean playlistIsExpandable;
    /**
     * Cancelled and cleared in onStop so a running sync stops at its next isCancelled check.
     */
    private PlaylistSyncTask syncTask;
    /**
     * Stays -1 in the shown code; the share action uses it only as the index passed to
     * NowPlayingText when there is no playlist.
     */
    int currentIndex = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none.
     * onServiceConnected and updatePlaylistView both consume it, and each resets it to -1, so it
     * plays at most once.
     */
    private int autoPlayTrack = -1;
    private Toast toast = null;
    /**
     * Item whose details dialog is being prepared. onContextItemSelected sets it before
     * showDialog(3). It is saved in onSaveInstanceState, so a recreated screen restarts the fetch.
     */
    AudioItem pendingInfoItem;
    /**
     * Background fetch for the details dialog. The progress dialog's cancel listener and onDestroy
     * cancel it, and showTrackInfo clears it once results arrive.
     */
    MetadataTask infoTask;
    /**
     * Stream url compared by isNewUrl. A live stream equal to it is not fetched again; its details
     * are shown with empty status. The value is saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * True while the details dialog (id 2) is meant to be open. The dialog's OK button and cancel
     * listener reset it, and onCreate reads it back so a pending details dialog forces a fresh
     * playlist load.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the details dialog. onSaveInstanceState reads it from the live ScrollView,
     * and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the details dialog's sections. They are kept in fields so onSaveInstanceState
     * can store them and a recreated dialog shows the same content; an empty or null value hides
     * its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceBound becomes true only in onServiceConnected. bindRequested marks a bindService call
     * already made, so onStart does not bind twice and onStop unbinds even before the connection
     * arrives.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    private ListAdapterHolder adapterHolder;
    /**
     * All start true. They gate the context-menu entries and their handlers, and showShareAction
     * decides whether the share action stays in the options menu.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * Created with the activity, so its runnables run on the thread that built the activity.
     * showTrackInfo and the details dialog post their UI updates through it.
     */
    private final Handler handler = new Handler();

    /**
     * Set in onCreate for a fresh launch that did not come from a notification. Once both a
     * playlist and the service are present, track 0 plays and the flag is cleared.
     */
    private boolean pendingPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Last text given to setTrackTitle. Several places compare it with the "no track" string to
     * decide whether a new title may overwrite it, and it is saved so a recreated screen shows the
     * same title.
     */
    private String statusText;
    /**
     * Sound-setting request waiting on a permission step: type 1 ringtone, 2 notification, 3
     * alarm, with the list index. The type doubles as the permission request code. -1 in both
     * fields means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Remembers a spinner start asked for before the options menu existed. onCreateOptionsMenu
     * replays it, and it is kept across recreation through the saved state.
     */
    private boolean startProgressWhenActionReady;
    /**
     * True only for an expandable playlist; without it onCreateOptionsMenu removes the refresh
     * item and refreshItem stays null.
     */
    private boolean needRefresh;
    private MenuItem refreshItem;

    /**
     * Views cached on first lookup. onStop clears seekBar and trackTitleView so the next use looks
     * them up again; playTrack also clears trackTitleView so updateControls rewrites the title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set from bindService's return value in onStart and cleared in onStop. audioCacheService is
     * null until the connection arrives, and code that uses it falls back to startService intents
     * or skips the step.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * If the menu item does not exist yet, the request is remembered in startProgressWhenActionReady and
     * carried out by onCreateOptionsMenu once the item has been found.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenActionReady = false;
        }
        else
            startProgressWhenActionReady = true;
    }

    /**
     * Collapses the refresh item when it exists and drops any deferred start, so a later
     * onCreateOptionsMenu will not restart the spinner.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

        startProgressWhenActionReady = false;
    }

    /**
     * Rebuilds the control bar from the service's current state. With no service, or with the
     * service playing a different list, the bar is reset to an idle state. Otherwise the seek
     * bar's range and progress come from the service's duration and position, where -1 means
     * unknown and shows "0:00".
     */
    private void updateControls()
    {
        // The field is reassigned on each call, so a layout without a seek bar ends the update
        // here and nothing else is touched.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if (audioService == null || !isPlayingThisPlaylist())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlaying(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            // The rows redraw against the idle state because this branch returns before the
            // adapter is otherwise notified.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();

            return;
        }

        seekBar.setEnabled(true);

        if (audioService.hasTrack())
        {
            seekBar.setMax(audioService.getDuration());

            // A title set by a broadcast, such as an error message, is kept. The service's
            // now-playing text replaces it only when no title view is cached yet or the
            // placeholder is showing.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                setTrackTitle(audioService.getNowPlayingText());

            int position = audioService.getPosition();
            if (position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            }
            else
            {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int duration = audioService.getDuration();
            // Example: a duration of 185 from the service is passed to TimeFormatter. A duration
            // of -1 shows "0:00" instead.
            setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

            // Starts the one-second progress loop. progressUpdater reposts itself only while the
            // service reports playing, so the loop ends on pause or stop.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
        else
            seekBar.setProgress(0);

        // The listener is replaced on every update. Only a user drag acts on it, and it seeks only
        // when the service plays this list; otherwise the time label follows the thumb without
        // moving playback.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar sb, int progress, boolean fromUser)
            {
                if (fromUser && audioService != null)
                {
                    if (isPlayingThisPlaylist())
                        audioService.seekTo(progress);

                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar sb)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar sb)
            {
            }
        });

        // The same call hides the play button only if the service also plays this list.
        setPlaying(audioService.isPlaying());
    }

    /**
     * Receives the bound audio service. It refreshes the controls, restarts blinking for a paused
     * track, reconciles the service's playlist with this screen's, then runs any pending autoplay.
     * bindRequested is left set here and cleared only in onStop.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder)
        {
            ServiceBinder binder = (ServiceBinder)iBinder;
            // The binder holds a reference to the service; the null checks that follow cover a
            // reference that yields null.
            audioService = (AudioService)binder.serviceRef.get();

            serviceBound = true;

            updateControls();

            if (audioService != null && isPlayingThisPlaylist())
            {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                        blinker.start();
                }
            }

            // Three cases. If the service has no list or an empty one, it takes this screen's
            // list. If its list matches, this screen adopts the service's object, so the current
            // index and playback state are shared. A different non-empty list is left alone, and
            // the controls then stay idle through isPlayingThisPlaylist.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    // Both branches reset the start position to 0 and turn off resume-on-prepare
                    // before any play request, so a new track starts at its beginning.
                    audioService.startPosition = 0;
                    audioService.setResumeOnPrepare(false);
                }
                else if (playlist.matches(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setResumeOnPrepare(false);

                    // The adapter is pointed at the adopted object so the rows show the service's
                    // current track and state.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // An explicit autoplay index wins over pendingPlay. Here the track plays whatever
                // the service's state, unlike in updatePlaylistView, and both requests are cleared
                // so a reconnect does not replay them.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlay = false;
                }
                else if (pendingPlay)
                {
                    playTrack(0);
                    pendingPlay = false;
                }
            }

            // The icons use the stored preferences first, so they show the user's last choice
            // rather than the service's list modes.
            updateShuffleIcon(currentShuffleMode());
            updateRepeatIcon(currentRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; the audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service. It first switches the service to "audio_cache.dat" and then
     * calls mergeAndDelete with this screen's own cache file name; the file is switched before the
     * merge.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();

            cacheBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio230654_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            // adapterHolder is cleared when the cache service goes away.
            adapterHolder = null;
        }
    };

    /**
     * On each tick, toggles the visibility of the current-time label so a paused track's time
     * blinks. It is started when the state becomes Paused, and stopBlinking stops it and forces
     * the label visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable ()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Visibility to apply on the next tick. The runnable reads it at run time, so it is set before
     * the first tick even though it is declared after the timer.
     */
    private boolean blinkVisible = false;

    /**
     * Puts the playlist in the manager's static slot before starting the SAVE request, so the
     * manager service saves that object under this screen's json file name.
     */
    private void requestSave()
    {
        Intent intent = new Intent("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230654.PlaylistManager.action.SAVE", null, this, Audio230654_PlaylistManager.class);

        intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.FILENAME", "Audio230654_playlist.json");

        Audio230654_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Does nothing while the time view has not been looked up; otherwise it stops the timer and
     * forces the label visible, so a blink never leaves it hidden.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the share text for an item. Example: title "Song", no album, artist "A", year "1999"
     * gives "Song (A, 1999)". A remote item then gets " " and its uri. An item without a title
     * uses its uri alone, or "" when the uri is also empty. A null item uses "". The result is
     * always wrapped in the listening_to format string.
     */
    private String buildListeningText(AudioItem item)
    {
        String nowListening = "";

        if (item != null)
        {
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            nowListening = title;

            if (nowListening != null && nowListening.length() > 0)
            {
                boolean gotAlbum = album != null && album.length() > 0;
                boolean gotArtist = artist != null && artist.length() > 0;
                boolean gotYear = year != null && year.length() > 0;

                if (gotAlbum || gotArtist || gotYear)
                {
                    nowListening += " (";

                    // The album leads when present, so title "T" with album "B" and year "2001"
                    // gives "T (B, 2001)". Without album and artist, only the year goes in the
                    // brackets.
                    if (gotAlbum)
                    {
                        nowListening += album;

                        if (gotArtist)
                            nowListening += ", " + artist;

                        if (gotYear)
                            nowListening += ", " + year;
                    }
                    else if (gotArtist)
                    {
                        nowListening += artist;

                        if (gotYear)
                            nowListening += ", " + year;
                    }
                    else if (gotYear)
                        nowListening += year;

                    nowListening += ")";
                }

                // The uri is appended only when the item has a title; the title-less branch
                // already uses the uri as the whole text.
                if (item.isRemote())
                {
                    if (nowListening.length() > 0)
                        nowListening += " ";

                    nowListening += item.uri;
                }
            }
            else
            {
                nowListening = item.uri;
                if (nowListening == null || nowListening.length() <= 0)
                    nowListening = "";
            }
        }

        return getString(R.string.listening_to, nowListening);
    }

    /**
     * Asks the manager service to load this screen's saved json playlist, passing the maximum age
     * in milliseconds. onCreate passes 0 when a details dialog is pending and one day otherwise,
     * and onRestart passes one day. The answer comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230654.PlaylistManager.action.LOAD", null, this, Audio230654_PlaylistManager.class);

        intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.FILENAME", "Audio230654_playlist.json");
        intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Moves the seek bar and time label to the service's position every 1000 ms while playing. The
     * loop ends when the service or seek bar is null, which onStop brings about by clearing
     * seekBar, or when the service stops playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
                return;

            if (seekBar != null)
            {
                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    // For a position of -1 the bar receives -1, which SeekBar clamps to its
                    // minimum, and the label shows "0:00".
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handles the audio service's local broadcasts. Every broadcast is ignored while the service
     * is not playing this screen's list, so another list's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.broadcast.STATE_CHANGED".equals(action))
            {
                // The state extra must be the name of a PlaybackState constant; valueOf throws on
                // null or on any other string.
                String state = intent.getStringExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.STATE");
                intent.getIntExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state))
                {
                    case Playing:
                        updateControls();
                        setPlaying(true);
                        stopBlinking();
                        break;

                    // The pause button is shown while the track is still being prepared, and the
                    // position is reset to 0, so the bar reads as starting.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        setPlaying(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // The seek bar is looked up again here because onStop and earlier resets
                        // can leave the field null.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");

                        setPlaying(false);
                        stopBlinking();

                        // An error or status text is replaced by an empty title, but the "no
                        // track" placeholder stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Paused:
                        setPlaying(false);

                        // A paused track shows a blinking time; Playing, Preparing and Stopped
                        // stop the blink.
                        if (blinker != null)
                            blinker.start();

                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so each row's play state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text shows the placeholder. A text arriving while the service is
                // stopped and a real title is showing blanks the title instead, which matches the
                // Stopped branch above.
                String nowPlaying = intent.getStringExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlaying = "";

                setTrackTitle(nowPlaying);
            }
            else if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.broadcast.ERROR".equals(action))
            {
                // The error message takes the title slot and stays there, because updateControls
                // overwrites only the placeholder.
                String error = intent.getStringExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.landerel.instrumen.kacapi.suling.sunda.terbaru.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.landerel.instrumen.kacapi.suling.sunda.terbaru.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Handles the playlist manager's replies. Loaded and expanded lists replace this screen's list
     * and are handed to the service. A list that could not be loaded triggers an expand from the
     * bundled resources, and expand errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230654.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                // Computed against the old list before the field is replaced: true when the
                // service has no list or its list matches the one shown so far.
                boolean matchingService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                repeatMode = currentRepeatMode();
                shuffleMode = currentShuffleMode();

                // The manager passes the list through its static slot; if nothing is there, the
                // reply changes nothing.
                Playlist loadedList = Audio230654_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null)
                {
                    playlist = loadedList;
                    // The current modes, with stored preferences first, are forced onto the loaded
                    // list, so a mode saved in the file cannot override the user's last choice.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updatePlaylistView();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());

                    // Writes the list back through the manager with the modes just applied.
                    requestSave();

                    if (matchingService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    // After a reload a paused track shows its blinking time again, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            }
            else if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230654.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                requestExpand();
            else if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230654.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as the loaded case, without the save, because requestExpand already
                // asked the manager to save after expanding. It ends by stopping the spinner
                // whether or not a list was delivered.
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                boolean matchingService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                repeatMode = currentRepeatMode();
                shuffleMode = currentShuffleMode();

                Playlist loadedList = Audio230654_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null)
                {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updatePlaylistView();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());

                    if (matchingService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230654.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                ;
            else if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230654.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING stops
                // the spinner; other errors leave it as it was.
                String status = intent.getStringExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Created and registered in onStart, then unregistered and cleared in onStop.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Hands a freshly loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist loadedList)
    {
        if (audioService == null || loadedList == null)
            return;

        // With no service list, the loaded list is simply handed over below.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            // Static reset on Playlist, done before the index lookups below.
            Playlist.clearUriIndex();

            // Index recovery runs only when the service's list is not the screen's current list. A
            // service list that also does not match the loaded list is left untouched, and the
            // method returns without handing anything over.
            if (!servicePlaylist.isEqualTo(playlist))
            {
                if (!servicePlaylist.matches(loadedList))
                    return;

                // The service list's index is trusted only if it still points at the item the
                // service is playing. Otherwise the playing item is searched in the loaded list,
                // by item first and then by uri. Example: index 2 holds "b.mp3" while the service
                // plays "c.mp3", found at position 5 of the loaded list, so the loaded list's
                // current index becomes 5.
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        index = loadedList.indexOf(currentItem);
                        if (index == -1)
                            index = loadedList.indexOfUri(currentItem.uri);
                    }
                    else
                        index = -1;
                }

                // An index of -1 or out of range leaves the loaded list's current index unchanged.
                if (loadedList.isValidIndex(index))
                    loadedList.setCurrentIndex(index);
            }

            // The loaded list takes the service's playback state, so the rows show the running
            // state at once.
            loadedList.playbackState = audioService.getPlaybackState();
        }

        audioService.setPlaylist(loadedList);
        // The start position is reset so the handover alone does not resume at an old offset.
        audioService.startPosition = 0;
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the file
     * path comes from the cache service.
     */
    private boolean cachedFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Result handler for the details fetch. It clears the task and pending item at once, then
     * posts the UI work to the handler, where it removes the progress dialog, fills the dialog
     * fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo metadata)
    {
        infoTask = null;
        pendingInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    String streamDescription;
                    // TrackInfo.empty() is compared by identity. Only real metadata adds the
                    // description and the stream status block.
                    if (metadata != null && metadata != TrackInfo.empty())
                    {
                        // With real metadata, a song title joins the item title after a blank
                        // line, e.g. "Radio", blank line, "Live Set". The status block then lists,
                        // one per line, online state, current and unique listeners, peak, maximum
                        // and bitrate.
                        String line = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + line + line + metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        streamDescription = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + line + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + line + getString(R.string.metadata_max_listeners, metadata.maxListeners) + line + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        streamDescription = "";
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = streamDescription;
                    // Artist, album and year are cleared on this path, so their sections are
                    // hidden when the dialog is prepared.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps whatever drawable is set. Every other mode resets
     * the shuffle drawable and uses the inactive tint. A missing button leaves the icon alone.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleImage = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleImage == null)
            return;

        switch (shuffleMode)
        {
            case SHUFFLE:
                shuffleImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            case SEQUENTIAL:
                shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies the mode to both the screen's list and the service's list. The service list is
     * reshuffled only when its order differs from this screen's list. When both fields hold the
     * same object, as after onServiceConnected adopts it, the first shuffle already made the
     * orders equal, so the list is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        // Stored under "PLAYLIST_MODE", which currentShuffleMode reads first; commit writes
        // synchronously before the toast is shown.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * ONE_TRACK gets the repeat-one drawable and the other modes the plain repeat drawable. Only
     * ONE_TRACK and ALL_TRACKS end with the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage == null)
            return;

        switch (repeatMode)
        {
            case ONE_TRACK:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            case OFF:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * The service receives the mode through its setter, while the screen's list has its field set
     * directly. The mode is stored under "REPEAT_MODE", which currentRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * A controls colour of -1 keeps the current control bar background.
     */
    @Override
    protected final void applyColors(int controlsColor, int themeColor)
    {
        if (controlsColor != -1)
        {
            layoutColor = controlsColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(layoutColor);
        }

        // The theme colour is passed on; -1 there means the colour is taken from the toolbar
        // theme.
        applyColors(themeColor);
    }

    /**
     * The same listener serves both buttons, so callers switch on the button value; the cancel
     * listener covers back and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause shows only when playing is requested and the service plays this list; otherwise play
     * shows. Both buttons are looked up on first use.
     */
    private void setPlaying(boolean isPlaying)
    {
        boolean isPlayingThisList = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlayingThisList)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlayingThisList)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False for a null url. While lastBadHtml is null, any non-null url counts as new.
     */
    private boolean isNewUrl(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Last step before setting a sound. The pending fields are recorded first because the
     * rationale dialog and onRequestPermissionsResult read them later. Passing the type as the
     * request code lets the permission result map 1, 2 or 3 back to ringtone, notification or
     * alarm.
     */
    private void requestStorageAndSet(final int type, int index)
    {
        pendingType = type;
        pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When Android asks for an explanation, the request is made only after OK. Cancel, the
            // negative button or dismissing the dialog drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio230654.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            }
            else
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
        }
        else
        {
            // With storage already granted, the sound is set at once and the pending fields are
            // cleared.
            switch (type)
            {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Shows the explanation before sending the user to the system write-settings screen for this
     * package. Result code 50 brings control back to onActivityResult, which rechecks the
     * permission and continues with the storage step using the pending fields.
     */
    private void requestWriteSettingsAndSet(final int type, int index)
    {
        pendingType = type;
        pendingIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.landerel.instrumen.kacapi.suling.sunda.terbaru"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * One Toast is created lazily and reused; each call sets its text and shows it again. Null or
     * empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Picks the active colour: a given colour is used as is, while -1 asks the toolbar theme. When
     * the theme attribute is missing, the previous active colour stays. The inactive colour is
     * derived from the active one through the same theme, or equals it without a theme.
     */
    private void applyColors(int themeColor)
    {
        if (themeColor == -1)
        {
            int toolbar_theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbar_theme != 0)
                activeColor = themeColor = ThemeUtils.getActiveColor(ThemeUtils.wrapTheme(this, toolbar_theme));
        }
        else
            activeColor = themeColor;

        inactiveColor = activeColor;
        int toolbar_theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbar_theme != 0)
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, toolbar_theme), activeColor);

        // Playback buttons and texts take the active colour. Shuffle and repeat start with the
        // inactive colour; updateShuffleIcon and updateRepeatIcon switch them to active for modes
        // that are on.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(activeColor);

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(activeColor);

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(activeColor);
    }

    /**
     * Checks, in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and for ringtones a telephony-capable device. Each failure shows a long toast and
     * stops. Otherwise SetRingtoneService gets the item, the list folder and the RingtoneManager
     * type.
     */
    private void setAsSound(int index, int type)
    {
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                // isPhoneDevice also answers true when no TelephonyManager is available, so only a
                // device reporting no phone type is refused.
                if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.SetRingtoneService.RINGTONE_TYPE", type);

                startService(intent);
            }
            else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * The list's current index is set before the list is handed over, so the service receives a
     * list already pointing at the track. The item comes from the adapter, and no adapter or no
     * item ends the call with only the index changed. Without a service nothing plays.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item == null)
            return;

        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeOnPrepare(false);

            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.TRACK_INDEX", index);

            startService(i);

            trackTitleView = null; /* will be re-created */

            // When not yet bound, binding with the play intent leads to onServiceConnected, which
            // runs updateControls; when bound, the controls are refreshed here.
            if (!serviceBound)
            {
                bindRequested = true;

                bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updateControls();
        }
    }

    /**
     * statusText is recorded even when no title view exists, so saved state and later comparisons
     * see the latest title.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Accepts only the three RingtoneManager types used by this screen; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        String typeName;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state.
    final class PlaylistSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute, since doInBackground and onPostExecute read the playlist,
         * services and list view through it.
         */
        Audio230654 activity;

        /**
         * Returns a Boolean telling whether any cache entry was changed; onPostExecute redraws the
         * list only then. The loops check isCancelled, so the cancel in onStop ends them early.
         */
        @Override
        protected final Object doInBackground(Object[] arg)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean itemsChanged = false;

            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // Read once per run, so a settings change takes effect on the next run.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // With the service present, each item's cache entry is checked against both
                    // the files on disk and the playback state.
                    boolean matchingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on another list, AudioItem.empty() is used so that no row
                    // counts as the current track.
                    AudioItem currentItem = matchingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String url = item.uri;
                        boolean sameTrack = item.isSameAs(currentItem);

                        if (activity.audioCacheService.hasItem(url))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                            // A flagged entry keeps its flag only while caching is enabled and its
                            // file exists. An unflagged DOWNLOADED entry becomes flagged when its
                            // file is present, or returns to NONE when it is not.
                            if (cacheItem.flagged)
                            {
                                if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName)))
                                {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    itemsChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
                                    activity.audioCacheService.setItemFlag(url, true);
                                else
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);

                                itemsChanged = true;
                            }

                            CacheItem.CacheState status = cacheItem.state;
                            // With auto-download on, QUEUED entries are queued again, except
                            // non-cacheable items and live streams. A PLAYING or STREAMING entry
                            // that is not the service's current track of this list becomes
                            // STOPPED.
                            if (queueEnabled && status == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isCacheable() && !item.type.isLiveStream())
                                    activity.audioCacheService.queueDownload(item.uri);
                            }
                            else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!matchingPlaylist || !sameTrack))
                            {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);

                                itemsChanged = true;
                            }
                        }

                        // The current track's entry mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED when paused. In any other state the item is
                        // skipped without marking a change.
                        if (matchingPlaylist && sameTrack)
                        {
                            CacheItem.CacheState status;
                            if (activity.audioService.isPlaying())
                                status = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            else if (activity.audioService.isPaused())
                                status = CacheItem.CacheState.PAUSED;
                            else
                                continue;

                            activity.audioCacheService.setItemStatus(url, status);

                            itemsChanged = true;
                        }
                    }
                }
                else
                {
                    // Without the service only the flag and file checks run; playback states are
                    // left as they are.
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String url = item.uri;

                        if (activity.audioCacheService.hasItem(url))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                            if (cacheItem.flagged)
                            {
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
                                    continue;

                                activity.audioCacheService.setItemFlag(url, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;

                                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
                                    activity.audioCacheService.setItemFlag(url, true);
                                else
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                            }

                            itemsChanged = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return itemsChanged;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The result is always the Boolean boxed by doInBackground. A cancelled task skips the
            // redraw.
            boolean itemsChanged = ((Boolean)result).booleanValue();

            if (!isCancelled() && itemsChanged && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Lowercases the activity type and adds a suffix, giving "audio_event".
     */
    private static String eventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to rebuild the list from the four resource arrays. The manager's static
     * slot first receives an empty list carrying this screen's name, modes and id. The request
     * asks for the result to be saved to the json file after expanding, and the spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING reply.
     */
    private void requestExpand()
    {
        Intent intent = new Intent("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230654.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio230654_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.name = "Audio230654/playlist_7";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        // The class name is also used as the id by the list built in onCreate, so lists from both
        // paths carry the same id.
        builder.id = this.getClass().getName();

        Playlist emptyPlaylist = builder.build();
        Audio230654_PlaylistManager.setCurrentPlaylist(emptyPlaylist);

        intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio230654_track_files);
        intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio230654_track_titles);
        intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio230654_track_descriptions);
        intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio230654_track_types);
        intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.FILENAME", "Audio230654_playlist.json");
        intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The adapter is created once and later only receives the new list. A pending autoplay is
     * carried out only when the service is stopped, or is paused on a different list. Either way
     * the request is consumed.
     */
    private void updatePlaylistView()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio230654));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scrolls back to the first row stored by saveListPosition once the adapter holds the new
        // list.
        restoreListPosition();

        if (playlist == null || audioService == null)
            return;

        if (autoPlayTrack >= 0)
        {
            boolean matchingPlaylist = playlist.matches(audioService.getPlaylist());

            // && binds tighter than ||. Autoplay therefore runs when the service is stopped, or
            // when it is paused on another list; a pause on this same list keeps its paused track.
            if (audioService.isStopped() || audioService.isPaused() && !matchingPlaylist)
                playTrack(autoPlayTrack);

            autoPlayTrack = -1;
            pendingPlay = false;
        }
        else if (pendingPlay)
        {
            boolean matchingPlaylist = playlist.matches(audioService.getPlaylist());

            if (audioService.isStopped() || audioService.isPaused() && !matchingPlaylist)
                playTrack(0);

            pendingPlay = false;
        }
    }

    /**
     * A named preferences file holding the repeat and shuffle modes. It is separate from the
     * per-activity file used by getPreferences for the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference comes first. The list's mode, then the service's, then OFF are used
     * only when no preferences object is available.
     */
    private RepeatMode currentRepeatMode()
    {
        RepeatMode mode = getSavedRepeatMode();

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = RepeatMode.OFF;
        }

        return mode;
    }

    private ShuffleMode currentShuffleMode()
    {
        ShuffleMode mode = getSavedShuffleMode();

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * A missing key yields OFF. A stored value must be a RepeatMode name, or valueOf throws.
     */
    private RepeatMode getSavedRepeatMode()
    {
        RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));

        return mode;
    }

    /**
     * A missing key yields SEQUENTIAL. A stored value must be a ShuffleMode name, or valueOf
     * throws.
     */
    private ShuffleMode getSavedShuffleMode()
    {
        ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));

        return mode;
    }

    /**
     * Gate used across the screen: broadcasts, controls and prev/next act on the service only when
     * its list matches this screen's list.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int firstVisible = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(firstVisible);
        }
    }

    /**
     * Stores the first fully visible row under "listIndex", using 0 when none is fully visible,
     * together with the list's playback state name and current index.
     */
    private void saveListPosition()
    {
        int firstVisible;

        if (layoutManager == null)
            return;

        firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisible == -1)
            firstVisible = 0;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", firstVisible);

                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * True only for Environment.MEDIA_MOUNTED, so storage mounted read-only counts as unavailable.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onClick(View button)
    {
        if (button != null)
        {
            int id = button.getId();

            // Play hands this screen's list to the service and plays its current index, or index 0
            // without a list. It does this even if the service was playing another list.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    i.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.PLAYER_TYPE", 0);

                    startService(i);

                    eventName();
                    getString(R.string.Audio230654_activity_title);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(i);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(i);
                }
            }
            else if (id == R.id.prev)
            {
                // Previous and next go to the service only when it plays this list. Otherwise only
                // the screen's list moves its selection and the rows redraw, without starting
                // playback.
                if (isPlayingThisPlaylist())
                {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                    startService(i);
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(i);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
                Playlist.ShuffleMode mode = currentShuffleMode();
                switch (mode)
                {
                    case SEQUENTIAL:
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        break;

                    case SHUFFLE:
                    default:
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        break;
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF, with a toast naming the
                // new mode.
                Playlist.RepeatMode repeat = currentRepeatMode();
                switch (repeat)
                {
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
     * The group id carries the action (6 details, 1 ringtone, 2 notification, 3 alarm, 4 share)
     * and the item id carries the track index; onContextItemSelected reads both back. An index
     * outside the list adds nothing. A null item gets a generic header and no details entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int id)
    {
        if (playlist == null)
            return;

        if (playlist.isValidIndex(id))
        {
            AudioItem item = playlist.getItem(id);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, id, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry appears only on devices with telephony, matching the check in
            // setAsSound.
            if (showRingtoneMenu && isPhoneDevice())
                menu.add(1, id, 0, R.string.audio_context_menu_ringtone);

            if (showNotificationMenu)
                menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);

            if (showAlarmMenu)
                menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);

            if (showShareMenu)
                menu.add(4, id, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected final boolean shouldShowAds()
    {
        return activityHelper.check(this, "none");
    }

    /**
     * Dispatches on the group id, using the item id as the track index. Handled groups return
     * true, including their early exits, and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem aItem)
    {
        int menuItemIndex = aItem.getItemId();

        if (menuItemIndex == -1)
            return super.onContextItemSelected(aItem);

        switch (aItem.getGroupId())
        {
            case 1:
                if (showRingtoneMenu)
                {
                    // Sound setting needs two permissions in order: system settings write access
                    // first, then storage. requestWriteSettingsAndSet continues into
                    // requestStorageAndSet through onActivityResult.
                    if (!canWriteSettings())
                        requestWriteSettingsAndSet(1, menuItemIndex);
                    else
                        requestStorageAndSet(1, menuItemIndex);
                }
                break;

            case 2:
                if (showNotificationMenu)
                {
                    if (!canWriteSettings())
                        requestWriteSettingsAndSet(2, menuItemIndex);
                    else
                        requestStorageAndSet(2, menuItemIndex);
                }
                break;

            case 3:
                if (showAlarmMenu)
                {
                    if (!canWriteSettings())
                        requestWriteSettingsAndSet(3, menuItemIndex);
                    else
                        requestStorageAndSet(3, menuItemIndex);
                }
                break;

            case 4:
                if (showShareMenu)
                {
                    Intent shareIntent = null;
                    AudioItem item = playlist != null ? playlist.getItem(menuItemIndex) : null;

                    if (playlist != null && item != null)
                    {
                        String nowListening = buildListeningText(item);
                        // The NowPlayingText fallback is used when the built text is empty.
                        if (nowListening.length() == 0)
                            nowListening = getString(R.string.listening_to, NowPlayingText.getText(this, menuItemIndex));

                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowListening);
                    }
                    else
                        Toast.makeText(this, playlist == null ? R.string.error_no_playlist : R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;

            case 6:
            {
                AudioItem item = playlist != null ? playlist.getItem(menuItemIndex) : null;

                if (item != null)
                {
                    // The fetch itself starts in onPrepareDialog for id 3, which reads
                    // pendingInfoItem; the item must be set before showDialog.
                    pendingInfoItem = item;
                    showDialog(3);
                }
                break;
            }

            case 11:
            {
                if (playlist == null)
                    return true;

                AudioItem item = playlist.getItem(menuItemIndex);

                if (item != null && item.isCacheable() && !item.type.isLiveStream())
                {
                    PendingIntent autoplayIntent = null;
                    Intent downloadIntent;
                    // Each PendingIntent gets a fresh request code from IdGenerator, so pending
                    // intents for different downloads are not matched as the same intent and
                    // replaced.
                    int requestCode = IdGenerator.nextId();
                    Playlist list = playlist;
                    String title = item.title;

                    // The play intent carries the track index, playlist id, manager prefix,
                    // optional title, and a pending load request for this screen's json file. It
                    // runs after the download finishes.
                    Intent i = new Intent("com.landerel.instrumen.kacapi.suling.sunda.terbaru.audio.action.PLAY", null, this, AudioService.class);
                    i.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.TRACK_INDEX", menuItemIndex);
                    i.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.PLAYER_TYPE", 0);

                    if (list != null)
                        i.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.PLAYLIST_ID", list.id);

                    i.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.PLAYLIST_MANAGER_PREFIX", Audio230654_PlaylistManager.getActionPrefix());

                    if (title != null && !title.isEmpty())
                        i.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.TITLE", title);

                    Intent loadIntent = Audio230654_PlaylistManager.createLoadIntent(this, "Audio230654_playlist.json");
                    i.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                    String playSource = item.uri;

                    autoplayIntent = PendingIntent.getService(this, requestCode, i, 0);
                    if (autoplayIntent != null)
                    {
                        // The bound cache service is used directly when available; otherwise a
                        // DOWNLOAD intent carrying the same autoplay PendingIntent starts the
                        // service.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(playSource, false, true, autoplayIntent);
                        }
                        else
                        {
                            downloadIntent = new Intent("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.FROM_URI", playSource);
                            downloadIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.AUTOPLAY_INTENT", autoplayIntent);

                            startService(downloadIntent);
                        }

                        eventName();
                        getString(R.string.Audio230654_activity_title);
                    }
                    else
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
                break;
            }

            case 12:
            {
                if (playlist == null)
                    return true;

                Intent downloadIntent;

                AudioItem item = playlist.getItem(menuItemIndex);

                // Downloads are queued only for cacheable items that are not live streams.
                if (item != null && item.isCacheable() && !item.type.isLiveStream())
                {
                    if (audioCacheService != null)
                        audioCacheService.queueDownload(item.uri);
                    else
                    {
                        downloadIntent = new Intent("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.AUTOPLAY", false);

                        startService(downloadIntent);
                    }
                }
                break;
            }

            case 13:
            {
                if (playlist == null || audioCacheService == null)
                    return true;

                AudioItem item = playlist.getItem(menuItemIndex);

                if (item != null)
                    audioCacheService.cancelDownload(item.uri);

                break;
            }

            case 14:
            case 15:
            {
                playTrack(menuItemIndex);

                eventName();
                getString(R.string.Audio230654_activity_title);
                break;
            }

            case 16:
            {
                if (audioService == null || playlist == null)
                    return true;

                // Pause and stop act only when the pressed row is the service's current track of
                // this same list.
                boolean sameTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex);

                if (sameTrack)
                {
                    audioService.startPosition = 0;
                    audioService.setResumeOnPrepare(false);

                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(i);
                }
                break;
            }

            case 17:
            {
                if (audioService == null || playlist == null)
                    return true;

                boolean sameTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex);

                if (sameTrack)
                {
                    audioService.startPosition = 0;
                    audioService.setResumeOnPrepare(false);

                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(i);
                }
                break;
            }

            case 18:
            {
                if (audioService == null || playlist == null)
                    return true;

                boolean updateList = false;

                // For the current track, playback seeks to 0 and the stored progress is cleared.
                // For other rows only the stored progress is reset, and only when the cache
                // service is bound.
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex))
                {
                    audioService.startPosition = 0;
                    audioService.setResumeOnPrepare(false);
                    audioService.seekTo(0);
                    updateList = true;

                    if (audioCacheService != null)
                        audioCacheService.setItemProgress(playlist.getUri(menuItemIndex), 0);
                }
                else if (audioCacheService != null)
                {
                    audioCacheService.setItemProgress(playlist.getUri(menuItemIndex), 0);
                    updateList = true;
                }

                if (updateList)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                break;
            }

            case 19:
            {
                if (playlist == null)
                    return true;

                Intent intent;

                AudioItem item = playlist.getItem(menuItemIndex);

                if (item != null)
                {
                    if (audioCacheService != null)
                        audioCacheService.deleteCachedFile(item.uri);
                    else
                    {
                        intent = new Intent("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.FROM_URI", item.uri);

                        startService(intent);
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(aItem);
        }

        return true;
    }

    @Override
    public final void onItemClick(int index)
    {
        // Negative indexes are ignored, so only a real row starts playback.
        if (index < 0)
            return;

        playTrack(index);

        eventName();
        getString(R.string.Audio230654_activity_title);
    }

    @Override
    public final String[] getActivityClasses()
    {
        // The list comes from the shared string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio230654_activity_title);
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
        // The banner goes into the content ad layout; onCreate shows it there too.
        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Checks the radio entries that match the current modes each time the menu opens, so they
     * follow changes made with the control bar buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null)
        {
            SubMenu menuGroup = shuffleMenu.getSubMenu();
            if (menuGroup != null)
            {
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                int shuffleModeId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem menuItem = menuGroup.findItem(shuffleModeId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null)
        {
            SubMenu menuGroup = repeatMenu.getSubMenu();
            if (menuGroup != null)
            {
                int repeatModeId = R.id.repeat_mode_off;

                switch (currentRepeatMode())
                {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;

                    default:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem menuItem = menuGroup.findItem(repeatModeId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is kept and pinned to the action bar with the share icon when
        // showShareAction is set; otherwise it is removed.
        if (showShareAction)
        {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null)
            {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareAction != null)
                {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept only for an expandable list. A spinner start deferred by
        // startRefreshAnimation is carried out here once the item is known.
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenActionReady)
                startRefreshAnimation();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // The share text comes from the service's now-playing text, plus the uri for a remote
            // item. Without a service track it is built from the screen's current item. An empty
            // result falls back to NowPlayingText for the current index.
            case R.id.share:
            {
                String nowListening = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        nowListening = getString(R.string.listening_to, title);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (nowListening.length() > 0)
                            nowListening += " ";

                        nowListening += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    nowListening = buildListeningText(playlist.getCurrentItem());

                if (nowListening.length() == 0)
                    nowListening = getString(R.string.listening_to, NowPlayingText.getText(this, playlist != null ? playlist.getCurrentIndex() : currentIndex));

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowListening);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(i);
                }
                handled = true;
                break;
            }

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first so updatePlaylistView can restore it after
                // the new list arrives.
                saveListPosition();
                requestExpand();
                eventName();
                getString(R.string.Audio230654_activity_title);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            // Repeat entries count as handled only when a list exists; otherwise the base class
            // also receives them.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Request codes 1 to 3 are the pendingType values passed to requestPermissions; the index
     * comes from pendingIndex. The pending request is cleared afterwards in every case, granted or
     * not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                // Back from the write-settings screen: with the permission now granted and a
                // request still pending, the storage step follows; otherwise the request is
                // dropped.
                if (canWriteSettings())
                {
                    if (pendingType != -1 && pendingIndex != -1)
                        requestStorageAndSet(pendingType, pendingIndex);
                }
                else
                {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        if (pendingInfoItem != null)
            state.putParcelable("GettingTrackInfo", pendingInfoItem);

        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view because the field is updated only
        // here.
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
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        state.putBoolean("NeedRefreshAction", needRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    private boolean canWriteSettings()
    {
        // Before Android M the permission is granted at install time, so true is returned without
        // asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    private boolean isPhoneDevice()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Managed dialogs: id 3 is the progress dialog shown while details load, and cancelling it
     * cancels the fetch. Id 2 is the details dialog, whose inflated view is kept in trackInfoView
     * for onPrepareDialog and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case 3:
                ProgressDialog pd = new ProgressDialog(this);

                dialog = pd;

                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;

            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                dialog = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        showingTrackInfo = false;
                    }
                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs before each showing of a managed dialog. For id 2 it fills the sections from the stored
     * fields. For id 3 it starts the background fetch for pendingInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                // A dialog that has already been dismissed, or has no view, is left as it is.
                if (!showingTrackInfo || trackInfoView == null)
                    return;

                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
                        textView.setText(getString(R.string.track_has_no_title));
                    else
                        textView.setText(trackInfoTitle);
                }

                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section shows its heading, rule and text when it has a value, and all three
                // are hidden otherwise. Artist, album and year, the stream block and the
                // description each follow this pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeader != null)
                        artistHeader.setVisibility(TextView.VISIBLE);

                    if (artistLine != null)
                        artistLine.setVisibility(TextView.VISIBLE);

                    if (artist != null)
                    {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(TextView.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeader != null)
                        artistHeader.setVisibility(TextView.GONE);

                    if (artistLine != null)
                        artistLine.setVisibility(TextView.GONE);

                    if (artist != null)
                        artist.setVisibility(TextView.GONE);
                }

                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeader != null)
                        albumHeader.setVisibility(TextView.VISIBLE);

                    if (albumLine != null)
                        albumLine.setVisibility(TextView.VISIBLE);

                    if (album != null)
                    {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(TextView.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeader != null)
                        albumHeader.setVisibility(TextView.GONE);

                    if (albumLine != null)
                        albumLine.setVisibility(TextView.GONE);

                    if (album != null)
                        album.setVisibility(TextView.GONE);
                }

                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeader != null)
                        yearHeader.setVisibility(TextView.VISIBLE);

                    if (yearLine != null)
                        yearLine.setVisibility(TextView.VISIBLE);

                    if (year != null)
                    {
                        year.setText(trackInfoYear);
                        year.setVisibility(TextView.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeader != null)
                        yearHeader.setVisibility(TextView.GONE);

                    if (yearLine != null)
                        yearLine.setVisibility(TextView.GONE);

                    if (year != null)
                        year.setVisibility(TextView.GONE);
                }

                View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeader != null)
                        shoutcastHeader.setVisibility(TextView.VISIBLE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(TextView.VISIBLE);

                    if (shoutcast != null)
                    {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(TextView.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeader != null)
                        shoutcastHeader.setVisibility(TextView.GONE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(TextView.GONE);

                    if (shoutcast != null)
                        shoutcast.setVisibility(TextView.GONE);
                }

                View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeader != null)
                        descriptionHeader.setVisibility(TextView.VISIBLE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(TextView.VISIBLE);

                    if (description != null)
                    {
                        description.setText(trackInfoDescription);
                        description.setVisibility(TextView.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // Scrolling is posted so it runs after the dialog's layout, when the
                            // ScrollView can reach the saved offset.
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
                    if (descriptionHeader != null)
                        descriptionHeader.setVisibility(TextView.GONE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(TextView.GONE);

                    if (description != null)
                        description.setVisibility(TextView.GONE);
                }
                break;

            case 3:
                if (pendingInfoItem != null)
                {
                    if (pendingInfoItem.type.isLiveStream())
                    {
                        // A live stream whose url was already recorded as bad shows its details at
                        // once with empty metadata instead of starting another fetch.
                        if (!isNewUrl(pendingInfoItem.uri))
                            showTrackInfo(pendingInfoItem, TrackInfo.empty());
                        else
                        {
                            final AudioItem item = pendingInfoItem;
                            // The listener also records a stream whose status page failed in
                            // lastBadHtml, so it is not fetched again.
                            DetailsListener listener = new Audio230654_MetadataResultListener(this, item);
                            pendingInfoItem = item;
                            infoTask = new StreamStatusTask(listener);
                            infoTask.execute(new String[] { item.uri });
                        }
                    }
                    else
                    {
                        final AudioItem item = pendingInfoItem;
                        pendingInfoItem = item;
                        // The listener fills artist, album and year from the track's tags.
                        DetailsListener listener = new Audio230654_TrackDetailsListener(this, item);

                        if (item.isAsset())
                        {
                            // Asset tracks are read through an AssetFileDescriptor; openFd throws
                            // IOException for a missing asset. The failure clears the task and
                            // posts the update runnable instead.
                            infoTask = new AssetMetadataTask(listener);

                            try
                            {
                                String filename = item.uri;

                                // Asset paths are relative to the playlist folder, e.g. folder
                                // "music" and url "a.mp3" give "music/a.mp3". An empty or null
                                // folder uses the url as is. A dialog restored before the list is
                                // back uses the folder the screen gives its list.
                                String folder = playlist != null ? playlist.folder : "Audio230654/playlist_7";
                                if (folder != null && !folder.equals(""))
                                    filename = folder + "/" + item.uri;

                                AssetFileDescriptor fd = getAssets().openFd(filename);

                                infoTask.execute(new AssetFileDescriptor[] { fd });
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();

                                infoTask = null;
                                pendingInfoItem = null;

                                if (handler != null)
                                    handler.post(new Audio230654_TrackInfoUpdateRunnable(this, item));
                            }
                        }
                        else
                        {
                            // Remote tracks are fetched by url.
                            infoTask = new RemoteInfoTask(listener);
                            infoTask.execute(new String[] { item.uri });
                        }
                    }
                }
                else if (handler != null)
                {
                    // Without an item to fetch, for example after a restore without one, the
                    // failure runnable is posted.
                    handler.post(new Audio230654_TrackInfoFailureRunnable(this));
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists are refreshed. A list recorded as EXPANDED is rebuilt, a SAVED
        // list is reloaded if at most a day old, and any other status does nothing.
        if (playlistIsExpandable)
        {
            AdManager.reset();
            PlaylistStatus status = Audio230654_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                requestExpand();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change in progress; onPause clears it again.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Stores the scroll position each time the screen leaves the foreground.
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Binds the audio service with a START intent, unless bound or already requested, and binds
     * the cache service. The three receivers are registered only while their fields are null, so a
     * repeated onStart does not register twice. updateControls first shows the idle bar until the
     * service connects.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            Intent intent = new Intent("com.landerel.instrumen.kacapi.suling.sunda.terbaru.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.PLAYER_TYPE", 0);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound like the audio service; onStop unbinds it.
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.landerel.instrumen.kacapi.suling.sunda.terbaru.broadcast.STATE_CHANGED");
            filter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.broadcast.POSITION_CHANGED");
            filter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.broadcast.TRACK_CHANGED");
            filter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.landerel.instrumen.kacapi.suling.sunda.terbaru.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230654.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230654.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230654.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230654.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230654.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        updateControls();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable list is saved when the screen stops, unless the manager is already saving.
        if (playlistIsExpandable && !Audio230654_PlaylistManager.isSaving(this))
            requestSave();

        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinds even if the connection has not arrived yet, since bindRequested marks a bind
        // call already made.
        if (serviceBound || bindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            // The reference is dropped so code reached before the next onStart uses the
            // startService fallbacks.
            audioCacheService = null;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        // This also clears startProgressWhenActionReady, so a deferred spinner request does not survive a
        // stop.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy()
    {
        // A running details fetch is cancelled so its result does not reach a destroyed screen.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Sets up the controls and list. It restores dialog and title state from the saved state,
     * reads autoplay extras, then loads or builds the playlist, unless the manager is already
     * loading one. It ends by applying the theme colours.
     */
    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio230654_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated controls keep the id from their own layout; a null inflate
            // result hides the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);

        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setOnClickListener(this);

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list has a fixed size, so its own dimensions do not depend on its content.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoPending = false;

        if (savedState != null)
        {
            trackInfoPending = savedState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem)savedState.getParcelable("GettingTrackInfo");
            // A pending fetch counts as a pending dialog too, so the playlist below is loaded with
            // a maximum age of 0.
            if (pendingInfoItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");

            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

            statusText = savedState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenActionReady = savedState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay of track 0 is requested only on a fresh start that did not come from a
        // notification.
        pendingPlay = savedState == null && !fromNotification;

        if (!Audio230654_PlaylistManager.isLoading(Audio230654.this))
        {
            // With the manager idle: an expandable list is loaded from the saved json file and
            // gets the refresh action. A fixed list is built here from the four resource arrays,
            // with the current modes and the class name as id, and shown at once.
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio230654_track_types, R.array.Audio230654_track_files);

            if (playlistIsExpandable)
            {
                needRefresh = true;

                loadPlaylist(showingTrackInfo || trackInfoPending ? 0L : DateUtils.DAY_IN_MILLIS);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.name = "Audio230654/playlist_7";
                builder = builder.fromResources(this, R.array.Audio230654_track_files, R.array.Audio230654_track_titles, R.array.Audio230654_track_descriptions, R.array.Audio230654_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = currentRepeatMode();
                builder.id = this.getClass().getName();

                playlist = builder.build();

                updatePlaylistView();
            }
        }
        else
        {
            // While the manager is still loading, the flags are recomputed only on a fresh start,
            // since a restored start already read them back. The spinner starts if an expand is
            // running.
            if (savedState == null)
            {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio230654_track_types, R.array.Audio230654_track_files);
                needRefresh = playlistIsExpandable;
            }

            if (Audio230654_PlaylistManager.isExpanding(Audio230654.this))
                startRefreshAnimation();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Runs last so the inflated controls exist when they are tinted.
        applyColors(-1);
    }
    /**
     * Display rotation read in onCreate, or -1 when no display is available.
     */
    private int displayRotation = -1;
}
