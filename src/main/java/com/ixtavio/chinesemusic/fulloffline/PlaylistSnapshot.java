package com.ixtavio.chinesemusic.fulloffline;

/**
 * The cache service as the screens see it.
 */
public interface PlaylistSnapshot {
  interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
  }
}
