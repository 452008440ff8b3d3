/*
 * Robolectric tests that drive AudioService through start intents against a fake media layer.
 * setUp makes every data source report a length of 2000 ms and records each one opened, so the
 * tests can count opened sources and end tracks by advancing the main looper clock. The first test
 * plays from a playlist built from resources and follows the state broadcasts to the end of the
 * list. The second sends a PLAY for a playlist the service does not hold and expects the service
 * to hand off to the playlist manager's load intent before it plays.
 */
package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Every DataSource the shadow player asks about, in order; JUnit makes a new test instance per
     * test, so the list starts empty each time.
     */
    private final List<DataSource> opened = new ArrayList<>();

    @Before
    public void setUp() {
        // The provider is static on ShadowMediaPlayer, so it is installed again before each test.
        // MediaInfo(2000, 0) gives a 2000 ms duration and no preparation delay, so a track
        // prepares as soon as the looper idles and completes 2000 ms of looper time later.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                opened.add(dataSource);
                return new ShadowMediaPlayer.MediaInfo(2000, 0);
            }
        });
    }

    /**
     * Builds the playlist from four parallel resource arrays. The id set here, the package name
     * plus ".Audio230643", is what the first test expects as the class of the screen the
     * notification opens.
     */
    private static Playlist audio230643Playlist(Context context) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context).fromResources(context,
                R.array.Audio230643_track_files, R.array.Audio230643_track_titles,
                R.array.Audio230643_track_descriptions, R.array.Audio230643_track_types);
        builder.name = "Audio230643/playlist_4";
        builder.id = context.getPackageName() + ".Audio230643";
        return builder.build();
    }

    @Test
    public void playsAnAssetTrackAndAdvancesWhenItEnds() {
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        AudioService service = controller.get();
        final List<String> states = new ArrayList<>();
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        // A filter that lacks a category the intent carries does not match it, so the default
        // category is added to let state broadcasts carrying it still arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            }
        }, filter);

        Playlist playlist = audio230643Playlist(service);
        // The service is given this playlist before the start command, so the PLAY targets a list
        // it already holds and no load is requested, unlike the second test.
        service.setPlaylist(playlist);
        Intent play = new Intent(service.getPlayAction(), null, service, AudioService.class);
        // The index is zero-based, so 1 picks the second track, whose title the assertion below
        // expects as "Track 2".
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
        controller.withIntent(play).startCommand(0, 1);
        // Runs the posted preparation callback; with a delay of 0 the track reaches Playing before
        // the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(2000, service.getDuration());
        assertEquals("Kacapi Suling 1 - Track 2", service.getNowPlayingText());
        assertEquals(1, opened.size());
        // Reads the content PendingIntent of the last foreground notification to see which screen
        // a tap would open.
        Intent screen = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(service.getPackageName() + ".Audio230643", screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("fromNotification", false));

        // The track ends: the next one plays; the last one ends the list under RepeatMode.OFF.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        // 2100 ms passes the 2000 ms track length, so completion moves the index from 1 to 2. The
        // next 2100 ms ends index 2, the last of the three tracks.
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // Each track broadcasts Preparing then Playing, and the end of the list adds a single
        // Stopped.
        assertEquals(List.of("Preparing", "Playing", "Preparing", "Playing", "Stopped"), states);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * A PLAY for a list the service does not hold (as a finished download sends it) has the
     * list's manager load it, then plays the requested track.
     */
    @Test
    public void playRequestForAnotherListLoadsItFirst() throws Exception {
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        AudioService service = controller.get();
        Playlist stored = audio230643Playlist(service);
        // Writes the playlist to "other_playlist.json" for the manager to load; the service itself
        // has not been given this list.
        new Playlist.PlaylistLoader(stored).write(service, "other_playlist.json");
        Intent load = Audioplayer_1607597508_cee2f296b9_PlaylistManager.createLoadIntent(service, "other_playlist.json");
        Intent play = new Intent(service.getPlayAction(), null, service, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 2);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, stored.id);
        // The service is expected to send this PendingIntent because it does not hold the
        // requested playlist id.
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(service, 0, load, 0));
        controller.withIntent(play).startCommand(0, 1);

        // The PendingIntent send shows up as the next service started on the application shadow.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(load.getAction(), sent.getAction());
        // Nothing plays until the manager has loaded the list.
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // Runs the manager's handler directly on the test thread; the idle that follows delivers
        // its result to the service.
        Robolectric.buildService(Audioplayer_1607597508_cee2f296b9_PlaylistManager.class).create().get().onHandleIntent(sent);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(stored.matches(service.getPlaylist()));
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        // Index 2 is the third track, so its file is track_3.wav.
        assertEquals("track_3.wav", service.getCurrentItem().uri);
    }
}
