package com.mivorio.dev442089.app510882;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the app's private file named by the FILENAME extra into an AudioCacheMap, registers it in
 * AudioCacheService under that name, and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED (the service
 * was stopped while loading) or ERROR with the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String result = "LOADED";
        try {
            AudioCacheMap map = read(this, filename);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(filename, map);
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            result = "ERROR";
        }
        AudioCacheSaver.broadcast(this, "AudioCacheLoader", result, intent);
    }

    static AudioCacheMap read(Context context, String filename) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename));
        try {
            return (AudioCacheMap) in.readObject();
        } finally {
            in.close();
        }
    }
}
