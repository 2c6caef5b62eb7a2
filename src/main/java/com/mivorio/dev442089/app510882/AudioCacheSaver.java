package com.mivorio.dev442089.app510882;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AudioCacheMap registered in AudioCacheService under the FILENAME extra to the app's
 * private file of that name, and broadcasts SAVED, CANCELLED (nothing registered under the name,
 * or the service was stopped while saving) or ERROR with the FILENAME.
 * It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.mivorio.dev442089.app510882.extra.FILENAME";

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_saver_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "SAVED";
        try {
            if (map == null || cancelled) {
                result = "CANCELLED";
            } else {
                write(this, filename, map);
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        broadcast(this, "AudioCacheSaver", result, intent);
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, MODE_PRIVATE));
        try {
            out.writeObject(map);
        } finally {
            out.close();
        }
    }

    /** The foreground notification of the saver and the updater, on AudioCacheService's channel. */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.status_saving))
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setOnlyAlertOnce(true)
            .build();
    }

    /** Broadcasts sender.broadcast.result carrying all the request's extras. */
    static void broadcast(Context context, String sender, String result, Intent request) {
        Intent intent = new Intent("com.mivorio.dev442089.app510882." + sender + ".broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
