package com.mivorio.dev442089.app510882;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player. The playlist managers hand it each playlist they load or expand.
 *
 * Started with the actions below and bound through a LocalBinder by the screen. It plays one
 * track of its playlist at a time with a MediaPlayer and reports its state, the track and errors
 * as local broadcasts.
 */
public class AudioService extends Service
    implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.mivorio.dev442089.app510882.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** The created service, for the managers' hooks; null while none runs. */
    private static volatile AudioService instance;

    /**
     * Called on a manager's worker thread with the playlist it loaded. A service waiting for that
     * playlist plays the requested track of it.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** Called on a manager's worker thread with the playlist it expanded. */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takeLoadedPlaylist(playlist);
                }
            });
        }
    }

    /** The track PLAY starts when a playlist is loaded for it while autoStart is set. */
    public int startIndex;
    private boolean autoStart;
    /** The id of the playlist a PLAY request waits for, with the title of its track. */
    private String pendingPlaylistId;
    private String pendingTitle;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    private boolean streaming;
    private int playerType = PlayerType.STREAM.ordinal();

    private AudioCacheService cacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        releasePlayer();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            onPlayRequest(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null) {
                play(playlist.previous());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                play(playlist.next(Playlist.AdvanceType.MANUAL));
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() { return ACTION_PLAY; }
    public String getPauseAction() { return ACTION_PAUSE; }
    public String getStopAction() { return ACTION_STOP; }
    public String getPrevAction() { return ACTION_PREV; }
    public String getNextAction() { return ACTION_NEXT; }

    public PlayerState getState() { return state; }
    public boolean isPlaying() { return state == PlayerState.Playing; }
    public boolean isPaused() { return state == PlayerState.Paused; }

    /** Free to take a new track: not holding a paused one. */
    public boolean isActive() { return state != PlayerState.Paused; }

    /** Playing from the network rather than from the assets or the cache. */
    public boolean isStreaming() { return streaming; }

    public boolean hasTrack() { return player != null && currentItem != null; }

    /** The track last started, kept after it stops; null before any. */
    public AudioItem getCurrentItem() { return currentItem; }

    public String getTrackTitle() { return currentItem != null ? currentItem.title : ""; }

    public int getPosition() { return isPrepared() ? player.getCurrentPosition() : -1; }

    public int getDuration() { return isPrepared() ? player.getDuration() : -1; }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public Playlist getPlaylist() { return playlist; }
    public void setPlaylist(Playlist playlist) { this.playlist = playlist; }

    /** False drops a PLAY request that waits for its playlist to be loaded. */
    public void setAutoStart(boolean autoStart) { this.autoStart = autoStart; }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * PLAY of a track of the held playlist, or of the one PLAYLIST_ID names: when the service does
     * not hold that one, it sends the load intent and plays the track once the manager has loaded
     * it. PLAY of the paused track resumes it.
     */
    private void onPlayRequest(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingTitle = intent.getStringExtra(EXTRA_TITLE);
                startIndex = index;
                autoStart = true;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    autoStart = false;
                }
            }
            return;
        }
        // The play button sends the playlist's current index, -1 before any track was chosen:
        // the first track of the play order is taken then.
        if (index == -1 && playlist != null) {
            index = playlist.next(Playlist.AdvanceType.MANUAL);
        }
        if (state == PlayerState.Paused && playlist != null && index == playlist.currentIndex()
            && AudioItem.sameItem(playlist.getItem(index), currentItem)) {
            player.start();
            setState(PlayerState.Playing);
            return;
        }
        play(index);
    }

    private void takeLoadedPlaylist(Playlist loaded) {
        if (autoStart && loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            autoStart = false;
            pendingPlaylistId = null;
            playlist = loaded;
            int index = startIndex;
            // A playlist that changed since the request (a feed's new episodes) is searched for
            // the requested title.
            AudioItem item = loaded.getItem(index);
            if (pendingTitle != null && (item == null || !pendingTitle.equals(item.title))) {
                for (int i = 0; i < loaded.size(); i++) {
                    if (pendingTitle.equals(loaded.getItem(i).title)) {
                        index = i;
                        break;
                    }
                }
            }
            play(index);
        }
    }

    /** Prepares the track at index and starts it once prepared. */
    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            streaming = false;
            if (currentItem.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.url);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                // The cached file when the cache holds it whole, else the URL.
                String source = cacheService != null ? cacheService.getItemSource(currentItem.url) : currentItem.url;
                streaming = source.equals(currentItem.url);
                player.setDataSource(source);
            }
            broadcastManager.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
            Intent text = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            text.putExtra(EXTRA_NOW_PLAYING_TEXT, currentItem.title);
            broadcastManager.sendBroadcast(text);
            setState(PlayerState.Preparing);
            player.prepareAsync();
        } catch (IOException e) {
            fail();
        }
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
        stopSelf();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlayerState.Playing);
    }

    /**
     * Moves on by the playlist's repeat and shuffle modes: ONE_TRACK plays the track again, and
     * the end of the order stops the player unless ALL_TRACKS wraps it.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        int index = playlist != null ? playlist.next(Playlist.AdvanceType.AUTOMATIC) : -1;
        if (index == -1) {
            stop();
        } else {
            play(index);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    private void fail() {
        releasePlayer();
        setState(PlayerState.Stopped);
        Intent intent = broadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, currentItem.title));
        broadcastManager.sendBroadcast(intent);
    }

    private boolean isPrepared() {
        return player != null && (state == PlayerState.Playing || state == PlayerState.Paused);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState state) {
        this.state = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        Intent intent = broadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
