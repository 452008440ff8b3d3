/*
 * Runs SetRingtoneService's onHandleIntent under Robolectric for an asset item, a cached remote
 * item and a live-stream item. It then checks the local broadcasts the service sent and the
 * default sound that RingtoneManager reports for the requested type. A receiver registered before
 * each test records every RINGTONE_SET or ERROR action in answers. setAsSound idles the main
 * looper so those broadcasts arrive before the assertions read the list.
 */
package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * SetRingtoneService started with the intent the audio screens send.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Passed as AUDIO_FOLDER and also used as the asset directory the expected bytes are read
     * from.
     */
    private static final String FOLDER = "Audio230643/playlist_4";
    private Application app;
    /**
     * JUnit makes a new instance for each test, so this list starts empty every time and holds
     * actions in arrival order.
     */
    private final List<String> answers = new ArrayList<>();

    @Before
    public void listen() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // Registered on the application's LocalBroadcastManager, the one the service is expected
        // to answer through.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);
    }

    private void setAsSound(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.AUDIO_FOLDER, FOLDER)
                .putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        // onHandleIntent is called directly on the test thread, so the work finishes before the
        // next line rather than on the service's worker thread.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers through a main-looper handler, so without idling, answers
        // would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetTrackBecomesTheDefaultNotificationSoundAsACopy() throws Exception {
        setAsSound(new AudioItem("track_2.wav", "Track 2", "", AudioItem.StreamType.ASSET), RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(List.of(SetRingtoneService.RINGTONE_SET), answers);
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        // Equal bytes read through the content resolver show that the asset was copied into a
        // sound the system can open.
        assertArrayEquals(readAll(app.getAssets().open(FOLDER + "/track_2.wav")),
                readAll(app.getContentResolver().openInputStream(sound)));
        // Only the requested type changes; the ringtone default stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void remoteTrackIsCopiedFromTheAudioCache() throws Exception {
        String uri = "http://localhost/music/song.wav";
        AudioCacheMap cache = new AudioCacheMap(1024, null);
        // The file goes where the cache's temp path points and is recorded with setPath, so the
        // service can find it by URI; its parent folders may not exist yet.
        File cached = new File(cache.getTempPath(uri));
        cached.getParentFile().mkdirs();
        byte[] bytes = "RIFF cached song".getBytes("UTF-8");
        Files.write(cached.toPath(), bytes);
        cache.setPath(uri, cached.getPath());
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        try {
            setAsSound(new AudioItem(uri, "Song", "", AudioItem.StreamType.REMOTE), RingtoneManager.TYPE_RINGTONE);
        }
        finally {
            // Unregistering in finally keeps this map from reaching later tests even if setAsSound
            // throws.
            AudioCacheService.registerCacheMap("audio_cache.dat", null);
        }

        assertEquals(List.of(SetRingtoneService.RINGTONE_SET), answers);
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertArrayEquals(bytes, readAll(app.getContentResolver().openInputStream(sound)));
    }

    @Test
    public void liveStreamIsRefused() {
        // A STREAM item is refused: only ERROR is broadcast and the alarm default stays unset.
        setAsSound(new AudioItem("http://localhost:8000/;", "Radio", "", AudioItem.StreamType.STREAM), RingtoneManager.TYPE_ALARM);

        assertEquals(List.of(SetRingtoneService.ERROR), answers);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    /**
     * Reads in 4096-byte chunks until read returns -1, and closes the stream in finally even when
     * a read fails.
     */
    private static byte[] readAll(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
        finally {
            in.close();
        }
    }
}
