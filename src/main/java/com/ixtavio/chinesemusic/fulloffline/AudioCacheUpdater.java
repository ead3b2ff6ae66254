/*
 * Uses the map AudioCacheService holds for the file name when there is one, else loads it from the
 * file, else starts an empty map, so a missing file is not an error. Path and pinned are set
 * before the status, so any status listener is notified with the item already complete.
 */
package com.ixtavio.chinesemusic.fulloffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache that is not the current one: marks the item downloaded
 * and pinned at its path, saves that cache file, then answers SAVED or ERROR with the request's
 * extras.
 */
public class AudioCacheUpdater extends IntentService {
  private static final String BROADCAST = "com.ixtavio.chinesemusic.fulloffline.AudioCacheUpdater.broadcast.";
  private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ixtavio.chinesemusic.fulloffline.extra.AUDIO_CACHE_FILENAME";
  private static final String EXTRA_KEY = "com.ixtavio.chinesemusic.fulloffline.extra.KEY";
  private static final String EXTRA_PATH = "com.ixtavio.chinesemusic.fulloffline.extra.PATH";

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Entered before super.onStartCommand queues the intent, so on API 26+ the notification is up
    // before any work starts.
    AudioCacheSaver.startInForeground(this, 5742);
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
    String key = intent.getStringExtra(EXTRA_KEY);
    String result = "SAVED";
    try {
      AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
      if (map == null) {
        try {
          map = AudioCacheLoader.load(this, fileName);
        } catch (FileNotFoundException e) {
          // No cache file yet: start empty so the save below creates it.
          map = new AudioCacheMap(null);
        }
      }
      map.setPath(key, intent.getStringExtra(EXTRA_PATH));
      map.setPinned(key, true);
      map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
      // save is synchronized, so this write never interleaves with AudioCacheSaver writing the
      // same file.
      AudioCacheSaver.save(this, fileName, map);
    } catch (IOException | IllegalArgumentException e) {
      // A corrupt file, an unknown status name and a failed save all give ERROR.
      result = "ERROR";
    }
    AudioCacheSaver.reply(this, BROADCAST + result, intent);
  }
}
