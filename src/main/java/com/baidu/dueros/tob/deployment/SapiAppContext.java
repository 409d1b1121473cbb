/*
 * Keeps an environment number and an SDK aar support switch in one app-private SharedPreferences
 * file, reached through a single lazily created instance. Callers read and write the two settings
 * only through the public getters and setters.
 */
package com.baidu.dueros.tob.deployment;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * sapi 功能 环境切换 以及app内调试开关通用存储
 */
public class SapiAppContext {

    private static final String KEY_SUPPORT_SDK_AAR = "support_sdk_aar";
    private static final String KEY_ENVIRONMENT = "environment";

    private static SapiAppContext sapiAppContext;

    private SharedPreferences storage;

    private SapiAppContext(Context context) {
        storage = context.getSharedPreferences("sapi_demo_cookie", Context.MODE_PRIVATE);


    }

    private boolean getBoolean(String key, boolean defaultValue) {
        return storage.getBoolean(key, defaultValue);
    }

    /**
     * The first call fixes the Context whose preferences are opened. Later calls return that same
     * instance and ignore their argument.
     */
    public static SapiAppContext getInstance(Context context) {
        if (sapiAppContext == null) {
            sapiAppContext = new SapiAppContext(context);
        }
        return sapiAppContext;
    }

    private int getInt(String key, int defaultValue) {
        return storage.getInt(key, defaultValue);
    }

    /**
     * commit writes synchronously and returns whether the write succeeded, but the public setters
     * drop that result.
     */
    private boolean saveStore(String key, int value) {
        return storage.edit().putInt(key, value).commit();
    }

    private boolean saveStore(String key, boolean value) {
        return storage.edit().putBoolean(key, value).commit();
    }

    /**
     * Reads as Integer.MAX_VALUE until setEnvironment has stored a value.
     */
    public int getEnvironment() {
        return getInt(KEY_ENVIRONMENT, Integer.MAX_VALUE);
    }

    /**
     * Reads as false until setSupportSdkAar stores true.
     */
    public boolean getSupportSdkAar() {
        return getBoolean(KEY_SUPPORT_SDK_AAR, false);
    }

    public void setEnvironment(int environment) {
        saveStore(KEY_ENVIRONMENT, environment);
    }

    public void setSupportSdkAar(boolean supportSdkAar) {
        saveStore(KEY_SUPPORT_SDK_AAR, supportSdkAar);
    }
}
