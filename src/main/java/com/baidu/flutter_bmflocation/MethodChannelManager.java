/*
 * Keeps one Flutter location MethodChannel in a lazily created singleton, so the code that stores
 * the channel and the code that later reads it share the same reference.
 */
package com.baidu.flutter_bmflocation;

import io.flutter.plugin.common.MethodChannel;

public class MethodChannelManager {

    private static MethodChannelManager sInstance;
    private MethodChannel mLocationChannel;

    public static MethodChannelManager getInstance() {
        if (sInstance == null) {
            sInstance = new MethodChannelManager();
        }
        return sInstance;
    }

    public MethodChannel getLocationChannel() {
        // Returns null until putLocationChannel has been called.
        return mLocationChannel;
    }

    public void putLocationChannel(MethodChannel channel) {
        mLocationChannel = channel;
    }
}
