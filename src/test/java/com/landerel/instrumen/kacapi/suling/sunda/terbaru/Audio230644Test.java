package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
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
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The jobs of the Audio230644 screen, opened from its dashboard row, with its playlist manager,
 * AudioService and AudioCacheService driven by the intents the screen sends.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio230644Test {
    private static final String FILE = "Audio230644_playlist.json";
    private Application app;
    private AudioService audio;
    private ActivityController<Audio230644> controller;
    private Audio230644 screen;
    /** Started intents that no service here handled (ringtone, downloads). */
    private final List<Intent> others = new ArrayList<>();

    @Before
    public void services() {
        app = RuntimeEnvironment.getApplication();
        // Every asset descriptor is one data source, so the tracks share their media info and tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        audio = Robolectric.buildService(AudioService.class).create().get();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        Intent cacheStart = new Intent("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioCache.action.START",
                null, app, AudioCacheService.class);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(cacheStart,
                new ComponentName(app, AudioCacheService.class), cache.onBind(cacheStart));
    }

    @After
    public void reset() {
        DataSource.reset();
    }

    /** Runs the started services' intents and the main looper until nothing is left. */
    private void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(Audio230644_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audio230644_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            } else {
                others.add(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Opens the screen from its dashboard row, lets its manager deliver the playlist, lays out the rows. */
    private Audio230644 open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView rows = main.findViewById(R.id.recycler);
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 1920);
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        controller = Robolectric.buildActivity(Audio230644.class, shadowOf(main).getNextStartedActivity()).setup();
        screen = controller.get();
        pump();
        layout();
        return screen;
    }

    private RecyclerView layout() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private View row(int position) {
        return layout().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        pump();
    }

    /** Builds the row's context menu and chooses the entry of the given group (the action). */
    private void contextAction(int position, int group) {
        ContextMenu menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                pump();
                return;
            }
        }
        throw new AssertionError("no context entry " + group);
    }

    @Test
    public void firstStartExpandsAndSavesNextStartLoadsTheFile() throws Exception {
        open();
        assertEquals(3, layout().getAdapter().getItemCount());
        assertEquals("Kacapi Suling 2 - Track 2", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
        File saved = new File(app.getFilesDir(), FILE);
        assertTrue(saved.exists());

        controller.pause().stop().destroy();
        pump();
        String json = new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8");
        java.nio.file.Files.write(saved.toPath(), json.replace("Track 2", "Saved").getBytes("UTF-8"));
        open();
        assertEquals("Kacapi Suling 2 - Saved", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void tappingATrackPlaysItWithTitleTimesAndSeekBar() {
        open();
        row(2).performClick();
        pump();
        assertEquals("Kacapi Suling 2 - Track 3", text(R.id.track_title));
        assertEquals("1:30", text(R.id.time_total));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(90000, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 3000);
        assertEquals("0:03", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }
}
