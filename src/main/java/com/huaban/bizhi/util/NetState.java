/*
 * Answers whether the device's Wi-Fi network is connected right now, using the platform
 * connectivity service.
 */
package com.huaban.bizhi.util;

import android.content.Context;
import android.net.ConnectivityManager;

public class NetState {

    public static boolean isWifi(Context context) {      
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);     
        // Only the Wi-Fi network type is checked, so a link over mobile data alone yields false.
        return cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
    }
}
