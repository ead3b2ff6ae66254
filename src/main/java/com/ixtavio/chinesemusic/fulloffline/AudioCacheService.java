/*
 * Keeps an in-memory map from media URLs to cached audio files and drives separate downloader,
 * saver, loader and updater services by intent, then listens for their local broadcasts to update
 * the map, the foreground notification and the clients. Downloads flow from startDownload to the
 * downloader, come back as DOWNLOADER_* broadcasts, and are re-announced as BROADCAST_*; a
 * download tagged with a different cache name is handed to the updater, whose outcome returns as
 * UPDATER_*. The activeDownloads counter and the pendingDownloads set track in-flight work, and
 * when the count reaches zero the service saves if changed and leaves the foreground. Saves and
 * loads are serialized per name through savingName, loadingName and nextName, and the three
 * timestamps decide whether unsaved changes exist. A static registry of maps keyed by cache name
 * is shared with the static helpers and across service instances.
 */
package com.ixtavio.chinesemusic.fulloffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Also implements PlaylistSnapshot, whose query and setter methods at the end of the class
 * delegate to cacheMap and fall back to empty or false results when it is null.
 */
public class AudioCacheService extends Service implements PlaylistSnapshot {
  private static final String TAG = "AudioCacheService";
  /**
   * Prefixed to a cache name to form a boolean key in the SharedPreferences file named TAG; for a
   * cache "favorites" the key is "notfound_favorites", and loadCache skips any name whose key is
   * true.
   */
  private static final String FILE_NOT_FOUND_PREFIX = "notfound_";

  /**
   * Actions dispatched in onStartCommand; START and SET_ITEM fall through to START_NOT_STICKY
   * without doing any work.
   */
  private static final String ACTION_START = "com.ixtavio.chinesemusic.fulloffline.AudioCache.action.START";
  private static final String ACTION_DOWNLOAD = "com.ixtavio.chinesemusic.fulloffline.AudioCache.action.DOWNLOAD";
  private static final String ACTION_SET_ITEM = "com.ixtavio.chinesemusic.fulloffline.AudioCache.action.SET_ITEM";
  private static final String ACTION_SAVE_CACHE = "com.ixtavio.chinesemusic.fulloffline.AudioCache.action.SAVE_CACHE";
  private static final String ACTION_LOAD_CACHE = "com.ixtavio.chinesemusic.fulloffline.AudioCache.action.LOAD_CACHE";
  private static final String ACTION_DELETE = "com.ixtavio.chinesemusic.fulloffline.AudioCache.action.DELETE";

  /**
   * Extra keys shared by the intents sent to the helper services, the broadcasts received from
   * them and the broadcasts sent to clients.
   */
  private static final String EXTRA_FROM_URI = "com.ixtavio.chinesemusic.fulloffline.extra.FROM_URI";
  private static final String EXTRA_TO_PATH = "com.ixtavio.chinesemusic.fulloffline.extra.TO_PATH";
  private static final String EXTRA_PROGRESS_BYTES = "com.ixtavio.chinesemusic.fulloffline.extra.PROGRESS_BYTES";
  private static final String EXTRA_TOTAL_BYTES = "com.ixtavio.chinesemusic.fulloffline.extra.TOTAL_BYTES";
  private static final String EXTRA_STATUS = "com.ixtavio.chinesemusic.fulloffline.extra.STATUS";
  private static final String EXTRA_FILENAME = "com.ixtavio.chinesemusic.fulloffline.extra.FILENAME";
  private static final String EXTRA_ERROR_MESSAGE = "com.ixtavio.chinesemusic.fulloffline.extra.ERROR_MESSAGE";
  private static final String EXTRA_FILE = "com.ixtavio.chinesemusic.fulloffline.extra.FILE";
  private static final String EXTRA_ONLY_IF_CHANGED = "com.ixtavio.chinesemusic.fulloffline.extra.ONLY_IF_CHANGED";
  private static final String EXTRA_MERGE_AND_DELETE = "com.ixtavio.chinesemusic.fulloffline.extra.MERGE_AND_DELETE";
  private static final String EXTRA_OVERWRITE = "com.ixtavio.chinesemusic.fulloffline.extra.OVERWRITE";
  private static final String EXTRA_AUTOPLAY = "com.ixtavio.chinesemusic.fulloffline.extra.AUTOPLAY";
  private static final String EXTRA_AUTOPLAY_INTENT = "com.ixtavio.chinesemusic.fulloffline.extra.AUTOPLAY_INTENT";
  private static final String EXTRA_ACCEPT_HEADER = "com.ixtavio.chinesemusic.fulloffline.extra.ACCEPT_HEADER";
  private static final String EXTRA_TIMESTAMP = "com.ixtavio.chinesemusic.fulloffline.extra.TIMESTAMP";
  private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ixtavio.chinesemusic.fulloffline.extra.UNACCEPTABLE_MIME_TYPES";
  private static final String EXTRA_KEY = "com.ixtavio.chinesemusic.fulloffline.extra.KEY";
  private static final String EXTRA_PATH = "com.ixtavio.chinesemusic.fulloffline.extra.PATH";

