/*
 * Writes messages to Android's log at info, debug or error level. It uses the caller's tag, or the
 * tag DuerOS for the one-argument i.
 */
package com.baidu.dueros.common;

import android.util.Log;

/**
 * Log facade of the BLE and DLP libraries.
 */
public class Logger {
    private static final String TAG = "DuerOS";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
