package com.mivorio.dev442089.app510882;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Makes a playlist track the default ringtone, notification or alarm sound. The track (an asset
 * from the playlist folder, a remote file from the download cache when the cache holds it whole,
 * else from its URL) is copied to the shared folder for its kind, entered in the media store and
 * set with RingtoneManager. Audio77324 starts it and listens for RINGTONE_SET and ERROR.
 */
public class SetRingtoneService extends IntentService {
  private static final String PREFIX = "com.mivorio.dev442089.app510882.SetRingtoneService.";
  /** The AudioItem to set. */
  public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
  /** The playlist folder, which an asset's url is relative to. */
  public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
  /** RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4). */
  public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
  public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
  public static final String ACTION_ERROR = PREFIX + "ERROR";
  public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
    int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
    // An asset's url is a path in the folder, a remote file's a URL: both end in the file name.
    String name = Uri.parse(item.url).getLastPathSegment();
    File downloaded = null;
    // The download cache that Audio77324 selects, while the cache service has it loaded.
    AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
    try {
      InputStream in;
      if (item.isAsset()) {
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // The same path as Audio77324 opens: folder "music" and url "a.mp3" give "music/a.mp3".
        in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
      } else if (cache != null && cache.isCached(item.url)) {
        in = new FileInputStream(cache.getPath(item.url));
      } else {
        downloaded = new File(getCacheDir(), name);
        download(item.url, downloaded);
        in = new FileInputStream(downloaded);
      }
      Uri uri;
      try {
        uri = store(in, soundDirectory(type), name, item.title, type);
      } finally {
        in.close();
      }
      RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
      broadcast(intent, ACTION_RINGTONE_SET, null);
    } catch (IOException | RuntimeException e) {
      e.printStackTrace();
      broadcast(intent, ACTION_ERROR, e.getMessage());
    } finally {
      if (downloaded != null) {
        downloaded.delete();
      }
    }
  }

  private static String soundDirectory(int type) {
    switch (type) {
      case RingtoneManager.TYPE_NOTIFICATION:
        return Environment.DIRECTORY_NOTIFICATIONS;
      case RingtoneManager.TYPE_ALARM:
        return Environment.DIRECTORY_ALARMS;
      default:
        return Environment.DIRECTORY_RINGTONES;
    }
  }

  private static void download(String url, File file) throws IOException {
    DownloadHelper.download(url, file, null, Collections.singletonList("text/html"),
        new DownloadHelper.ProgressListener() {
          @Override
          public int getProgressInterval() {
            return Integer.MAX_VALUE;
          }

          @Override
          public boolean onProgress(long bytesRead) {
            return false;
          }

          @Override
          public void setContentLength(long contentLength) {
          }
        });
  }

  /**
   * Copies the track into the shared folder as a media store row flagged as a sound of the type,
   * and returns the row. Before Android 10 the row takes the file's path; since, the media store
   * names the file in the folder (it adds a number when the name is taken). The file is written at
   * the row's path; a row whose copy fails is deleted.
   */
  private Uri store(InputStream in, String directory, String name, String title, int type)
      throws IOException {
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.TITLE, title);
    values.put(MediaStore.MediaColumns.MIME_TYPE,
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
    values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
    values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
    values.put(MediaStore.Audio.Media.IS_MUSIC, false);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
      values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
    } else {
      values.put(MediaStore.MediaColumns.DATA,
          new File(Environment.getExternalStoragePublicDirectory(directory), name).getAbsolutePath());
    }
    ContentResolver resolver = getContentResolver();
    Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    if (uri == null) {
      throw new IOException("The media store did not take " + name);
    }
    try {
      File file;
      Cursor row = resolver.query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
      try {
        row.moveToFirst();
        file = new File(row.getString(0));
      } finally {
        row.close();
      }
      file.getParentFile().mkdirs();
      OutputStream out = new FileOutputStream(file);
      try {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
          out.write(buffer, 0, count);
        }
      } finally {
        out.close();
      }
    } catch (IOException | RuntimeException e) {
      resolver.delete(uri, null, null);
      throw e;
    }
    return uri;
  }

  /** Both results carry the request's extras, as FileDownloader's do. */
  private void broadcast(Intent request, String action, String errorMessage) {
    Intent result = new Intent(action);
    result.addCategory(Intent.CATEGORY_DEFAULT);
    result.putExtras(request);
    if (errorMessage != null) {
      result.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }
}
