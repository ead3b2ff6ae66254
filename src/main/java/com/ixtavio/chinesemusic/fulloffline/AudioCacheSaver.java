package com.ixtavio.chinesemusic.fulloffline;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map AudioCacheService registered under a file name to that file in the app's files,
 * then answers SAVED, CANCELLED (no map registered) or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {
  private static final String BROADCAST = "com.ixtavio.chinesemusic.fulloffline.AudioCacheSaver.broadcast.";
  private static final String EXTRA_FILENAME = "com.ixtavio.chinesemusic.fulloffline.extra.FILENAME";
  private static final String CHANNEL_ID = "audio_cache";

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    startInForeground(this, 5741);
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String fileName = intent.getStringExtra(EXTRA_FILENAME);
    AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
    String result = "SAVED";
    if (map == null) {
      result = "CANCELLED";
    } else {
      try {
        save(this, fileName, map);
      } catch (IOException e) {
        result = "ERROR";
      }
    }
    reply(this, BROADCAST + result, intent);
  }

  /** Writes through a temporary file, one writer at a time (the updater writes these files too). */
  static synchronized void save(Context context, String fileName, AudioCacheMap map) throws IOException {
    File file = context.getFileStreamPath(fileName);
    File temporary = new File(file.getPath() + ".tmp");
    OutputStream out = new FileOutputStream(temporary);
    try {
      AudioCacheMap.writeTo(map, out);
    } finally {
      out.close();
    }
    if (!temporary.renameTo(file)) {
      throw new IOException("Unable to write " + file.getPath());
    }
  }

  /** Answers a request with the broadcast action, echoing the request's extras. */
  static void reply(Context context, String action, Intent request) {
    Intent reply = new Intent(action);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtras(request);
    LocalBroadcastManager.getInstance(context).sendBroadcast(reply);
  }

  /** Started with startForegroundService, the saver and the updater must enter the foreground on API 26+. */
  static void startInForeground(Service service, int notificationId) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return;
    }
    NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    String name = service.getString(R.string.audio_manager_notification_channel);
    if (manager.getNotificationChannel(CHANNEL_ID) == null) {
      manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW));
    }
    service.startForeground(notificationId, new NotificationCompat.Builder(service, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.stat_sys_download_done)
        .setContentTitle(name)
        .build());
  }
}
