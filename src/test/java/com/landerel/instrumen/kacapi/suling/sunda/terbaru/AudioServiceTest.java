package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    @Test
    public void playsAnAssetTrackAndAdvancesWhenItEnds() {
        final List<DataSource> opened = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                opened.add(dataSource);
                return new ShadowMediaPlayer.MediaInfo(2000, 0);
            }
        });
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        AudioService service = controller.get();
        final List<String> states = new ArrayList<>();
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            }
        }, filter);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(service).fromResources(service,
                R.array.Audio230643_track_files, R.array.Audio230643_track_titles,
                R.array.Audio230643_track_descriptions, R.array.Audio230643_track_types);
        builder.name = "Audio230643/playlist_4";
        builder.id = service.getPackageName() + ".Audio230643";
        Playlist playlist = builder.build();
        service.setPlaylist(playlist);
        Intent play = new Intent(service.getPlayAction(), null, service, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
        controller.withIntent(play).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(2000, service.getDuration());
        assertEquals("Kacapi Suling 1 - Track 2", service.getNowPlayingText());
        assertEquals(1, opened.size());
        Intent screen = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(service.getPackageName() + ".Audio230643", screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("fromNotification", false));

        // The track ends: the next one plays; the last one ends the list under RepeatMode.OFF.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(List.of("Preparing", "Playing", "Preparing", "Playing", "Stopped"), states);
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
