/*
 * Lets an app that can't extend OtaApplication start the SDK. attachBaseContext stores the context
 * and listener in static fields, and onCreate then passes them on. If attachBaseContext is not
 * called first, nulls are passed.
 */
package com.baidu.otasdk.ota;

import android.content.Context;

import otacore.base.setup.sdk.OtaSdkInitializer;

import com.baidu.commonlib.interfaces.IOtaSdkHelper;

public class OtaApplicationInit {
    public static IOtaListener listener;
    public static Context context;

    public static void attachBaseContext(Context base, IOtaListener l) {
        listener = l;
        context = base;
    }



    public static void onCreate() {
        OtaSdkInitializer.init(context, listener);
    }

    public interface IOtaListener {
        void initService(IOtaSdkHelper helper);
    }
}
