/*
 * Holds one download job's settings, its queue of block records and a BlockStore created from the
 * save file name, plus links to the worker's state and controller. DownloadWorker reads length,
 * path and thread limit through it, and the task's own lock guards the queue for the worker and
 * ThreadManager.
 */
package app.download.core;

import java.util.ArrayDeque;
import java.util.Queue;

import app.download.core2.DownloadRecord;
import app.download.core2.TaskController;
import app.download.model.DownloadJob;

public abstract class DownloadTaskBase {
    public final Queue<DownloadRecord> blocks = new ArrayDeque<>();
    public final BlockStore blockStore;
    public final DownloadJob config;
    public int threadCount = 1;
    public String label = "";
    public TaskController listener;
    public WorkerState workerState;

    public DownloadTaskBase(DownloadJob job) {
        config = job;
        blockStore = new BlockStore(job.getFileName());
    }

    public void setWorkerState(WorkerState state) {
        workerState = state;
    }

    public void setListener(TaskController listener) {
        this.listener = listener;
    }

    /**
     * Persists under the task lock together with the full queue; DownloadWorker passes null here.
     */
    public void addBlock(DownloadRecord bValue) {
        synchronized (this) {
            if (blockStore != null) {
                blockStore.save(bValue, blocks);
            }

        }
    }

    public String getSavePath() {
        return config.getFileName();
    }

    public long getTotalLength() {
        return config.getSize();
    }

    public int getThreadLimit() {
        return this.config.getTotalCount();
    }
}
