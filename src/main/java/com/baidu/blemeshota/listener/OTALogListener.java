/*
 * Sends every DFU log event to Android's info log under the tag OTALog, with the device MAC in
 * front; the level argument is not used.
 */
package com.baidu.blemeshota.listener;

import android.util.Log;

import com.baidu.iotdfu.DfuLogListener;

import org.jetbrains.annotations.Nullable;

/**
 * description: ota日志回调打印<br>
 */
public final class OTALogListener implements DfuLogListener {

    @Override
    public void onLogEvent(@Nullable String mac, int level, @Nullable String log) {
        Log.i("OTALog", "mac: " + mac + " -> " + log);
    }
}
