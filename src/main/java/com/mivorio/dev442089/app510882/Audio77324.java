/*
 * Shows a playlist of audio tracks in a list with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback by sending intents to a bound AudioService instead of playing
 * sound itself. onCreate either builds the playlist from resource arrays or asks
 * Audio77324_PlaylistManager to load a stored one. The manager answers by local broadcast, and
 * PlaylistManagerReceiver puts the result in place and hands it to the service. onStart binds the
 * player and cache services and registers three receivers; onStop saves a stored playlist and
 * undoes the rest, so the service fields are only usable between those two calls. Row context
 * menus start downloads, set a track as a system sound after permission checks, share it, or open
 * a track info dialog whose content is fetched in the background and carried across recreation in
 * the saved state.
 */
package com.mivorio.dev442089.app510882;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener of the control buttons and as the PlaylistAdapter listener for row
 * taps and row context menus, so both the control bar and the list rows lead into the methods
 * below.
 */
public class Audio77324 extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemSelectedListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean enabled = true;
  /**
   * Static, so every instance of this screen shares one helper; isParentReachable is its only user
   * here.
   */
  private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
  /**
   * Background colour received in onToolbarSwatchReady and applied to the music controls bar.
   */
  private int toolbarColor;
  /**
   * Last text passed to setTrackTitleText, kept even when the title view is missing. It is saved
   * under "StatusText", and several places compare it with the no_track string to decide whether
   * the title may be overwritten or blanked.
   */
  private String statusText;
  /**
   * Filled in by playerConnection and cleared in onDestroy, not in onStop. Most uses test it for
   * null themselves or go through isPlayingPlaylist, which does.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheConnected;
  /**
   * Set by cacheConnection and cleared in onStop. When it is null, the download and delete actions
   * send intents to AudioCacheService instead of calling it directly.
   */
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Started on each cache connection and cancelled in onStop.
   */
  private CacheSyncTask cacheTask;
  /**
   * Content view of dialog 2, inflated in onCreateDialog. refreshTrackInfoViews fills it and
   * onSaveInstanceState reads the scroll offset from it.
   */
  private View trackInfoView;
  /**
   * Vertical scroll offset of the track info dialog. onSaveInstanceState takes it from the view
   * while the dialog shows, and refreshTrackInfoViews scrolls back to it once the description is
   * set.
   */
  int trackInfoScrollY;
  /**
   * This and the five fields below hold the texts of dialog 2. A null or empty value hides that
   * section, except the title, which falls back to the track_has_no_title string. All six are
   * saved and restored under their own keys.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose details are being fetched while progress dialog 3 shows; null when no fetch is
   * under way. It is saved under "GettingTrackInfo", and onPrepareDialog for dialog 3 starts the
   * fetch from it.
   */
  AudioItem pendingItem;
  /**
   * Background fetch for the track info dialog. Cancelling dialog 3 or destroying the screen
   * cancels it with interruption allowed.
   */
  InfoTask infoTask;
  /**
   * Compared by isNewUrl to skip fetching stream details. Being volatile, a value written on one
   * thread is seen by reads on other threads without locking.
   */
  volatile String lastBadUrl;
  /**
   * True when Playlist.isStored reports the track list as a stored playlist of
   * Audio77324_PlaylistManager. It decides whether onCreate and onRestart load or expand through
   * the manager and whether onStop saves, and it is kept under "PlaylistIsExpandable".
   */
  private boolean playlistExpandable;
  /**
   * When true, the next service connection or playlist refresh starts track 0, unless a launch
   * track in autoPlayTrack takes precedence; both paths reset it after use.
   */
  private boolean needsRefresh;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh entry of the options menu, or null before the menu exists and whenever the entry was
   * removed. Its action view is expanded to show progress and collapsed to hide it.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a progress request made before refreshMenuItem existed, so onCreateOptionsMenu can
   * replay it; it is also kept across recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps its refresh entry; it is set when the playlist is a stored one.
   */
  private boolean needRefreshAction;
  /**
   * True while dialog 2 is meant to be on screen. Its OK button and its cancel clear it, and
   * onSaveInstanceState stores it.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheManager cacheRequest;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 means the icon has not been looked up yet; onCreate fetches it once, and the share actions
   * pass it to AppResources.getAppTitle.
   */
  int appIcon = -1;
  /**
   * A set-as-sound request waiting for a permission answer: request code 1, 2 or 3 here and the
   * list position in pendingPosition. -1 in either field means no request is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingPosition = -1;
  /**
   * Player type read from PodcastPreferences at each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast is created lazily and reused, with only its text changed for each message.
   */
  private Toast toast = null;
  /**
   * Colours for the controls and for the shuffle and repeat indicators, used until applyColors
   * replaces them from the toolbar theme or swatch.
   */
  private int controlColor = -536870913;
  private int indicatorColor = -536870913;
  /**
   * serviceBound follows the player connection and serviceBinding is set when a bind is requested.
   * onStart binds only when neither is set, and onStop unbinds when either is.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * The four context-menu flags are checked again by their handlers in onContextItemSelected;
   * shareActionEnabled only shapes the options menu.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;
  /**
   * Visibility the blinker applies next to the current time view; each tick flips it.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity on the main thread, so runnables posted from the fetch callbacks run
   * on the UI thread, where dialogs may be changed.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none. It is consumed once,
   * by whichever of onServiceConnected or refreshPlaylistView first has both a playlist and a
   * service, and then reset to -1.
   */
  private int autoPlayTrack = -1;
  /**
   * Runs when the player service binds: it reads the service through its LocalBinder, redraws the
   * controls, and reconciles this screen's playlist with the one the service holds before any
   * auto-play.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder carries a reference to the service in the same process; the result is still
      // checked for null before use below.
      Audio77324.this.audioService = (AudioService)((LocalBinder)binder).serviceRef.get();
      Audio77324.this.serviceBound = true;
      Audio77324.this.refreshPlayerUi();
      // Mirrors the Paused branch of AudioServiceReceiver, so a screen that binds while its
      // playlist is paused shows the same time display as one that received the pause broadcast.
      if ((Audio77324.this.audioService != null) && (Audio77324.this.isPlayingPlaylist()) && (Audio77324.this.audioService.getState() == AudioService.PlayerState.Paused))
        Audio77324.this.stopBlinker();
      // Nothing is reconciled or auto-played until both sides exist; a playlist that arrives later
      // is handled by PlaylistManagerReceiver instead.
      if ((Audio77324.this.playlist != null) && (Audio77324.this.audioService != null))
      {
        Playlist servicePlaylist = Audio77324.this.audioService.getPlaylist();
        // A non-empty service playlist replaces this screen's copy only when it matches, so index
        // and state come from the running player; a service playlist that does not match is left
        // alone here.
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (Audio77324.this.playlist.matches(servicePlaylist))
          {
            Audio77324.this.playlist = servicePlaylist;
            Audio77324.this.audioService.startIndex = 0;
            Audio77324.this.audioService.setAutoStart(false);
            PlaylistAdapter adapter = (PlaylistAdapter)Audio77324.this.recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(servicePlaylist);
          }
        }
        else
        {
          // An empty or missing service playlist is simply replaced by this screen's list, with
          // auto-start switched off.
          Audio77324.this.audioService.setPlaylist(Audio77324.this.playlist);
          Audio77324.this.audioService.startIndex = 0;
          Audio77324.this.audioService.setAutoStart(false);
        }
        // A launch track wins over needsRefresh; either way at most one playTrack call happens and
        // both triggers are cleared.
        if (Audio77324.this.autoPlayTrack >= 0)
        {
          Audio77324.this.playTrack(Audio77324.this.autoPlayTrack);
          Audio77324.this.autoPlayTrack = -1;
          Audio77324.this.needsRefresh = false;
        }
        else if (Audio77324.this.needsRefresh)
        {
          Audio77324.this.playTrack(0);
          Audio77324.this.needsRefresh = false;
        }
      }
      Audio77324.this.updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Audio77324.this.serviceBound = false;
    }
  };
  /**
   * Runs when the cache service binds: it selects "audio_cache.dat" as the current cache, passes
   * this screen's own cache file name to mergeAndDeleteCache, and starts a CacheSyncTask to align
   * item states with the files on disk.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      Audio77324.this.cacheService = (AudioCacheService)((LocalBinder)binder).serviceRef.get();
      Audio77324.this.cacheConnected = true;
      Audio77324.this.cacheService.setCurrentCache("audio_cache.dat");
      Audio77324.this.cacheService.mergeAndDeleteCache("Audio77324_cache.dat");
      // owner must be set before execute, because doInBackground reads every piece of state
      // through it.
      Audio77324.this.cacheTask = Audio77324.this.new CacheSyncTask();
      Audio77324.this.cacheTask.owner = Audio77324.this;
      Audio77324.this.cacheTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Audio77324.this.cacheConnected = false;
      Audio77324.this.cacheRequest = null;
    }
  };
  // Toggles the current time view to make it blink
  private Blinker blinker = new Blinker(new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audio77324.this.currentTimeView != null)
      {
        int visibility;
        if (Audio77324.this.blinkVisible)
        {
          // INVISIBLE keeps the view's space, so the controls do not shift while it blinks.
          visibility = View.VISIBLE;
        }
        else
        {
          visibility = View.INVISIBLE;
        }
        Audio77324.this.currentTimeView.setVisibility(visibility);
        Audio77324.this.blinkVisible = !Audio77324.this.blinkVisible;
      }
    }
  });
  /**
   * Polls the service once a second while it plays: it writes the position to the seek bar and the
   * current time view, and reposts itself only while isPlaying is true, so the loop ends by itself
   * when playback stops.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audio77324.this.audioService != null)
      {
        if (Audio77324.this.seekBar != null)
        {
          int position = Audio77324.this.audioService.getPosition();
          // -1 means the service has no position; the time text then falls back to "0:00".
          if (position != -1)
          {
            Audio77324.this.seekBar.setProgress(position);
            Audio77324.this.setCurrentTimeText(TimeFormatter.format(position));
          }
          else
          {
            Audio77324.this.seekBar.setProgress(position);
            Audio77324.this.setCurrentTimeText("0:00");
          }
          // The next tick is posted on the seek bar, so it runs on the UI thread.
          if (Audio77324.this.audioService.isPlaying())
            Audio77324.this.seekBar.postDelayed(Audio77324.this.progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Builds the share text from the title, the non-empty details in brackets, and the URL. Title
   * "Song", album "A", no artist, year "1999" and a URL give "Song (A, 1999) " followed by the
   * URL. With no title the URL alone is used; with neither the text stays empty, so callers fall
   * back to the app title. Other text is wrapped in the listening_to format.
   */
  private String buildShareText(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // Inside the brackets the order is album, artist, year, and a missing part is skipped
        // along with its comma; artist "B" and year "2001" without an album give "Song (B, 2001)".
        if ((hasAlbum) || (hasArtist) || (hasYear))
        {
          String details = title + " (";
          if (hasAlbum)
          {
            details = details + album;
            if (hasArtist)
              details = details + ", " + artist;
            if (hasYear)
              details = details + ", " + year;
          }
          else if (!hasArtist)
          {
            if (hasYear)
              details = details + year;
          }
          else
          {
            details = details + artist;
            if (hasYear)
              details = details + ", " + year;
          }
          title = details + ")";
        }
        // A URL follows the title after one space; without a URL the bracketed title alone is
        // used.
        text = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.url : title;
      }
      else
      {
        String url = item.url;
        if ((url != null) && (url.length() > 0))
          text = item.url;
      }
    }
    return text.length() == 0 ? text : getString(com.mivorio.dev442089.app510882.R.string.listening_to, text);
  }

  /**
   * Sets the track at position as ringtone, notification or alarm sound once storage write
   * permission is held, and otherwise asks for that permission first. requestCode is also used as
   * the permission request code, so onRequestPermissionsResult can map 1, 2 or 3 back to a sound
   * type. Callers reach it only after canWriteSettings holds.
   */
  private void handleSetSoundRequest(int requestCode, int position)
  {
    this.pendingRequestCode = requestCode;
    // onRequestPermissionsResult and onActivityResult read it back as the position to pass to
    // setAsSound.
    this.pendingPosition = position;
    // With the rationale flag set, the user has declined before, so a confirm dialog explains the
    // need before the system prompt is shown again.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showConfirmDialog(getString(com.mivorio.dev442089.app510882.R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // Declining drops the pending request, and so do a cancel and any other value.
            switch (which)
            {
            case DialogInterface.BUTTON_NEGATIVE:
              Audio77324.this.pendingRequestCode = -1;
              Audio77324.this.pendingPosition = -1;
              return;
            case DialogInterface.BUTTON_POSITIVE:
              // The saved pendingRequestCode becomes the permission request code, which keeps the
              // mapping in onRequestPermissionsResult intact.
              ActivityCompat.requestPermissions(Audio77324.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio77324.this.pendingRequestCode);
              return;
            default:
              Audio77324.this.pendingRequestCode = -1;
              Audio77324.this.pendingPosition = -1;
              return;
            }
          }
        }
        , new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Audio77324.this.pendingRequestCode = -1;
            Audio77324.this.pendingPosition = -1;
          }
        });
        return;
      }
      // The pending fields stay set on this path. The grant arrives later in
      // onRequestPermissionsResult, which reads the position from pendingPosition and clears
      // both fields afterwards.
      ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      return;
    }
    // Request codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, the only
    // types getSoundTypeName accepts. Any other code sets nothing but still clears the pending
    // fields.
    switch (requestCode)
    {
    case 1:
      setAsSound(position, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      setAsSound(position, RingtoneManager.TYPE_ALARM);
      break;
    default:
      break;
    }
    this.pendingRequestCode = -1;
    this.pendingPosition = -1;
  }

  /**
   * Asks Audio77324_PlaylistManager to load the stored playlist file, passing maxAge as the
   * maximum age in milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
   * broadcast; the second makes PlaylistManagerReceiver expand the playlist from resources
   * instead.
   */
  private void loadPlaylist(long maxAge)
  {
    Intent intent = new Intent("com.mivorio.dev442089.app510882.Audio77324.PlaylistManager.action.LOAD", null, this, Audio77324_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev442089.app510882.PlaylistManager.extra.FILENAME", "Audio77324_playlist.json");
    intent.putExtra("com.mivorio.dev442089.app510882.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Fills the track info fields for a stream from a fetch result. Artist, album and year are
   * blanked, so dialog 2 hides those sections for streams.
   */
  private void fillStreamInfo(AudioItem item, FetchResult result)
  {
    String shoutcast;
    // A null result, or the object that FetchResult.empty() returns, leaves only the item title
    // and no status block.
    if ((result != null) && (result != FetchResult.empty()))
    {
      String separator = System.getProperty("line.separator");
      // A non-empty stream title goes below the item title after two line separators; an empty one
      // leaves the item title alone.
      this.trackInfoTitle = result.getStreamTitle().length() > 0 ? item.title + separator + separator + result.getStreamTitle() : item.title;
      // The status line comes first, online or offline, then current listeners with capacity, peak
      // listeners, maximum listeners and bitrate, one per line.
      shoutcast = new StringBuilder()
        .append(getString(result.online != 0 ? com.mivorio.dev442089.app510882.R.string.metadata_status_online : com.mivorio.dev442089.app510882.R.string.metadata_status_offline)).append(separator)
        .append(getString(com.mivorio.dev442089.app510882.R.string.metadata_current_listeners, result.currentListeners, result.listenerCapacity)).append(separator)
        .append(getString(com.mivorio.dev442089.app510882.R.string.metadata_peak_listeners, result.peakListeners)).append(separator)
        .append(getString(com.mivorio.dev442089.app510882.R.string.metadata_max_listeners, result.maxListeners)).append(separator)
        .append(getString(com.mivorio.dev442089.app510882.R.string.metadata_bitrate, result.bitrate)).toString();
    }
    else
    {
      this.trackInfoTitle = item.title;
      shoutcast = "";
    }
    this.trackInfoShoutcast = shoutcast;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }

  /**
   * Called with a finished stream fetch. The fetch state is cleared at once, so a state save after
   * this point no longer records a pending item. The dialog work is posted to the UI thread, where
   * progress dialog 3 is removed, the fields are filled, the scroll position is reset and dialog 2
   * is shown.
   */
  void showTrackInfo(final AudioItem item, final FetchResult result)
  {
    this.infoTask = null;
    this.pendingItem = null;
    if (this.handler != null)
    {
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          Audio77324.this.removeDialog(3);
          Audio77324.this.fillStreamInfo(item, result);
          Audio77324.this.trackInfoScrollY = 0;
          Audio77324.this.showingTrackInfo = true;
          Audio77324.this.showDialog(2);
          Audio77324.this.isNewUrl(item.url);
        }
      });
    }
  }

  /** Blanks the track-info fields and the dialog's scroll position before they are filled. */
  void clearTrackInfo()
  {
    this.trackInfoTitle = "";
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoShoutcast = "";
    this.trackInfoDescription = "";
    this.trackInfoScrollY = 0;
  }

  /** Ends the fetch and its progress dialog, so a state save no longer carries a pendingItem. */
  void endTrackInfoFetch()
  {
    this.infoTask = null;
    this.pendingItem = null;
    removeDialog(3);
  }

  /**
   * Tints the shuffle indicator: sequential mode uses indicatorColor and shuffle mode uses
   * controlColor, so the two states look different only when the theme gives an accent colour
   * distinct from the control colour. Shuffle mode keeps whatever drawable the button already has.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton button = (ImageButton)findViewById(com.mivorio.dev442089.app510882.R.id.indicator_shuffle);
    if (button != null)
    {
      int color;
      switch (shuffleMode)
      {
      case SEQUENTIAL:
        button.setImageDrawable(getResources().getDrawable(com.mivorio.dev442089.app510882.R.drawable.ic_shuffle_black_24dp));
        color = this.indicatorColor;
        break;
      case SHUFFLE:
        color = this.controlColor;
        break;
      default:
        button.setImageDrawable(getResources().getDrawable(com.mivorio.dev442089.app510882.R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies a shuffle mode to this screen's playlist and to the service's copy, redraws the
   * indicator, stores the mode under "PLAYLIST_MODE" and shows message if it is not empty.
   * getShuffleMode reads the stored value first, so the mode survives restarts.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (this.playlist != null)
    {
      // Setting SHUFFLE reshuffles right away; setting SEQUENTIAL only changes the mode.
      this.playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
        this.playlist.shuffle();
    }
    Playlist servicePlaylist;
    if (this.audioService != null)
      servicePlaylist = this.audioService.getPlaylist();
    else
      servicePlaylist = null;
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
      // Shuffling is skipped when servicePlaylist.isSameAs(this.playlist) holds, since
      // this.playlist was shuffled above; with no local playlist, the service copy is shuffled on
      // its own.
      if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && (this.playlist != null ? !servicePlaylist.isSameAs(this.playlist) : true))
        servicePlaylist.shuffle();
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences preferences = getModePreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        // commit writes synchronously, so the mode is on disk before the toast shows.
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * Picks icon and tint for the repeat indicator: OFF uses the plain repeat icon in
   * indicatorColor, ONE_TRACK the repeat-one icon in controlColor, and ALL_TRACKS the plain icon
   * in controlColor.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView view = (ImageView)findViewById(com.mivorio.dev442089.app510882.R.id.indicator_repeat);
    if (view != null)
    {
      int color;
      switch (repeatMode)
      {
      case OFF:
        view.setImageDrawable(getResources().getDrawable(com.mivorio.dev442089.app510882.R.drawable.ic_repeat_black_24dp));
        color = this.indicatorColor;
        break;
      case ONE_TRACK:
        view.setImageDrawable(getResources().getDrawable(com.mivorio.dev442089.app510882.R.drawable.ic_repeat_one_black_24dp));
        color = this.controlColor;
        break;
      case ALL_TRACKS:
        view.setImageDrawable(getResources().getDrawable(com.mivorio.dev442089.app510882.R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(ThemeUtils.getColor(this, com.mivorio.dev442089.app510882.R.attr.colorPrimary));
        color = this.controlColor;
        break;
      default:
        view.setImageDrawable(getResources().getDrawable(com.mivorio.dev442089.app510882.R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies a repeat mode to the service and to this screen's playlist, redraws the indicator,
   * stores the mode under "REPEAT_MODE" and shows message if present. Either target may be
   * missing; the stored value changes anyway.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (this.audioService != null)
      this.audioService.setRepeatMode(repeatMode);
    if (this.playlist != null)
      this.playlist.repeatMode = repeatMode;
    updateRepeatIndicator(repeatMode);
    SharedPreferences preferences = getModePreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * Both buttons share clickListener, which tells them apart through its which argument; back or a
   * touch outside the dialog goes to cancelListener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Exactly one of play and pause is visible. Pause shows only while the service plays this
   * activity's playlist.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = (playing) && (isPlayingPlaylist());
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(com.mivorio.dev442089.app510882.R.id.play));
    if (this.playButton != null)
    {
      if (showPause)
        this.playButton.setVisibility(View.GONE);
      else
        this.playButton.setVisibility(View.VISIBLE);
    }
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(com.mivorio.dev442089.app510882.R.id.pause));
    if (this.pauseButton != null)
    {
      if (showPause)
      {
        this.pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      this.pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Looks for fileName inside the cache service's directory. Without a bound cache service, or
   * with a null or empty name, the answer is false and the disk is not touched.
   */
  private boolean cachedFileExists(String fileName)
  {
    return (this.cacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(this.cacheService.getCacheDirectory(), fileName).exists());
  }

  /**
   * False for a null URL and for the URL held in lastBadUrl. That value is kept across recreation
   * under "LastBad7Html".
   */
  private boolean isNewUrl(String url)
  {
    return (url != null) && (!url.equals(this.lastBadUrl));
  }

  /**
   * Records the request, then asks the user to allow system-settings writes, which are granted in
   * a system settings screen rather than by a runtime prompt. OK opens that screen for this
   * package with request code 50, and onActivityResult resumes the request from the pending
   * fields.
   */
  private void requestWriteSettings(int requestCode, int position)
  {
    this.pendingRequestCode = requestCode;
    this.pendingPosition = position;
    showConfirmDialog(getString(com.mivorio.dev442089.app510882.R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        // Any other value drops the pending request.
        switch (which)
        {
        case DialogInterface.BUTTON_NEGATIVE:
          Audio77324.this.pendingRequestCode = -1;
          Audio77324.this.pendingPosition = -1;
          return;
        case DialogInterface.BUTTON_POSITIVE:
          // ACTION_MANAGE_WRITE_SETTINGS with a package: URI opens the setting for this app alone.
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          intent.setData(Uri.parse("package:com.mivorio.dev442089.app510882"));
          Audio77324.this.startActivityForResult(intent, 50);
          return;
        default:
          Audio77324.this.pendingRequestCode = -1;
          Audio77324.this.pendingPosition = -1;
          return;
        }
      }
    }
    , new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        Audio77324.this.pendingRequestCode = -1;
        Audio77324.this.pendingPosition = -1;
      }
    });
  }

  // Hands the given playlist to the player service, keeping the track it plays selected
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if ((this.audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.ensureLoaded();
        // When the service already has a playlist equal to this screen's, no index is carried
        // over; newPlaylist is handed over with the player state only.
        if (!servicePlaylist.isEqualTo(this.playlist))
        {
          // A service playing a playlist that does not match keeps it: the method returns without
          // handing anything over.
          if (!servicePlaylist.matches(newPlaylist))
            return;
          // The service's index is trusted only when the item at that index is the item the
          // service plays. Otherwise the playing item is looked up in newPlaylist with indexOf,
          // then by its URL.
          int index = servicePlaylist.currentIndex();
          if ((index == -1) || (!AudioItem.sameItem(servicePlaylist.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1)
                index = newPlaylist.indexOfUrl(currentItem.url);
            }
            else
            {
              index = -1;
            }
          }
          // An index of -1, or one outside the new list, leaves newPlaylist's current index
          // unchanged.
          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }
        // The new list takes over the service's current play state.
        newPlaylist.playerState = this.audioService.getState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.startIndex = 0;
    }
  }

  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      // The Toast is built once with empty text and reused for later messages.
      if (this.toast == null)
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * Sets controlColor and indicatorColor and tints each control with them. A color of -1 means no
   * colour was given, so the toolbar theme's colour is used; if getThemeRes finds no toolbar theme
   * (0), controlColor keeps its value. indicatorColor then takes the theme's accent, with
   * controlColor passed along to getAccentColor.
   */
  private void applyColors(int color)
  {
    if (color == -1)
    {
      int themeRes = ThemeUtils.getThemeRes(this, com.mivorio.dev442089.app510882.R.attr.toolbar_theme);
      if (themeRes != 0)
      {
        color = ThemeUtils.getStyleColor(ThemeUtils.getThemeStyle(this, themeRes));
        this.controlColor = color;
      }
    }
    else
    {
      this.controlColor = color;
    }
    // indicatorColor starts out equal to controlColor, and that value stays when no toolbar theme
    // exists.
    this.indicatorColor = this.controlColor;
    int themeRes = ThemeUtils.getThemeRes(this, com.mivorio.dev442089.app510882.R.attr.toolbar_theme);
    if (themeRes != 0)
      this.indicatorColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeRes), this.controlColor);
    // Each lookup may return null when the controls layout lacks that view; such views are
    // skipped.
    ImageView playView = (ImageView)findViewById(com.mivorio.dev442089.app510882.R.id.play);
    if (playView != null)
      playView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    ImageView pauseView = (ImageView)findViewById(com.mivorio.dev442089.app510882.R.id.pause);
    if (pauseView != null)
      pauseView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    TextView titleView = (TextView)findViewById(com.mivorio.dev442089.app510882.R.id.track_title);
    if (titleView != null)
      titleView.setTextColor(this.controlColor);
    TextView currentView = (TextView)findViewById(com.mivorio.dev442089.app510882.R.id.time_current);
    if (currentView != null)
      currentView.setTextColor(this.controlColor);
    ImageView prevView = (ImageView)findViewById(com.mivorio.dev442089.app510882.R.id.prev);
    if (prevView != null)
      prevView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    ImageView nextView = (ImageView)findViewById(com.mivorio.dev442089.app510882.R.id.next);
    if (nextView != null)
      nextView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    ImageView shuffleView = (ImageView)findViewById(com.mivorio.dev442089.app510882.R.id.indicator_shuffle);
    if (shuffleView != null)
      shuffleView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
    ImageView repeatView = (ImageView)findViewById(com.mivorio.dev442089.app510882.R.id.indicator_repeat);
    if (repeatView != null)
      repeatView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
    TextView totalView = (TextView)findViewById(com.mivorio.dev442089.app510882.R.id.time_total);
    if (totalView != null)
      totalView.setTextColor(this.controlColor);
  }

  /**
   * type is a RingtoneManager type accepted by getSoundTypeName. The checks run in this order:
   * storage, playlist, index, item, live stream, then telephony for ringtones. Each failure shows
   * a long toast.
   */
  private void setAsSound(int position, int type)
  {
    if (isExternalStorageMounted())
    {
      if (this.playlist != null)
      {
        AudioItem item;
        if (this.playlist.isValidIndex(position))
          item = this.playlist.getItem(position);
        else
          item = null;
        if (item != null)
        {
          if (item.source.isStream())
          {
            Toast.makeText(this, getString(com.mivorio.dev442089.app510882.R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
          }
          if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this, com.mivorio.dev442089.app510882.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          // The outcome is reported by an ACTION_RINGTONE_SET or ACTION_ERROR broadcast, for which
          // onStart registers SetRingtoneReceiver.
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra(SetRingtoneService.AUDIO_ITEM, item);
          intent.putExtra(SetRingtoneService.AUDIO_FOLDER, this.playlist.folder);
          intent.putExtra(SetRingtoneService.RINGTONE_TYPE, type);
          startService(intent);
          return;
        }
        Toast.makeText(this, com.mivorio.dev442089.app510882.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, com.mivorio.dev442089.app510882.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(com.mivorio.dev442089.app510882.R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
  }

  private void setTotalTimeText(String text)
  {
    if (this.totalTimeView == null)
      this.totalTimeView = ((TextView)findViewById(com.mivorio.dev442089.app510882.R.id.time_total));
    if (this.totalTimeView != null)
      this.totalTimeView.setText(text);
  }

  /**
   * Plays the track at index through the service: it moves the list's current index, gives the
   * service this playlist with auto-start off, and sends the PLAY action with TRACK_INDEX. Nothing
   * is sent when the adapter has no item at index or no service is connected; the index move still
   * happens then.
   */
  private void playTrack(int index)
  {
    if (this.playlist != null)
      this.playlist.setCurrentIndex(index);
    // recyclerView is set in onCreate, so this relies on being called after it.
    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    if (((adapter != null ? adapter.getItem(index) : null) != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startIndex = 0;
      this.audioService.setAutoStart(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.mivorio.dev442089.app510882.extra.TRACK_INDEX", index);
      startService(intent);
      // Dropping the cached view makes the next setTrackTitleText look the title view up again.
      this.trackTitleView = null;
      // When not yet bound, the same intent is used to bind, and onServiceConnected then redraws
      // the controls. Otherwise they are redrawn right away.
      if (!this.serviceBound)
      {
        this.serviceBinding = true;
        bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshPlayerUi();
    }
  }

  private void setCurrentTimeText(String text)
  {
    if (this.currentTimeView == null)
      this.currentTimeView = ((TextView)findViewById(com.mivorio.dev442089.app510882.R.id.time_current));
    if (this.currentTimeView != null)
      this.currentTimeView.setText(text);
  }

  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps a RingtoneManager type to its display name for toasts. Only the three types used in this
   * screen are accepted; any other value throws IllegalArgumentException.
   */
  private String getSoundTypeName(int type)
  {
    int resId;
    switch (type)
    {
    case RingtoneManager.TYPE_RINGTONE:
      resId = com.mivorio.dev442089.app510882.R.string.ringtone;
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      resId = com.mivorio.dev442089.app510882.R.string.notification_sound;
      break;
    case RingtoneManager.TYPE_ALARM:
      resId = com.mivorio.dev442089.app510882.R.string.alarm_sound;
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resId);
  }

  private void setTrackTitleText(String text)
  {
    // statusText is updated even when no title view exists, so saved state and later comparisons
    // see the latest text.
    this.statusText = text;
    if (this.trackTitleView == null)
      this.trackTitleView = ((TextView)findViewById(com.mivorio.dev442089.app510882.R.id.track_title));
    if (this.trackTitleView != null)
      this.trackTitleView.setText(text);
  }

  /**
   * Asks Audio77324_PlaylistManager to rebuild the playlist from the four resource arrays and save
   * the result to the JSON file. The manager is first given a playlist built by Playlist.Expander
   * from the file key, the current modes and this class name as id. The answer comes back as
   * PLAYLIST_EXPANDED or an ERROR broadcast.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev442089.app510882.Audio77324.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio77324_PlaylistManager.class);
    Playlist.Expander expander = new Playlist.Expander(this);
    expander.fileKey = "Audio77324/playlist_3";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.id = getClass().getName();
    Audio77324_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev442089.app510882.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev442089.app510882.R.array.Audio77324_track_files);
    intent.putExtra("com.mivorio.dev442089.app510882.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev442089.app510882.R.array.Audio77324_track_titles);
    intent.putExtra("com.mivorio.dev442089.app510882.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev442089.app510882.R.array.Audio77324_track_descriptions);
    intent.putExtra("com.mivorio.dev442089.app510882.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev442089.app510882.R.array.Audio77324_track_types);
    intent.putExtra("com.mivorio.dev442089.app510882.PlaylistManager.extra.FILENAME", "Audio77324_playlist.json");
    intent.putExtra("com.mivorio.dev442089.app510882.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // Progress stays up until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING
    // status, or until onStop hides it.
    showRefreshProgress();
  }

  /**
   * Shows the current playlist in the list and then runs a pending auto-play. The first call
   * creates the adapter, passing this screen three times along with the playlist and this screen's
   * row layout; later calls only swap the playlist.
   */
  private void refreshPlaylistView()
  {
    if (this.recyclerView == null)
      return;
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, com.mivorio.dev442089.app510882.R.layout.audio_list_row_audio77324));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(this.playlist);
    }
    // The saved scroll position is applied after each swap.
    restoreListPosition();
    if ((this.playlist != null) && (this.audioService != null))
    {
      // The launch track plays only when the service isActive, or isPaused on a playlist that does
      // not match. Either way autoPlayTrack is cleared: launch track 3 with a service that is not
      // active but paused on a matching list plays nothing and becomes -1.
      if (this.autoPlayTrack >= 0)
      {
        boolean matches = this.playlist.matches(this.audioService.getPlaylist());
        if ((this.audioService.isActive()) || ((this.audioService.isPaused()) && (!matches)))
          playTrack(this.autoPlayTrack);
        this.autoPlayTrack = -1;
      }
      else
      {
        // Without a launch track, only needsRefresh can start playback, at track 0 and under the
        // same service conditions.
        if (!this.needsRefresh)
          return;
        boolean matches = this.playlist.matches(this.audioService.getPlaylist());
        if ((this.audioService.isActive()) || ((this.audioService.isPaused()) && (!matches)))
          playTrack(0);
      }
      this.needsRefresh = false;
    }
  }

  /**
   * Preferences file shared by the shuffle and repeat modes under "PLAYLIST_MODE" and
   * "REPEAT_MODE".
   */
  private SharedPreferences getModePreferences()
  {
    return getSharedPreferences("com.mivorio.dev442089.app510882.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Returns the stored repeat mode. Because loadRepeatMode supplies OFF when the key is missing,
   * the playlist, service and OFF fallbacks below only matter when no preferences object is
   * returned at all.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeatMode = loadRepeatMode();
    if (repeatMode == null)
    {
      if (this.playlist != null)
        repeatMode = this.playlist.repeatMode;
      else if (this.audioService != null)
        repeatMode = this.audioService.getRepeatMode();
      else
        repeatMode = Playlist.RepeatMode.OFF;
    }
    return repeatMode;
  }

  /**
   * Same lookup order as getRepeatMode: the stored mode first, and only without preferences the
   * playlist, the service, then SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = loadShuffleMode();
    if (shuffleMode == null)
    {
      if (this.playlist != null)
        shuffleMode = this.playlist.shuffleMode;
      else if (this.audioService != null)
        shuffleMode = this.audioService.getShuffleMode();
      else
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  private Playlist.RepeatMode loadRepeatMode()
  {
    SharedPreferences preferences = getModePreferences();
    // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
    return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
  }

  private Playlist.ShuffleMode loadShuffleMode()
  {
    SharedPreferences preferences = getModePreferences();
    // valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode name.
    return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
  }

  private void restoreListPosition()
  {
    // getPreferences is private to this activity. The shuffle and repeat modes live in the shared
    // file from getModePreferences.
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null)
    {
      int index = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null)
        this.layoutManager.scrollToPosition(index);
    }
  }

  /**
   * Stores the first fully visible row under "listIndex" for restoreListPosition, together with
   * the playlist's play state and current track. It is called from onPause and before a refresh
   * rebuilds the list.
   */
  private void saveListPosition()
  {
    if (this.layoutManager != null)
    {
      int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      // No row is fully visible, for example in an empty list; position 0 is stored then.
      if (index == RecyclerView.NO_POSITION)
        index = 0;
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", index);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.currentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Clears the position display to progress 0 and "0:00". The seek bar is looked up again if
   * onStop dropped it.
   */
  private void resetSeekBar()
  {
    if (this.seekBar == null)
      this.seekBar = ((SeekBar)findViewById(com.mivorio.dev442089.app510882.R.id.seekbar));
    if (this.seekBar != null)
      this.seekBar.setProgress(0);
    setCurrentTimeText("0:00");
  }

  /**
   * The central test for whether the service is playing this screen's playlist: the controls, seek
   * bar, context menu and service broadcasts only act on playback when it holds.
   */
  private boolean isPlayingPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist()));
  }

  private boolean canWriteSettings()
  {
    // Below Android 6.0 the permission to write system settings is granted at install, so no
    // prompt is needed.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE
    // marks a device without calls, which hides the ringtone entry and blocks setting a ringtone.
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  private void stopBlinker()
  {
    if (this.blinker != null)
      this.blinker.stop();
  }

  private static boolean isExternalStorageMounted()
  {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Shows refresh progress by expanding the refresh item's action view. Before the menu exists,
   * the request is recorded in startProgressWhenReady and replayed by onCreateOptionsMenu.
   */
  private void showRefreshProgress()
  {
    if (this.refreshMenuItem != null)
    {
      MenuItemCompat.expandActionView(this.refreshMenuItem);
      this.startProgressWhenReady = false;
    }
    else
    {
      this.startProgressWhenReady = true;
    }
  }

  /**
   * Collapses the refresh action view and drops any deferred request, so a menu created later does
   * not show stale progress.
   */
  private void hideRefreshProgress()
  {
    if (this.refreshMenuItem != null)
      MenuItemCompat.collapseActionView(this.refreshMenuItem);
    this.startProgressWhenReady = false;
  }

  /**
   * Redraws the seek bar, times, title and play or pause buttons from the service. The seek bar is
   * looked up again each time; without it nothing is redrawn.
   */
  private void refreshPlayerUi()
  {
    this.seekBar = ((SeekBar)findViewById(com.mivorio.dev442089.app510882.R.id.seekbar));
    if (this.seekBar != null)
    {
      // Live values are shown only while the service holds this screen's playlist; otherwise the
      // controls drop to the idle no_track state below.
      if ((this.audioService != null) && (isPlayingPlaylist()))
      {
        this.seekBar.setEnabled(true);
        if (this.audioService.hasTrack())
        {
          this.seekBar.setMax(this.audioService.getDuration());
          // The service title replaces the current one only when nothing useful is shown yet: no
          // title view, no status text, or the no_track placeholder. A title set by a
          // NOW_PLAYING_TEXT broadcast is kept.
          if ((this.trackTitleView == null) || (this.statusText == null) || (this.statusText.equals(getString(com.mivorio.dev442089.app510882.R.string.no_track))))
            setTrackTitleText(this.audioService.getTrackTitle());
          int position = this.audioService.getPosition();
          if (position != -1)
          {
            this.seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else
          {
            this.seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int duration = this.audioService.getDuration();
          // A duration of -1 means the service does not know it; "0:00" is shown then.
          setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          // Starts the once-a-second progress loop while playing.
          if (this.audioService.isPlaying())
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
        }
        else
        {
          this.seekBar.setProgress(0);
        }
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            // fromUser filters out progress set by code, such as by progressUpdater, so only a
            // user drag seeks. The time text follows the drag even when the service is not on this
            // playlist.
            if ((fromUser) && (Audio77324.this.audioService != null))
            {
              if (Audio77324.this.isPlayingPlaylist())
                Audio77324.this.audioService.seekTo(progress);
              Audio77324.this.setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar)
          {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar bar)
          {
          }
        });
        updatePlayPauseButtons(this.audioService.isPlaying());
        return;
      }
      // Idle state: the seek bar is disabled at 0, both times read "0:00", the title shows
      // no_track, and the list is redrawn.
      this.seekBar.setEnabled(false);
      this.seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitleText(getString(com.mivorio.dev442089.app510882.R.string.no_track));
      resetBlink();
      RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
      if (adapter != null)
        adapter.notifyDataSetChanged();
    }
  }

  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev442089.app510882.Audio77324.PlaylistManager.action.SAVE", null, this, Audio77324_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev442089.app510882.PlaylistManager.extra.FILENAME", "Audio77324_playlist.json");
    Audio77324_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  private void updateModeIndicators()
  {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  private void resetBlink()
  {
    if ((this.blinker != null) && (this.currentTimeView != null))
    {
      this.blinker.start();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public final void onItemSelected(int position)
  {
    // A negative position means no row, so it is ignored.
    if (position < 0)
      return;
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Builds the context menu for one row. Each entry's item id is the row position and its group id
   * names the action, so onContextItemSelected can read both back. Entries appear only when the
   * position is valid for the playlist; the sound and share entries appear even if the item itself
   * is null.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(position)))
    {
      AudioItem item = this.playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, com.mivorio.dev442089.app510882.R.string.audio_context_menu_track_info);
        // Groups 11 to 19 offer what their handlers in onContextItemSelected can do for this item:
        // the cache actions for downloadable files, then the player actions.
        if ((item.isDownloadable()) && (!item.source.isStream()))
        {
          // Without a bound cache service, CacheItem.empty() decides which download entry shows,
          // and the reset progress entry is left out below.
          CacheItem cacheItem = this.cacheService != null ? this.cacheService.getCacheItem(item.url) : CacheItem.empty();
          if ((cacheItem.status == CacheItem.CacheStatus.QUEUED) || (cacheItem.status == CacheItem.CacheStatus.DOWNLOADING))
          {
            menu.add(13, position, 0, com.mivorio.dev442089.app510882.R.string.audio_context_menu_cancel_download);
          }
          else if (!cacheItem.complete)
          {
            menu.add(11, position, 0, com.mivorio.dev442089.app510882.R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, com.mivorio.dev442089.app510882.R.string.audio_context_menu_download);
          }
          else
          {
            menu.add(19, position, 0, com.mivorio.dev442089.app510882.R.string.audio_context_menu_delete_cached);
          }
          if (this.cacheService != null)
            menu.add(18, position, 0, com.mivorio.dev442089.app510882.R.string.audio_context_menu_reset_progress);
        }
        // A row counts as current when the service plays this playlist and canAct accepts the row.
        // Only such a row gets pause, resume or stop; other rows get plain play.
        boolean current = (isPlayingPlaylist()) && (this.playlist.canAct(position));
        if ((current) && (this.audioService.isPlaying()))
          menu.add(16, position, 0, com.mivorio.dev442089.app510882.R.string.audio_context_menu_pause);
        else if ((current) && (this.audioService.isPaused()))
          menu.add(15, position, 0, com.mivorio.dev442089.app510882.R.string.audio_context_menu_resume);
        else
          menu.add(14, position, 0, com.mivorio.dev442089.app510882.R.string.audio_context_menu_play);
        // Stop is offered for a current row that is playing or paused, next to pause or resume.
        if ((current) && ((this.audioService.isPlaying()) || (this.audioService.isPaused())))
          menu.add(17, position, 0, com.mivorio.dev442089.app510882.R.string.audio_context_menu_stop);
      }
      else
      {
        menu.setHeaderTitle(com.mivorio.dev442089.app510882.R.string.audio_context_menu_title);
      }
      // The ringtone entry needs a phone-capable device as judged by hasTelephony.
      if ((this.ringtoneMenuEnabled) && (hasTelephony()))
        menu.add(1, position, 0, com.mivorio.dev442089.app510882.R.string.audio_context_menu_ringtone);
      if (this.notificationMenuEnabled)
        menu.add(2, position, 0, com.mivorio.dev442089.app510882.R.string.audio_context_menu_notification_sound);
      if (this.alarmMenuEnabled)
        menu.add(3, position, 0, com.mivorio.dev442089.app510882.R.string.audio_context_menu_alarm_sound);
      if (this.shareMenuEnabled)
        menu.add(4, position, 0, com.mivorio.dev442089.app510882.R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(com.mivorio.dev442089.app510882.R.string.Audio77324_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(com.mivorio.dev442089.app510882.R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return activityHelper.isParentReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Request code 50 is the write-settings screen opened by requestWriteSettings. Its result code
   * is not relied on; the permission is checked again, and if granted the pending request
   * continues into the storage permission step of handleSetSoundRequest.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingRequestCode != -1) && (this.pendingPosition != -1))
          handleSetSoundRequest(this.pendingRequestCode, this.pendingPosition);
      }
      else
      {
        // The user came back without granting, so the pending request is dropped.
        this.pendingRequestCode = -1;
        this.pendingPosition = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Handles the control bar. Play, pause and stop need audioService and do nothing without it.
   * Previous and next drive the service when it plays this playlist and otherwise only move the
   * list's selection. Shuffle toggles and repeat cycles through its three modes, each with a
   * toast.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      if (id == com.mivorio.dev442089.app510882.R.id.play)
      {
        if (this.audioService != null)
        {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.startIndex = 0;
          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          // Plays the list's current track, or track 0 when there is no playlist.
          intent.putExtra("com.mivorio.dev442089.app510882.extra.TRACK_INDEX", this.playlist != null ? this.playlist.currentIndex() : 0);
          intent.putExtra("com.mivorio.dev442089.app510882.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == com.mivorio.dev442089.app510882.R.id.pause)
      {
        if (this.audioService != null)
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
      else if (id == com.mivorio.dev442089.app510882.R.id.stop)
      {
        if (this.audioService != null)
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      else if (id == com.mivorio.dev442089.app510882.R.id.prev)
      {
        if (isPlayingPlaylist())
        {
          startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
          return;
        }
        // No playback here: the list's current index moves and the rows are redrawn to show it.
        if (this.playlist != null)
        {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
          return;
        }
        Toast.makeText(this, com.mivorio.dev442089.app510882.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == com.mivorio.dev442089.app510882.R.id.next)
      {
        if (isPlayingPlaylist())
        {
          startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
          return;
        }
        if (this.playlist != null)
        {
          this.playlist.next(Playlist.AdvanceType.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
          return;
        }
        Toast.makeText(this, com.mivorio.dev442089.app510882.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == com.mivorio.dev442089.app510882.R.id.indicator_shuffle)
      {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the mode getShuffleMode returns.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.mivorio.dev442089.app510882.R.string.audio_shuffle_is_on));
          return;
        }
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.mivorio.dev442089.app510882.R.string.audio_shuffle_is_off));
      }
      else if (id == com.mivorio.dev442089.app510882.R.id.indicator_repeat)
      {
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode)
        {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.mivorio.dev442089.app510882.R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.mivorio.dev442089.app510882.R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.dev442089.app510882.R.string.repeat_is_off));
          break;
        default:
          break;
        }
      }
    }
  }

  /**
   * Runs the action of a row's context menu. The item id carries the row position and the group id
   * the action chosen in onCreateItemContextMenu; an id of -1 and unknown groups go to the
   * superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    int position = menuItem.getItemId();
    if (position == -1)
      return super.onContextItemSelected(menuItem);
    int groupId = menuItem.getGroupId();
    // Track info: the item is stored in pendingItem and progress dialog 3 is shown;
    // onPrepareDialog starts the fetch from pendingItem.
    if (groupId == 6)
    {
      if (this.playlist != null)
      {
        AudioItem item = this.playlist.getItem(position);
        if (item != null)
        {
          this.pendingItem = item;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId)
    {
    case 1:
      if (this.ringtoneMenuEnabled)
      {
        // Without the settings permission, the request first goes through requestWriteSettings.
        // Both paths keep the request code 1, 2 or 3 that onRequestPermissionsResult maps back.
        if (canWriteSettings())
          handleSetSoundRequest(1, position);
        else
          requestWriteSettings(1, position);
      }
      break;
    case 2:
      if (this.notificationMenuEnabled)
      {
        if (canWriteSettings())
          handleSetSoundRequest(2, position);
        else
          requestWriteSettings(2, position);
      }
      break;
    case 3:
      if (this.alarmMenuEnabled)
      {
        if (canWriteSettings())
          handleSetSoundRequest(3, position);
        else
          requestWriteSettings(3, position);
      }
      break;
    case 4:
      if (this.shareMenuEnabled)
      {
        Intent intent = null;
        if (this.playlist != null)
        {
          AudioItem item = this.playlist.getItem(position);
          if (item != null)
          {
            String text = buildShareText(item);
            // An item with neither title nor URL gives empty text, so the app title is shared
            // instead.
            String shareText = text.length() == 0 ? getString(com.mivorio.dev442089.app510882.R.string.listening_to, AppResources.getAppTitle(this, this.appIcon)) : text;
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
          }
          else
          {
            Toast.makeText(this, com.mivorio.dev442089.app510882.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, com.mivorio.dev442089.app510882.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (intent != null)
          startActivity(intent);
      }
      break;
    // Download and play: the download is started with a PendingIntent that plays this track,
    // handed over as the auto-play action.
    case 11:
      if (this.playlist != null)
      {
        AudioItem item = this.playlist.getItem(position);
        if ((item != null) && (item.isDownloadable()) && (!item.source.isStream()))
        {
          // Each PendingIntent gets a fresh request code from RequestCodes.next, so it is not
          // matched to an earlier PendingIntent with an equal intent.
          int requestCode = RequestCodes.next();
          Playlist currentPlaylist = this.playlist;
          String title = item.title;
          Intent playIntent = new Intent("com.mivorio.dev442089.app510882.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.mivorio.dev442089.app510882.extra.TRACK_INDEX", position);
          playIntent.putExtra("com.mivorio.dev442089.app510882.extra.PLAYER_TYPE", 0);
          if (currentPlaylist != null)
            playIntent.putExtra("com.mivorio.dev442089.app510882.extra.PLAYLIST_ID", currentPlaylist.id);
          playIntent.putExtra("com.mivorio.dev442089.app510882.extra.PLAYLIST_MANAGER_PREFIX", Audio77324_PlaylistManager.getActionPrefix());
          if ((title != null) && (!title.isEmpty()))
            playIntent.putExtra("com.mivorio.dev442089.app510882.extra.TITLE", title);
          // The play intent also carries a PendingIntent that loads the playlist file, plus the
          // playlist id and the manager's action prefix.
          Intent loadIntent = Audio77324_PlaylistManager.createLoadIntent(this, "Audio77324_playlist.json");
          playIntent.putExtra("com.mivorio.dev442089.app510882.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
          PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
          if (pendingPlay != null)
          {
            // A bound cache service is called directly; otherwise the same request goes out as a
            // DOWNLOAD intent with the play intent attached.
            if (this.cacheService != null)
            {
              this.cacheService.download(item.url, false, true, pendingPlay);
            }
            else
            {
              Intent downloadIntent = new Intent("com.mivorio.dev442089.app510882.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev442089.app510882.extra.FROM_URI", item.url);
              downloadIntent.putExtra("com.mivorio.dev442089.app510882.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.mivorio.dev442089.app510882.extra.AUTOPLAY_INTENT", pendingPlay);
              startService(downloadIntent);
            }
            getEventName();
            getActivityTitleForAnalytics();
          }
          else
          {
            Toast.makeText(this, com.mivorio.dev442089.app510882.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
      break;
    // Download only: the download is queued on the bound cache service, or sent as a DOWNLOAD
    // intent with AUTOPLAY false.
    case 12:
      if (this.playlist != null)
      {
        AudioItem item = this.playlist.getItem(position);
        if ((item != null) && (item.isDownloadable()) && (!item.source.isStream()))
        {
          if (this.cacheService == null)
          {
            Intent downloadIntent = new Intent("com.mivorio.dev442089.app510882.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.mivorio.dev442089.app510882.extra.FROM_URI", item.url);
            downloadIntent.putExtra("com.mivorio.dev442089.app510882.extra.AUTOPLAY", false);
            startService(downloadIntent);
          }
          else
          {
            this.cacheService.queueDownload(item.url);
          }
        }
      }
      break;
    // Cancelling needs a bound cache service; without one, this choice does nothing.
    case 13:
      if ((this.playlist != null) && (this.cacheService != null))
      {
        AudioItem item = this.playlist.getItem(position);
        if (item != null)
          this.cacheService.cancelDownload(item.url);
      }
      break;
    // Play and resume both go through playTrack.
    case 14:
    case 15:
      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
      break;
    // Pause and stop recheck the conditions used when the menu was built, since playback may have
    // changed while the menu was open.
    case 16:
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.canAct(position)))
      {
        this.audioService.startIndex = 0;
        this.audioService.setAutoStart(false);
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
      break;
    case 17:
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.canAct(position)))
      {
        this.audioService.startIndex = 0;
        this.audioService.setAutoStart(false);
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      break;
    // Reset progress: the stored progress for the row's URL is set to 0 in the cache service, and
    // if the row is the playing track the player also seeks to 0. The whole case needs
    // audioService.
    case 18:
      if ((this.audioService != null) && (this.playlist != null))
      {
        boolean changed = false;
        if ((this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.canAct(position)))
        {
          this.audioService.startIndex = 0;
          this.audioService.setAutoStart(false);
          this.audioService.seekTo(0);
          if (this.cacheService != null)
            this.cacheService.setItemProgress(this.playlist.urlAt(position), 0);
          changed = true;
        }
        else if (this.cacheService != null)
        {
          this.cacheService.setItemProgress(this.playlist.urlAt(position), 0);
          changed = true;
        }
        if (changed)
        {
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
      break;
    // Deletes the cached file, through the bound cache service or through a DELETE intent.
    case 19:
      if (this.playlist != null)
      {
        AudioItem item = this.playlist.getItem(position);
        if (item != null)
        {
          if (this.cacheService == null)
          {
            Intent deleteIntent = new Intent("com.mivorio.dev442089.app510882.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.mivorio.dev442089.app510882.extra.FROM_URI", item.url);
            startService(deleteIntent);
          }
          else
          {
            this.cacheService.deleteCached(item.url);
          }
        }
      }
      break;
    default:
      return super.onContextItemSelected(menuItem);
    }
    return true;
  }

  /**
   * Sets up the screen in a fixed order: controls and list first, then saved state, then the
   * playlist, since refreshPlaylistView and setTrackTitleText need the views found above. The
   * playlist is either built right away from resources or requested from
   * Audio77324_PlaylistManager when it is stored. Colours are applied last with -1, so theme
   * colours are used until the toolbar swatch arrives.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(com.mivorio.dev442089.app510882.R.string.Audio77324_activity_title);
    // The controls come from a ViewStub; if inflating yields nothing, the stub is hidden.
    ViewStub stub = (ViewStub)findViewById(com.mivorio.dev442089.app510882.R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(com.mivorio.dev442089.app510882.R.layout.music_controls);
      // The inflated controls keep the id from their own layout.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null)
        stub.setVisibility(View.GONE);
    }
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(com.mivorio.dev442089.app510882.R.id.play));
    if (this.playButton != null)
      this.playButton.setOnClickListener(this);
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(com.mivorio.dev442089.app510882.R.id.pause));
    if (this.pauseButton != null)
      this.pauseButton.setOnClickListener(this);
    ImageButton prevButton = (ImageButton)findViewById(com.mivorio.dev442089.app510882.R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);
    ImageButton nextButton = (ImageButton)findViewById(com.mivorio.dev442089.app510882.R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);
    ImageButton shuffleButton = (ImageButton)findViewById(com.mivorio.dev442089.app510882.R.id.indicator_shuffle);
    if (shuffleButton != null)
      shuffleButton.setOnClickListener(this);
    ImageButton repeatButton = (ImageButton)findViewById(com.mivorio.dev442089.app510882.R.id.indicator_repeat);
    if (repeatButton != null)
      repeatButton.setOnClickListener(this);
    this.recyclerView = ((RecyclerView)findViewById(com.mivorio.dev442089.app510882.R.id.recycler));
    // setHasFixedSize lets the list skip re-measuring itself when the adapter's contents change.
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    // Looked up once per instance; -1 marks a value not yet fetched.
    if (this.appIcon == -1)
      this.appIcon = AppResources.getAppIcon(this);
    boolean trackInfoPending;
    // trackInfoPending ends up true when dialog 2 was showing or a fetch was in progress at the
    // time of saving.
    if (savedInstanceState != null)
    {
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = trackInfoPending;
      this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
      this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (this.pendingItem != null)
        trackInfoPending = true;
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null)
        setTrackTitleText(this.statusText);
      this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      trackInfoPending = false;
    }
    Intent intent = getIntent();
    // A recreated screen keeps the launch intent, whose track was played already.
    if ((intent != null) && (savedInstanceState == null))
    {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    // No refresh is pending at creation; only a launch track may start playback.
    this.needsRefresh = false;
    // When the manager is already loading or expanding, no new request is started; its broadcast
    // will deliver the playlist.
    if (!Audio77324_PlaylistManager.isLoadingOrExpanding(this))
    {
      // A stored playlist is loaded through the manager, and the refresh action is kept in the
      // menu.
      this.playlistExpandable = Playlist.isStored(this, com.mivorio.dev442089.app510882.R.array.Audio77324_track_types, com.mivorio.dev442089.app510882.R.array.Audio77324_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        // A maximum age of 0 is passed while the track info dialog was showing or a fetch for it
        // was pending.
        loadPlaylist((!this.showingTrackInfo) && (!trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0L);
      }
      else
      {
        // A playlist that is not stored is built here from the four resource arrays and shown at
        // once, with no broadcast round trip.
        Playlist.Expander expander = new Playlist.Expander(this);
        expander.fileKey = "Audio77324/playlist_3";
        Playlist.Expander loaded = expander.fromResources(this, com.mivorio.dev442089.app510882.R.array.Audio77324_track_files, com.mivorio.dev442089.app510882.R.array.Audio77324_track_titles, com.mivorio.dev442089.app510882.R.array.Audio77324_track_descriptions, com.mivorio.dev442089.app510882.R.array.Audio77324_track_types);
        loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
        loaded.shuffleMode = getShuffleMode();
        loaded.repeatMode = getRepeatMode();
        loaded.id = getClass().getName();
        this.playlist = loaded.build();
        refreshPlaylistView();
      }
    }
    else
    {
      // After recreation the saved flags already hold these values, so they are computed only on a
      // fresh launch.
      if (savedInstanceState == null)
      {
        this.playlistExpandable = Playlist.isStored(this, com.mivorio.dev442089.app510882.R.array.Audio77324_track_types, com.mivorio.dev442089.app510882.R.array.Audio77324_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }
      // A running expansion shows the refresh progress; showRefreshProgress defers it if the menu
      // does not exist yet.
      if (Audio77324_PlaylistManager.isExpanding(this))
        showRefreshProgress();
    }
    // The volume keys adjust media volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadBanner(this, (LinearLayout)findViewById(com.mivorio.dev442089.app510882.R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      this.displayRotation = display.getRotation();
    // -1 makes applyColors use theme colours; onToolbarSwatchReady applies them again later with
    // the swatch colours.
    applyColors(-1);
  }

  /**
   * Builds the two managed dialogs: 2 shows track details and 3 is an indeterminate progress
   * dialog shown while they are fetched. Other ids go to the superclass.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
    case 2:
      // Kept in trackInfoView so refreshTrackInfoViews and onSaveInstanceState can reach the
      // dialog's views.
      this.trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev442089.app510882.R.layout.audio_track_info, null);
      dialog = new AlertDialog.Builder(this).setTitle(com.mivorio.dev442089.app510882.R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialogInterface, int which)
        {
          // Closing by OK or by cancel clears showingTrackInfo, so a later recreation does not
          // treat the dialog as open.
          Audio77324.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          Audio77324.this.showingTrackInfo = false;
        }
      }).create();
      break;
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(com.mivorio.dev442089.app510882.R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          // Cancelling interrupts the running fetch and clears pendingItem, so a state save no
          // longer records it; removeDialog drops the managed dialog.
          if (Audio77324.this.infoTask != null)
          {
            Audio77324.this.infoTask.cancel(true);
            Audio77324.this.infoTask = null;
            Audio77324.this.pendingItem = null;
            Audio77324.this.removeDialog(3);
          }
        }
      });
      break;
    default:
      dialog = super.onCreateDialog(id);
      break;
    }
    return dialog;
  }

  /**
   * Inflates the options menu, keeps or removes the share and refresh entries by their flags, and
   * stores the refresh item for showRefreshProgress.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(com.mivorio.dev442089.app510882.R.menu.audio_list_options_menu, menu);
    if (this.shareActionEnabled)
    {
      MenuItem shareItem = menu.findItem(com.mivorio.dev442089.app510882.R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(com.mivorio.dev442089.app510882.R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(com.mivorio.dev442089.app510882.R.id.share);
    }
    if (this.needRefreshAction)
    {
      this.refreshMenuItem = menu.findItem(com.mivorio.dev442089.app510882.R.id.refresh);
      // A progress request made before this point is replayed now that the item exists.
      if (this.startProgressWhenReady)
        showRefreshProgress();
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(com.mivorio.dev442089.app510882.R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.loadBanner(this, (LinearLayout)findViewById(com.mivorio.dev442089.app510882.R.id.contentAdLayout));
  }

  /**
   * Stops any running fetch and drops the pending item and the service reference.
   */
  @Override
  public void onDestroy()
  {
    if (this.infoTask != null)
    {
      this.infoTask.cancel(true);
      this.infoTask = null;
    }
    this.pendingItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  /**
   * Handles the options menu. Unhandled entries, and the shuffle entries after they apply, go on
   * to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    boolean handled;
    switch (menuItem.getItemId())
    {
    // This entry only shows the no_current_track toast.
    case com.mivorio.dev442089.app510882.R.id.goto_current_track:
      Toast.makeText(this, com.mivorio.dev442089.app510882.R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    // The list position is saved before the expansion, so refreshPlaylistView can restore it when
    // PLAYLIST_EXPANDED brings the new list.
    case com.mivorio.dev442089.app510882.R.id.refresh:
      saveListPosition();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    // The repeat entries need a playlist; without one they fall through to the superclass.
    case com.mivorio.dev442089.app510882.R.id.repeat_mode_all:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case com.mivorio.dev442089.app510882.R.id.repeat_mode_off:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case com.mivorio.dev442089.app510882.R.id.repeat_mode_single:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    // Shares what plays now: with a service track, "listening_to" with its title followed by its
    // URL; otherwise the playlist's current item through buildShareText; with neither, the app
    // title. A title equal to no_track is not shared.
    case com.mivorio.dev442089.app510882.R.id.share:
      String text = "";
      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        String trackTitle = this.audioService.getTrackTitle();
        if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(com.mivorio.dev442089.app510882.R.string.no_track))))
          text = getString(com.mivorio.dev442089.app510882.R.string.listening_to, trackTitle);
        AudioItem currentItem = this.audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.hasUrl()))
        {
          if (text.length() > 0)
            text = text + " ";
          text = text + currentItem.url;
        }
      }
      else if ((this.playlist != null) && (this.playlist.currentIndex() != -1))
      {
        text = buildShareText(this.playlist.currentItem());
      }
      String shareText = text.length() == 0 ? getString(com.mivorio.dev442089.app510882.R.string.listening_to, AppResources.getAppTitle(this, this.appIcon)) : text;
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, shareText);
      startActivity(intent);
      handled = true;
      break;
    case com.mivorio.dev442089.app510882.R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case com.mivorio.dev442089.app510882.R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case com.mivorio.dev442089.app510882.R.id.stop:
      if (this.audioService != null)
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      handled = true;
      break;
    default:
      handled = false;
      break;
    }
    return handled || super.onOptionsItemSelected(menuItem);
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // Saved on every pause, so the list position survives even if the process is ended later.
    saveListPosition();
    this.retainingInstance = false;
  }

  /** Puts the track-info fields into the views of dialog 2, which onPrepareDialog does too. */
  void refreshTrackInfoViews()
  {
    {
      // A section with an empty value is hidden together with its heading and divider.
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView titleView = (TextView)this.trackInfoView.findViewById(com.mivorio.dev442089.app510882.R.id.title_text);
        if (titleView != null)
          titleView.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(com.mivorio.dev442089.app510882.R.string.track_has_no_title));
        View artistHeading = this.trackInfoView.findViewById(com.mivorio.dev442089.app510882.R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(com.mivorio.dev442089.app510882.R.id.artist_line);
        TextView artistText = (TextView)this.trackInfoView.findViewById(com.mivorio.dev442089.app510882.R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistText != null)
            artistText.setVisibility(View.GONE);
        }
        View albumHeading = this.trackInfoView.findViewById(com.mivorio.dev442089.app510882.R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(com.mivorio.dev442089.app510882.R.id.album_line);
        TextView albumText = (TextView)this.trackInfoView.findViewById(com.mivorio.dev442089.app510882.R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (albumText != null)
            albumText.setVisibility(View.GONE);
        }
        View yearHeading = this.trackInfoView.findViewById(com.mivorio.dev442089.app510882.R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(com.mivorio.dev442089.app510882.R.id.year_line);
        TextView yearText = (TextView)this.trackInfoView.findViewById(com.mivorio.dev442089.app510882.R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (yearText != null)
            yearText.setVisibility(View.GONE);
        }
        View shoutcastHeading = this.trackInfoView.findViewById(com.mivorio.dev442089.app510882.R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(com.mivorio.dev442089.app510882.R.id.shoutcast_line);
        TextView shoutcastText = (TextView)this.trackInfoView.findViewById(com.mivorio.dev442089.app510882.R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null)
            shoutcastText.setVisibility(View.GONE);
        }
        View descriptionHeading = this.trackInfoView.findViewById(com.mivorio.dev442089.app510882.R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(com.mivorio.dev442089.app510882.R.id.description_line);
        TextView descriptionText = (TextView)this.trackInfoView.findViewById(com.mivorio.dev442089.app510882.R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(com.mivorio.dev442089.app510882.R.id.scrollview);
            if (scrollView != null)
            {
              // The scroll is posted so it runs after the view has laid out the new text;
              // scrolling earlier could be limited by the old content height.
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, Audio77324.this.trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null)
            descriptionText.setVisibility(View.GONE);
        }
      }
    }
  }

  /**
   * Fills dialog 2 from the stored fields or, for dialog 3, starts the fetch for pendingItem. The
   * kind of fetch depends on the item: live details for a stream, tags from an asset file, or tags
   * read from the item's URL.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
      refreshTrackInfoViews();
    else if (id == 3)
    {
      final AudioItem item = this.pendingItem;
      if (item != null)
      {
        // Stream items are fetched with Fetcher, which reports to an Audio77324LoadCallback for
        // this item.
        if (item.source.isStream())
        {
          // A stream whose URL matches lastBadUrl skips the fetch, and the dialog opens with
          // empty stream details.
          if (isNewUrl(item.url))
          {
            this.pendingItem = item;
            Fetcher fetcher = new Fetcher(new Audio77324LoadCallback(this, item));
            this.infoTask = fetcher;
            fetcher.execute(new String[] { item.url });
            return;
          }
          showTrackInfo(item, FetchResult.empty());
          return;
        }
        this.pendingItem = item;
        // Shared by the asset and URL fetches: it clears the fetch state at once, then on the UI
        // thread closes dialog 3, fills the fields and shows dialog 2.
        TrackInfoListener listener = new TrackInfoListener()
        {
          @Override
          public void onTrackInfo(TrackInfo trackInfo)
          {
            final String title = trackInfo.title, album = trackInfo.album, artist = trackInfo.artist, year = trackInfo.year;
            Audio77324.this.infoTask = null;
            Audio77324.this.pendingItem = null;
            if (Audio77324.this.handler != null)
            {
              Audio77324.this.handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  Audio77324.this.removeDialog(3);
                  // An empty or missing tag title falls back to the item's own title.
                  Audio77324.this.trackInfoTitle = (title != null) && (title.length() > 0) ? title : item.title;
                  Audio77324.this.trackInfoAlbum = album;
                  Audio77324.this.trackInfoArtist = artist;
                  Audio77324.this.trackInfoYear = year;
                  Audio77324.this.trackInfoShoutcast = "";
                  Audio77324.this.trackInfoDescription = item.description;
                  Audio77324.this.trackInfoScrollY = 0;
                  Audio77324.this.showingTrackInfo = true;
                  Audio77324.this.showDialog(2);
                }
              });
            }
          }
        };
        // Asset items are read from the app's assets through an asset file descriptor.
        if (item.isAsset())
        {
          AssetInfoTask assetTask = new AssetInfoTask(listener);
          this.infoTask = assetTask;
          try
          {
            String url = item.url;
            // The playlist is still loading when the dialog comes back with a recreated screen.
            String folder = this.playlist != null ? this.playlist.folder : null;
            // Folder "sounds" and url "a.mp3" give "sounds/a.mp3"; a null or empty folder leaves
            // url as it is.
            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + url : url;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException e)
          {
            // A missing asset ends the fetch state and posts an Audio77324ErrorRunnable to the UI
            // thread.
            e.printStackTrace();
            this.infoTask = null;
            this.pendingItem = null;
            if (this.handler != null)
              this.handler.post(new Audio77324ErrorRunnable(this));
            return;
          }
        }
        // Other items are read from their URL.
        StreamInfoTask streamTask = new StreamInfoTask(listener);
        this.infoTask = streamTask;
        streamTask.execute(new String[] { item.url });
        return;
      }
      // Without a pending item there is nothing to fetch, so dialog 3 is removed on the next turn
      // of the message loop.
      if (this.handler != null)
      {
        this.handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            Audio77324.this.removeDialog(3);
          }
        });
      }
    }
  }

  /**
   * Checks the submenu entries that match the current shuffle and repeat modes, as read through
   * getShuffleMode and getRepeatMode.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(com.mivorio.dev442089.app510882.R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? com.mivorio.dev442089.app510882.R.id.shuffle_mode_off : com.mivorio.dev442089.app510882.R.id.shuffle_mode_on);
        if (checkedItem != null)
          checkedItem.setChecked(true);
      }
    }
    MenuItem repeatItem = menu.findItem(com.mivorio.dev442089.app510882.R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // repeat_mode_off is the default, so OFF and any value not listed below check the off
        // entry.
        int checkedId = com.mivorio.dev442089.app510882.R.id.repeat_mode_off;
        switch (repeatMode)
        {
        case ONE_TRACK:
          checkedId = com.mivorio.dev442089.app510882.R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          checkedId = com.mivorio.dev442089.app510882.R.id.repeat_mode_all;
          break;
        default:
          break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null)
          checkedItem.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Result of the storage prompt from handleSetSoundRequest. Codes 1, 2 and 3 mean ringtone,
   * notification and alarm; a grant runs setAsSound with the saved position, while a denial or an
   * empty result array does nothing.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setAsSound(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setAsSound(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setAsSound(this.pendingPosition, RingtoneManager.TYPE_ALARM);
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    // The pending request is cleared on every result, including ones passed to the superclass.
    this.pendingRequestCode = -1;
    this.pendingPosition = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only stored playlists are refreshed. An EXPANDED status runs the expansion again; a SAVED
    // one reloads the file with a 24 h maximum age.
    if (this.playlistExpandable)
    {
      AdHelper.resume();
      PlaylistStatus status = Audio77324_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED)
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the dialog and title state under the keys that onCreate reads back.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Only a fetch in progress stores its item, so onCreate can tell it apart from a finished one.
    if (this.pendingItem != null)
      outState.putParcelable("GettingTrackInfo", this.pendingItem);
    outState.putString("LastBad7Html", this.lastBadUrl);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is read from the view only while dialog 2 is open; otherwise no key is
    // written and onCreate falls back to 0.
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(com.mivorio.dev442089.app510882.R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  /**
   * Binds the player and cache services, registers the three local receivers and redraws the
   * controls. Each receiver is registered only when its field is null, matching onStop, which
   * unregisters and clears it.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    // Binding is skipped while bound or while a bind is under way.
    if ((!this.serviceBound) && (!this.serviceBinding))
    {
      this.serviceBinding = true;
      // The START action and PLAYER_TYPE 0 go with the bind intent; the connection is reported to
      // playerConnection.
      Intent intent = new Intent("com.mivorio.dev442089.app510882.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev442089.app510882.extra.PLAYER_TYPE", 0);
      bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is bound on every start, matching the unconditional unbind in onStop.
    bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
    if (this.audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev442089.app510882.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev442089.app510882.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev442089.app510882.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev442089.app510882.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev442089.app510882.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null)
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
      filter.addAction(SetRingtoneService.ACTION_ERROR);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null)
        this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev442089.app510882.Audio77324.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev442089.app510882.Audio77324.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev442089.app510882.Audio77324.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev442089.app510882.Audio77324.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev442089.app510882.Audio77324.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null)
        this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
    }
    // Redraws at once with whatever service reference is held; playerConnection redraws again when
    // a bind completes.
    refreshPlayerUi();
  }

  /**
   * Undoes onStart: it saves, cancels the cache sync, unbinds both services, unregisters the
   * receivers and drops cached views.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    // A stored playlist is saved unless the manager is already saving or expanding.
    if ((this.playlistExpandable) && (!Audio77324_PlaylistManager.isSavingOrExpanding(this)))
      savePlaylist();
    if (this.cacheTask != null)
    {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }
    // The player is unbound only when a bind was made or requested.
    if ((this.serviceBound) || (this.serviceBinding))
    {
      unbindService(this.playerConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }
    unbindService(this.cacheConnection);
    this.cacheConnected = false;
    this.cacheService = null;
    if (this.audioServiceReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    // The cached title and seek bar views are dropped, so the next start looks them up again.
    this.trackTitleView = null;
    this.seekBar = null;
    hideRefreshProgress();
  }

  /**
   * Receives the toolbar colours: a background other than -1 paints the controls bar, and the
   * foreground goes to applyColors, where -1 means theme colours.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
  {
    if (backgroundColor != -1)
    {
      this.toolbarColor = backgroundColor;
      LinearLayout layout = (LinearLayout)findViewById(com.mivorio.dev442089.app510882.R.id.music_controls);
      if (layout != null)
        layout.setBackgroundColor(this.toolbarColor);
    }
    applyColors(foregroundColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(com.mivorio.dev442089.app510882.R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!SetRingtoneService.ACTION_RINGTONE_SET.equals(action))
        SetRingtoneService.ACTION_ERROR.equals(action);
    }
  }

  /**
   * Takes in playlists sent by Audio77324_PlaylistManager. LOADED and EXPANDED put the new
   * playlist in place with the stored shuffle and repeat modes and hand it to the service;
   * NOT_LOADED falls back to expanding from resources; an ERROR with ERROR_EXPANDING status ends
   * the refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean updateService = true;
      if ("com.mivorio.dev442089.app510882.Audio77324.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Decided before this.playlist is replaced: the service gets the new list only when it has
        // none or holds one matching the old list, so a service on another playlist keeps it.
        if ((Audio77324.this.audioService == null) || ((Audio77324.this.audioService.getPlaylist() != null) && (!Audio77324.this.audioService.getPlaylist().matches(Audio77324.this.playlist))))
          updateService = false;
        Playlist.RepeatMode repeatMode = Audio77324.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio77324.this.getShuffleMode();
        Playlist loadedPlaylist = Audio77324_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          Audio77324.this.playlist = loadedPlaylist;
          // The stored modes override whatever modes the loaded file carried.
          Audio77324.this.playlist.repeatMode = repeatMode;
          Audio77324.this.playlist.shuffleMode = shuffleMode;
          Audio77324.this.syncServicePlaylist(Audio77324.this.playlist);
          Audio77324.this.refreshPlaylistView();
          Audio77324.this.updateModeIndicators();
          // The loaded playlist is written back at once through savePlaylist.
          Audio77324.this.savePlaylist();
          if (updateService)
          {
            Audio77324.this.audioService.setPlaylist(Audio77324.this.playlist);
            Audio77324.this.audioService.startIndex = 0;
          }
          Audio77324.this.refreshPlayerUi();
          // Same paused-state handling as in onServiceConnected.
          if ((Audio77324.this.audioService != null) && (Audio77324.this.isPlayingPlaylist()) && (Audio77324.this.audioService.getState() == AudioService.PlayerState.Paused))
            Audio77324.this.stopBlinker();
        }
        return;
      }
      if ("com.mivorio.dev442089.app510882.Audio77324.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No stored file could be loaded, so the playlist is rebuilt from resources; the manager
        // answers with PLAYLIST_EXPANDED or an ERROR broadcast.
        Audio77324.this.expandPlaylist();
        return;
      }
      if ("com.mivorio.dev442089.app510882.Audio77324.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((Audio77324.this.audioService == null) || ((Audio77324.this.audioService.getPlaylist() != null) && (!Audio77324.this.audioService.getPlaylist().matches(Audio77324.this.playlist))))
          updateService = false;
        Playlist.RepeatMode repeatMode = Audio77324.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio77324.this.getShuffleMode();
        Playlist expandedPlaylist = Audio77324_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          Audio77324.this.playlist = expandedPlaylist;
          Audio77324.this.playlist.repeatMode = repeatMode;
          Audio77324.this.playlist.shuffleMode = shuffleMode;
          Audio77324.this.syncServicePlaylist(Audio77324.this.playlist);
          Audio77324.this.refreshPlaylistView();
          Audio77324.this.updateModeIndicators();
          if (updateService)
          {
            Audio77324.this.audioService.setPlaylist(Audio77324.this.playlist);
            Audio77324.this.audioService.startIndex = 0;
          }
        }
        // The progress is hidden even when the manager had no playlist to hand over.
        Audio77324.this.hideRefreshProgress();
        return;
      }
      if ((!"com.mivorio.dev442089.app510882.Audio77324.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.mivorio.dev442089.app510882.Audio77324.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        // Only an ERROR_EXPANDING status hides the progress; other error statuses are ignored
        // here.
        String status = intent.getStringExtra("com.mivorio.dev442089.app510882.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          switch (PlaylistStatus.valueOf(status))
          {
          case ERROR_EXPANDING:
            Audio77324.this.hideRefreshProgress();
            break;
          default:
            break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Mirrors broadcasts from the player service in the controls. Every broadcast is ignored unless
   * the service plays this screen's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!Audio77324.this.isPlayingPlaylist())
        return;
      if ("com.mivorio.dev442089.app510882.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.mivorio.dev442089.app510882.extra.STATE");
        intent.getIntExtra("com.mivorio.dev442089.app510882.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlayerState.valueOf(state))
        {
        // Preparing: the new title is shown, pause is offered, the blinker restarts and the
        // position goes to 0.
        case Preparing:
          if (Audio77324.this.audioService != null)
            Audio77324.this.setTrackTitleText(Audio77324.this.audioService.getTrackTitle());
          Audio77324.this.updatePlayPauseButtons(true);
          Audio77324.this.resetBlink();
          if (Audio77324.this.seekBar != null)
            Audio77324.this.seekBar.setProgress(0);
          Audio77324.this.setCurrentTimeText("0:00");
          break;
        // Stopped: position and buttons are reset, and the title is blanked unless it already
        // shows no_track.
        case Stopped:
          Audio77324.this.resetSeekBar();
          Audio77324.this.updatePlayPauseButtons(false);
          Audio77324.this.resetBlink();
          if ((Audio77324.this.statusText != null) && (!Audio77324.this.statusText.equals(Audio77324.this.getString(com.mivorio.dev442089.app510882.R.string.no_track))))
            Audio77324.this.setTrackTitleText("");
          break;
        // Playing: a full refresh, which also posts the progress loop while playing.
        case Playing:
          Audio77324.this.refreshPlayerUi();
          Audio77324.this.updatePlayPauseButtons(true);
          Audio77324.this.resetBlink();
          break;
        // Paused: play is offered and the blinker stops.
        case Paused:
          Audio77324.this.updatePlayPauseButtons(false);
          Audio77324.this.stopBlinker();
          break;
        default:
          break;
        }
        // Rows are redrawn after each state change.
        RecyclerView.Adapter adapter = Audio77324.this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      if ("com.mivorio.dev442089.app510882.broadcast.POSITION_CHANGED".equals(action))
      {
        if (Audio77324.this.seekBar != null)
        {
          // A missing SEEK_POSITION extra moves the bar to 0.
          int position = intent.getIntExtra("com.mivorio.dev442089.app510882.extra.SEEK_POSITION", 0);
          Audio77324.this.seekBar.setProgress(position);
          Audio77324.this.setCurrentTimeText(TimeFormatter.format(position));
        }
        return;
      }
      if ("com.mivorio.dev442089.app510882.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.mivorio.dev442089.app510882.extra.NOW_PLAYING_TEXT");
        // An empty text becomes no_track. A non-empty text while the service is stopped is
        // blanked, unless no_track is already shown.
        if ((text != null) && (text.length() != 0))
        {
          if ((Audio77324.this.audioService != null) && (Audio77324.this.audioService.getState() == AudioService.PlayerState.Stopped) && (Audio77324.this.statusText != null) && (!Audio77324.this.statusText.equals(Audio77324.this.getString(com.mivorio.dev442089.app510882.R.string.no_track))))
            text = "";
        }
        else
        {
          text = Audio77324.this.getString(com.mivorio.dev442089.app510882.R.string.no_track);
        }
        Audio77324.this.setTrackTitleText(text);
        return;
      }
      if ((!"com.mivorio.dev442089.app510882.broadcast.TRACK_CHANGED".equals(action)) && ("com.mivorio.dev442089.app510882.broadcast.ERROR".equals(action)))
      {
        // A missing message leaves the title unchanged.
        String message = intent.getStringExtra("com.mivorio.dev442089.app510882.extra.ERROR_MESSAGE");
        if (message != null)
          Audio77324.this.setTrackTitleText(message);
      }
    }
  }

  // Brings the cache state of each playlist item in line with the cached files and the player state
  final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
  {
    /**
     * Screen that owns the task; it is set before execute and read for the playlist and both
     * services.
     */
    Audio77324 owner;

    /**
     * Runs off the UI thread and returns whether any cache state changed. With a player service it
     * also updates the play-state marks; without one it only checks files.
     */
    @Override
    protected final Boolean doInBackground(Object... params)
    {
      Playlist playlist = this.owner.playlist;
      boolean changed = false;
      if ((playlist != null) && (this.owner.cacheService != null))
      {
        // With caching disallowed, every complete item is treated as missing its file and loses
        // the complete flag.
        boolean cacheAllowed = ConnectivityUtils.isCacheAllowed();
        boolean wifi = ConnectivityUtils.isWifi();
        if (this.owner.audioService != null)
        {
          boolean playingThisPlaylist = this.owner.playlist.matches(this.owner.audioService.getPlaylist());
          // isCurrent is only used together with playingThisPlaylist, so the empty item given for
          // another playlist cannot mark a row as current.
          AudioItem currentItem = playingThisPlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
          int size = this.owner.playlist.size();
          for (int i = 0; (i < size) && (!isCancelled()); i++)
          {
            AudioItem item = this.owner.playlist.getItem(i);
            if (item != null)
            {
              String url = item.url;
              boolean isCurrent = item.isSameAs(currentItem);
              if (this.owner.cacheService.hasItem(url))
              {
                CacheItem cacheItem = this.owner.cacheService.getCacheItem(url);
                // A complete item keeps its flag only while caching is allowed and its file
                // exists.
                if (cacheItem.complete)
                {
                  if (!((cacheAllowed) && (this.owner.cachedFileExists(cacheItem.fileName))))
                  {
                    this.owner.cacheService.setItemComplete(url, false);
                    changed = true;
                  }
                }
                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                {
                  // A finished download becomes complete when its file is present and caching is
                  // allowed; otherwise its status goes back to NONE.
                  if ((cacheAllowed) && (this.owner.cachedFileExists(cacheItem.fileName)))
                    this.owner.cacheService.setItemComplete(url, true);
                  else
                    this.owner.cacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                  changed = true;
                }
                CacheItem.CacheStatus status = cacheItem.status;
                // On Wi-Fi a queued item is passed to queueDownload again, if it is a downloadable
                // file and not a stream.
                if ((wifi) && (status == CacheItem.CacheStatus.QUEUED))
                {
                  if ((item.isDownloadable()) && (!item.source.isStream()))
                    this.owner.cacheService.queueDownload(item.url);
                }
                else if (((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING)) && ((!playingThisPlaylist) || (!isCurrent)))
                {
                  // A PLAYING or STREAMING mark on a row that is not the playing track of this
                  // playlist becomes STOPPED.
                  this.owner.cacheService.setItemStatus(url, CacheItem.CacheStatus.STOPPED);
                  changed = true;
                }
              }
              // The playing track is marked STREAMING or PLAYING, or PAUSED when paused.
              if ((playingThisPlaylist) && (isCurrent))
              {
                if (this.owner.audioService.isPlaying())
                {
                  if (this.owner.audioService.isStreaming())
                    this.owner.cacheService.setItemStatus(url, CacheItem.CacheStatus.STREAMING);
                  else
                    this.owner.cacheService.setItemStatus(url, CacheItem.CacheStatus.PLAYING);
                  changed = true;
                }
                else if (this.owner.audioService.isPaused())
                {
                  this.owner.cacheService.setItemStatus(url, CacheItem.CacheStatus.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else
        {
          // Without a player service only the file checks run; the play-state marks are left as
          // they are.
          int size = this.owner.playlist.size();
          for (int i = 0; (i < size) && (!isCancelled()); i++)
          {
            AudioItem item = this.owner.playlist.getItem(i);
            if (item != null)
            {
              String url = item.url;
              if (this.owner.cacheService.hasItem(url))
              {
                CacheItem cacheItem = this.owner.cacheService.getCacheItem(url);
                if (cacheItem.complete)
                {
                  if ((cacheAllowed) && (this.owner.cachedFileExists(cacheItem.fileName)))
                    continue;
                  this.owner.cacheService.setItemComplete(url, false);
                }
                else
                {
                  if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
                    continue;
                  if ((cacheAllowed) && (this.owner.cachedFileExists(cacheItem.fileName)))
                    this.owner.cacheService.setItemComplete(url, true);
                  else
                    this.owner.cacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                }
                changed = true;
              }
            }
          }
        }
      }
      return changed;
    }

    @Override
    protected final void onCancelled()
    {
    }

    /**
     * Redraws the list when the sync changed anything and was not cancelled.
     */
    @Override
    protected final void onPostExecute(Boolean result)
    {
      if ((!isCancelled()) && (result) && (this.owner.recyclerView != null))
      {
        RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }
}
