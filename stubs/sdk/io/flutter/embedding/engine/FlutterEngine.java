// Stand-in for the Flutter embedding's FlutterEngine (io.flutter, a host that can't be had here): its plugin
// registry and its messenger, the DartExecutor, through which the start and the tests play the Dart side.
package io.flutter.embedding.engine;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PluginRegistry plugins = new PluginRegistry();

    public FlutterEngine(Context context) {
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    /** Detaches every plugin, as the engine does when its activity is destroyed. */
    public void destroy() {
        plugins.removeAll();
    }

    /** The engine's plugins: each is attached to the engine's messenger when added. */
    public class PluginRegistry {
        private final List<FlutterPlugin> attached = new ArrayList<>();

        public void add(FlutterPlugin plugin) {
            if (!attached.contains(plugin)) {
                attached.add(plugin);
                plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(dartExecutor));
            }
        }

        public void removeAll() {
            for (FlutterPlugin plugin : new ArrayList<>(attached)) {
                plugin.onDetachedFromEngine(new FlutterPlugin.FlutterPluginBinding(dartExecutor));
            }
            attached.clear();
        }
    }
}
