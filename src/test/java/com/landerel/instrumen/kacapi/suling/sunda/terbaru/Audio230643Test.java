package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The jobs of the Audio230643 screen, run through the screen as the app joins it: the playlist
 * manager and AudioService handle what the screen starts, the MediaPlayer is Robolectric's.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio230643Test {
    private static final String P = "com.landerel.instrumen.kacapi.suling.sunda.terbaru.";
    private static final String TRACK_1 = "Kacapi Suling 1 - Track 1";
    private static final String TRACK_2 = "Kacapi Suling 1 - Track 2";

    private Application app;
    private AudioService audio;
    private Audio230643_PlaylistManager manager;
    private Audio230643 screen;
    private final List<String> managerActions = new ArrayList<>();
    private final List<Intent> otherServices = new ArrayList<>();
    private HttpServer server;
    private int pageRequests;
    /** While set, the status page is answered only once release counts down. */
    private boolean holdPage;
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Audio230643_PlaylistManager.setCurrentPlaylist(null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        audio = Robolectric.buildService(AudioService.class).create().get();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        bindTo(P + "audio.action.START", AudioService.class, audio.onBind(null));
        bindTo(P + "AudioCache.action.START", AudioCacheService.class, cache.onBind(null));
        manager = Robolectric.buildService(Audio230643_PlaylistManager.class).create().get();
    }

    @After
    public void tearDown() {
        release.countDown();
        if (server != null) {
            server.stop(0);
        }
        DataSource.reset();
        ShadowMediaMetadataRetriever.reset();
    }

    private void bindTo(String action, Class<?> service, android.os.IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, service),
                new ComponentName(app, service), binder);
    }

    /** Runs the main looper and hands what the screen started to the playlist manager and player. */
    private void drive() {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            String name = next.getComponent().getClassName();
            if (name.equals(P + "Audio230643_PlaylistManager")) {
                managerActions.add(next.getAction().replaceAll(".*\\.", ""));
                manager.onHandleIntent(next);
            }
            else if (name.equals(P + "AudioService")) {
                audio.onStartCommand(next, 0, i);
            }
            else {
                otherServices.add(next);
            }
        }
    }

    private void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        drive();
    }

    private Audio230643 start(Intent intent) {
        screen = Robolectric.buildActivity(Audio230643.class, intent).setup().get();
        drive();
        return screen;
    }

    private Audio230643 start() {
        return start(new Intent(app, Audio230643.class));
    }

    private RecyclerView rows() {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 1920);
        return recycler;
    }

    private String rowTitle(int row) {
        return ((TextView) rows().findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.row_title)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        drive();
    }

    private void option(int id) {
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(id));
        drive();
    }

    /** The entry with the given title in a row's long-press menu, or null. */
    private MenuItem contextMenuEntry(int row, int titleRes) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        rows().findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleRes))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void contextMenu(int row, int titleRes) {
        screen.onContextItemSelected(contextMenuEntry(row, titleRes));
    }

    /** Replaces the screen's list, as the playlist manager delivers a loaded one. */
    private void deliverList(String[] files, String[] types, String... titles) {
        if (titles.length == 0) {
            titles = new String[files.length];
            for (int i = 0; i < files.length; i++) {
                titles[i] = "Item " + (i + 1);
            }
        }
        Playlist playlist = new Playlist.PlaylistBuilder(Audio230643.class.getName(), "Audio230643/playlist_4")
                .addTracks(files, titles, titles, types).build();
        Audio230643_PlaylistManager.setCurrentPlaylist(playlist);
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(P + "Audio230643.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        drive();
    }

    /** A local status-page server; returns the stream uri on it. */
    private String serveStatusPage(int status, String body) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            pageRequests++;
            try {
                release.await(holdPage ? 10 : 0, TimeUnit.SECONDS);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    /** Lets a started track-info task finish and delivers its result. */
    private void finishTrackInfo() throws Exception {
        if (screen._trackInfoTask != null) {
            screen._trackInfoTask.get();
        }
        drive();
    }

    private String dialogText(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    // ------------------------------------------------------------------------
    // Issue 3: the playlist and playback.
    // ------------------------------------------------------------------------

    @Test
    public void dashboardRowOpensTheScreenWhichExpandsSavesThenLoadsItsTracks() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView dashboard = main.findViewById(R.id.recycler);
        dashboard.measure(0, 0);
        dashboard.layout(0, 0, 1080, 1920);
        dashboard.findViewHolderForAdapterPosition(0).itemView.performClick();
        start(shadowOf(main).getNextStartedActivity());

        assertEquals(3, rows().getAdapter().getItemCount());
        assertEquals(TRACK_1, rowTitle(0));
        assertEquals("Kacapi Suling 1 - Track 3", rowTitle(2));
        assertTrue(managerActions.contains("EXPAND"));
        assertTrue(app.getFileStreamPath("Audio230643_playlist.json").exists());

        managerActions.clear();
        start();
        assertEquals(3, rows().getAdapter().getItemCount());
        assertTrue(managerActions.contains("LOAD"));
        assertFalse(managerActions.contains("EXPAND"));
    }

    @Test
    public void aStoredListOlderThanADayIsExpandedAgain() throws Exception {
        start();
        File file = app.getFileStreamPath("Audio230643_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        managerActions.clear();
        start();
        assertEquals(List.of("LOAD", "EXPAND"), managerActions.subList(0, 2));
        assertEquals(3, rows().getAdapter().getItemCount());
    }

    @Test
    public void theLaunchIntentsTrackIsPlayedInsteadOfTheFirst() {
        start(new Intent(app, Audio230643.class).putExtra("AutoPlayTrack", 2));
        assertEquals("Kacapi Suling 1 - Track 3", text(R.id.track_title));
        assertTrue(audio.isPlaying());
    }

    @Test
    public void theCacheServiceIsBoundWhileTheScreenIsStarted() {
        ActivityController<Audio230643> controller = Robolectric.buildActivity(Audio230643.class).setup();
        assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
        controller.stop();
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void tappingATrackPlaysItAndShowsTitleTimesAndSeekBar() {
        start();
        rows().findViewHolderForAdapterPosition(1).itemView.performClick();
        drive();
        assertTrue(audio.isPlaying());
        assertEquals(TRACK_2, text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));

        idleFor(1500);
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 1000);
    }

    @Test
    public void pauseAndPlayButtons() {
        start();
        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void nextAndPreviousButtons() {
        start();
        click(R.id.next);
        assertEquals(TRACK_2, text(R.id.track_title));
        click(R.id.prev);
        assertEquals(TRACK_1, text(R.id.track_title));
        assertTrue(audio.isPlaying());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        start();
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        assertEquals("0:02", text(R.id.time_current));
        drive();
        assertEquals(2, audio.getPosition() / 1000);
    }

    @Test
    public void stopInTheOptionsMenuStops() {
        start();
        option(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangePlayAndAreRememberedOnTheNextStart() {
        start();
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        option(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());

        // The track ends and, repeating one track, starts again.
        AudioItem playing = audio.getCurrentItem();
        idleFor(3500);
        assertTrue(audio.isPlaying());
        assertTrue(AudioItem.areSame(playing, audio.getCurrentItem()));

        option(R.id.repeat_mode_all);
        click(R.id.indicator_shuffle);
        start();
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
    }

    @Test
    public void shareInTheOptionsMenuSendsTheNowPlayingText() {
        start();
        option(R.id.share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(screen.getString(R.string.listening_to, TRACK_1), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshRebuildsTheListWithTheSpinnerShownMeanwhile() {
        start();
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        managerActions.clear();
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        drive();
        assertEquals(List.of("EXPAND"), managerActions.subList(0, 1));
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(3, rows().getAdapter().getItemCount());
    }

    @Test
    public void noPlaylistOrABadIndexShowsTheScreensMessage() {
        screen = Robolectric.buildActivity(Audio230643.class).setup().get();
        screen.findViewById(R.id.next).performClick();
        assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());

        drive();
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onContextItemSelected(menu.add(4, 7, 0, "share"));
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }

    // ------------------------------------------------------------------------
    // Issue 4: track info.
    // ------------------------------------------------------------------------

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Piper");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        start();
        contextMenu(1, R.string.audio_context_menu_track_info);
        finishTrackInfo();

        assertEquals(TRACK_2, dialogText(R.id.title_text));
        assertEquals("Piper", dialogText(R.id.artist_text));
        assertEquals("2020", dialogText(R.id.year_text));
        assertNull(dialogText(R.id.album_text));
        assertNull(dialogText(R.id.shoutcast_text));
        assertEquals("Placeholder tone 2", dialogText(R.id.description_text));
    }

    @Test
    public void anUntitledUntaggedTrackShowsTheNoTitleTextAndNoEmptyRows() throws Exception {
        start();
        deliverList(new String[]{"track_1.wav"}, new String[]{"asset"}, "");
        contextMenu(0, R.string.audio_context_menu_track_info);
        finishTrackInfo();
        assertEquals(screen.getString(R.string.track_has_no_title), dialogText(R.id.title_text));
        for (int id : new int[]{R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            assertNull(dialogText(id));
        }
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
        String stream = serveStatusPage(200, "<html><body>12,1,40,100,9,128,Band - Song</body></html>");
        start();
        deliverList(new String[]{stream}, new String[]{"stream"});
        contextMenu(0, R.string.audio_context_menu_track_info);
        finishTrackInfo();

        String eol = System.getProperty("line.separator");
        assertEquals("Item 1" + eol + eol + "Band - Song", dialogText(R.id.title_text));
        String status = dialogText(R.id.shoutcast_text);
        assertTrue(status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status.contains(screen.getString(R.string.metadata_current_listeners, 12, 9)));
        assertTrue(status.contains(screen.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void aFailedStatusPageIsRememberedAndNotFetchedAgain() throws Exception {
        String stream = serveStatusPage(404, "gone");
        start();
        deliverList(new String[]{stream}, new String[]{"stream"});
        contextMenu(0, R.string.audio_context_menu_track_info);
        finishTrackInfo();
        assertEquals(stream, screen._lastBad7Html);
        ShadowDialog.getLatestDialog().dismiss();

        contextMenu(0, R.string.audio_context_menu_track_info);
        assertNull(screen._trackInfoTask);
        drive();
        assertEquals(1, pageRequests);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Item 1", dialogText(R.id.title_text));
    }

    @Test
    public void cancellingTheProgressDialogLeavesNoDialogAndNoTask() throws Exception {
        holdPage = true;
        start();
        deliverList(new String[]{serveStatusPage(200, "<html><body>1,1,1,1,1,1,Song</body></html>")}, new String[]{"stream"});
        contextMenu(0, R.string.audio_context_menu_track_info);
        MetadataTask task = screen._trackInfoTask;
        ShadowDialog.getLatestDialog().cancel();
        drive();
        release.countDown();
        assertTrue(task.isCancelled());
        assertNull(screen._trackInfoTask);
        assertNull(shadowOf(screen).getDialogById(3));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsTheUnableToast() {
        start();
        deliverList(new String[]{"missing.wav"}, new String[]{"asset"});
        contextMenu(0, R.string.audio_context_menu_track_info);
        drive();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
    }

    // ------------------------------------------------------------------------
    // Issue 5: ringtone, notification and alarm sound; share a track.
    // ------------------------------------------------------------------------

    private void allowSounds(boolean writeSettings) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), writeSettings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Hands the sound requests the screen started to SetRingtoneService. */
    private void runSetRingtoneService() {
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();
        for (Intent intent : otherServices) {
            if (intent.getComponent().getClassName().equals(P + "SetRingtoneService")) {
                service.onHandleIntent(intent);
            }
        }
        otherServices.clear();
    }

    private static byte[] read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            stream.transferTo(bytes);
            return bytes.toByteArray();
        }
    }

    /** The default sound of the type is a copy of the track. */
    private void assertDefaultSound(int type, String track) throws Exception {
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        assertNotNull(sound);
        assertArrayEquals(read(app.getAssets().open("Audio230643/playlist_4/" + track)),
                read(app.getContentResolver().openInputStream(sound)));
    }

    @Test
    public void ringtoneNotificationAndAlarmSoundsAreSet() throws Exception {
        allowSounds(true);
        start();
        contextMenu(0, R.string.audio_context_menu_ringtone);
        contextMenu(1, R.string.audio_context_menu_notification_sound);
        contextMenu(2, R.string.audio_context_menu_alarm_sound);
        drive();
        runSetRingtoneService();
        assertDefaultSound(RingtoneManager.TYPE_RINGTONE, "track_1.wav");
        assertDefaultSound(RingtoneManager.TYPE_NOTIFICATION, "track_2.wav");
        assertDefaultSound(RingtoneManager.TYPE_ALARM, "track_3.wav");
    }

    @Test
    public void withoutWriteSettingsTheScreenAsksFirstAndThenSetsTheSound() throws Exception {
        allowSounds(false);
        start();
        contextMenu(2, R.string.audio_context_menu_alarm_sound);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        drive();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        allowSounds(true);
        shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        drive();
        runSetRingtoneService();
        assertDefaultSound(RingtoneManager.TYPE_ALARM, "track_3.wav");
    }

    @Test
    public void withoutAPhoneNoRingtoneIsOffered() {
        start();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(contextMenuEntry(0, R.string.audio_context_menu_ringtone));
        assertNotNull(contextMenuEntry(0, R.string.audio_context_menu_alarm_sound));
    }

    @Test
    public void aLiveStreamIsRefusedAsASound() {
        allowSounds(true);
        start();
        deliverList(new String[]{"http://127.0.0.1:9/;stream.mp3"}, new String[]{"stream"});
        contextMenu(0, R.string.audio_context_menu_notification_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareATrackSendsItsShareText() {
        start();
        contextMenu(1, R.string.audio_context_menu_share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(screen.getString(R.string.listening_to, TRACK_2), send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