  /**
   * Outgoing client broadcasts, each sent through localBroadcastManager with CATEGORY_DEFAULT so
   * receivers filtering on that category match.
   */
  private static final String BROADCAST_DOWNLOADED = "com.ixtavio.chinesemusic.fulloffline.AudioCache.broadcast.DOWNLOADED";
  private static final String BROADCAST_DELETED = "com.ixtavio.chinesemusic.fulloffline.AudioCache.broadcast.DELETED";
  private static final String BROADCAST_LOADED= "com.ixtavio.chinesemusic.fulloffline.AudioCache.broadcast.LOADED";
  private static final String BROADCAST_SAVED = "com.ixtavio.chinesemusic.fulloffline.AudioCache.broadcast.SAVED";
  private static final String BROADCAST_STATUS_CHANGE = "com.ixtavio.chinesemusic.fulloffline.AudioCache.broadcast.STATUS_CHANGE";
  private static final String BROADCAST_CANCELLED = "com.ixtavio.chinesemusic.fulloffline.AudioCache.broadcast.CANCELLED";
  private static final String BROADCAST_ERROR = "com.ixtavio.chinesemusic.fulloffline.AudioCache.broadcast.ERROR";
  private static final String BROADCAST_ALREADY_IN_CACHE = "com.ixtavio.chinesemusic.fulloffline.AudioCache.broadcast.ALREADY_IN_CACHE";
  private static final String BROADCAST_DOWNLOADING = "com.ixtavio.chinesemusic.fulloffline.AudioCache.broadcast.DOWNLOADING";

  /**
   * Carries the cache name a download was started under; the downloader receiver compares it with
   * currentName to decide whether the download belongs to the active cache.
   */
  private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ixtavio.chinesemusic.fulloffline.extra.AUDIO_CACHE_FILENAME";

  /**
   * The CANCEL action is sent to the downloader; the four broadcasts below it are what the
   * downloader receiver listens for.
   */
  private static final String DOWNLOADER_ACTION_CANCEL = "com.ixtavio.chinesemusic.fulloffline.FileDownloader.action.CANCEL";
  private static final String DOWNLOADER_DOWNLOADED = "com.ixtavio.chinesemusic.fulloffline.FileDownloader.broadcast.DOWNLOADED";
  private static final String DOWNLOADER_DOWNLOADING = "com.ixtavio.chinesemusic.fulloffline.FileDownloader.broadcast.DOWNLOADING";
  private static final String DOWNLOADER_PROGRESS = "com.ixtavio.chinesemusic.fulloffline.FileDownloader.broadcast.PROGRESS";
  private static final String DOWNLOADER_CANCELLED = "com.ixtavio.chinesemusic.fulloffline.FileDownloader.broadcast.CANCELLED";
  private static final String DOWNLOADER_ERROR = "com.ixtavio.chinesemusic.fulloffline.FileDownloader.broadcast.ERROR";

  private static final String SAVER_SAVED = "com.ixtavio.chinesemusic.fulloffline.AudioCacheSaver.broadcast.SAVED";
  private static final String SAVER_CANCELLED = "com.ixtavio.chinesemusic.fulloffline.AudioCacheSaver.broadcast.CANCELLED";
  private static final String SAVER_ERROR = "com.ixtavio.chinesemusic.fulloffline.AudioCacheSaver.broadcast.ERROR";

  private static final String LOADER_LOADED = "com.ixtavio.chinesemusic.fulloffline.AudioCacheLoader.broadcast.LOADED";
  private static final String LOADER_FILE_NOT_FOUND = "com.ixtavio.chinesemusic.fulloffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
  private static final String LOADER_CANCELLED = "com.ixtavio.chinesemusic.fulloffline.AudioCacheLoader.broadcast.CANCELLED";
  private static final String LOADER_ERROR = "com.ixtavio.chinesemusic.fulloffline.AudioCacheLoader.broadcast.ERROR";

  /**
   * Used to hand a finished download that belongs to another cache file over to the updater; the
   * three broadcasts are its outcomes.
   */
  private static final String UPDATER_ACTION_SET_DOWNLOADED = "com.ixtavio.chinesemusic.fulloffline.AudioCacheUpdater.action.SET_DOWNLOADED";
  private static final String UPDATER_SAVED = "com.ixtavio.chinesemusic.fulloffline.AudioCacheUpdater.broadcast.SAVED";
  private static final String UPDATER_CANCELLED = "com.ixtavio.chinesemusic.fulloffline.AudioCacheUpdater.broadcast.CANCELLED";
  private static final String UPDATER_ERROR = "com.ixtavio.chinesemusic.fulloffline.AudioCacheUpdater.broadcast.ERROR";

  LocalBroadcastManager localBroadcastManager;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  /**
   * URLs with a download in flight. Kept null instead of empty: every removal path sets it back to
   * null once it empties, and isPending treats null as no pending URLs.
   */
  private Set<String> pendingDownloads;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  /**
   * Raised only in startDownload and lowered on a completion, cancel or error counted as pending;
   * clamped at zero, and reaching zero triggers saveIfChanged and stopForeground.
   */
  private int activeDownloads;
  /**
   * Name of the cache file whose items are in cacheMap; empty until switchCache sets it, and an
   * empty name makes saveIfChanged and startSave do nothing.
   */
  private String currentName = "";
  /**
   * Name of the save in flight; startSave ignores a second request for this name, and the saver
   * receiver clears it on any outcome for that name.
   */
  private String savingName;
  /**
   * Name of the load in flight; startLoad ignores a repeat request for it, and the loader receiver
   * clears it when that load ends.
   */
  private String loadingName;
  /**
   * A load deferred until the current save ends; each saver outcome starts it through startLoad
   * and then empties it.
   */
  private String nextName = "";
  /**
   * Millisecond stamps. A change at 1000 followed by a save started at 1200 and another change at
   * 1300 leaves, after SAVED sets lastSaveTime to 1200, 1300 > 1200, so hasUnsavedChanges is still
   * true.
   */
  private long lastChangeTime;
  private long lastSaveTime;
  private long saveStartTime;

  /**
   * Process-wide registry of maps by cache name, created lazily as a ConcurrentHashMap by
   * putCacheMap and read by getCacheMap and findCachedFile; it outlives any single service
   * instance.
   */
  private static Map<String, AudioCacheMap> cacheMaps;

