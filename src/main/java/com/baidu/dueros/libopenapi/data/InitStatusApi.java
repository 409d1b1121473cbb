/*
 * Fetches the bind information of one device with a synchronous GET to the configured URL, and
 * parses the body into BindDeviceInfo through BaseParser.
 */
package com.baidu.dueros.libopenapi.data;

import android.content.Context;

import com.baidu.duer.net.result.SyncResponse;
import com.baidu.dueros.common.Config;
import com.baidu.dueros.libopenapi.BaseParser;
import com.baidu.dueros.libopenapi.DuerBaseApi;
import com.baidu.dueros.libopenapi.EntryResponseInter;
import com.baidu.dueros.libopenapi.bean.BindDeviceInfo;

import java.util.HashMap;
import java.util.Map;

public class InitStatusApi extends DuerBaseApi {

    public SyncResponse<EntryResponseInter<BindDeviceInfo>> syncGetDeviceInfo(Context context,
            String productId, String cuid) {
        Map<String, String> params = new HashMap<>();
        // Both parts are lowercased and joined with a pipe, so productId "ABC" and cuid "X1" give
        // "abc|x1"; a null argument throws before any request is made.
        String deviceId = productId.toLowerCase() + "|" + cuid.toLowerCase();
        params.put("device_id", deviceId);
        return syncRequestGet(context, Config.URL_GET_BIND_DEVICE_INFO,
                params, new BaseParser<BindDeviceInfo>(BindDeviceInfo.class));
    }
}
