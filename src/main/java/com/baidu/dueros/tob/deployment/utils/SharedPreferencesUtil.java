package com.baidu.dueros.tob.deployment.utils;

import android.content.Context;

/**
 * The screens' typed reads and writes over the app's preference store; a missing int reads 0 and a
 * missing string "".
 */
public class SharedPreferencesUtil extends com.baidu.dueros.wifi.utils.SharedPreferencesUtil {

    public static void putInt(Context context, String key, int value) {
        put(context, key, value);
    }

    public static void putString(Context context, String key, String value) {
        put(context, key, value);
    }

    public static int getInt(Context context, String key) {
        return get(context, key, 0);
    }

    public static String getString(Context context, String key) {
        return get(context, key, "");
    }
}
