/*
 * Checks Fetcher against a local HTTP server that plays a stream server's status page. It also
 * checks AssetInfoTask and StreamInfoTask against tags registered with Robolectric's metadata
 * retriever shadow. Each task is run to completion and the main looper is then drained, so
 * listener callbacks land in the shared heard list before the assertions read it. The fields
 * status and page choose what the server answers, and userAgent records the header the Fetcher
 * sent.
 */
package com.mivorio.dev442089.app510882;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
  private HttpServer server;
  /**
   * These are volatile because the server's handler thread reads status and page and writes
   * userAgent while the test thread does the opposite. page must be set before a fetch, since the
   * handler calls getBytes on it.
   */
  private volatile int status = 200;
  private volatile String page;
  private volatile String userAgent;
  /**
   * Callbacks in arrival order: either one FetchResult, or the stream URL followed by the error
   * code and then whatever further result the Fetcher reports.
   */
  private final List<Object> heard = new ArrayList<>();

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the system pick a free port, and streamUrl reads back the port actually bound.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Only this path is served, yet the Fetcher is given a URL ending in /;stream.mp3, so the
    // tests expect it to reach this page on the same host and port.
    server.createContext("/7.html", exchange -> {
      userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
      byte[] body = page.getBytes("UTF-8");
      // The page body is sent with whatever status is set, so a 404 still carries the page text.
      exchange.sendResponseHeaders(status, body.length);
      try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    });
    server.start();
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  /** Runs the task as Audio77324 does, then lets its result reach the main thread. */
  @SafeVarargs
  private static <P> void run(AsyncTask<P, ?, ?> task, P... params) throws Exception {
    // get() blocks until the background work ends; the posted onPostExecute runs only when the
    // paused main looper is idled.
    task.execute(params).get();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void fetch() throws Exception {
    // Clearing first makes indices 0, 1 and 2 refer to this fetch alone.
    heard.clear();
    run(new Fetcher(new Fetcher.FetchListener() {
      @Override
      public void onFetched(FetchResult result) {
        heard.add(result);
      }

      @Override
      public void onFetchError(String streamUrl, int errorCode) {
        heard.add(streamUrl);
        heard.add(errorCode);
      }
    }), streamUrl());
  }

  private String streamUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
  }

  @Test
  public void fetcherReadsTheStatusPageOfTheStreamsServer() throws Exception {
    page = "<html><head></head><body>12,1,40,100,8,128,Band - Song, live</body></html>";
    fetch();
    FetchResult result = (FetchResult) heard.get(0);
    // The page's fields map in order: 12 current, 1 online, 40 peak, 100 max, 8 unique and 128
    // bitrate. The rest, commas included, is the title, and both max and capacity come from 100.
    assertEquals(12, result.currentListeners);
    assertEquals(1, result.online);
    assertEquals(40, result.peakListeners);
    assertEquals(100, result.maxListeners);
    assertEquals(100, result.listenerCapacity);
    assertEquals(8, result.uniqueListeners);
    assertEquals(128, result.bitrate);
    assertEquals("Band - Song, live", result.getStreamTitle());
    assertEquals(1, heard.size());
    // A Shoutcast server answers anyone else with the stream itself.
    assertEquals("Mozilla/5.0", userAgent);
  }

  @Test
  public void unreadablePagesReportErrorsThenAnEmptyResult() throws Exception {
    page = "<html><body>Not a status page</body></html>";
    fetch();
    assertEquals(streamUrl(), heard.get(0));
    assertEquals(Fetcher.ERROR_NOT_STATUS_PAGE, heard.get(1));
    // assertSame shows the empty result is one shared instance.
    assertSame(FetchResult.empty(), heard.get(2));

    // The same non-status body, now sent with a 404, yields ERROR_HTTP_STATUS instead.
    status = 404;
    fetch();
    assertEquals(Fetcher.ERROR_HTTP_STATUS, heard.get(1));
    assertSame(FetchResult.empty(), heard.get(2));
  }

  @Test
  public void statusPageRules() {
    // Parsing accepts an upper-case body tag with attributes, spaces around numbers and no closing
    // tag, and an empty title after the sixth comma gives "".
    FetchResult result = Fetcher.parse("<BODY class=\"x\">\n 3 , 0,5,10,2,64,\n");
    assertEquals(3, result.currentListeners);
    assertEquals(0, result.online);
    assertEquals(64, result.bitrate);
    assertEquals("", result.getStreamTitle());
    // Null results arise with no body tag, with the title where the bitrate belongs, or with a
    // field that is not a number.
    assertNull(Fetcher.parse("12,1,40,100,8,128,Song"));
    assertNull(Fetcher.parse("<body>12,1,40,100,8,Song</body>"));
    assertNull(Fetcher.parse("<body>12,1,40,x,8,128,Song</body>"));
  }

  private final List<String> closed = new ArrayList<>();

  /** An asset as AssetManager.openFd gives it; closing a real one needs java.io opened to Robolectric. */
  private AssetFileDescriptor asset(String name) throws Exception {
    File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
    // Three real bytes give the descriptor an open file of length 3 to report.
    Files.write(file.toPath(), new byte[] {1, 2, 3});
    return new AssetFileDescriptor(
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length()) {
      @Override
      public void close() {
        closed.add(name);
      }
    };
  }

  private TrackInfoListener collector() {
    return trackInfo -> heard.add(trackInfo);
  }

  @Test
  public void assetInfoTaskReadsTheTagsOfTheAsset() throws Exception {
    AssetFileDescriptor tagged = asset("tagged.mp3");
    // The key is built from the same descriptor, offset and length the task will hand the
    // retriever, so the shadow finds the registered tags.
    DataSource source = DataSource.toDataSource(
        tagged.getFileDescriptor(), tagged.getStartOffset(), tagged.getLength());
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Title");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    run(new AssetInfoTask(collector()), tagged);
    // Nothing is registered for this asset, yet a TrackInfo still arrives, with a null title.
    run(new AssetInfoTask(collector()), asset("untagged.mp3"));
    TrackInfo info = (TrackInfo) heard.get(0);
    assertEquals("Title", info.title);
    assertEquals("Album", info.album);
    assertEquals("Artist", info.artist);
    assertEquals("1999", info.year);
    assertNull(((TrackInfo) heard.get(1)).title);
    // Both names in closed show the task closes each asset it was given, whether tagged or not.
    assertEquals(2, closed.size());
  }

  @Test
  public void streamInfoTaskReadsTheTagsAtTheUrl() throws Exception {
    // Nothing listens on port 1; the shadow answers by the URL string alone, so no connection is
    // made.
    String url = "http://127.0.0.1:1/a.mp3";
    ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Title");
    ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
    run(new StreamInfoTask(collector()), url);
    TrackInfo info = (TrackInfo) heard.get(0);
    assertEquals("Title", info.title);
    assertEquals("2001", info.year);
    // Keys that were never registered come back as null fields.
    assertNull(info.artist);
  }
}
