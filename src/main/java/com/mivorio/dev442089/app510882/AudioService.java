package com.mivorio.dev442089.app510882;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player. The playlist managers hand it each playlist they load or expand.
 */
public class AudioService extends Service {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }
}
