/*
 * Runs playlist load, expand and save requests one intent at a time on a background worker, and
 * reports each outcome with a local broadcast. Progress is kept as a PlaylistStatus both in a
 * field and in private shared preferences, and other components read it through the static
 * helpers. The playlist that LOAD or EXPAND produces is held in a static field, which EXPAND and
 * SAVE then work on, so they need a prior load or a setLoadedPlaylist call. CANCEL is handled in
 * onStartCommand on the main thread: it flags the loader and expander the worker is using, then
 * stops the service.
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

public class Audio77296_PlaylistManager extends IntentService
{
	private static final String LOG_TAG = Audio77296_PlaylistManager.class.getSimpleName();
	/**
	 * Only action and broadcast names are built from this prefix; the extra keys use their own
	 * literal.
	 */
	private static final String PREFIX = "com.mivorio.dev442089.app510882.Audio77296.PlaylistManager.";
	/**
	 * Preferences file holding the current status under the key STATUS.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev442089.app510882.Audio77296.PlaylistManager";
	
	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev442089.app510882.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev442089.app510882.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev442089.app510882.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev442089.app510882.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev442089.app510882.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev442089.app510882.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev442089.app510882.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev442089.app510882.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_STATUS = "com.mivorio.dev442089.app510882.PlaylistManager.extra.STATUS";
	
	/**
	 * Volatile because the worker thread assigns these, while onStartCommand and onDestroy read
	 * them on the main thread to cancel.
	 */
	private volatile Playlist.Loader playlistLoader;
	private volatile Playlist.Expander playlistExpander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so the result outlives this service instance and stays readable through
	 * getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	
	public Audio77296_PlaylistManager()
	{
		// The name given here becomes the name of the IntentService worker thread.
		super(LOG_TAG);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy()
	{
		// A save also runs through playlistLoader, so the loader is left alone while the status is
		// SAVING.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
		{
			playlistLoader.state = Playlist.Loader.State.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means one day; zero, which createLoadIntent sends, turns the
				// staleness check off.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked only after the load returns, since CANCEL can arrive
				// while it runs.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || 
						(playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				// Covers STALE, NOT_FOUND and ERROR_LOADING. If the loader reports failure without
				// throwing, the status sent is still LOADING.
				if (playlist == null)
				{
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
					return;
				}
				if (playlist != null)
				{
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before broadcasting so that a receiver calling getLoadedPlaylist
					// finds the new playlist.
					loadedPlaylist = playlist;
					i.putExtra(EXTRA_FILENAME, filename);
					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(i);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist p = loadedPlaylist;
				if (p == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				// All four ids must name string arrays; Resources.getStringArray throws
				// NotFoundException for an id with no resource, such as the default 0.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String playlistId = p.id;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, but savePlaylist then rejects it and reports
				// ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				Playlist newPlaylist = null;
				
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
					return;
				}
				else if (p != null)
				{
					final Resources r = getResources();
					if (r != null)
					{
						// Assigned to the field before tracks are added, so a CANCEL arriving
						// meanwhile can reach it.
						playlistExpander = new Playlist.Expander(p.id, p.title);
						if (playlistExpander != null)
						{
							final String[] files = r.getStringArray(filesResId);
							final String[] titles = r.getStringArray(titlesResId);
							final String[] descriptions = r.getStringArray(descriptionsResId);
							final String[] trackTypes = r.getStringArray(trackTypesResId);
							playlistExpander.artist = p.artist;
							playlistExpander.genre = p.genre;
							playlistExpander.album = p.album;
							playlistExpander.artwork = p.artwork;
							newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked after build, because the expander can be cancelled while tracks are
				// being added.
				if (playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
					return;
				}
				else if (newPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(newPlaylist);
					if (newPlaylist != null)
					{
						final Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing the shared playlist means a later SAVE writes the expanded
						// version.
						loadedPlaylist = newPlaylist;
						i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(i);
					}
					// Saving runs within the same intent, so the status moves on from EXPANDED to
					// SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
					{
						savePlaylist(newPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is currently shared; when there is none, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				
			}
		}
	}
	
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent i = new Intent(ACTION_LOAD, null, context, Audio77296_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero makes loadPlaylist accept the file whatever its timestamp.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		playlistLoader = new Playlist.Loader();
		Playlist p = null;
		if (playlistLoader != null)
		{
			try
			{
				// Taken before loading, so time spent reading does not count toward the playlist's
				// age.
				final long currentTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
				{
					final long age = currentTime - playlistLoader.timestamp;
					// Example: a maxAge of 86,400,000 and a timestamp two days old give an age of
					// 172,800,000, which is STALE. A future timestamp (age below 0) is stale too.
					// A cancelled or failed load skips this block and returns null without
					// changing the status.
					if (maxAge > 0L && (age < 0L || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					else
					{
						p = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
						return p;
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so its catch must come
				// first.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}
	
	private void savePlaylist(Playlist p, String filename)
	{
		// A rejected argument or an IOException ends in ERROR_SAVING and an error broadcast naming
		// the file.
		if (p != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// The save loader replaces the field, and onDestroy skips cancelling it while the
			// status is SAVING.
			playlistLoader = new Playlist.Loader(p);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
					// Returning here skips the error reporting below.
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();;
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	/**
	 * These helpers read the stored status, not the field, so they work without a service
	 * instance; the last status written stays after the service stops.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus s = getStatus(context);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus s = getStatus(context);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		final PlaylistStatus s = getStatus(context);
		return (s == PlaylistStatus.EXPANDING);
	}
	
	public static String getPrefix() {
		return PREFIX;
	}
	
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				// valueOf throws IllegalArgumentException if the stored name no longer matches a
				// PlaylistStatus constant, for example after one is renamed.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Every status change goes through here, so the field and the stored copy stay equal.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void sendSavedBroadcast(final String filename)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	private void saveStatus(String name, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(name, value.name());
				// commit writes synchronously, so getStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}
	
	private void sendErrorBroadcast(final String filename, String playlistId)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is always sent; filename and playlist id are added only when non-null.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while another
	 * intent is still being handled. The queued CANCEL later reaches onHandleIntent, which does
	 * nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
        	final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Never reset, so any later LOAD or EXPAND that this instance handles ends as
                // cancelled.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.Loader.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels the loader and expander again if they
                // are still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
