/*
 * Holds one worker's settings: its source, the pool cap passed as threads (DownloadWorker passes
 * 6) and the job's thread limit, with position and failure fields starting at zero.
 */
package app.download.core;

import app.download.core2.DownloadSource;

public class WorkerState {
    public final DownloadSource blockTask;
    public final int maxThreads;
    public final int threadCount;
    public int blockIndex = 0;
    public int failCount = 0;
    public long startPos = 0L;
    public long endPos = 0L;
    public long writtenPos = 0L;

    public WorkerState(DownloadSource task, int threads, int count) {
        blockTask = task;
        this.threadCount = count;
        maxThreads = threads;
    }
}
