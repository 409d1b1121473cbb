/*
 * An OkHttp interceptor that logs the method and URL before passing the request on, then logs the
 * answer's code, its URL and the time elapsed.
 */
package com.baidu.dueros.tob.core.network;

import com.baidu.dueros.tob.core.LogUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;

/**
 * Logs each request and the code of its answer, with the time it took.
 */
public class HttpLogger implements Interceptor {
    private static final String TAG = "HttpLogger";

    @Override
    public okhttp3.Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        LogUtils.d(TAG, "--> " + request.method() + " " + request.url());
        // nanoTime is monotonic; dividing the difference by 1000000 turns nanoseconds into
        // milliseconds, e.g. 25,000,000 ns logs as 25 ms.
        long start = System.nanoTime();
        okhttp3.Response response = chain.proceed(request);
        LogUtils.d(TAG, "<-- " + response.code() + " " + request.url() + " ("
                + (System.nanoTime() - start) / 1000000 + " ms)");
        return response;
    }
}
