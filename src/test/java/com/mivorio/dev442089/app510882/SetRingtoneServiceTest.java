/*
 * Drives SetRingtoneService with the intent that setAsSound builds, then checks through
 * RingtoneManager and the media store which file became the default sound of each type. The
 * receiver set up in setUp records each RINGTONE_SET or ERROR broadcast. setAsSound runs the
 * intent synchronously and then idles the main looper, so those broadcasts have arrived before any
 * assertion. The remote test registers an AudioCacheMap that holds one cached URL and serves the
 * other from a local server, so one track is copied from the cache and the other is downloaded.
 */
package com.mivorio.dev442089.app510882;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
  /**
   * The asset folder and file that the asset track reads; the test compares them with the copy
   * under src/main/assets.
   */
  private static final String FOLDER = "Audio77324";
  private static final String ASSET = "chime.wav";
  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * Broadcasts from the service, in delivery order; each test gets a new list.
   */
  private final List<Intent> results = new ArrayList<>();

  @Before
  public void setUp() {
    // The constructor adds ACTION_RINGTONE_SET, and addAction adds ACTION_ERROR as a second
    // action.
    IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
    filter.addAction(SetRingtoneService.ACTION_ERROR);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        results.add(intent);
      }
    }, filter);
  }

  /** The intent Audio77324.setAsSound sends. */
  private void setAsSound(AudioItem item, int type) {
    Intent intent = new Intent(context, SetRingtoneService.class);
    intent.putExtra("com.mivorio.dev442089.app510882.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("com.mivorio.dev442089.app510882.SetRingtoneService.AUDIO_FOLDER", FOLDER);
    intent.putExtra("com.mivorio.dev442089.app510882.SetRingtoneService.RINGTONE_TYPE", type);
    Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
    // LocalBroadcastManager delivers through the main looper, so idling it is what fills results.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void assetTrackBecomesTheDefaultAlarm() throws Exception {
    setAsSound(new AudioItem("Track", "", ASSET, AudioItem.Source.ASSET), RingtoneManager.TYPE_ALARM);

    File file = defaultSound(RingtoneManager.TYPE_ALARM);
    // Robolectric's media store adds a number to every name, as a device's does to a taken one.
    assertEquals(Environment.DIRECTORY_ALARMS, file.getParentFile().getName());
    // The path is relative to the working directory, so the test needs to run from the directory
    // that holds src.
    assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets", FOLDER, ASSET)),
        Files.readAllBytes(file.toPath()));
    assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, results.get(0).getAction());
  }

  /** The path of the default sound of the type. */
  private File defaultSound(int type) {
    // Looks up the default URI for the type, then reads that row's DATA column, which is the
    // file's path on disk.
    try (Cursor row = context.getContentResolver().query(
        RingtoneManager.getActualDefaultRingtoneUri(context, type),
        new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
      // Fails the test if the default URI has no row.
      assertTrue(row.moveToFirst());
      return new File(row.getString(0));
    }
  }

  @Test
  public void remoteTrackComesFromTheWholeCachedFileElseFromItsUrl() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      byte[] body = "downloaded".getBytes("UTF-8");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    });
    server.start();
    String base = "http://127.0.0.1:" + server.getAddress().getPort();
    ConnectivityUtils.context = context;
    AudioCacheMap cache = new AudioCacheMap(10, null);
    // The cached URL is mapped to a file name and marked cached. The file at getPath is given the
    // text "cached", which differs from the server's "downloaded", so the final reads show which
    // source was used.
    cache.setFilename(base + "/cached.wav", "cached.wav");
    cache.setCached(base + "/cached.wav", true);
    Files.createDirectories(Paths.get(cache.getDirectory()));
    Files.write(Paths.get(cache.getPath(base + "/cached.wav")), "cached".getBytes("UTF-8"));
    // The map is registered under this name so the service finds this one.
    AudioCacheService.registerCache("audio_cache.dat", cache);
    try {
      setAsSound(new AudioItem("C", "", base + "/cached.wav", AudioItem.Source.REMOTE),
          RingtoneManager.TYPE_NOTIFICATION);
      // other.wav is not in the map, so the service must fetch it; the server's "/" context
      // answers every path with "downloaded".
      setAsSound(new AudioItem("D", "", base + "/other.wav", AudioItem.Source.REMOTE),
          RingtoneManager.TYPE_RINGTONE);
    } finally {
      // The registration is static and would outlive this test, so it is removed even when
      // setAsSound throws.
      AudioCacheService.registerCache("audio_cache.dat", null);
      server.stop(0);
    }
    File notification = defaultSound(RingtoneManager.TYPE_NOTIFICATION);
    assertEquals(Environment.DIRECTORY_NOTIFICATIONS, notification.getParentFile().getName());
    // The cached track's file holds the cache's bytes and not the server's.
    assertEquals("cached", new String(Files.readAllBytes(notification.toPath()), "UTF-8"));
    File ringtone = defaultSound(RingtoneManager.TYPE_RINGTONE);
    assertEquals(Environment.DIRECTORY_RINGTONES, ringtone.getParentFile().getName());
    // The uncached track's file holds what the server sent.
    assertEquals("downloaded", new String(Files.readAllBytes(ringtone.toPath()), "UTF-8"));
  }

  @Test
  public void unreadableTrackEndsInError() {
    // No asset named gone.mp3 exists in the folder, so reading the track fails.
    setAsSound(new AudioItem("Gone", "", "gone.mp3", AudioItem.Source.ASSET), RingtoneManager.TYPE_ALARM);
    assertEquals(SetRingtoneService.ACTION_ERROR, results.get(0).getAction());
    assertNotNull(results.get(0).getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));
    // No alarm default existed before, and the failed request leaves it unset.
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
  }
}
