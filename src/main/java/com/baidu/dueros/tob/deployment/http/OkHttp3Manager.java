/*
 * Sends asynchronous HTTP requests through one shared instance whose header and parameter maps are
 * filled by chained addHeads/addParam calls and consumed by the very next get or post. Both maps
 * are cleared as soon as a request is built, so a caller must add everything it needs right before
 * its own get or post. Each request carries a tag that cancelTag matches by equals. A JSON answer
 * is parsed with Gson into the callback's type argument and delivered, like any failure not caused
 * by cancelling, on the main thread.
 */
package com.baidu.dueros.tob.deployment.http;

import android.os.Handler;
import android.os.Looper;

import com.baidu.dueros.common.Config;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The screens' HTTP client. Headers and parameters are collected with addHeads/addParam and used by
 * the next get (parameters in the query) or post (parameters as a form); every address goes through
 * Config.url. The JSON answer is read into the callback's type and handed over on the main thread.
 */
public class OkHttp3Manager {
    private static final OkHttp3Manager INSTANCE = new OkHttp3Manager();

    private final OkHttpClient client = new OkHttpClient();
    private final Gson gson = new Gson();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Insertion-ordered; adding a key again replaces its value, so page=1 then page=2 sends only
     * page=2.
     */
    private final Map<String, String> heads = new LinkedHashMap<>();
    private final Map<String, String> params = new LinkedHashMap<>();

    public static OkHttp3Manager getInstance() {
        return INSTANCE;
    }

    public OkHttp3Manager addHeads(String key, String value) {
        heads.put(key, value);
        return this;
    }

    public OkHttp3Manager addParam(String key, String value) {
        params.put(key, value);
        return this;
    }

    public <T> void get(String url, WSCallBack<T> callBack, Object tag) {
        // Example: params shopId=3 and page=1 are added to the address from Config.url(url) as
        // query parameters shopId=3&page=1, encoded by HttpUrl.
        HttpUrl.Builder builder = HttpUrl.get(Config.url(url)).newBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            builder.addQueryParameter(param.getKey(), param.getValue());
        }
        call(new Request.Builder().url(builder.build()), callBack, tag);
    }

    public <T> void post(String url, WSCallBack<T> callBack, Object tag) {
        // Here the same parameters go as a form-encoded body instead of the query.
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            form.add(param.getKey(), param.getValue());
        }
        call(new Request.Builder().url(Config.url(url)).post(form.build()), callBack, tag);
    }

    /** Cancels the calls made with tag; they report nothing. */
    public void cancelTag(Object tag) {
        // Both queued and running calls are checked, because a call may not have started yet.
        for (Call call : client.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : client.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    private <T> void call(Request.Builder request, final WSCallBack<T> callBack, Object tag) {
        for (Map.Entry<String, String> head : heads.entrySet()) {
            request.header(head.getKey(), head.getValue());
        }
        // Clearing here, before enqueueing, keeps one request's headers and parameters out of the
        // next one.
        heads.clear();
        params.clear();
        client.newCall(request.tag(tag).build()).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                fail(call, e, callBack);
            }

            @Override
            public void onResponse(final Call call, Response response) {
                try {
                    // A non-2xx status is turned into an IOException so it takes the same failure
                    // path as network errors.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    // callBack.getType() reads the type argument of the callback's anonymous
                    // subclass, so Gson builds that bean from the body.
                    final T bean = gson.fromJson(response.body().string(), callBack.getType());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onSuccess(bean);
                        }
                    });
                } catch (Exception e) {
                    fail(call, e, callBack);
                } finally {
                    // Closing in finally releases the response whether parsing succeeded or threw.
                    response.close();
                }
            }
        });
    }

    private void fail(final Call call, final Exception e, final WSCallBack<?> callBack) {
        // A failure of a call cancelled through cancelTag is not reported, so a screen that has
        // left gets no error callbacks from its cancelled requests.
        if (call.isCanceled()) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onFailure(call, e);
            }
        });
    }
}
