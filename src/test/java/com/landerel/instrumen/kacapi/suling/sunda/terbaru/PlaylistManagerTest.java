/*
 * Drives the playlist manager service by calling onHandleIntent directly and records the local
 * broadcasts it sends. handle returns the broadcast names in the order they arrived, with the
 * shared prefix removed. The first test fills the current playlist from resource arrays, saves it
 * and loads it back from the file. The second checks a file that is missing and then one that is
 * too old.
 */
package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The seventh playlist manager, driven by its own intents.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action prefix: requests are PM + "action." + name, and results are PM + "broadcast." + name.
     */
    private static final String PM = "com.landerel.instrumen.kacapi.suling.sunda.terbaru.Audioplayer_1607597508_cee2f296b9.PlaylistManager.";
    /**
     * Extra keys use their own prefix, which differs from the action prefix.
     */
    private static final String EXTRA = "com.landerel.instrumen.kacapi.suling.sunda.terbaru.PlaylistManager.extra.";
    private static final String FILE = "Audioplayer_playlist.json";

    private Audioplayer_1607597508_cee2f296b9_PlaylistManager manager;
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        manager = Robolectric.buildService(Audioplayer_1607597508_cee2f296b9_PlaylistManager.class).create().get();
        IntentFilter filter = new IntentFilter();
        // All five result actions are registered, so an unexpected broadcast also shows up in the
        // returned list.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PM + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /**
     * Clears earlier broadcasts and runs the handler synchronously. It then idles the main looper,
     * where LocalBroadcastManager delivers. For example PM + "broadcast.PLAYLIST_SAVED" becomes
     * "PLAYLIST_SAVED".
     */
    private List<String> handle(Intent intent) {
        received.clear();
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent i : received) {
            actions.add(i.getAction().substring(PM.length() + "broadcast.".length()));
        }
        return actions;
    }

    private Intent expandIntent() {
        Intent intent = new Intent(PM + "action.EXPAND");
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio230643_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio230643_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio230643_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio230643_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // With saving on, the expand produces a second broadcast, PLAYLIST_SAVED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    @Test
    public void expandsSavesAndLoadsThePlaylist() {
        // Sets the current playlist, with folder "Audio230643/playlist_4", that the EXPAND request
        // fills from the arrays.
        Audioplayer_1607597508_cee2f296b9_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistBuilder("Owner", "Audio230643/playlist_4").build());

        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expandIntent()));
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1607597508_cee2f296b9_PlaylistManager.readStatus(manager));
        Playlist expanded = Audioplayer_1607597508_cee2f296b9_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        assertEquals("Kacapi Suling 1 - Track 2", expanded.getItem(1).title);

        // Loading replaces the current playlist with a new instance read from the file. The status
        // becomes FRESH, and content, order and folder are kept.
        assertEquals(List.of("PLAYLIST_LOADED"),
                handle(Audioplayer_1607597508_cee2f296b9_PlaylistManager.createLoadIntent(manager, FILE)));
        Playlist loaded = Audioplayer_1607597508_cee2f296b9_PlaylistManager.getCurrentPlaylist();
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1607597508_cee2f296b9_PlaylistManager.readStatus(manager));
        assertTrue(loaded != expanded && loaded.matches(expanded) && loaded.hasSameOrder(expanded));
        assertEquals("Audio230643/playlist_4", loaded.folder);
    }

    @Test
    public void missingOrStaleFileIsNotLoaded() throws Exception {
        assertEquals(List.of("PLAYLIST_NOT_LOADED"),
                handle(Audioplayer_1607597508_cee2f296b9_PlaylistManager.createLoadIntent(manager, FILE)));
        // The status extra names why nothing was loaded, here a missing file.
        assertEquals("NOT_FOUND", received.get(0).getStringExtra(EXTRA + "STATUS"));

        new Playlist.PlaylistLoader(new Playlist.PlaylistBuilder("Owner", "Owner/playlist_1").build()).write(manager, FILE);
        // Sleeping 20 ms makes the file older than the 10 ms maximum age passed below, so the load
        // reports STALE.
        Thread.sleep(20);
        Intent load = new Intent(PM + "action.LOAD");
        load.putExtra(EXTRA + "FILENAME", FILE);
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), handle(load));
        assertEquals("STALE", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.STALE, Audioplayer_1607597508_cee2f296b9_PlaylistManager.readStatus(manager));
    }
}
