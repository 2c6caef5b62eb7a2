/*
 * Runs an Android service that keeps one audio cache map current at a time. It starts
 * AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater and FileDownloader to load, save, update
 * and download that map, then turns their local broadcasts into its own AudioCache broadcasts.
 * onStartCommand and the public methods send work out, and four inner receivers registered in
 * onCreate apply the results to the map, the pending-download set and the foreground count.
 * savingFileName and loadingFileName record the single save and load in flight, and results for
 * other files are dropped. lastChangeTime and lastSaveTime together decide whether saveIfChanged
 * writes, which it does when the last counted download ends and in onDestroy.
 */
package com.mivorio.dev442089.app510882;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Coordinates AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater and FileDownloader requests for the
 * current audio cache and rebroadcasts their results through a local broadcast manager.
 *
 * Loaded caches are kept in a static registry keyed by their file name.
 */
public class AudioCacheService extends Service implements CacheManager {
    /**
     * Every AudioCacheMap built here is constructed with this callback, and adopted maps are
     * re-pointed to it. A successful delete reaches clients as a DELETED broadcast with key and
     * path. A failed one becomes an ERROR broadcast carrying the formatted unable_to_delete_file
     * text.
     */
    private AudioCacheMap.DeleteCallback cacheDeleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDelete(String key, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(key, filePath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Used as the first constructor argument of every AudioCacheMap built in this class: the field
     * initializer, the replacement in onCreate and the new map in switchCache.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Holds keys of downloads this service started, plus any it saw reported as DOWNLOADING. The
     * set is created lazily and set back to null whenever its last key is removed, so null means
     * nothing is pending; isPendingDownload treats null as empty.
     */
    private Set<String> pendingDownloads;
    /**
     * File name of the cache held in cacheMap. While it is empty no cache has been chosen, so
     * setCurrentCache merges the existing entries into the first chosen cache instead of saving
     * them, and SAVE_CACHE or LOAD_CACHE without a FILENAME have nothing to fall back on.
     */
    private String currentCacheKey = "";
    /**
     * Names a load to run once the save in flight reports back. The saver receiver loads it on
     * SAVED, CANCELLED or ERROR and then clears it, and loadCache clears it when that file is
     * loaded directly.
     */
    private String pendingCacheKey = "";
    /**
     * The map every accessor and setter works on. switchCache and a merge-and-delete load replace
     * it, and onDestroy sets it to null, which is why the public methods check for null first.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteCallback);

    /**
     * Optional second listener, called by statusListener after its broadcast only when non-null.
     */
    private CacheManager.StatusListener listener;

    // Set when an AudioCacheSaver or AudioCacheLoader request is pending and cleared when the response is received.
    // Both are used to resolve conflicts where multiple save or load requests are started.
    private String savingFileName;
    private String loadingFileName;


    /**
     * Set as the statusListener of whichever map is current. Each call stamps lastChangeTime,
     * which keeps hasUnsavedChanges true until the next SAVED result. It then broadcasts
     * STATUS_CHANGE with the enum name and the key, and last forwards to listener.
     */
    private CacheManager.StatusListener statusListener = new CacheManager.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev442089.app510882.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev442089.app510882.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev442089.app510882.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Assigned in onCreate before any receiver is registered. Every broadcast the class sends and
     * every receiver it registers goes through this in-process manager.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Each receiver field is non-null only while registered. onCreate registers a receiver only
     * when its field is null, and onDestroy unregisters it and nulls the field, so repeated
     * lifecycle calls never register a receiver kind twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // This variable is set to the last time any AudioCacheSaver intent completed successfully.
    private long lastSaveTime;

    /**
     * Stamped by statusListener and by successful loads and merges, then compared with
     * lastSaveTime. Both start at 0, so nothing counts as unsaved before the first change.
     */
    private long lastChangeTime;

    // This variable tracks the number of times we've called startForeground. This is needed because there
    // is no direct way to know whether the service is already running in the foreground. Each time we call
    // startForeground() we increment this number and each time a download finishes we decrement the number
    // so that stopForeground() is only called once nothing is left.
    private int foregroundCount;

    /**
     * Each bind returns a new LocalBinder constructed with this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Returning true makes the system call onRebind, rather than onBind, when clients bind again
     * after all of them have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored in a static field on ConnectivityUtils before download or deleteCached can call
        // ConnectivityUtils.isAvailable. The application context is stored rather than the
        // service, which has a shorter life.
        ConnectivityUtils.context = getApplicationContext();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Kept for the PROGRESS handler, which reposts the download notification under the same id
        // as startForeground.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The notification manager requires a notification channel for Oreo if we want notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            // The id audio_cache matches the channel id given to NotificationCompat.Builder in
            // getNotificationBuilder. Without that match, the foreground notification on O and
            // later has no channel.
            NotificationChannel notificationChannel =  new NotificationChannel("audio_cache", name, importance);
            // Low importance, hidden on the lock screen, with no badge, lights or vibration, so
            // frequent progress updates stay quiet.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Make sure there is a usable cache map before the status listener is attached.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteCallback);
        }
        // Attached here and in switchCache, so the status listener always follows whichever map is
        // current.
        cacheMap.statusListener = statusListener;

        // Set this broadcast receiver to pick up file downloader broadcasts and pass them out to anyone interested.
        if (downloaderReceiver == null) {
            // The five FileDownloader actions registered here are exactly the five branches
            // FileDownloaderReceiver handles.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev442089.app510882.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev442089.app510882.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev442089.app510882.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev442089.app510882.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev442089.app510882.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev442089.app510882.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev442089.app510882.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev442089.app510882.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // No save is in flight right after registration, so startSave accepts any file
                // name.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev442089.app510882.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev442089.app510882.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev442089.app510882.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev442089.app510882.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // No load is in flight right after registration, so loadCache accepts any file
                // name.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            // AudioCacheUpdater reports back after FileDownloaderReceiver hands it a download that
            // finished under another cache file.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev442089.app510882.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev442089.app510882.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev442089.app510882.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Unregister the saver receiver so no more broadcasts will be received from the saver.
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs after the receivers are gone but while cacheMap is still set, because startSave
        // skips a null map. With the saver receiver unregistered, this instance never sees the
        // SAVED result of that save.
        saveIfChanged();
        if (cacheMap != null) {
            // Maps can stay in the static registry after the service is gone. Clearing both
            // callbacks keeps such a map from calling into a destroyed service, and switchCache or
            // a merge re-attaches them on reuse.
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing, and unknown actions fall
     * through. START_NOT_STICKY means the system does not recreate the service after killing it
     * unless start requests are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.mivorio.dev442089.app510882.AudioCache.action.START")) {
            // nothing to do here
        } else if (action.equals("com.mivorio.dev442089.app510882.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev442089.app510882.extra.FILENAME");
            // An empty or missing FILENAME means the current cache. If none is chosen either,
            // filename stays null or empty and startSave ignores it.
            if ((filename == null || filename.length() == 0) && currentCacheKey != null && currentCacheKey.length() > 0) {
                filename = currentCacheKey;
            }
            // With ONLY_IF_CHANGED, the save runs only if a change came after the last successful
            // save. Example: lastChangeTime 5000 and lastSaveTime 4000 saves, while 4000 and 5000
            // does not.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev442089.app510882.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.mivorio.dev442089.app510882.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev442089.app510882.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentCacheKey != null && currentCacheKey.length() > 0) {
                filename = currentCacheKey;
            }
            // loadCache ignores an empty name and a name already being loaded, so repeating this
            // action while a load runs starts nothing new.
            loadCache(filename);
        } else if (action.equals("com.mivorio.dev442089.app510882.AudioCache.action.SET_ITEM")) {
            // nothing to do here
        } else if (action.equals("com.mivorio.dev442089.app510882.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE and AUTOPLAY default to false. When AUTOPLAY_INTENT is absent, the
            // downloader intent carries no autoplay intent.
            download(
                intent.getStringExtra("com.mivorio.dev442089.app510882.extra.FROM_URI"),
          intent.getBooleanExtra("com.mivorio.dev442089.app510882.extra.OVERWRITE", false),
          intent.getBooleanExtra("com.mivorio.dev442089.app510882.extra.AUTOPLAY", false),
          (PendingIntent) intent.getParcelableExtra("com.mivorio.dev442089.app510882.extra.AUTOPLAY_INTENT")
            );
        } else if (action.equals("com.mivorio.dev442089.app510882.AudioCache.action.DELETE")) {
            // The boolean result is dropped. Clients learn the outcome from the DELETED or ERROR
            // broadcast sent when the file delete finishes.
            deleteCached(intent.getStringExtra("com.mivorio.dev442089.app510882.extra.FROM_URI"));
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Makes the map for key current and records key as currentCacheKey. On a registry hit, the
     * loaded map is adopted without reading the file. On a miss, a fresh map is created,
     * registered under key and loaded. With merge set, the outgoing map is passed to merge on the
     * incoming one. The LOADED handler acts only when its file equals currentCacheKey, which is
     * assigned at the end here.
     */
    private void switchCache(String key, boolean merge) {
        AudioCacheMap replacementMap = getCache(key);

        // There is no registered map for this key, so the service starts from a new map, with the
        // outgoing entries when merging, registers it and loads the file into it.
        if (replacementMap == null) {
            // Kept so it can still be merged after cacheMap points at the new map.
            AudioCacheMap outgoingMap = cacheMap;
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteCallback);
            if (merge && outgoingMap != null) {
                cacheMap.merge(outgoingMap);
            }
            cacheMap.statusListener = statusListener;
            registerCache(key, cacheMap);
            loadCache(key);
        } else {
            // A map from the registry may still hold the nulls set by onDestroy or callbacks from
            // an earlier instance, so both are re-pointed to this service.
            replacementMap.deleteCallback = cacheDeleteCallback;
            replacementMap.statusListener = statusListener;
            if (merge && cacheMap != null) {
                // When the registry already holds the current map under key, both references are
                // the same object, and merging it into itself is skipped.
                if (replacementMap != cacheMap) {
                    replacementMap.merge(cacheMap);
                }
            }
            cacheMap = replacementMap;
        }
        currentCacheKey = key;
    }

    /**
     * Reports that the local file at toPath for fromUri was removed. Used both by deleteCached and
     * by the maps' delete callback.
     */
    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev442089.app510882.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev442089.app510882.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev442089.app510882.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for downloads applied to the current map. It is also sent after AudioCacheUpdater
     * records a download in another cache file.
     */
    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev442089.app510882.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev442089.app510882.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev442089.app510882.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent in place of a download when overwrite is false, the key is cached and its file still
     * exists.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev442089.app510882.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev442089.app510882.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev442089.app510882.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a plain load of the current cache and after a merge-and-delete load that merged a
     * registered map.
     */
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev442089.app510882.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev442089.app510882.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by the saver and loader receivers when a request this service is tracking is
     * cancelled.
     */
    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev442089.app510882.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev442089.app510882.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra and no ERROR_MESSAGE, so receivers only learn that something
     * failed.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev442089.app510882.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev442089.app510882.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, this puts the key in FILE and the text in ERROR_MESSAGE.
     */
    void broadcastErrorMessage(String key, String msg) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev442089.app510882.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev442089.app510882.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.mivorio.dev442089.app510882.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Only a SAVED result moves lastSaveTime. A cancelled or failed save leaves it unchanged, so
     * those changes still count as unsaved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Creates the set on first use. ArraySet keeps a key once, so a download seen twice, by
     * download and again by DOWNLOADING, is tracked once.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Handles a null set and a null key. download uses it to return early for a key already in
     * progress.
     */
    final boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Static, so maps outlive a single service instance and can be reused by later ones.
     * ConcurrentHashMap rejects null keys and values, which the checks in registerCache keep out.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * A null or empty key is ignored, a null cache removes the key, and any other cache replaces
     * what was registered under it.
     */
    public static void registerCache(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(key, cache);
                } else {
                    cacheRegistry.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for an empty key, before the first registration, or when nothing is registered
     * under key.
     */
    public static AudioCacheMap getCache(String key) {
        if (key != null && key.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(key);
        }

        return null;
    }

    /**
     * Flags the file name in this service's private preferences under notfound_ plus the name.
     * apply writes to disk in the background, but isNotFound sees the value at once.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * False for an empty name or one never flagged. Nothing in this class clears the flag, so a
     * flagged file is skipped by mergeAndDeleteCache from then on.
     */
    private static boolean isNotFound(Context context, String key) {
        boolean result = false;

        if (key != null && key.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                result = preferences.getBoolean("notfound_" + key, false);
            }
        }

        return result;
    }

    // Loads the given cache file so that it can be merged into the current cache and then deleted.
    public void mergeAndDeleteCache(String filename) {
        // filename must not be null. The empty name, the current cache and flagged names are
        // skipped. The loader receiver's LOADED, FILE_NOT_FOUND and ERROR branches read
        // MERGE_AND_DELETE from their result intents to choose the merge path.
        if (filename.length() > 0 && !isNotFound(this, filename) && !filename.equals(currentCacheKey)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev442089.app510882.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev442089.app510882.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    // Selects the cache this service works on.
    public void setCurrentCache(String key) {
        // key must not be null, and an empty key is ignored. Example: with current cache a,
        // choosing b first saves a and keeps it registered, then switches to b without merging.
        if (key.length() > 0) {
            if (cacheMap != null) {
                if (key.equals(currentCacheKey)) {
                    return;
                }

                // With no cache chosen, the unnamed map's entries are merged into the chosen
                // cache, since startSave would refuse to save under an empty name.
                if (currentCacheKey == null || currentCacheKey.length() <= 0) {
                    switchCache(key, true);
                    return;
                }

                // There is a current cache map - save it before switching.
                flushCurrentCache();
            }

            // Also reached when cacheMap is null, as after onDestroy. switchCache then creates or
            // adopts a map for key with nothing to merge.
            switchCache(key, false);
        }
    }

    /**
     * Writes to the current cache file only when something changed since the last SAVED result.
     * With no current cache, startSave ignores the empty name.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSave(currentCacheKey, cacheMap);
        }
    }

    private void flushCurrentCache() {
        // Registering first keeps the outgoing map reachable under its name, so switching back
        // finds it in the registry instead of reloading the file.
        registerCache(currentCacheKey, cacheMap);
        saveCache(currentCacheKey);
    }

    private void saveCache(String filename) {
        startSave(filename, cacheMap);
    }

    // Registers the map under the file name and asks AudioCacheSaver to write it, unless that file is already being saved.
    private void startSave(String filename, AudioCacheMap map) {
        // Skips a null or empty name, a null map, and a file already being saved. savingFileName
        // is set before the saver starts, so the saver receiver accepts results only for this
        // file.
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, map);
            intent.putExtra("com.mivorio.dev442089.app510882.extra.FILENAME", filename);
            savingFileName = filename;
            // Uses startForegroundService so the saver can start while the app is in the
            // background on O and later. The platform then requires the started service to call
            // startForeground soon after.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    final void loadCache(String filename) {
        if (filename == null || filename.length() <= 0) return;

      // Don't load the same cache twice in a row
        if (filename.equals(loadingFileName)) return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev442089.app510882.extra.FILENAME", filename);
        // loadingFileName is cleared by a plain LOADED for the current cache, and by CANCELLED,
        // FILE_NOT_FOUND or a plain ERROR for this file. Until then, a repeat request for the same
        // file is dropped.
        loadingFileName = filename;

        startService(intent);

        // Loading the pending file directly fulfils the pending request, so the saver receiver
        // will not load it again.
        if (filename.equals(pendingCacheKey)) {
            pendingCacheKey = "";
        }
    }

    /**
     * The item setters pass straight to the current map and do nothing once onDestroy has dropped
     * it.
     */
    public void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public void setItemProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(key, progress, status);
        }
    }

    public void setItemComplete(String key, boolean complete) {
        if (cacheMap != null) {
            cacheMap.setCached(key, complete);
        }
    }

    public void setItemStatus(String key, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * Plain download with no overwrite, no autoplay and no autoplay intent.
     */
    public boolean queueDownload(String key) {
        return download(key, false, false, null);
    }

    /**
     * Returns true when the key is already pending, is cached with its file on disk, or a download
     * was started. Returns false for no map, an empty key or no connectivity. Each started
     * download raises foregroundCount by one, and its DOWNLOADED, CANCELLED or ERROR result lowers
     * it again.
     */
    public boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        // Checked before the null and empty guards. isPendingDownload is false for a null key, so
        // a null key still reaches those guards.
        if (isPendingDownload(key)) return true;

        if (cacheMap == null) return false;
        if (key == null || key.length() <= 0) return false;
        // A cached entry whose file has gone missing falls through and is downloaded again.
        if (!overwrite && cacheMap.isCached(key)) {
            String path = cacheMap.getPath(key);
            File file = new File(path);
            if (file.exists()) {
                cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                broadcastAlreadyInCache(key, path);
                return true;
            }
        }

        // Without connectivity nothing is queued, the item's status is left as it was, and false
        // is returned.
        if (ConnectivityUtils.isAvailable()) {
            cacheMap.setStatus(key, CacheItem.CacheStatus.QUEUED);

            // mkdirs has no effect when the directory already exists, and its result is not
            // checked.
            File directory = new File(cacheMap.getDirectory());
            directory.mkdirs();
            // setFilename runs before getPath is read for TO_PATH, so the path sent to the
            // downloader is read after the new name is recorded.
            String filename = cacheMap.makeFilename(key);
            cacheMap.setFilename(key, filename);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.mivorio.dev442089.app510882.extra.FROM_URI", key);
            intent.putExtra("com.mivorio.dev442089.app510882.extra.TO_PATH", cacheMap.getPath(key));
            intent.putExtra("com.mivorio.dev442089.app510882.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.mivorio.dev442089.app510882.extra.AUTOPLAY", autoplay);
            // FileDownloaderReceiver compares AUDIO_CACHE_FILENAME in each result with
            // currentCacheKey. This tells results for this cache apart from those started under
            // another cache file.
            intent.putExtra("com.mivorio.dev442089.app510882.extra.AUDIO_CACHE_FILENAME", currentCacheKey);
            intent.putExtra("com.mivorio.dev442089.app510882.extra.TIMESTAMP", System.currentTimeMillis());

            if (pendingIntent != null) {
                intent.putExtra("com.mivorio.dev442089.app510882.extra.AUTOPLAY_INTENT", pendingIntent);
            }

            // Existing files were already handled above, so the downloader doesn't need to check again.
            intent.putExtra("com.mivorio.dev442089.app510882.extra.OVERWRITE", false);

            // Audio is requested through the Accept header, and an HTML response is listed as
            // unacceptable.
            ArrayList<String> mimeTypes = new ArrayList<>();
            mimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.mivorio.dev442089.app510882.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

            // Run in the foreground while downloads are queued or running.
            startForegroundNotification(getNotificationBuilder()
                    .setContentText("")
                    .build());
            startService(intent);
            addPendingDownload(key);

            return true;
        }

        return false;
    }

    /**
     * Every call raises foregroundCount, even when already in the foreground, and reuses the same
     * notification id. Example: three downloads give a count of 3, and stopForeground runs only
     * when the third result brings it back to 0.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Only queued or downloading items are cancelled. Their status changes to CANCELLED when
     * FileDownloader reports back, not here.
     */
    public void cancelDownload(String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            CacheItem.CacheStatus status = cacheMap.getStatus(key);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev442089.app510882.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev442089.app510882.extra.FROM_URI", key);
                intent.putExtra("com.mivorio.dev442089.app510882.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev442089.app510882.extra.AUDIO_CACHE_FILENAME", currentCacheKey);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the key is cached, even if its path is empty or the delete later
     * fails. Returns false for no map, an empty key, no connectivity or an uncached key.
     */
    public boolean deleteCached(String key) {
        if (cacheMap != null && key != null && key.length() > 0 && ConnectivityUtils.isAvailable()) {
            if (cacheMap.isCached(key)) {
                final String path = cacheMap.getPath(key);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // The listener reads cacheMap when the result arrives, so it updates
                        // whichever map is current then. On success the item is marked not cached
                        // and READY and DELETED is sent. On failure an ERROR broadcast carries the
                        // formatted message.
                        FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public void onResult(boolean result) {
                                if (result) {
                                    cacheMap.setCached(key, false);
                                    cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        fileDeleteTask.execute(path);
                    } else {
                        // A cached entry with no file on disk is reset to not cached and READY
                        // without any broadcast.
                        cacheMap.setCached(key, false);
                        cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * These lookups answer from the current map. Once the map is gone they fall back to false, an
     * empty string or CacheItem.empty().
     */
    public boolean hasItem(String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        }
        return false;
    }

    public boolean isReady (String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    public String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    public String getItemPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    public String getItemSource(String key) {
        if (cacheMap != null) {
            return cacheMap.getSource(key);
        }
        return "";
    }

    public CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }



    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Builds the shared builder once. download and PROGRESS change only the content text and
     * progress, so the title, icon, category and ongoing flag set here persist, and the last
     * progress value stays on the builder until PROGRESS sets it again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
              .setContentTitle(getString(R.string.status_downloading))
              .setCategory(NotificationCompat.CATEGORY_SERVICE)
              .setSmallIcon(android.R.drawable.stat_sys_download)
              .setTicker("")
              .setOnlyAlertOnce(true)
              .setOngoing(true)
              .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Applies FileDownloader results to the current map. A result applies when it was started
     * under the current cache or its key is already in the map. A DOWNLOADED result tagged with
     * another cache file is also passed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            String audioFilename = intent.getStringExtra("com.mivorio.dev442089.app510882.extra.AUDIO_CACHE_FILENAME");
            // False when a result carries no cache name, so such results apply only if the map
            // already contains their key.
            final boolean isCurrentAudioCache = audioFilename != null && audioFilename.equals(currentCacheKey);

            // For downloading we will broadcast this action on behalf of the intent service so that it
            // appears the same as the download is happening in the manager itself.
            if ("com.mivorio.dev442089.app510882.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
              final String fromUri = intent.getStringExtra("com.mivorio.dev442089.app510882.extra.FROM_URI");
              if (fromUri != null && fromUri.length() > 0) {
                if (isCurrentAudioCache || cacheMap.contains(fromUri)) {
                  String toPath = intent.getStringExtra("com.mivorio.dev442089.app510882.extra.TO_PATH");
                  cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                  // Adding the key here makes isPendingDownload true for it, so its final result
                  // lowers foregroundCount even if this instance did not start it.
                  addPendingDownload(fromUri);
                  Intent downloadingIntent = new Intent();
                  downloadingIntent.setAction("com.mivorio.dev442089.app510882.AudioCache.broadcast.DOWNLOADING");
                  downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  downloadingIntent.putExtra("com.mivorio.dev442089.app510882.extra.FROM_URI", fromUri);
                  downloadingIntent.putExtra("com.mivorio.dev442089.app510882.extra.TO_PATH", toPath);
                  broadcastManager.sendBroadcast(downloadingIntent);
                }
              }
            }

            if ("com.mivorio.dev442089.app510882.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
              final String fromUri = intent.getStringExtra("com.mivorio.dev442089.app510882.extra.FROM_URI");
              if (fromUri != null && fromUri.length() > 0) {
                if (isCurrentAudioCache || cacheMap.contains(fromUri)) {
                  String toPath = intent.getStringExtra("com.mivorio.dev442089.app510882.extra.TO_PATH");

                  // Both setters act on the current map, including when the result belongs to
                  // another cache but its key also appears here.
                  cacheMap.setCached(fromUri, true);
                  cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                  // Autoplay fires here, before the completion broadcast. A PendingIntent that was
                  // already cancelled is ignored.
                  if (intent.getBooleanExtra("com.mivorio.dev442089.app510882.extra.AUTOPLAY", false)) {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev442089.app510882.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                      try {
                        pendingIntent.send();
                      } catch (PendingIntent.CanceledException ignored) {
                      }
                    }
                  }

                  boolean releaseForeground = false;

                  // The foreground count is released when the download belongs to the current cache
                  // or was started by this service. Either way its completion is broadcast.

                  if (isCurrentAudioCache || isPendingDownload(fromUri)) {
                    releaseForeground = true;
                  }

                  // Dropping an emptied set back to null keeps the rule that pendingDownloads is
                  // null whenever nothing is pending.
                  if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty()) {
                      pendingDownloads = null;
                    }
                  }

                  broadcastDownloaded(fromUri, toPath);

                  // At zero the map is saved if changed and the foreground notification is
                  // removed. Clamping at zero keeps an extra result from driving the count
                  // negative; for example, a count of 0 receiving a result goes to -1 and is reset
                  // to 0.
                  if (releaseForeground) {
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                      foregroundCount = 0;
                      saveIfChanged();
                      stopForeground(true);
                    }
                  }

                }

                // The download belongs to another cache file, so have AudioCacheUpdater record it there.

                if (!isCurrentAudioCache) {
                  String toPath = intent.getStringExtra("com.mivorio.dev442089.app510882.extra.TO_PATH");

                  // Runs even when the block above already applied the result, so a key present in
                  // both caches is recorded in both. All three names must be non-empty, or the
                  // other file is not updated.
                  if (audioFilename != null && audioFilename.length() > 0 &&
                      fromUri != null && fromUri.length() > 0 &&
                      toPath != null && toPath.length() > 0) {
                    Intent updaterIntent = new Intent(
                        "com.mivorio.dev442089.app510882.AudioCacheUpdater.action.SET_DOWNLOADED",
                        null,
                        getApplicationContext(),
                        AudioCacheUpdater.class);

                    // The downloader's extras, AUTOPLAY and AUTOPLAY_INTENT among them, are copied
                    // across. AudioCacheUpdaterReceiver reads those two from the SAVED result to
                    // autoplay.
                    if (intent != null) updaterIntent.putExtras(intent.getExtras());
                    updaterIntent.putExtra("com.mivorio.dev442089.app510882.extra.AUDIO_CACHE_FILENAME", audioFilename);
                    updaterIntent.putExtra("com.mivorio.dev442089.app510882.extra.KEY", fromUri);
                    updaterIntent.putExtra("com.mivorio.dev442089.app510882.extra.PATH", toPath);

                    // Uses startForegroundService so the updater can start while the app is in the
                    // background on O and later.
                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                  }
                }
              }
            }

            if ("com.mivorio.dev442089.app510882.FileDownloader.broadcast.PROGRESS".equals(action)) {
              final String fromUri = intent.getStringExtra("com.mivorio.dev442089.app510882.extra.FROM_URI");
              if (fromUri != null && fromUri.length() > 0) {
                if (isCurrentAudioCache || cacheMap.contains(fromUri)) {
                  long progressBytes = intent.getLongExtra("com.mivorio.dev442089.app510882.extra.PROGRESS_BYTES", 0);
                  // Both default to 0 when the downloader omits them.
                  long sizeBytes = intent.getLongExtra("com.mivorio.dev442089.app510882.extra.TOTAL_BYTES", 0);

                  String toPath = intent.getStringExtra("com.mivorio.dev442089.app510882.extra.TO_PATH");

                  // Shows only the last path segment, splitting on a slash and falling back to a
                  // backslash. For /data/cache/a.mp3 the text is a.mp3, and a null path leaves it
                  // empty.
                  String filename = "";
                  if (toPath != null) {
                    filename = toPath;
                    int slash = filename.lastIndexOf('/');
                    if (slash < 0) {
                      slash = filename.lastIndexOf('\\');
                    }
                    if (slash >= 0) {
                      filename = filename.substring(slash + 1);
                    }
                  }

                  Notification notification = getNotificationBuilder()
                      .setContentText(filename)
                      .setProgress((int) sizeBytes, (int) progressBytes, false)
                      .build();

                  // Posts under the same id that startForegroundNotification uses, so the
                  // foreground notification itself shows the progress bar.
                  notificationManager.notify(R.id.audio_download_notification, notification);
                }
              }
            }

            // For cancellations we just reset status to cancelled.
            if ("com.mivorio.dev442089.app510882.FileDownloader.broadcast.CANCELLED".equals(action)) {
              final String fromUri = intent.getStringExtra("com.mivorio.dev442089.app510882.extra.FROM_URI");
              if (fromUri != null && fromUri.length() > 0) {
                if (isCurrentAudioCache || cacheMap.contains(fromUri)) {
                  // After the status is set, the pending set and foreground count are released
                  // exactly as for a finished download, but no cancelled broadcast is sent.
                  cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                  boolean releaseForeground = false;
                  if (isCurrentAudioCache || isPendingDownload(fromUri)) {
                    releaseForeground = true;
                  }
                  if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty()) {
                      pendingDownloads = null;
                    }
                  }

                  if (releaseForeground) {
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                      foregroundCount = 0;
                      saveIfChanged();
                      stopForeground(true);
                    }
                  }
                }
              }
            }

            if ("com.mivorio.dev442089.app510882.FileDownloader.broadcast.ERROR".equals(action)) {
              final String fromUri = intent.getStringExtra("com.mivorio.dev442089.app510882.extra.FROM_URI");
              if (fromUri != null && fromUri.length() > 0) {
                if (isCurrentAudioCache || cacheMap.contains(fromUri)) {
                  // A non-empty ERROR_MESSAGE is rebroadcast in the FILE extra. Otherwise the
                  // generic broadcastError is sent.
                  cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

                  String errorMessage = intent.getStringExtra("com.mivorio.dev442089.app510882.extra.ERROR_MESSAGE");
                  if (errorMessage != null && errorMessage.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.mivorio.dev442089.app510882.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.mivorio.dev442089.app510882.extra.FILE", errorMessage);
                    broadcastManager.sendBroadcast(errorIntent);
                  } else {
                    broadcastError();
                  }

                  boolean releaseForeground = false;
                  if (isCurrentAudioCache || isPendingDownload(fromUri)) {
                      releaseForeground = true;
                  }
                  if (pendingDownloads != null) {
                      pendingDownloads.remove(fromUri);
                      if (pendingDownloads.isEmpty()) {
                          pendingDownloads = null;
                      }
                  }

                  if (releaseForeground) {
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                      foregroundCount = 0;
                      saveIfChanged();
                      stopForeground(true);
                    }
                  }
                }
              }
            }
        }
    }

    /**
     * Handles results for downloads recorded in another cache file. SAVED fires autoplay and
     * broadcasts DOWNLOADED whether or not the key is pending, and for a pending key it also
     * releases the pending set and the foreground count. CANCELLED and ERROR only release a
     * pending key and broadcast nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev442089.app510882.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev442089.app510882.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev442089.app510882.extra.PATH");

                    if (intent.getBooleanExtra("com.mivorio.dev442089.app510882.extra.AUTOPLAY", false)) {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev442089.app510882.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                        pendingIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                    }

                if (isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(key, path);

                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                    }
                }
            }

            if ("com.mivorio.dev442089.app510882.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev442089.app510882.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.mivorio.dev442089.app510882.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev442089.app510882.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Accepts only results whose FILENAME equals savingFileName, dropping results for saves this
     * instance did not start or has replaced with another file. Each accepted result clears
     * savingFileName and then starts any pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev442089.app510882.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev442089.app510882.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Only this branch moves lastSaveTime, so hasUnsavedChanges turns false until
                    // the next change is stamped.
                    lastSaveTime = System.currentTimeMillis();
                    Intent i = new Intent();
                    i.setAction("com.mivorio.dev442089.app510882.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.mivorio.dev442089.app510882.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(i);

                    // Cleared before the pending load so the same file can be saved again later.
                    savingFileName = "";

                    // Final step is to check if we have a pending load request
                    if (pendingCacheKey != null && pendingCacheKey.length() > 0) {
                        loadCache(pendingCacheKey);
                        pendingCacheKey = "";
                    }
                }
            }

            if ("com.mivorio.dev442089.app510882.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev442089.app510882.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";

                    // Final step is to check if we have a pending load request
                    if (pendingCacheKey != null && pendingCacheKey.length() > 0) {
                        loadCache(pendingCacheKey);
                        pendingCacheKey = "";
                    }
                }
            }

            if ("com.mivorio.dev442089.app510882.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev442089.app510882.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    // Final step is to check if we have a pending load request
                    if (pendingCacheKey != null && pendingCacheKey.length() > 0) {
                        loadCache(pendingCacheKey);
                        pendingCacheKey = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes chosen by the MERGE_AND_DELETE extra. A plain
     * LOADED applies only to the current cache. A merge-and-delete LOADED folds a registered map
     * into the current one and then deletes, flags and deregisters its source file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev442089.app510882.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev442089.app510882.extra.FILENAME");
                if (filename != null && filename.length() > 0) {

                    // Processing is different depending on whether we are loading an audio cache to merge and delete
                    // or just loading an audio cache.
                    if (intent.getBooleanExtra("com.mivorio.dev442089.app510882.extra.MERGE_AND_DELETE", false)) {

                        // This code does nothing if the specified file is the current cache.
                        boolean found = false;
                        if (filename.length() > 0 && !filename.equals(currentCacheKey)) {
                            // Only a map registered under filename can be merged. When none is
                            // registered, found stays false and nothing is broadcast.
                            AudioCacheMap loadedMap = getCache(filename);
                            if (loadedMap != null) {
                                found = true;

                                if (loadedMap != null) {
                                    loadedMap.deleteCallback = cacheDeleteCallback;
                                    loadedMap.statusListener = statusListener;
                                    if (loadedMap != cacheMap) {
                                        if (cacheMap != null) {
                                            // The current map is merged into the loaded one, which
                                            // then becomes current under the current name. With no
                                            // current name, registerCache ignores the empty key.
                                            loadedMap.merge(cacheMap);
                                        }
                                    }
                                    cacheMap = loadedMap;
                                    registerCache(currentCacheKey, cacheMap);
                                }

                                // The merged cache file is no longer needed.
                                File cacheFile = getFileStreamPath(filename);
                                final String path = cacheFile.getAbsolutePath();
                                // The delete result is ignored, and the file is flagged and
                                // deregistered whatever it was.
                                if (cacheFile.exists()) {
                                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean result) {
                                        }
                                    });
                                    fileDeleteTask.execute(path);
                                }

                                // Remember that this cache file is gone so it is not merged again.
                                markNotFound(AudioCacheService.this, filename);

                                // Remove the merged cache from the registry.
                                if (filename.length() > 0) {
                                    if (cacheRegistry != null) {
                                        cacheRegistry.remove(filename);
                                    }
                                }
                            }
                        }

                        if (found) {
                            // A merge counts as a change, so the next saveIfChanged writes the
                            // combined cache.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {

                        // A result for any file other than the current cache is ignored here and
                        // leaves loadingFileName set, so loadCache keeps dropping requests for
                        // that file.
                        if (filename.equals(currentCacheKey)) {
                            // Adopts the map registered under filename, merging the current map in
                            // unless both are the same object.
                            switchCache(filename, true);

                            if (filename.equals(pendingCacheKey)) {
                                pendingCacheKey = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);

                            loadingFileName = "";
                        }
                    }
                }
            }

            // The next actions are only of interest when the load action was initiated by this instance.

            if ("com.mivorio.dev442089.app510882.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev442089.app510882.extra.FILENAME");
                // Only the load this instance is waiting for is reported and cleared.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }

            if ("com.mivorio.dev442089.app510882.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev442089.app510882.extra.FILENAME");
                // A missing merge source is flagged so mergeAndDeleteCache will not ask for it
                // again.
                if (intent.getBooleanExtra("com.mivorio.dev442089.app510882.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }

            if ("com.mivorio.dev442089.app510882.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev442089.app510882.extra.FILENAME");
                // Errors while loading a merge source produce no broadcast and leave
                // loadingFileName untouched.
                if (!intent.getBooleanExtra("com.mivorio.dev442089.app510882.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }
}
