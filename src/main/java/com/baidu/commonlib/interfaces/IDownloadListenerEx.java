package com.baidu.commonlib.interfaces;

/**
 * A download listener that is told when a later download of the same package takes its place.
 */
public interface IDownloadListenerEx extends IDownloadListener {
    void onReplaced(String packageName);
}
