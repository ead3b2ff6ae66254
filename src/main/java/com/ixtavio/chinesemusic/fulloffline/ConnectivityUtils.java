package com.ixtavio.chinesemusic.fulloffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state. AudioCacheService.onCreate hands it the application context.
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

  /** A network is connected. */
  public static boolean isOnline() {
    NetworkInfo network = getActiveNetwork();
    return network != null && network.isConnected();
  }

  /** The active network is Wi-Fi. */
  public static boolean isOnWifi() {
    NetworkInfo network = getActiveNetwork();
    return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
  }
}
