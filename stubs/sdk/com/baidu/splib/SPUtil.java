// Stands in for the shared-preferences helper of com.baidu.splib: string and boolean values in one
// SharedPreferences file of the app.
package com.baidu.splib;

import android.content.Context;
import android.content.SharedPreferences;

public class SPUtil {
    public static volatile SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getSharedPreferences("ota_sp", Context.MODE_PRIVATE);
    }

    public static String getString(String key) {
        return getString(key, "");
    }

    public static String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public static void setString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public static void setBool(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
