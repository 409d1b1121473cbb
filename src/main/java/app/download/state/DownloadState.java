package app.download.state;

import app.download.core2.DownloadTask;

/**
 * A state the manager switches between with changeState. getKey names the job the state belongs
 * to.
 */
public interface DownloadState {
    String getKey();
    boolean isDone();

    void markPending();

    void pause();

    void start2(DownloadTask downloadTask);
}
