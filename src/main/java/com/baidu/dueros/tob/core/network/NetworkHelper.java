/*
 * Holds one shared OkHttpClient and sends each BaseRequest as a JSON POST. init keeps the decoder
 * and starts a fresh builder, which cookieJar and networkInterceptor add to; build then publishes
 * the client through a volatile field. post reads that field once, enqueues the call, reads the
 * body on OkHttp's thread and posts either deliver or fail to the main looper.
 */
package com.baidu.dueros.tob.core.network;

import android.os.Handler;
import android.os.Looper;

import com.baidu.dueros.common.Config;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CookieJar;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * The app's HTTP stack, set up once by AppManager.init (after the user's privacy consent): init with the decoder,
 * then cookieJar and networkInterceptor, then build. Requests go to the address Config.url gives; until the stack
 * is built they fail at once. Answers reach the request's callback on the main looper.
 */
public class NetworkHelper {
    private static final NetworkHelper INSTANCE = new NetworkHelper();
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Null until init, so calling cookieJar or networkInterceptor before init throws a
     * NullPointerException.
     */
    private OkHttpClient.Builder builder;
    private NetworkDecoder decoder;
    /**
     * Volatile so that a post on any thread sees the client build has published.
     */
    private volatile OkHttpClient client;

    public static NetworkHelper getInstance() {
        return INSTANCE;
    }

    public NetworkHelper init(NetworkDecoder decoder) {
        this.decoder = decoder;
        builder = new OkHttpClient.Builder();
        return this;
    }

    public NetworkHelper cookieJar(CookieJar cookieJar) {
        builder.cookieJar(cookieJar);
        return this;
    }

    public NetworkHelper networkInterceptor(Interceptor interceptor) {
        builder.addNetworkInterceptor(interceptor);
        return this;
    }

    public void build() {
        client = builder.build();
    }

    private static void onMainLooper(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** POSTs the request's JSON body. */
    public void post(BaseRequest request) {
        // Read once into a local, so the null check and the call both use the same client even if
        // build runs in between.
        OkHttpClient http = client;
        if (http == null) {
            onMainLooper(() -> request.fail(-1, new IllegalStateException("network not initialised")));
            return;
        }
        // A request without a body still sends an empty JSON-typed body.
        String body = request.getBodyJson() == null ? "" : request.getBodyJson();
        Request httpRequest = new Request.Builder().url(Config.url(request.getUrl()))
                .post(RequestBody.create(body, JSON)).build();
        http.newCall(httpRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onMainLooper(() -> request.fail(-1, e));
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                int code = response.code();
                // The body is read here on OkHttp's thread, before close, because it can no longer
                // be read afterwards; a missing body becomes an empty string.
                String text = response.body() == null ? "" : response.body().string();
                response.close();
                onMainLooper(() -> {
                    // isSuccessful only checks the status code for 2xx, so it still works after
                    // close; e.g. a 404 reaches fail with a null cause.
                    if (response.isSuccessful()) {
                        request.deliver(code, text, decoder);
                    } else {
                        request.fail(code, null);
                    }
                });
            }
        });
    }
}
