/*
 * A download listener whose start, progress and stop callbacks do nothing, so subclasses implement
 * only error and completion.
 */
package com.baidu.blemeshota.xbu;

public abstract class LoadSmallFileListener implements DownloadListener {
    @Override
    public void onStart() {
    }

    @Override
    public void onProgress(long currentLocation, long totalBinLength) {

    }

    @Override
    public void onStop(long downloadedLength) {
    }
}
