package downloader.core.task;

/**
 * A download created and queued by downloader.core.Downloader.
 */
public interface DownloadTask {
}
