/*
 * Runs playlist work on an IntentService worker thread: loading a saved playlist, building a
 * larger one from the current playlist plus string-array resources, and saving. Each step's status
 * is written both to a field and to SharedPreferences, so the static query methods can report
 * progress without a service instance, and results go out as local broadcasts. A loaded or
 * expanded playlist becomes the static currentPlaylist, which the expand and save actions then
 * read. A CANCEL intent is handled in onStartCommand on the main thread, where it flags and
 * cancels the active loader or expander; the worker checks those flags only after each step
 * returns.
 */
package com.mivorio.dev442089.app510882;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio77321_PlaylistManager extends IntentService {


    // ---- Instance Fields

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread replaces it for each load or save, while onStartCommand
     * and onDestroy read and cancel it on the main thread.
     */
    private volatile Playlist.Loader loader;

    /**
     * Created for each EXPAND; kept in a volatile field so the main thread can cancel it while the
     * worker is building.
     */
    private volatile Playlist.Expander expander;
    /**
     * Set by a CANCEL intent on the main thread; the worker checks it after loading and before
     * expanding.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value written by setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // ---- Class Fields

    private static Playlist currentPlaylist;

    public Audio77321_PlaylistManager() {
        super("Audio77321_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist tests for staleness only
     * when the max age is above zero.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(getPrefix() + "action.LOAD", null, context, Audio77321_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev442089.app510882.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev442089.app510882.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;

    }

    /**
     * Returns null when the file is missing, unreadable or stale, with the status set to
     * NOT_FOUND, ERROR_LOADING or STALE. If the loader is cancelled or failed after load,
     * nothing is loaded and the status is left as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

        Playlist playlist = null;
        loader = new Playlist.Loader();
        if (loader != null) {
            try {
                // The time is read before loading, so age is measured from the request. Example:
                // with a max age of 86,400,000 ms and a timestamp 90,000,000 ms before now, the
                // age exceeds the limit and the result is STALE; a timestamp in the future gives a
                // negative age, which is also STALE.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist and
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must stay above the IOException catch, since FileNotFoundException is
                // a subclass; that order keeps NOT_FOUND separate from ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so any component with a context can query it. valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences("com.mivorio.dev442089.app510882.Audio77321.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null && pref.contains("STATUS")) {
            String val = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(val);
        }
        return result;
    }

    /**
     * Prefix for actions and broadcast actions only; the extra keys use a different literal
     * prefix, so receivers must match those keys exactly.
     */
    public static String getPrefix() {
        return "com.mivorio.dev442089.app510882.Audio77321.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the save and falls through to
        // ERROR_SAVING with an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.Loader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returns early so a successful save never reaches the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Persisting on every change lets getStatus in other components see each phase as it
        // happens.
        writeStatusPref("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev442089.app510882.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev442089.app510882.Audio77321.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                // commit writes synchronously, so the new status is readable as soon as setStatus
                // returns, at the cost of blocking the worker thread.
                ed.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status, so receivers can tell which phase failed, such as
        // CANCELLED_LOADING or ERROR_EXPANDING.
        intent.putExtra("com.mivorio.dev442089.app510882.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev442089.app510882.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev442089.app510882.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the current {@link Playlist}.
     *
     * @return the current playlist, or null if none is set
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {

        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);

    }

    static boolean isLoading(ContextWrapper context) {

        PlaylistStatus status = getStatus(context);
        // EXPANDING also counts as loading here.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isBusy(ContextWrapper context) {

        PlaylistStatus currentStatus = getStatus(context);
        // LOADING is not counted as busy; only SAVING and EXPANDING are.
        return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method depends on this field, so nothing can broadcast before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so a save under way is not marked cancelled; an
        // active expander is cancelled either way.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.Loader.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))  {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.mivorio.dev442089.app510882.PlaylistManager.extra.FILENAME");
                // The one-day default applies only when the extra is missing; createLoadIntent
                // always sends 0.
                long maxAge = intent.getLongExtra("com.mivorio.dev442089.app510882.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                // An empty or missing filename sends only an error broadcast, not
                // PLAYLIST_NOT_LOADED.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Checked after loadPlaylist returns, so a cancel that arrives during the load
                // wins even if a playlist was read. The expander test also covers one left over
                // from an earlier EXPAND in the same service instance.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent bIntent = new Intent();
                        bIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
                        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so receivers that call getCurrentPlaylist
                        // get the new playlist.
                        currentPlaylist = playlist;
                        bIntent.putExtra("com.mivorio.dev442089.app510882.PlaylistManager.extra.FILENAME", filename);
                        bIntent.putExtra("com.mivorio.dev442089.app510882.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(bIntent);
                    }
                } else {
                    Intent bIntent = new Intent();
                    bIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Sends STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the loader finished
                    // failed without throwing.
                    bIntent.putExtra("com.mivorio.dev442089.app510882.PlaylistManager.extra.STATUS", status.name());
                    bIntent.putExtra("com.mivorio.dev442089.app510882.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(bIntent);
                }
            } else if ((getPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String saveFilename = null;
                boolean save = false;

                // Expanding starts from whatever playlist was last loaded, expanded or set; with
                // none, the result is ERROR_EXPANDING with no ids.
                Playlist source = currentPlaylist;
                Playlist dest = null;
                if (source != null) {
                    String sourceId = source.id;

                    // All four id extras default to 0, and each must name a string-array resource,
                    // because getStringArray throws when it cannot find the id.
                    filesResId = intent.getIntExtra("com.mivorio.dev442089.app510882.PlaylistManager.extra.FILES_RES_ID", filesResId);
                    titlesResId = intent.getIntExtra("com.mivorio.dev442089.app510882.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
                    descriptionsResId = intent.getIntExtra("com.mivorio.dev442089.app510882.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
                    trackTypesResId = intent.getIntExtra("com.mivorio.dev442089.app510882.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesResId);
                    saveFilename = intent.getStringExtra("com.mivorio.dev442089.app510882.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, so save may be true; savePlaylist then
                    // rejects the null and reports ERROR_SAVING.
                    if (!"".equals(saveFilename)) {
                        save = intent.getBooleanExtra("com.mivorio.dev442089.app510882.PlaylistManager.extra.SAVE_AFTER_EXPANDING", save);
                    }
                    // A cancel received before building stops the work before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.Expander(source.id, source.title);
                            if (expander != null) {
                                String[] fileUrls = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.artist = source.artist;
                                expander.album = source.album;
                                expander.artwork = source.artwork;
                                expander.genre = source.genre;
                                dest = expander.addTracks(fileUrls, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during the build discards the result, even if dest was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourceId);
                        return;
                    }
                    if (dest != null) {
                        // Order: status EXPANDED, AudioService notified, currentPlaylist replaced
                        // and the broadcast sent, then an optional save that moves the status on
                        // to SAVING and SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(dest);
                        if (dest != null) {
                            Intent bIntent = new Intent();
                            bIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = dest;
                            bIntent.putExtra("com.mivorio.dev442089.app510882.PlaylistManager.extra.PLAYLIST_ID", dest.id);
                            broadcastManager.sendBroadcast(bIntent);
                        }
                        if (save) {
                            savePlaylist(dest, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourceId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev442089.app510882.PlaylistManager.extra.FILENAME");
                // Saves whatever currentPlaylist holds now; if it is null, the result is
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ((getPrefix() + "action.CANCEL").equals(action)) {
                // already handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ((getPrefix() + "action.CANCEL").equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.Loader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The CANCEL intent is still passed to super and queued afterward; onHandleIntent
                // does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }



}
