/*
 * Thin wrappers over android.util.Log under one default tag; verbose, debug and info lines are
 * dropped while isDebug is false, but warnings and errors are always written.
 */
package com.baidu.dueros.tob.core;

import android.util.Log;

/**
 * The app's log; isDebug turns the verbose, debug and info levels on.
 */
public class LogUtils {
    private static final String TAG = "TobDeployment";
    /**
     * Public and mutable, so any code can switch the gated levels while the app runs.
     */
    public static boolean isDebug = true;

    public static void v(String msg) {
        if (isDebug) Log.v(TAG, msg);
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (isDebug) Log.d(tag, msg);
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        if (isDebug) Log.i(tag, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
