/*
 * Base state whose start, pending and pause actions do nothing, so subclasses override only what
 * they need.
 */
package app.download.state;

import app.download.core2.DownloadTask;

public abstract class AbstractDownloadState implements DownloadState {
    @Override
    public void start2(DownloadTask task) {

    }

    @Override
    public void markPending() {

    }

    @Override
    public void pause() {

    }
}
