/*
 * A process-wide debug switch, off unless some code sets it.
 */
package app.common;

public class DebugConfig {
    public static boolean debug = false;
}
