package com.mivorio.dev442089.app510882;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: the cached file of a URL, whether it is complete, its status and
 * the playback progress.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum CacheStatus {NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR}

    /** Name of the file in the cache directory, empty when there is none. */
    public String fileName = "";
    public CacheStatus status = CacheStatus.NONE;
    /** True when the file holds the whole download. */
    public boolean complete;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
