package app.report.event;

import app.report.Reporter;
import app.sdk.report.task.ReportTask;

/**
 * A check reached the server: upload what the report queue holds.
 */
public class UpdateSuccessEvent extends ReportTask {
    @Override
    public void execute(Reporter reporter) {
        reporter.sendAll();
    }
}
