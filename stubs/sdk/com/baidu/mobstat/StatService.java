// Stand-in for the statistics SDK's StatService (com.baidu.mobstat, an analytics service that can't be had here):
// it keeps the app key and counts the app's sessions in the app's preferences; nothing is sent.
package com.baidu.mobstat;

import android.content.Context;
import android.content.SharedPreferences;

public class StatService {
    private static String appKey;

    public static void setAppKey(String key) {
        appKey = key;
    }

    /** Starts a statistics session under the app key set before. */
    public static void start(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("baidu_mobstat", Context.MODE_PRIVATE);
        prefs.edit().putString("app_key", appKey).putInt("sessions", prefs.getInt("sessions", 0) + 1).apply();
    }
}
