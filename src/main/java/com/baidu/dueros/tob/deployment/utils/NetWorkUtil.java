package com.baidu.dueros.tob.deployment.utils;

import android.content.Context;

import com.baidu.dueros.libdlp.error.NetUtil;

public class NetWorkUtil {
    /** True when the active network is available. */
    public static boolean isNetworkConnected(Context context) {
        return NetUtil.isNetworkAvailable(context);
    }
}
