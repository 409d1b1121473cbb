package app.util;

import app.report.ReportManager;
import app.sdk.report.upload.flush.FlushTask;
import ota.agent.OtaInfoCache;

import com.baidu.otaplugin.infos.OtaInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the SDK's event reports (1001 check, 1002 download, 1003 upgrade start, 1004 upgrade result,
 * 1005 daily, 1006 download start, 1007 written): they gather here and the next FlushTask queues them
 * as one item of the report queue and uploads it.
 */
public class ReportClient {
    public static final List<JSONObject> pending = new ArrayList<>();

    public static class ReportParams {
        public final JSONObject json = new JSONObject();

        public ReportParams(int code, String pid) {
            OtaInfo info = OtaInfoCache.getInstance().getOtaInfo(pid);
            put("productid", pid);
            put("code", String.valueOf(code));
            put("did", info == null ? "" : info.deviceId);
            put("ts", String.valueOf(System.currentTimeMillis()));
        }

        public void put(String key, String value) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static void send(ReportParams params) {
        synchronized (pending) {
            pending.add(params.json);
        }
        ReportManager.INSTANCE.dispatcher.submit(new FlushTask());
    }

    /** The reports gathered since the last call as one JSON array, or null when there are none. */
    public static String takePending() {
        synchronized (pending) {
            if (pending.isEmpty()) {
                return null;
            }
            String batch = new JSONArray(pending).toString();
            pending.clear();
            return batch;
        }
    }
}
