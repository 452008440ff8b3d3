/*
 * Tests of the Audio230657 screen under Robolectric. They follow the Audio230655 tests, with
 * checks of their own on controls reset by stop, sharing while stopped, track info for an asset
 * the saved list names but the assets lack, the saved-state key of the bad stream uri, and the
 * settings request code. Before each test, setUp clears the manager's static current playlist,
 * gives every track 5000 ms and binds the services. manage runs each playlist intent on the test
 * thread. saveList and saveListWithAStream write a two-track list to the screen's file before
 * open, so a test picks what row 1 holds. finishTrackInfo and dialogShowing read the track-info
 * dialog once its task is done.
 */
package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

/**
 * The jobs of the Audio230657 screen, run as the app joins it: the screen binds AudioService and
 * AudioCacheService, and the services it starts are handed their intents here. Every track of the
 * screen's arrays is a 5 s tone to the shadow media player.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio230657Test extends AudioScreenTestBase<Audio230657> {
    /**
     * Name of the screen's saved playlist in the files dir; saveList writes to it, and the first
     * open creates it by expanding.
     */
    private static final String FILE = "Audio230657_playlist.json";

    public Audio230657Test() {
        super(Audio230657.class, Audio230657_PlaylistManager.class);
    }

    @Before
    public void setUp() {
        // The current playlist is static on the manager, so it is cleared here to keep the tests
        // apart.
        Audio230657_PlaylistManager.setCurrentPlaylist(null);
        playFor(5000);
        bindServices();
    }

    @Override
    protected void manage(Intent intent) {
        // Calls onHandleIntent on the test thread after create, so the load or expand has finished
        // when manage returns.
        Robolectric.buildService(Audio230657_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
    }

    @Test
    public void dashboardRowOpensTheScreenExpandedFirstThenLoadedFromItsFile() {
        // Dashboard row 5 must lead to this screen.
        Intent intent = fromDashboard(5);
        assertEquals(Audio230657.class.getName(), intent.getComponent().getClassName());

        open(intent);
        // The first open expands the bundled list into three rows, starts ACTION_EXPAND and writes
        // the file.
        assertEquals(3, recycler().getAdapter().getItemCount());
        assertEquals("Kacapi Suling 6 - Track 2", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
        assertTrue(started.toString(), started.contains(Audio230657_PlaylistManager.ACTION_EXPAND));
        assertTrue(new File(app.getFilesDir(), FILE).exists());

        // Same steps as reopen in the Audio230655 tests: destroy, clear started, open again, and
        // now ACTION_LOAD must replace ACTION_EXPAND.
        controller.pause().stop().destroy();
        started.clear();
        open();
        assertEquals(3, recycler().getAdapter().getItemCount());
        assertTrue(started.toString(), started.contains(Audio230657_PlaylistManager.ACTION_LOAD));
        assertFalse(started.toString(), started.contains(Audio230657_PlaylistManager.ACTION_EXPAND));
    }

    @Test
    public void tappingATrackPlaysItWithTitleTimesAndAMovingSeekBar() {
        open();
        row(2).performClick();
        drive();
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals("Kacapi Suling 6 - Track 3", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals(5000, seekBar.getMax());
        // 2100 ms of looper time moves the progress to 2000 or more, and the label shows "0:02".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(String.valueOf(seekBar.getProgress()), seekBar.getProgress() >= 2000);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void pauseThenPlayResumesTheTrack() {
        open();
        assertTrue(service.isPlaying());
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        // After pause and play the index is still 0, so play resumes the same track instead of
        // moving on.
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void nextAndPreviousMoveThePlayingTrack() {
        open();
        click(R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Kacapi Suling 6 - Track 2", text(R.id.track_title));
        click(R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals("Kacapi Suling 6 - Track 1", text(R.id.track_title));
    }

    @Test
    public void movingTheSeekBarSeeksTheTrack() {
        open();
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // A SeekBar with max 5000 steps max / 20 = 250 per arrow key, so eight presses ask for
        // 2000 ms; the upper bound of 2500 leaves room for time played meanwhile.
        for (int i = 0; i < 8; i++) {
            seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        idle();
        assertTrue(String.valueOf(service.getPosition()), service.getPosition() >= 2000 && service.getPosition() < 2500);
        // The label follows the service on the next tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void stopFromTheOptionsMenuStopsAndResetsTheControls() {
        open();
        option(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // Stop also resets the current-time label to "0:00" and the seek bar to 0.
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void shuffleAndRepeatButtonsSwitchTheModes() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_repeat);
        // Repeat clicks go from ONE_TRACK, with the repeating-current-song toast, to ALL_TRACKS.
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void modesChosenInTheOptionsMenuAreRememberedOnTheNextStart() {
        open();
        option(R.id.shuffle_mode_on);
        option(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // started is not cleared here, because this test checks modes, not actions.
        controller.pause().stop().destroy();
        open();
        activity.onPrepareOptionsMenu(shadowOf(activity).getOptionsMenu());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        // The reopened screen must have passed the saved modes on to the service's playlist
        // fields, not only to the menu checks.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        open();
        option(R.id.share);
        assertEquals("Listening to Kacapi Suling 6 - Track 1", sharedText());
        // Stopped, the playlist's current track is shared.
        option(R.id.stop);
        // While stopped, next moves the playlist's current track to index 1, and share then names
        // "Track 2".
        click(R.id.next);
        option(R.id.share);
        assertEquals("Listening to Kacapi Suling 6 - Track 2", sharedText());
    }

    @Test
    public void refreshExpandsTheListAgainWithTheSpinnerMeanwhile() {
        open();
        started.clear();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        drive();
        assertTrue(started.toString(), started.contains(Audio230657_PlaylistManager.ACTION_EXPAND));
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(3, recycler().getAdapter().getItemCount());
    }

    /** Saves a list of the first asset track and one more track as the screen's playlist file. */
    private void saveList(String title, String uri, String type) throws Exception {
        // Row 0 is always the asset track_1.wav titled "Tone"; row 1 takes the given title, uri
        // and type, with the description "The second track".
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio230657.class.getName(), "Audio230657/playlist_9")
                .addTracks(new String[]{"track_1.wav", uri}, new String[]{"Tone", title},
                        new String[]{"A tone", "The second track"}, new String[]{"asset", type});
        new Playlist.PlaylistLoader(builder.build()).write(app, FILE);
    }

    /** Saves a list with a live stream as its second track, whose status page the local server gives. */
    private String saveListWithAStream(int status, String page) throws Exception {
        // The uri of the local status page becomes row 1's stream uri.
        String uri = serveStatusPage(status, page);
        saveList("Radio", uri, "stream");
        return uri;
    }

    /** Waits for the running track-info task and delivers its result. */
    private void finishTrackInfo() throws Exception {
        // A null task means no fetch was started, as for a missing asset or a stream already known
        // bad; get blocks until the background work ends, and idle delivers the result.
        MetadataTask<?> task = activity.trackInfoTask;
        if (task != null) task.get();
        idle();
    }

    /**
     * Fails at once if the latest dialog is not showing, so later text checks never read a
     * dismissed dialog.
     */
    private Dialog dialogShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Piper");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hills");
        open();
        contextItem(1, 6);
        finishTrackInfo();
        Dialog dialog = dialogShowing();
        assertEquals("Kacapi Suling 6 - Track 2", text(dialog, R.id.title_text));
        assertEquals("Piper", text(dialog, R.id.artist_text));
        assertEquals("Hills", text(dialog, R.id.album_text));
        assertNull(text(dialog, R.id.year_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals("Placeholder tone 2", text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfAMissingAssetShowsWhatTheListKnows() throws Exception {
        saveList("Lost", "missing.wav", "asset");
        open();
        contextItem(1, 6);
        Dialog dialog = dialogShowing();
        // No task is started for an asset that does not exist; the dialog shows only what the list
        // holds: title and description, with no artist.
        assertEquals("Lost", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.artist_text));
        assertEquals("The second track", text(dialog, R.id.description_text));
        assertNull(activity.trackInfoTask);
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
        saveListWithAStream(200, "<html><body>12,1,40,100,9,128,Band - Song</body></html>");
        open();
        contextItem(1, 6);
        finishTrackInfo();
        Dialog dialog = dialogShowing();
        String nl = System.getProperty("line.separator");
        // Traced from the page "12,1,40,100,9,128,Band - Song": listeners 12 "of 9" (fifth value),
        // peak 40, maximum 100, bitrate 128, and the song as the seventh value; the second value
        // appears in none of the lines.
        assertEquals("Radio" + nl + nl + "Band - Song", text(dialog, R.id.title_text));
        assertEquals("Stream is online" + nl + "Listeners: 12 of 9" + nl + "Peak listeners: 40" + nl
                + "Maximum listeners: 100" + nl + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        // A page that loads leaves lastBadHtml null.
        assertNull(activity.lastBadHtml);
    }

    @Test
    public void aStreamWhoseStatusPageFailsIsRememberedAndNotFetchedAgain() throws Exception {
        String uri = saveListWithAStream(404, "gone");
        open();
        contextItem(1, 6);
        finishTrackInfo();
        assertEquals(uri, activity.lastBadHtml);
        dialogShowing().dismiss();
        contextItem(1, 6);
        assertNull(activity.trackInfoTask);
        Dialog dialog = dialogShowing();
        assertEquals("Radio", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        // hits is 1 after two requests, so the failing page was fetched once; onSaveInstanceState
        // keeps the uri under "LastBad7Html" so it can outlive the instance.
        assertEquals(1, hits);
        Bundle state = new Bundle();
        activity.onSaveInstanceState(state);
        assertEquals(uri, state.getString("LastBad7Html"));
    }

    @Test
    public void cancellingTheProgressDialogLeavesNoDialogAndNoTask() throws Exception {
        // hold is set before the page is served and released only after the cancel, so the task is
        // cancelled while still running.
        hold = new CountDownLatch(1);
        saveListWithAStream(200, "<html><body>1,1,1,1,1,1,Song</body></html>");
        open();
        contextItem(1, 6);
        MetadataTask<?> task = activity.trackInfoTask;
        dialogShowing().cancel();
        idle();
        hold.countDown();
        assertNull(activity.trackInfoTask);
        assertTrue(task.isCancelled());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The sleep gives the released background work time to end; the following idle runs
        // anything it posted, and the dialog must still stay closed and showingTrackInfo false.
        Thread.sleep(200);
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void ringtoneNotificationAndAlarmEachBecomeTheDefaultWithACopyOfTheTrack() throws Exception {
        allowStorage();
        open();
        contextItem(0, 1);
        contextItem(1, 2);
        contextItem(2, 3);
        // Row i with item i + 1 sets types[i], so each default sound must hold the bytes of
        // track_(i + 1).wav.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < 3; i++) {
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            assertArrayEquals(bytes(app.getAssets().open("Audio230657/playlist_9/track_" + (i + 1) + ".wav")),
                    bytes(app.getContentResolver().openInputStream(sound)));
        }
    }

    @Test
    public void withoutWriteSettingsTheScreenAsksFirstAndThenSetsTheSound() {
        allowStorage();
        canWrite(false);
        open();
        contextItem(1, 2);
        // Until the user answers the dialog, SetRingtoneService must not have been started.
        assertFalse(started.contains(SetRingtoneService.class.getName()));
        ((AlertDialog) dialogShowing()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
        // The settings request is expected with request code 50.
        assertEquals(50, request.requestCode);

        canWrite(true);
        // With writing now allowed and RESULT_OK returned, drive lets the screen start
        // SetRingtoneService and set the notification sound.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        drive();
        assertTrue(started.toString(), started.contains(SetRingtoneService.class.getName()));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void aLiveStreamIsRefusedAsASound() throws Exception {
        allowStorage();
        saveListWithAStream(200, "");
        open();
        contextItem(1, 3);
        // Item 3 on the stream row is refused with this toast, and SetRingtoneService is never
        // started.
        assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
        assertFalse(started.contains(SetRingtoneService.class.getName()));
    }

    @Test
    public void shareATrackSendsItsText() {
        open();
        contextItem(2, 4);
        assertEquals("Listening to Kacapi Suling 6 - Track 3", sharedText());
    }

    @Test
    public void noPlaylistOrABadIndexShowsTheScreensMessage() {
        // Built without open, so the manager has not answered when next is clicked; drive then
        // lets it answer before the bad-index check.
        controller = Robolectric.buildActivity(Audio230657.class).setup();
        activity = controller.get();
        // The manager has not answered yet, so there is no playlist.
        activity.findViewById(R.id.next).performClick();
        assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        drive();
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Group 4 is share and item id 7 is an index past the three tracks, so the screen toasts
        // that the selected item could not be got.
        activity.onContextItemSelected(menu.add(4, 7, 0, "Share"));
        assertEquals(app.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }
}
