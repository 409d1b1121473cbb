// Stand-in for the account SDK's NDID log helper: writes to the Android log.
package com.baidu.pass.ndid.base.utils;

import android.util.Log;

public class LogUtil {

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
