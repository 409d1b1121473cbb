/*
 * Callbacks that report a download's states and its progress in bytes, each call naming the
 * package it concerns.
 */
package com.baidu.commonlib.interfaces;

public interface IDownloadListener {
    void onPending(String packageName);

    void onPrepare(String packageName);

    void onProgress(String packageName, long downloadedBytes, long totalBytes);

    void onFinished(String packageName);

    void onPaused(String packageName);

    void onFailed(String packageName, int errCode, String errMsg);
}
