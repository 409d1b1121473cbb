/*
 * Concrete download task that keeps the base task's behaviour unchanged.
 */
package app.download.core;

import app.download.model.DownloadJob;

public class DefaultDownloadTask extends DownloadTaskBase {
    public DefaultDownloadTask(DownloadJob downloadJob) {
        super(downloadJob);
    }
}
