// Stand-in for okhttputils' log helper com.zhy.http.okhttp.utils.L (not served by any registry): a debug log.
package com.zhy.http.okhttp.utils;

import android.util.Log;

public class L {
    public static void d(String msg) {
        Log.d("OkHttp", msg);
    }
}
