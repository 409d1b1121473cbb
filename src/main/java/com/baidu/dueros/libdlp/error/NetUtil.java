/*
 * Holds static helpers for network calls: appendParams builds a query string onto a URL,
 * getErrorCodeAndMsg maps a thrown exception to an ErrorResult category, and isNetworkAvailable
 * asks Android's ConnectivityManager whether the active network is available.
 */
package com.baidu.dueros.libdlp.error;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.TimeoutException;

public class NetUtil {
    /**
     * Picks '&' when the URL already contains '?' and '?' otherwise, appends each key=value
     * followed by '&', and then drops the last character. Example: "/p" with {a=1} builds
     * "/p?a=1&", trimmed to "/p?a=1"; "/p?x=0" with an empty map builds "/p?x=0&", trimmed back to
     * "/p?x=0". Pairs appear in the map's key iteration order.
     */
    public static String appendParams(String url, Map<String, String> paramsMap) {
        StringBuilder stringBuilder = new StringBuilder();
        if (url.contains("?")) {
            stringBuilder.append(url).append("&");
        } else {
            stringBuilder.append(url).append("?");
        }
        if (paramsMap != null && !paramsMap.isEmpty()) {
            for (String key : paramsMap.keySet()) {
                stringBuilder.append(key).append("=").append(paramsMap.get(key)).append("&");
            }
        }
        return stringBuilder.deleteCharAt(stringBuilder.length() - 1).toString();
    }

    /**
     * The order of tests matters. ConnectException is a SocketException and SocketTimeoutException
     * is an IOException, so the narrower checks must come first. The java.util.concurrent
     * TimeoutException is not an IOException and is grouped with socket timeouts.
     */
    public static ErrorResult getErrorCodeAndMsg(Exception exception) {
        if ((exception instanceof UnknownHostException) || (exception instanceof ConnectException)) {
            return ErrorResult.TYPE_HTTP_ERROR;
        } else if ((exception instanceof TimeoutException) || (exception instanceof SocketTimeoutException)) {
            return ErrorResult.TYPE_OUTOFTIME;
        } else {
            if (exception instanceof SocketException) {
                return ErrorResult.TYPE_SOCKET;
            }
            if (exception instanceof IOException) {
                return ErrorResult.TYPE_IO;
            }
            return exception instanceof RuntimeException ? ErrorResult.TYPE_RUN : ErrorResult.TYPE_OTHER_EXCEPTION;
        }
    }

    /**
     * 检测网络是否可用
     *
     * @param context
     * @return boolean
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean result = false;
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, getActiveNetworkInfo returns null and the result stays false.
        if (connectivity.getActiveNetworkInfo() != null) {
            result = connectivity.getActiveNetworkInfo().isAvailable();
        }
        return result;
    }
}
