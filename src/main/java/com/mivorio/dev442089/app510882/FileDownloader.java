/*
 * Runs file downloads one at a time on the IntentService worker thread and reports each stage as
 * an app-local broadcast: downloading, progress, downloaded, error or cancelled. onHandleIntent
 * reads the URL, target path and options from the request, and download resolves the target file,
 * holds a Wi-Fi lock and hands the transfer to DownloadHelper with a DownloadProgressListener.
 * Cancel requests are handled on the main thread in onStartCommand, which raises the volatile
 * cancelled flags on the service and the active listener. The listener reports its flag back from
 * onProgress, and each broadcast copies the extras of the request that caused it.
 */
package com.mivorio.dev442089.app510882;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {
  /**
   * Action of an incoming request that cancels the current download; the other actions below are
   * those of outgoing broadcasts.
   */
  private static final String ACTION_CANCEL =
      "com.mivorio.dev442089.app510882.FileDownloader.action.CANCEL";
  private static final String ACTION_FILE_DOWNLOADING =
      "com.mivorio.dev442089.app510882.FileDownloader.broadcast.DOWNLOADING";
  private static final String ACTION_FILE_DOWNLOADED =
      "com.mivorio.dev442089.app510882.FileDownloader.broadcast.DOWNLOADED";
  private static final String ACTION_FILE_DOWNLOAD_PROGRESS =
      "com.mivorio.dev442089.app510882.FileDownloader.broadcast.PROGRESS";
  private static final String ACTION_FILE_DOWNLOAD_ERROR =
      "com.mivorio.dev442089.app510882.FileDownloader.broadcast.ERROR";
  private static final String ACTION_FILE_DOWNLOAD_CANCELLED =
      "com.mivorio.dev442089.app510882.FileDownloader.broadcast.CANCELLED";

  /**
   * Extra keys shared by requests and broadcasts; because broadcasts copy the request extras, a
   * requester's key comes back unless the broadcast overwrites it.
   */
  private static final String EXTRA_FROM_URI = "com.mivorio.dev442089.app510882.extra.FROM_URI";
  private static final String EXTRA_TO_PATH = "com.mivorio.dev442089.app510882.extra.TO_PATH";
  private static final String EXTRA_TIMESTAMP = "com.mivorio.dev442089.app510882.extra.TIMESTAMP";
  private static final String EXTRA_ACCEPT_HEADER =
      "com.mivorio.dev442089.app510882.extra.ACCEPT_HEADER";
  private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
      "com.mivorio.dev442089.app510882.extra.UNACCEPTABLE_MIME_TYPES";
  private static final String EXTRA_OVERWRITE = "com.mivorio.dev442089.app510882.extra.OVERWRITE";
  private static final String EXTRA_ERROR_MESSAGE =
      "com.mivorio.dev442089.app510882.extra.ERROR_MESSAGE";
  private static final String EXTRA_PROGRESS_BYTES =
      "com.mivorio.dev442089.app510882.extra.PROGRESS_BYTES";
  private static final String EXTRA_TOTAL_BYTES =
      "com.mivorio.dev442089.app510882.extra.TOTAL_BYTES";

  /**
   * Volatile because these are written on one thread and read on the other: onStartCommand runs on
   * the main thread, onHandleIntent on the worker thread.
   */
  private volatile boolean cancelled;
  private volatile String downloadUrl;
  private volatile long timestamp;

  DownloadProgressListener progressListener;
  LocalBroadcastManager broadcastManager;

  /**
   * Progress callback for DownloadHelper; it keeps the URL and a copy of the request intent so
   * every progress broadcast is tagged with the request it belongs to.
   */
  final class DownloadProgressListener implements DownloadHelper.ProgressListener {
    private String url;
    private long totalBytes;
    volatile boolean cancelled;
    private Intent sourceIntent;

    DownloadProgressListener(final String url,
                             final Intent sourceIntent) {
      this.url = url;
      this.sourceIntent = sourceIntent;
    }

    // Report progress every 5% of the total, but no more often than every 2 MB
    @Override
    public final int getProgressInterval() {
      // Example: a 100 MB total gives 5 MB; a 10 MB total gives 0.5 MB, raised to 2 MB. With no
      // content length set, totalBytes is 0 and the interval is 2 MB.
      return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
    }

    @Override
    public final boolean onProgress(final long bytesRead) {
      // Progress broadcasts stop once cancelled, and the returned true tells the caller the
      // download was cancelled.
      if (!cancelled) {
        sendProgressBroadcast(FileDownloader.this, url, totalBytes, bytesRead,
            sourceIntent);
      }
      return cancelled;
    }

    @Override
    public final void setContentLength(long contentLength) {
      // Until this is called totalBytes is 0, and progress broadcasts carry 0 as the total.
      this.totalBytes = contentLength;
    }
  }

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Created here because every broadcast helper sends through it, so broadcasts stay inside the
    // app's process.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Raising both flags lets a transfer still in progress see the cancellation through onProgress
    // when the service goes down.
    cancelled = true;
    if (progressListener != null) {
      progressListener.cancelled = true;
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread before IntentService queues the intent, so a cancel
    // acts at once instead of waiting behind the running download.
    if (intent != null) {
      final String action = intent.getAction();
      if (action != null && action.equals(ACTION_CANCEL)) {
        final String fromUri =
            intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
        final long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        // A zero timestamp on either side counts as a match; otherwise the cancel must not predate
        // the current request. Example: with a download stamped 100, a cancel stamped 90 is
        // ignored as stale, while one stamped 100 or 0 goes ahead.
        final boolean recent =
            cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;
        // A null URL cancels whatever is running, an empty string cancels nothing, and any other
        // URL must equal the active one.
        if (fromUri == null ||
            (fromUri.length() > 0 && fromUri.equals(downloadUrl) && recent)) {
          cancelled = true;
          if (progressListener != null) {
            progressListener.cancelled = true;
          }
          // Reports the active URL, which is null if no request has been handled yet.
          sendCancelledBroadcast(this, downloadUrl, intent);
          stopSelf();
        }
      }
    }
    // The cancel intent is still passed on, so it is also queued and later reaches onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // A cancel was handled in onStartCommand; it is no download request.
    if (ACTION_CANCEL.equals(intent.getAction())) {
      return;
    }
    // Kept in fields so that onStartCommand can match incoming cancels against this request.
    downloadUrl = intent.getStringExtra(EXTRA_FROM_URI);
    timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
    final String savePath = intent.getStringExtra(EXTRA_TO_PATH);
    final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
    final Collection<String> unacceptableMimeTypes =
        intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);

    // Defaults to true, so an existing file is replaced unless the request says otherwise.
    final boolean overwrite =
        intent.getBooleanExtra(EXTRA_OVERWRITE, true);

    if (downloadUrl == null ||
        savePath == null) {
      sendErrorBroadcast(FileDownloader.this,
          downloadUrl,
          getString(R.string.error_invalid_parameters),
          intent);
    } else {
      final File downloadedResource = download(downloadUrl,
          savePath,
          acceptHeader,
          unacceptableMimeTypes,
          overwrite,
          intent);
      // Cancellation wins over a returned file; a null result without cancellation means download
      // has already sent an error broadcast.
      if (cancelled) {
        sendCancelledBroadcast(FileDownloader.this, downloadUrl, intent);
      } else if (downloadedResource != null) {
        sendDownloadedBroadcast(FileDownloader.this,
            downloadUrl,
            downloadedResource.getAbsolutePath(),
            intent);
      }
    }
  }

  /**
   * Returns the target file when it was downloaded or already existed and may be kept, and null
   * after an IOException.
   */
  private File download(String downloadUrl,
                        final String savePath,
                        final String acceptHeader,
                        final Collection<String> unacceptableMimeTypes,
                        final boolean overwrite,
                        final Intent sourceIntent) {
    File result = null;
    if (downloadUrl != null && savePath != null) {
      File destination = new File(savePath);
      // A directory target gets a file name guessed from the URL by URLUtil.guessFileName; for
      // example, a URL ending in /report.pdf is saved as report.pdf inside that directory.
      if (destination.isDirectory()) {
        String fileName = URLUtil.guessFileName(downloadUrl, null, null);
        if (fileName == null) {
          throw new IllegalArgumentException(
              getString(R.string.unable_to_determine_filename));
        } else {
          destination = new File(destination, fileName);
        }
      }

      // With overwrite false an existing file is returned untouched, with no download and no
      // broadcast here; onHandleIntent then reports it as downloaded.
      if (overwrite || !destination.exists()) {
        // Keep the Wi-Fi turned on while downloading
        final WifiManager wifiManager =
            (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock =
            wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        if (wifiLock != null) {
          // Not reference-counted, so the single release in the finally block frees it however
          // many times it was acquired.
          wifiLock.setReferenceCounted(false);
          try {
            wifiLock.acquire();
          } catch (UnsupportedOperationException e) {
            e.printStackTrace();
          }
        }
        try {
          sendDownloadingBroadcast(FileDownloader.this, downloadUrl, destination.getAbsolutePath(), sourceIntent);
          // A fresh listener for each download, holding its own copy of the request intent;
          // onStartCommand and onDestroy flag this instance.
          progressListener =
              new FileDownloader.DownloadProgressListener(downloadUrl, new Intent(sourceIntent));
          DownloadHelper.download(downloadUrl,
              destination,
              acceptHeader,
              unacceptableMimeTypes,
              progressListener);
          // Reached only if DownloadHelper.download returned without an IOException.
          result = destination;
        } catch (final IOException ex) {
          ex.printStackTrace();
          sendErrorBroadcast(FileDownloader.this,
              downloadUrl,
              ex.getMessage(),
              sourceIntent);
        } finally {
          // Released only when held, since acquire may have failed above.
          if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
          }
        }
      } else {
        result = destination;
      }
    }
    return result;
  }

  private void sendCancelledBroadcast(
      Context context,
      String fromUri,
      Intent sourceIntent) {
    // Request extras are copied first so that the fields put after them override any request
    // extras with the same keys.
    final Intent resultIntent = new Intent();
    resultIntent.setAction(ACTION_FILE_DOWNLOAD_CANCELLED);
    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
    if (sourceIntent != null) {
      resultIntent.putExtras(sourceIntent);
    }
    resultIntent.putExtra(EXTRA_FROM_URI, fromUri);
    broadcastManager.sendBroadcast(resultIntent);
  }

  private void sendDownloadedBroadcast(
      Context context,
      String fromUri,
      String toPath,
      Intent sourceIntent) {
    final Intent resultIntent = new Intent();
    resultIntent.setAction(ACTION_FILE_DOWNLOADED);
    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
    if (sourceIntent != null) {
      resultIntent.putExtras(sourceIntent);
    }
    resultIntent.putExtra(EXTRA_FROM_URI, fromUri);
    resultIntent.putExtra(EXTRA_TO_PATH, toPath);
    broadcastManager.sendBroadcast(resultIntent);
  }

  private void sendDownloadingBroadcast(
      Context context,
      String fromUri,
      String toPath,
      Intent sourceIntent) {
    final Intent resultIntent = new Intent();
    resultIntent.setAction(ACTION_FILE_DOWNLOADING);
    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
    if (sourceIntent != null) {
      resultIntent.putExtras(sourceIntent);
    }
    resultIntent.putExtra(EXTRA_FROM_URI, fromUri);
    resultIntent.putExtra(EXTRA_TO_PATH, toPath);
    broadcastManager.sendBroadcast(resultIntent);
  }

  private void sendProgressBroadcast(
      Context context,
      String fromUri,
      long totalBytes,
      long bytesDownloaded,
      Intent sourceIntent) {
    final Intent resultIntent = new Intent();
    resultIntent.setAction(ACTION_FILE_DOWNLOAD_PROGRESS);
    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
    if (sourceIntent != null) {
      resultIntent.putExtras(sourceIntent);
    }
    resultIntent.putExtra(EXTRA_FROM_URI, fromUri);
    resultIntent.putExtra(EXTRA_PROGRESS_BYTES, bytesDownloaded);
    // Total is the content length given to the listener, or 0 if none was set.
    resultIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
    broadcastManager.sendBroadcast(resultIntent);
  }

  private void sendErrorBroadcast(
      Context context,
      String fromUri,
      String error,
      Intent sourceIntent) {
    final Intent resultIntent = new Intent();
    resultIntent.setAction(ACTION_FILE_DOWNLOAD_ERROR);
    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
    if (sourceIntent != null) {
      resultIntent.putExtras(sourceIntent);
    }
    resultIntent.putExtra(EXTRA_FROM_URI, fromUri);
    resultIntent.putExtra(EXTRA_ERROR_MESSAGE, error);
    broadcastManager.sendBroadcast(resultIntent);
  }
}
