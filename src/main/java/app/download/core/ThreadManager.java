/*
 * Runs block downloads on a fixed pool of six threads and keeps the running ones in a SparseArray
 * keyed by ids from taskIdCounter. startTask submits at most one DownloadTask per call, and only
 * while fewer than min(threadCount, 6) are active; removeTask drops a finished id, and
 * shutdownAndWait stops everything. Every access to activeTasks holds its lock.
 */
package app.download.core;

import android.util.SparseArray;

import com.baidu.downloadlib.impl.DownloadTask;
import com.baidu.loglib.LogUtils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.download.core2.Downloader;

public class ThreadManager {
    public final SparseArray<Downloader> activeTasks = new SparseArray<>();
    public static final int MAX_THREADS = 6;

    public volatile int taskIdCounter = 0;

    public ThreadPoolExecutor executor;

    public ThreadManager() {
        executor = createExecutor();
    }

    /**
     * Core and maximum size are both six with an unbounded queue; ids restart at 0 with each new
     * executor.
     */
    public final ThreadPoolExecutor createExecutor() {
        taskIdCounter = 0;
        return new ThreadPoolExecutor(MAX_THREADS, MAX_THREADS, 0L, TimeUnit.SECONDS, new LinkedBlockingQueue());
    }

    public void removeTask(int threadId) {
        synchronized (activeTasks) {
            activeTasks.remove(threadId);
            LogUtils.i("removeThread[%d],left=%d", threadId, activeTasks.size());
        }
    }

    public void startTask(DownloadTaskBase task) {
        synchronized (activeTasks) {
            int blockCount = 0;
            // Nested inside the activeTasks lock, the queue size is read under the task lock that
            // guards it elsewhere.
            synchronized (task) {
                blockCount = task.blocks.size();
            }

            if (blockCount != 0) {
                // Example: threadCount 10 is capped at 6; with threadCount 2 and one active thread
                // one more starts, with two active none does.
                if (activeTasks.size() >= Math.min(task.threadCount, MAX_THREADS)) {
                    LogUtils.v("threadPool is full");
                } else {
                    try {
                        DownloadTask downloadTask = new DownloadTask(taskIdCounter++, task);
                        executor.execute(downloadTask);
                        // Recorded only after execute succeeds; a rejected submission is logged
                        // and not tracked, though its id is used up.
                        activeTasks.put(downloadTask.taskId, downloadTask);
                        LogUtils.i("increaseThread [%d]", downloadTask.taskId);
                    } catch (Exception e) {
                        LogUtils.w("increaseThread fail=%s", e.toString());
                    }
                }
            } else {
                LogUtils.v("increaseThread no need");
            }
        }
    }

    public int getActiveCount() {
        synchronized (activeTasks) {
            return activeTasks.size();
        }
    }

    public void shutdownAndWait() {
        synchronized (activeTasks) {
            for (int i = 0; i < activeTasks.size(); i++) {
                Downloader task = activeTasks.valueAt(i);
                // Auto-retry is switched off before removal, and executor.remove drops only tasks
                // still waiting in the queue.
                task.setAutoRetry(false);
                executor.remove(task);
            }

            try {
                // shutdownNow interrupts running threads; the wait is capped at 10 seconds and its
                // duration logged.
                executor.shutdownNow();
                long lastTime = System.currentTimeMillis();
                executor.awaitTermination(10L, TimeUnit.SECONDS);
                long cost = System.currentTimeMillis() - lastTime;
                LogUtils.i("shutDownAndWait time=%d", cost);
            } catch (Exception e) {
                LogUtils.w(e.toString());
            }
        }
    }
}
