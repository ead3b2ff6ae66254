package com.ixtavio.chinesemusic.fulloffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's files and registers its map with AudioCacheService under the
 * file's name, then answers LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
  private static final String BROADCAST = "com.ixtavio.chinesemusic.fulloffline.AudioCacheLoader.broadcast.";
  private static final String EXTRA_FILENAME = "com.ixtavio.chinesemusic.fulloffline.extra.FILENAME";

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String fileName = intent.getStringExtra(EXTRA_FILENAME);
    String result = "LOADED";
    try {
      AudioCacheService.putCacheMap(fileName, load(this, fileName));
    } catch (FileNotFoundException e) {
      result = "FILE_NOT_FOUND";
    } catch (IOException | IllegalArgumentException e) {
      result = "ERROR";
    }
    AudioCacheSaver.reply(this, BROADCAST + result, intent);
  }

  /** The map in the app's file fileName; FileNotFoundException when there is none. */
  static AudioCacheMap load(Context context, String fileName) throws IOException {
    InputStream in = context.openFileInput(fileName);
    try {
      return AudioCacheMap.readFrom(in);
    } finally {
      in.close();
    }
  }
}