  /**
   * When non-null, receives each status change after the STATUS_CHANGE broadcast has been sent.
   */
  private PlaylistSnapshot.StatusListener externalListener;

  /**
   * A broadcast is handled when its cache name equals currentName or the active map tracks its
   * URL; other progress, downloading, cancel and error broadcasts are ignored, while a DOWNLOADED
   * one for another cache goes to the updater.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String audioCacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
      // A missing cache name counts as not active, so such broadcasts depend solely on isTracked.
      boolean isClientActive = audioCacheFileName != null && audioCacheFileName.equals(currentName);
      if (DOWNLOADER_DOWNLOADED.equals(action)) {

        String fromMediaUrl = intent.getStringExtra(EXTRA_FROM_URI);
        if (fromMediaUrl != null && fromMediaUrl.length() > 0) {
          if (isClientActive || cacheMap.isTracked(fromMediaUrl)) {
            String toPath = intent.getStringExtra(EXTRA_TO_PATH);
            // Setting the status fires cacheStatusListener, which stamps lastChangeTime so the
            // saveIfChanged further down actually writes the map.
            cacheMap.setPinned(fromMediaUrl, true);
            cacheMap.setStatus(fromMediaUrl, CacheItem.CacheStatus.DOWNLOADED);
            // The autoplay PendingIntent came from the caller of startDownload; a cancelled one is
            // ignored so that the bookkeeping below still runs.
            if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
              PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
              if (pendingIntent != null) {
                try {
                  pendingIntent.send();
                } catch (PendingIntent.CanceledException e) {
                  // Intentionally ignored.
                }
              }
            }

            // Taken before the URL is removed from pendingDownloads, because after removal
            // isPending would return false and the counter would not be lowered.
            boolean wasPending = isClientActive || isPending(fromMediaUrl);

            if (pendingDownloads != null) {
              pendingDownloads.remove(fromMediaUrl);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }

            broadcastDownloaded(fromMediaUrl, toPath);

            // Only downloads counted by this service lower the counter; a tracked URL that was
            // neither active nor pending leaves it unchanged.
            if (wasPending) {
              activeDownloads--;
              // Clamping keeps extra completions from driving the count negative; when the last
              // one finishes the map is saved and stopForeground(true) removes the download
              // notification.
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }

          }
          // This branch also runs for a URL the active map tracks when the names differ, so such a
          // download is both recorded above and forwarded to the updater.
          if (!isClientActive) {
            // The download belongs to another cache file; let the updater record it.
            String toPath = intent.getStringExtra(EXTRA_TO_PATH);
            // All three values must be non-empty; otherwise nothing is forwarded and the download
            // is not recorded in the other cache.
            if (audioCacheFileName != null && !audioCacheFileName.isEmpty()
                && fromMediaUrl != null && !fromMediaUrl.isEmpty()
                && toPath != null && !toPath.isEmpty()) {
              // All of the downloader's extras, the autoplay intent included, are copied first,
              // then the cache name, key and path are set explicitly for the updater.
              Intent updaterIntent = new Intent(UPDATER_ACTION_SET_DOWNLOADED,
                  null, getApplicationContext(), AudioCacheUpdater.class);
              if (intent != null) {
                updaterIntent.putExtras(intent.getExtras());
              }
              updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFileName);
              updaterIntent.putExtra(EXTRA_KEY, fromMediaUrl);
              updaterIntent.putExtra(EXTRA_PATH, toPath);
              ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
            }
          }
        }
        // Returning here keeps the remaining action checks from running for a DOWNLOADED
        // broadcast.
        return;
      }

      String progressMediaUrl;
      if (DOWNLOADER_PROGRESS.equals(action)) {

        // Progress only refreshes the notification; it changes no cache status and no counters.
        progressMediaUrl = intent.getStringExtra(EXTRA_FROM_URI);
        if (progressMediaUrl != null && progressMediaUrl.length() > 0
            && (isClientActive || cacheMap.isTracked(progressMediaUrl))) {
          long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
          long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
          String description = "";
          String filePath = intent.getStringExtra(EXTRA_TO_PATH);
          if (filePath != null) {
            // The text shown is the part after the last '/', or after the last '\\' when there is
            // no '/'; "/data/cache/abc.mp3" gives "abc.mp3", and a path with neither separator is
            // shown whole.
            int separator = filePath.lastIndexOf('/');
            if (separator < 0) {
              separator = filePath.lastIndexOf('\\');
            }
            if (separator >= 0) {
              description = filePath.substring(separator + 1);
            } else {
              description = filePath;
            }
          }
          // Byte counts default to 0 when absent and are cast to int for the notification API.
          Notification notification = getNotificationBuilder()
              .setContentText(description)
              .setProgress((int) totalBytes, (int) progressBytes, false)
              .build();
          // Uses the same id as startForeground, so this replaces the foreground notification
          // instead of adding a second one.
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
        return;
      }

      if (DOWNLOADER_DOWNLOADING.equals(action)) {

        progressMediaUrl = intent.getStringExtra(EXTRA_FROM_URI);
        if (progressMediaUrl != null && progressMediaUrl.length() > 0
            && (isClientActive || cacheMap.isTracked(progressMediaUrl))) {
          String toPath = intent.getStringExtra(EXTRA_TO_PATH);
          // Marks the URL pending without touching activeDownloads, which startDownload already
          // raised; adding a URL twice leaves the set unchanged.
          cacheMap.setStatus(progressMediaUrl, CacheItem.CacheStatus.DOWNLOADING);
          addPending(progressMediaUrl);
          broadcastDownloading(progressMediaUrl, toPath);
        }
        return;
      }

      if (DOWNLOADER_CANCELLED.equals(action)) {

        progressMediaUrl = intent.getStringExtra(EXTRA_FROM_URI);
        if (progressMediaUrl != null && progressMediaUrl.length() > 0
            && (isClientActive || cacheMap.isTracked(progressMediaUrl))) {
          // Cancel sets CANCELLED but sends no client broadcast; only the counter and the pending
          // set are updated.
          cacheMap.setStatus(progressMediaUrl, CacheItem.CacheStatus.CANCELLED);
          if (isClientActive || isPending(progressMediaUrl)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(progressMediaUrl);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
        return;
      }

      if (DOWNLOADER_ERROR.equals(action)) {

        progressMediaUrl = intent.getStringExtra(EXTRA_FROM_URI);
        if (progressMediaUrl != null && progressMediaUrl.length() > 0
            && (isClientActive || cacheMap.isTracked(progressMediaUrl))) {
          // A non-empty downloader message becomes the error broadcast's payload; without one
          // broadcastError sends an empty payload.
          cacheMap.setStatus(progressMediaUrl, CacheItem.CacheStatus.ERROR);

          // Broadcast error.
          String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
          if (errorMessage != null && errorMessage.length() > 0) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_ERROR);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILE, errorMessage);
            localBroadcastManager.sendBroadcast(broadcastIntent);
          } else {
            broadcastError();
          }

          // Notify service that it can shut down.
          if (isClientActive || isPending(progressMediaUrl)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(progressMediaUrl);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Handles two kinds of loads, told apart by EXTRA_MERGE_AND_DELETE: merge loads started by
   * loadCache for some other file, and plain loads started by startLoad for the current file.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (LOADER_LOADED.equals(action)) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        if (fileName != null && fileName.length() > 0) {
          if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
            // Merge the loaded file onto the in-memory cache, then delete it.
            if (fileName != null && fileName.length() > 0) {
              // The loaded map is taken from the static registry under fileName; if no map is
              // registered there, nothing is merged, marked or broadcast.
              if (!fileName.equals(currentName)) {
                AudioCacheMap source = getCacheMap(fileName);
                if (source != null) {
                  if (source != null) {
                    source.deleteCallback = deleteCallback;
                    source.statusListener = cacheStatusListener;
                    // Merge the loaded cache with the active cache.
                    if (source != cacheMap && cacheMap != null) {
                      source.mergeFrom(cacheMap);
                    }
                    cacheMap = source;
                    putCacheMap(currentName, cacheMap);
                  }
                  // getFileStreamPath resolves the name inside the app's private files directory;
                  // the FileChecker callback discards its result, so the marking and removal below
                  // proceed whatever it reports.
                  File cacheFile = getFileStreamPath(fileName);
                  String path = cacheFile.getAbsolutePath();
                  if (cacheFile.exists()) {
                    new FileChecker(new FileChecker.FileCheckCallback() {
                      @Override
                      public void onResult(boolean success) {
                      }
                    }).execute(new String[]{path});
                  }
                  // Mark this file so it is not merged again.
                  markNotFound(AudioCacheService.this, fileName);
                  // Dropping the name from the registry keeps getCacheMap and findCachedFile from
                  // returning the merged-away map, and the not-found flag keeps loadCache from
                  // requesting it again.
                  if (fileName != null && fileName.length() > 0) {
                    if (cacheMaps != null) {
                      cacheMaps.remove(fileName);
                    }
                  }
                  // Consider the external cache as changed.
                  lastChangeTime = System.currentTimeMillis();

                  // Since the cache has changed, force a client-side
                  // update.
                  broadcastLoaded(fileName);
                }
              }
            }
          } else {
            // A plain load counts only for the current file; switchCache with merge folds the
            // current items into the map registered under that name.
            if (fileName.equals(currentName)) {
              // This load request has been fulfilled.
              switchCache(fileName, true);
              // Clearing nextName here keeps a later saver outcome from starting a redundant load
              // of the same file.
              if (fileName.equals(nextName))
              {
                nextName = "";
              }

              // Consider the external cache as changed.
              lastChangeTime = System.currentTimeMillis();

              // Since the cache has changed, force a client-side update.
              broadcastLoaded(fileName);
              // Cleared only after switchCache: while loadingName still equals fileName, the
              // startLoad that switchCache calls when no map is registered is skipped instead of
              // reloading the file.
              loadingName = "";
            }
          }
        }

        return;
      }

      // Cancellations for any name other than the load in flight are ignored.
      if (LOADER_CANCELLED.equals(action)) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        if (fileName != null && fileName.equals(loadingName)) {
          broadcastCancelled(fileName);
          loadingName = "";
        }
        return;
      }

      if (LOADER_FILE_NOT_FOUND.equals(action)) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // A missing merge source is only recorded in preferences; clients get no broadcast and
        // loadingName is untouched.
        if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
          // Remember that this file does not exist.
          markNotFound(AudioCacheService.this, fileName);
          return;
        }
        if (fileName != null && fileName.equals(loadingName)) {
          broadcastError();
          loadingName = "";
        }
        return;
      }

      if (LOADER_ERROR.equals(action)) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Errors from merge loads are dropped; only a failure of the current plain load is
        // reported and clears loadingName.
        if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
          if (fileName != null && fileName.equals(loadingName)) {
            broadcastError();
            loadingName = "";
          }
        }
        return;
      }
    }
  }

  /**
   * Every outcome counts only if it names the save in flight; each one clears savingName and then
   * starts any load queued in nextName.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (SAVER_SAVED.equals(action)) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        if (fileName != null && fileName.equals(savingName)) {
          // A change stamped before the save started counts as saved; one made while the saver
          // was running is saved next time.
          lastSaveTime = saveStartTime;
          broadcastSaved(fileName);
          savingName = "";
          // Load next outstanding cache.
          if (nextName != null && nextName.length() > 0) {
            startLoad(nextName);
            nextName = "";
          }
        }
        return;
      }

      if (SAVER_CANCELLED.equals(action)) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        if (fileName != null && fileName.equals(savingName)) {
          // A cancelled save does not move lastSaveTime, so hasUnsavedChanges stays true and a
          // later saveIfChanged retries it.
          broadcastCancelled(fileName);
          savingName = "";
          // Load next outstanding cache.
          if (nextName != null && nextName.length() > 0) {
            startLoad(nextName);
            nextName = "";
          }
        }
        return;
      }

      if (SAVER_ERROR.equals(action)) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        if (fileName != null && fileName.equals(savingName)) {
          // As with a cancel, lastSaveTime is unchanged after an error, so the changes remain
          // unsaved.
          broadcastError();
          savingName = "";
          // Load next outstanding cache.
          if (nextName != null && nextName.length() > 0) {
            startLoad(nextName);
            nextName = "";
          }
        }
      }
    }
  }

  /**
   * Receives the updater's outcome for downloads that were recorded in another cache file; the key
   * is the media URL.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (UPDATER_SAVED.equals(action)) {

        String key = intent.getStringExtra(EXTRA_KEY);
        if (key != null && key.length() > 0) {
          String path = intent.getStringExtra(EXTRA_PATH);
          if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (pendingIntent != null) {
              try {
                pendingIntent.send();
              } catch (PendingIntent.CanceledException e) {
                // Intentionally ignored.
              }
            }
          }
          // The DOWNLOADED broadcast is sent whether or not the key was pending; only a pending
          // key lowers the counter and may end the foreground state.
          if (isPending(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            broadcastDownloaded(key, path);
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          } else {
            broadcastDownloaded(key, path);
          }
        }
        return;
      }

      // Cancel and error outcomes send no client broadcast; they only release a pending key and
      // its counter slot.
      if (UPDATER_CANCELLED.equals(action)) {
        String key = intent.getStringExtra(EXTRA_KEY);
        if (key != null && key.length() > 0) {
          if (isPending(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
        return;
      }

      if (UPDATER_ERROR.equals(action)) {
        String key = intent.getStringExtra(EXTRA_KEY);
        if (key != null && key.length() > 0) {
          if (isPending(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    // The binder wraps this instance so bound clients can call the public methods directly.
    return new ServiceBinder<>(this);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true asks the system to call onRebind when clients bind again after all have
    // unbound.
    return true;
  }

  @Override
  public void onCreate () {
    super.onCreate();

    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    ConnectivityUtils.setContext(this);

    // Initialize notification channel.
    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Channels exist only from API 26; the id "audio_cache" matches the one getNotificationBuilder
    // uses, and the channel is low importance, hidden on the lock screen and silent.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      int importance = NotificationManager.IMPORTANCE_LOW;
      NotificationChannel mChannel = new NotificationChannel("audio_cache",
          getString(R.string.audio_manager_notification_channel), importance);
      mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      mChannel.setShowBadge(false);
      mChannel.enableLights(false);
      mChannel.enableVibration(false);
      notificationManager.createNotificationChannel(mChannel);
    }

    // The field initializer already built a map; it is replaced only when missing or when it is
    // the shared defaultMap, so that map is never given this service's listener.
    if (cacheMap == null || cacheMap == AudioCacheMap.defaultMap) {
      cacheMap = new AudioCacheMap(deleteCallback);
    }
    cacheMap.statusListener = cacheStatusListener;

    // Each receiver is registered once, guarded by its null field, with the same CATEGORY_DEFAULT
    // the broadcasts carry; onDestroy unregisters them and nulls the fields.
    if (downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter(DOWNLOADER_DOWNLOADED);
      filter.addAction(DOWNLOADER_DOWNLOADING);
      filter.addAction(DOWNLOADER_PROGRESS);
      filter.addAction(DOWNLOADER_CANCELLED);
      filter.addAction(DOWNLOADER_ERROR);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        localBroadcastManager.registerReceiver(downloaderReceiver, filter);
      }
    }

    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter(SAVER_SAVED);
      filter.addAction(SAVER_CANCELLED);
      filter.addAction(SAVER_ERROR);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        localBroadcastManager.registerReceiver(saverReceiver, filter);
        // Registering the saver and loader receivers also resets the matching in-flight name to
        // empty.
        savingName = "";
      }
    }

    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter(LOADER_LOADED);
      filter.addAction(LOADER_FILE_NOT_FOUND);
      filter.addAction(LOADER_CANCELLED);
      filter.addAction(LOADER_ERROR);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        localBroadcastManager.registerReceiver(loaderReceiver, filter);
        loadingName = "";
      }
    }

    if (updaterReceiver == null) {
      IntentFilter filter = new IntentFilter(UPDATER_SAVED);
      filter.addAction(UPDATER_CANCELLED);
      filter.addAction(UPDATER_ERROR);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        localBroadcastManager.registerReceiver(updaterReceiver, filter);
      }
    }
  }

  @Override
  public int onStartCommand (Intent intent, int flags, int startID) {
    // Every action leads to START_NOT_STICKY, so the system does not recreate the service after
    // killing it unless start intents are still pending.
    String action = intent.getAction();
    if (action.equals(ACTION_START)) {
    } else if (action.equals(ACTION_SAVE_CACHE)) {
      String fileName = intent.getStringExtra(EXTRA_FILENAME);
      // An empty or missing name falls back to currentName; if both are empty, startSave ignores
      // the request.
      if (fileName == null || fileName.length() == 0) {
        if (currentName != null && currentName.length() > 0) {
          fileName = currentName;
        }
      }
      boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
      // With onlyIfChanged set, the save is skipped when lastChangeTime is not later than
      // lastSaveTime.
      if (!onlyIfChanged || hasUnsavedChanges()) {
        saveCache(fileName);
      }
    } else if (action.equals(ACTION_LOAD_CACHE)) {
      String fileName = intent.getStringExtra(EXTRA_FILENAME);
      if (fileName == null || fileName.length() == 0) {
        if (currentName != null && currentName.length() > 0) {
          fileName = currentName;
        }
      }
      // The load does not switch caches; its result is applied by the loader receiver only if the
      // name equals currentName at that time.
      startLoad(fileName);
    } else if (action.equals(ACTION_SET_ITEM)) {
    } else if (action.equals(ACTION_DOWNLOAD)) {
      String uri = intent.getStringExtra(EXTRA_FROM_URI);
      boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
      boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
      PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
      startDownload(uri, overwrite, autoplay, autoplayIntent);
    } else if (action.equals(ACTION_DELETE)) {
      String uri = intent.getStringExtra(EXTRA_FROM_URI);
      deleteCache(uri);
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy () {
    // Receivers are removed before the final save, so the outcome of the save started below is not
    // observed by this instance.
    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingName = "";
    }
    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingName = "";
    }
    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    saveIfChanged();
    // Callbacks are detached because the map may remain in the static registry and would otherwise
    // keep calling into this destroyed service.
    if (cacheMap != null) {
      cacheMap.statusListener = null;
      cacheMap.deleteCallback = null;
    }
    cacheMap = null;
    super.onDestroy();
  }

  @Override
  public void onTaskRemoved (Intent root) {
    super.onTaskRemoved(root);
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  /**
   * A null map removes the entry and an empty or null name is ignored; the registry is created on
   * first use.
   */
  public static void putCacheMap (String cacheName, AudioCacheMap cacheMap) {
    if (cacheName != null && cacheName.length() > 0) {
      if (cacheMaps == null) {
        cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
      }
      if (cacheMaps != null) {
        if (cacheMap != null) {
          cacheMaps.put(cacheName, cacheMap);
        } else {
          cacheMaps.remove(cacheName);
        }
      }
    }
  }

