/*
 * Runs FileDownloader under Robolectric against a local HTTP server that serves an audio-typed
 * body at /a.mp3 and an HTML page at /page. setUp starts the server and registers a
 * local-broadcast receiver that appends the short name of each downloader broadcast to actions, in
 * the order they arrive. Each test then drives the service synchronously, either through
 * download() or through onStartCommand, and checks the written file and that list. The server
 * binds port 0, so download() must read the chosen port back from the server rather than assume
 * one.
 */
package com.mivorio.dev442089.app510882;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
  /**
   * Every downloader broadcast action starts with this text; the receiver cuts it off so the tests
   * compare short names such as "DOWNLOADED".
   */
  private static final String PREFIX = "com.mivorio.dev442089.app510882.FileDownloader.broadcast.";
  private HttpServer server;
  private final List<String> actions = new ArrayList<>();

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the system pick any free port, and a backlog of 0 means the system default.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/a.mp3", exchange -> {
      byte[] body = "ID3 bytes".getBytes("UTF-8");
      exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    });
    server.createContext("/page", exchange -> {
      byte[] body = "<html></html>".getBytes("UTF-8");
      exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    });
    server.start();
    IntentFilter filter = new IntentFilter();
    // IntentFilter matches actions exactly, so each action must be listed by name; a broadcast
    // with an action missing from this loop never reaches actions.
    for (String name : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED"}) {
      filter.addAction(PREFIX + name);
    }
    // An intent that carries no category still matches, since only the intent's own categories
    // must appear in the filter.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // For example, PREFIX + "PROGRESS" is recorded as "PROGRESS".
        actions.add(intent.getAction().substring(PREFIX.length()));
      }
    }, filter);
  }

  @After
  public void tearDown() {
    // A delay of 0 closes the server at once instead of waiting for exchanges to finish.
    server.stop(0);
  }

  /**
   * Builds the start intent the downloader reads: the full local URL with the live port, the
   * absolute target path, and one refused MIME type. handleIntent runs onHandleIntent on the test
   * thread, so the download has ended by the time this returns.
   */
  private void download(String path, File to) {
    Context context = RuntimeEnvironment.getApplication();
    Intent intent = new Intent(context, FileDownloader.class);
    intent.putExtra("com.mivorio.dev442089.app510882.extra.FROM_URI",
        "http://127.0.0.1:" + server.getAddress().getPort() + path);
    intent.putExtra("com.mivorio.dev442089.app510882.extra.TO_PATH", to.getAbsolutePath());
    ArrayList<String> unacceptable = new ArrayList<>();
    // The refused type has no parameters, while /page answers "text/html; charset=utf-8";
    // htmlAnswerEndsInError expects that answer to end in ERROR.
    unacceptable.add("text/html");
    intent.putStringArrayListExtra("com.mivorio.dev442089.app510882.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
    Robolectric.buildIntentService(FileDownloader.class, intent).create().handleIntent();
  }

  @Test
  public void downloadWritesTheFileAndBroadcastsDownloaded() throws Exception {
    File to = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.mp3");
    download("/a.mp3", to);
    // A byte-for-byte comparison shows the whole body was written to the target file.
    assertArrayEquals("ID3 bytes".getBytes("UTF-8"), Files.readAllBytes(to.toPath()));
    // Only the first and last entries are checked, because the number of PROGRESS broadcasts
    // between them is not fixed.
    assertEquals("DOWNLOADED", actions.get(actions.size() - 1));
    assertEquals("DOWNLOADING", actions.get(0));
  }

  @Test
  public void cancelsWithNoExtrasOrForAnotherUrlAreNoDownloadRequests() {
    Context context = RuntimeEnvironment.getApplication();
    String cancel = "com.mivorio.dev442089.app510882.FileDownloader.action.CANCEL";
    // A cancel with no extras stops whatever runs.
    Robolectric.buildIntentService(FileDownloader.class).create().get()
        .onStartCommand(new Intent(cancel, null, context, FileDownloader.class), 0, 1);
    // LocalBroadcastManager delivers through a handler on the main looper, so the looper must be
    // idled before actions is read.
    ShadowLooper.idleMainLooper();
    assertEquals(Arrays.asList("CANCELLED"), actions);
    // One for another download matches nothing, and its queued intent downloads nothing.
    Intent other = new Intent(cancel, null, context, FileDownloader.class)
        .putExtra("com.mivorio.dev442089.app510882.extra.FROM_URI", "http://127.0.0.1/other.mp3");
    // This is a second instance built with the cancel as its queued intent. onStartCommand
    // delivers the cancel for other.mp3, and handleIntent then passes the same intent through
    // onHandleIntent.
    IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, other).create();
    downloader.get().onStartCommand(other, 0, 1);
    downloader.handleIntent();
    // The list still holds the one earlier CANCELLED, which shows that neither the unmatched
    // cancel nor its queued copy sent any broadcast.
    assertEquals(Arrays.asList("CANCELLED"), actions);
  }

  @Test
  public void htmlAnswerEndsInError() {
    // Only the final broadcast is checked; the target file is not looked at.
    download("/page", new File(RuntimeEnvironment.getApplication().getCacheDir(), "b.mp3"));
    assertEquals("ERROR", actions.get(actions.size() - 1));
  }
}
