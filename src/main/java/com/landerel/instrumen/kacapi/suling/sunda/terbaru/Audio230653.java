/*
 * Shows a playlist of audio tracks with a control bar, driving a bound playback service, a bound
 * cache service and a playlist manager service through intents and local broadcasts. onCreate
 * builds the playlist straight from resource arrays or asks the manager to load or expand it, and
 * PlaylistManagerReceiver installs the result, passes it to the service through
 * syncServicePlaylist and refreshes the list. onStart binds both services and registers three
 * local receivers, and onStop undoes each step. Playback commands go to the service with
 * startService, and AudioServiceReceiver turns its state broadcasts back into buttons, seek bar
 * and title. Row context menus set ringtones through a chain of permission steps, share tracks,
 * fetch track info through dialogs 3 and 2, and manage cached downloads; shuffle and repeat modes
 * are kept in shared preferences and copied to both playlists.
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

import java.io.File;
import java.io.IOException;

public class Audio230653 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Keys under which onSaveInstanceState stores the track-info dialog fields, the refresh flags
     * and the status text; onCreate reads the same keys back, so renaming one on only one side
     * loses that value across a rotation.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Extra naming the JSON file the playlist manager loads, saves or expands into; requestLoad,
     * requestSave and expandPlaylist all send the same file name with it.
     */
    private static final String FILENAME_EXTRA = "com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.FILENAME";
    /**
     * Extra carrying the playlist position to play; playTrack, the play button and the
     * download-then-play PendingIntent each send it to the service.
     */
    private static final String TRACK_INDEX_EXTRA = "com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.TRACK_INDEX";

    private static final String PLAYER_TYPE_EXTRA = "com.landerel.instrumen.kacapi.suling.sunda.terbaru" + ".extra.PLAYER_TYPE";
    private static final String PLAYLIST_ID_EXTRA = "com.landerel.instrumen.kacapi.suling.sunda.terbaru" + ".extra.PLAYLIST_ID";
    private static final String PLAYLIST_MANAGER_PREFIX_EXTRA = "com.landerel.instrumen.kacapi.suling.sunda.terbaru" + ".extra.PLAYLIST_MANAGER_PREFIX";

    /**
     * Launch extra read in onCreate into autoPlayTrack; when it is absent the value is -1, meaning
     * no particular track was asked for.
     */
    private static final String AUTOPLAY_EXTRA = "AutoPlayTrack";

    private static boolean initialized = true;
    /**
     * Shared by every instance of this screen; shouldShowAds asks it whether ads apply here.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
    /**
     * Passed to NowPlayingText.getText when a share message could not be built from the service or
     * the playlist; this class never assigns it after this initial -1.
     */
    int selectedIndex = -1;
    /**
     * Ringtone request code (1 ringtone, 2 notification, 3 alarm) and playlist index kept while a
     * permission dialog or the system write-settings screen is open; -1 in both means nothing is
     * pending, and the permission callbacks reset them once they have acted.
     */
    private int pendingRequest = -1;
    private int pendingTrack = -1;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text passed to setTrackTitle. updateControls and AudioServiceReceiver compare it with
     * the no_track string to decide whether to replace or blank the title, and it is saved under
     * STATUS_TEXT_KEY so the title survives rotation.
     */
    private String statusText;
    private Toast toast = null;
    /**
     * Tint for the play, pause, skip buttons, time labels and active mode icons; applyTheme
     * replaces this initial value when the toolbar theme or applyColors supplies one.
     */
    private int accentColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state; applyTheme derives it
     * from accentColor through the toolbar theme.
     */
    private int indicatorColor = -536870913;
    private AudioService audioService;
    /**
     * Becomes true only in onServiceConnected, while bindRequested marks a bindService call
     * already issued; together they keep onStart and playTrack from binding twice and let onStop
     * unbind even when the connection has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches checked both when building a row's context menu and again when its
     * selection is handled.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    /**
     * Content view of track-info dialog 2, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Flipped on each blinker tick so the current-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkOn = false;
    private int controlsColor;
    /**
     * Handler on the looper of the thread that creates the activity; showTrackInfo and the
     * track-info failure paths post their UI work through it.
     */
    private final Handler handler = new Handler();
    /**
     * The list this screen shows. It is replaced by the manager's playlist on load or expand, or
     * by the service's own instance when the two match on connect; many methods treat null as not
     * loaded yet and show a toast or do nothing.
     */
    private Playlist playlist;
    /**
     * Display rotation captured once in onCreate.
     */
    private int lastRotation = -1;
    /**
     * autoPlayFirst asks to start at index 0 on a fresh launch that did not come from the
     * notification, and autoPlayTrack names a specific index from the launch intent; refreshList
     * or onServiceConnected, whichever first sees both a playlist and a service, consumes them.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrack = -1;
    /**
     * True when the resource arrays hold entries that the playlist manager has to expand; the
     * playlist then comes from the manager, is saved in onStop and is re-synced in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set while the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * Remembers a refresh that started before the options menu existed, so onCreateOptionsMenu can
     * start the progress action once refreshItem is found; saved across rotation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether the refresh item stays in the options menu; onCreateOptionsMenu removes it
     * when this is false.
     */
    private boolean needRefresh;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is saved as a Parcelable
     * so the fetch restarts after rotation, and cleared when the result arrives, the fetch fails
     * or the dialog is cancelled.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Cancelled and dropped in onStop so it stops touching the playlist once the screen is hidden.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set in cacheConnection.onServiceConnected; cacheBound holds the bindService result so
     * onStart retries a failed bind and onStop unbinds only a real binding.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Text shown by track-info dialog 2. showTrackInfo fills these, onPrepareDialog hides each
     * section whose string is null or empty, and all of them are saved across rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment dialog 2 is filled until its OK or cancel; it makes a reloaded playlist
     * use a zero maximum age in onCreate and controls whether the dialog's scroll offset is saved.
     */
    boolean showingTrackInfo;

    /**
     * The running info fetch; cancelling progress dialog 3 or destroying the activity cancels it.
     */
    MetadataTask metadataTask;
    /**
     * Read by isNewHtml to skip refetching a live stream's status. Declared volatile, so a write
     * from any thread is seen by the next check.
     */
    volatile String lastBadHtml;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ListAdapterHolder listHolder;

    /**
     * Views cached on first lookup; onStop drops seekBar and titleView and playTrack drops
     * titleView, so the next update looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Refresh menu item whose action view is expanded to show progress; null before the menu is
     * built or after the item was removed.
     */
    private MenuItem refreshItem;

    /**
     * Lower-cases the activity type and appends "_event", giving "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view. When the menu is not
     * built yet the request is stored in startProgressWhenActionReady and replayed by
     * onCreateOptionsMenu.
     */
    private void startRefresh() {
        startProgressWhenActionReady = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Collapses the progress action and clears any stored request, so a later onCreateOptionsMenu
     * does not restart it.
     */
    private void stopRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
     * to the JSON file. Before the request an empty playlist with the current name, shuffle and
     * repeat modes and this class name as id is set as the manager's current playlist. Progress
     * shows until PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an ERROR_EXPANDING status and
     * calls stopRefresh.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230653.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio230653_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Audio230653/playlist_6";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        // The class name becomes the playlist id; onCreate sets the same id on the playlist it
        // builds directly, so both paths give lists with one identity.
        playlistBuilder.id = getClass().getName();
        Playlist emptyPlaylist = playlistBuilder.build();
        Audio230653_PlaylistManager.setCurrentPlaylist(emptyPlaylist);
        serviceIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio230653_track_files);
        serviceIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio230653_track_titles);
        serviceIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio230653_track_descriptions);
        serviceIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio230653_track_types);
        serviceIntent.putExtra(FILENAME_EXTRA, "Audio230653_playlist.json");
        serviceIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        // The request is sent before startRefresh, and an expansion already running after a
        // rotation is picked up in onCreate through isExpanding.
        startService(serviceIntent);
        startRefresh();
    }

    /**
     * Starts one index: marks it current in this playlist, hands the playlist to the service from
     * position 0 and sends the service's play action with the index. Nothing is sent when the
     * adapter has no item there or no service is connected. If not yet bound a bind is issued and
     * onServiceConnected redraws the controls; otherwise updateControls runs at once.
     */
    private void playTrack(int index) {
        Playlist list = playlist;
        if (list != null) {
            list.setCurrentIndex(index);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null) {
            item = (AudioItem) playlistAdapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeOnPrepare(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(TRACK_INDEX_EXTRA, index);
            startService(intent);
            // Dropping the cached view makes setTrackTitle look it up again and makes
            // updateControls take the new title from the service instead of keeping the old one.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Installs the playlist in the adapter, creating the adapter on the first call, restores the
     * saved scroll position and then runs any pending auto-play. Auto-play only starts a track
     * when the service is stopped, or paused on a different playlist, so coming back to the screen
     * does not interrupt what is playing.
     */
    private void refreshList() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio230653));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            // Scroll is restored after the adapter has the new rows, so the stored position points
            // into the current list.
            restoreScroll();

            if (playlist != null && audioService != null) {
                // The requested track wins over autoPlayFirst, and it is cleared even when the
                // service was busy and nothing started.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    // For example, a service paused on this same playlist keeps its place, while
                    // one paused on another screen's list is switched to this one.
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayFirst) {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // With neither request pending the method ends here, leaving autoPlayFirst as
                    // it was.
                    return;
                }
                // Either request is now spent; a later connect or refresh will not start playback
                // again.
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Preference file holding REPEAT_MODE and PLAYLIST_MODE, separate from the activity-private
     * preferences that hold the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Scrolls to the row saved by saveScroll, or to row 0 when nothing was saved.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row in the activity-private preferences, plus the playlist's
     * playback state name and current index when a playlist exists. Called from onPause and before
     * a manual refresh, which replaces the list.
     */
    private void saveScroll() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list, and is stored as 0 so
            // restoreScroll never gets a negative position.
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the activity
                    // carries on pausing.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Publishes this playlist as the manager's current playlist through a static setter and asks
     * the manager to write it to the JSON file; only the file name travels in the intent.
     */
    private void requestSave() {
        Intent serviceIntent = new Intent("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230653.PlaylistManager.action.SAVE",
                                          null, this, Audio230653_PlaylistManager.class);
        serviceIntent.putExtra(FILENAME_EXTRA, "Audio230653_playlist.json");
        Audio230653_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Asks the manager to load the JSON file, allowing it to be at most maxAgeMillis old; onCreate
     * passes 0 or one day and onRestart one day. The answer comes back as PLAYLIST_LOADED, or
     * PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist instead.
     */
    private void requestLoad(long maxAgeMillis) {
        Intent serviceIntent = new Intent("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230653.PlaylistManager.action.LOAD",
                                          null, this, Audio230653_PlaylistManager.class);
        serviceIntent.putExtra(FILENAME_EXTRA, "Audio230653_playlist.json");
        serviceIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS",
                               maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * Compares the external storage state with MEDIA_MOUNTED; setAsRingtone refuses to run
     * otherwise.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Sends one item to SetRingtoneService together with the playlist folder and ringtone type,
     * after checking in order that external storage is mounted, a playlist exists, the index is
     * valid, the item is not a live stream and, for the ringtone type only, that the device has
     * telephony. Each failed check shows a long toast instead.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        Context context = this;
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(context,
                                       getString(R.string.unable_to_set_live_stream,
                                                 getTypeLabel(ringtoneType)),
                                       Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent serviceIntent = new Intent(context, SetRingtoneService.class);
                        serviceIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.SetRingtoneService.AUDIO_ITEM",
                                               item);
                        serviceIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.SetRingtoneService.AUDIO_FOLDER",
                                               playlist.folder);
                        serviceIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.SetRingtoneService.RINGTONE_TYPE",
                                               ringtoneType);
                        startService(serviceIntent);
                    } else {
                        Toast.makeText(context,
                                       R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(context,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(context,
                           getString(R.string.unable_to_set_no_external_storage,
                                   getTypeLabel(ringtoneType)),
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label for the toast texts; any other value throws
     * IllegalArgumentException, so callers pass only the three constants.
     */
    private String getTypeLabel(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * Reuses one Toast and only changes its text, so repeated shuffle or repeat taps update one
     * message instead of creating new toasts; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    public final void setupAds() {
        super.setupAds();
        // The banner goes into contentAdLayout after the base setup; onCreate places it there too.
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio230653_activity_title);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final boolean shouldShowAds() {
        return helper.check(this, "none");
    }

    /**
     * A color of -1 keeps the current background of the control bar; the text color is handed to
     * applyTheme, where -1 likewise means use the toolbar theme.
     */
    @Override
    protected final void applyColors(int color, int textColor) {
        if (color != -1) {
            controlsColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsColor);
            }
        }
        applyTheme(textColor);
    }

    /**
     * Works out accentColor from the given color, or from the toolbar theme's active color when
     * given -1, and indicatorColor as the theme's inactive variant of it, then tints the controls.
     * Buttons and time labels take the accent, the shuffle and repeat indicators the indicator
     * color, which updateShuffleIcon and updateRepeatIcon later switch per mode.
     */
    private void applyTheme(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // Without a toolbar theme attribute (0) accentColor keeps its previous value.
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getActiveColor(ThemeUtils.wrapTheme(this, toolbarTheme));
            }
        } else {
            accentColor = textColor;
        }
        indicatorColor = accentColor;
        int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        // Without a toolbar theme the indicators simply use the accent color.
        if (theme != 0) {
            indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, theme), accentColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Looks the label up only on first use; the blinker and stopBlinking depend on this same
     * cached view.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Records the text in statusText even when the view cannot be found, so later no_track checks
     * see what was meant to show.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Polls the service position once a second while it plays, moving the seek bar and the
     * current-time label. It reschedules itself only while isPlaying is true, so it stops on pause
     * or stop and is restarted from updateControls; a position of -1 shows as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored; any other tap
     * plays that row.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        getString(R.string.Audio230653_activity_title);
    }

    /**
     * Builds a row's menu using group ids as the action codes that onContextItemSelected switches
     * on: 6 track info, 1 ringtone, 2 notification, 3 alarm and 4 share, with the row position as
     * every item's id. Track info appears only for an existing item and the ringtone entry only on
     * devices with telephony; an invalid position or missing playlist gives an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Resolves the repeat mode from preferences, then the activity playlist, then the service,
     * then OFF. loadRepeatPref already supplies OFF when nothing is stored, so the later fallbacks
     * apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatPref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: preferences, playlist, service, then SEQUENTIAL, with the
     * fallbacks reached only when there are no preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShufflePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not the name of a RepeatMode
     * constant.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ?
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * The shuffle mode is stored under the PLAYLIST_MODE key, not a key named after shuffle;
     * setShuffleMode writes the same key.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ?
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Shows the repeat state on the indicator: OFF uses the plain icon in indicatorColor,
     * ONE_TRACK the repeat-one icon in accentColor and ALL_TRACKS the plain icon in accentColor;
     * the final SRC_IN filter below sets the color for all three.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatImage.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    repeatImage.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and to this playlist, redraws the icon and stores the mode
     * under REPEAT_MODE so getRepeatMode returns it from now on. Menu selections pass a null
     * message and get no toast; button taps pass one.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL draws the shuffle icon in indicatorColor; SHUFFLE keeps the current drawable and
     * only tints it accentColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleImage.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the shuffle mode on this playlist and on the service's playlist, shuffling each when
     * the mode is SHUFFLE, then redraws the icon and stores the mode under PLAYLIST_MODE. Turning
     * shuffle off only changes the mode field; the lists keep their current order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service holds the same object as this screen, it was shuffled just
                // above and hasSameOrder is true, so it is not shuffled a second time; a separate
                // list with a different order gets its own shuffle.
                boolean sameAsActivity = playlist != null && servicePlaylist.hasSameOrder(playlist);
                if (!sameAsActivity) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * True only when a service is bound and it is playing a playlist that matches this activity's
     * list.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Stops the blink timer and leaves the current-time label visible, since the timer may have
     * stopped on an invisible tick; nothing happens when the label was never looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows exactly one of play and pause: pause only when the caller reports playing and the
     * service holds this playlist, so playback of another screen's list still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingPlaylist = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds the control bar from the service. When the service plays this playlist with a track
     * loaded it sets range, title and times and restarts progress polling; without a track it only
     * zeroes the bar. In every other case the bar is disabled, times read 0:00, the title becomes
     * no_track, blinking stops and the rows redraw.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar range is the service duration, so progress values are in the
                    // same units as getPosition and seekTo.
                    seekBar.setMax(audioService.getDuration());
                    String status = statusText;
                    // The title comes from the service only when the view was dropped (by onStop
                    // or playTrack) or shows nothing or no_track, so an error message set by a
                    // receiver stays visible.
                    if (titleView == null ||
                            (status == null ||
                             status.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    // A duration of -1 shows as 0:00.
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Polling is restarted here because progressRunnable stops rescheduling
                        // itself whenever playback is not running.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call; only one listener is ever attached to the
                // bar.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
                        // Programmatic progress changes from polling and broadcasts arrive here
                        // with fromUser false and are ignored; user drags seek only while this
                        // playlist is the one playing, though the time label follows the drag
                        // either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); back or a touch outside goes to the cancel listener.
     */
    private void showConfirm(String message,
                             final DialogInterface.OnClickListener clickListener,
                             final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        alertDialogBuilder.create().show();
    }

    /**
     * Builds the text "title (artist, album, year)" leaving out empty parts and appends the URI
     * for remote items; without a title the URI alone is used. For example title "Song", no
     * artist, album "Hits" and year "1999" on a local item gives "Song (Hits, 1999)". The result
     * is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String trackTitle = item.title;
            boolean hasTitle = trackTitle != null && trackTitle.length() > 0;

            if (hasTitle) {
                String artistName = item.artist;
                String albumName = item.album;
                String year = item.year;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasAlbum = albumName != null && albumName.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasMetadata = hasArtist || hasAlbum || hasYear;

                description = trackTitle;
                if (hasMetadata) {
                    description += " (";
                    if (hasArtist) {
                        description += artistName;
                        if (hasAlbum) {
                            description += ", " + albumName;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += albumName;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }

                if (item.isRemote()) {
                    String url = item.uri;
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += url;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Links the screen to the playback service and reconciles the two playlists once the binding
     * arrives.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName component, IBinder iBinder) {
            // The binder exposes the service through a reference, and the cast assumes it is the
            // AudioService bound in onStart or playTrack.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            updateControls();
            // A paused service that plays this playlist starts the blinking time label right away.
            if (blinker != null && audioService != null && isPlayingPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                blinker.start();
            }
            if (playlist != null) {
                final AudioService service = audioService;
                if (service != null) {
                    Playlist servicePlaylist = service.getPlaylist();
                    // An empty service takes this playlist and starts from position 0 without
                    // resuming.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setResumeOnPrepare(false);
                    } else {
                        // A service holding a matching list becomes the source: the screen and
                        // adapter switch to the service's instance so both share one current index
                        // and state. A service playing an unrelated list is left untouched.
                        if (playlist.matches(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setResumeOnPrepare(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    // Pending auto-play runs here when refreshList ran before the service existed;
                    // unlike refreshList this path does not check whether the service is already
                    // playing.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    } else if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
            }

            // Runs last because getShuffleMode and getRepeatMode may fall back to the service that
            // just connected.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            serviceBound = false;
        }
    };

    /**
     * Redraws both indicators from the resolved modes, which come from preferences whenever they
     * exist.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    // Hands the new playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Prepares the shared comparison state before isEqualTo and matches run
                // below.
                Playlist.clearUriIndex();
                // When the service already holds a list equal to the screen's current one, it is
                // replaced as is, without moving any index.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playing a list that does not match the new one is left alone and
                    // does not receive it.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Prefers the service's own current index; if it is -1 or points at a
                    // different item than the one really playing, the playing item is looked up in
                    // the new list, first as an item and then by URI. For example service index 4
                    // whose item is not the playing one, found at 7 in the new list, makes 7
                    // current.
                    int track = servicePlaylist.getCurrentIndex();
                    if (track == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(track),
                                    audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            track = newPlaylist.indexOf(audioItem);
                            if (track == -1) {
                                track = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            track = -1;
                        }
                    }
                    // A lookup that found nothing (-1) leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(track)) {
                        newPlaylist.setCurrentIndex(track);
                    }
                }
                // The new list takes the service's playback state, so it reports the same state
                // the service is in.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached also when the service had no playlist at all, which then simply receives the
            // new list.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service gives for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * A missing TelephonyManager counts as telephony present, so only a device that reports
     * PHONE_TYPE_NONE is treated as unable to take a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telMgr == null ||
                telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * From API 23 writing system settings needs a grant the user gives in system settings, checked
     * through Settings.System.canWrite; before that the manifest permission is enough and this
     * returns true.
     */
    private boolean canWriteSettings() {
        boolean ok;
        if (Build.VERSION.SDK_INT >= 23) {
            ok = Settings.System.canWrite(this);
        } else {
            ok = true;
        }
        return ok;
    }

    /**
     * Second step of the ringtone chain, after the write-settings check: ensures
     * WRITE_EXTERNAL_STORAGE, then calls setAsRingtone with the type for requestCode 1, 2 or 3.
     * The request and index are stored first because the permission answer arrives later in
     * onRequestPermissionsResult; when the system asks for a rationale, a confirm dialog explains
     * first and requests only on OK.
     */
    private void setRingtoneWithPermission(int requestCode, int menuItemIndex) {
        pendingRequest = requestCode;
        pendingTrack = menuItemIndex;
        int permissionCheck = ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirm(getString(R.string.file_save_permission_request),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialogInterface, int i) {
                                    switch (i) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // pendingRequest was set to requestCode above, so the
                                            // answer comes back under the same 1 to 3 code.
                                            ActivityCompat.requestPermissions(
                                                    Audio230653.this,
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    pendingRequest);
                                            break;
                                        // Any button other than OK drops the pending request.
                                        default:
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            pendingRequest = -1;
                                            pendingTrack = -1;
                                            break;
                                    }
                                }
                            },
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(DialogInterface dialogInterface) {
                                    pendingRequest = -1;
                                    pendingTrack = -1;
                                }
                            });
            } else {
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  requestCode);
            }
        } else {
            // Permission already held: the ringtone is set at once and nothing stays pending.
            switch (requestCode) {
                case 1:
                    setAsRingtone(menuItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(menuItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(menuItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequest = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Finishes a deferred ringtone set when storage permission was granted; an empty result array,
     * which the system returns for an interrupted request, counts as denied. Pending state is
     * cleared whatever the outcome, including after codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequest = -1;
        pendingTrack = -1;
    }

    /**
     * First step when this app may not write system settings: stores the request and index, and on
     * OK opens the system write-settings screen for this package with request code 50.
     * onActivityResult then rechecks canWriteSettings and continues at setRingtoneWithPermission.
     */
    private void requestWriteSettings(int requestCode, int menuItemIndex) {
        pendingRequest = requestCode;
        pendingTrack = menuItemIndex;
        showConfirm(getString(R.string.write_settings_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int i) {
                            switch (i) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    Intent intent = new Intent(
                                            Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    intent.setData(Uri.parse(
                                            "package:com.landerel.instrumen.kacapi.suling.sunda.terbaru"));
                                    startActivityForResult(intent, 50);
                                    break;
                                default:
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequest = -1;
                                    pendingTrack = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            pendingRequest = -1;
                            pendingTrack = -1;
                        }
                    });
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // do nothing
            } else if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.SetRingtoneService.ERROR".equals(action)) {
                // do nothing
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the controls, wires click listeners, restores track-info and refresh state, then
     * obtains the playlist in one of three ways: wait for a load that is already running, request
     * a load when the resources need expanding, or build the list straight from the resource
     * arrays and show it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio230653_activity_title);

        // The controls layout replaces the music_controls stub; setInflatedId(NO_ID) leaves the
        // inflated root with the id its own layout gives it.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Used without a null check, so audio_main must contain the recycler view; many later
        // methods call getAdapter on it directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when the info dialog was open or a fetch was running before rotation; it makes the
        // load below accept only a file of age 0.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (gettingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            startProgressWhenActionReady =
                    savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // The title view gets its old text right away, so the status message survives rotation
            // before any service update.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_EXTRA, -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play from the first track happens only on a fresh launch; a rotation or a launch
        // with the fromNotification flag keeps whatever is playing.
        autoPlayFirst = savedInstanceState == null && !fromNotification;

        // When the manager is already loading, no second request is sent and this instance relies
        // on the manager's broadcast to fill the list.
        if (!Audio230653_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                                            R.array.Audio230653_track_types,
                                            R.array.Audio230653_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // For example no dialog and no fetch gives days 1 and a maximum age of 86,400,000
                // ms, while an open info dialog gives 0 ms.
                int days = showingTrackInfo || trackInfoPending ? 0 : 1;
                long millis = DateUtils.DAY_IN_MILLIS * days;
                requestLoad(millis);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Audio230653/playlist_6";
                playlistBuilder = playlistBuilder.fromResources(
                        this,
                        R.array.Audio230653_track_files,
                        R.array.Audio230653_track_titles,
                        R.array.Audio230653_track_descriptions,
                        R.array.Audio230653_track_types);
                playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.id = getClass().getName();
                playlist = playlistBuilder.build();
                refreshList();
            }
        } else {
            // After a rotation both flags came back from the bundle, so they are recomputed only
            // on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                                R.array.Audio230653_track_types,
                                                R.array.Audio230653_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion still in progress resumes the refresh indicator, or stores the request
            // until the menu exists.
            if (Audio230653_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Colors come from the toolbar theme until applyColors supplies explicit ones.
        applyTheme(-1);
    }

    /**
     * Binds the playback service with a START action and player type 0, binds the cache service,
     * registers the three local receivers and redraws the controls. Each step is guarded by its
     * flag or by its receiver being null, so it is done once per start, and onStop reverses every
     * step.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.landerel.instrumen.kacapi.suling.sunda.terbaru.audio.action.START",
                                       null, this, AudioService.class);
            intent.putExtra(PLAYER_TYPE_EXTRA, 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound the same way, so cacheConnection sets cacheService.
        if (!cacheBound) {
            // The bindService result is kept, so a bind that fails is tried again on the next
            // onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.landerel.instrumen.kacapi.suling.sunda.terbaru.broadcast.STATE_CHANGED");
            filter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.broadcast.POSITION_CHANGED");
            filter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.broadcast.TRACK_CHANGED");
            filter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.landerel.instrumen.kacapi.suling.sunda.terbaru.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230653.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230653.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230653.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230653.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // With no service connected this shows the idle bar (0:00, no_track); onServiceConnected
        // redraws it once the binding arrives.
        updateControls();
    }

    /**
     * Coming back from the background re-syncs an expandable playlist from the status the manager
     * last recorded: EXPANDED rebuilds it, SAVED reloads the file if it is less than a day old,
     * and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio230653_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Routes control-bar taps. Play and pause go to the service as intents; previous and next go
     * to the service only while it plays this playlist, otherwise they move this list's current
     * index and redraw the rows. Shuffle toggles between two modes and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this playlist to the service first, so tapping play here
                    // moves the service off another screen's list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playCommand = new Intent(
                            audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // Without a playlist index 0 is sent.
                    int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                    playCommand.putExtra(TRACK_INDEX_EXTRA, currentTrack);
                    playCommand.putExtra(PLAYER_TYPE_EXTRA, 0);
                    startService(playCommand);
                    eventName();
                    getString(R.string.Audio230653_activity_title);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseCommand = new Intent(audioService.getPauseAction(),
                                                     null, this, audioService.getClass());
                    startService(pauseCommand);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopCommand = new Intent(audioService.getStopAction(),
                                                    null, this, audioService.getClass());
                    startService(stopCommand);
                }
            } else if (id == R.id.prev) {
                    if (isPlayingPlaylist()) {
                        Intent prevCommand = new Intent(audioService.getPreviousAction(),
                                                        null, this, audioService.getClass());
                        startService(prevCommand);
                    } else {
                        // Moving the index without the service only changes which row is current;
                        // nothing starts playing.
                        Playlist list = playlist;
                        if (list != null) {
                            list.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this,
                                           R.string.error_no_playlist,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
            } else if (id == R.id.next) {
                    if (isPlayingPlaylist()) {
                        Intent nextCommand = new Intent(audioService.getNextAction(),
                                                        null, this, audioService.getClass());
                        startService(nextCommand);
                    } else {
                        Playlist list = playlist;
                        if (list != null) {
                            // The advance is marked MANUAL, the same as a user pressing next,
                            // rather than the end of a track.
                            list.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this,
                                           R.string.error_no_playlist,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
            } else if (id == R.id.indicator_shuffle) {
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    // Any mode other than SEQUENTIAL counts as on, so the tap turns it off.
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                       getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                       getString(R.string.audio_shuffle_is_off));
                    }
            } else if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // For example OFF becomes ONE_TRACK with the repeating_current_song toast, and
                    // ALL_TRACKS wraps back to OFF.
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                          getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                          getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                          getString(R.string.repeat_is_off));
                            break;
                    }
            }
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * with what the service plays. Flagged items whose file is gone, or all flagged items when
     * caching is off, lose the flag; DOWNLOADED items become flagged or drop to NONE. Items marked
     * playing or streaming that are not current become STOPPED, and the current item takes
     * PLAYING, STREAMING or PAUSED; the result tells onPostExecute whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose fields the task reads from its worker thread; it has to be set before
         * execute.
         */
        Audio230653 owner;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean updateAdapter = false;
            // Needs both a playlist and a bound cache service; otherwise it reports no change.
            if (owner.playlist != null && owner.cacheService != null) {
                boolean prefCache = CacheSettings.isCacheEnabled();
                boolean prefQueue = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean matchesPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    // When the service plays another list, an empty item is used so isSameAs
                    // matches no row.
                    AudioItem currentItem = matchesPlaylist ?
                            owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();
                    for (int i = 0; i < size; i++) {
                        // Cancellation is checked once per item so the cancel in onStop ends the
                        // loop quickly.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (owner.cacheService.hasItem(key)) {
                                CacheItem cachedItem = owner.cacheService.getCacheItem(key);
                                // With caching disabled a flagged item always loses its flag,
                                // whether or not its file is still present.
                                if (cachedItem.flagged) {
                                    boolean isDownloaded;
                                    if (!prefCache) {
                                        isDownloaded = false;
                                    } else {
                                        isDownloaded = owner.isCachedFilePresent(cachedItem.fileName);
                                    }
                                    if (!isDownloaded) {
                                        owner.cacheService.setItemFlag(key, false);
                                        updateAdapter = true;
                                    }
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isAutoCached;
                                    if (!prefCache) {
                                        isAutoCached = false;
                                    } else {
                                        isAutoCached = owner.isCachedFilePresent(cachedItem.fileName);
                                    }
                                    if (isAutoCached) {
                                        owner.cacheService.setItemFlag(key, true);
                                    } else {
                                        owner.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    updateAdapter = true;
                                }

                                CacheItem.CacheState state = cachedItem.state;
                                // A queued record is queued again only when auto-download is on
                                // and the item is cacheable and not a live stream.
                                if (prefQueue && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        owner.cacheService.queueDownload(item.uri);
                                    }
                                } else {
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        // A record still marked as playing or streaming that is
                                        // not the service's current item is set to STOPPED.
                                        if (!matchesPlaylist || !isCurrentItem) {
                                            owner.cacheService.setItemStatus(key,
                                                    CacheItem.CacheState.STOPPED);
                                            updateAdapter = true;
                                        }
                                    }
                                }
                            }

                            // The current item's record follows the live service state; a stopped
                            // service leaves the record as it is.
                            if (matchesPlaylist && isCurrentItem) {
                                CacheItem.CacheState state;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                    owner.cacheService.setItemStatus(key, state);
                                    updateAdapter = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    updateAdapter = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; playing states are left
                    // untouched.
                    int size = owner.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (owner.cacheService.hasItem(key)) {
                                CacheItem cachedItem = owner.cacheService.getCacheItem(key);
                                if (cachedItem.flagged) {
                                    boolean isDownloaded;
                                    if (!prefCache) {
                                        isDownloaded = false;
                                    } else {
                                        isDownloaded = owner.isCachedFilePresent(cachedItem.fileName);
                                    }
                                    if (!isDownloaded) {
                                        owner.cacheService.setItemFlag(key, false);
                                        updateAdapter = true;
                                    }
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isAutoCached;
                                    if (!prefCache) {
                                        isAutoCached = false;
                                    } else {
                                        isAutoCached = owner.isCachedFilePresent(cachedItem.fileName);
                                    }
                                    if (isAutoCached) {
                                        owner.cacheService.setItemFlag(key, true);
                                    } else {
                                        owner.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    updateAdapter = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.cacheService;
            }

            return updateAdapter;
        }

        @Override
        protected final void onCancelled() {
            // do nothing
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only when some record changed and the task was not cancelled in the
            // meantime.
            boolean updateAdapter = (Boolean) result;
            if (isCancelled() || !updateAdapter) {
                return;
            }

            if (owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True for any non-null string that differs from the value kept in lastBadHtml. A null
     * lastBadHtml makes every non-null string new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Final step of the info fetch: clears the task markers at once, then on the handler's thread
     * closes progress dialog 3 and fills the dialog 2 fields. Real stream metadata gives a title
     * with the song line under it and a status block of online state, listeners, peak, maximum and
     * bitrate; anything else shows only the item's title. Artist, album and year are always
     * cleared and the scroll returns to the top.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo metadata) {
        metadataTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String status;
                    // TrackInfo.empty() is compared by reference as the "no data" value. Only
                    // real metadata produces the status lines.
                    if (metadata != null && metadata != TrackInfo.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        boolean hasSongTitle = metadata.getSongTitle().length() > 0;
                        // For example title "Radio" and song "Tune" give "Radio", two line
                        // separators, then "Tune"; an empty song title keeps just "Radio".
                        trackInfoTitle = hasSongTitle ? item.title + lineSep + lineSep +
                                metadata.getSongTitle() : item.title;
                        // A non-zero online flag reads as online.
                        String mediaStatus = getString(metadata.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        // The status block lists, one per line, online state, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate.
                        status = mediaStatus +
                                lineSep +
                                getString(R.string.metadata_current_listeners,
                                          metadata.currentListeners,
                                          metadata.uniqueListeners) +
                                lineSep +
                                getString(R.string.metadata_peak_listeners,
                                          metadata.peakListeners) +
                                lineSep +
                                getString(R.string.metadata_max_listeners,
                                          metadata.maxListeners) +
                                lineSep +
                                getString(R.string.metadata_bitrate,
                                          metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        status = "";
                    }
                    trackInfoShoutcast = status;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) calls onPrepareDialog, which reads these fields, so they are
                    // all set before it.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Puts the playlist folder in front when there is one. For example, folder "sounds" and uri
     * "a.mp3" give "sounds/a.mp3". A null or empty folder returns the uri unchanged. Without a
     * playlist, as for a dialog restored before the list is back, the folder is the one the screen
     * gives its list.
     */
    private String createSdCardUrl(AudioItem audioItem) {
        String url = audioItem.uri;
        String folder = playlist != null ? playlist.folder : "Audio230653/playlist_6";
        if (folder != null && !"".equals(folder)) {
            url = folder + "/" + url;
        }
        return url;
    }

    /**
     * Request 50 is the return from the write-settings screen opened by requestWriteSettings. When
     * the grant was given and a ringtone request is still pending, the chain continues with the
     * storage permission step; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequest != -1 &&
                        pendingTrack != -1) {
                    setRingtoneWithPermission(pendingRequest, pendingTrack);
                }
            } else {
                pendingRequest = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED both adopt the manager's current
     * playlist, reapply the stored shuffle and repeat modes, sync the service and refresh the
     * list; LOADED also saves the list back and redraws the controls, while EXPANDED ends the
     * refresh progress. NOT_LOADED falls back to expanding, and ERROR ends progress only for
     * ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230653.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: the service counts as matching when it
                // has no list or holds this screen's previous list, and then gets the new one
                // directly below.
                boolean matchingService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist current = Audio230653_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    // The modes stored in preferences override whatever the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    requestSave();
                    if (matchingService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    // A paused service on this list starts the time label blinking again after the
                    // controls are rebuilt.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230653.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean matchingService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist current = Audio230653_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (matchingService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefresh();
            } else if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230653.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230653.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException if the status text is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache task,
     * unbinds both services, unregisters the receivers, drops cached views and collapses the
     * refresh progress. Unbinding when only bindRequested is set covers a bind whose connection
     * has not arrived yet.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio230653_PlaylistManager.isSaving(this)) {
            requestSave();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these makes updateControls look the views up again and take the title from the
        // service on the next start.
        titleView = null;
        seekBar = null;

        stopRefresh();
    }

    /**
     * Refresh saves the scroll position first because expanding replaces the list. Repeat entries
     * act only when a playlist exists; shuffle entries always act but leave handled false, so the
     * base class sees them too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveScroll();
                expandPlaylist();
                eventName();
                getString(R.string.Audio230653_activity_title);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                                                   null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this,
                               R.string.no_current_track,
                               Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The share text prefers the service's now-playing text plus a remote URI; without a
            // service track it describes the playlist's current item; with neither it falls back
            // to NowPlayingText for selectedIndex.
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String audioTitle = audioService.getNowPlayingText();
                    if (audioTitle != null && audioTitle.length() > 0 &&
                            !audioTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to,
                                audioTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            String url = audioItem.uri;
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += url;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        message = describeTrack(audioItem);
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, NowPlayingText.getText(this, selectedIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entry that matches the resolved shuffle and repeat modes; the repeat
     * entry defaults to off for any mode not listed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem subMenuItem = shuffleSubMenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subMenuItem = repeatSubMenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Keeps the share action always visible with its icon when showShareAction is set, otherwise
     * removes it. The refresh item stays only when needRefresh is set; finding it here also
     * replays a refresh that started before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Dispatches on the group id set when the menu was built, with the item id carrying the row
     * index. Items with id -1 and unknown groups go to the base class. Groups 1 to 3 start the
     * ringtone chain, 4 shares, 6 fetches track info, and 11 to 19 act on the row's cache record
     * and playback.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int option = item.getItemId();
        if (option == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent;

        switch (item.getGroupId()) {
            case 1: {
                if (showRingtoneOption) {
                    // When system settings are writable the storage step runs at once; otherwise
                    // the write-settings screen is requested and the step resumes in
                    // onActivityResult.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, option);
                    } else {
                        requestWriteSettings(1, option);
                    }
                }
            }
            break;

            case 2: {
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, option);
                    } else {
                        requestWriteSettings(2, option);
                    }
                }
            }
            break;

            case 3: {
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, option);
                    } else {
                        requestWriteSettings(3, option);
                    }
                }
            }
            break;

            case 4: {
                if (showShareOption) {
                    String message = "";
                    if (playlist != null) {
                        // The row index from the item id is looked up in the current playlist, so
                        // a list replaced while the menu was open may give a different item.
                        AudioItem audioItem = playlist.getItem(option);
                        if (audioItem != null) {
                            message = describeTrack(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, NowPlayingText.getText(this, selectedIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            intent = null;
                            Toast.makeText(this,
                                           R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    } else {
                        intent = null;
                        Toast.makeText(this,
                                       R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            }
            break;

            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(option);
                    if (audioItem != null) {
                        // Set before showDialog(3) because onPrepareDialog for dialog 3 reads it
                        // to start the fetch.
                        gettingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
            }
            break;

            // Download then play: a PendingIntent that plays this index in the service, carrying
            // the playlist id, the manager's action prefix, the title and a second PendingIntent
            // that reloads the playlist file, is handed to the cache service to fire after the
            // download. Without a bound cache service the same request goes out as a DOWNLOAD
            // intent with AUTOPLAY true.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(option);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes keep each PendingIntent distinct; PendingIntents
                        // that differ only in extras would otherwise resolve to the same one.
                        int pendingIntentId = IdGenerator.nextId();
                        Playlist list = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.landerel.instrumen.kacapi.suling.sunda.terbaru.audio.action.PLAY",
                                                       null, this, AudioService.class);
                        playIntent.putExtra(TRACK_INDEX_EXTRA, option);
                        playIntent.putExtra(PLAYER_TYPE_EXTRA, 0);
                        if (list != null) {
                            playIntent.putExtra(PLAYLIST_ID_EXTRA, list.id);
                        }
                        playIntent.putExtra(PLAYLIST_MANAGER_PREFIX_EXTRA,
                                            Audio230653_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.TITLE",
                                                title);
                        }
                        Intent loadIntent = Audio230653_PlaylistManager.createLoadIntent(this,
                                "Audio230653_playlist.json");
                        playIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentId, playIntent, 0);
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true,
                                                      pendingIntent);
                            } else {
                                intent = new Intent("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.FROM_URI",
                                                audioItem.uri);
                                intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.AUTOPLAY",
                                                true);
                                intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                startService(intent);
                            }
                            eventName();
                            getString(R.string.Audio230653_activity_title);
                        } else {
                            Toast.makeText(this,
                                           R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            // Queues the file for download only, with no playback afterwards; live streams and
            // items that cannot be cached are skipped.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(option);
                    if (audioItem != null && audioItem.isCacheable()) {
                        if (!audioItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                String filename = audioItem.uri;
                                intent = new Intent("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.FROM_URI",
                                                filename);
                                intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.AUTOPLAY",
                                                false);
                                startService(intent);
                            } else {
                                String filename = audioItem.uri;
                                cacheService.queueDownload(filename);
                            }
                        }
                    }
                }
            }
            break;

            // Cancelling a download needs the bound cache service; without it nothing happens.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(option);
                    if (audioItem != null) {
                        String filename = audioItem.uri;
                        cacheService.cancelDownload(filename);
                    }
                }
            }
            break;

            // Both play entries simply play the row.
            case 14:
            case 15: {
                playTrack(option);
                eventName();
                getString(R.string.Audio230653_activity_title);
            }
            break;

            // Pause acts only when the service holds this playlist and the row is its current
            // track.
            case 16: {
                if (audioService == null || playlist == null) {
                    break;
                }
                boolean isCurrentTrack = playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(option);
                if (isCurrentTrack) {
                    audioService.startPosition = 0;
                    audioService.setResumeOnPrepare(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                                    this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            break;

            // Stop acts under the same condition as pause: matching playlist and the row being
            // current.
            case 17: {
                if (audioService == null || playlist == null) {
                    break;
                }
                boolean isCurrentTrack = playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(option);
                if (isCurrentTrack) {
                    audioService.startPosition = 0;
                    audioService.setResumeOnPrepare(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                                   this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;

            // Restarts a track from the beginning: the playing track also seeks to 0, and for any
            // track the cache record's stored progress is reset when the cache service is bound;
            // the rows redraw only if something changed.
            case 18: {
                if (audioService == null || playlist == null) {
                    break;
                }
                boolean isCurrentTrack = playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(option);
                boolean updateList = false;
                if (isCurrentTrack) {
                    audioService.startPosition = 0;
                    audioService.setResumeOnPrepare(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(option), 0);
                    }
                    updateList = true;
                } else {
                    if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(option), 0);
                        updateList = true;
                    }
                }
                if (updateList) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

            // Deletes the cached file, directly through the bound service or with a DELETE intent
            // when it is not bound.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(option);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            String filename = audioItem.uri;
                            intent = new Intent("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                            intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.FROM_URI",
                                            filename);
                            startService(intent);
                        } else {
                            String uri = audioItem.uri;
                            cacheService.deleteCachedFile(uri);
                        }
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Applies the service's broadcasts to the controls and ignores all of them unless the service
     * plays this playlist. STATE_CHANGED sets buttons, blinking and title for the new state and
     * redraws the rows; POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED and ERROR update
     * the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isPlayingPlaylist()) {
                return;
            }

            String action = intent.getAction();
            if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.STATE");
                intent.getIntExtra(PLAYER_TYPE_EXTRA, 0);
                // valueOf throws when the STATE extra is missing or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Preparing is shown as playing: pause is visible, and the bar and time start
                    // from zero with the new track's title.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A real title is blanked on stop, but no_track is kept so the idle text
                        // stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; non-empty text that arrives while stopped with a
                // real title showing is blanked, matching the Stopped case above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.broadcast.TRACK_CHANGED".equals(action)) {
                // do nothing
            } else if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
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
     * Once bound, the cache service switches to the file audio_cache.dat and then calls
     * mergeAndDelete with this screen's own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName component, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio230653_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            cacheBound = false;
            // The list holder is dropped together with the cache binding.
            listHolder = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible; it starts when
     * playback pauses and stopBlinking ends it with the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(
            new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(
                                blinkOn ?
                                        View.VISIBLE :
                                        View.INVISIBLE);
                        blinkOn = !blinkOn;
                    }
                }
            });

    /**
     * Dialog 2 is the track-info view; its OK or cancel clears showingTrackInfo so a rotation does
     * not reopen it. Dialog 3 is an indeterminate progress dialog; cancelling it cancels the fetch
     * and removes the dialog, so the next showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder alertDialogBuilder;
                alertDialogBuilder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = alertDialogBuilder.create();
            }
            break;

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // A cancel with no running task leaves the dialog and markers as they are.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                };
                progressDialog.setOnCancelListener(cancelListener);
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For 2 it fills each section from the trackInfo fields, hiding
     * heading, rule and text together when a field is empty, and restores trackInfoScrollY for the
     * description. For 3 it starts the fetch that fits the item type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String title = trackInfoTitle;
                    // An empty or missing title shows track_has_no_title instead of a blank line.
                    if (title == null || title.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleTextView.setText(title);
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                String artist = trackInfoArtist;
                boolean hasArtist = artist != null && artist.length() > 0;
                if (hasArtist) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(artist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                String album = trackInfoAlbum;
                boolean hasAlbum = album != null && album.length() > 0;
                if (hasAlbum) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(album);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                String year = trackInfoYear;
                boolean hasYear = year != null && year.length() > 0;
                if (hasYear) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(year);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                String shoutcast = trackInfoShoutcast;
                boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;
                if (hasShoutcast) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(shoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                String description = trackInfoDescription;
                boolean hasDescription = description != null && description.length() > 0;
                if (hasDescription) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(description);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            Runnable runnable = new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            };
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling at once would be limited to the old content height.
                            scrollView.post(runnable);
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Showing the progress dialog (3) is what starts the fetch. Without an item, the
            // dialog is removed again and the unable_to_get_track_info toast is shown.
            final AudioItem audioItem = gettingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A live stream URI that matches the last failed result, kept in lastBadHtml,
                    // is not fetched again. The info then shows without stream data.
                    if (isNewHtml(audioItem.uri)) {
                        gettingTrackInfoItem = audioItem;
                        // Audio230653_MetadataResultListener shows the result and remembers a failed
                        // status page.
                        StreamStatusTask task = new StreamStatusTask(new Audio230653_MetadataResultListener(this, audioItem));
                        metadataTask = task;
                        // The live stream's URI is the only input the status task gets.
                        task.execute(new String[]{ audioItem.uri });
                    } else {
                        showTrackInfo(audioItem, TrackInfo.empty());
                    }
                } else {
                    gettingTrackInfoItem = audioItem;

                    // The tasks deliver on the UI thread, where Audio230653_TrackDetailsListener
                    // clears the task and markers and swaps the dialogs.
                    DetailsListener metadataReceiver = new Audio230653_TrackDetailsListener(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(metadataReceiver);
                        metadataTask = task;
                        try {
                            // Assets are opened at the folder-prefixed path built by
                            // createSdCardUrl; a missing asset throws IOException, and then the
                            // markers are cleared and the item's runnable is posted instead.
                            AssetFileDescriptor fd = getAssets().openFd(createSdCardUrl(audioItem));
                            task.execute(new AssetFileDescriptor[]{ fd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio230653_TrackInfoUpdateRunnable(this, audioItem));
                            }
                        }
                    } else {
                        // Any item that is neither a live stream nor an asset is read from its
                        // URI.
                        RemoteInfoTask task = new RemoteInfoTask(metadataReceiver);
                        metadataTask = task;
                        task.execute(new String[]{ audioItem.uri });
                    }
                }
            } else if (handler != null) {
                handler.post(new Audio230653_TrackInfoFailureRunnable(this));
            }
        }
    }

    /**
     * A running fetch is cancelled so it does not deliver into a destroyed activity. During a
     * rotation gettingTrackInfoItem was already saved by onSaveInstanceState, so the new instance
     * restarts the fetch.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * The dialog's scroll offset is saved only while it shows; otherwise no offset is stored and
     * onCreate reads the default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, gettingTrackInfoItem);
        }
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, startProgressWhenActionReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the scroll position and playback snapshot each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScroll();
        retainingConfig = false;
    }
}
