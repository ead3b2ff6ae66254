/*
 * Keeps one CacheItem per URL key in a HashMap, created lazily by the setters through obtain,
 * while the getters return copies or defaults and never add an entry. mergeFrom folds another map
 * in field by field, snapshot gives a locked copy for writing, and readFrom and writeTo round-trip
 * the binary file form.
 */
package com.ixtavio.chinesemusic.fulloffline;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache records by URL. Several threads use a map (the service, the loader, saver and updater,
 * the screens' sync task), so every access holds its lock.
 */
public class AudioCacheMap {
  public interface DeleteCallback {
    void onDeleteResult(String key, String path, boolean success);
  }

  /**
   * Shared instance created with no delete callback.
   */
  public static final AudioCacheMap defaultMap = new AudioCacheMap(null);

  public DeleteCallback deleteCallback;
  public PlaylistSnapshot.StatusListener statusListener;
  private final Map<String, CacheItem> items = new HashMap<>();

  public AudioCacheMap(DeleteCallback deleteCallback) {
    this.deleteCallback = deleteCallback;
  }

  /** The app's own external folder: no storage permission needed on API 19+. */
  public static String getDirectory() {
    return Environment.getExternalStorageDirectory()
        + "/Android/data/com.ixtavio.chinesemusic.fulloffline/files/AudioCache";
  }

  /**
   * Callers hold the lock. A miss inserts a fresh CacheItem, so any key passed to a setter becomes
   * tracked even if nothing is downloaded.
   */
  private CacheItem obtain(String key) {
    CacheItem item = items.get(key);
    if (item == null) {
      item = new CacheItem();
      items.put(key, item);
    }
    return item;
  }

  /**
   * Same test as contains: true as soon as a setter, merge or read has created the key.
   */
  public synchronized boolean isTracked(String key) {
    return items.containsKey(key);
  }

  public synchronized boolean contains(String key) {
    return items.containsKey(key);
  }

  public synchronized CacheItem getItem(String key) {
    CacheItem item = items.get(key);
    // An unknown key yields CacheItem.empty() instead of null, and no entry is added.
    return item != null ? item.copy() : CacheItem.empty();
  }

  public synchronized CacheItem.CacheStatus getStatus(String key) {
    CacheItem item = items.get(key);
    return item != null ? item.status : CacheItem.CacheStatus.NONE;
  }

  public synchronized String getPath(String key) {
    CacheItem item = items.get(key);
    return item != null ? item.path : "";
  }

  public void setStatus(String key, CacheItem.CacheStatus status) {
    synchronized (this) {
      obtain(key).status = status;
    }
    // The listener is read into a local and called after the lock is released, so a listener that
    // calls back into this map does not run under the lock.
    PlaylistSnapshot.StatusListener listener = statusListener;
    if (listener != null) {
      listener.onStatusChanged(key, status);
    }
  }

  public synchronized void setPinned(String key, boolean pinned) {
    obtain(key).cached = pinned;
  }

  public synchronized void setPath(String key, String path) {
    obtain(key).setPath(path);
  }

  public synchronized void setProgress(String key, int progress) {
    obtain(key).progress = progress;
  }

  /** A new path in the cache directory for url, named after it and used by no file or other item. */
  public synchronized String createPath(String url) {
    // Example: a guessed name of song.mp3 gives base song and extension .mp3; if that file exists
    // or another key uses its path, song-1.mp3, song-2.mp3 and so on are tried. A name whose only
    // dot is at index 0 is not split.
    String name = URLUtil.guessFileName(url, null, null);
    int dot = name.lastIndexOf('.');
    String base = dot > 0 ? name.substring(0, dot) : name;
    String extension = dot > 0 ? name.substring(dot) : "";
    File file = new File(getDirectory(), name);
    for (int i = 1; file.exists() || isPathTaken(url, file.getPath()); i++) {
      file = new File(getDirectory(), base + "-" + i + extension);
    }
    return file.getPath();
  }

  private boolean isPathTaken(String url, String path) {
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      // The item for url itself does not count, so a repeat call for the same url can return its
      // current path when that file does not exist.
      if (!entry.getKey().equals(url) && entry.getValue().path.equals(path)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Copies other's items into this map. For a key in both, other's status (when set), path with
   * its pinned flag (when set) and play position (when set) win.
   */
  public void mergeFrom(AudioCacheMap other) {
    // other's snapshot is taken under other's lock before this map's lock, so the two locks are
    // never held together.
    Map<String, CacheItem> source = other.snapshot();
    synchronized (this) {
      for (Map.Entry<String, CacheItem> entry : source.entrySet()) {
        CacheItem from = entry.getValue();
        CacheItem item = items.get(entry.getKey());
        if (item == null) {
          items.put(entry.getKey(), from);
          continue;
        }
        // Each field overwrites only when set: status NONE, an empty path and progress 0 count as
        // unset, so a merge never clears a field. Example: an item DOWNLOADED at /a with progress
        // 40, merged with NONE, empty path and 0, keeps all three.
        if (from.status != CacheItem.CacheStatus.NONE) {
          item.status = from.status;
        }
        if (from.path.length() > 0) {
          item.setPath(from.path);
          // The pinned flag travels with the path, so from.cached is ignored when from has no
          // path.
          item.cached = from.cached;
        }
        if (from.progress != 0) {
          item.progress = from.progress;
        }
      }
    }
  }

  private synchronized Map<String, CacheItem> snapshot() {
    Map<String, CacheItem> copy = new HashMap<>();
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      copy.put(entry.getKey(), entry.getValue().copy());
    }
    return copy;
  }

  /** Reads a map written by writeTo. */
  public static AudioCacheMap readFrom(InputStream in) throws IOException {
    DataInputStream data = new DataInputStream(in);
    AudioCacheMap map = new AudioCacheMap(null);
    // A count of zero or less reads no items. A key repeated in the stream maps to one item, the
    // last values winning.
    for (int count = data.readInt(); count > 0; count--) {
      CacheItem item = map.obtain(data.readUTF());
      item.setPath(data.readUTF());
      // valueOf throws IllegalArgumentException for an unknown status name; AudioCacheLoader and
      // AudioCacheUpdater report that as ERROR.
      item.status = CacheItem.CacheStatus.valueOf(data.readUTF());
      item.cached = data.readBoolean();
      item.progress = data.readInt();
    }
    return map;
  }

  /** Writes the count, then per item: key, path, status name, pinned, play position. */
  public static void writeTo(AudioCacheMap map, OutputStream out) throws IOException {
    // Writing from a snapshot keeps the count and the entries in agreement even if the map changes
    // meanwhile.
    Map<String, CacheItem> items = map.snapshot();
    DataOutputStream data = new DataOutputStream(out);
    data.writeInt(items.size());
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      CacheItem item = entry.getValue();
      data.writeUTF(entry.getKey());
      data.writeUTF(item.path);
      data.writeUTF(item.status.name());
      data.writeBoolean(item.cached);
      data.writeInt(item.progress);
    }
    // Flushes but does not close out; the caller closes the stream.
    data.flush();
  }
}
