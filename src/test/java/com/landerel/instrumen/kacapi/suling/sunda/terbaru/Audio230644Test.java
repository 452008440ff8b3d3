package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
        ShadowMediaMetadataRetriever.reset();
        if (server != null) {
            server.stop(0);
        }
    }

    private HttpServer server;
    private volatile String page = "<html><body>7,1,20,50,12,128,Gamelan Hour</body></html>";
    private volatile int status = 200;
    private volatile int hits;
    private final CountDownLatch answer = new CountDownLatch(0);

    /**
     * Saves a playlist holding one live stream, whose status page a local server gives.
     */
    private void streamPlaylist(CountDownLatch hold) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            hits++;
            try {
                hold.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        savePlaylist("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3", "Radio", "Live", "stream");
    }

    /** Saves a one-track playlist as the screen's playlist file, which the screen then loads. */
    private void savePlaylist(String uri, String title, String description, String type) throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio230644.class.getName(), "Audio230644/playlist_5");
        builder.addTracks(new String[] {uri}, new String[] {title}, new String[] {description}, new String[] {type});
        new Playlist.PlaylistLoader(builder.build()).write(app, FILE);
    }

    /** Waits for the track-info task the screen started and delivers its result. */
    private Dialog finishInfo() throws Exception {
        MetadataTask<?> task = screen.metadataTask;
        if (task != null) {
            task.get(10, TimeUnit.SECONDS);
        }
        pump();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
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
        String json = new String(Files.readAllBytes(saved.toPath()), "UTF-8");
        Files.write(saved.toPath(), json.replace("Track 2", "Saved").getBytes("UTF-8"));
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

    @Test
    public void pauseAndPlay() {
        open();
        assertEquals("Kacapi Suling 2 - Track 1", text(R.id.track_title));
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audio.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void nextAndPrevious() {
        open();
        click(R.id.next);
        assertEquals("Kacapi Suling 2 - Track 2", text(R.id.track_title));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_indicator).getVisibility());
        click(R.id.prev);
        assertEquals("Kacapi Suling 2 - Track 1", text(R.id.track_title));
    }

    @Test
    public void seekMovesThePlayerAndTheTime() {
        open();
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 45000, true);
        pump();
        assertEquals(45000, audio.getPosition());
        // The player reports the new position on its next tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(seekBar.getProgress() >= 45000);
        assertTrue(text(R.id.time_current).matches("0:4[56]"));
    }

    @Test
    public void stopFromTheMenu() {
        open();
        shadowOf(screen).clickMenuItem(R.id.stop);
        pump();
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreRemembered() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        controller.pause().stop().destroy();
        open();
        android.view.Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
    }

    @Test
    public void shareNowPlaying() {
        open();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(app.getString(R.string.listening_to, "Kacapi Suling 2 - Track 1"), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsThePlaylistAgainWithTheSpinner() {
        open();
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        assertEquals("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230644.PlaylistManager.action.EXPAND",
                shadowOf(app).peekNextStartedService().getAction());
        pump();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(3, layout().getAdapter().getItemCount());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Piper");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        open();
        contextAction(0, 6);
        Dialog dialog = finishInfo();
        assertTrue(dialog.isShowing());
        assertEquals("Kacapi Suling 2 - Track 1", text(dialog, R.id.title_text));
        assertEquals("Piper", text(dialog, R.id.artist_text));
        assertEquals("2020", text(dialog, R.id.year_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfAMissingAssetShowsWhatTheListKnows() throws Exception {
        savePlaylist("missing.wav", "Missing", "Not in the assets", "asset");
        open();
        contextAction(0, 6);
        Dialog dialog = finishInfo();
        assertTrue(dialog.isShowing());
        assertEquals("Missing", text(dialog, R.id.title_text));
        assertEquals("Not in the assets", text(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
        streamPlaylist(answer);
        open();
        contextAction(0, 6);
        Dialog dialog = finishInfo();
        assertTrue(text(dialog, R.id.title_text).endsWith("Gamelan Hour"));
        String status = text(dialog, R.id.shoutcast_text);
        assertTrue(status.startsWith(app.getString(R.string.metadata_status_online)));
        assertTrue(status.contains(app.getString(R.string.metadata_current_listeners, 7, 12)));
        assertTrue(status.contains(app.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void aFailedStatusPageIsRememberedAndNotFetchedAgain() throws Exception {
        status = 404;
        streamPlaylist(answer);
        open();
        contextAction(0, 6);
        finishInfo();
        contextAction(0, 6);
        Dialog dialog = finishInfo();
        assertEquals(1, hits);
        assertTrue(dialog.isShowing());
        assertEquals("Radio", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
        CountDownLatch hold = new CountDownLatch(1);
        streamPlaylist(hold);
        open();
        contextAction(0, 6);
        MetadataTask<?> task = screen.metadataTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        pump();
        hold.countDown();
        assertTrue(task.isCancelled());
        assertNull(screen.metadataTask);
        assertFalse(progress.isShowing());
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(Dialog::isShowing));
    }

    /** Grants or denies WRITE_SETTINGS, which Settings.System.canWrite reads from the app ops. */
    private void canWrite(boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private byte[] bytes(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    @Test
    public void setsRingtoneNotificationAndAlarmAfterAskingToWriteSettings() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        canWrite(false);
        open();
        contextAction(0, 1);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        canWrite(true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        contextAction(1, 2);
        contextAction(2, 3);
        pump();
        for (Intent intent : others) {
            if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            }
        }
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < 3; i++) {
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            assertArrayEquals(bytes(app.getAssets().open("Audio230644/playlist_5/track_" + (i + 1) + ".wav")),
                    bytes(app.getContentResolver().openInputStream(sound)));
        }
    }

    @Test
    public void aLiveStreamIsNotSetAsASound() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        canWrite(true);
        streamPlaylist(answer);
        open();
        contextAction(0, 2);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertTrue(others.stream().noneMatch(i -> i.getComponent().getClassName().endsWith("SetRingtoneService")));
    }

    @Test
    public void shareATrack() {
        open();
        contextAction(1, 4);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(app.getString(R.string.listening_to, "Kacapi Suling 2 - Track 2"), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void noPlaylistOrABadIndexShowsTheCodesMessage() {
        controller = Robolectric.buildActivity(Audio230644.class).setup();
        screen = controller.get();
        screen.findViewById(R.id.next).performClick();
        assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        pump();
        ContextMenu menu = new ContextMenuBuilder(screen);
        screen.onContextItemSelected(menu.add(4, 7, 0, "share"));
        assertEquals(app.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }
}
