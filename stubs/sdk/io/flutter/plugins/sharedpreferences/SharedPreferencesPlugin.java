// Stand-in for Flutter's shared_preferences plugin (io.flutter.plugins.sharedpreferences, part of the Flutter host
// that can't be had here): the platform side of Dart's SharedPreferences, on the channel
// plugins.flutter.io/shared_preferences. Dart stores its values in the app's "FlutterSharedPreferences" file under
// keys it prefixes with "flutter." (AppManager reads the privacy consent there); setBool is the call Dart makes.
package io.flutter.plugins.sharedpreferences;

import android.content.Context;
import android.content.SharedPreferences;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;

public class SharedPreferencesPlugin implements FlutterPlugin {
    private static final String CHANNEL = "plugins.flutter.io/shared_preferences";
    private final SharedPreferences preferences;
    private MethodChannel channel;

    public SharedPreferencesPlugin(Context context) {
        preferences = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL);
        channel.setMethodCallHandler((call, result) -> {
            if ("setBool".equals(call.method)) {
                result.success(preferences.edit().putBoolean(call.argument("key"), call.<Boolean>argument("value")).commit());
            } else {
                result.notImplemented();
            }
        });
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }
}
