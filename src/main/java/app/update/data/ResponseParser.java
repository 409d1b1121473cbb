package app.update.data;

import android.content.Intent;

import com.baidu.loglib.LogUtils;
import com.baidu.otaplugin.infos.OtaInfo;
import com.baidu.otaso.lib.AESLib;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The check request's data and the check answer, both AES-encrypted with the product's key.
 * The answer is {errno, control_num?, data}; its data holds sessionid, delivery? and list, the package
 * entries (see OtaInfo).
 */
public class ResponseParser {
    public static final ResponseParser instance = new ResponseParser();
    public final ResponseParser handler = this;

    public static ResponseParser getInstance() {
        return instance;
    }

    /** The device, its packages and the check's flags (intent: force, auto, strict) for pkg ("" all, or "a;b;"). */
    public String buildRequestData(OtaInfo info, String pkg, Intent intent) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("did", info.deviceId);
        data.put("ver", info.vendorVersion);
        data.put("sdkver", "3.2.9.161");
        data.put("cpu", info.cpu);
        data.put("model", info.model);
        data.put("pkg", pkg == null ? "" : pkg);
        data.put("force", intent.getBooleanExtra("force", false));
        data.put("auto", intent.getBooleanExtra("auto", false));
        data.put("strict", intent.getBooleanExtra("strict", false));
        data.put("app_info", info.toAppInfoJson(true));
        data.put("meta", new JSONObject(info.reqMeta));
        data.put("ext", new JSONObject(info.extMetaData));
        return AESLib.encryptByKey(data.toString(), info.aesKey);
    }

    /** Takes the answer's packages into info; false when it names none. */
    public boolean parseResponse(OtaInfo info, byte[] resp, byte[] extra) {
        if (info == null || resp == null) {
            return false;
        }
        try {
            JSONObject answer = new JSONObject(new String(resp, "UTF-8"));
            if (answer.optInt("errno", -1) != 0) {
                LogUtils.w("check errno=%d", answer.optInt("errno", -1));
                return false;
            }
            JSONObject data = new JSONObject(AESLib.decryptByKey(answer.optString("data"), info.aesKey));
            info.loadResult(data, data.optJSONArray("list"), new ArrayList<String>());
        } catch (Exception e) {
            LogUtils.w("check answer:%s", e.toString());
            return false;
        }
        return !info.store.infoList.isEmpty();
    }
}
