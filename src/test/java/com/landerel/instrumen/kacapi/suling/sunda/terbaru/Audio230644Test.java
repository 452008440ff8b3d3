/*
 * Drives the Audio230644 screen from dashboard row 1, with a fresh playlist manager built for each
 * intent it starts and tracks lasting 90000 ms. Tests that need their own list write it with
 * savePlaylist before open, so the screen loads that file. Stream lists get their status page from
 * a local server through streamPlaylist, whose answer is chosen by the status and page fields.
 * Service intents that are not the manager's are kept in others for replay, and finishInfo waits
 * for the track-info task, with a time limit, before driving its dialog.
 */
package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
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
public class Audio230644Test extends AudioScreenTestBase<Audio230644> {
    /**
     * The playlist file in the app's files directory that the screen stores on first start and
     * loads afterwards.
     */
    private static final String FILE = "Audio230644_playlist.json";
    /** Started intents that no service here handled (ringtone, downloads). */
    private final List<Intent> others = new ArrayList<>();
    /**
     * The first and fifth numbers become the listener counts (7 and 12), the sixth becomes the 128
     * bitrate and the last field becomes the song title.
     */
    private volatile String page = "<html><body>7,1,20,50,12,128,Gamelan Hour</body></html>";
    /**
     * Read when streamPlaylist runs, so a test that wants a failed page sets it before that call.
     */
    private volatile int status = 200;

    public Audio230644Test() {
        super(Audio230644.class, Audio230644_PlaylistManager.class);
    }

    @Before
    public void services() {
        // Every asset descriptor is one data source, so the tracks share their media info and tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // 90000 ms is the 1:30 total and the seek-bar maximum that the tests check.
        playFor(90000);
        bindServices(null, new Intent("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioCache.action.START",
                null, app, AudioCacheService.class));
    }

