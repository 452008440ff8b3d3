package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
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
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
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
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The jobs of the Audio230654 screen, run as the app joins it: the screen binds AudioService and
 * AudioCacheService, and the services it starts are handed their intents here.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio230654Test {
    private static final String FILE = "Audio230654_playlist.json";
    private Application app;
    private AudioService service;
    private ActivityController<Audio230654> controller;
    private Audio230654 activity;
    /** The actions of the services started so far, in order. */
    private final List<String> started = new ArrayList<>();
    private HttpServer server;
    private final AtomicInteger hits = new AtomicInteger();
    /** Holds the status page's answer while closed. */
    private volatile CountDownLatch gate = new CountDownLatch(0);

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Audio230654_PlaylistManager.setCurrentPlaylist(null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(AudioService.ACTION_START, null, app, AudioService.class),
                new ComponentName(app, AudioService.class), service.onBind(null));
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /** Hands every started service its intent, and delivers the broadcasts, until all is quiet. */
    private void drive() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started.add(intent.getAction());
            String name = intent.getComponent().getClassName();
            if (name.equals(Audio230654_PlaylistManager.class.getName()))
                Robolectric.buildService(Audio230654_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            else if (name.equals(AudioService.class.getName()))
                service.onStartCommand(intent, 0, 1);
            else if (name.equals(SetRingtoneService.class.getName()))
                Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Audio230654 open(Intent intent) {
        controller = Robolectric.buildActivity(Audio230654.class, intent).setup();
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

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void dashboardRowOpensTheScreenExpandedFirstThenLoadedFromItsFile() {
        MainActivity dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView rows = dashboard.findViewById(R.id.recycler);
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 1920);
        rows.findViewHolderForAdapterPosition(3).itemView.performClick();
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Audio230654.class.getName(), intent.getComponent().getClassName());

        open(intent);
        assertEquals(3, recycler().getAdapter().getItemCount());
        assertTrue(started.toString(), started.contains(Audio230654_PlaylistManager.ACTION_EXPAND));
        assertTrue(new File(app.getFilesDir(), FILE).exists());

        controller.pause().stop().destroy();
        started.clear();
        open(new Intent(app, Audio230654.class));
        assertEquals(3, recycler().getAdapter().getItemCount());
        assertTrue(started.toString(), started.contains(Audio230654_PlaylistManager.ACTION_LOAD));
        assertTrue(started.toString(), !started.contains(Audio230654_PlaylistManager.ACTION_EXPAND));
    }

    private View row(int index) {
        return recycler().findViewHolderForAdapterPosition(index).itemView;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        drive();
    }

    private void later(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void tappingATrackPlaysItWithTitleTimesAndAMovingSeekBar() {
        open(new Intent(app, Audio230654.class));
        row(1).performClick();
        drive();
        assertEquals("Kacapi Suling 4 - Track 2", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        later(2);
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(2, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() / 1000);
    }

    @Test
    public void pauseAndPlayButtons() {
        open(new Intent(app, Audio230654.class));
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void nextAndPreviousButtons() {
        open(new Intent(app, Audio230654.class));
        click(R.id.next);
        assertEquals("Kacapi Suling 4 - Track 2", text(R.id.track_title));
        click(R.id.next);
        click(R.id.prev);
        assertEquals("Kacapi Suling 4 - Track 2", text(R.id.track_title));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        open(new Intent(app, Audio230654.class));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        assertEquals("0:03", text(R.id.time_current));
        later(1);
        assertTrue(service.getPosition() >= 3000);
    }

    @Test
    public void stopInTheOptionsMenuStopsPlayback() {
        open(new Intent(app, Audio230654.class));
        assertTrue(service.isPlaying());
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.stop));
        drive();
        assertTrue(service.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    private MenuItem menuItem(int id) {
        return shadowOf(activity).getOptionsMenu().findItem(id);
    }

    private void select(int id) {
        activity.onOptionsItemSelected(menuItem(id));
        drive();
    }

    private void reopen() {
        reopenWith(new Intent(app, Audio230654.class));
    }

    private void reopenWith(Intent intent) {
        controller.pause().stop().destroy();
        open(intent);
    }

    @Test
    public void shuffleButtonAndMenuAreRememberedOnTheNextStart() {
        open(new Intent(app, Audio230654.class));
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        reopen();
        assertTrue(menuItem(R.id.shuffle_mode_on).isChecked());
        select(R.id.shuffle_mode_off);
        reopen();
        assertTrue(menuItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void repeatButtonCyclesAndTheMenuChoiceIsRememberedOnTheNextStart() {
        open(new Intent(app, Audio230654.class));
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        select(R.id.repeat_mode_single);
        reopen();
        assertTrue(menuItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void shareInTheOptionsMenuSendsWhatIsPlaying() {
        open(new Intent(app, Audio230654.class));
        select(R.id.share);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(app.getString(R.string.listening_to, "Kacapi Suling 4 - Track 1"), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheListAgainWithASpinnerMeanwhile() {
        open(new Intent(app, Audio230654.class));
        started.clear();
        activity.onOptionsItemSelected(menuItem(R.id.refresh));
        assertTrue(menuItem(R.id.refresh).isActionViewExpanded());
        drive();
        assertTrue(started.toString(), started.contains(Audio230654_PlaylistManager.ACTION_EXPAND));
        assertTrue(!menuItem(R.id.refresh).isActionViewExpanded());
        assertEquals(3, recycler().getAdapter().getItemCount());
    }

    /** The item of a group in the context menu that the row builds through the screen. */
    private MenuItem contextItem(int index, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                return menu.getItem(i);
        throw new AssertionError("no group " + group);
    }

    /** Picks "Track info" of a row and lets its task finish. */
    private Dialog trackInfo(int index) throws Exception {
        activity.onContextItemSelected(contextItem(index, 6));
        if (activity.infoTask != null)
            activity.infoTask.get();
        drive();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor fd = app.getAssets().openFd("Audio230654/playlist_7/track_2.wav");
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        fd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Piper");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        open(new Intent(app, Audio230654.class));
        Dialog dialog = trackInfo(1);
        assertTrue(dialog.isShowing());
        assertEquals("Kacapi Suling 4 - Track 2", text(dialog, R.id.title_text));
        assertEquals("Piper", text(dialog, R.id.artist_text));
        assertEquals("2020", text(dialog, R.id.year_text));
        assertEquals(null, text(dialog, R.id.album_text));
        assertEquals("Placeholder tone 2", text(dialog, R.id.description_text));
    }


    /** Serves a stream's status page on 127.0.0.1 and lists the stream as the screen's track 2. */
    private String serveStream(int code, String page) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            hits.incrementAndGet();
            try {
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        openWithSecondTrack(uri, "stream");
        return uri;
    }

    /** Opens the screen on a saved list whose second track is "Radio" with this uri and type. */
    private void openWithSecondTrack(String uri, String type) throws Exception {
        Playlist list = new Playlist.PlaylistBuilder(Audio230654.class.getName(), "Audio230654/playlist_7")
                .addTracks(new String[] {"track_1.wav", uri}, new String[] {"Tone", "Radio"}, new String[] {"", "Live"},
                        new String[] {"asset", type}).build();
        new Playlist.PlaylistLoader(list).write(app, FILE);
        open(new Intent(app, Audio230654.class));
    }

    @After
    public void tearDown() {
        gate.countDown();
        if (server != null)
            server.stop(0);
        DataSource.reset();
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
        serveStream(200, "<html><body>12,1,40,100,9,128,Band - Song</body></html>");
        Dialog dialog = trackInfo(1);
        String line = System.getProperty("line.separator");
        assertEquals("Radio" + line + line + "Band - Song", text(dialog, R.id.title_text));
        String status = text(dialog, R.id.shoutcast_text);
        assertTrue(status, status.startsWith(app.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(app.getString(R.string.metadata_current_listeners, 12, 9)));
        assertTrue(status, status.contains(app.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void aStreamWhoseStatusPageFailedIsNotFetchedAgain() throws Exception {
        String uri = serveStream(404, "gone");
        Dialog dialog = trackInfo(1);
        assertEquals("Radio", text(dialog, R.id.title_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
        assertEquals(uri, activity.lastBadHtml);
        trackInfo(1);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, hits.get());
    }

    @Test
    public void trackInfoOfAMissingAssetShowsWhatTheListKnows() throws Exception {
        openWithSecondTrack("missing.wav", "asset");
        Dialog dialog = trackInfo(1);
        assertTrue(dialog.isShowing());
        assertEquals("Radio", text(dialog, R.id.title_text));
        assertEquals("Live", text(dialog, R.id.description_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
        assertEquals(null, activity.infoTask);
    }

    @Test
    public void cancellingTheProgressDialogStopsTheFetch() throws Exception {
        gate = new CountDownLatch(1);
        serveStream(200, "<html><body>1,1,1,1,1,1,Song</body></html>");
        activity.onContextItemSelected(contextItem(1, 6));
        MetadataTask task = activity.infoTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        drive();
        assertTrue(task.isCancelled());
        assertEquals(null, activity.infoTask);
        assertTrue(!progress.isShowing());
        gate.countDown();
        drive();
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    /** External storage mounted and writable, and the write-settings access given or not. */
    private void allowStorage(boolean writeSettings) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        allowWriteSettings(writeSettings);
    }

    private void allowWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The type's default sound is a copy of the asset's bytes. */
    private void assertDefaultSound(int type, String asset) throws Exception {
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        try (InputStream in = app.getAssets().open("Audio230654/playlist_7/" + asset);
             InputStream copy = app.getContentResolver().openInputStream(sound)) {
            assertArrayEquals(in.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmSound() throws Exception {
        allowStorage(true);
        open(new Intent(app, Audio230654.class));
        activity.onContextItemSelected(contextItem(0, 1));
        activity.onContextItemSelected(contextItem(1, 2));
        activity.onContextItemSelected(contextItem(2, 3));
        drive();
        assertDefaultSound(RingtoneManager.TYPE_RINGTONE, "track_1.wav");
        assertDefaultSound(RingtoneManager.TYPE_NOTIFICATION, "track_2.wav");
        assertDefaultSound(RingtoneManager.TYPE_ALARM, "track_3.wav");
    }

    @Test
    public void withoutWriteSettingsTheScreenAsksFirstAndThenSetsTheSound() throws Exception {
        allowStorage(false);
        open(new Intent(app, Audio230654.class));
        activity.onContextItemSelected(contextItem(1, 2));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        drive();
        assertDefaultSound(RingtoneManager.TYPE_NOTIFICATION, "track_2.wav");
    }

    @Test
    public void aLiveStreamIsRefusedAsAlarmSound() throws Exception {
        allowStorage(true);
        serveStream(200, "");
        activity.onContextItemSelected(contextItem(1, 3));
        drive();
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareInTheContextMenuSendsTheTrack() {
        open(new Intent(app, Audio230654.class));
        activity.onContextItemSelected(contextItem(2, 4));
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(app.getString(R.string.listening_to, "Kacapi Suling 4 - Track 3"), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void noPlaylistYetOrABadIndexShowsTheScreensMessage() {
        controller = Robolectric.buildActivity(Audio230654.class, new Intent(app, Audio230654.class)).setup();
        activity = controller.get();
        activity.findViewById(R.id.next).performClick();
        assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        drive();
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onContextItemSelected(menu.add(4, 7, 0, "share"));
        assertEquals(app.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void launchExtrasPickTheTrackToStartOrNoneFromTheNotification() {
        open(new Intent(app, Audio230654.class).putExtra("fromNotification", true));
        assertTrue(service.isStopped());
        reopenWith(new Intent(app, Audio230654.class).putExtra("AutoPlayTrack", 2));
        assertTrue(service.isPlaying());
        assertEquals("Kacapi Suling 4 - Track 3", text(R.id.track_title));
    }
}
