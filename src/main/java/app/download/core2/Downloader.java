/*
 * Runnable download worker that exposes its state and completion and can toggle automatic retry.
 */
package app.download.core2;

public interface Downloader extends Runnable {
    int getState();
    void setAutoRetry(boolean retry);
    boolean isDone();
}
