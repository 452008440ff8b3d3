/*
 * Robolectric tests that drive the Audio230653 screen through its rows, buttons, options menu,
 * context menus and dialogs, then check the audio service, the saved playlist file, toasts and
 * shown texts. A single playlist manager is built in setUp, and every intent that reaches manage
 * runs on it after its action suffix is logged in handled, so tests can assert the order of LOAD,
 * EXPAND and SAVE requests. Intents bound for SetRingtoneService are collected in ringtone and run
 * by hand, so a test can compare the copied sound with its asset.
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
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The Audio230653 screen's jobs, run through the screen with its playlist manager and the audio
 * service driven by the intents the screen sends.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio230653Test extends AudioScreenTestBase<Audio230653> {
    /**
     * Common prefix of the manager's action strings; manage strips it, so an action of PM + "LOAD"
     * is logged as "LOAD".
     */
    private static final String PM = "com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230653.PlaylistManager.action.";
    private static final String FILE = "Audio230653_playlist.json";
    private static final String TITLE_2 = "Kacapi Suling 3 - Track 2";

    /**
     * Action suffixes in the order the manager received them; tests clear it before the step whose
     * requests they check.
     */
    private final List<String> handled = new ArrayList<>();
    /**
     * Intents for SetRingtoneService, filled by other; an empty list means the screen started no
     * sound change.
     */
    private final List<Intent> ringtone = new ArrayList<>();
    /**
     * Created once per test in setUp and reused for every intent, so state the manager keeps
     * carries from one screen instance to the next.
     */
    private Audio230653_PlaylistManager manager;

    public Audio230653Test() {
        super(Audio230653.class, Audio230653_PlaylistManager.class);
    }

    @Before
    public void setUp() throws Exception {
        // The support LocalBroadcastManager is a static singleton: drop the receivers that earlier
        // tests' screens left on it.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        // Lets reflection write the field whatever its declared access; without it the set below
        // throws IllegalAccessException.
        instance.setAccessible(true);
        // A null instance makes the next getInstance build a fresh manager with no registered
        // receivers.
        instance.set(null, null);
        // Every asset track plays as a 5 s tone.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Duration 5000 ms with a preparation delay of 0, so prepare finishes at once and the
        // total time reads "0:05".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(5000, 0));
        manager = Robolectric.buildService(Audio230653_PlaylistManager.class).create().get();
        // Binds the cache service for this test; tearDown ends the bound service with onDestroy.
        bindServices(null, new Intent(app, AudioCacheService.class));
    }

    @After
    public void tearDown() {
        // Tests that never open the screen leave controller null, so the lifecycle calls are
        // guarded.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        service.onDestroy();
    }

    @Override
    protected void manage(Intent intent) {
        // Assumes the action begins with PM; an action shorter than the prefix would throw
        // StringIndexOutOfBoundsException here, before the manager sees it.
        handled.add(intent.getAction().substring(PM.length()));
        // Runs the request synchronously on the shared manager, so its work is done by the time
        // the caller moves on.
        manager.onHandleIntent(intent);
    }

    @Override
    protected void other(Intent intent, String name) {
        // Only SetRingtoneService intents are kept; any other started component is dropped.
        if (name.equals(SetRingtoneService.class.getName())) {
            ringtone.add(intent);
        }
    }

    /** Builds a row's context menu as the framework does and picks the item with that title. */
    private void chooseFromContextMenu(int position, int titleRes) {
        // Fails with the item's title in the message when the row's menu has no such entry, rather
        // than passing null to the screen.
        MenuItem item = titledEntry(position, titleRes);
        assertNotNull("no context menu item " + activity.getString(titleRes), item);
        activity.onContextItemSelected(item);
        // Runs pending main-thread work so effects the selection posts, such as dialogs, toasts
        // and started services, are visible to the caller.
        drive();
    }

    /** The screen on a saved playlist that holds one live stream, whose status page a local server gives. */
    private String openWithStream(int status, String page) throws Exception {
        // The returned uri is the local server's address, which tests compare with lastBadHtml.
        String uri = serveStatusPage(status, page);
        openWithTrack(uri, "Radio", "stream");
        return uri;
    }

    /** The screen on a saved playlist of one track. */
    private void openWithTrack(String uri, String title, String type) throws Exception {
        // A one-track playlist built from parallel arrays (uri, title, description, type) under
        // the screen's class name and asset folder.
        Playlist playlist = new Playlist.PlaylistBuilder(Audio230653.class.getName(), "Audio230653/playlist_6")
                .addTracks(new String[]{uri}, new String[]{title}, new String[]{"Live"}, new String[]{type}).build();
        // Written to the screen's own playlist file, so open loads this list rather than expanding
        // its assets.
        new Playlist.PlaylistLoader(playlist).write(app, FILE);
        open();
    }

    /** Waits for the screen's track-info task and delivers its result. */
    private Dialog finishTrackInfo() throws Exception {
        // Read before waiting because the field may be cleared when the task finishes or is
        // cancelled.
        MetadataTask task = activity.metadataTask;
        if (task != null) {
            // Blocks until the background fetch is done; when the screen started no task, nothing
            // is waited on.
            task.get();
        }
        // Delivers the task's result on the main thread, which is where the info dialog is shown.
        drive();
        return ShadowDialog.getLatestDialog();
    }

    private void grantSoundPermissions() {
        // Write-settings access plus usable storage, the two conditions the sound entries need
        // before they act.
        canWrite(true);
        allowStorage();
    }

    @Test
    public void dashboardRowOpensTheScreenWhichExpandsSavesThenLoadsItsTracks() {
        // Row 2 of the dashboard is the entry that launches this screen.
        Intent started = fromDashboard(2);
        assertEquals(Audio230653.class.getName(), started.getComponent().getClassName());

        open(started);
        // With no saved file yet, the first start asks the manager to LOAD and then to EXPAND the
        // assets, and the expanded list is written to FILE.
        assertEquals(List.of("LOAD", "EXPAND"), handled);
        assertTrue(new File(app.getFilesDir(), FILE).exists());
        assertEquals(3, recycler().getAdapter().getItemCount());
        assertEquals(TITLE_2, ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());

        // Destroying the first screen instance and clearing handled leaves only the second start's
        // requests in the list.
        controller.pause().stop().destroy();
        drive();
        handled.clear();
        open();
        // The second start finds FILE, so it loads it and then saves instead of expanding again.
        assertEquals(List.of("LOAD", "SAVE"), handled);
        assertEquals(3, recycler().getAdapter().getItemCount());
    }

    @Test
    public void tappingATrackPlaysItWithTitleTimesAndAMovingSeekBar() {
        open();
        // Row 1 is the second track, so the service's current index becomes 1 and the title is
        // TITLE_2.
        row(1).performClick();
        drive();
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(TITLE_2, text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals(5000, seekBar.getMax());

        // Advancing 2100 ms into the 5000 ms track: the progress passes 2000 and the time, shown
        // in whole seconds, reads 0:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void pauseThenPlayResumesTheTrack() {
        open();
        // Opening the screen alone starts playback of the first track.
        assertTrue(service.isPlaying());
        click(R.id.pause);
        assertTrue(service.isPaused());
        // Play and pause swap visibility, so exactly one of them shows for the current state.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void nextAndPreviousMoveThePlayingTrack() {
        open();
        click(R.id.next);
        // From index 0, next moves to index 1, whose title is TITLE_2; prev then returns to index
        // 0 and keeps playing.
        assertEquals(TITLE_2, service.getNowPlayingText());
        assertEquals(TITLE_2, text(R.id.track_title));
        click(R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void draggingTheSeekBarSeeksTheTrack() {
        open();
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag to 3000 ms would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        // The time label updates at once, before the service has seeked.
        assertEquals("0:03", text(R.id.time_current));
        drive();
        // The seek reaches the service only after the posted work runs.
        assertTrue(service.getPosition() >= 3000);
    }

    @Test
    public void stopInTheMenuStopsPlaybackAndClearsTheTitle() {
        open();
        option(R.id.stop);
        assertTrue(service.isStopped());
        // Stopping clears the title to an empty string and resets the time to 0:00.
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleButtonAndMenuSetTheModeWhichTheNextStartKeeps() {
        open();
        // The shuffle button turns shuffle on and toasts that it is on.
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        option(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        option(R.id.shuffle_mode_on);

        // Destroying and reopening checks that the last choice from the menu, SHUFFLE, is applied
        // again on the next start.
        controller.pause().stop().destroy();
        open();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        Menu menu = shadowOf(activity).getOptionsMenu();
        // The checked state of the menu items is set in onPrepareOptionsMenu, so it is called
        // before reading it.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void repeatButtonCyclesAndTheMenuSetsTheModeWhichTheNextStartKeeps() {
        open();
        // One press moves repeat from its starting mode to ONE_TRACK and toasts the matching
        // message.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        option(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // The menu's ALL_TRACKS choice is kept across a new screen instance and shown as the
        // checked item.
        controller.pause().stop().destroy();
        open();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void shareInTheMenuSendsWhatIsPlaying() {
        open();
        option(R.id.share);
        // With nothing tapped, the shared text names the first track, which starts when the screen
        // opens.
        assertEquals(activity.getString(R.string.listening_to, "Kacapi Suling 3 - Track 1"), sharedText());
    }

    @Test
    public void refreshExpandsTheTracksAgainWithTheSpinnerShownMeanwhile() {
        open();
        handled.clear();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        // The action view stays expanded while the EXPAND request is pending, and collapses once
        // the manager has answered.
        assertTrue(refresh.isActionViewExpanded());
        drive();
        // A refresh issues EXPAND alone; no LOAD or SAVE goes with it.
        assertEquals(List.of("EXPAND"), handled);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(3, recycler().getAdapter().getItemCount());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTagsAndHidesEmptyRows() throws Exception {
        DataSource asset = DataSource.toDataSource("asset");
        // Metadata is added to the shared "asset" key, so every asset track reports this artist
        // and year.
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Piper");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        open();
        chooseFromContextMenu(1, R.string.audio_context_menu_track_info);
        Dialog dialog = finishTrackInfo();
        assertTrue(dialog.isShowing());
        assertEquals(TITLE_2, text(dialog, R.id.title_text));
        assertEquals("Piper", text(dialog, R.id.artist_text));
        // Album and stream-status rows have no value for an asset and read as null.
        assertNull(text(dialog, R.id.album_text));
        assertEquals("2020", text(dialog, R.id.year_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        // The description comes from the playlist entry rather than from the media tags.
        assertEquals("Placeholder tone 2", text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
        // The body's comma list gives current listeners 12 with 9, peak 40, max 100 and bitrate
        // 128, then the song "Band - Song".
        openWithStream(200, "<html><body>12,1,40,100,9,128,Band - Song</body></html>");
        chooseFromContextMenu(0, R.string.audio_context_menu_track_info);
        Dialog dialog = finishTrackInfo();
        String nl = System.getProperty("line.separator");
        // The title is the playlist title, a blank line, then the song from the status page.
        assertEquals("Radio" + nl + nl + "Band - Song", text(dialog, R.id.title_text));
        // The status lines are joined with the platform line separator in this order: online,
        // current, peak, max, bitrate.
        assertEquals(activity.getString(R.string.metadata_status_online) + nl
                + activity.getString(R.string.metadata_current_listeners, 12, 9) + nl
                + activity.getString(R.string.metadata_peak_listeners, 40) + nl
                + activity.getString(R.string.metadata_max_listeners, 100) + nl
                + activity.getString(R.string.metadata_bitrate, 128), text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void aStreamWhoseStatusPageFailedIsNotFetchedAgain() throws Exception {
        // A 404 status page makes the screen record the stream's uri in lastBadHtml and fall back
        // to the playlist title.
        String uri = openWithStream(404, "gone");
        chooseFromContextMenu(0, R.string.audio_context_menu_track_info);
        Dialog dialog = finishTrackInfo();
        assertEquals(uri, activity.lastBadHtml);
        assertEquals("Radio", text(dialog, R.id.title_text));
        dialog.dismiss();

        // Asking again for the same stream still shows a dialog, but with no status row.
        chooseFromContextMenu(0, R.string.audio_context_menu_track_info);
        dialog = finishTrackInfo();
        assertTrue(dialog.isShowing());
        assertNull(text(dialog, R.id.shoutcast_text));
        // The server was hit only once, so the recorded uri stops a second fetch.
        assertEquals(1, hits);
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsWhatTheItemKnows() throws Exception {
        openWithTrack("missing.wav", "Gone", "asset");
        chooseFromContextMenu(0, R.string.audio_context_menu_track_info);
        Dialog dialog = finishTrackInfo();
        assertTrue(dialog.isShowing());
        assertEquals("Gone", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.artist_text));
        assertEquals("Live", text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoWithoutATrackShowsTheUnableMessage() {
        open();
        // Dialog id 3 is requested directly with no info task running, which gives the unable
        // toast and leaves showingTrackInfo false.
        activity.showDialog(3);
        drive();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
        // The latch is set before the stream is served and released only after the cancel and idle
        // below.
        hold = new CountDownLatch(1);
        openWithStream(200, "<html><body>1,1,1,1,1,1,Song</body></html>");
        chooseFromContextMenu(0, R.string.audio_context_menu_track_info);
        MetadataTask task = activity.metadataTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        // Cancelling the progress dialog must cancel the task and clear metadataTask, and the
        // dialog ends up hidden.
        progress.cancel();
        idle();
        hold.countDown();
        assertTrue(task.isCancelled());
        assertNull(activity.metadataTask);
        assertFalse(progress.isShowing());
    }

    @Test
    public void ringtoneNotificationAndAlarmEachBecomeTheDefaultWithACopyOfTheirTrack() throws Exception {
        grantSoundPermissions();
        open();
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        int[] titles = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        // Rows 0, 1 and 2 are paired with the ringtone, notification and alarm entries, so each
        // type gets a different track.
        for (int i = 0; i < 3; i++) {
            ringtone.clear();
            chooseFromContextMenu(i, titles[i]);
            // The first collected intent is the one the entry started; its RINGTONE_TYPE extra
            // names the sound type.
            Intent intent = ringtone.get(0);
            assertEquals(types[i], intent.getIntExtra(SetRingtoneService.RINGTONE_TYPE, -1));
            // Runs the started intent on a fresh SetRingtoneService, since collected intents are
            // not run on their own.
            Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            // Row i uses asset track_(i+1).wav, so row 0 is compared with track_1.wav.
            try (InputStream asset = app.getAssets().open("Audio230653/playlist_6/track_" + (i + 1) + ".wav");
                 InputStream copy = app.getContentResolver().openInputStream(sound)) {
                assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
            }
        }
        // Ringtone and notification end with different uris, so each type points at its own copy.
        assertFalse(RingtoneManager.getActualDefaultRingtoneUri(app, types[0])
                .equals(RingtoneManager.getActualDefaultRingtoneUri(app, types[1])));
    }

    @Test
    public void withoutWriteSettingsTheScreenAsksForItAndThenGoesOn() {
        grantSoundPermissions();
        // Access is taken away after the helper grants it, leaving storage usable but write
        // settings denied.
        canWrite(false);
        open();
        chooseFromContextMenu(1, R.string.audio_context_menu_notification_sound);
        // Without write-settings access no sound intent is started; a confirmation dialog is shown
        // instead.
        assertTrue(ringtone.isEmpty());
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        drive();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
        // The settings screen is opened for a result with request code 50, which the screen's
        // result handler matches.
        assertEquals(50, request.requestCode);

        // Access is granted before the result arrives, so the pending notification request goes
        // through once RESULT_OK is delivered.
        canWrite(true);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        drive();
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, ringtone.get(0).getIntExtra(SetRingtoneService.RINGTONE_TYPE, -1));
    }

    @Test
    public void aLiveStreamIsRefusedAsASound() throws Exception {
        grantSoundPermissions();
        // An empty status page is enough here; the refusal depends only on the track's "stream"
        // type.
        openWithStream(200, "");
        chooseFromContextMenu(0, R.string.audio_context_menu_alarm_sound);
        assertTrue(ringtone.isEmpty());
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareInTheContextMenuSendsTheTrack() {
        open();
        // Row 2's share entry sends the third track's title, not the playing one.
        chooseFromContextMenu(2, R.string.audio_context_menu_share);
        assertEquals(activity.getString(R.string.listening_to, "Kacapi Suling 3 - Track 3"), sharedText());
    }

    @Test
    public void noPlaylistYetOrABadIndexShowTheScreensMessages() {
        // Built straight from the class with no playlist loaded yet, so next has nothing to move
        // through.
        controller = Robolectric.buildActivity(Audio230653.class).setup();
        activity = controller.get();
        activity.findViewById(R.id.next).performClick();
        assertEquals(activity.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());

        drive();
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // An item added by hand, not built from a row's menu, gives the
        // could-not-get-selected-item toast.
        activity.onContextItemSelected(menu.add(4, 7, 0, "share"));
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }
}
