package app.sdk.report.task;

import app.report.Reporter;

/**
 * A task of the report dispatcher; QueueDrainer skips it when it is already handled.
 */
public abstract class ReportTask {
    public String getName() {
        return getClass().getSimpleName();
    }

    public boolean isHandled() {
        return false;
    }

    public abstract void execute(Reporter reporter);
}
