package peers;

import com.baidu.dueros.common.Config;
import com.baidu.otaso.lib.AESLib;

import java.io.IOException;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The OTA SDK's server on 127.0.0.1, to which start() routes the SDK's host (Config.OTA_SDK_HOST).
 * A test registers products (pid and the Base64 cert the device registers with, whose bytes are the
 * AES key) and gives it firmware packages; it answers:
 * - /ota/check, /ota/check2: for each package of the product whose newest version is above the
 *   device's (the system package: the request's ver; an app: its app_info entry) and that the request's
 *   pkg list ("" all, or "a;b;") names, an entry with a download URL, size and SHA-1;
 * - /ota/task: a task's status, 0 active, 1 withdrawn, 2 unknown (the upgrade confirmation);
 * - /ota/report: decrypts the uploaded batch (AESLib's key-less pair) and keeps each report;
 * - /files/TASKID: the package's bytes, from a "Range: bytes=N-" offset when asked, at
 *   bytesPerSecond when set.
 */
public class OtaServer extends Dispatcher {
    public static class Firmware {
        public final String pid;
        public final String pkg;
        public final String version;
        public final String taskId;
        public final byte[] data;
        /** The SHA-1 the check announces: the data's, unless a test changes it. */
        public volatile String sha1;
        public volatile boolean withdrawn = false;
        /** The package name of the package's file: the package's own, unless a test changes it. */
        public volatile String filePackage;

        public Firmware(String pid, String pkg, String version, String taskId, byte[] data) throws Exception {
            this.pid = pid;
            this.pkg = pkg;
            this.version = version;
            this.taskId = taskId;
            this.data = data;
            filePackage = pkg;
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            sha1 = hex.toString();
        }

        public String url() {
            return "https://" + Config.OTA_SDK_HOST + "/files/" + taskId;
        }
    }

    public final MockWebServer server = new MockWebServer();
    public final Map<String, byte[]> products = new HashMap<>();
    public final List<Firmware> packages = new CopyOnWriteArrayList<>();
    public final List<JSONObject> reports = new CopyOnWriteArrayList<>();
    public volatile int bytesPerSecond = 0;
    /** Drops the connection halfway through each check answer's body. */
    public volatile boolean dropChecks = false;
    public int sessions = 0;

    public static OtaServer start() throws IOException {
        OtaServer ota = new OtaServer();
        ota.server.setDispatcher(ota);
        ota.server.start(InetAddress.getByName("127.0.0.1"), 0);
        Config.route(Config.OTA_SDK_HOST, "http://127.0.0.1:" + ota.server.getPort());
        return ota;
    }

    public void stop() throws IOException {
        Config.route(Config.OTA_SDK_HOST, null);
        server.shutdown();
    }

    public synchronized void addProduct(String pid, String cert) {
        products.put(pid, Base64.getDecoder().decode(cert));
    }

    public Firmware addPackage(String pid, String pkg, String version, byte[] data) throws Exception {
        Firmware firmware = new Firmware(pid, pkg, version, pid + "-" + (packages.size() + 1), data);
        packages.add(firmware);
        return firmware;
    }

    /** The first report of this product and code to arrive within timeoutMs, or null. */
    public JSONObject awaitReport(String pid, String code, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            for (JSONObject report : reports) {
                if (pid.equals(report.optString("productid")) && code.equals(report.optString("code"))) {
                    return report;
                }
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        try {
            if (path.equals("/ota/check") || path.equals("/ota/check2")) {
                MockResponse answer = check(new JSONObject(request.getBody().readUtf8()));
                return dropChecks ? answer.setChunkedBody(answer.getBody(), 16).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY) : answer;
            } else if (path.equals("/ota/task")) {
                return taskStatus(new JSONObject(request.getBody().readUtf8()));
            } else if (path.equals("/ota/report")) {
                return report(request.getBody().readUtf8());
            } else if (path.startsWith("/files/")) {
                return file(path.substring("/files/".length()), request.getHeader("Range"));
            }
        } catch (Exception e) {
            return new MockResponse().setResponseCode(400).setBody(e.toString());
        }
        return new MockResponse().setResponseCode(404);
    }

    public synchronized byte[] key(JSONObject body) {
        return products.get(String.valueOf(body.optInt("pid")));
    }

    public static int compare(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.isEmpty() ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? Long.parseLong(x[i]) : 0;
            long q = i < y.length ? Long.parseLong(y[i]) : -1;
            if (p != q) {
                return Long.compare(p, q);
            }
        }
        return 0;
    }

    public MockResponse check(JSONObject body) throws Exception {
        byte[] key = key(body);
        if (key == null) {
            return new MockResponse().setBody(new JSONObject().put("errno", 2).toString());
        }
        JSONObject data = new JSONObject(AESLib.decryptByKey(body.getString("data"), key));
        String filter = data.optString("pkg");
        List<String> wanted = filter.isEmpty() ? null : Arrays.asList(filter.split(";"));
        Map<String, String> installed = new HashMap<>();
        JSONArray apps = data.optJSONArray("app_info");
        for (int i = 0; apps != null && i < apps.length(); i++) {
            installed.put(apps.getJSONObject(i).optString("package"), apps.getJSONObject(i).optString("version"));
        }
        Map<String, Firmware> newest = new HashMap<>();
        for (Firmware firmware : packages) {
            Firmware known = newest.get(firmware.pkg);
            if (firmware.pid.equals(String.valueOf(body.optInt("pid"))) && !firmware.withdrawn
                    && (known == null || compare(firmware.version, known.version) > 0)) {
                newest.put(firmware.pkg, firmware);
            }
        }
        JSONArray list = new JSONArray();
        for (Firmware firmware : newest.values()) {
            String current = "com.android.system".equals(firmware.pkg) ? data.optString("ver") : installed.getOrDefault(firmware.pkg, "");
            if ((wanted == null || wanted.contains(firmware.pkg)) && compare(firmware.version, current) > 0) {
                JSONObject file = new JSONObject().put("package", firmware.filePackage).put("version", firmware.version)
                        .put("url", firmware.url()).put("sha1", firmware.sha1).put("filesize", firmware.data.length)
                        .put("updatetype", 1);
                list.put(new JSONObject().put("package", firmware.pkg).put("taskid", firmware.taskId)
                        .put("version", firmware.version).put("label", "version " + firmware.version)
                        .put("list", new JSONArray().put(file)));
            }
        }
        JSONObject answer = new JSONObject().put("sessionid", "s" + (++sessions)).put("list", list);
        return new MockResponse().setBody(new JSONObject().put("errno", 0)
                .put("data", AESLib.encryptByKey(answer.toString(), key)).toString());
    }

    public MockResponse taskStatus(JSONObject body) throws Exception {
        byte[] key = key(body);
        if (key == null) {
            return new MockResponse().setBody(new JSONObject().put("errno", 2).toString());
        }
        String taskId = new JSONObject(AESLib.decryptByKey(body.getString("data"), key)).optString("taskid");
        int status = 2;
        for (Firmware firmware : packages) {
            if (firmware.taskId.equals(taskId)) {
                status = firmware.withdrawn ? 1 : 0;
            }
        }
        return new MockResponse().setBody(new JSONObject().put("errno", 0)
                .put("data", AESLib.encryptByKey(new JSONObject().put("status", status).toString(), key)).toString());
    }

    public MockResponse report(String body) throws Exception {
        String plain = AESLib.decrypt(body);
        if (plain.isEmpty()) {
            return new MockResponse().setBody(new JSONObject().put("errno", 1).toString());
        }
        JSONArray batch = new JSONArray(plain);
        for (int i = 0; i < batch.length(); i++) {
            reports.add(batch.getJSONObject(i));
        }
        return new MockResponse().setBody(new JSONObject().put("errno", 0).toString());
    }

    public MockResponse file(String taskId, String range) {
        for (Firmware firmware : packages) {
            if (firmware.taskId.equals(taskId)) {
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                MockResponse response = new MockResponse().setResponseCode(range == null ? 200 : 206)
                        .setBody(new Buffer().write(Arrays.copyOfRange(firmware.data, from, firmware.data.length)));
                if (bytesPerSecond > 0) {
                    response.throttleBody(bytesPerSecond / 10, 100, TimeUnit.MILLISECONDS);
                }
                return response;
            }
        }
        return new MockResponse().setResponseCode(404);
    }
}
