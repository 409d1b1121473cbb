package com.baidu.dueros.tob.jsbridge;

import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Tells its BridgeWebView when a page starts and finishes loading, and gives every finished page
 * the page side of the bridge (BRIDGE_JS). A client set through BridgeWebView.setWebViewClient gets
 * the same calls after it.
 */
public class BridgeWebViewClient extends WebViewClient {

    /**
     * window.WebViewJavascriptBridge: callHandler(name, data, callback) calls android.name(data,
     * callbackId), and the app's answer comes back to the callback; registerHandler(name, handler)
     * takes the app's callHandler messages, and the handler's reply goes back through
     * android.response. The app delivers both through _handleMessageFromNative. Once it is set up
     * the page gets the WebViewJavascriptBridgeReady event.
     */
    public static final String BRIDGE_JS = "(function () {"
            + "if (window.WebViewJavascriptBridge) { return; }"
            + "var callbacks = {}, handlers = {}, uniqueId = 0;"
            + "function callHandler(handlerName, data, callback) {"
            + "  var callbackId = '';"
            + "  if (callback) {"
            + "    callbackId = 'JS_CB_' + (++uniqueId) + '_' + new Date().getTime();"
            + "    callbacks[callbackId] = callback;"
            + "  }"
            + "  if (typeof data !== 'string') { data = JSON.stringify(data || {}); }"
            + "  return window.android[handlerName](data, callbackId);"
            + "}"
            + "window.WebViewJavascriptBridge = {"
            + "  callHandler: callHandler,"
            + "  send: function (data) { return callHandler('send', data); },"
            + "  registerHandler: function (handlerName, handler) { handlers[handlerName] = handler; },"
            + "  _handleMessageFromNative: function (messageJSON) {"
            + "    var message = JSON.parse(messageJSON);"
            + "    if (message.responseId) {"
            + "      var callback = callbacks[message.responseId];"
            + "      delete callbacks[message.responseId];"
            + "      if (callback) { callback(message.responseData); }"
            + "      return;"
            + "    }"
            + "    var handler = handlers[message.handlerName];"
            + "    if (!handler) { return; }"
            + "    handler(message.data, function (responseData) {"
            + "      if (!message.callbackId) { return; }"
            + "      if (typeof responseData !== 'string') { responseData = JSON.stringify(responseData); }"
            + "      window.android.response(responseData, message.callbackId);"
            + "    });"
            + "  }"
            + "};"
            + "var readyEvent = document.createEvent('Events');"
            + "readyEvent.initEvent('WebViewJavascriptBridgeReady');"
            + "document.dispatchEvent(readyEvent);"
            + "})();";

    public interface OnLoadJSListener {
        void onLoadStart();

        void onLoadFinished();
    }

    private final BridgeWebView mWebView;

    private WebViewClient mClient;

    public BridgeWebViewClient(BridgeWebView webView) {
        mWebView = webView;
    }

    public void setWebViewClient(WebViewClient client) {
        mClient = client;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return mClient != null && mClient.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        mWebView.onLoadStart();
        if (mClient != null) {
            mClient.onPageStarted(view, url, favicon);
        }
    }

    /**
     * The bridge script goes first, so the messages that BridgeWebView sends on onLoadFinished
     * find it.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        view.evaluateJavascript(BRIDGE_JS, null);
        mWebView.onLoadFinished();
        if (mClient != null) {
            mClient.onPageFinished(view, url);
        }
    }
}
