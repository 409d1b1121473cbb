package app.update.info;

/**
 * A single process-wide value that starts at -1 before any assignment.
 */
public final class OtaStatus {
    public static int currentStatus = -1;
}
