/*
 * Checks Playlist navigation on generated playlists: next and previous under each repeat mode, a
 * shuffled order that visits every track once starting from the current one, and the parsing of
 * AudioItem type strings. Each test builds its own playlist through playlist(n), so repeat and
 * shuffle settings made by one test never reach another.
 */
package com.mivorio.dev936288.app1071765;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds a playlist of the given number of tracks through PlaylistExpander, each with type
     * "track" and the third array left as all nulls (new String[tracks] holds only null); for 3
     * tracks the files are track0.ogg, track1.ogg and track2.ogg.
     */
    static Playlist playlist(int tracks) {
        String[] files = new String[tracks];
        String[] titles = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "track" + i + ".ogg";
            titles[i] = "Track " + i;
            types[i] = "track";
        }
        return new Playlist.PlaylistExpander("test/playlist", "Test").expand(files, titles, new String[tracks], types).build();
    }

    @Test
    public void nextFollowsTheRepeatMode() {
        Playlist p = playlist(3);
        p.setCurrentIndex(2);
        // With the default repeat mode, completing the last track (index 2 of 3) gives -1, and the
        // next assertion checks that the index stays at 2.
        assertEquals(-1, p.next(Playlist.AdvanceTrigger.COMPLETION));
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays index 2 on COMPLETION, but a MANUAL advance from 0 still moves to 1,
        // so the trigger decides whether the repeat applies.
        assertEquals(2, p.next(Playlist.AdvanceTrigger.COMPLETION));
        p.setCurrentIndex(0);
        assertEquals(1, p.next(Playlist.AdvanceTrigger.MANUAL));

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        // ALL_TRACKS wraps from the last index, 2, back to 0.
        assertEquals(0, p.next(Playlist.AdvanceTrigger.COMPLETION));
    }

    @Test
    public void previousStopsAtTheFirstTrackUnlessRepeatingAll() {
        Playlist p = playlist(3);
        p.setCurrentIndex(1);
        assertEquals(0, p.previous());
        // At index 0 previous gives -1 and leaves the index at 0; once ALL_TRACKS is set, it wraps
        // to the last index, 2.
        assertEquals(-1, p.previous());
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(2, p.previous());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist p = playlist(8);
        p.setCurrentIndex(5);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The index is set before shuffle, so the order starts at track 5; each of the seven next
        // calls must return a track not yet in played, and the eighth gives -1.
        p.shuffle();
        Set<Integer> played = new HashSet<Integer>();
        played.add(5);
        for (int i = 1; i < 8; i++) {
            assertTrue(played.add(p.next(Playlist.AdvanceTrigger.COMPLETION)));
        }
        assertEquals(-1, p.next(Playlist.AdvanceTrigger.COMPLETION));

        assertTrue(p.isIdenticalTo(p));
        // Two playlists built separately from the same input also count as identical, not only one
        // object compared with itself.
        assertTrue(playlist(8).isIdenticalTo(playlist(8)));
    }

    @Test
    public void typeStringsParseByNameWithTrackForUnknownOnes() {
        assertEquals(AudioItem.Type.STREAM, AudioItem.Type.parse(" Stream "));
        assertEquals(AudioItem.Type.FEED, AudioItem.Type.parse("feed"));
        // Parsing trims spaces and ignores case, while unknown names and null both fall back to
        // TRACK.
        assertEquals(AudioItem.Type.TRACK, AudioItem.Type.parse("radio"));
        assertEquals(AudioItem.Type.TRACK, AudioItem.Type.parse(null));
    }
}
