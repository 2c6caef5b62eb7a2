package com.mivorio.dev442089.app510882;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Network and storage state for the audio cache. The checks need the app Context, which
 * AudioCacheService sets in onCreate; its callers run while that service exists.
 */
final class ConnectivityUtils {
    static Context context;

    private ConnectivityUtils() {
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }

    static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    static boolean isWifi() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Cached files count only while the cache directory can be used. */
    static boolean isCacheAllowed() {
        File directory = AudioCacheMap.directory();
        return directory.isDirectory() || directory.mkdirs();
    }
}
