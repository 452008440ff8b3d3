/*
 * Checks Playlist navigation and shuffling on fresh three-track playlists. It sets repeatMode and
 * shuffleMode as plain fields, then reads getCurrentIndex or getCurrentItem after each advance,
 * previous or shuffle call.
 */
package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

public class PlaylistTest {
    /**
     * Each of the four parallel arrays holds one entry per track, so index i across them describes
     * track i, giving tracks a, b and c, all marked asset.
     */
    private static Playlist threeTracks() {
        return new Playlist.PlaylistBuilder("Owner", "Owner/playlist_1")
                .addTracks(new String[] {"a.wav", "b.wav", "c.wav"}, new String[] {"A", "B", "C"},
                        new String[] {"", "", ""}, new String[] {"asset", "asset", "asset"})
                .build();
    }

    @Test
    public void trackEndAdvancesByRepeatMode() {
        Playlist playlist = threeTracks();
        playlist.setCurrentIndex(2);

        // With the repeat mode the builder leaves, ending the last track reports false and the
        // index stays at 2.
        assertFalse(playlist.advance(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Under ALL_TRACKS the end of track 2 wraps to 0, and previous from 0 wraps back to 2.
        assertTrue(playlist.advance(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        // A user's "next" moves on even when one track repeats.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndTheTracks() {
        Playlist playlist = threeTracks();
        Playlist original = threeTracks();
        playlist.setCurrentIndex(1);
        AudioItem current = playlist.getCurrentItem();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        boolean reordered = false;
        // One shuffle of three tracks can leave the order unchanged, so 50 rounds make a change
        // almost certain, while the current item must stay the same object every time.
        for (int i = 0; i < 50; i++) {
            playlist.shuffle();
            assertSame(current, playlist.getCurrentItem());
            reordered |= !playlist.hasSameOrder(original);
        }
        assertTrue(reordered);
        // After the order has changed, matches still holds, so it compares the tracks without
        // their order.
        assertTrue(playlist.matches(original));
        assertNotEquals(-1, playlist.indexOfUri("c.wav"));

        Set<String> uris = new HashSet<>();
        playlist.setCurrentIndex(2);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Advancing from index 2 after shuffling still wraps to 0, and three distinct URIs show
        // that no track was lost or doubled.
        assertTrue(playlist.advance(Playlist.AdvanceReason.END_OF_TRACK));
        for (int i = 0; i < playlist.size(); i++) {
            uris.add(playlist.getUri(i));
        }
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(3, uris.size());
    }
}
