/*
 * Process-wide singleton that owns the one ReportDispatcher.
 */
package app.report;

public class ReportManager {

    public final ReportDispatcher dispatcher;

    public static final ReportManager INSTANCE = new ReportManager();

    public ReportManager() {
        dispatcher = new ReportDispatcher();
    }
}
