/*
 * Base for encrypted status queries. It looks up the OtaInfo for a pid, builds an AES-encrypted
 * task_status request and decodes the encrypted reply. The body, the parsed status and the
 * returned value all go through a cast to TaskStatusRequest. That subclass's taskId is sent and
 * its status field receives the result, so any other subclass would throw ClassCastException.
 */
package app.update.request;

import android.text.TextUtils;
import android.util.Base64;

import app.config.SdkConfig;

import com.baidu.loglib.LogUtils;
import com.baidu.otaplugin.commands.OtaCommand;
import com.baidu.otaplugin.infos.OtaInfo;
import com.baidu.otaso.lib.AESLib;

import org.json.JSONException;
import org.json.JSONObject;

import ota.agent.OtaInfoCache;

public abstract class GetInfoRequest<T> extends OtaRequest<T> {
    public final OtaInfo otaInfo;
    public final String serverUrl;

    public GetInfoRequest(final String pid) {
        super("", pid);
        // The cached info for pid is looked up once, at construction.
        otaInfo = OtaInfoCache.getInstance().getOtaInfo(pid);
        serverUrl = SdkConfig.getServerUrl();
        LogUtils.d("GetInfoRequest()");
    }

    @Override
    public T execute(String url, OtaCommand.TaskState task) {
        // an empty url falls back to the configured server, otherwise it is Base64 encoded
        if (TextUtils.isEmpty(url)) {
            url = serverUrl;
        } else {
            byte[] bytes = Base64.decode(url, Base64.NO_WRAP);
            url = new String(bytes);
        }
        // The task argument is dropped and null is passed on; handleResult here does not use it.
        return super.execute(url, null);
    }

    @Override
    public String buildRequestBody() {
        // The inner request is serialised and encrypted with otaInfo.aesKey, then wrapped in an
        // outer object with pt and the numeric pid. A JSON error in either step is only logged,
        // and the body keeps whatever was put before it.
        JSONObject request = new JSONObject();
        JSONObject result = new JSONObject();
        try {
            request.put("softid", 183);
            request.put("did", otaInfo.deviceId);
            request.put("sdkver", "3.2.9.161");
            request.put("ver", otaInfo.version);
            request.put("type", "task_status");
            request.put("taskid", ((TaskStatusRequest) this).taskId);
        } catch (JSONException e) {
            LogUtils.w(e.toString());
        }

        String reqStr = request.toString();
        LogUtils.debugPrint("GetInfoRequest-request data:%s", reqStr);

        try {
            result.put("pt", 1);
            result.put("pid", Integer.parseInt(pid));
            result.put("data", AESLib.encryptByKey(reqStr, otaInfo.aesKey));
        } catch (Exception e) {
            LogUtils.w(e.toString());
        }
        return result.toString();
    }

    @Override
    public T handleResult(OtaCommand.TaskState task,
                          boolean success, int result, String msg) {
        // Returns status whether or not the request succeeded. A failed call therefore yields the
        // initial 0 or a value from an earlier parse.
        return (T) ((TaskStatusRequest) this).status;
    }

    @Override
    public boolean parseResponse(byte[] resp, byte[] extra) {
        try {
            // A null resp throws here and ends in false through the catch. Success needs errno 0,
            // a data field, and a non-empty decrypted string that parses as JSON.
            String jsonString = new String(resp, "UTF-8");
            if (TextUtils.isEmpty(jsonString)) {
                return false;
            }
            JSONObject json = new JSONObject(jsonString);
            if (json.getInt("errno") != 0) {
                return false;
            }
            if (!json.has("data")) {
                return false;
            }
            String dataStr = json.optString("data");
            dataStr = AESLib.decryptByKey(dataStr, otaInfo.aesKey);
            LogUtils.debugPrint("GetInfoRequest-response data(%s):%s", pid, dataStr);
            if (TextUtils.isEmpty(dataStr)) {
                return false;
            }
            JSONObject datobj = new JSONObject(dataStr);
            TaskStatusRequest statusRequest = (TaskStatusRequest) this;
            // A reply without status sets it to 0.
            Integer status = statusRequest.status = datobj.optInt("status");
            LogUtils.i("getTaskStatus:%s=%d", statusRequest.taskId, status);
            return true;
        } catch (Exception e) {
            LogUtils.w("getInfo=%s", e.toString());
        }
        return false;
    }

}
