// Stand-in for the Flutter embedding's FlutterPlugin (io.flutter, a host that can't be had here).
package io.flutter.embedding.engine.plugins;

import io.flutter.plugin.common.BinaryMessenger;

public interface FlutterPlugin {
    void onAttachedToEngine(FlutterPluginBinding binding);

    void onDetachedFromEngine(FlutterPluginBinding binding);

    /** What a plugin gets from the engine it is added to. */
    class FlutterPluginBinding {
        private final BinaryMessenger binaryMessenger;

        public FlutterPluginBinding(BinaryMessenger binaryMessenger) {
            this.binaryMessenger = binaryMessenger;
        }

        public BinaryMessenger getBinaryMessenger() {
            return binaryMessenger;
        }
    }
}
