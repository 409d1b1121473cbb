/*
 * Small network helpers: one wraps a string in double quotes, and one reports whether the active
 * network is a connected Wi-Fi network. The class also holds a public mutable static timestamp.
 */
package com.baidu.dueros.wifi.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.baidu.dueros.common.Logger;

public class WifiUtils {
    public static long LAST_STOP_TIME = 0;

    public static String addQoutes(String str) {
        // For example, abc becomes "abc", and null becomes "null" inside quotes.
        return "\"" + str + "\"";
    }

    public static boolean isWifiActive(Context context) {
        ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMan != null) {
            NetworkInfo network = conMan.getActiveNetworkInfo();
            // Matches the exact type name WIFI; no active network, or a different type, gives
            // false.
            if (network != null && network.getTypeName().equals("WIFI")) {
                if (network.isConnected()) {
                    if (network.getExtraInfo() != null) {
                        Logger.i("Wi-Fi SSID from NetworkInfo extra info: " + network.getExtraInfo());
                    }
                    return true;
                }
            }
        }
        return false;
    }
}
