package com.ixtavio.chinesemusic.fulloffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Storage and network state. AudioCacheService.onCreate hands it the application context.
 */
public final class ConnectivityUtils {
  private static Context context;

  private ConnectivityUtils() {
  }

  public static void setContext(Context context) {
    ConnectivityUtils.context = context.getApplicationContext();
  }

  private static NetworkInfo getActiveNetwork() {
    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    return manager.getActiveNetworkInfo();
  }

  /** External storage is mounted: the cache's files can be used. */
  public static boolean isStorageAvailable() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /** The active network is Wi-Fi. */
  public static boolean isOnWifi() {
    NetworkInfo network = getActiveNetwork();
    return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
  }
}
