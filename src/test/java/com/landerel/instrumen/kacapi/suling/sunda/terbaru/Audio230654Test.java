/*
 * Robolectric tests that drive the Audio230654 screen as the app does: the screen binds the audio
 * and cache services, and every playlist-manager intent is run on a fresh manager built for that
 * intent. Tests then check the list shown, playback state, toasts, menu check marks, the info
 * dialog of an asset or a live stream, and the default sounds written through the ringtone
 * entries. The static current playlist is cleared before each test, and started actions are
 * recorded so tests can tell whether a start loaded or expanded its tracks.
 */
package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

/**
 * The jobs of the Audio230654 screen, run as the app joins it: the screen binds AudioService and
 * AudioCacheService, and the services it starts are handed their intents here.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio230654Test extends AudioScreenTestBase<Audio230654> {
    /**
     * The playlist file this screen reads on start and writes after expanding.
     */
    private static final String FILE = "Audio230654_playlist.json";

    public Audio230654Test() {
        super(Audio230654.class, Audio230654_PlaylistManager.class);
    }

    @Before
    public void setUp() {
        // The manager keeps its current playlist in a static field, which would otherwise carry
        // into the next test.
        Audio230654_PlaylistManager.setCurrentPlaylist(null);
        // Gives played tracks a 5000 ms length, so the total time reads 0:05.
        playFor(5000);
        bindServices();
    }

    @Override
    protected void manage(Intent intent) {
        // Each request gets a new manager service created with that intent and handled
        // synchronously, so no manager state outlives one request.
        Robolectric.buildService(Audio230654_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
    }

    @Test
    public void dashboardRowOpensTheScreenExpandedFirstThenLoadedFromItsFile() {
        // Dashboard row 3 launches this screen.
        Intent intent = fromDashboard(3);
        assertEquals(Audio230654.class.getName(), intent.getComponent().getClassName());

        open(intent);
        assertEquals(3, recycler().getAdapter().getItemCount());
        // With no file yet the first start expands the assets and the list is written to FILE.
        assertTrue(started.toString(), started.contains(Audio230654_PlaylistManager.ACTION_EXPAND));
        assertTrue(new File(app.getFilesDir(), FILE).exists());

        controller.pause().stop().destroy();
        // Clearing started before reopening leaves only the second start's actions, which must
        // include LOAD and exclude EXPAND.
        started.clear();
        open(new Intent(app, Audio230654.class));
        assertEquals(3, recycler().getAdapter().getItemCount());
        assertTrue(started.toString(), started.contains(Audio230654_PlaylistManager.ACTION_LOAD));
        assertTrue(started.toString(), !started.contains(Audio230654_PlaylistManager.ACTION_EXPAND));
    }

    private void later(int seconds) {
        // Advances the main looper's clock, running tasks posted for that span, such as the
        // progress updates.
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
        // After 2 s of a 5 s track the seek bar's progress in whole seconds is 2, matching the
        // 0:02 label.
        assertEquals(2, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() / 1000);
    }

    @Test
    public void pauseAndPlayButtons() {
        open(new Intent(app, Audio230654.class));
        // Opening starts playback, so pause is the button that shows first.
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
        // Next twice moves index 0 to 1 to 2; prev then returns to index 1, whose title is Track
        // 2.
        click(R.id.next);
        click(R.id.prev);
        assertEquals("Kacapi Suling 4 - Track 2", text(R.id.track_title));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        open(new Intent(app, Audio230654.class));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener as a user drag to 3000 ms; the label changes at once, and the service
        // position after a second has passed.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        assertEquals("0:03", text(R.id.time_current));
        later(1);
        assertTrue(service.getPosition() >= 3000);
    }

    @Test
    public void stopInTheOptionsMenuStopsPlayback() {
        open(new Intent(app, Audio230654.class));
        assertTrue(service.isPlaying());
        option(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        // After stop, play is shown again so playback can be restarted.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    private void reopen() {
        reopenWith(new Intent(app, Audio230654.class));
    }

    private void reopenWith(Intent intent) {
        // The old instance is paused, stopped and destroyed before the new one opens, as on a real
        // restart.
        controller.pause().stop().destroy();
        open(intent);
    }

    @Test
    public void shuffleButtonAndMenuAreRememberedOnTheNextStart() {
        open(new Intent(app, Audio230654.class));
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        reopen();
        // The button's choice is shown as the checked menu item after a restart.
        assertTrue(menuItem(R.id.shuffle_mode_on).isChecked());
        option(R.id.shuffle_mode_off);
        reopen();
        // Turning shuffle off from the menu is kept too, and the service starts again in
        // SEQUENTIAL mode.
        assertTrue(menuItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void repeatButtonCyclesAndTheMenuChoiceIsRememberedOnTheNextStart() {
        open(new Intent(app, Audio230654.class));
        // The repeat button cycles: one press gives ONE_TRACK, a second gives ALL_TRACKS with the
        // repeating-all toast.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // The last menu choice, single, is what the next start restores and checks.
        option(R.id.repeat_mode_single);
        reopen();
        assertTrue(menuItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void shareInTheOptionsMenuSendsWhatIsPlaying() {
        open(new Intent(app, Audio230654.class));
        option(R.id.share);
        // With nothing tapped the first track is playing, so share names Track 1.
        assertEquals(app.getString(R.string.listening_to, "Kacapi Suling 4 - Track 1"), sharedText());
    }

    @Test
    public void refreshExpandsTheListAgainWithASpinnerMeanwhile() {
        open(new Intent(app, Audio230654.class));
        started.clear();
        activity.onOptionsItemSelected(menuItem(R.id.refresh));
        // The refresh action view is expanded while EXPAND is pending and collapsed once the list
        // is back with its 3 tracks.
        assertTrue(menuItem(R.id.refresh).isActionViewExpanded());
        drive();
        assertTrue(started.toString(), started.contains(Audio230654_PlaylistManager.ACTION_EXPAND));
        assertTrue(!menuItem(R.id.refresh).isActionViewExpanded());
        assertEquals(3, recycler().getAdapter().getItemCount());
    }

    /** Picks "Track info" of a row and lets its task finish. */
    private Dialog trackInfo(int index) throws Exception {
        // infoTask stays null when the screen needs no fetch, so get() is called only when a task
        // exists.
        activity.onContextItemSelected(contextEntry(index, 6));
        // get() blocks until the background work ends, and drive then delivers its result and
        // dialog on the main thread.
        if (activity.infoTask != null)
            activity.infoTask.get();
        drive();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // Keys each asset by its start offset, so metadata added for track_2's descriptor matches
        // that track alone.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor fd = app.getAssets().openFd("Audio230654/playlist_7/track_2.wav");
        // The DataSource is made from track_2's offset and length; the descriptor can be closed
        // because the key uses only the offset.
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
        // With no album tag the album row reads null, while the description comes from the
        // playlist entry.
        assertEquals(null, text(dialog, R.id.album_text));
        assertEquals("Placeholder tone 2", text(dialog, R.id.description_text));
    }

    @Test
    public void rotatingWhileAnAssetsInfoLoadsShowsItOnceTheListIsBack() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor fd = app.getAssets().openFd("Audio230654/playlist_7/track_2.wav");
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        fd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Piper");
        open(new Intent(app, Audio230654.class));
        // The latch keeps the info task from finishing while the screen is recreated underneath
        // it.
        CountDownLatch busy = holdAsyncTasks();
        activity.onContextItemSelected(contextEntry(1, 6));
        // Recreation swaps the activity, so the field is read again and the rest of the test works
        // on the new instance.
        controller.recreate();
        activity = controller.get();
        // Android restores the progress dialog here, before the list is back; Robolectric does not.
        activity.showDialog(3);
        // Releasing the latch lets the task finish; its result must reach the new instance and
        // show the artist there.
        busy.countDown();
        // The new instance holds the running task, so its result is awaited through it.
        activity.infoTask.get();
        drive();
        assertEquals("Piper", text(ShadowDialog.getLatestDialog(), R.id.artist_text));
    }

    /** Serves a stream's status page on 127.0.0.1 and lists the stream as the screen's track 2. */
    private String serveStream(int code, String page) throws Exception {
        // The returned uri is compared with lastBadHtml in the failure test.
        String uri = serveStatusPage(code, page);
        openWithSecondTrack(uri, "stream");
        return uri;
    }

    /** Opens the screen on a saved list whose second track is "Radio" with this uri and type. */
    private void openWithSecondTrack(String uri, String type) throws Exception {
        // Track 1 is the asset "Tone" with an empty description; track 2 is "Radio", description
        // "Live", with the given uri and type.
        Playlist list = new Playlist.PlaylistBuilder(Audio230654.class.getName(), "Audio230654/playlist_7")
                .addTracks(new String[] {"track_1.wav", uri}, new String[] {"Tone", "Radio"}, new String[] {"", "Live"},
                        new String[] {"asset", type}).build();
        // Writing the list first makes the screen load these two tracks instead of expanding the
        // asset folder.
        new Playlist.PlaylistLoader(list).write(app, FILE);
        open(new Intent(app, Audio230654.class));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
        // The body gives current listeners 12 with 9 and bitrate 128, which the status text must
        // contain.
        serveStream(200, "<html><body>12,1,40,100,9,128,Band - Song</body></html>");
        Dialog dialog = trackInfo(1);
        String line = System.getProperty("line.separator");
        // The title joins the playlist title and the page's song with one blank line, using the
        // platform separator.
        assertEquals("Radio" + line + line + "Band - Song", text(dialog, R.id.title_text));
        String status = text(dialog, R.id.shoutcast_text);
        assertTrue(status, status.startsWith(app.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(app.getString(R.string.metadata_current_listeners, 12, 9)));
        assertTrue(status, status.contains(app.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void aStreamWhoseStatusPageFailedIsNotFetchedAgain() throws Exception {
        // A 404 page is treated as failed: the title falls back to "Radio", no status row shows
        // and the uri is recorded.
        String uri = serveStream(404, "gone");
        Dialog dialog = trackInfo(1);
        assertEquals("Radio", text(dialog, R.id.title_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
        assertEquals(uri, activity.lastBadHtml);
        // The second request still shows a dialog but makes no new request; the server was hit
        // once in total.
        trackInfo(1);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, hits);
    }

    @Test
    public void trackInfoOfAMissingAssetShowsWhatTheListKnows() throws Exception {
        // A missing asset file leaves no task running; the dialog shows only the list's title and
        // description.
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
        // The latch is set before serving the stream and released only after the progress dialog
        // has been cancelled.
        hold = new CountDownLatch(1);
        serveStream(200, "<html><body>1,1,1,1,1,1,Song</body></html>");
        activity.onContextItemSelected(contextEntry(1, 6));
        MetadataTask task = activity.infoTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        // Cancelling must cancel the task and clear infoTask before the held response is released.
        progress.cancel();
        drive();
        assertTrue(task.isCancelled());
        assertEquals(null, activity.infoTask);
        assertTrue(!progress.isShowing());
        hold.countDown();
        drive();
        // Once the held fetch ends no info dialog follows: the latest dialog is still the
        // cancelled progress one.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    /** External storage mounted and writable, and the write-settings access given or not. */
    private void allowStorage(boolean writeSettings) {
        allowStorage();
        canWrite(writeSettings);
    }

    /** The type's default sound is a copy of the asset's bytes. */
    private void assertDefaultSound(int type, String asset) throws Exception {
        // Reads the type's current default uri and compares its bytes through the content resolver
        // with the asset file.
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
        // Rows 0, 1 and 2 each pick an entry whose sound lands in the ringtone, notification and
        // alarm defaults, with tracks 1, 2 and 3 copied in turn.
        activity.onContextItemSelected(contextEntry(0, 1));
        activity.onContextItemSelected(contextEntry(1, 2));
        activity.onContextItemSelected(contextEntry(2, 3));
        // One drive runs all three started requests before the bytes are compared.
        drive();
        assertDefaultSound(RingtoneManager.TYPE_RINGTONE, "track_1.wav");
        assertDefaultSound(RingtoneManager.TYPE_NOTIFICATION, "track_2.wav");
        assertDefaultSound(RingtoneManager.TYPE_ALARM, "track_3.wav");
    }

    @Test
    public void withoutWriteSettingsTheScreenAsksFirstAndThenSetsTheSound() throws Exception {
        allowStorage(false);
        open(new Intent(app, Audio230654.class));
        activity.onContextItemSelected(contextEntry(1, 2));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The confirmation opens the system write-settings screen.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Access is granted before the result is delivered, so the held notification request now
        // writes track 2's copy.
        canWrite(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        drive();
        assertDefaultSound(RingtoneManager.TYPE_NOTIFICATION, "track_2.wav");
    }

    @Test
    public void aLiveStreamIsRefusedAsAlarmSound() throws Exception {
        allowStorage(true);
        // The second track is a live stream; its status page plays no part in the refusal.
        serveStream(200, "");
        activity.onContextItemSelected(contextEntry(1, 3));
        drive();
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        // The alarm default stays null, so nothing was written for the refused stream.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareInTheContextMenuSendsTheTrack() {
        open(new Intent(app, Audio230654.class));
        // Row 2's share entry names the third track.
        activity.onContextItemSelected(contextEntry(2, 4));
        assertEquals(app.getString(R.string.listening_to, "Kacapi Suling 4 - Track 3"), sharedText());
    }

    @Test
    public void noPlaylistYetOrABadIndexShowsTheScreensMessage() {
        // Opened directly with no loaded playlist, so next has nothing to move through and toasts
        // error_no_playlist.
        controller = Robolectric.buildActivity(Audio230654.class, new Intent(app, Audio230654.class)).setup();
        activity = controller.get();
        activity.findViewById(R.id.next).performClick();
        assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        drive();
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // An item added by hand, not built from a row, gives the could-not-get-selected-item
        // toast.
        activity.onContextItemSelected(menu.add(4, 7, 0, "share"));
        assertEquals(app.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void launchExtrasPickTheTrackToStartOrNoneFromTheNotification() {
        // Coming from the notification, the screen leaves playback stopped.
        open(new Intent(app, Audio230654.class).putExtra("fromNotification", true));
        assertTrue(service.isStopped());
        // AutoPlayTrack is a 0-based index: 2 starts the third track, so the title is Track 3 and
        // the service plays.
        reopenWith(new Intent(app, Audio230654.class).putExtra("AutoPlayTrack", 2));
        assertTrue(service.isPlaying());
        assertEquals("Kacapi Suling 4 - Track 3", text(R.id.track_title));
    }
}
