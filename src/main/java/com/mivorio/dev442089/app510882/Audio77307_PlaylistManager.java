package com.mivorio.dev442089.app510882;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles one intent at a time on a worker thread. Status is kept both in a field
 * and in SharedPreferences, so other components can read it through readStatus without binding to
 * this service.
 */
public class Audio77307_PlaylistManager extends IntentService {
	/* Constants */
	public static final String PACKAGE_PREFIX = "com.mivorio.dev442089.app510882.Audio77307.PlaylistManager.";
	public static final String ACTION_LOAD = PACKAGE_PREFIX+"action.LOAD";
	public static final String ACTION_EXPAND = PACKAGE_PREFIX+"action.EXPAND";
	public static final String ACTION_SAVE = PACKAGE_PREFIX+"action.SAVE";
	public static final String ACTION_CANCEL = PACKAGE_PREFIX+"action.CANCEL";
	public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX+"broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX+"broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = PACKAGE_PREFIX+"broadcast.ERROR";
	
	/* Intent extras (note: these use a different prefix than the actions) */
	private static final String EXTRA_PREFIX = "com.mivorio.dev442089.app510882.PlaylistManager.extra.";
	/**
	 * Receivers and callers must use these constants, because the extras prefix differs from the
	 * action prefix.
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
	
	/* Constants */
	static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev442089.app510882.Audio77307.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms. This is the default age limit when a load intent
	 * carries no max-age extra.
	 */
	private static final long ONE_DAY_IN_MILLISECS = (1000l * 60 * 60 * 24);
	
	/* Members */
	private static Playlist sharedPlaylist = null;
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.Loader loader;
	private volatile Playlist.Expander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	private volatile boolean cancelled;
	
