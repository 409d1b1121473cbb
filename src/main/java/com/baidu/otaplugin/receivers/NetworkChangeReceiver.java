/*
 * Works out whether the device has a usable network connection and stores the answer in the shared
 * NetworkStateHolder.networkState counter, which other code can read. A connectivity broadcast or
 * a direct call to updateNetworkState triggers the check. A NetworkStateEvent is reported only
 * when a connection is found.
 */
package com.baidu.otaplugin.receivers;

import app.report.ReportManager;
import app.ota.task.report.event.NetworkStateEvent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import otacore.base.state.net.NetworkStateHolder;

import com.baidu.loglib.LogUtils;

import java.util.concurrent.atomic.AtomicInteger;

public class NetworkChangeReceiver extends BroadcastReceiver {


    /**
     * Static so it can run outside a broadcast. It needs NetworkStateHolder.context to be set
     * first; otherwise the state stays -1 and nothing is reported.
     */
    public static void updateNetworkState() {
        AtomicInteger networkState = NetworkStateHolder.networkState;
        // Resetting first means every early break below leaves -1 (no connection) rather than the
        // previous result.
        networkState.set(-1);//reset state
        Context appCtx = NetworkStateHolder.context;
        if (appCtx != null) {
            // single pass; break leaves the state at -1 when there is no connection
            do {
                ConnectivityManager connectivityManager = (ConnectivityManager) appCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager == null) {
                    break;
                }
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
                    break;
                }
                int type = activeNetworkInfo.getType();
                // Wi-Fi and Ethernet map to 1; any other connected type, such as mobile data, maps
                // to 0.
                switch (type) {
                    case ConnectivityManager.TYPE_WIFI:
                    case ConnectivityManager.TYPE_ETHERNET:
                        networkState.set(1);
                        break;
                    default:
                        networkState.set(0);
                }

                break;
            } while (true);
        }

        int state = networkState.get();
        boolean valid = !(state == -1);
        LogUtils.v("network state:conn=%b type=%d", valid, state);
        // Only a confirmed connection (state 0 or 1) is reported; -1 is just logged.
        if (!valid) return;
        ReportManager.INSTANCE.dispatcher.submit(new NetworkStateEvent());

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            updateNetworkState();
        }
    }
}
