/*
 * Runs one HTTP POST exchange for an OTA request and turns it into a typed result. execute builds
 * the body through buildRequestBody and sends it with fixed timeouts and an optional Host header.
 * A 200 response goes to parseResponse. Every run ends with handleResult, which gets the outcome,
 * a code and a message; subclasses supply those three steps.
 */
package app.update.request;

import android.text.TextUtils;

import app.config.SdkConfig;
import app.http.client.HttpClient;
import app.http.request.HttpRequest;

import com.baidu.loglib.LogUtils;
import com.baidu.otaplugin.commands.OtaCommand;

public abstract class OtaRequest<T> {
    public final String prefix;
    public final String pid;
    /**
     * Stays 2 unless parseResponse returns false, which sets 3. A connection failure and a success
     * both report 2.
     */
    public int resultCode = 2;
    public OtaRequest(final String prefix, final String pid) {
        this.prefix = prefix;
        this.pid = pid;
    }

    public abstract String buildRequestBody();
    public abstract boolean parseResponse(byte[] resp, byte[] extra);
    public abstract T handleResult(OtaCommand.TaskState task,
                                   boolean success, int result,
                                   String msg);

    public T execute(String url, OtaCommand.TaskState task) {
        HttpClient client = null;
        boolean success = false;
        boolean connected = false;
        String errorMsg = "";
        byte[] resp = new byte[0];
        try {
            int responseCode = 0;
            client = HttpClient.create(url, "");
            String host = SdkConfig.host;
            if (!TextUtils.isEmpty(host)) {
                client.headers.put("Host", host);
            }
            client.connectTimeout = 10000;
            client.readTimeout = 6000;
            String body = buildRequestBody();
            LogUtils.debugPrint("request payload:%s", body);
            client.body = body;
            responseCode = client.execute(2, "POST");
            // Only status 200 counts. Any other code leaves resp null and records it in the
            // message, for example response code:404.
            connected = responseCode == 200;
            if (!connected) {
                errorMsg = "response code:" + responseCode;
            }
            resp = connected ? ((HttpRequest) client.request).responseBytes : null;
        } catch (Exception e) {
            LogUtils.w("[%s]RequestException:%s", pid, e.toString());
            LogUtils.e(e);
            errorMsg = e.getMessage();
        } finally {
            // The client is closed before parsing, so parseResponse works only on the bytes
            // already held in resp.
            if (client != null) {
                client.close();
            }
        }
        String msg = "no response";
        if (connected) {
            try {
                boolean parsed = parseResponse(resp, new byte[0]);
                if (!parsed) {
                    resultCode = 3;
                    errorMsg = "no response";
                }
                success = parsed;
                msg = errorMsg;
            } catch (Exception e) {
                // If parseResponse throws, success stays false, msg stays no response and
                // resultCode is left unchanged.
                LogUtils.w("ParseException:%s", e.toString());
            }
        } else {
            success = connected;
            msg = errorMsg;
        }
        return handleResult(task, success, resultCode, msg);
    }
}
