/*
 * Prepares the OTA SDK in the app process in one call. It picks the application context, falling
 * back to the given context when that is null, and stores it where other code reads it. It then
 * initialises preferences and logging and restores the checksum store's app path from preferences.
 * Next it registers receivers for connectivity and battery broadcasts, and finally hands a helper
 * to the listener when one is given.
 */
package otacore.base.setup.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import app.env.AppConstants;
import common.util.ChecksumStore;
import otacore.base.state.net.NetworkStateHolder;

import com.baidu.commonlib.interfaces.IOtaSdkHelper;
import com.baidu.loglib.LogUtils;
import com.baidu.otaplugin.receivers.BatteryChangeReceiver;
import com.baidu.otaplugin.receivers.NetworkChangeReceiver;
import com.baidu.otasdk.ota.OtaApplicationInit;
import com.baidu.splib.SPUtil;

/**
 * Sets the OTA SDK up in the app's process: its contexts and settings, the battery and network
 * receivers, then hands the app its helper.
 */
public class OtaSdkInitializer {
    public static void init(Context context, OtaApplicationInit.IOtaListener listener) {
        // Prefers the application context, so the stored context and the registered receivers are
        // not tied to a passed-in activity.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        AppConstants.context = app;
        NetworkStateHolder.context = app;
        SPUtil.init(app);
        LogUtils.init(app, "ota");
        // Reads preferences only after SPUtil.init(app) above has run; the empty string is the
        // default passed for a missing key.
        ChecksumStore.appPath = SPUtil.getString("appPath", "");
        app.registerReceiver(new NetworkChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        app.registerReceiver(new BatteryChangeReceiver(), new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (listener != null) {
            listener.initService(new IOtaSdkHelper() {
            });
        }
    }
}
