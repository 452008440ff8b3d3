package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The jobs of the Audio230657 screen, run as the app joins it: the screen binds AudioService and
 * AudioCacheService, and the services it starts are handed their intents here. Every track of the
 * screen's arrays is a 5 s tone to the shadow media player.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio230657Test {
    private static final String FILE = "Audio230657_playlist.json";
    private Application app;
    private AudioService service;
    private ActivityController<Audio230657> controller;
    private Audio230657 activity;
    /** The actions of the services started so far, in order. */
    private final List<String> started = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Audio230657_PlaylistManager.setCurrentPlaylist(null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(AudioService.ACTION_START, null, app, AudioService.class),
                new ComponentName(app, AudioService.class), service.onBind(null));
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    @After
    public void tearDown() {
        DataSource.reset();
    }

    /** Hands every started service its intent, and delivers the broadcasts, until all is quiet. */
    private void drive() {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started.add(intent.getAction());
            String name = intent.getComponent().getClassName();
            if (name.equals(Audio230657_PlaylistManager.class.getName()))
                Robolectric.buildService(Audio230657_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            else if (name.equals(AudioService.class.getName()))
                service.onStartCommand(intent, 0, 1);
            else if (name.equals(SetRingtoneService.class.getName()))
                Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            idle();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Audio230657 open() {
        controller = Robolectric.buildActivity(Audio230657.class, new Intent(app, Audio230657.class)).setup();
        activity = controller.get();
        drive();
        return activity;
    }

    private RecyclerView recycler() {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 1920);
        return recycler;
    }

    private View row(int index) {
        return recycler().findViewHolderForAdapterPosition(index).itemView;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        drive();
    }

    private void option(int id) {
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(id));
        drive();
    }

    /** Builds a row's context menu as a long press does and picks the item of the group. */
    private void contextItem(int index, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
                drive();
                return;
            }
        }
        throw new AssertionError("No item of group " + group);
    }

    @Test
    public void dashboardRowOpensTheScreenExpandedFirstThenLoadedFromItsFile() {
        MainActivity dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView rows = dashboard.findViewById(R.id.recycler);
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 1920);
        rows.findViewHolderForAdapterPosition(5).itemView.performClick();
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Audio230657.class.getName(), intent.getComponent().getClassName());

        controller = Robolectric.buildActivity(Audio230657.class, intent).setup();
        activity = controller.get();
        drive();
        assertEquals(3, recycler().getAdapter().getItemCount());
        assertEquals("Kacapi Suling 6 - Track 2", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
        assertTrue(started.toString(), started.contains(Audio230657_PlaylistManager.ACTION_EXPAND));
        assertTrue(new File(app.getFilesDir(), FILE).exists());

        controller.pause().stop().destroy();
        started.clear();
        open();
        assertEquals(3, recycler().getAdapter().getItemCount());
        assertTrue(started.toString(), started.contains(Audio230657_PlaylistManager.ACTION_LOAD));
        assertFalse(started.toString(), started.contains(Audio230657_PlaylistManager.ACTION_EXPAND));
    }

    @Test
    public void tappingATrackPlaysItWithTitleTimesAndAMovingSeekBar() {
        open();
        row(2).performClick();
        drive();
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals("Kacapi Suling 6 - Track 3", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals(5000, seekBar.getMax());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(String.valueOf(seekBar.getProgress()), seekBar.getProgress() >= 2000);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void pauseThenPlayResumesTheTrack() {
        open();
        assertTrue(service.isPlaying());
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void nextAndPreviousMoveThePlayingTrack() {
        open();
        click(R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Kacapi Suling 6 - Track 2", text(R.id.track_title));
        click(R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals("Kacapi Suling 6 - Track 1", text(R.id.track_title));
    }

    @Test
    public void movingTheSeekBarSeeksTheTrack() {
        open();
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        for (int i = 0; i < 8; i++) {
            seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        idle();
        assertTrue(String.valueOf(service.getPosition()), service.getPosition() >= 2000 && service.getPosition() < 2500);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void stopFromTheOptionsMenuStopsAndResetsTheControls() {
        open();
        option(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void shuffleAndRepeatButtonsSwitchTheModes() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void modesChosenInTheOptionsMenuAreRememberedOnTheNextStart() {
        open();
        option(R.id.shuffle_mode_on);
        option(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        controller.pause().stop().destroy();
        open();
        activity.onPrepareOptionsMenu(shadowOf(activity).getOptionsMenu());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
    }

    private Intent sent() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent;
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        open();
        option(R.id.share);
        assertEquals("Listening to Kacapi Suling 6 - Track 1", sent().getStringExtra(Intent.EXTRA_TEXT));
        // Stopped, the playlist's current track is shared.
        option(R.id.stop);
        click(R.id.next);
        option(R.id.share);
        assertEquals("Listening to Kacapi Suling 6 - Track 2", sent().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheListAgainWithTheSpinnerMeanwhile() {
        open();
        started.clear();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        drive();
        assertTrue(started.toString(), started.contains(Audio230657_PlaylistManager.ACTION_EXPAND));
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(3, recycler().getAdapter().getItemCount());
    }
}
