/*
 * Callbacks for a file download: start, stop with bytes so far, progress, error, and completion
 * with the saved file.
 */
package com.baidu.blemeshota.xbu;

import java.io.File;

public interface DownloadListener {

    void onStart();

    void onStop(long downloadedLength);

    void onProgress(long downloadedLength, long contentLength);

    void onError(Throwable t);

    void onCompleted(File saveFile);
}
