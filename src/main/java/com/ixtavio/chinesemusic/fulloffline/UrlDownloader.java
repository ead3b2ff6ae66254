/*
 * Downloads one URL into a file. connect() sends the request and follows up to ten redirects
 * itself. download() rejects non-2xx statuses and unwanted content types. copy() streams the body
 * into a ".part" file while reporting to the listener. Only a complete, uncancelled copy is
 * renamed over the target.
 */
package com.ixtavio.chinesemusic.fulloffline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file over HttpURLConnection.
 */
public final class UrlDownloader {
  /**
   * An eleventh redirect response with a Location header throws.
   */
  private static final int MAX_REDIRECTS = 10;

  public interface ProgressListener {
    /**
     * Bytes to receive between progress reports.
     */
    int getChunkSize();

    /**
     * Receives getContentLength(), which is -1 when the server sends no length.
     */
    void setTotalBytes(long totalBytes);

    /** Returns true when the caller has cancelled. */
    boolean onProgress(long progressBytes);

    /** Asked after every read, so a cancel ends the transfer between progress reports. */
    boolean isCancelled();
  }

  private UrlDownloader() {
  }

  /**
   * Writes to a temporary file next to file and renames it over file once complete. Returns
   * quietly, leaving no file, when the listener cancels.
   */
  public static void download(String url, File file, String acceptHeader,
      Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
    HttpURLConnection connection = connect(url, acceptHeader);
    try {
      int code = connection.getResponseCode();
      // Any status outside 200–299 fails here, including a 3xx that had no Location header.
      if (code < 200 || code > 299) {
        throw new IOException("Download failed: HTTP " + code + " "
            + connection.getResponseMessage() + " (" + url + ")");
      }
      String contentType = connection.getContentType();
      if (contentType != null && unacceptableMimeTypes != null) {
        // Parameters are dropped first, e.g. "text/html; charset=UTF-8" becomes "text/html", then
        // matched case-insensitively.
        String mimeType = contentType.split(";")[0].trim();
        for (String unacceptable : unacceptableMimeTypes) {
          if (mimeType.equalsIgnoreCase(unacceptable)) {
            throw new IOException("Download failed: the server sent " + mimeType
                + " instead of the file (" + url + ")");
          }
        }
      }
      File directory = file.getAbsoluteFile().getParentFile();
      // Creates missing parent folders.
      directory.mkdirs();
      File temporary = new File(directory, file.getName() + ".part");
      // A false copy() means the copy was cancelled and the part file is already gone. After a
      // full copy, a failed rename removes the part file and throws.
      if (copy(connection, temporary, listener) && !temporary.renameTo(file)) {
        temporary.delete();
        throw new IOException("Unable to write " + file.getPath());
      }
    } finally {
      connection.disconnect();
    }
  }

  /** Follows redirects, also between http and https, which HttpURLConnection does not. */
  private static HttpURLConnection connect(String url, String acceptHeader) throws IOException {
    URL location = new URL(url);
    for (int redirects = 0; ; redirects++) {
      HttpURLConnection connection = (HttpURLConnection) location.openConnection();
      // Redirects are handled here so that every hop is counted and may switch protocol.
      connection.setInstanceFollowRedirects(false);
      if (acceptHeader != null) {
        connection.setRequestProperty("Accept", acceptHeader);
      }
      // Reading the status sends the request.
      int code = connection.getResponseCode();
      String next = connection.getHeaderField("Location");
      if (code < 300 || code > 399 || next == null) {
        return connection;
      }
      connection.disconnect();
      if (redirects == MAX_REDIRECTS) {
        throw new IOException("Download failed: too many redirects (" + url + ")");
      }
      // A relative Location is resolved against the current hop.
      location = new URL(location, next);
    }
  }

  /** Returns false, deleting the file, when the listener cancelled. */
  private static boolean copy(HttpURLConnection connection, File temporary, ProgressListener listener)
      throws IOException {
    listener.setTotalBytes(connection.getContentLength());
    int chunkSize = listener.getChunkSize();
    boolean complete = false;
    InputStream in = connection.getInputStream();
    OutputStream out = new FileOutputStream(temporary);
    try {
      byte[] buffer = new byte[8192];
      long bytes = 0;
      // With a chunk size of 65536, the first report comes at the read that reaches 65536 bytes,
      // and each later one at least 65536 bytes after the last.
      long nextReport = chunkSize;
      for (int read; (read = in.read(buffer)) != -1; ) {
        out.write(buffer, 0, read);
        bytes += read;
        // Checked after every write, not only at report points.
        if (listener.isCancelled()) {
          return false;
        }
        if (bytes >= nextReport) {
          if (listener.onProgress(bytes)) {
            return false;
          }
          nextReport = bytes + chunkSize;
        }
      }
      // A final report with the total is always made; true from it still counts as a cancel.
      complete = !listener.onProgress(bytes);
      return complete;
    } finally {
      out.close();
      in.close();
      // A cancel or any exception leaves complete false, so the partial file is removed.
      if (!complete) {
        temporary.delete();
      }
    }
  }
}
