package app.record;

import app.util.ReportClient;

/**
 * Follows one file download of a DownloadCommand: adds its data to the download report and can stop it.
 */
public interface TaskReporter {
    void fill(ReportClient.ReportParams params);

    void cancel();
}
