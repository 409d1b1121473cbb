/*
 * Callbacks over a download's lifecycle: start, progress and speed, pause and resume, then finish
 * with a checksum, or an error.
 */
package app.download.model;

public interface DownloadListener {
    void onFinish(long bytes, long size, String checksum);

    void onError(int err_no, String msg, long total, long download);

    void onPause();

    void onProgress(long progress, long total);

    void onResume();

    void onStart();

    void onSpeed(boolean needUpdate, float avgSpeedKbps);
}