  /**
   * Returns null for an empty name or before any map has been registered.
   */
  public static AudioCacheMap getCacheMap (String cacheName) {
    if (cacheName != null && cacheName.length() > 0) {
      if (cacheMaps != null) {
        return cacheMaps.get(cacheName);
      }
    }
    return null;
  }

  /**
   * The downloaded file of a pinned item for this URL in any registered map, if it exists.
   */
  public static File findCachedFile(String url) {
    // ConcurrentHashMap iteration has no fixed order, so when several maps hold a matching file
    // for the URL, which one is returned is unspecified.
    if (cacheMaps != null) {
      for (AudioCacheMap map : cacheMaps.values()) {
        String path = map.getPath(url);
        if (map.getItem(url).cached && path.length() > 0 && new File(path).exists()) {
          return new File(path);
        }
      }
    }
    return null;
  }

  public final String getFilePath(String fileName) {
    // Resolves the name against the directory AudioCacheMap.getDirectory returns.
    return new File(AudioCacheMap.getDirectory(), fileName).getPath();
  }

  /**
   * Requests a merge-and-delete load of another cache file, skipping names flagged as not found
   * and the current name; its result is merged in the loader receiver.
   */
  public final void loadCache(String cacheName) {
    if (cacheName.length() > 0) {
      boolean notFound = false;
      if (cacheName != null && cacheName.length() > 0) {
        SharedPreferences sharedPreferences = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
          notFound = sharedPreferences.getBoolean(FILE_NOT_FOUND_PREFIX + cacheName, false);
        }
      }
      if (!notFound && !cacheName.equals(currentName)) {
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, cacheName);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
        startService(intent);
      }
    }
  }

  /**
   * Selecting the current name does nothing. With a named active cache, it is registered and saved
   * under its old name before switching without a merge; with no name yet, the unnamed items are
   * merged into the selected cache.
   */
  public final void selectCache(String cacheName) {
    if (cacheName.length() > 0) {
      if (cacheMap != null) {
        if (cacheName.equals(currentName)) {
          return;
        }
        if (currentName != null && currentName.length() > 0) {
          putCacheMap(currentName, cacheMap);
          // The save runs under the old name before switchCache replaces cacheMap, and the
          // registry entry keeps the old map reachable by that name.
          saveCache(currentName);
          switchCache(cacheName, false);
        } else {
          switchCache(cacheName, true);
        }
      } else {
        switchCache(cacheName, false);
      }
    }
  }

  /**
   * If no map is registered under this name, a new one (holding the current items when merging)
   * is registered and a load is started. That load's LOADED broadcast later merges into it.
   * currentName is set last in both branches.
   */
  private void switchCache(String cacheName, boolean merge) {
    AudioCacheMap newCacheMap = getCacheMap(cacheName);
    if (newCacheMap == null) {
      AudioCacheMap oldCacheMap = cacheMap;
      cacheMap = new AudioCacheMap(deleteCallback);
      if (merge && oldCacheMap != null) {
        cacheMap.mergeFrom(oldCacheMap);
      }
      cacheMap.statusListener = cacheStatusListener;
      putCacheMap(cacheName, cacheMap);
      startLoad(cacheName);
    } else {
      // A registered map may have been created elsewhere or had its callbacks cleared in
      // onDestroy, so this service's callbacks are reattached before use.
      newCacheMap.deleteCallback = deleteCallback;
      newCacheMap.statusListener = cacheStatusListener;
      if (merge && cacheMap != null) {
        if (newCacheMap != cacheMap) {
          newCacheMap.mergeFrom(cacheMap);
        }
      }
      cacheMap = newCacheMap;
    }
    currentName = cacheName;
  }

  /**
   * Saves the active map under the given name whether or not anything changed.
   */
  private void saveCache(String cacheFileName)
  {
    startSave(cacheFileName, cacheMap);
  }

  private void saveIfChanged() {
    if (hasUnsavedChanges()) {
      // Uses currentName, so with no selected cache the empty name makes startSave do nothing.
      startSave(currentName, cacheMap);
    }
  }

  private boolean hasUnsavedChanges() {
    return (lastChangeTime > lastSaveTime);
  }

  /**
   * Only the name is passed to the saver; the map is put into the static registry under that name
   * first. A request for the name already saving is dropped, not queued.
   */
  private void startSave(final String cacheName, final AudioCacheMap cacheMap) {
    if (cacheName != null && cacheName.length() > 0) {
      if (cacheMap != null) {
        if (!cacheName.equals(savingName)) {
          Intent saverIntent = new Intent(this, AudioCacheSaver.class);
          putCacheMap(cacheName, cacheMap);
          saverIntent.putExtra(AudioCacheService.EXTRA_FILENAME, cacheName);
          savingName = cacheName;
          // Stamped when the save starts; the saver receiver copies it into lastSaveTime so
          // changes made during the save still count as unsaved.
          saveStartTime = System.currentTimeMillis();
          ContextCompat.startForegroundService(this, saverIntent);
        }
      }
    }
  }

  /**
   * A repeat request for the load in flight is dropped, and a matching nextName is cleared because
   * that load is now running.
   */
  final void startLoad(final String cacheName) {
    if (cacheName != null && cacheName.length() > 0) {
      if (!cacheName.equals(loadingName)) {
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra(AudioCacheService.EXTRA_FILENAME, cacheName);
        loadingName = cacheName;
        startService(loaderIntent);
        if (cacheName.equals(nextName)) {
          nextName = "";
        }
      }
    }
  }

  private void addPending(String key) {
    if (pendingDownloads == null) {
      // The set is created on demand and reset to null by the removal paths once empty.
      pendingDownloads = new ArraySet<>();
    }
    pendingDownloads.add(key);
  }

  final boolean isPending(String key) {
    return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
  }

  /**
   * The broadcast helpers below all send through localBroadcastManager with CATEGORY_DEFAULT; the
   * downloading, downloaded and deleted ones carry the source URL and the local path.
   */
  private void broadcastDownloading(String fromPath, String toPath) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_DOWNLOADING);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FROM_URI, fromPath);
    broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
    localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  final void broadcastDownloaded(String fromPath, String toPath) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_DOWNLOADED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FROM_URI, fromPath);
    broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
    localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  final void broadcastDeleted(String fromPath, String toPath) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_DELETED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FROM_URI, fromPath);
    broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
    localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  private void broadcastSaved(String cacheName) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, cacheName);
    localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  final void broadcastLoaded(String cacheName) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_LOADED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, cacheName);
    localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  final void broadcastCancelled(String cacheName) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_CANCELLED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, cacheName);
    localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Carries an empty file extra; broadcastErrorMessage is the variant with a file and a message.
   */
  final void broadcastError() {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILE, "");
    localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  final void broadcastErrorMessage(String file, String message) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
    broadcastIntent.putExtra(EXTRA_FILE, file);
    localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * apply() writes the flag asynchronously; empty or null names are ignored.
   */
  private static void markNotFound(Context context, String cacheName) {
    if (cacheName != null && cacheName.length() > 0) {
      SharedPreferences sharedPreferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
      if (sharedPreferences != null) {
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        if (sharedPreferencesEditor != null) {
          sharedPreferencesEditor.putBoolean(FILE_NOT_FOUND_PREFIX + cacheName, true);
          sharedPreferencesEditor.apply();
        }
      }
    }
  }

  public final boolean download(String fromPath) {
    // Shorthand for a download without overwrite, autoplay or an autoplay intent.
    return startDownload(fromPath, false, false, null);
  }

  private NotificationCompat.Builder getNotificationBuilder() {
    // Built once and reused, so the progress notifications and each startForeground share its
    // title, icon and channel; callers change only the content text.
    if (notificationBuilder == null) {
      Context context = getApplicationContext();
      notificationBuilder = new NotificationCompat.Builder(context, "audio_cache")
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory(Notification.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * A URL that is already pending returns true at once and is not counted again. The counter goes
   * up and the service enters the foreground only just before the downloader is started.
   */
  public final boolean startDownload(String fromPath, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
    if (isPending(fromPath)) {
      return true;
    }
    // Built before the checks and resets the shared builder's text to empty, even on paths that
    // return without starting a download.
    Notification notification = getNotificationBuilder()
        .setContentText("")
        .build();
    if (cacheMap != null && fromPath != null && fromPath.length() > 0) {
      // An entry whose file still exists is reported as ALREADY_IN_CACHE with status READY,
      // without starting a download or raising the counter.
      if (!overwrite && cacheMap.contains(fromPath)){
        String toPath = cacheMap.getPath(fromPath);
        if (new File(toPath).exists()) {
          cacheMap.setStatus(fromPath, CacheItem.CacheStatus.READY);
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_FROM_URI, fromPath);
          broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
          localBroadcastManager.sendBroadcast(broadcastIntent);
          return true;
        }
      }
      // Returns false when storage is unavailable or when the map or URL is missing or empty.
      if (ConnectivityUtils.isStorageAvailable()) {
        cacheMap.setStatus(fromPath, CacheItem.CacheStatus.QUEUED);
        // The directory is created before a path inside it is handed to the downloader.
        new File(cacheMap.getDirectory()).mkdirs();
        // The path is created, stored in the map, then read back from the map for the downloader
        // intent.
        String toPath = cacheMap.createPath(fromPath);
        cacheMap.setPath(fromPath, toPath);
        Intent downloaderIntent = new Intent(this, FileDownloader.class);
        downloaderIntent.putExtra(EXTRA_FROM_URI, fromPath);
        downloaderIntent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(fromPath));
        downloaderIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
        downloaderIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
        // Tags the download with the current cache name; if the user switches caches before it
        // finishes, its DOWNLOADED broadcast is forwarded to the updater.
        downloaderIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentName);
        downloaderIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        if (autoplayIntent != null) {
          downloaderIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        // The downloader is told not to overwrite regardless of the overwrite argument, which only
        // decides whether the existing-file check above is skipped.
        downloaderIntent.putExtra(EXTRA_OVERWRITE, false);
        ArrayList<String> unacceptableContentTypes = new ArrayList<String>();
        unacceptableContentTypes.add("text/html");
        downloaderIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableContentTypes);
        // The counter rises and the service enters the foreground before the downloader starts;
        // the later DOWNLOADING broadcast adds the URL to the pending set again, which leaves it
        // unchanged.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        startService(downloaderIntent);
        addPending(fromPath);
        return true;
      }
    }
    return false;
  }

  /**
   * Only QUEUED or DOWNLOADING items get a cancel request; the status is not changed here but when
   * the downloader's CANCELLED broadcast arrives.
   */
  public final void cancelDownload(String fromPath) {
    if (cacheMap != null && fromPath != null && fromPath.length() > 0) {
      CacheItem.CacheStatus status = cacheMap.getStatus(fromPath);
      if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
        Intent downloaderIntent = new Intent(DOWNLOADER_ACTION_CANCEL, null,
            getApplicationContext(), FileDownloader.class);
        downloaderIntent.putExtra(EXTRA_FROM_URI, fromPath);
        downloaderIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        downloaderIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentName);
        startService(downloaderIntent);
      }
    }
  }

  /**
   * Called by the map with the result of a deletion; success becomes a DELETED broadcast and
   * failure an error naming the URL with a message that includes the path.
   */
  private final AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
    @Override
    public void onDeleteResult(String key, String path, boolean success) {
      if (success) {
        broadcastDeleted(key, path);
      } else {
        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
      }
    }
  };

  /**
   * Instance fields initialize in textual order, so deleteCallback, declared above, is already set
   * when this map is constructed; onCreate may replace the map.
   */
  AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

  /**
   * Each status change marks the cache as changed, broadcasts the enum name with the URL, and then
   * forwards to externalListener.
   */
  private StatusListener cacheStatusListener = new PlaylistSnapshot.StatusListener() {
    @Override
    public void onStatusChanged(String fileName, CacheItem.CacheStatus status) {
      lastChangeTime = System.currentTimeMillis();
      Intent statusChangeIntent = new Intent();
      statusChangeIntent.setAction(BROADCAST_STATUS_CHANGE);
      statusChangeIntent.addCategory(Intent.CATEGORY_DEFAULT);
      statusChangeIntent.putExtra(EXTRA_STATUS, status.name());
      statusChangeIntent.putExtra(EXTRA_FILE, fileName);
      localBroadcastManager.sendBroadcast(statusChangeIntent);
      if (externalListener != null) {
        externalListener.onStatusChanged(fileName, status);
      }
    }
  };

  /**
   * Returns false when storage is unavailable or when the URL is untracked, even if a local file
   * exists. It returns true for a tracked URL even when its path is empty.
   */
  public final boolean deleteCache(String fromPath) {
    if (cacheMap != null && fromPath != null && fromPath.length() > 0) {
      if (ConnectivityUtils.isStorageAvailable()) {
        if (cacheMap.contains(fromPath)) {
          final String path = cacheMap.getPath(fromPath);
          if (path != null && path.length() > 0) {
            final String key = fromPath;
            // An existing file is passed to FileChecker; only a successful result unpins the
            // entry, sets READY and broadcasts DELETED.
            if (new File(path).exists()) {
              new FileChecker(new FileChecker.FileCheckCallback() {
                  @Override
                  public void onResult(boolean success) {
                    if (success) {
                      // File deleted.
                      cacheMap.setPinned(key, false);
                      cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                      broadcastDeleted(key, path);
                    } else {
                      broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                    }
                  }
              }).execute(path);
            } else {
              // File already deleted. Update status only.
              cacheMap.setPinned(key, false);
              cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
            }
          }
          // Returns true for a tracked URL before the asynchronous check has finished, so true
          // means the request was accepted, not that the file is gone.
          return true;
        }
      }
    }
    return false;
  }

  public final CacheItem getCacheItem (String originalLocation) {
    if (cacheMap != null) {
      return cacheMap.getItem(originalLocation);
    } else {
      // Without a map, callers get the empty item instead of null.
      return CacheItem.empty();
    }
  }

  public final boolean isTracked (String originalLocation) {
    // The next four accessors fall back to false or do nothing when cacheMap is null, as it is
    // after onDestroy.
    if (cacheMap != null) {
      return cacheMap.isTracked(originalLocation);
    } else {
      return false;
    }
  }

  public final boolean contains (String originalLocation) {
    if (cacheMap != null) {
      return cacheMap.contains(originalLocation);
    } else {
      return false;
    }
  }

  public final void setPinned(String fromPath, boolean pinned) {
    if (cacheMap != null) {
      cacheMap.setPinned(fromPath, pinned);
    }
  }

  public final void setProgress(String key, int progress) {
    if (cacheMap != null) {
      cacheMap.setProgress(key, progress);
    }
  }

  public final void setStatus(String key, CacheItem.CacheStatus status) {
    if (cacheMap != null) {
      cacheMap.setStatus(key, status);
    }
  }

  public final String getPath(String key) {
    if (cacheMap != null) {
      return cacheMap.getPath(key);
    }
    // An empty string, not null, stands for no path when there is no map.
    return "";
  }
}
