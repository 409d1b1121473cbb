/*
 * Runs on the poll executor as the dispatcher's single drainer. It waits up to a minute for each
 * task, discards tasks already marked handled and executes the first unhandled one with the
 * dispatcher's Reporter. It then clears the draining flag and submits a FlushTask, whose offer
 * schedules the next drainer.
 */
package app.report;

import app.sdk.report.task.ReportTask;
import app.sdk.report.upload.flush.FlushTask;

import com.baidu.loglib.LogUtils;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class QueueDrainer implements Runnable {

    public final ReportDispatcher dispatcher;

    public QueueDrainer(ReportDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void run() {
        final ReportDispatcher dispatcher = this.dispatcher;
        Objects.requireNonNull(dispatcher);
        ReportTask poll = null;
        do {
            // block the thread for some task
            try {
                poll = dispatcher.taskQueue.poll(1L, TimeUnit.MINUTES);
            } catch (Exception e) {
                LogUtils.e(e);
            }
            // null means a minute passed with no task, or poll threw before assigning anything on
            // the first pass.
            if (poll == null) break;

            LogUtils.d("ReportLite:poll task=%s,size=%d", poll.getName(), dispatcher.taskQueue.size());
        } while (poll.isHandled());
        if (poll == null) {
            // release the drainer quietly!
            synchronized (dispatcher) {
                LogUtils.d("ReportLite:idle, no more tasks!");
                dispatcher.draining.set(false);
                dispatcher.taskQueue.clear();
            }
        } else {
            poll.execute(dispatcher.drainer);
            // draining is cleared before the submit, so the FlushTask's offer can start a fresh
            // drainer.
            dispatcher.draining.set(false);
            dispatcher.submit(new FlushTask());
        }
    }
}
