/*
 * Queues report tasks and runs them one at a time. submit hands each task to offerExecutor, whose
 * single thread offers it to taskQueue in submission order. Then, under the dispatcher lock, it
 * starts a QueueDrainer on pollExecutor only if draining switches from false to true. Each drainer
 * resets the flag when it is done, so at most one drainer is scheduled at once, and each runs one
 * task.
 */
package app.report;

import app.sdk.report.task.ReportTask;

import com.baidu.loglib.LogUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ReportDispatcher {

    public final Reporter drainer;
    /**
     * These are public and volatile; submit recreates either executor if it has been set to null.
     */
    public volatile ThreadPoolExecutor pollExecutor;
    public volatile ThreadPoolExecutor offerExecutor;
    public final BlockingQueue<ReportTask> taskQueue;
    /**
     * True from the moment a drainer is scheduled until that drainer finishes, so a second drainer
     * is never scheduled alongside it.
     */
    public final AtomicBoolean draining;

    public ReportDispatcher() {
        drainer = new Reporter();
        pollExecutor = createExecutor();
        offerExecutor = createExecutor();
        taskQueue = new LinkedBlockingQueue<>();
        draining = new AtomicBoolean(false);
    }

    public static ThreadPoolExecutor createExecutor() {
        // One core thread, one maximum thread and an unbounded queue, so jobs run in order on a
        // single thread and wait without limit.
        return new ThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    }


    /**
     * Returns at once. The offer and any drainer start happen later on offerExecutor's thread.
     */
    public void submit(final ReportTask task) {
        // double check the null value
        synchronized (this) {
            if (offerExecutor == null) {
                synchronized (this) {
                    if (offerExecutor == null) {
                        offerExecutor = createExecutor();
                    }
                }
            }
            offerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    ReportDispatcher.this.taskQueue.offer(task);
                    LogUtils.d("ReportLite:offer task=%s,size=%d", task.getName(), ReportDispatcher.this.taskQueue.size());

                    // schedule a drainer
                    synchronized (ReportDispatcher.this) {
                        if (ReportDispatcher.this.pollExecutor == null) {
                            synchronized (ReportDispatcher.this) {
                                if (ReportDispatcher.this.pollExecutor == null) {
                                    ReportDispatcher.this.pollExecutor = createExecutor();
                                }
                            }
                        }
                        final ThreadPoolExecutor executor = ReportDispatcher.this.pollExecutor;
                        // Only the caller that flips the flag schedules a drainer. Otherwise the
                        // task waits in taskQueue for the running drainer or a later one.
                        if (ReportDispatcher.this.draining.compareAndSet(false, true)) {
                            executor.execute(new QueueDrainer(ReportDispatcher.this));
                        }
                    }
                }
            });
        }
    }

}
