/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome through local broadcasts. Progress is kept both in a volatile status field and in a
 * private SharedPreferences entry, so the static query methods can read the last status from any
 * context without a service instance. A loaded or expanded playlist is stored in a static field
 * that later expand and save requests read, so an expand needs a prior successful load or a
 * setCurrentPlaylist call. Cancel intents are caught in onStartCommand on the main thread, which
 * sets flags that the worker checks after loading and around expanding.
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

public class Audio77324_PlaylistManager extends IntentService {

    /**
     * Every action string starts with this prefix, which getActionPrefix also exposes to callers.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev442089.app510882.Audio77324.PlaylistManager.";
    private static final String ACTION_LOAD  = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE  = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Extra keys use a different prefix from actions and broadcasts, so they never start with
     * ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev442089.app510882.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    private static final String PREFS_NAME = "com.mivorio.dev442089.app510882.Audio77324.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Reads the name that putStatusPref stored and turns it back into the constant with valueOf;
     * returns UNKNOWN when the preference file has no status key yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if ( prefs.contains(PREFS_KEY_STATUS) ) {
                status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Each of these predicates reads the preference once through getStatus, so it reflects the
     * last committed status, possibly from an earlier service instance.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Static, so the playlist remains readable through getCurrentPlaylist after this service
     * instance is destroyed, and later EXPAND and SAVE intents start from it.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(final Playlist currentPlaylist) { Audio77324_PlaylistManager.currentPlaylist = currentPlaylist; }

    static Intent createLoadIntent(Context context, String filename) {
        // The intent names this class explicitly, so it is delivered only to this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio77324_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // setting the max age to 0 means the playlist will be loaded regardless of its age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

/******************************* End of statics **************************************************/

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread; it is never
     * cleared, so once set, every later load and expand in this instance takes the cancelled path.
     */
    private volatile boolean cancelled;

    /**
     * The same field holds the loader for loading and for saving, and onStartCommand and onDestroy
     * mark it cancelled from outside the worker.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander expander;
    private LocalBroadcastManager broadcastManager;

    public Audio77324_PlaylistManager() {
        super("Audio77324_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every branch of onHandleIntent ends in a
        // broadcast through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING, the loader field holds the saving loader, so it is left alone
        // and not marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null  &&  (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.Loader.State.CANCELLED;
            }
        }
        if (expander != null) {
            if ( expander.isPending() || expander.isRunning() ) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ( ACTION_LOAD.equals(action) ) {

                // LOADING is stored first so that isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra, the age limit defaults to one day; an age of 0 disables the check
                // in loadPlaylist.
                long allowableAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, allowableAge);

                    // Cancellation is checked only after loading returns, and any of the three
                    // flags wins over the result, replacing whatever status loadPlaylist set with
                    // CANCELLED_LOADING.
                    if (!cancelled  &&  (loader == null || !loader.isCancelled())  &&  (expander == null || !expander.isCancelled()) ) {

                        if ( playlist != null ) {

                            if (playlist != null) {

                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                setCurrentPlaylist(playlist);

                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // The status sent here is whatever loadPlaylist left: STALE,
                            // NOT_FOUND, ERROR_LOADING, or still LOADING when the loader reported
                            // failure without an exception.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else { // Set the status to say the process was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A missing or empty filename skips loading entirely; with a null filename the
                    // error broadcast carries no filename extra.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ( ACTION_EXPAND.equals(action)) {

                // EXPANDING makes both isExpanding and isLoadingOrExpanding true until a final
                // status is stored.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                Playlist input = getCurrentPlaylist();
                String playlistId = null;
                boolean saveAfterExpanding = false;
                String filename = null;
                if (input != null) {
                    playlistId = input.id;
                    // The caller must supply all four array ids, since an id of 0 names no
                    // resource and getStringArray would find nothing.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // saveAfterExpanding is read only when a non-empty filename is given;
                    // savePlaylist rejects null or empty names anyway.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (!cancelled) {
                        if ( input != null) {
                            Resources resources = getResources();
                            if ( resources != null) {
                                // The expander copies the current playlist's id, title, artist,
                                // album, artwork and genre, then receives the four string arrays
                                // together in addTracks before build produces the new playlist.
                                expander = new Playlist.Expander(input.id, input.title);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    expander.artist = input.artist;
                                    expander.album = input.album;
                                    expander.artwork = input.artwork;
                                    expander.genre = input.genre;
                                    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    else {
                        // Cancellation seen before expanding stops here, reporting the playlist id
                        // so receivers know which expansion was dropped.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, input.id);
                        return;
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Checked after build because onStartCommand can cancel the expander while
                // addTracks is running; a cancelled expander overrides any playlist it produced.
                if ( ( expander != null && expander.isCancelled() )) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist before the broadcast goes out and
                        // before it replaces the current playlist.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // When saving follows, status moves from EXPANDED to SAVING and then to
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if ( ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; a null playlist or filename ends in
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if ( ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ( ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.Loader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy cancelling anything still
                // pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null whenever the playlist is stale, missing, unreadable, cancelled or failed; only
     * a fresh load returns a playlist and notifies AudioService.
     */
    private Playlist loadPlaylist(String filename, long allowableAge) {

            Playlist playlist = null;

            this.loader = new Playlist.Loader();
            if (loader != null) {
                try {
                    // The time is taken before load so the age is measured from when loading
                    // began, not from when it ended.
                    long beforeLoading = System.currentTimeMillis();
                    loader.load(this, filename);
                    if (!loader.isCancelled() && !loader.isFailed()) {
                        // This is the saved playlist's age when loading began.
                        // For example, a timestamp of 1,000 and a start of 90,000,000 gives
                        // 89,999,000 ms. That exceeds the one-day default of 86,400,000 ms, so the
                        // playlist is STALE.
                        long age = beforeLoading - loader.timestamp;
                        // A timestamp later than the start gives a negative age, for example -5,
                        // which also counts as STALE when a limit is set; with allowableAge 0, any
                        // age is accepted.
                        if (allowableAge > 0 && (age < 0 || age > allowableAge)) {
                            setStatus(PlaylistStatus.STALE);
                        }
                        else {
                            playlist = loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    }
                }
                catch ( FileNotFoundException fnf) {
                    setStatus(PlaylistStatus.NOT_FOUND);
                }
                catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            return playlist;
    }

    /**
     * Keeps the in-memory status and the stored one in step, so broadcasts and the static queries
     * agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatusPref(PREFS_KEY_STATUS, status);
    }

    private void putStatusPref(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status is readable through getStatus as
                // soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Valid input is saved through a Loader that wraps the playlist and replaces the loader field;
     * invalid input or an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ( playlist != null && filename != null  && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            this.loader = new Playlist.Loader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    // Fall through
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status is read from the field at send time, so callers must set the final status
        // before calling this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        // Filename and playlist id are added only when known, so receivers should treat both
        // extras as optional.
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Only the filename is sent; receivers can get the saved playlist through
        // getCurrentPlaylist.
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
