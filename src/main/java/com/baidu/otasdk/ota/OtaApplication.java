/*
 * An abstract Application base class. In onCreate it passes itself and an adapter listener to
 * OtaSdkInitializer, and the adapter forwards the IOtaSdkHelper it receives to the subclass's
 * initService.
 */
package com.baidu.otasdk.ota;

import android.app.Application;
import android.content.Context;

import otacore.base.setup.sdk.OtaSdkInitializer;

import com.baidu.commonlib.interfaces.IOtaSdkHelper;

public abstract class OtaApplication extends Application {

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }


    public abstract void initService(IOtaSdkHelper helper);
    @Override
    public void onCreate() {
        super.onCreate();
        OtaSdkInitializer.init(OtaApplication.this, new OtaApplicationInit.IOtaListener() {
            @Override
            public void initService(IOtaSdkHelper helper) {
                OtaApplication.this.initService(helper);
            }
        });

    }


}
