package com.mivorio.dev442089.app510882;

/**
 * A cache of downloaded audio files, keyed by URL. AudioCacheService implements it.
 */
public interface CacheManager {
    /** Told of every status change of a cache entry. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
