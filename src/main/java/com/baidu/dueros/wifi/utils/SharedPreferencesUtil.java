/*
 * Wraps Android SharedPreferences in static calls. Each operation opens a named private
 * preferences file, or a fixed default name when none is given. Every write goes through one
 * helper that commits synchronously. put picks the typed setter from the value's runtime class,
 * and get picks the typed getter from the default's runtime class, so a read must pass a default
 * of the same type that was stored.
 */
package com.baidu.dueros.wifi.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

public class SharedPreferencesUtil {

    private final static String SP_NAME = "com.baidu.dueros.wifi";

    public static void put(final Context context, String key, Object obj) {
        put(context, SP_NAME, key, obj);
    }


    public static void put(final Context context, final String spName, final String key, final Object obj) {
        SharedPreferences sp = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        // Null is stored as the empty string, so a later get with a String default returns the
        // empty string rather than that default.
        if (obj == null) {
            edit.putString(key, "");
        } else if (obj instanceof String) {
            edit.putString(key, (String) obj);
        } else if (obj instanceof Integer) {
            edit.putInt(key, (Integer) obj);
        } else if (obj instanceof Boolean) {
            edit.putBoolean(key, (Boolean) obj);
        } else if (obj instanceof Float) {
            edit.putFloat(key, (Float) obj);
        } else if (obj instanceof Long) {
            edit.putLong(key, (Long) obj);
        } else if (obj instanceof Set) {
            // The Set is cast to a set of strings without checking its elements.
            edit.putStringSet(key, (Set<String>) obj);
        } else {
            // Any other type is stored as its string form; for example, a Double 1.5 is saved as
            // the string 1.5 and can only be read back with a String default.
            edit.putString(key, obj.toString());
        }
        editSubmit(edit);
    }

    private static void editSubmit(final SharedPreferences.Editor edit) {
        // commit writes synchronously and returns whether it succeeded; that result is discarded,
        // so callers cannot tell if a write failed.
        edit.commit();
    }

    public static <T> T get(final Context context, String key, T defaultObj) {
        return get(context, SP_NAME, key, defaultObj);
    }

    public static <T> T get(final Context context, final String fileName, String key, T defaultObj) {
        // A null context gives null, not the default.
        if (context == null) return null;
        SharedPreferences sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        Object obj = null;
        // The type is chosen by the default, so reading a key that was stored as an int with a
        // String default makes the typed getter throw ClassCastException.
        if (defaultObj instanceof String) {
            obj = sp.getString(key, (String) defaultObj);
        } else if (defaultObj instanceof Integer) {
            obj = sp.getInt(key, (Integer) defaultObj);
        } else if (defaultObj instanceof Boolean) {
            obj = sp.getBoolean(key, (Boolean) defaultObj);
        } else if (defaultObj instanceof Float) {
            obj = sp.getFloat(key, (Float) defaultObj);
        } else if (defaultObj instanceof Long) {
            obj = sp.getLong(key, (Long) defaultObj);
        } else if (defaultObj instanceof Set) {
            obj = sp.getStringSet(key, (Set) defaultObj);
        } else {
            // A null default, or one of an unsupported type, skips the read and comes back
            // unchanged, so a Double default never sees a stored value.
            return defaultObj;
        }
        return (T) obj;
    }

    public static boolean contains(final Context context, String key) {
        return contains(context, SP_NAME, key);
    }

    public static boolean contains(final Context context, final String fileName, String key) {
        // Unlike get, this has no null check on the context.
        SharedPreferences sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return sp.contains(key);
    }

    public static Map<String, ?> getAll(final Context context) {
        return getAll(context, SP_NAME);
    }

    public static Map<String, ?> getAll(final Context context, final String fileName) {
        SharedPreferences sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return sp.getAll();
    }

    public static void remove(final Context context, String key) {
        remove(context, SP_NAME, key);
    }

    public static void remove(final Context context, final String fileName, String key) {
        SharedPreferences sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.remove(key);
        editSubmit(edit);
    }

    public static void clear(final Context context) {
        clear(context, SP_NAME);
    }

    public static void clear(final Context context, final String fileName) {
        SharedPreferences sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.clear();
        editSubmit(edit);
    }
}
