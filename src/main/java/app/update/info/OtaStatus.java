package app.update.info;

/**
 * The battery charge in percent, as BatteryChangeReceiver last read it; -1 before any reading.
 */
public final class OtaStatus {
    public static int batteryLevel = -1;
}
