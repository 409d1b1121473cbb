package com.baidu.dueros.tob.jsbridge;

/**
 * Receives what the page answers to a message sent with a callback.
 */
public interface OnBridgeCallback {
    void onCallBack(String data);
}
