/*
 * Tests the player service through the intents and calls the screen uses, with Robolectric's
 * MediaPlayer reporting 1000 ms tracks. Each test binds a fresh service to a real cache service
 * with an empty cache and hands it a three-track remote playlist. Every broadcast is recorded as
 * its action, followed by the state, now-playing text or error message when one is present. PLAY
 * intents carrying a track index start playback; idling the main looper lets preparation and
 * broadcasts happen, and advancing it 1000 ms plays a track to its end.
 */
package com.mivorio.dev442089.app510882;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The player driven by the intents the screen sends; Robolectric's MediaPlayer plays 1 s tracks. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
  private static final String P = "com.mivorio.dev442089.app510882.";
  private final Application app = RuntimeEnvironment.getApplication();
  private final List<String> heard = new ArrayList<>();
  /**
   * Every MediaPlayer the service creates is collected, so lastPlayer sees the newest and the
   * count shows whether a player was reused.
   */
  private final List<MediaPlayer> players = new ArrayList<>();
  private ServiceController<AudioService> controller;
  private AudioService service;
  private AudioCacheService cacheService;
  private final Playlist playlist = playlist("list", "One", "Two", "Three");

  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The action loses its package-and-broadcast prefix, leaving names such as STATE_CHANGED.
      String action = intent.getAction().substring((P + "broadcast.").length());
      String value = intent.getStringExtra(P + "extra.STATE");
      // Only the first extra present is kept: state, then now-playing text, then error message.
      if (value == null) value = intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
      if (value == null) value = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
      heard.add(value != null ? action + " " + value : action);
    }
  };

  private static Playlist playlist(String id, String... titles) {
    List<AudioItem> items = new ArrayList<>();
    for (String title : titles) {
      items.add(new AudioItem(title, "", "http://127.0.0.1/" + title + ".mp3", AudioItem.Source.REMOTE));
    }
    return new Playlist(id, id, items);
  }

  @Before
  public void setUp() {
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    IntentFilter filter = new IntentFilter();
    for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
      filter.addAction(P + "broadcast." + name);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    // The player binds the cache service; the real one, with an empty cache, answers.
    cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
    // The player's bindService gets this cache service's binder, so it consults the real, empty
    // cache.
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, AudioCacheService.class), cacheService.onBind(new Intent()));
    controller = Robolectric.buildService(AudioService.class).create();
    // Bound as the screen binds, which then hands over its playlist.
    service = (AudioService) ((LocalBinder<?>) controller.get().onBind(
        new Intent(P + "audio.action.START", null, app, AudioService.class))).serviceRef.get();
    idle();
    // Clearing here means getNextStartedService later returns only what a test's own intents
    // start.
    shadowOf(app).clearStartedServices();
    service.setPlaylist(playlist);
    service.startIndex = 0;
    service.setAutoStart(false);
  }

  @After
  public void tearDown() {
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    controller.destroy();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void send(String action) {
    // Every intent uses start id 1, and idling runs the work it posted.
    service.onStartCommand(new Intent(action, null, app, AudioService.class), 0, 1);
    idle();
  }

  /** The screen's play button and its play entry: PLAY with the track index. */
  private Intent playIntent(int index) {
    return new Intent(service.getPlayAction(), null, app, AudioService.class)
        .putExtra(P + "extra.TRACK_INDEX", index).putExtra(P + "extra.PLAYER_TYPE", 0);
  }

  private void play(int index) {
    service.onStartCommand(playIntent(index), 0, 1);
    idle();
  }

  private ShadowMediaPlayer lastPlayer() {
    return shadowOf(players.get(players.size() - 1));
  }

  @Test
  public void playPreparesAndPlaysTheTrackBroadcastingItsTitle() {
    // Playing index 1 broadcasts the track change, the title Two, then Preparing and Playing; with
    // no cached copy the URL is the data source and the service reports streaming.
    play(1);
    assertEquals(asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Two", "STATE_CHANGED Preparing",
        "STATE_CHANGED Playing"), heard);
    assertEquals(ShadowMediaPlayer.State.STARTED, lastPlayer().getState());
    assertEquals(DataSource.toDataSource("http://127.0.0.1/Two.mp3"), lastPlayer().getDataSource());
    assertEquals("Two", service.getCurrentItem().title);
    assertEquals(1, playlist.currentIndex());
    assertEquals(1000, service.getDuration());
    assertTrue(service.isPlaying() && service.isStreaming());
  }

  @Test
  public void pauseHoldsTheTrackWhichSeeksAndResumesOnPlay() {
    play(1);
    heard.clear();
    send(service.getPauseAction());
    assertTrue(service.isPaused());
    assertEquals(ShadowMediaPlayer.State.PAUSED, lastPlayer().getState());
    // A seek while paused is kept at 400, and playing the same index resumes the same player,
    // broadcasting the position and then Playing.
    service.seekTo(400);
    idle();
    assertEquals(400, service.getPosition());
    play(1);
    assertEquals(asList("STATE_CHANGED Paused", "POSITION_CHANGED", "STATE_CHANGED Playing"), heard);
    assertEquals(1, players.size());
  }

  @Test
  public void stopReleasesTheTrack() {
    play(1);
    // After stop the player is released (state END), no track remains and the position reads -1.
    send(service.getStopAction());
    assertEquals(AudioService.PlayerState.Stopped, service.getState());
    assertEquals(ShadowMediaPlayer.State.END, lastPlayer().getState());
    assertFalse(service.hasTrack());
    assertEquals(-1, service.getPosition());
  }

  @Test
  public void nextPlaysTheFollowingTrack() {
    play(1);
    send(service.getNextAction());
    assertEquals("Three", service.getTrackTitle());
    assertTrue(service.isPlaying());
  }

  @Test
  public void prevPlaysTheTrackBefore() {
    play(1);
    send(service.getPrevAction());
    assertEquals("One", service.getTrackTitle());
    assertTrue(service.isPlaying());
  }

  @Test
  public void playWithNoTrackChosenTakesTheFirst() {
    // Index -1 stands for no track chosen, and the first track is played.
    play(-1);
    assertEquals("One", service.getTrackTitle());
  }

  @Test
  public void repeatOneTrackStartsTheCompletedTrackAgain() {
    service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
    play(1);
    // Advancing 1000 ms, the track length, completes the track; in ONE_TRACK mode a second player
    // starts the same title.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    assertEquals(2, players.size());
    assertEquals("Two", service.getTrackTitle());
    assertTrue(service.isPlaying());
  }

  @Test
  public void repeatOffMovesOnAndStopsAfterTheLastTrack() {
    play(1);
    // With repeat off each completion moves on: Two to Three after 1000 ms, then past the last
    // track after another 1000 ms the state is Stopped and that is the last broadcast.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    assertEquals("Three", service.getTrackTitle());
    assertTrue(service.isPlaying());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    assertEquals(AudioService.PlayerState.Stopped, service.getState());
    assertEquals("STATE_CHANGED Stopped", heard.get(heard.size() - 1));
  }

  @Test
  public void wholeCachedFilePlaysFromTheCache() {
    AudioCacheMap cache = new AudioCacheMap(10, null);
    // An entry with a filename and the cached flag is registered and then selected on the cache
    // service, so the player plays the map's file path and does not stream.
    cache.setFilename("http://127.0.0.1/One.mp3", "one.mp3");
    cache.setCached("http://127.0.0.1/One.mp3", true);
    AudioCacheService.registerCache("player.dat", cache);
    // The screen picks the cache so.
    cacheService.setCurrentCache("player.dat");
    play(0);
    assertEquals(DataSource.toDataSource(cache.getPath("http://127.0.0.1/One.mp3")), lastPlayer().getDataSource());
    assertTrue(service.isPlaying() && !service.isStreaming());
  }

  @Test
  public void unplayableTrackStopsWithAnError() {
    // Setting that URL as data source throws, so play ends with Stopped followed by an error
    // naming the track.
    ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1/Two.mp3"), new java.io.IOException("gone"));
    play(1);
    assertEquals(asList("STATE_CHANGED Stopped", "ERROR Unable to play Two"), heard);
  }

  @Test
  public void playRequestForAnotherPlaylistPlaysItOnceTheManagerHasLoadedIt() throws Exception {
    // The saved playlist gained an episode at the top since track 1, "B", was requested.
    Playlist saved = playlist(P + "Audio77324", "New", "A", "B");
    // The playlist is saved to the file that the manager's load intent reads.
    new Playlist.Loader(saved).save(app, "Audio77324_playlist.json");
    // Context group 11's download-and-play request, as its PendingIntent delivers it.
    Intent intent = playIntent(1)
        .putExtra(P + "extra.PLAYLIST_ID", saved.id)
        .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio77324_PlaylistManager.getActionPrefix())
        .putExtra(P + "extra.TITLE", "B")
        .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7,
            Audio77324_PlaylistManager.createLoadIntent(app, "Audio77324_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
    // The request names another playlist, so nothing plays yet; the service starts the load
    // through the PendingIntent instead.
    service.onStartCommand(intent, 0, 1);
    idle();
    assertTrue(players.isEmpty());

    Intent load = shadowOf(app).getNextStartedService();
    // Running the load hands the service the saved playlist; index 1 there is A, yet B plays, so
    // the requested title decides the track.
    Robolectric.buildIntentService(Audio77324_PlaylistManager.class, load).create().handleIntent();
    idle();
    assertEquals(saved.id, service.getPlaylist().id);
    assertEquals("B", service.getTrackTitle());
    assertTrue(service.isPlaying());
  }
}
