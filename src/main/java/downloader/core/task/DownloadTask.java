package downloader.core.task;

/**
 * A download created and queued by app.download.core.Downloader.
 */
public interface DownloadTask {
}
