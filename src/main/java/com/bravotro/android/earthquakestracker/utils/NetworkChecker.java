/*
 * Returns 3 when any network known to the connectivity service is in the CONNECTED state, and 0
 * otherwise, including when the context or the service is null.
 */
package com.bravotro.android.earthquakestracker.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class NetworkChecker {

  static int getConnectionType(final Context context) {

    if (context == null) {
      return 0;
    }
    return queryConnectionType(context);
  }

  private static int queryConnectionType(final Context context) {
    ConnectivityManager connectivityManager =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (connectivityManager != null) {
      NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
      if (networkInfos != null) {
        for (NetworkInfo networkInfo : networkInfos) {
          // The first connected network ends the scan; what kind of network it is plays no part.
          if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
            return 3;
          }
        }
      }
    }
    return 0;
  }
}
