package com.ixtavio.chinesemusic.fulloffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread, then reports on the main thread whether they are
 * all gone.
 */
public class FileChecker extends AsyncTask<String, Void, Boolean> {
  public interface FileCheckCallback {
    void onResult(boolean success);
  }

  private final FileCheckCallback callback;

  public FileChecker(FileCheckCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean success = true;
    for (String path : paths) {
      File file = new File(path);
      if (!file.delete() && file.exists()) {
        success = false;
      }
    }
    return success;
  }

  @Override
  protected void onPostExecute(Boolean success) {
    callback.onResult(success);
  }
}