    @Override
    protected void manage(Intent intent) {
        // A new manager is built with each intent and handles it on the test thread, so no manager
        // state carries over between intents.
        Robolectric.buildService(Audio230644_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
    }

    @Override
    protected void other(Intent intent, String name) {
        others.add(intent);
    }

    /** Saves a playlist holding one live stream, whose status page a local server gives. */
    private void streamPlaylist() throws Exception {
        savePlaylist(serveStatusPage(status, page), "Radio", "Live", "stream");
    }

    /** Saves a one-track playlist as the screen's playlist file, which the screen then loads. */
    private void savePlaylist(String uri, String title, String description, String type) throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio230644.class.getName(), "Audio230644/playlist_5");
        builder.addTracks(new String[] {uri}, new String[] {title}, new String[] {description}, new String[] {type});
        // Writing before open puts the list where the screen looks, so this list is shown instead
        // of the bundled tracks.
        new Playlist.PlaylistLoader(builder.build()).write(app, FILE);
    }

    /** Waits for the track-info task the screen started and delivers its result. */
    private Dialog finishInfo() throws Exception {
        // Null when the screen answered without starting a fetch.
        MetadataTask<?> task = activity.metadataTask;
        if (task != null) {
            // Waits at most 10 seconds; a task still running by then throws TimeoutException
            // instead of hanging the test.
            task.get(10, TimeUnit.SECONDS);
        }
        drive();
        return ShadowDialog.getLatestDialog();
    }

    /** Opens the screen from its dashboard row, lets its manager deliver the playlist, lays out the rows. */
    @Override
    protected Audio230644 open() {
        open(fromDashboard(1));
        recycler();
        return activity;
    }

    @Test
    public void firstStartExpandsAndSavesNextStartLoadsTheFile() throws Exception {
        open();
        assertEquals(3, recycler().getAdapter().getItemCount());
        assertEquals("Kacapi Suling 2 - Track 2", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
        File saved = new File(app.getFilesDir(), FILE);
        assertTrue(saved.exists());

        // Tears the first screen fully down and runs what that posted before the stored file is
        // edited.
        controller.pause().stop().destroy();
        drive();
        String json = new String(Files.readAllBytes(saved.toPath()), "UTF-8");
        // Renames the second track only in the file, so seeing "Saved" on the next open proves the
        // list came from the file and not from a new expansion.
        Files.write(saved.toPath(), json.replace("Track 2", "Saved").getBytes("UTF-8"));
        open();
        assertEquals("Kacapi Suling 2 - Saved", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void aFileThatIsNotAPlaylistIsALoadErrorNotALoadThatNeverEnds() throws Exception {
        // Puts garbage in the playlist file, which a manager then loads with no screen open.
        Files.write(new File(app.getFilesDir(), FILE).toPath(), "not a playlist".getBytes("UTF-8"));
        manage(Audio230644_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio230644_PlaylistManager.readStatus(app));
        // The failure must end the loading state as well as set the error status.
        assertFalse(Audio230644_PlaylistManager.isLoading(app));
    }

    @Test
    public void tappingATrackPlaysItWithTitleTimesAndSeekBar() {
        open();
        row(2).performClick();
        drive();
        assertEquals("Kacapi Suling 2 - Track 3", text(R.id.track_title));
        // 90000 ms shows as 1:30.
        assertEquals("1:30", text(R.id.time_total));
        // After 3500 ms the seek bar, counting milliseconds against a 90000 maximum, is at 3000 or
        // more, and the clock shows whole seconds, 0:03.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals(90000, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 3000);
        assertEquals("0:03", text(R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void pauseAndPlay() {
        open();
        assertEquals("Kacapi Suling 2 - Track 1", text(R.id.track_title));
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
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
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // 45000 ms is 0:45 on the clock; the 1000 ms idle that follows may carry it to 0:46, so
        // the text check accepts either.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 45000, true);
        drive();
        assertEquals(45000, service.getPosition());
        // The player reports the new position on its next tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(seekBar.getProgress() >= 45000);
        assertTrue(text(R.id.time_current).matches("0:4[56]"));
    }

    @Test
    public void stopFromTheMenu() {
        open();
        shadowOf(activity).clickMenuItem(R.id.stop);
        drive();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreRemembered() {
        open();
        // Each indicator tap both changes the mode and confirms it in a toast; one repeat tap
        // gives ONE_TRACK, which the menu then lifts to ALL_TRACKS.
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // A full teardown before reopening, so the reopened screen's menu has to restore both
        // modes.
        controller.pause().stop().destroy();
        open();
        android.view.Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void shareNowPlaying() {
        open();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals(app.getString(R.string.listening_to, "Kacapi Suling 2 - Track 1"), sharedText());
    }

    @Test
    public void refreshExpandsThePlaylistAgainWithTheSpinner() {
        open();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        // Checked before drive: the spinner shows while the EXPAND intent has only been started,
        // not yet handled.
        assertEquals("com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audio230644.PlaylistManager.action.EXPAND",
                shadowOf(app).peekNextStartedService().getAction());
        drive();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(3, recycler().getAdapter().getItemCount());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        DataSource asset = DataSource.toDataSource("asset");
        // The tags go on the shared "asset" source, so whichever asset track is read reports them.
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Piper");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        open();
        contextItem(0, 6);
        Dialog dialog = finishInfo();
        assertTrue(dialog.isShowing());
        assertEquals("Kacapi Suling 2 - Track 1", text(dialog, R.id.title_text));
        assertEquals("Piper", text(dialog, R.id.artist_text));
        assertEquals("2020", text(dialog, R.id.year_text));
        // Rows with no tag value are hidden rather than shown empty.
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfAMissingAssetShowsWhatTheListKnows() throws Exception {
        // An asset name with no file behind it; the dialog still shows the list's title and
        // description.
        savePlaylist("missing.wav", "Missing", "Not in the assets", "asset");
        open();
        contextItem(0, 6);
        Dialog dialog = finishInfo();
        assertTrue(dialog.isShowing());
        assertEquals("Missing", text(dialog, R.id.title_text));
        assertEquals("Not in the assets", text(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
        streamPlaylist();
        open();
        contextItem(0, 6);
        Dialog dialog = finishInfo();
        // Only the end is checked, since the song follows the list title.
        assertTrue(text(dialog, R.id.title_text).endsWith("Gamelan Hour"));
        String status = text(dialog, R.id.shoutcast_text);
        assertTrue(status.startsWith(app.getString(R.string.metadata_status_online)));
        assertTrue(status.contains(app.getString(R.string.metadata_current_listeners, 7, 12)));
        assertTrue(status.contains(app.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void aFailedStatusPageIsRememberedAndNotFetchedAgain() throws Exception {
        // Set before streamPlaylist, which hands it to the server along with the page.
        status = 404;
        streamPlaylist();
        open();
        contextItem(0, 6);
        finishInfo();
        contextItem(0, 6);
        Dialog dialog = finishInfo();
        // One hit over two requests, because the second request used the remembered failure.
        assertEquals(1, hits);
        assertTrue(dialog.isShowing());
        assertEquals("Radio", text(dialog, R.id.title_text));
        // With no status data the stream row is hidden and the title falls back to the list's
        // title.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
        // Released only after the cancel, so the fetch is still waiting when the progress dialog
        // is cancelled.
        hold = new CountDownLatch(1);
        streamPlaylist();
        open();
        contextItem(0, 6);
        MetadataTask<?> task = activity.metadataTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        drive();
        hold.countDown();
        assertTrue(task.isCancelled());
        assertNull(activity.metadataTask);
        assertFalse(progress.isShowing());
        // Not just the progress dialog: no dialog shown during the test may still be showing.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(Dialog::isShowing));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmAfterAskingToWriteSettings() throws Exception {
        allowStorage();
        // Write settings are denied, so the first sound request asks for permission first.
        canWrite(false);
        open();
        contextItem(0, 1);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        drive();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // Permission is granted before the result arrives, so handling RESULT_OK can go on to set
        // the sound.
        canWrite(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        contextItem(1, 2);
        contextItem(2, 3);
        drive();
        // Replays only the SetRingtoneService intents, each on a service built with it, on the
        // test thread.
        for (Intent intent : others) {
            if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            }
        }
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // Each type's default sound must be a byte copy of track_(i + 1).wav, the track of the row
        // used for that type.
        for (int i = 0; i < 3; i++) {
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            assertArrayEquals(bytes(app.getAssets().open("Audio230644/playlist_5/track_" + (i + 1) + ".wav")),
                    bytes(app.getContentResolver().openInputStream(sound)));
        }
    }

    @Test
    public void aLiveStreamIsNotSetAsASound() throws Exception {
        allowStorage();
        canWrite(true);
        streamPlaylist();
        open();
        contextItem(0, 2);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        // The refusal happens before any SetRingtoneService intent is started.
        assertTrue(others.stream().noneMatch(i -> i.getComponent().getClassName().endsWith("SetRingtoneService")));
    }

    @Test
    public void shareATrack() {
        open();
        contextItem(1, 4);
        assertEquals(app.getString(R.string.listening_to, "Kacapi Suling 2 - Track 2"), sharedText());
    }

    @Test
    public void noPlaylistOrABadIndexShowsTheCodesMessage() {
        // Built directly rather than from the dashboard, so the screen starts with no playlist.
        controller = Robolectric.buildActivity(Audio230644.class).setup();
        activity = controller.get();
        activity.findViewById(R.id.next).performClick();
        assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        drive();
        ContextMenu menu = new ContextMenuBuilder(activity);
        // A hand-built item not taken from any row's menu draws the could-not-get-item message.
        activity.onContextItemSelected(menu.add(4, 7, 0, "share"));
        assertEquals(app.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }
}
