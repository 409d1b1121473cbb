/*
 * Reports on and stops one task's download. fill adds the download id and byte count to a report,
 * and cancel asks the product's downloader to pause that download. ListenerProxy wraps the real
 * listener and records the bytes when the download finishes. With no downloadId, cancel does
 * nothing and the report carries no id.
 */
package app.record;

import app.download.model.DownloadListener;
import app.util.ReportClient;
import app.download.core.Downloader;

/**
 * A file download of task taskId of product pid, run by the product's downloader.
 */
public class DownloadTaskReporter implements TaskReporter {
    /** The task id, the key of the download record. */
    public final String key;
    public final String downloaderKey;
    /**
     * Null until assigned, so it must be set to the downloader's task id before cancel can reach
     * the download.
     */
    public String downloadId;
    /** Bytes received in this run. */
    public volatile long bytes = 0;

    public DownloadTaskReporter(String pid, String taskId) {
        key = taskId;
        downloaderKey = pid;
    }

    @Override
    public void fill(ReportClient.ReportParams params) {
        params.put("downloadid", downloadId);
        params.put("download_bytes", String.valueOf(bytes));
    }

    @Override
    public void cancel() {
        Downloader.get(downloaderKey).cancel(downloadId);
    }

    /** Passes the downloader's calls on, counting the bytes received. */
    public class ListenerProxy implements DownloadListener {
        public final DownloadListener listener;

        public ListenerProxy(DownloadListener listener) {
            this.listener = listener;
        }

        @Override
        public void onFinish(long fetched, long size, String checksum) {
            // Within this class only onFinish updates bytes, so a report filled before the
            // download finishes shows 0 for this run.
            bytes = fetched;
            listener.onFinish(fetched, size, checksum);
        }

        /**
         * Errors, pauses and progress pass through unchanged and leave bytes untouched.
         */
        @Override
        public void onError(int err_no, String msg, long total, long download) {
            listener.onError(err_no, msg, total, download);
        }

        @Override
        public void onPause() {
            listener.onPause();
        }

        @Override
        public void onProgress(long progress, long total) {
            listener.onProgress(progress, total);
        }

        @Override
        public void onResume() {
            listener.onResume();
        }

        @Override
        public void onStart() {
            listener.onStart();
        }

        @Override
        public void onSpeed(boolean needUpdate, float avgSpeedKbps) {
            listener.onSpeed(needUpdate, avgSpeedKbps);
        }
    }
}
