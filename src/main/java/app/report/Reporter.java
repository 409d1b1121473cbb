/*
 * Sends queued report strings to a report URL. The constructor picks that URL from
 * ChecksumStore.env, creates the shared-memory "report" queue and migrates the old cache file into
 * it. sendAll drains the queue front to back through sendOne and pauses between successes. sendOne
 * encrypts and POSTs one item, pops it when the server gives a definite answer and keeps it when
 * no answer came.
 */
package app.report;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import common.util.ChecksumStore;
import app.sdk.report.util.UrlBuilder;

import app.http.client.HttpClient;
import app.http.request.HttpRequest;

import com.baidu.loglib.LogUtils;
import com.baidu.otaso.lib.AESLib;
import com.baidu.sharememory.ShareMemory;
import com.baidu.sharememory.ShareQueue;

import java.io.File;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class Reporter {

    /**
     * A persistent queue that is read with top and shrunk with pop. sendOne pops only after an
     * attempt ends.
     */
    public final ShareQueue storeQueue;
    public final String url;
    /**
     * Set while sendAll is draining, so overlapping calls never send the same top item twice.
     */
    public final AtomicBoolean flushing;

    public Reporter() {
        flushing = new AtomicBoolean(false);

        final Context context = ChecksumStore.getContext();

        final boolean ut = ChecksumStore.env == 2;
        final boolean test = ChecksumStore.env == 1;
        // env 2 and env 1 each choose a fixed Base64 string; any other value uses ChecksumStore's
        // encoded URL. Whichever is chosen is Base64-decoded into url.
        final String b64Url = ut
                ? "aHR0cDovLzEwLjIwNS4zNC4xMDo4MDAwL2FwaS9kZXZyZXBvcnQ="
                : test
                ? "aHR0cDovLzEwLjIwNS4zNC4xMjo4MDg4L2FwaS9kZXZyZXBvcnQ="
                : ChecksumStore.getEncodedReportUrl();
        LogUtils.debugPrint("ReportLite:url=%s,test=%b,ut=%b", this.url = new String(Base64.decode(b64Url, Base64.NO_WRAP)), test, ut);
        storeQueue = ShareMemory.createQueue(context, "report", "REPORT", false);

        // This runs after the queue exists, because the migrated items are pushed into storeQueue.
        ChecksumStore.migrateCache(
                new File(context.getCacheDir(), "rpt_cache"), storeQueue);
    }

    public final boolean sendAll() {
        if (storeQueue.size() <= 0) {
            return true;
        }

        // A caller that loses this race gets false and sends nothing.
        if (flushing.compareAndSet(false, true)) {
            // The loop relies on sendOne popping the item it sent. An item that is kept ends the
            // loop through the break instead.
            for (String top = storeQueue.top(); top != null; top = storeQueue.top()) {
                if (sendOne(top)) {
                    try {
                        // nextInt(6) gives 0 to 5, so the pause is 2000 to 7000 ms in whole
                        // seconds.
                        final int sleepMs = new Random(System.currentTimeMillis()).nextInt(6) * 1000 + 2000;
                        LogUtils.d("ReportLite:RandomSleepTime:%d ms", sleepMs);
                        Thread.sleep(sleepMs);
                    } catch (Exception e) {
                        LogUtils.e(e);
                    }
                } else {
                    LogUtils.w("report tried timeout");
                    break;
                }
            }
            // The flag is released even after a failure break, so the next sendAll can retry.
            flushing.getAndSet(false);
            LogUtils.i("ReportLite:report over");
            return true;
        }

        return false;
    }

    public final boolean sendOne(String str) {
        final boolean debug = ChecksumStore.debug;
        final String url = UrlBuilder.build(str, this.url);
        int code = 0;
        // Outcome code. 0 means errno 0. -1 means the server replied with a non-zero errno or
        // unreadable JSON. 1 stays unless changed and covers an encryption failure, a thrown
        // request or an empty response.
        int result = 1;
        if (debug) {
            LogUtils.d("ReportLite:begin report,url=%s", url);
        }
        final String encryptedReport = AESLib.encrypt(str);
        if (!TextUtils.isEmpty(encryptedReport)) {
            if (debug) {
                LogUtils.w("ReportLite:report:dec=%s,enc=%s", str, encryptedReport);
            }
            HttpClient httpClient = null;
            try {
                httpClient = HttpClient.create(url, "");
                httpClient.readTimeout = 10000;
                httpClient.connectTimeout = 6000;
                final String hostHeader = ChecksumStore.hostHeader;
                if (!TextUtils.isEmpty(hostHeader)) {
                    httpClient.headers.put("Host", hostHeader);
                }
                httpClient.body = encryptedReport;
                // The status code is only logged; the outcome comes from the response body.
                code = httpClient.execute(1, "POST");
                final String msg = ((HttpRequest) httpClient.request).responseText;
                if (!TextUtils.isEmpty(msg)) {
                    try {
                        final int errno = new JSONObject(msg).getInt("errno");
                        // Example: a body of {"errno":0} makes result 0, while {"errno":5} makes
                        // it -1.
                        result = errno == 0 ? 0 : -1;
                        if (errno != 0) {
                            LogUtils.w("ReportLite:report error:" + msg);
                        }
                    } catch (Exception e) {
                        result = -1;
                        LogUtils.w("ReportLite:report error:%s,%s", msg, e.toString());
                        e.printStackTrace();
                    }
                }
                LogUtils.d("ReportLite:report result:code=%d,msg=%s", code, msg);
            } catch (Exception e) {
                LogUtils.w("ReportLite:report error:%s", e.toString());
                e.printStackTrace();
            } finally {
                if (httpClient != null) {
                    httpClient.close();
                }
            }
        } else {
            result = 1;
            LogUtils.w("ReportLite:report encrypt error");
        }
        final boolean success = result == 0;
        // a result of 1 keeps the item queued for another try
        if (result != 1) {
            storeQueue.pop();
        }

        if (!debug) {
            // Outside debug mode, only the item's length is logged.
            str = String.valueOf(str.length());
        }
        if (success) {
            LogUtils.d("ReportLite:report success:" + str);
        } else {
            LogUtils.w("ReportLite:report failed:" + str);
        }
        return success;
    }
}
