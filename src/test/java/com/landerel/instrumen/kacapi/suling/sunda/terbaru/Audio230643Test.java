/*
 * Drives the Audio230643 screen end to end under Robolectric. setUp clears the static current
 * playlist, sets a 3000 ms play length, binds the audio and cache services and builds one playlist
 * manager for the test. The manage override records the last segment of each manager action and
 * runs the intent on that manager at once, while intents for other services are kept for replay by
 * runSetRingtoneService. deliverList swaps in a playlist by setting the static current one and
 * broadcasting PLAYLIST_LOADED, and finishTrackInfo waits out a started info task before driving
 * its result onto the screen.
 */
package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The jobs of the Audio230643 screen, run through the screen as the app joins it: the playlist
 * manager and AudioService handle what the screen starts, the MediaPlayer is Robolectric's.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio230643Test extends AudioScreenTestBase<Audio230643> {
    /**
     * Prefix shared by the app's intent actions and class names; for example, P +
     * "SetRingtoneService" is that service's full class name.
     */
    private static final String P = "com.landerel.instrumen.kacapi.suling.sunda.terbaru.";
    private static final String TRACK_1 = "Kacapi Suling 1 - Track 1";
    private static final String TRACK_2 = "Kacapi Suling 1 - Track 2";

    /**
     * Built once per test in setUp, so every manager intent the screen starts reaches this one
     * instance through manage.
     */
    private Audio230643_PlaylistManager manager;
    /**
     * Short action names in arrival order, which the tests compare to see which of LOAD and EXPAND
     * ran and in what order.
     */
    private final List<String> managerActions = new ArrayList<>();
    /**
     * Intents for services other than the playlist manager, held until runSetRingtoneService
     * replays the ringtone ones.
     */
    private final List<Intent> otherServices = new ArrayList<>();

    public Audio230643Test() {
        super(Audio230643.class, Audio230643_PlaylistManager.class);
    }

    @Before
    public void setUp() {
        // The current playlist is static, so clearing it keeps a list left by an earlier test from
        // reaching this test's screen.
        Audio230643_PlaylistManager.setCurrentPlaylist(null);
        // This 3000 ms play length is the one the tests read as a 0:03 total and outlast with a
        // 3500 ms idle.
        playFor(3000);
        bindServices(new Intent(P + "audio.action.START", null, app, AudioService.class),
                new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class));
        // Only created here; it handles nothing until manage hands it an intent.
        manager = Robolectric.buildService(Audio230643_PlaylistManager.class).create().get();
    }

    @Override
    protected void manage(Intent intent) {
        // The greedy pattern drops everything up to the last dot, so an action ending in
        // ".action.EXPAND" is recorded as "EXPAND".
        managerActions.add(intent.getAction().replaceAll(".*\\.", ""));
        // Called directly on the test thread, so the manager's work is done before manage returns.
        manager.onHandleIntent(intent);
    }

    @Override
    protected void other(Intent intent, String name) {
        otherServices.add(intent);
    }

    private void idleFor(long ms) {
        // Moves the main looper's clock forward by ms and runs every task due in that span, which
        // is how playback time passes in these tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        drive();
    }

    private String rowTitle(int row) {
        return ((TextView) row(row).findViewById(R.id.row_title)).getText().toString();
    }

    private void contextMenu(int row, int titleRes) {
        // The screen receives the entry exactly as it would receive a user's pick from the row's
        // context menu.
        activity.onContextItemSelected(titledEntry(row, titleRes));
    }

    /** Replaces the screen's list, as the playlist manager delivers a loaded one. */
    private void deliverList(String[] files, String[] types, String... titles) {
        // Only an empty titles array gets the default names "Item 1", "Item 2" and so on. A single
        // "" is one title and stays blank, which the untitled-track test relies on.
        if (titles.length == 0) {
            titles = new String[files.length];
            for (int i = 0; i < files.length; i++) {
                titles[i] = "Item " + (i + 1);
            }
        }
        // The titles also fill the description slot, so a blank title means a blank description
        // too.
        Playlist playlist = new Playlist.PlaylistBuilder(Audio230643.class.getName(), "Audio230643/playlist_4")
                .addTracks(files, titles, titles, types).build();
        // The static list is set before the broadcast, so the screen reacting to PLAYLIST_LOADED
        // reads this list rather than the previous one.
        Audio230643_PlaylistManager.setCurrentPlaylist(playlist);
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(P + "Audio230643.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        drive();
    }

    /** Lets a started track-info task finish and delivers its result. */
    private void finishTrackInfo() throws Exception {
        // A null task means the screen answered without a fetch, as with a remembered bad page.
        // get() blocks until the background work ends and rethrows its failure.
        if (activity._trackInfoTask != null) {
            activity._trackInfoTask.get();
        }
        drive();
    }

    // ------------------------------------------------------------------------
    // Issue 3: the playlist and playback.
    // ------------------------------------------------------------------------

    @Test
    public void dashboardRowOpensTheScreenWhichExpandsSavesThenLoadsItsTracks() {
        open(fromDashboard(0));

        // On a first open the manager is asked to EXPAND, and the list it builds is both shown and
        // stored in the files directory.
        assertEquals(3, recycler().getAdapter().getItemCount());
        assertEquals(TRACK_1, rowTitle(0));
        assertEquals("Kacapi Suling 1 - Track 3", rowTitle(2));
        assertTrue(managerActions.contains("EXPAND"));
        assertTrue(app.getFileStreamPath("Audio230643_playlist.json").exists());

        // Clearing first isolates the second open's actions: a fresh stored list is loaded, not
        // expanded again.
        managerActions.clear();
        open();
        assertEquals(3, recycler().getAdapter().getItemCount());
        assertTrue(managerActions.contains("LOAD"));
        assertFalse(managerActions.contains("EXPAND"));
    }

    @Test
    public void aStoredListOlderThanADayIsExpandedAgain() throws Exception {
        open();
        File file = app.getFileStreamPath("Audio230643_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Backdates the stored list by 2 × 86,400,000 = 172,800,000 ms, which is two days and past
        // the one-day limit.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        managerActions.clear();
        open();
        // The stale list is first loaded, found too old and then expanded, so LOAD comes before
        // EXPAND.
        assertEquals(List.of("LOAD", "EXPAND"), managerActions.subList(0, 2));
        assertEquals(3, recycler().getAdapter().getItemCount());
    }

    @Test
    public void theLaunchIntentsTrackIsPlayedInsteadOfTheFirst() {
        // AutoPlayTrack counts from zero, so 2 selects the third track, which plays at once.
        open(new Intent(app, Audio230643.class).putExtra("AutoPlayTrack", 2));
        assertEquals("Kacapi Suling 1 - Track 3", text(R.id.track_title));
        assertTrue(service.isPlaying());
    }

    @Test
    public void theCacheServiceIsBoundWhileTheScreenIsStarted() {
        ActivityController<Audio230643> controller = Robolectric.buildActivity(Audio230643.class).setup();
        // Two bindings are held while the screen is started, and stopping the controller must drop
        // both.
        assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
        controller.stop();
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void tappingATrackPlaysItAndShowsTitleTimesAndSeekBar() {
        open();
        // Rows count from zero, so row 1 plays TRACK_2.
        row(1).performClick();
        drive();
        assertTrue(service.isPlaying());
        assertEquals(TRACK_2, text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));

        // 1500 ms in, the clock shows whole seconds ("0:01") while the seek bar counts
        // milliseconds (at least 1000).
        idleFor(1500);
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 1000);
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
        assertEquals(TRACK_2, text(R.id.track_title));
        click(R.id.prev);
        assertEquals(TRACK_1, text(R.id.track_title));
        assertTrue(service.isPlaying());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        open();
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // fromUser set to true marks this as a drag. The time label moves to 0:02 at once, but the
        // service only reaches 2000 ms after drive.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        assertEquals("0:02", text(R.id.time_current));
        drive();
        // Only whole seconds are compared, so any milliseconds played after the seek don't matter.
        assertEquals(2, service.getPosition() / 1000);
    }

    @Test
    public void stopInTheOptionsMenuStops() {
        open();
        option(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangePlayAndAreRememberedOnTheNextStart() {
        open();
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        option(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

        // The track ends and, repeating one track, starts again.
        AudioItem playing = service.getCurrentItem();
        // 3500 ms outlasts the 3000 ms track, so the track ends; with ONE_TRACK repeat the same
        // item starts again even though shuffle is on.
        idleFor(3500);
        assertTrue(service.isPlaying());
        assertTrue(AudioItem.areSame(playing, service.getCurrentItem()));

        // Both modes are changed before reopening: repeat all comes from the menu and, through the
        // indicator, shuffle goes back off, so the reopened screen must restore both.
        option(R.id.repeat_mode_all);
        click(R.id.indicator_shuffle);
        open();
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Called so the check marks are refreshed from the remembered modes before they are read.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void shareInTheOptionsMenuSendsTheNowPlayingText() {
        open();
        option(R.id.share);
        assertEquals(activity.getString(R.string.listening_to, TRACK_1), sharedText());
    }

    @Test
    public void refreshRebuildsTheListWithTheSpinnerShownMeanwhile() {
        open();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        managerActions.clear();
        // Selecting refresh expands its action view as a spinner. The EXPAND intent it starts is
        // only handled by the drive that follows, after which the spinner collapses.
        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        drive();
        assertEquals(List.of("EXPAND"), managerActions.subList(0, 1));
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(3, recycler().getAdapter().getItemCount());
    }

    @Test
    public void noPlaylistOrABadIndexShowsTheScreensMessage() {
        // Built directly, with no dashboard intent and with the current playlist cleared in setUp,
        // so the screen has no list when next is clicked.
        activity = Robolectric.buildActivity(Audio230643.class).setup().get();
        activity.findViewById(R.id.next).performClick();
        assertEquals(activity.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());

        drive();
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // A hand-built item not taken from any row's menu, which the screen answers with the
        // could-not-get-item message.
        activity.onContextItemSelected(menu.add(4, 7, 0, "share"));
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }

    // ------------------------------------------------------------------------
    // Issue 4: track info.
    // ------------------------------------------------------------------------

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // Maps every asset file descriptor to the single data source "asset", so the artist and
        // year added below apply to whichever asset track is opened.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Piper");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        open();
        contextMenu(1, R.string.audio_context_menu_track_info);
        finishTrackInfo();

        assertEquals(TRACK_2, dialogText(R.id.title_text));
        assertEquals("Piper", dialogText(R.id.artist_text));
        assertEquals("2020", dialogText(R.id.year_text));
        assertNull(dialogText(R.id.album_text));
        assertNull(dialogText(R.id.shoutcast_text));
        // "Placeholder tone 2" is the second track's description from the bundled playlist.
        assertEquals("Placeholder tone 2", dialogText(R.id.description_text));
    }

    @Test
    public void anUntitledUntaggedTrackShowsTheNoTitleTextAndNoEmptyRows() throws Exception {
        open();
        // One blank title, not an empty array, so the track stays untitled and, since titles
        // double as descriptions, undescribed.
        deliverList(new String[]{"track_1.wav"}, new String[]{"asset"}, "");
        contextMenu(0, R.string.audio_context_menu_track_info);
        finishTrackInfo();
        assertEquals(activity.getString(R.string.track_has_no_title), dialogText(R.id.title_text));
        for (int id : new int[]{R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            assertNull(dialogText(id));
        }
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
        // The page's first and fifth numbers appear in the listeners line, the sixth as the
        // bitrate and the last field as the song, as the assertions below check.
        String stream = serveStatusPage(200, "<html><body>12,1,40,100,9,128,Band - Song</body></html>");
        open();
        deliverList(new String[]{stream}, new String[]{"stream"});
        contextMenu(0, R.string.audio_context_menu_track_info);
        finishTrackInfo();

        String eol = System.getProperty("line.separator");
        // The dialog title is the list title, a blank line and then the song, joined with the
        // platform line separator.
        assertEquals("Item 1" + eol + eol + "Band - Song", dialogText(R.id.title_text));
        String status = dialogText(R.id.shoutcast_text);
        assertTrue(status.startsWith(activity.getString(R.string.metadata_status_online)));
        assertTrue(status.contains(activity.getString(R.string.metadata_current_listeners, 12, 9)));
        assertTrue(status.contains(activity.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void aFailedStatusPageIsRememberedAndNotFetchedAgain() throws Exception {
        String stream = serveStatusPage(404, "gone");
        open();
        deliverList(new String[]{stream}, new String[]{"stream"});
        contextMenu(0, R.string.audio_context_menu_track_info);
        finishTrackInfo();
        // The failing stream's address is remembered on the screen.
        assertEquals(stream, activity._lastBadHtml);
        ShadowDialog.getLatestDialog().dismiss();

        contextMenu(0, R.string.audio_context_menu_track_info);
        // The second request starts no task, so the page is not fetched again; the single hit
        // below confirms it.
        assertNull(activity._trackInfoTask);
        drive();
        assertEquals(1, hits);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // With no status data, the dialog falls back to the title from the list.
        assertEquals("Item 1", dialogText(R.id.title_text));
    }

    @Test
    public void cancellingTheProgressDialogLeavesNoDialogAndNoTask() throws Exception {
        // A one-count latch is in place before the fetch starts and is released only after the
        // cancel, so the cancel lands while the fetch is still waiting.
        hold = new CountDownLatch(1);
        open();
        deliverList(new String[]{serveStatusPage(200, "<html><body>1,1,1,1,1,1,Song</body></html>")}, new String[]{"stream"});
        contextMenu(0, R.string.audio_context_menu_track_info);
        MetadataTask task = activity._trackInfoTask;
        ShadowDialog.getLatestDialog().cancel();
        drive();
        hold.countDown();
        assertTrue(task.isCancelled());
        assertNull(activity._trackInfoTask);
        assertNull(shadowOf(activity).getDialogById(3));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsTheUnableToast() {
        open();
        // missing.wav is not among the assets, so no info can be read and no info dialog opens.
        deliverList(new String[]{"missing.wav"}, new String[]{"asset"});
        contextMenu(0, R.string.audio_context_menu_track_info);
        drive();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
    }

    // ------------------------------------------------------------------------
    // Issue 5: ringtone, notification and alarm sound; share a track.
    // ------------------------------------------------------------------------

    private void allowSounds(boolean writeSettings) {
        // Ringtone entries need storage access and a phone; GSM supplies a phone type, and
        // writeSettings chooses whether the screen must ask for write-settings permission first.
        allowStorage();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        canWrite(writeSettings);
    }

    /** Hands the sound requests the screen started to SetRingtoneService. */
    private void runSetRingtoneService() {
        // Created without an intent. Each matching intent is handed over synchronously, and then
        // the list is cleared so a later call replays nothing twice.
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();
        for (Intent intent : otherServices) {
            if (intent.getComponent().getClassName().equals(P + "SetRingtoneService")) {
                service.onHandleIntent(intent);
            }
        }
        otherServices.clear();
    }

    /** The default sound of the type is a copy of the track. */
    private void assertDefaultSound(int type, String track) throws Exception {
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        assertNotNull(sound);
        // The default sound's content must equal the asset's bytes, which shows the track was
        // copied behind the new URI.
        assertArrayEquals(bytes(app.getAssets().open("Audio230643/playlist_4/" + track)),
                bytes(app.getContentResolver().openInputStream(sound)));
    }

    @Test
    public void ringtoneNotificationAndAlarmSoundsAreSet() throws Exception {
        allowSounds(true);
        open();
        // Rows 0 to 2 each go to a different sound type, so each type ends up with track_(row +
        // 1).wav.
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
        open();
        contextMenu(2, R.string.audio_context_menu_alarm_sound);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting the dialog sends the user to the write-settings screen for a result.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        drive();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // Permission is granted before the result arrives, so the screen finds it when handling
        // RESULT_OK.
        allowSounds(true);
        shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        drive();
        runSetRingtoneService();
        assertDefaultSound(RingtoneManager.TYPE_ALARM, "track_3.wav");
    }

    @Test
    public void withoutAPhoneNoRingtoneIsOffered() {
        open();
        // Set after open, so the context menu built next for row 0 reflects a device without a
        // phone.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(titledEntry(0, R.string.audio_context_menu_ringtone));
        assertNotNull(titledEntry(0, R.string.audio_context_menu_alarm_sound));
    }

    @Test
    public void aLiveStreamIsRefusedAsASound() {
        allowSounds(true);
        open();
        // A stream-type entry, which the screen refuses as a sound because of its type.
        deliverList(new String[]{"http://127.0.0.1:9/;stream.mp3"}, new String[]{"stream"});
        contextMenu(0, R.string.audio_context_menu_notification_sound);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareATrackSendsItsShareText() {
        open();
        contextMenu(1, R.string.audio_context_menu_share);
        assertEquals(activity.getString(R.string.listening_to, TRACK_2), sharedText());
    }
}
