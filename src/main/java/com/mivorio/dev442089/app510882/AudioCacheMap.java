package com.mivorio.dev442089.app510882;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of an audio cache keyed by URL, oldest first. Past its capacity the oldest entries
 * are dropped and their files deleted, each deletion reported to the DeleteCallback. Every status
 * change is told to the statusListener. AudioCacheSaver and AudioCacheLoader write and read it
 * with Java serialization; the listener and the callback are not written.
 *
 * The service changes the map on the main thread while the saver and the updater work on it in
 * the background, so its methods are synchronized.
 */
public class AudioCacheMap implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteCallback {
        void onDelete(String key, String filePath, boolean success);
    }

    transient CacheManager.StatusListener statusListener;
    transient DeleteCallback deleteCallback;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> entries = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    /** Cached files live in the app's private files directory. */
    static File directory() {
        return new File(ConnectivityUtils.context.getFilesDir(), "audio_cache");
    }

    public String getDirectory() {
        return directory().getAbsolutePath();
    }

    public synchronized boolean contains(String key) {
        return entries.containsKey(key);
    }

    /** The entry of the key, or an empty item for an unknown key. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = entries.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).complete;
    }

    /** Full path of the key's file, empty when it has no file name. */
    public synchronized String getPath(String key) {
        String fileName = getItem(key).fileName;
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getAbsolutePath() : "";
    }

    /** What to play for the key: the cached file when complete, otherwise the URL itself. */
    public synchronized String getSource(String key) {
        return isCached(key) ? getPath(key) : key;
    }

    /** A file name for the URL: its hash keeps URLs apart, its last path segment keeps the extension. */
    public String makeFilename(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        return Integer.toHexString(key.hashCode()) + (name != null ? "_" + name.replaceAll("[^\\w.-]", "_") : "");
    }

    public synchronized void setStatus(String key, CacheItem.CacheStatus status) {
        item(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {
        item(key).progress = progress;
        setStatus(key, status);
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setCached(String key, boolean complete) {
        item(key).complete = complete;
    }

    public synchronized void setFilename(String key, String fileName) {
        item(key).fileName = fileName;
    }

    /** Adds the other map's entries as the newest; they replace entries of the same key. */
    public synchronized void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.entries.entrySet()) {
            entries.remove(entry.getKey());
            entries.put(entry.getKey(), entry.getValue());
        }
        trim();
    }

    private CacheItem item(String key) {
        CacheItem item = entries.get(key);
        if (item == null) {
            item = new CacheItem();
            entries.put(key, item);
            trim();
        }
        return item;
    }

    // Drops the oldest entries past the capacity and deletes the files they hold.
    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> iterator = entries.entrySet().iterator();
        while (entries.size() > capacity) {
            Map.Entry<String, CacheItem> oldest = iterator.next();
            iterator.remove();
            File file = new File(getDirectory(), oldest.getValue().fileName);
            if (oldest.getValue().fileName.length() > 0 && file.exists()) {
                boolean success = file.delete();
                if (deleteCallback != null) {
                    deleteCallback.onDelete(oldest.getKey(), file.getAbsolutePath(), success);
                }
            }
        }
    }

    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }
}
