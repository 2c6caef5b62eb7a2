/*
 * Checks Playlist navigation and feed expansion. three() builds a three-track asset playlist with
 * the given repeat and shuffle modes, and the tests trace next and previous from chosen positions.
 * These methods return the new index, or -1 when there is none. The feed test serves a two-item
 * RSS document from a local server and checks that the feed entry gives way to one remote track
 * per item.
 */
package com.mivorio.dev442089.app510882;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist three(Playlist.RepeatMode repeatMode, Playlist.ShuffleMode shuffleMode) {
        // Each name is used as the file, title and description of its track.
        String[] names = {"a", "b", "c"};
        Playlist playlist = new Playlist.Expander("id", "t")
            .addTracks(names, names, names, new String[] {"asset", "asset", "asset"}).build();
        playlist.repeatMode = repeatMode;
        playlist.shuffleMode = shuffleMode;
        return playlist;
    }

    @Test
    public void sequentialNextAndPreviousStopAtTheEndsOnlyWithRepeatOff() {
        Playlist off = three(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        // On a new playlist, a MANUAL next gives index 0; with repeat off, previous from 0 then
        // gives -1.
        assertEquals(0, off.next(Playlist.AdvanceType.MANUAL));
        assertEquals(-1, off.previous());
        off.setCurrentIndex(2);
        // At the last index an AUTOMATIC next gives -1, and the current index stays at 2.
        assertEquals(-1, off.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, off.currentIndex());
        assertEquals(1, off.previous());

        Playlist all = three(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: next from 2 gives 0, and previous from 0 gives 2.
        assertEquals(0, all.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, all.previous());

        Playlist one = three(Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
        one.setCurrentIndex(2);
        // ONE_TRACK repeats the track only on AUTOMATIC. A MANUAL next wraps from 2 to 0, and
        // previous then wraps back to 2.
        assertEquals(2, one.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, one.next(Playlist.AdvanceType.MANUAL));
        assertEquals(2, one.previous());
    }

    @Test
    public void shuffleGoesThroughEveryTrackOnceFromTheCurrentOne() {
        Playlist all = three(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SHUFFLE);
        all.setCurrentIndex(1);
        // Shuffling after setting index 1 makes an order in which the two other tracks come next,
        // in either order, and the third AUTOMATIC step returns to 1.
        all.shuffle();
        Set<Integer> seen = new HashSet<>();
        seen.add(all.next(Playlist.AdvanceType.AUTOMATIC));
        seen.add(all.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(1, all.next(Playlist.AdvanceType.AUTOMATIC));
        assertTrue(seen.contains(0) && seen.contains(2));
        // Previous from 1 goes back to one of the other two tracks, the one that came last in the
        // shuffled order.
        assertTrue(seen.contains(all.previous()));

        Playlist off = three(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        off.setCurrentIndex(1);
        off.shuffle();
        // With repeat off, previous at the start of the shuffled order gives -1, and after two
        // steps next gives -1 as well.
        assertEquals(-1, off.previous());
        off.next(Playlist.AdvanceType.AUTOMATIC);
        off.next(Playlist.AdvanceType.AUTOMATIC);
        assertEquals(-1, off.next(Playlist.AdvanceType.AUTOMATIC));
    }

    @Test
    public void feedEntryBecomesOneRemoteTrackPerEpisode() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.rss", exchange -> {
            byte[] body = ("<rss><channel><title>Show</title>"
                + "<item><title>One</title><description>First</description>"
                + "<enclosure url=\"http://h.test/1.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><title>Two</title><description>Second</description>"
                + "<enclosure url=\"http://h.test/2.mp3\" type=\"audio/mpeg\"/></item>"
                + "</channel></rss>").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String feed = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.rss";
            // The second entry has type "feed", and its file is the feed URL; both descriptions
            // are empty.
            Playlist playlist = new Playlist.Expander("id", "t").addTracks(new String[] {"a.wav", feed},
                new String[] {"A", "Feed"}, new String[] {"", ""}, new String[] {"asset", "feed"}).build();
            // One asset track plus two items gives 3 tracks.
            assertEquals(3, playlist.size());
            assertEquals("Two", playlist.getItem(2).title);
            assertEquals("Second", playlist.getItem(2).description);
            // Each item's URL comes from its enclosure's url attribute, and index 1 holds the
            // first item.
            assertEquals("http://h.test/1.mp3", playlist.urlAt(1));
            assertTrue(playlist.getItem(1).isDownloadable());
        } finally {
            server.stop(0);
        }
    }
}
