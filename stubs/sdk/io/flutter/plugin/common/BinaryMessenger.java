// Stand-in for the Flutter embedding's BinaryMessenger (io.flutter, a host that can't be had here). Messages
// stay objects here: the only messenger, DartExecutor, checks them against the standard codec's types instead
// of encoding them.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sets (or with null clears) the handler of Dart's calls on channel. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Sends the app's call of method to Dart on channel. */
    void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result callback);
}
