package com.ixtavio.chinesemusic.fulloffline;

import java.io.File;

/**
 * The cache record of one track, keyed by its URL in an AudioCacheMap.
 */
public class CacheItem {
  public enum CacheStatus { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

  public CacheStatus status = CacheStatus.NONE;
  /** Pinned: the downloaded file is kept. */
  public boolean cached;
  /** The name part of path. */
  public String fileName = "";
  /** The stored play position in ms. */
  public int progress;
  String path = "";

  public static CacheItem empty() {
    return new CacheItem();
  }

  void setPath(String path) {
    this.path = path;
    fileName = new File(path).getName();
  }

  CacheItem copy() {
    CacheItem item = new CacheItem();
    item.status = status;
    item.cached = cached;
    item.setPath(path);
    item.progress = progress;
    return item;
  }
}
