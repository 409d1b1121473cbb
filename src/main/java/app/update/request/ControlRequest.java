/*
 * Sends a control request for the package named by the intent's pkg extra, using the prefix and
 * pid of the given OtaInfo. parseResponse may schedule a delayed update check from the reply's
 * control_num. It then hands the raw reply to the shared ResponseParser handler. handleResult
 * drops the OtaInfo and records any failure on the task.
 */
package app.update.request;

import android.content.Intent;
import android.text.TextUtils;

import app.update.data.ResponseParser;

import com.baidu.loglib.LogUtils;
import com.baidu.otaplugin.commands.OtaCommand;
import com.baidu.otaplugin.infos.OtaInfo;

import org.json.JSONObject;

public class ControlRequest extends OtaRequest {
    public final Intent intent;
    public final String pkgName;
    public OtaInfo otaInfo;

    public ControlRequest(final OtaInfo info, Intent intent) {
        super(info.getPrefix(), info.getPid());
        otaInfo = info;
        this.intent = intent;
        pkgName = intent.getStringExtra("pkg");
    }

    @Override
    public String buildRequestBody() {
        try {
            JSONObject jbody = new JSONObject();
            jbody.put("pt", 1);
            // A pid that is not a number throws here. The exception is logged and an empty body is
            // returned.
            jbody.put("pid", Integer.parseInt(pid));
            jbody.put("data", ResponseParser.getInstance()
                    .buildRequestData(otaInfo, pkgName, intent));
            return jbody.toString();
        } catch (Exception e) {
            LogUtils.w("getRequestContent Exception:%s", e.toString());
        }
        return "";
    }

    @Override
    public Object handleResult(OtaCommand.TaskState task,
                               boolean success, int result, String msg) {
        // OtaRequest.execute calls parseResponse before this, so the handler has already seen
        // otaInfo by the time it is cleared here.
        otaInfo = null;
        if (!success) {
            task.message = msg;
            task.code = result;
            task.state = 1;
        }
        return success;
    }

    @Override
    public boolean parseResponse(byte[] resp, byte[] extra) {
        if (resp != null && resp.length > 0) {
            try {
                String jsonString = new String(resp, "UTF-8");
                if (!TextUtils.isEmpty(jsonString)) {
                    JSONObject jsonObject = new JSONObject(jsonString);
                    LogUtils.d("parseNetResponse no=%d",
                            jsonObject.optInt("errno", -1));
                    // A control_num of 0 or more is passed on as seconds; QuotaDelayScheduler
                    // itself ignores values below 60.
                    int quotaDelay =
                            jsonObject.optInt("control_num", -1);
                    if (quotaDelay > -1) {
                        new QuotaDelayScheduler().scheduleQuotaDelay(pid,
                                pkgName, quotaDelay);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The handler runs even when the reply is empty or its JSON failed to parse, and its
        // result becomes this method's result. Locking on the singleton parser stops concurrent
        // requests from running the handler at the same time.
        final ResponseParser resParser = ResponseParser.getInstance();
        final OtaInfo info = otaInfo;
        synchronized (resParser) {
            return resParser.handler.parseResponse(info, resp, extra);
        }
    }
}
