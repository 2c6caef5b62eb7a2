/*
 * Tests the audio cache service and its map by calling the service as the screen does and running
 * the intent services it starts one at a time. A local HttpServer serves the audio: a normal body,
 * one cut short of its declared length, and one held back by a latch. A receiver records each
 * cache broadcast, by its status string when it has one, otherwise by the last segment of its
 * action. runNext runs the next started service synchronously, so each test decides when
 * downloads, loads and saves happen; the last two tests check AudioCacheMap's capacity and merge
 * order alone.
 */
package com.mivorio.dev442089.app510882;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  private static final String P = "com.mivorio.dev442089.app510882.";
  private final Application app = RuntimeEnvironment.getApplication();
  private final List<String> actions = new ArrayList<>();
  private final List<String> statuses = new ArrayList<>();
  /**
   * Held closed so /slow requests block until a test or tearDown counts it down.
   */
  private final CountDownLatch slow = new CountDownLatch(1);
  /**
   * Volatile because the server's handler thread reads it after the test thread sets it.
   */
  private volatile boolean whole;
  private HttpServer server;
  private ServiceController<AudioCacheService> controller;
  private AudioCacheService service;

  @Before
  public void setUp() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
      // A cut body gives its whole length, sends a part and closes the connection.
      boolean cut = exchange.getRequestURI().getPath().startsWith("/cut");
      // The cut path declares 5000 bytes; other paths pass 0, which sends a chunked body of any
      // length.
      exchange.sendResponseHeaders(200, cut ? 5000 : 0);
      try (OutputStream out = exchange.getResponseBody()) {
        if (exchange.getRequestURI().getPath().startsWith("/slow")) {
          // Waits at most 10 s, then sends the body anyway.
          slow.await(10, TimeUnit.SECONDS);
        }
        // With whole false only 100 of the declared 5000 bytes go out before the stream closes, so
        // the client gets a short body; with whole true all 5000 are sent.
        out.write(cut ? new byte[whole ? 5000 : 100] : "ID3 bytes".getBytes("UTF-8"));
      } catch (InterruptedException e) {
        // The handler may only throw IOException, so an interruption is wrapped in one.
        throw new IOException(e);
      }
    });
    server.start();
    IntentFilter filter = new IntentFilter();
    for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED"}) {
      filter.addAction(P + "AudioCache.broadcast." + name);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    bind();
  }

  // The broadcast manager outlives a test, so its receivers are removed after each.
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String status = intent.getStringExtra(P + "extra.STATUS");
      if (status != null) {
        statuses.add(status);
      } else {
        // Broadcasts without a status are recorded by the part of the action after its last dot,
        // for example ALREADY_IN_CACHE.
        actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
      }
    }
  };

  @After
  public void tearDown() {
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    controller.destroy();
    // Releases any handler still waiting on /slow before the server is stopped.
    slow.countDown();
    server.stop(0);
  }

  // Binds as the screen does: the service comes from the LocalBinder.
  private void bind() {
    controller = Robolectric.buildService(AudioCacheService.class).create();
    // The LocalBinder's serviceRef yields the service instance, so tests call its methods
    // directly.
    service = (AudioCacheService) ((LocalBinder<?>) controller.get().onBind(new Intent())).serviceRef.get();
  }

  private String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  private void start(String action, String extra, String value) {
    // Every call uses start id 1; the main looper is idled so broadcasts posted by the command
    // reach the receiver.
    service.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value), 0, 1);
    ShadowLooper.idleMainLooper();
  }

  // Runs the next service the cache service started (downloader, loader, saver, updater).
  @SuppressWarnings("unchecked")
  private void runNext() throws Exception {
    // A call with nothing started fails on the null intent.
    Intent intent = shadowOf(app).getNextStartedService();
    Class<IntentService> type = (Class<IntentService>) Class.forName(intent.getComponent().getClassName());
    // handleIntent does the service's work on the test thread, so its effects are visible on
    // return.
    Robolectric.buildIntentService(type, intent).create().handleIntent();
  }

  private void await(BooleanSupplier condition) throws InterruptedException {
    // Polls up to 500 times, 10 ms apart, about 5 s in all, idling the main looper each time so
    // posted broadcasts arrive, then fails if the condition still does not hold.
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      Thread.sleep(10);
      ShadowLooper.idleMainLooper();
    }
    assertTrue(condition.getAsBoolean());
  }

  @Test
  public void downloadThenAlreadyInCacheThenDelete() throws Exception {
    String url = url("/a.mp3");
    start("DOWNLOAD", "FROM_URI", url);
    runNext();
    assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
    File file = new File(service.getItemPath(url));
    assertEquals(service.getCacheDirectory(), file.getParent());
    assertTrue(file.exists() && service.isReady(url));

    // A second download of a cached URL broadcasts ALREADY_IN_CACHE instead of queuing anything.
    start("DOWNLOAD", "FROM_URI", url);
    assertTrue(actions.contains("ALREADY_IN_CACHE"));
    // No download was queued, so the service stays out of the foreground.
    assertTrue(shadowOf(service).isForegroundStopped());

    // Deletion completes after the command returns, so the test waits for DELETED.
    start("DELETE", "FROM_URI", url);
    await(() -> actions.contains("DELETED"));
    assertFalse(file.exists() || service.isReady(url));
  }

  @Test
  public void cutDownloadEndsInErrorWithNoFileAndIsFetchedWholeNextTime() throws Exception {
    String url = url("/cut.mp3");
    // The cut transfer leaves status ERROR and no file; a retry once the server sends all 5000
    // bytes ends ready with a 5000-byte file.
    service.queueDownload(url);
    runNext();
    assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(url).status);
    assertFalse(service.isReady(url) || new File(service.getItemPath(url)).exists());

    whole = true;
    service.queueDownload(url);
    runNext();
    assertTrue(service.isReady(url));
    assertEquals(5000, new File(service.getItemPath(url)).length());
  }

  @Test
  public void cancelDuringSlowDownloadEndsCancelled() throws Exception {
    String url = url("/slow.mp3");
    service.queueDownload(url);
    // Started as the system does, so the download runs on the downloader's worker thread.
    IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class).create();
    // Delivered through onStartCommand rather than handleIntent so the transfer runs off the test
    // thread; the test waits until the item reads DOWNLOADING.
    downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
    await(() -> service.getCacheItem(url).status == CacheItem.CacheStatus.DOWNLOADING);

    // The cancel starts a second downloader intent, delivered here with start id 2.
    service.cancelDownload(url);
    downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
    // The downloader stops itself on a cancel: the system destroys it.
    downloader.destroy();
    ShadowLooper.idleMainLooper();
    assertEquals(CacheItem.CacheStatus.CANCELLED, service.getCacheItem(url).status);

    // The transfer ends and the worker reports the cancel again.
    slow.countDown();
    // Four statuses: QUEUED and DOWNLOADING, CANCELLED from the cancel, and CANCELLED again from
    // the worker once the held body arrives.
    await(() -> statuses.size() == 4);
    assertEquals(asList("QUEUED", "DOWNLOADING", "CANCELLED", "CANCELLED"), statuses);
  }

  @Test
  public void savedCacheLoadsWithTheSameEntries() throws Exception {
    // An entry made before any cache was chosen is kept in the chosen one.
    service.setItemStatus("http://a/0.mp3", CacheItem.CacheStatus.QUEUED);
    // Choosing a cache starts a service, run here before the earlier entry is checked.
    service.setCurrentCache("saved.dat");
    runNext();
    assertEquals(CacheItem.CacheStatus.QUEUED, service.getCacheItem("http://a/0.mp3").status);
    // Progress 42 and PAUSED are the values the saved file must carry over.
    service.setItemProgressAndStatus("http://a/1.mp3", 42, CacheItem.CacheStatus.PAUSED);
    start("SAVE_CACHE", "FILENAME", "saved.dat");
    runNext();
    assertTrue(actions.contains("SAVED"));

    // A new process: the registry is empty and a new service loads the file.
    controller.destroy();
    // Registering null under the name drops the in-memory copy, so the new service must read the
    // file to get the entries back.
    AudioCacheService.registerCache("saved.dat", null);
    bind();
    service.setCurrentCache("saved.dat");
    runNext();
    assertTrue(actions.contains("LOADED"));
    assertEquals(42, service.getCacheItem("http://a/1.mp3").progress);
    assertEquals(CacheItem.CacheStatus.PAUSED, service.getCacheItem("http://a/1.mp3").status);
  }

  @Test
  public void mergeAndDeleteCacheMergesAnotherSavedCacheAndDeletesItsFile() throws Exception {
    // old.dat is chosen and given a PAUSED entry; switching to current.dat starts two services,
    // run in turn, before current.dat gets a QUEUED entry.
    service.setCurrentCache("old.dat");
    runNext();
    service.setItemStatus("http://a/old.mp3", CacheItem.CacheStatus.PAUSED);
    service.setCurrentCache("current.dat");
    runNext();
    runNext();
    service.setItemStatus("http://a/new.mp3", CacheItem.CacheStatus.QUEUED);

    // Merging brings old.dat's entries into the current cache; the file removal is awaited because
    // it is not finished when the run returns.
    service.mergeAndDeleteCache("old.dat");
    runNext();
    assertTrue(service.hasItem("http://a/old.mp3") && service.hasItem("http://a/new.mp3"));
    assertEquals(CacheItem.CacheStatus.PAUSED, service.getCacheItem("http://a/old.mp3").status);
    await(() -> !app.getFileStreamPath("old.dat").exists());
  }

  @Test
  public void downloadForAnotherCacheIsRecordedInItsFileByTheUpdater() throws Exception {
    service.setCurrentCache("one.dat");
    runNext();
    String url = url("/b.mp3");
    // The download intent is captured while one.dat is current and only run after two.dat has
    // replaced it.
    service.queueDownload(url);
    Intent download = shadowOf(app).getNextStartedService();
    service.setCurrentCache("two.dat");
    runNext();
    runNext();

    Robolectric.buildIntentService(FileDownloader.class, download).create().handleIntent();
    // The service started after the download records it in one.dat, not in the current cache.
    runNext();
    assertTrue(actions.contains("DOWNLOADED"));
    assertFalse(service.hasItem(url));
    assertTrue(AudioCacheLoader.read(app, "one.dat").isCached(url));
  }

  @Test
  public void fullMapDropsItsOldestEntryAndDeletesItsFile() throws Exception {
    List<String> deleted = new ArrayList<>();
    // Capacity 2, with a listener recording each removal as its key and success flag.
    AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
    File file = new File(map.getDirectory(), "a.mp3");
    assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
    map.setFilename("a", "a.mp3");
    map.setStatus("b", CacheItem.CacheStatus.QUEUED);
    // The third key exceeds capacity 2, so the oldest, a, is dropped and its file deleted with
    // success true, while b and c remain.
    map.setStatus("c", CacheItem.CacheStatus.QUEUED);
    assertFalse(map.contains("a") || file.exists());
    assertTrue(map.contains("b") && map.contains("c"));
    assertEquals(asList("a true"), deleted);
  }

  @Test
  public void mergedEntriesReplaceTheirKeysAndCountAsNewest() {
    AudioCacheMap map = new AudioCacheMap(2, null);
    AudioCacheMap other = new AudioCacheMap(2, null);
    map.setProgress("b", 1);
    map.setProgress("a", 1);
    other.setProgress("b", 2);
    other.setProgress("c", 2);
    // Before the merge the map holds b then a; merged b and c count as newest, giving a, b, c, so
    // a is dropped at capacity 2 and b takes the merged progress 2.
    map.merge(other);
    assertFalse(map.contains("a"));
    assertEquals(2, map.getItem("b").progress);
    assertEquals(2, map.getItem("c").progress);
  }
}
