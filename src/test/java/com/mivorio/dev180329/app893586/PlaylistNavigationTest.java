/*
 * Walks small all-asset playlists with next and previous under each repeat mode and under shuffle.
 * It also checks how items and playlists compare by value. next takes an AdvanceReason, and the
 * checks show that the reason changes what a repeat mode does. next returns false where the walk
 * ends and leaves the index where it was.
 */
package com.mivorio.dev180329.app893586;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * How next and previous walk a playlist under the repeat and shuffle modes.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistNavigationTest {

    /**
     * AUTOMATIC is used for a track that ends by itself, and MANUAL for a skip by the user.
     */
    private static final Playlist.AdvanceReason AUTO = Playlist.AdvanceReason.AUTOMATIC;
    private static final Playlist.AdvanceReason MANUAL = Playlist.AdvanceReason.MANUAL;

    private static Playlist list(int n) {
        String[] files = new String[n];
        String[] types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "track" + i + ".ogg";
            types[i] = "asset";
        }
        // The file names also serve as titles. For n = 3 the files are track0.ogg to track2.ogg,
        // all of type asset, in folder P/playlist_1.
        return new Playlist.PlaylistExpander("P/playlist_1", "P").expand(files, files, null, types).build();
    }

    @Test
    public void repeatOneTrackStaysUntilTheUserSkips() {
        Playlist p = list(3);
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(1);
        // With ONE_TRACK, an automatic advance counts as moving, returning true, but stays on
        // index 1. Only a manual skip moves on to 2.
        assertTrue(p.next(AUTO));
        assertEquals(1, p.getCurrentIndex());
        assertTrue(p.next(MANUAL));
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void repeatAllWrapsAndRepeatOffStopsAfterTheLast() {
        Playlist p = list(3);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        assertTrue(p.next(AUTO));
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.OFF;
        assertTrue(p.next(AUTO));
        assertTrue(p.next(AUTO));
        // Under OFF, index 0 goes to 1, then to 2, and the third automatic advance fails at the
        // last track, leaving index 2.
        assertFalse(p.next(AUTO));
        assertEquals(2, p.getCurrentIndex());
        // A user skip still wraps, and previous wraps back.
        assertTrue(p.next(MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOncePerRound() {
        Playlist p = list(8);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(5);
        // shuffle runs after index 5 is set and keeps 5 as the starting point. The loop adds each
        // index next lands on until the round ends. Eight distinct indices in all means every
        // track came exactly once.
        p.shuffle();
        Set<Integer> seen = new HashSet<>();
        seen.add(p.getCurrentIndex());
        while (p.next(AUTO)) {
            assertTrue("visited twice: " + p.getCurrentIndex(), seen.add(p.getCurrentIndex()));
        }
        assertEquals(8, seen.size());
    }

    @Test
    public void sameItemIsFoundByValueAndEmptyMatchesNothing() {
        Playlist a = list(3);
        Playlist b = list(3);
        assertEquals(1, a.indexOf(b.getItem(1)));
        assertTrue(AudioItem.areSame(a.getItem(1), b.getItem(1)));
        // Two nulls do not count as the same item.
        assertFalse(AudioItem.areSame(null, null));
        assertFalse(AudioItem.empty().isSameAs(a.getItem(0)));
        // An empty item matches nothing, so indexOf finds no position for it.
        assertEquals(-1, a.indexOf(AudioItem.empty()));
        assertTrue(a.isSamePlaylist(b) && a.isEqualTo(b) && !a.isSamePlaylist(null));
    }
}
