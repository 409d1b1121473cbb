/*
 * Extends WebView into a two-way JSON bridge with a page-side WebViewJavascriptBridge object.
 * Outgoing calls go through callHandler or sendToWeb to doSend, which wraps the data in a
 * JSRequest and registers any callback under a new id. queueMessage then buffers the request while
 * mMessages is non-null, or dispatches it at once through dispatchMessage. onLoadStart and
 * onLoadFinished open and flush that buffer, and a Gson set with setGson is needed before any
 * message can go out. Replies from the page reach BaseJavascriptInterface.response, which takes
 * the callback out of the shared map by its id and runs it.
 */
package com.baidu.dueros.tob.jsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.collection.ArrayMap;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@SuppressLint("SetJavaScriptEnabled")
public class BridgeWebView extends WebView
        implements BridgeWebViewClient.OnLoadJSListener {

    /**
     * 2 × 1024 × 1024 = 2,097,152 characters; commands at least this long run through
     * evaluateJavascript instead of loadUrl.
     */
    private static final int URL_MAX_CHARACTER_NUM = 2 * 1024 * 1024;

    /** Synchronized, as the page's responses remove entries on the bridge thread. */
    private Map<String, OnBridgeCallback> mCallbacks = Collections.synchronizedMap(new ArrayMap<String, OnBridgeCallback>());

    private Gson mGson;

    /**
     * Non-null while a page loads: from onLoadStart until onLoadFinished, which sends what it holds
     * and sets it to null, so that messages are dispatched at once until the next page starts.
     */
    private List<Object> mMessages = new ArrayList<>();

    private BridgeWebViewClient mClient;

    /**
     * Counter that keeps callback ids unique within this view; it is pre-incremented, so the first
     * id uses 1.
     */
    private long mUniqueId = 0;

    /**
     * False from onLoadStart until onLoadFinished; exposed through isJSLoaded.
     */
    private boolean mJSLoaded = false;

    private boolean isFromH5Debug = false;

    public BridgeWebView(Context context) {
        super(context);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public static void dispatchToView(BridgeWebView view, Object object) {
        view.dispatchMessage(object);
    }

    private void dispatchMessage(Object message) {
        // Without a Gson every dispatch is dropped without error, including responses and flushed
        // queued messages.
        if (mGson == null) {
            return;
        }
        String messageJson = mGson.toJson(message);

        // Escape backslashes and quotes so the JSON fits into a single-quoted JS string
        String messageJsonEncode = messageJson.replaceAll("(\\\\)([^utrn])", "\\\\\\\\$1$2");
        // Double and single quotes not already preceded by a backslash get one, so for example
        // {"k":"v"} becomes {\"k\":\"v\"}, which the single-quoted JS literal turns back into the
        // original JSON.
        messageJsonEncode = messageJsonEncode.replaceAll("(?<=[^\\\\])(\")", "\\\\\"");
        messageJsonEncode = messageJsonEncode.replaceAll("(?<=[^\\\\])(')", "\\\\'");


        try {
            // URLEncoder turns %7B into %257B (the % itself becomes %25), so one round of
            // percent-decoding yields the literal %7B again; %7D and %22 are handled the same way.
            messageJsonEncode = messageJsonEncode.replaceAll("%7B", URLEncoder.encode("%7B", "UTF-8"));
            messageJsonEncode = messageJsonEncode.replaceAll("%7D", URLEncoder.encode("%7D", "UTF-8"));
            messageJsonEncode = messageJsonEncode.replaceAll("%22", URLEncoder.encode("%22", "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String javascriptCommand =
                String.format("javascript:WebViewJavascriptBridge._handleMessageFromNative('%s');", messageJsonEncode);

        // Runs only on the main thread; on any other thread the command is dropped without error,
        // which is why sendResponse posts to the view first.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            boolean needUseJs = javascriptCommand.length() >= URL_MAX_CHARACTER_NUM;
            if (needUseJs) {
                this.evaluateJavascript(javascriptCommand, null);
            } else {
                this.loadUrl(javascriptCommand);
            }
        }
    }

    /**
     * String data is sent as is, so with no Gson only String or null data gets past this check.
     */
    private void doSend(String handlerName, Object object, OnBridgeCallback callBack) {
        if(!(object instanceof  String) && mGson == null){
            return;
        }
        JSRequest request = new JSRequest();
        if (object != null) {
            request.data = object instanceof String?(String) object:mGson.toJson(object);
        }
        if (callBack != null) {
            // Id format JAVA_CB_<counter>_<thread CPU time in ms>, e.g. JAVA_CB_3_1520; response()
            // finds this callback only when the page replies with this same id.
            String callbackStr = String.format("JAVA_CB_%s", (++mUniqueId) + "_" + SystemClock.currentThreadTimeMillis());
            mCallbacks.put(callbackStr, callBack);
            request.callbackId = callbackStr;
        }
        // sendToWeb passes null here, so its requests carry no handler name.
        if (!TextUtils.isEmpty(handlerName)) {
            request.handlerName = handlerName;
        }
        queueMessage(request);
    }

    private void init() {
        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(false);
        WebSettings webSetting = this.getSettings();
        try {

            webSetting.setAllowFileAccess(true);
            webSetting.setAllowFileAccessFromFileURLs(false);
            webSetting.setAllowUniversalAccessFromFileURLs(false);
            webSetting.setSupportZoom(false);
            webSetting.setLoadsImagesAutomatically(true);
            webSetting.setBuiltInZoomControls(false);

            webSetting.setUseWideViewPort(true);
            webSetting.setDomStorageEnabled(true);
            webSetting.setLoadWithOverviewMode(true);
            webSetting.setAllowContentAccess(true);

            webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
            webSetting.setPluginState(WebSettings.PluginState.ON);

            webSetting.setDatabaseEnabled(true);
            webSetting.setDomStorageEnabled(true);
            webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
            webSetting.setDatabaseEnabled(true);
            String appCacheDir =
                    getContext().getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
            webSetting.setGeolocationDatabasePath(appCacheDir);
            webSetting.setGeolocationEnabled(true);
            webSetting.setJavaScriptEnabled(true);
            webSetting.setMediaPlaybackRequiresUserGesture(false);
            webSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(this, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // super is needed because the overridden setWebViewClient hands clients to mClient and
        // would not install mClient itself on the WebView.
        mClient = new BridgeWebViewClient(this);
        super.setWebViewClient(mClient);
    }

    private boolean isWebContentsDebuggingEnabled() {
        Log.d("h5Debug", "BridgeWebView: " + isFromH5Debug);
        return isFromH5Debug;
    }

    private void queueMessage(Object message) {
        // mMessages starts out as a list, so anything sent before the first onLoadFinished waits
        // in the buffer.
        if (mMessages != null) {
            mMessages.add(message);
        } else {
            dispatchMessage(message);
        }
    }

    /**
     * Accepts String data only; sendToWeb takes other objects and serializes them with Gson.
     */
    public void callHandler(String handlerName, String data, OnBridgeCallback callBack) {
        doSend(handlerName, data, callBack);
    }

    @Override
    public void destroy() {
        super.destroy();
        // Pending callbacks are dropped, so late replies find nothing and are ignored.
        mCallbacks.clear();
    }

    /**
     * Returns the live synchronized map, not a copy; giving it to a BaseJavascriptInterface lets
     * response() resolve the callbacks that doSend registered.
     */
    public Map<String, OnBridgeCallback> getCallbacks() {
        return mCallbacks;
    }

    public boolean isJSLoaded() {
        return mJSLoaded;
    }

    @Override
    public void onLoadFinished() {
        mJSLoaded = true;
        if (mMessages != null) {
            // Flushes in the order messages were queued, then nulls the buffer so later messages
            // go straight to dispatchMessage.
            for (Object message : mMessages) {
                dispatchMessage(message);
            }
            mMessages = null;
        }
    }

    @Override
    public void onLoadStart() {
        mJSLoaded = false;
        // An existing buffer, such as the initial one, keeps what it already holds.
        if (mMessages == null) {
            mMessages = new ArrayList<>();
        }
    }

    public void sendResponse(Object object, String id) {
        // A reply without an id has nothing to answer and is dropped.
        if(TextUtils.isEmpty(id)){
            return ;
        }
        if(!(object instanceof  String) && mGson == null){
            return;
        }
        if (!TextUtils.isEmpty(id)) {
            final JSResponse response = new JSResponse();
            response.responseId = id;
            response.responseData = object instanceof String?(String) object:mGson.toJson(object);
            // Off the main thread the response is posted to the view's queue, since
            // dispatchMessage does nothing on other threads.
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                dispatchMessage(response);
            } else {
                post(new Runnable() {
                    @Override
                    public void run() {
                        dispatchToView(BridgeWebView.this,response);
                    }
                });
            }
        }
    }

    public void sendToWeb(Object object) {
        sendToWeb(object, null);
    }

    public void sendToWeb(Object object, OnBridgeCallback callBack) {
        doSend(null, object, callBack);
    }

    /**
     * Bypasses the load buffer and Gson: the formatted command runs at once, and only on the main
     * thread. Java picks varargs overloads only when no fixed-arity one fits, so sendToWeb("x")
     * resolves to sendToWeb(Object), not to this method.
     */
    public void sendToWeb(String command, Object... args) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            command = String.format(command, args);
            loadUrl("javascript:" + command);
        }
    }

    public void setGson(Gson gson) {
        this.mGson = gson;
    }

    public void setH5Debug(boolean isH5Debug) {
        this.isFromH5Debug = isH5Debug;
        // The call is static and applies to every WebView in the app, not just this one.
        WebView.setWebContentsDebuggingEnabled(isWebContentsDebuggingEnabled());
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        // The caller's client goes to the bridge client rather than replacing it on the WebView,
        // so the bridge client stays installed.
        mClient.setWebViewClient(client);
    }

    public abstract static class BaseJavascriptInterface {

        private Map<String, OnBridgeCallback> mCallbacks;

        public BaseJavascriptInterface(Map<String, OnBridgeCallback> callbacks) {
            mCallbacks = callbacks;
        }

        @JavascriptInterface
        public void response(String data, String responseId) {
            Log.d("chromium", data + ", responseId: " + responseId + " " + Thread.currentThread().getName());
            if (!TextUtils.isEmpty(responseId)) {
                // remove rather than get, so each callback runs at most once; a repeated or
                // unknown id is ignored.
                OnBridgeCallback cb = mCallbacks.remove(responseId);
                if(cb!= null){
                    cb.onCallBack(data);
                }
            }
        }

        public abstract String send(String data);

        @JavascriptInterface
        public String send(String data, String jsCommand) {
            Log.d("chromium", data + ", callbackId: " + jsCommand + " " + Thread.currentThread().getName());
            // The subclass's return value goes back to the page as the result of the call;
            // jsCommand is only logged.
            return send(data);
        }
    }
}
