package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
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

/**
 * The jobs of the Audio230655 screen, run as the app joins it: the screen binds AudioService and
 * AudioCacheService, and the services it starts are handed their intents here. Every track is a
 * 5 s tone to the shadow media player.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio230655Test {
    private static final String FILE = "Audio230655_playlist.json";
    private static final String PM = "com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230655.PlaylistManager.action.";
    private Application app;
    private AudioService service;
    private ActivityController<Audio230655> controller;
    private Audio230655 activity;
    private HttpServer server;
    /** Makes the status page answer only after a while. */
    private volatile boolean slow;
    /** The actions of the services started so far, in order. */
    private final List<String> started = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Audio230655_PlaylistManager.setCurrentPlaylist(null);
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
        if (server != null) {
            server.stop(0);
        }
        ShadowMediaMetadataRetriever.reset();
        DataSource.reset();
    }

    /** Hands every started service its intent, and delivers the broadcasts, until all is quiet. */
    private void drive() {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started.add(intent.getAction());
            String name = intent.getComponent().getClassName();
            if (name.equals(Audio230655_PlaylistManager.class.getName()))
                Robolectric.buildService(Audio230655_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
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

    private Audio230655 open() {
        controller = Robolectric.buildActivity(Audio230655.class, new Intent(app, Audio230655.class)).setup();
        activity = controller.get();
        drive();
        return activity;
    }

    private void reopen() {
        controller.pause().stop().destroy();
        started.clear();
        open();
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
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
                drive();
                return;
            }
        }
        throw new AssertionError("No item of group " + group);
    }

    /** The text of the track info dialog's view, and whether its row shows. */
    private String info(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /** Waits for a still running track-info task and delivers its result. */
    private void finishInfoTask() throws Exception {
        if (activity.metadataTask != null) {
            activity.metadataTask.get();
        }
        drive();
    }

    /** Storage is mounted and storage access granted. */
    private void soundsCanBeSet() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private void writeSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private static byte[] readAll(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    private String sharedText() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void dashboardRowOpensTheScreenExpandedFirstThenLoadedFromItsFile() {
        MainActivity dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView rows = dashboard.findViewById(R.id.recycler);
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 1920);
        rows.findViewHolderForAdapterPosition(4).itemView.performClick();
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Audio230655.class.getName(), intent.getComponent().getClassName());

        controller = Robolectric.buildActivity(Audio230655.class, intent).setup();
        activity = controller.get();
        drive();
        assertEquals(3, recycler().getAdapter().getItemCount());
        assertEquals("Kacapi Suling 5 - Track 2", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
        assertTrue(started.toString(), started.contains(PM + "EXPAND"));
        assertTrue(new File(app.getFilesDir(), FILE).exists());

        reopen();
        assertEquals(3, recycler().getAdapter().getItemCount());
        assertTrue(started.toString(), started.contains(PM + "LOAD"));
        assertFalse(started.toString(), started.contains(PM + "EXPAND"));
    }

    @Test
    public void tappingATrackPlaysItWithTitleTimesAndAMovingSeekBar() {
        open();
        row(2).performClick();
        drive();
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals("Kacapi Suling 5 - Track 3", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals(5000, seekBar.getMax());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(String.valueOf(seekBar.getProgress()), seekBar.getProgress() >= 2000);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void pauseAndPlayButtons() {
        open();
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
        open();
        click(R.id.next);
        click(R.id.next);
        assertEquals("Kacapi Suling 5 - Track 3", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Kacapi Suling 5 - Track 2", text(R.id.track_title));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        open();
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        assertEquals("0:03", text(R.id.time_current));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(service.getPosition() >= 3000);
    }

    @Test
    public void stopInTheOptionsMenuStopsPlayback() {
        open();
        assertTrue(service.isPlaying());
        option(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreRememberedOnNextStart() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        option(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        reopen();
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        option(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void shareNowPlayingSendsTheServicesTrack() {
        open();
        option(R.id.share);
        assertEquals("Listening to Kacapi Suling 5 - Track 1", sharedText());
    }

    @Test
    public void refreshExpandsTheListAgain() {
        open();
        started.clear();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        drive();
        assertTrue(started.toString(), started.contains(PM + "EXPAND"));
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(3, recycler().getAdapter().getItemCount());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // Every asset descriptor is the same data source to the shadow retriever.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Piper");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        open();
        contextItem(1, 6);
        finishInfoTask();
        assertEquals("Kacapi Suling 5 - Track 2", info(R.id.title_text));
        assertEquals("Piper", info(R.id.artist_text));
        assertEquals("2020", info(R.id.year_text));
        assertNull(info(R.id.album_text));
        assertEquals("Placeholder tone 2", info(R.id.description_text));
    }

    /** Opens the screen on a saved list whose one track is a live stream of a local server. */
    private String openStream(int status) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            try {
                Thread.sleep(slow ? 1500 : 0);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = "<html><body>12,1,40,100,9,128,Band - Song</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        openTrack(uri, "stream");
        return uri;
    }

    /** Opens the screen on a saved list of one track "Radio", or of none for a null uri. */
    private void openTrack(String uri, String type) throws Exception {
        String[] uris = uri != null ? new String[]{uri} : new String[0];
        Playlist playlist = new Playlist.PlaylistBuilder(Audio230655.class.getName(), "Audio230655/playlist_8")
                .addTracks(uris, new String[]{"Radio"}, new String[]{"Live"}, new String[]{type}).build();
        new Playlist.PlaylistLoader(playlist).write(app, FILE);
        open();
    }

    @Test
    public void trackInfoOfAMissingAssetShowsTheCodesMessage() throws Exception {
        openTrack("missing.wav", "asset");
        contextItem(0, 6);
        assertEquals(app.getString(R.string.specified_audio_does_not_exist_ellipses) + " (\"missing.wav\")",
                ShadowToast.getTextOfLatestToast());
        assertNull(activity.metadataTask);
        assertNull(activity.trackInfoItem);
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
        openStream(200);
        contextItem(0, 6);
        finishInfoTask();
        String separator = System.getProperty("line.separator");
        assertEquals("Radio" + separator + separator + "Band - Song", info(R.id.title_text));
        assertTrue(info(R.id.shoutcast_text), info(R.id.shoutcast_text).startsWith(
                "Stream is online" + separator + "Listeners: 12 of 9" + separator + "Peak listeners: 40"));
    }

    @Test
    public void aStreamWhoseStatusPageFailsIsRememberedAndNotFetchedAgain() throws Exception {
        String uri = openStream(404);
        contextItem(0, 6);
        finishInfoTask();
        assertEquals(uri, activity.lastBadHtml);
        assertEquals("Radio", info(R.id.title_text));
        ShadowDialog.getLatestDialog().dismiss();

        contextItem(0, 6);
        assertNull(activity.metadataTask);
        assertEquals("Radio", info(R.id.title_text));
        assertNull(info(R.id.shoutcast_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
        slow = true;
        openStream(200);
        contextItem(0, 6);
        MetadataTask task = activity.metadataTask;
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertTrue(task.isCancelled());
        assertNull(activity.metadataTask);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmWithPermissionsGranted() throws Exception {
        soundsCanBeSet();
        open();
        contextItem(0, 1);
        contextItem(1, 2);
        contextItem(2, 3);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        assertArrayEquals(readAll(app.getAssets().open("Audio230655/playlist_8/track_3.wav")),
                readAll(app.getContentResolver().openInputStream(alarm)));
    }

    @Test
    public void withoutWriteSettingsTheScreenAsksFirstAndContinuesOnceGranted() {
        soundsCanBeSet();
        writeSettings(AppOpsManager.MODE_ERRORED);
        open();
        contextItem(1, 2);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, 0, null);
        drive();
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
    }

    @Test
    public void aLiveStreamIsNotSetAsASound() throws Exception {
        soundsCanBeSet();
        openStream(200);
        contextItem(0, 3);
        assertEquals("A live stream cannot be set as the " + app.getString(R.string.alarm_sound) + ".", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareATrackSendsItsShareText() {
        open();
        contextItem(2, 4);
        assertEquals("Listening to Kacapi Suling 5 - Track 3", sharedText());
    }

    @Test
    public void anEmptyListPlaysNothing() throws Exception {
        openTrack(null, null);
        assertEquals(0, recycler().getAdapter().getItemCount());
        click(R.id.play);
        click(R.id.next);
        assertFalse(service.isPlaying());
        assertEquals(app.getString(R.string.audio_service_no_track), text(R.id.track_title));
    }

    @Test
    public void withoutAPhoneNoRingtoneIsOffered() {
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        open();
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(0).createContextMenu(menu);
        assertEquals(4, menu.size());
        for (int i = 0; i < menu.size(); i++) {
            assertTrue(menu.getItem(i).getGroupId() != 1);
        }
    }

    @Test
    public void aBadIndexShowsTheCodesOwnMessages() {
        open();
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        menu.add(4, 7, 0, "share");
        menu.add(6, 7, 0, "info");
        activity.onContextItemSelected(menu.getItem(0));
        assertEquals(app.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        activity.onContextItemSelected(menu.getItem(1));
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
