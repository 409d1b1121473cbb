/*
 * Adds statistics parameters to a request map and ignores a null map. app_version is the host
 * app's version when the package name matches, and the SDK version otherwise. operation_system is
 * always android.
 */
package com.baidu.dueros.libopenapi;

import android.content.Context;

import com.baidu.dueros.common.Config;
import com.baidu.dueros.common.utils.MobileUtils;

import java.util.Map;

public abstract class DuerBaseApi extends BaseApi {
    public void addParamsForStatics(Context context, Map<String, String> params) {
        if (params != null) {
            params.put("app_version", "com.baidu.duer.smartmate".equals(MobileUtils.getAppPackageName(context)) ? MobileUtils.getAppVersion(context) : Config.getSDKVersion());
            params.put("operation_system", "android");
        }
    }
}
