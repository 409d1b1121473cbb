package app.sdk.report.upload.flush;

import app.report.ReportManager;
import app.report.Reporter;
import app.sdk.report.task.ReportTask;
import app.util.ReportClient;

/**
 * Queues the gathered reports and uploads the queue. Handled when nothing was gathered and the queue
 * is empty or still holds what the last flush could not send, so the drainer does not loop.
 */
public class FlushTask extends ReportTask {
    public static volatile int left = 0;

    @Override
    public boolean isHandled() {
        int size = ReportManager.INSTANCE.dispatcher.drainer.storeQueue.size();
        synchronized (ReportClient.pending) {
            return ReportClient.pending.isEmpty() && (size == 0 || size == left);
        }
    }

    @Override
    public void execute(Reporter reporter) {
        String batch = ReportClient.takePending();
        if (batch != null) {
            reporter.storeQueue.push(batch);
        }
        reporter.sendAll();
        left = reporter.storeQueue.size();
    }
}
