package app.ota.task.report.event;

import app.report.Reporter;
import app.sdk.report.task.ReportTask;

/**
 * The network is up: upload what the report queue holds.
 */
public class NetworkStateEvent extends ReportTask {
    @Override
    public void execute(Reporter reporter) {
        reporter.sendAll();
    }
}
