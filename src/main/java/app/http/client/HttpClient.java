/*
 * Sends one HTTP request through HttpURLConnection and stores the response in the HttpRequest it
 * wraps. Callers set headers, body and timeouts on the client. performRequest copies them into the
 * request, follows redirects by hand, reads the body as bytes or text depending on respType, and
 * records the content length. The open stream and connection stay on the request, so close must be
 * called when the caller is done. Checked exceptions escape unchecked through sneakyThrow.
 */
package app.http.client;

import android.os.Build;
import android.text.TextUtils;

import app.http.base.RequestBase;
import app.http.request.HttpRequest;

import com.baidu.dueros.common.Config;
import com.baidu.loglib.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

final public class HttpClient {
    /**
     * Only entries with a non-empty key and value are copied. They are merged into the request's
     * own map, so headers from an earlier call remain.
     */
    final public Map<String, String> headers = new HashMap<String, String>();
    public String body;
    /**
     * Zero or below keeps the request's own timeouts, 20000 ms by default.
     */
    public int  readTimeout = -1, connectTimeout = -1;
    public RequestBase request;
    public final String urlText;

    public HttpClient(String urlText) throws MalformedURLException {
        this.urlText = urlText;
        // The URL goes through Config.url before parsing, and a malformed result throws
        // MalformedURLException here.
        this.request = new HttpRequest(Config.url(urlText));
    }

    public static HttpClient create(String urlText, String sdkVersion) throws MalformedURLException {
        HttpClient ret = new HttpClient(urlText);
        if (!TextUtils.isEmpty(sdkVersion)) {
            ret.headers.put("sdk_ver", sdkVersion);
        }
        return ret;
    }

    public int execute(int respType, String method) {
        return performRequest(request, respType, method);
    }


    /**
     * Returns the final status code, or 0 if the fifth request still redirects. The body is read
     * as bytes for respType 2 and as text for 1, and a read that fails midway throws; otherwise
     * nothing is read. The stream and connection stay open until close.
     */
    public final int performRequest(RequestBase request, int respType, String method) {
        // 受检异常不经声明直接抛出
        try {
            int code = 0;
            HttpRequest httpRequest = (HttpRequest) request;
            HttpURLConnection conn = null;
            InputStream inputStream = null;
            if (readTimeout > 0) {
                httpRequest.readTimeout = readTimeout;
            }
            if (connectTimeout > 0) {
                httpRequest.connectTimeout = connectTimeout;
            }
            // A non-empty body replaces requestBody as UTF-8 bytes; an encoding failure is printed
            // and leaves any earlier body in place.
            if (!TextUtils.isEmpty(body)) {
                try {
                    httpRequest.requestBody = body.getBytes("UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            for (String key : headers.keySet()) {
                String value = headers.get(key);
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    httpRequest.headers.put(key, value);
                }
            }

            URL url = httpRequest.url;
            // For example, a chain of four redirects ends on the fifth connection, at redirect 4,
            // while a fifth redirect ends the loop with 0.
            final int MAX_REDIRECT = 5;
            for (int redirect = 0; ; redirect++) {
                if (redirect >= MAX_REDIRECT) {
                    // 重定向次数过多
                    return 0;
                }
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(httpRequest.readTimeout);
                conn.setConnectTimeout(httpRequest.connectTimeout);
                conn.setRequestMethod(method);
                // Redirects are followed by hand so each new target can pass through Config.url
                // and be counted.
                conn.setInstanceFollowRedirects(false);
                for (Map.Entry<String, String> header : httpRequest.headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
                // The method, headers and body are sent again on every hop, including after a 303.
                if (httpRequest.requestBody != null) {
                    if (!conn.getDoOutput()) {
                        conn.setDoOutput(true);
                    }
                    OutputStream os = conn.getOutputStream();
                    os.write(httpRequest.requestBody);
                    os.close();
                }
                code = conn.getResponseCode();
                LogUtils.i("httpCode=%d, redirect=%d", code, redirect + 1);
                if (code == HttpURLConnection.HTTP_MOVED_PERM ||
                        code == HttpURLConnection.HTTP_MOVED_TEMP ||
                        code == HttpURLConnection.HTTP_SEE_OTHER ||
                        code == 307) {
                    // Location is resolved against the current URL, so a relative path keeps the
                    // host. The previous connection is closed before the next hop.
                    String loc = conn.getHeaderField("Location");
                    url = new URL(Config.url(new URL(url, loc).toString()));
                    LogUtils.d("location=%s", loc);
                    conn.disconnect();
                } else {
                    break;
                }
            }

            // getInputStream throws for error statuses. The error stream is then closed, and the
            // code is still returned. A body that fails midway throws, with the connection kept
            // on the request for close.
            try {
                // The connection is stored before the stream is opened, so close can still
                // disconnect it when getInputStream throws.
                httpRequest.connection = conn;
                inputStream = conn.getInputStream();
                httpRequest.inputStream = inputStream;
                if (respType == 2) {
                    // 响应内容转成字节数组
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    int count;
                    byte[] data = new byte[4096];
                    while ((count = inputStream.read(data)) != -1) {
                        buffer.write(data, 0, count);
                    }
                    buffer.close();
                    httpRequest.responseBytes = buffer.toByteArray();
                } else if (respType == 1) {
                    // 响应内容转成字符串
                    String retText = "";
                    // A read failure fails the call, as it does for bytes.
                    try {
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        int count;
                        byte[] data = new byte[4096];
                        while ((count = inputStream.read(data)) != -1) {
                            buffer.write(data, 0, count);
                        }
                        retText = buffer.toString("UTF-8");
                        buffer.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw e;
                    }
                    httpRequest.responseText = retText;
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (inputStream != null) {
                    throw e;
                }
                InputStream es = conn.getErrorStream();
                if (es != null) es.close();
            }

            // getContentLengthLong is used from API 24. Older devices use the int form, which
            // gives -1 for lengths above Integer.MAX_VALUE.
            if (Build.VERSION.SDK_INT >= 24) {
                httpRequest.contentLength = conn.getContentLengthLong();
            } else {
                httpRequest.contentLength = conn.getContentLength();
            }

            return code;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Each step is skipped while its field is still null, e.g. before any connection is made. A
     * failing stream close is printed and does not prevent the disconnect.
     */
    public void close() {
        HttpRequest httpRequest = (HttpRequest) request;
        if (httpRequest.inputStream != null) {
            try {
                httpRequest.inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (httpRequest.connection != null) {
            httpRequest.connection.disconnect();
        }
    }

    /**
     * T is inferred as RuntimeException at the call site, so the cast lets any Throwable, checked
     * or not, be rethrown unchanged without a throws clause. The return type lets callers write it
     * as throw sneakyThrow(...).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
