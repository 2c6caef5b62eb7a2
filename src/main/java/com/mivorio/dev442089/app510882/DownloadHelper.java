/*
 * Downloads a URL into a file in one blocking call. It rejects non-2xx responses and listed MIME
 * types, gives the listener the content length first, then reports progress as bytes arrive. Only
 * a complete body is kept; a cancelled, short or failed transfer deletes the file.
 */
package com.mivorio.dev442089.app510882;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL over HTTP into a file, reporting its length and progress to a listener that can
 * cancel the transfer.
 */
final class DownloadHelper {

  interface ProgressListener {
    /** Bytes between two progress reports. */
    int getProgressInterval();

    /** Returns true when the download is to stop. */
    boolean onProgress(long bytesRead);

    void setContentLength(long contentLength);
  }

  private DownloadHelper() {
  }

  static void download(String url, File destination, String acceptHeader,
                       Collection<String> unacceptableMimeTypes, ProgressListener listener)
      throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    try {
      if (acceptHeader != null) {
        connection.setRequestProperty("Accept", acceptHeader);
      }
      int code = connection.getResponseCode();
      // Compares the status class: 204 gives 2 and passes, 304 gives 3 and throws.
      if (code / 100 != 2) {
        throw new IOException("HTTP " + code + " for " + url);
      }
      String type = connection.getContentType();
      if (type != null && unacceptableMimeTypes != null) {
        // Drops parameters, so "Audio/MPEG; charset=x" is matched as "Audio/MPEG", ignoring case.
        String mimeType = type.split(";")[0].trim();
        for (String unacceptable : unacceptableMimeTypes) {
          if (mimeType.equalsIgnoreCase(unacceptable)) {
            throw new IOException("Unacceptable content type " + mimeType + " for " + url);
          }
        }
      }
      // This is -1 when the length is unknown or beyond int range, which skips the short-body
      // check below.
      long length = connection.getContentLength();
      listener.setContentLength(length);
      File parent = destination.getParentFile();
      if (parent != null) {
        parent.mkdirs();
      }
      InputStream in = connection.getInputStream();
      OutputStream out = new FileOutputStream(destination);
      // Only a whole body stays at the destination, where a file counts as a finished download.
      boolean whole = false;
      try {
        byte[] buffer = new byte[8192];
        long total = 0;
        long lastReport = 0;
        int count;
        while ((count = in.read(buffer)) != -1) {
          out.write(buffer, 0, count);
          total += count;
          // Reports once at least an interval has passed since the last report; with 65536 and
          // 8192-byte reads, at 65536, 131072 and so on.
          if (total - lastReport >= listener.getProgressInterval()) {
            lastReport = total;
            if (listener.onProgress(total)) {
              // The return leaves whole false, so the finally deletes the partial file, and the
              // method returns without an exception.
              return;
            }
          }
        }
        if (length >= 0 && total < length) {
          throw new IOException("Body ended after " + total + " of " + length + " bytes for " + url);
        }
        // The final total is always reported, even right after an interval report; its cancel
        // answer is ignored.
        listener.onProgress(total);
        whole = true;
      } finally {
        out.close();
        in.close();
        if (!whole) {
          destination.delete();
        }
      }
    } finally {
      connection.disconnect();
    }
  }
}