	/* Constructors */
	public Audio77307_PlaylistManager() {
		super("Audio77307_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio77307_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Without this explicit 0, onHandleIntent would fall back to the one-day default limit.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Disables the age check
		return intent;
	}
	
	/* Methods */
	public static String getPackagePrefix(){
		return PACKAGE_PREFIX;
	}
	
	static Playlist getSharedPlaylist(){
		return sharedPlaylist;
	}
	
	static void setSharedPlaylist(Playlist playlist){
		sharedPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. Enum valueOf throws
	 * IllegalArgumentException if the stored name no longer matches a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx){
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(KEY_STATUS)){
			String statusName = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}
	
	/*
	 * Indicates whether a playlist is currently being expanded.
	 */
	static boolean isExpanding(ContextWrapper ctx){
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	/*
	 * Indicates whether a playlist is currently being loaded.
	 * This will also return true while a playlist is being expanded.
	 */
	static boolean isLoading(ContextWrapper ctx){
		boolean result = false;
		PlaylistStatus status = readStatus(ctx);
		if(status != null){
			result = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		}
		return result;
	}
	
	/*
	 * Indicates whether a playlist is currently being saved.
	 * This will also return true while a playlist is being expanded.
	 */
	static boolean isSaving(ContextWrapper ctx){
		boolean result = false;
		PlaylistStatus status = readStatus(ctx);
		if(status != null){
			result = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		}
		return result;
	}
	
	/*
	 * Loads a playlist from the file having the given filename, with the given age limit (in milliseconds).
	 * The given age limit will be used to validate the age of the loaded playlist before returning it;
	 * if the playlist doesn't satisfy the limit, it will be considered as "stale" and null will be returned.
	 * An age limit of zero or less disables the check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs){
		Playlist playlist = null;
		this.loader = new Playlist.Loader();
		if(loader != null){
			try{
				// Age is measured from when the load started. For example, a one-day limit and a
				// file saved 25 h earlier gives an age of 90,000,000 ms, which is over 86,400,000,
				// so the result is STALE and null is returned. A negative age, meaning the saved
				// time lies in the future, is also stale whenever the check is enabled.
				final long START_TIME = System.currentTimeMillis();
				this.loader.load(this, filename);
				if(!loader.isCancelled() && !loader.isFailed()){
					long age = START_TIME - loader.timestamp;
					if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)){
						setStatus(PlaylistStatus.STALE);
					}
					else{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified here, before onHandleIntent sends the loaded
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}catch (FileNotFoundException e){
				setStatus(PlaylistStatus.NOT_FOUND);
			}catch (IOException e){
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/*
	 * Saves the given playlist, using the given filename.
	 */
	private void savePlaylist(Playlist playlist, String filename){
		boolean success = false;
		// A null playlist, or a null or empty filename, skips saving and falls through to
		// ERROR_SAVING plus an error broadcast.
		if(playlist != null && filename != null && !"".equals(filename)){
			setStatus(PlaylistStatus.SAVING);
			// Assigning the field lets onStartCommand cancel this save. onDestroy leaves it alone
			// while status is SAVING.
			this.loader = new Playlist.Loader(playlist);
			if(loader != null){
				try{
					loader.save(this, filename);
					success = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}catch (IOException e){
					e.printStackTrace();
				}
			}
		}
		// An IOException during save is only logged, then reported as ERROR_SAVING here.
		if(!success){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void broadcastPlaylistSaved(String filename){
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * commit() writes synchronously, so after this returns, readStatus in any component sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status){
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus status){
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if(prefs != null){
			SharedPreferences.Editor ed = prefs.edit();
			if(ed != null){
				ed.putString(key, status.name());
				ed.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId){
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent from the field, so callers must call setStatus before broadcastError.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel the loader, if it's still busy and not saving
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())){
			loader.state = Playlist.Loader.State.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning())){
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null)
			return;
		
		final String action = intent.getAction();
		
		/* Load local playlist */
		if(ACTION_LOAD.equals(action)){
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// If the extra is absent, the limit is one day. A value of 0 or less disables the age
			// check.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS);
			if(filename != null && !"".equals(filename)){
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked after the load, so a CANCEL that arrives mid-load gives
				// CANCELLED_LOADING instead of a success broadcast.
				if(!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())){
					// Not cancelled
					if(playlist != null){
						// Success; we have loaded a non-null, fresh playlist
						if(playlist != null){
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is set before broadcasting, so receivers that
							// call getSharedPlaylist get the new one.
							Audio77307_PlaylistManager.setSharedPlaylist(playlist);
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else{
						// Send a notification that something went wrong.
						// Note that this doesn't necessarily mean no playlist was found; the playlist may
						// have been found but considered as "stale", i.e. too old.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status extra tells receivers why nothing was loaded, for example
						// STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else{
					// The loader and/or expander has been cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
			else{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if(ACTION_EXPAND.equals(action)){
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlistToExpand = Audio77307_PlaylistManager.getSharedPlaylist();
			if(playlistToExpand != null){
				// The original ID is captured here because the shared playlist is replaced by the
				// expanded one further down. Error broadcasts report this original ID.
				final String playlistId = playlistToExpand.id;
				String expandedPlaylistId = null;
				// All four resource ID extras must be supplied. The default of 0 is not a valid
				// resource ID, and getStringArray throws Resources.NotFoundException for it.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filenameToSaveAs = intent.getStringExtra(EXTRA_FILENAME); //file where the expanded playlist will be saved
				// A null filename still passes this test when the flag is set. savePlaylist then
				// reports ERROR_SAVING.
				final boolean saveIt = !"".equals(filenameToSaveAs) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				
				
				if(this.cancelled){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);				
					broadcastError(null, playlistToExpand.id);
					return;
				}
				else if(playlistToExpand != null){
					
					Resources resources = getResources();
					if(resources != null){
						this.expander = new Playlist.Expander(playlistToExpand.id, playlistToExpand.title);
						if(expander != null){
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Copy the remaining playlist properties onto the expander
							expander.artist = playlistToExpand.artist;
							expander.album = playlistToExpand.album;
							expander.artwork = playlistToExpand.artwork;
							expander.genre = playlistToExpand.genre;

							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
						
					}
				}
				// Cancellation wins over a non-null result, so a cancelled expansion never
				// broadcasts EXPANDED.
				if(this.expander != null && this.expander.isCancelled()){
					// The expander has been cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if(expandedPlaylist != null){
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if(expandedPlaylist != null){
						expandedPlaylistId = expandedPlaylist.id;//keep note of expanded playlist ID before overriding the shared playlist...
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						Audio77307_PlaylistManager.setSharedPlaylist(expandedPlaylist);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylistId);
						broadcastManager.sendBroadcast(broadcast);
					}
					// Saving runs only after the EXPANDED broadcast. Status then moves on to
					// SAVING, then to SAVED or ERROR_SAVING.
					if(saveIt){
						savePlaylist(expandedPlaylist, filenameToSaveAs);
					}
				}
				else{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if(Audio77307_PlaylistManager.ACTION_SAVE.equals(action)){
			setStatus(PlaylistStatus.SAVING);
			// This saves whatever playlist is currently shared. If it is null, the result is
			// ERROR_SAVING.
			Playlist playlistToSave = Audio77307_PlaylistManager.getSharedPlaylist();
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlistToSave, filename);
		}
		else if(Audio77307_PlaylistManager.ACTION_CANCEL.equals(action)){
			// handled in onStartCommand
		}
	}
	
	/*
	 * If action is CANCEL, will set the "cancelled" flag to true, which will prevent this service from sending a success message,
	 * cancel the running loader and expander, and stop the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued. This lets CANCEL
		// take effect while the worker is still busy with an earlier intent. The CANCEL intent
		// itself is still queued and does nothing in onHandleIntent.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())){
			this.cancelled = true;
			// Cancel the loader
			if(loader != null)
				loader.state = Playlist.Loader.State.CANCELLED;
			if(expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
