/*
 * Tests the playlist manager intent services by building action intents from a per-manager prefix
 * plus "action.", running them synchronously, and reading the broadcasts that listen() records in
 * arrival order through name() and last(). Each manager keeps its playlist in static state behind
 * its own setter and getter, so a test sets that state before an intent runs and reads it
 * afterwards. Plain http traffic, including the feed lookups made while expanding, goes through
 * the system proxy set by proxyTo. That proxy points either at a closed port, so the feed is
 * unreachable, or at a local server the test controls. clearProxy removes the proxy after every
 * test.
 */
package com.mivorio.dev442089.app510882;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Audio77324's manager covers the shared rules; the other three run one job each. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The start of the player's extra names in the play request built in the expansion test.
     */
    private static final String P = "com.mivorio.dev442089.app510882.";
    /**
     * The start of Audio77324's manager actions, which continue with "action.", and of its
     * broadcasts, which continue with "broadcast.".
     */
    private static final String P24 = "com.mivorio.dev442089.app510882.Audio77324.PlaylistManager.";
    /**
     * The start of every manager extra name; all four managers here read and send extras with it.
     */
    private static final String X = "com.mivorio.dev442089.app510882.PlaylistManager.extra.";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. Loads use it as the maximum age,
     * and saveAged files are two of these old, so they are stale.
     */
    private static final long DAY = 86400000L;
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * listen's receivers fill this in delivery order, and it is never cleared; JUnit makes a new
     * instance for each test.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @After
    public void clearProxy() {
        // System properties last for the whole JVM, so without this the later tests would still
        // send their requests to a proxy port that is gone.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Sends every plain http request (the shipped feed's) to a server on this machine. */
    private static void proxyTo(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        // Only these five broadcast names are recorded; any other action the manager sends is not
        // seen by the tests.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The whole intent is kept so tests can read extras such as STATUS and
                // PLAYLIST_ID.
                broadcasts.add(intent);
            }
        }, filter);
    }

    private String name(String prefix, int index) {
        // Cuts off the prefix and "broadcast.", so P24 + "broadcast.PLAYLIST_SAVED" gives
        // "PLAYLIST_SAVED". The caller must pass the same prefix the broadcast was sent with.
        return broadcasts.get(index).getAction().substring(prefix.length() + "broadcast.".length());
    }

    private String last(String prefix) {
        // Throws IndexOutOfBoundsException when no broadcast has arrived.
        return name(prefix, broadcasts.size() - 1);
    }

    private Intent intent(String prefix, String action, Class<?> service, String filename) {
        return new Intent(prefix + "action." + action, null, context, service).putExtra(X + "FILENAME", filename);
    }

    private Intent load(String filename, long maxAge) {
        // This load names an explicit maximum age; createLoadIntent is used where the test wants a
        // load without one.
        return intent(P24, "LOAD", Audio77324_PlaylistManager.class, filename).putExtra(X + "MAX_AGE_MILLISECS", maxAge);
    }

    /** The EXPAND intent of Audio77324.expandPlaylist. */
    private Intent expand(String prefix, Class<?> service) {
        // The same file name, resource arrays and save flag as the screen's expansion, so an
        // expansion ends with a save.
        return intent(prefix, "EXPAND", service, "Audio77324_playlist.json")
            .putExtra(X + "FILES_RES_ID", R.array.Audio77324_track_files)
            .putExtra(X + "TITLES_RES_ID", R.array.Audio77324_track_titles)
            .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio77324_track_descriptions)
            .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio77324_track_types)
            .putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    private static <T extends IntentService> void run(Class<T> service, Intent intent) {
        // handleIntent calls onHandleIntent on the test thread, so the service's work has finished
        // when this returns.
        Robolectric.buildIntentService(service, intent).create().handleIntent();
    }

    /** The empty playlist Audio77324.expandPlaylist hands the manager. */
    private Playlist screenPlaylist() {
        // The expander is built with only a file key and an id, which gives a playlist with no
        // tracks yet; expansion fills it from the arrays.
        Playlist.Expander expander = new Playlist.Expander(context);
        expander.fileKey = "Audio77324/playlist_3";
        expander.id = "com.mivorio.dev442089.app510882.Audio77324";
        return expander.build();
    }

    private static Playlist tracks(String id) {
        // Two tracks: a local asset and a stream URL, each given a title, a description and a
        // track type.
        return new Playlist.Expander(id, "Tracks").addTracks(new String[] {"welcome.wav", "http://s.test/live"},
            new String[] {"Welcome", "Live"}, new String[] {"Spoken", "Radio"}, new String[] {"asset", "stream"}).build();
    }

    private void saveAged(Playlist playlist, String filename, long age) throws Exception {
        // The file is written by the real save path, and then only its timestamp is rewritten, so
        // the file stays valid but looks older by age milliseconds.
        new Playlist.Loader(playlist).save(context, filename);
        File file = context.getFileStreamPath(filename);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // For example, an age of 2 * DAY puts the timestamp 172,800,000 ms in the past, which is
        // beyond a one-day maximum age.
        json.put("timestamp", System.currentTimeMillis() - age);
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
    }

    @Test
    public void saveThenLoadGivesTheSameTracksFresh() {
        listen(P24);
        Playlist saved = tracks("p1");
        // SAVE writes the manager's static current playlist, so that playlist must be set first.
        // It is cleared before LOAD, so only the load can fill it again.
        Audio77324_PlaylistManager.setCurrentPlaylist(saved);
        run(Audio77324_PlaylistManager.class, intent(P24, "SAVE", Audio77324_PlaylistManager.class, "Audio77324_playlist.json"));
        assertEquals("PLAYLIST_SAVED", last(P24));
        Audio77324_PlaylistManager.setCurrentPlaylist(null);

        run(Audio77324_PlaylistManager.class, load("Audio77324_playlist.json", DAY));
        assertEquals(PlaylistStatus.FRESH, Audio77324_PlaylistManager.getStatus(context));
        assertEquals("PLAYLIST_LOADED", last(P24));
        assertEquals("p1", broadcasts.get(broadcasts.size() - 1).getStringExtra(X + "PLAYLIST_ID"));
        // The saved object is compared with what LOAD produced, which is a different object read
        // from the file.
        assertTrue(saved.isEqualTo(Audio77324_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void fileOlderThanTheMaxAgeIsStaleUnlessLoadedWithoutAge() throws Exception {
        listen(P24);
        saveAged(tracks("old"), "old.json", 2 * DAY);
        run(Audio77324_PlaylistManager.class, load("old.json", DAY));
        assertEquals("PLAYLIST_NOT_LOADED", last(P24));
        assertEquals("STALE", broadcasts.get(broadcasts.size() - 1).getStringExtra(X + "STATUS"));

        // The same two-day-old file loads when the intent from createLoadIntent carries no maximum
        // age.
        run(Audio77324_PlaylistManager.class, Audio77324_PlaylistManager.createLoadIntent(context, "old.json"));
        assertEquals("PLAYLIST_LOADED", last(P24));
    }

    @Test
    public void missingFileIsNotFoundAndEmptyNameAnError() {
        listen(P24);
        run(Audio77324_PlaylistManager.class, load("missing.json", DAY));
        assertEquals("PLAYLIST_NOT_LOADED", last(P24));
        assertEquals("NOT_FOUND", broadcasts.get(broadcasts.size() - 1).getStringExtra(X + "STATUS"));

        // An empty name is reported as ERROR with status ERROR_LOADING, not as PLAYLIST_NOT_LOADED
        // with NOT_FOUND.
        run(Audio77324_PlaylistManager.class, load("", DAY));
        assertEquals("ERROR", last(P24));
        assertEquals("ERROR_LOADING", broadcasts.get(broadcasts.size() - 1).getStringExtra(X + "STATUS"));
    }

    @Test
    public void expandFromTheArraysKeepsTheTracksOfAnUnreachableFeedAndSaves() throws Exception {
        // The test takes a free port and closes it before any request is made, so the proxy points
        // where nothing listens and every http connection fails.
        ServerSocket closed = new ServerSocket(0);
        proxyTo(closed.getLocalPort());
        closed.close();
        listen(P24);
        // The track types and files must be stored for the expansion to be built from the arrays
        // alone.
        assertTrue(Playlist.isStored(context, R.array.Audio77324_track_types, R.array.Audio77324_track_files));
        Audio77324_PlaylistManager.setCurrentPlaylist(screenPlaylist());
        // A play request for track 1 that waits for the screen's playlist.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Under Robolectric, binding to AudioCacheService hands back this instance's binder, so
        // the player can reach a cache.
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, AudioCacheService.class),
            Robolectric.buildService(AudioCacheService.class).create().get().onBind(new Intent()));
        // The player is created directly and not through Host, so only the intents given here
        // reach it.
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        Intent expandIntent = expand(P24, Audio77324_PlaylistManager.class);
        // The request names track 1 and the screen playlist's id, and it carries the EXPAND intent
        // as an immutable PendingIntent that the player can send for the playlist.
        player.onStartCommand(new Intent(player.getPlayAction(), null, context, AudioService.class)
            .putExtra(P + "extra.TRACK_INDEX", 1).putExtra(P + "extra.PLAYLIST_ID", screenPlaylist().id)
            .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, expandIntent, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        // The expansion runs here on the test thread, and idling the main looper then delivers its
        // broadcasts to both the player and listen's receiver.
        run(Audio77324_PlaylistManager.class, expandIntent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Chime", player.getTrackTitle());

        // The first broadcast is PLAYLIST_EXPANDED and the last is PLAYLIST_SAVED, because
        // SAVE_AFTER_EXPANDING is true.
        assertEquals("PLAYLIST_EXPANDED", name(P24, 0));
        assertEquals("PLAYLIST_SAVED", last(P24));
        Playlist playlist = Audio77324_PlaylistManager.getCurrentPlaylist();
        // There are three tracks even though the feed could not be reached.
        assertEquals(3, playlist.size());
        for (int i = 0; i < 2; i++) {
            // AssetManager.open throws if a file is missing, so opening and closing each of the
            // first two tracks shows they exist under the playlist's folder.
            context.getAssets().open(playlist.folder + "/" + playlist.urlAt(i)).close();
        }
        assertTrue(playlist.getItem(2).source.isStream());
    }

    @Test
    public void cancelEndsARunningExpansion() throws Exception {
        // asked tells the test that the request has reached the server, so the worker is inside
        // the expansion. release keeps the answer waiting until the cancel has been sent.
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.countDown();
            try {
                // The wait is bounded so that a failing test cannot hold the server's handler
                // thread forever.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            // Status 500 with length -1 sends no body. The request fails either way, so the status
            // extra checked below is what shows that the cancel was seen.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        try {
            proxyTo(server.getAddress().getPort());
            listen(P24);
            Audio77324_PlaylistManager.setCurrentPlaylist(screenPlaylist());
            Intent expandIntent = expand(P24, Audio77324_PlaylistManager.class);
            IntentServiceController<Audio77324_PlaylistManager> controller =
                Robolectric.buildIntentService(Audio77324_PlaylistManager.class, expandIntent).create();
            // onHandleIntent runs on its own thread, which leaves the test thread free to send the
            // cancel while the expansion waits on the network.
            Thread worker = new Thread(() -> controller.get().onHandleIntent(expandIntent));
            worker.start();
            assertTrue(asked.await(10, TimeUnit.SECONDS));
            // The cancel arrives through onStartCommand while onHandleIntent is still blocked.
            controller.get().onStartCommand(new Intent(P24 + "action.CANCEL", null, context, Audio77324_PlaylistManager.class), 0, 2);
            release.countDown();
            // The join is bounded, so a worker that hangs makes the assertions fail instead of
            // blocking the test.
            worker.join(10000);
            // Idling delivers the local broadcasts that the worker thread queued on the main
            // looper.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("ERROR", last(P24));
            assertEquals("CANCELLED_EXPANDING", broadcasts.get(broadcasts.size() - 1).getStringExtra(X + "STATUS"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void manager77296SavesAndLoadsWithItsLoadIntent() {
        String prefix = "com.mivorio.dev442089.app510882.Audio77296.PlaylistManager.";
        listen(prefix);
        // This manager holds its playlist behind setLoadedPlaylist and getLoadedPlaylist.
        Audio77296_PlaylistManager.setLoadedPlaylist(tracks("p96"));
        run(Audio77296_PlaylistManager.class, intent(prefix, "SAVE", Audio77296_PlaylistManager.class, "p96.json"));
        run(Audio77296_PlaylistManager.class, Audio77296_PlaylistManager.createLoadIntent(context, "p96.json"));
        assertEquals("PLAYLIST_LOADED", last(prefix));
        // The result is compared with a newly built copy rather than the saved object, so the
        // check is by content.
        assertTrue(tracks("p96").isEqualTo(Audio77296_PlaylistManager.getLoadedPlaylist()));
    }

    @Test
    public void manager77307ExpandsTheArrays() throws Exception {
        ServerSocket closed = new ServerSocket(0);
        proxyTo(closed.getLocalPort());
        closed.close();
        String prefix = "com.mivorio.dev442089.app510882.Audio77307.PlaylistManager.";
        listen(prefix);
        Playlist screen = screenPlaylist();
        // The artist is set before the expansion and read back after it, so the expansion must
        // keep it.
        screen.artist = "Mivorio";
        Audio77307_PlaylistManager.setSharedPlaylist(screen);
        run(Audio77307_PlaylistManager.class, expand(prefix, Audio77307_PlaylistManager.class));
        assertEquals("PLAYLIST_SAVED", last(prefix));
        assertEquals(3, Audio77307_PlaylistManager.getSharedPlaylist().size());
        assertEquals("Mivorio", Audio77307_PlaylistManager.getSharedPlaylist().artist);
    }

    @Test
    public void manager77321FindsAnOldFileStale() throws Exception {
        String prefix = "com.mivorio.dev442089.app510882.Audio77321.PlaylistManager.";
        listen(prefix);
        saveAged(tracks("p21"), "p21.json", 2 * DAY);
        // This LOAD intent carries no maximum-age extra, yet the two-day-old file still comes back
        // as not loaded.
        run(Audio77321_PlaylistManager.class, intent(prefix, "LOAD", Audio77321_PlaylistManager.class, "p21.json"));
        assertEquals("PLAYLIST_NOT_LOADED", last(prefix));
        assertEquals(PlaylistStatus.STALE, Audio77321_PlaylistManager.getStatus(context));
    }
}
