package com.mivorio.dev442089.app510882;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Audio77324Test {
  private static final String PACKAGE = "com.mivorio.dev442089.app510882";
  private final Application app = RuntimeEnvironment.getApplication();
  private Host host;
  private ActivityController<Audio77324> controller;
  private Audio77324 screen;

  @Before
  public void launch() throws Exception {
    // Every track reports 5000 ms with no preparation delay, so a played track's total time reads
    // 0:05: 5000 / 1000 = 5 s, 5 / 60 = 0 minutes, 5 % 60 = 5 seconds.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    // AsyncTask work runs at once on the calling thread, so loading tasks finish before the next
    // line; one test swaps in an executor that drops tasks and later restores this one.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    host = new Host();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    controller = Robolectric.buildActivity(Audio77324.class, launch).setup();
    screen = controller.get();
    // Lets whatever the launch started run before any test looks at the screen.
    host.run();
  }

  @After
  public void close() {
    controller.pause().stop().destroy();
    host.close();
  }

  private String text(int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  private RecyclerView recycler() {
    RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
    // The view is measured and laid out at 480 by 800 px because a RecyclerView creates its view
    // holders during layout; without it findViewHolderForAdapterPosition finds none.
    recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    recycler.layout(0, 0, 480, 800);
    return recycler;
  }

  private View row(int position) {
    // Lays the list out again on every call, so a lookup reflects adapter changes made since the
    // previous one.
    return recycler().findViewHolderForAdapterPosition(position).itemView;
  }

  private void click(int id) throws Exception {
    screen.findViewById(id).performClick();
    host.run();
  }

  /** Opens the row's context menu and picks its entry of the given group, or returns false. */
  private boolean select(int position, int group) {
    // The row's own context-menu listener fills a fresh menu built on the screen; the first item
    // whose group matches goes to the screen's handler, and if none matches nothing is selected.
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    row(position).createContextMenu(menu);
    for (int i = 0; i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      if (item.getGroupId() == group) {
        screen.onContextItemSelected(item);
        return true;
      }
    }
    return false;
  }

  /** Picks the entry, then lets the services do what it started. */
  private boolean pick(int position, int group) throws Exception {
    boolean found = select(position, group);
    // Runs whatever the selection started before the caller asserts, even when no entry was found.
    host.run();
    return found;
  }

  private String sharedText() {
    // getNextStartedActivity consumes the intent it returns, so two calls in one test see two
    // successive shares.
    Intent sent = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    return sent.getStringExtra(Intent.EXTRA_TEXT);
  }

  @Test
  public void startShowsTheTitleTheTracksAndIdleControls() {
    assertEquals("Playlist", screen.getSupportActionBar().getTitle().toString());
    assertEquals(3, recycler().getAdapter().getItemCount());
    assertEquals("Welcome", ((TextView) row(0)).getText().toString());
    assertEquals("Live radio", ((TextView) row(2)).getText().toString());
    assertEquals("No track", text(R.id.track_title));
    assertEquals("0:00", text(R.id.time_current));
    assertEquals("0:00", text(R.id.time_total));
  }

  @Test
  public void tappingATrackPlaysItAndTheControlsFollow() throws Exception {
    row(1).performClick();
    host.run();
    AudioService player = host.service(AudioService.class);
    assertTrue(player.isPlaying());
    assertEquals("Chime", text(R.id.track_title));
    assertEquals("0:05", text(R.id.time_total));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
  }

  @Test
  public void playPauseNextPrevAndStopDriveThePlayer() throws Exception {
    row(0).performClick();
    host.run();
    AudioService player = host.service(AudioService.class);
    click(R.id.pause);
    assertTrue(player.isPaused());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    click(R.id.play);
    assertTrue(player.isPlaying());
    click(R.id.next);
    assertEquals("Chime", text(R.id.track_title));
    click(R.id.prev);
    assertEquals("Welcome", text(R.id.track_title));
    click(R.id.stop);
    // After stop the title view is cleared to an empty string rather than the "No track" text
    // shown at launch.
    assertEquals(AudioService.PlayerState.Stopped, player.getState());
    assertEquals("", text(R.id.track_title));
  }

  @Test
  public void theLaunchersAutoplayTrackPlaysOnceAndNotAgainAfterRecreation() throws Exception {
    // The first launch is closed so that the relaunch below is the one carrying the autoplay
    // extra.
    controller.pause().stop().destroy();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // AutoPlayTrack 1 names row 1, Chime.
    controller = Robolectric.buildActivity(Audio77324.class, launch.putExtra("AutoPlayTrack", 1)).setup();
    screen = controller.get();
    host.run();
    AudioService player = host.service(AudioService.class);
    assertEquals("Chime", player.getTrackTitle());
    // With the position moved to 2000 ms, a second autoplay after recreation would reset it; the
    // check below expects it kept.
    player.seekTo(2000);
    controller.recreate();
    screen = controller.get();
    host.run();
    assertTrue(player.getPosition() >= 2000);
  }

  @Test
  public void repeatAndShuffleButtonsCycleTheModesAndKeepThemAfterRecreation() throws Exception {
    // Each click moves the repeat mode one step and toasts it: off to one track, then to all
    // songs; after recreation the next click brings it back to off.
    click(R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, host.service(AudioService.class).getRepeatMode());
    assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
    click(R.id.indicator_repeat);
    assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
    click(R.id.indicator_shuffle);
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());

    // The recreated screen must take the modes from the player: the options menu is built and
    // prepared by hand, and its repeat-all and shuffle-on items are expected checked.
    controller.recreate();
    screen = controller.get();
    host.run();
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    screen.onCreateOptionsMenu(menu);
    screen.onPrepareOptionsMenu(menu);
    assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    click(R.id.indicator_repeat);
    assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void shareSendsTheTrackTitleAndUrl() throws Exception {
    // Group 4 on the stream row shares its title and URL; once row 1 is playing, the options
    // menu's share item shares the current track, whose URL is chime.wav.
    assertTrue(pick(2, 4));
    assertEquals("Listening to Live radio http://stream.example.org:8000/live", sharedText());
    row(1).performClick();
    host.run();
    shadowOf(screen).clickMenuItem(R.id.share);
    assertEquals("Listening to Chime chime.wav", sharedText());
  }

  @Test
  public void refreshExpandsThePlaylistAgainThroughItsManager() throws Exception {
    // The EXPAND service is peeked rather than taken, so it stays in the started list for the host
    // to run.
    shadowOf(screen).clickMenuItem(R.id.refresh);
    Intent expand = shadowOf(app).peekNextStartedService();
    assertEquals(PACKAGE + ".Audio77324.PlaylistManager.action.EXPAND", expand.getAction());
    host.run();
    // Once expanded the playlist is saved and still has three tracks.
    assertEquals(PlaylistStatus.SAVED, Audio77324_PlaylistManager.getStatus(screen));
    assertEquals(3, recycler().getAdapter().getItemCount());
  }

  @Test
  public void trackInfoShowsTheTrackAndItsDescription() throws Exception {
    // Group 6 on row 1 opens the info dialog with Chime's title and description; the artist line
    // is expected hidden for this track.
    assertTrue(pick(1, 6));
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals("Chime", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    assertEquals("A one-second chime", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
  }

  @Test
  public void alarmEntryHandsTheTrackToTheRingtoneService() throws Exception {
    // The storage permission and the write-settings app op are granted first, and the outcome is
    // caught from the ringtone service's local RINGTONE_SET broadcast.
    shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
    shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
        AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), PACKAGE, AppOpsManager.MODE_ALLOWED);
    final Intent[] result = new Intent[1];
    IntentFilter filter = new IntentFilter(PACKAGE + ".SetRingtoneService.RINGTONE_SET");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        result[0] = intent;
      }
    }, filter);

    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    assertTrue(pick(1, 3));
    assertNotNull(result[0]);
    // On the stream row the same entry ends in a toast refusing a live stream.
    assertTrue(pick(2, 3));
    assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void trackInfoAskedWhileRecreatedAndLoadingEndsAndCanBeAskedAgain() throws Exception {
    // An executor that drops every task keeps the info load from finishing, so the screen is
    // recreated while the request is still pending.
    ShadowPausedAsyncTask.overrideExecutor(task -> { });
    assertTrue(pick(1, 6));
    controller.recreate();
    screen = controller.get();
    // Android brings the progress dialog back with the screen, as Robolectric does not.
    screen.showDialog(3);
    // After the recreation the pending request ends in a failure toast; once tasks run again a
    // second request must show the dialog normally.
    host.run();
    assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    assertTrue(pick(1, 6));
    assertEquals("Chime", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
  }

  /** Hands the screen a playlist of these tracks, titled by their URLs, as its manager does. */
  private void showTracks(String type, String... urls) throws Exception {
    // Every track gets an empty description and the same type, and its URL doubles as its title,
    // so the title view later shows the URL.
    String[] descriptions = new String[urls.length];
    String[] types = new String[urls.length];
    Arrays.fill(descriptions, "");
    Arrays.fill(types, type);
    Playlist.Expander expander = new Playlist.Expander(Audio77324.class.getName(), "Tracks");
    // The playlist is set on the manager and its PLAYLIST_LOADED broadcast is sent, the signal the
    // screen receives after a real load.
    Audio77324_PlaylistManager.setCurrentPlaylist(
        expander.addTracks(urls, urls, descriptions, types).build());
    LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(PACKAGE
        + ".Audio77324.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
    host.run();
  }

  @Test
  public void aStreamWithoutAStatusPageIsNotAskedAgain() throws Exception {
    // A one-element array lets the server's handler lambda count requests.
    int[] requests = new int[1];
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      requests[0]++;
      // A length of 0 makes the body chunked, and closing it at once sends status 200 with an
      // empty body.
      exchange.sendResponseHeaders(200, 0);
      exchange.getResponseBody().close();
    });
    server.start();
    try {
      showTracks("stream", "http://127.0.0.1:" + server.getAddress().getPort() + "/live");
      // The first info request contacts the server; after the dialog is dismissed the second must
      // be answered without contacting it, so the count stays 1.
      assertTrue(pick(0, 6));
      assertTrue(ShadowDialog.getLatestDialog().isShowing());
      ShadowDialog.getLatestDialog().dismiss();
      assertTrue(pick(0, 6));
      assertEquals(1, requests[0]);
    } finally {
      server.stop(0);
    }
  }

  /** Starts a server on this machine that answers every path with four bytes of audio. */
  private static HttpServer serveAudio() throws IOException {
    // Port 0 lets the system pick a free port, read back later through getAddress.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
      // The declared length 4 matches the four bytes written below.
      exchange.sendResponseHeaders(200, 4);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(new byte[] {1, 2, 3, 4});
      }
    });
    server.start();
    return server;
  }

  @Test
  public void aRemoteTrackIsDownloadedToTheCacheAndDeleted() throws Exception {
    HttpServer server = serveAudio();
    try {
      String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/episode.mp3";
      showTracks("remote", url);
      AudioCacheService cache = host.service(AudioCacheService.class);
      // Before any download row 0 offers no group 19 entry; group 12 then downloads the track into
      // the cache.
      assertFalse(pick(0, 19));
      assertTrue(pick(0, 12));
      assertTrue(cache.isReady(url));
      File file = new File(cache.getItemPath(url));
      assertTrue(file.exists());
      // Progress is set to 42 by hand so that group 18's entry can be seen to reset it to 0.
      cache.setItemProgress(url, 42);
      assertTrue(pick(0, 18));
      assertEquals(0, cache.getCacheItem(url).progress);
      // Once the track is cached, group 19 is offered, and picking it deletes the file.
      assertTrue(pick(0, 19));
      assertFalse(file.exists());
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void aCancelledDownloadLeavesLaterDownloadsToRun() throws Exception {
    HttpServer server = serveAudio();
    try {
      String base = "http://127.0.0.1:" + server.getAddress().getPort();
      showTracks("remote", base + "/a.mp3", base + "/b.mp3", base + "/c.mp3");
      // Row 0's download runs to completion through the host.
      assertTrue(pick(0, 12));
      // The cancel is picked while the download is still queued.
      assertTrue(select(1, 12) && pick(1, 13));
      // The cancel above is picked only if select found row 1's download entry, as &&
      // short-circuits. Group 11 on row 2 must then still download c and start it, its URL showing
      // as the title.
      assertTrue(pick(2, 11));
      assertTrue(host.service(AudioCacheService.class).isReady(base + "/c.mp3"));
      assertTrue(host.service(AudioService.class).isPlaying());
      assertEquals(base + "/c.mp3", text(R.id.track_title));
    } finally {
      server.stop(0);
    }
  }
}
