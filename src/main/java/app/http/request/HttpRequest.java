/*
 * Holds one request's URL, timeouts (20000 ms each by default), headers and body. HttpClient fills
 * in the open connection and stream, the content length, and the response as text or bytes.
 */
package app.http.request;

import app.http.base.RequestBase;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class HttpRequest implements RequestBase {
    public final URL url;
    public long contentLength = 0;
    public InputStream inputStream;
    public HttpURLConnection connection;
    public int readTimeout = 20000;
    public int connectTimeout = 20000;
    public final Map<String, String> headers = new HashMap<String, String>();
    public byte[] requestBody;
    public String responseText;
    public byte[] responseBytes;

    public HttpRequest(String url) throws MalformedURLException {
        this.url = new URL(url);
    }
}
