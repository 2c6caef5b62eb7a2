package com.mivorio.dev442089.app510882;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a download that finished for a cache that is not the current one. Marks
 * the KEY downloaded at PATH in the cache file named by AUDIO_CACHE_FILENAME (the registered map
 * if there is one, else the file, else a new map), writes that file, and broadcasts SAVED,
 * CANCELLED or ERROR with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 * It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev442089.app510882.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev442089.app510882.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev442089.app510882.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            map.setFilename(key, new File(path).getName());
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheSaver.write(this, filename, map);
            }
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            result = "ERROR";
        }
        AudioCacheSaver.broadcast(this, "AudioCacheUpdater", result, intent);
    }
}
