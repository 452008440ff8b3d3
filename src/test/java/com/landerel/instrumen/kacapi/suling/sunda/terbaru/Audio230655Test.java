/*
 * Tests of the Audio230655 screen under Robolectric. Before each test, setUp clears the manager's
 * static current playlist, gives every track a 5000 ms play time and binds the services. Each test
 * then opens the screen through the AudioScreenTestBase helpers, drives the main looper and
 * asserts on the rows, the bound service, the controls, toasts and dialogs. The playlist manager's
 * intents run synchronously through manage, so each load or expand ends before the test goes on.
 * The started list holds the actions and class names the screen started; tests clear it between
 * phases so a check only sees the latest open.
 */
package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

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
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

/**
 * The jobs of the Audio230655 screen, run as the app joins it: the screen binds AudioService and
 * AudioCacheService, and the services it starts are handed their intents here. Every track is a
 * 5 s tone to the shadow media player.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio230655Test extends AudioScreenTestBase<Audio230655> {
    /**
     * Name of the screen's saved playlist in the app files dir; the first open writes it, and
     * openTrack writes its own list under it before opening.
     */
    private static final String FILE = "Audio230655_playlist.json";
    /**
     * Prefix of the manager's actions; PM + "EXPAND" or PM + "LOAD" is the full action string the
     * started list is checked for.
     */
    private static final String PM = "com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230655.PlaylistManager.action.";

    public Audio230655Test() {
        super(Audio230655.class, Audio230655_PlaylistManager.class);
    }

    @Before
    public void setUp() {
        // The current playlist is set through a static call, so it is cleared here to keep one
        // test's list from showing up in the next.
        Audio230655_PlaylistManager.setCurrentPlaylist(null);
        // With 5000 ms per track, the total-time label reads "0:05" and the seek bar's max is
        // 5000, as the playback test asserts.
        playFor(5000);
        bindServices();
    }

    @Override
    protected void manage(Intent intent) {
        // Builds and creates a real manager and calls onHandleIntent on the test thread, so the
        // playlist work has finished when manage returns and the next assertion sees its result.
        Robolectric.buildService(Audio230655_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
    }

    /**
     * Takes the activity through pause, stop and destroy and clears started, so the checks after
     * the next open see only what that open started.
     */
    private void reopen() {
        controller.pause().stop().destroy();
        started.clear();
        open();
    }

    /** Waits for a still running track-info task and delivers its result. */
    private void finishInfoTask() throws Exception {
        // The task is null when no fetch was started, for example for a stream already in
        // lastBadHtml. get blocks until the background work ends, and drive then lets the main
        // looper deliver the result to the dialog.
        if (activity.metadataTask != null) {
            activity.metadataTask.get();
        }
        drive();
    }

    @Test
    public void dashboardRowOpensTheScreenExpandedFirstThenLoadedFromItsFile() {
        // Dashboard row 4 must lead to this screen.
        Intent intent = fromDashboard(4);
        assertEquals(Audio230655.class.getName(), intent.getComponent().getClassName());

        open(intent);
        // With no saved file yet, the first open expands the bundled list: three rows, the EXPAND
        // action started and the playlist file written.
        assertEquals(3, recycler().getAdapter().getItemCount());
        assertEquals("Kacapi Suling 5 - Track 2", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
        assertTrue(started.toString(), started.contains(PM + "EXPAND"));
        assertTrue(new File(app.getFilesDir(), FILE).exists());

        // On the second open the file exists, so the screen must take the LOAD path and must not
        // expand again.
        reopen();
        assertEquals(3, recycler().getAdapter().getItemCount());
        assertTrue(started.toString(), started.contains(PM + "LOAD"));
        assertFalse(started.toString(), started.contains(PM + "EXPAND"));
    }

    @Test
    public void aFileThatIsNotAPlaylistIsALoadErrorNotALoadThatNeverEnds() throws Exception {
        // Text that is not a playlist is put in the file and a load is run directly; the status
        // must end as ERROR_LOADING with loading cleared, so the screen does not wait on a load
        // that never ends.
        Files.write(new File(app.getFilesDir(), FILE).toPath(), "not a playlist".getBytes("UTF-8"));
        manage(Audio230655_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio230655_PlaylistManager.readStatus(app));
        assertFalse(Audio230655_PlaylistManager.isLoading(app));
    }

    @Test
    public void tappingATrackPlaysItWithTitleTimesAndAMovingSeekBar() {
        open();
        // The third row (index 2) becomes the current track and plays; drive passes the service's
        // updates to the title, time labels and seek bar.
        row(2).performClick();
        drive();
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals("Kacapi Suling 5 - Track 3", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals(5000, seekBar.getMax());
        // After 2100 ms of looper time the progress must be at least 2000, and the current-time
        // label shows 2 whole seconds as "0:02", in the same m:ss form as "0:05" for 5000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(String.valueOf(seekBar.getProgress()), seekBar.getProgress() >= 2000);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void pauseAndPlayButtons() {
        open();
        // Pausing swaps the buttons: play becomes visible and pause is gone, and play swaps them
        // back.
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
        // Two nexts from index 0 reach index 2 ("Track 3"); prev then goes back to index 1.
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
        // The listener is called directly with fromUser true, as a drag would call it. The label
        // shows "0:03" for 3000 ms at once, and after one more second the service position must be
        // at least 3000.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        assertEquals("0:03", text(R.id.time_current));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(service.getPosition() >= 3000);
    }

    @Test
    public void stopInTheOptionsMenuStopsPlayback() {
        open();
        assertTrue(service.isPlaying());
        // Stop from the options menu leaves the service stopped and the play button showing.
        option(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreRememberedOnNextStart() {
        open();
        // The shuffle button toasts and sets SHUFFLE. The first repeat click gives ONE_TRACK, and
        // the menu item then sets ALL_TRACKS.
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        option(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // After a full destroy and a new open, the prepared options menu must check the modes
        // chosen before, so they outlive the activity; shuffle_mode_off then gives SEQUENTIAL.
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
        // Nothing was chosen, so the share text names the first track, which plays after open.
        assertEquals("Listening to Kacapi Suling 5 - Track 1", sharedText());
    }

    @Test
    public void refreshExpandsTheListAgain() {
        open();
        started.clear();
        // Selecting refresh expands its action view. That view stays open until drive lets the
        // EXPAND run, then collapses with the three rows back.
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
        // Tags stored under "asset" are what every asset track reads here; no album is stored, so
        // album_text must be null.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Piper");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        open();
        // contextItem(row, item): row index 1 is "Track 2", and item id 6 is the track-info action
        // in every test here.
        contextItem(1, 6);
        finishInfoTask();
        assertEquals("Kacapi Suling 5 - Track 2", dialogText(R.id.title_text));
        assertEquals("Piper", dialogText(R.id.artist_text));
        assertEquals("2020", dialogText(R.id.year_text));
        assertNull(dialogText(R.id.album_text));
        // The description comes from the playlist, not from the tags.
        assertEquals("Placeholder tone 2", dialogText(R.id.description_text));
    }

    @Test
    public void rotatingWhileAnAssetsInfoLoadsShowsItOnceTheListIsBack() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Piper");
        open();
        // The latch from holdAsyncTasks is released only after recreate, so the info request
        // started on the old instance is still pending while the activity is rebuilt.
        CountDownLatch busy = holdAsyncTasks();
        contextItem(1, 6);
        controller.recreate();
        // recreate makes a new instance, so the field must be read again before the dialog is
        // shown on it.
        activity = controller.get();
        // Android restores the progress dialog here, before the list is back; Robolectric does not.
        activity.showDialog(3);
        busy.countDown();
        finishInfoTask();
        // The artist tag of the request started before the rotation must reach the new instance's
        // dialog.
        assertEquals("Piper", dialogText(R.id.artist_text));
    }

    /** Opens the screen on a saved list whose one track is a live stream of a local server. */
    private String openStream(int status) throws Exception {
        // The page body is a comma-separated list. The track-info assertions trace it: 12 is shown
        // as listeners, 9 after "of", 40 as peak listeners, and the text after the sixth comma as
        // the song.
        String uri = serveStatusPage(status, "<html><body>12,1,40,100,9,128,Band - Song</body></html>");
        openTrack(uri, "stream");
        return uri;
    }

    /** Opens the screen on a saved list of one track "Radio", or of none for a null uri. */
    private void openTrack(String uri, String type) throws Exception {
        // A null uri gives an empty uris array while the other arrays keep one entry;
        // anEmptyListPlaysNothing expects the result to have zero rows.
        String[] uris = uri != null ? new String[]{uri} : new String[0];
        Playlist playlist = new Playlist.PlaylistBuilder(Audio230655.class.getName(), "Audio230655/playlist_8")
                .addTracks(uris, new String[]{"Radio"}, new String[]{"Live"}, new String[]{type}).build();
        // The list is written before open, so the screen shows this list and not the bundled one.
        new Playlist.PlaylistLoader(playlist).write(app, FILE);
        open();
    }

    @Test
    public void trackInfoOfAMissingAssetShowsTheCodesMessage() throws Exception {
        // "missing.wav" is not among the assets, so the toast ends with the uri in quotes, and
        // neither a task nor a track-info item is kept.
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
        // The title block is the list's title "Radio", a blank line, then the song taken from the
        // status page.
        assertEquals("Radio" + separator + separator + "Band - Song", dialogText(R.id.title_text));
        // Only the first three status lines are checked here; the second file's test checks the
        // whole text.
        assertTrue(dialogText(R.id.shoutcast_text), dialogText(R.id.shoutcast_text).startsWith(
                "Stream is online" + separator + "Listeners: 12 of 9" + separator + "Peak listeners: 40"));
    }

    @Test
    public void aStreamWhoseStatusPageFailsIsRememberedAndNotFetchedAgain() throws Exception {
        // A 404 page puts the uri in lastBadHtml, and the dialog shows only the list title. A
        // second request finds the uri there, starts no task and shows no status text.
        String uri = openStream(404);
        contextItem(0, 6);
        finishInfoTask();
        assertEquals(uri, activity.lastBadHtml);
        assertEquals("Radio", dialogText(R.id.title_text));
        ShadowDialog.getLatestDialog().dismiss();

        contextItem(0, 6);
        assertNull(activity.metadataTask);
        assertEquals("Radio", dialogText(R.id.title_text));
        assertNull(dialogText(R.id.shoutcast_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
        // hold is set to an unreleased latch before the page is served, so the fetch is still
        // running when the progress dialog is cancelled.
        hold = new CountDownLatch(1);
        openStream(200);
        contextItem(0, 6);
        MetadataTask task = activity.metadataTask;
        ShadowDialog.getLatestDialog().cancel();
        idle();
        // Cancelling the dialog must cancel the task, clear the field and leave no dialog showing.
        assertTrue(task.isCancelled());
        assertNull(activity.metadataTask);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmWithPermissionsGranted() throws Exception {
        // Items 1, 2 and 3 on rows 0, 1 and 2 set the ringtone, notification and alarm. The alarm
        // comes from row 2, so its content must be the exact bytes of track_3.wav.
        allowStorage();
        open();
        contextItem(0, 1);
        contextItem(1, 2);
        contextItem(2, 3);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        assertArrayEquals(bytes(app.getAssets().open("Audio230655/playlist_8/track_3.wav")),
                bytes(app.getContentResolver().openInputStream(alarm)));
    }

    @Test
    public void withoutWriteSettingsTheScreenAsksFirstAndContinuesOnceGranted() {
        allowStorage();
        // Without permission to write settings, setting a sound first shows an AlertDialog. Its
        // positive button starts MANAGE_WRITE_SETTINGS for a result.
        canWrite(false);
        open();
        contextItem(1, 2);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        canWrite(true);
        // The result code given is 0, RESULT_CANCELED, yet the notification is expected to be set
        // once writing is allowed, so the test makes the granted permission, not the code, decide.
        shadowOf(activity).receiveResult(settings, 0, null);
        drive();
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
    }

    @Test
    public void aLiveStreamIsNotSetAsASound() throws Exception {
        allowStorage();
        openStream(200);
        // Item 3 (alarm) on the stream row must only show the toast naming the alarm sound, and no
        // default alarm may be set.
        contextItem(0, 3);
        assertEquals("A live stream cannot be set as the " + app.getString(R.string.alarm_sound) + ".", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareATrackSendsItsShareText() {
        open();
        // Item 4 is share; row 2 gives "Track 3".
        contextItem(2, 4);
        assertEquals("Listening to Kacapi Suling 5 - Track 3", sharedText());
    }

    @Test
    public void anEmptyListPlaysNothing() throws Exception {
        // An empty list shows no rows. Play and next then start nothing, and the title shows the
        // no-track string.
        openTrack(null, null);
        assertEquals(0, recycler().getAdapter().getItemCount());
        click(R.id.play);
        click(R.id.next);
        assertFalse(service.isPlaying());
        assertEquals(app.getString(R.string.audio_service_no_track), text(R.id.track_title));
    }

    @Test
    public void withoutAPhoneNoRingtoneIsOffered() {
        // With phone type NONE the row's context menu has four items and none in group 1.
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
        // Group ids 4 and 6 match the share and track-info items used elsewhere. With item id 7 on
        // a three-track list, each must toast its own error, and no dialog may open.
        menu.add(4, 7, 0, "share");
        menu.add(6, 7, 0, "info");
        activity.onContextItemSelected(menu.getItem(0));
        assertEquals(app.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        activity.onContextItemSelected(menu.getItem(1));
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
