package peers;

import com.baidu.dueros.common.Config;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The business backend of the native screens (https://dueros.baidu.com/business/emp/...), on 127.0.0.1.
 * Each endpoint is a handler keyed by its path that computes the answer's data from the request and from
 * the shops and devices it is given; the answer is the backend's envelope {errno, errmsg, logId, data}.
 * A request whose cookie does not carry the BDUSS of the user the backend knows gets errno 1. Further
 * screens add their endpoints with {@link #endpoint} and their hosts with {@link #route}.
 */
public class BusinessBackend {
    public static final String HOST = "dueros.baidu.com";

    /** A shop, as the shop list gives it; state 1 is an open shop. */
    public static class Shop {
        public Long shopId;
        public String shopName;
        public int state;
        public String stateName;
        public String shopLogo;
        public String clientId;

        public Shop(long shopId, String shopName, int state) {
            this.shopId = shopId;
            this.shopName = shopName;
            this.state = state;
        }
    }

    /** An activated device of a shop: its serial number (cuid), room and activation account (uname). */
    public static class Device {
        public int shopId;
        public String cuid;
        public String roomId;
        public String uname;
        public String botId;
        public int accountType;

        public Device(int shopId, String cuid, String roomId, String uname) {
            this.shopId = shopId;
            this.cuid = cuid;
            this.roomId = roomId;
            this.uname = uname;
        }
    }

    /** A handler's answer for a refused request. */
    public static class Failure {
        final int errno;
        final String errmsg;

        public Failure(int errno, String errmsg) {
            this.errno = errno;
            this.errmsg = errmsg;
        }
    }

    private final MockWebServer server = new MockWebServer();
    private final Map<String, Function<RecordedRequest, Object>> endpoints = new HashMap<>();
    private final Gson gson = new Gson();
    private int logId;
    /** The BDUSS of the signed-in user. */
    public volatile String bduss;
    public final List<Shop> shops = new ArrayList<>();
    public final List<Device> devices = new ArrayList<>();

    public BusinessBackend(String bduss) {
        this.bduss = bduss;
        endpoint("/business/emp/user/get/shopinfos", request -> shops);
        endpoint("/business/emp/deploy/getActivatedAccounts", this::activatedAccounts);
    }

    /** Sets the handler of a path: it returns the envelope's data, or a Failure. */
    public void endpoint(String path, Function<RecordedRequest, Object> handler) {
        endpoints.put(path, handler);
    }

    /** Starts on 127.0.0.1 and routes the backend's host here. */
    public BusinessBackend start() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        route(HOST);
        return this;
    }

    /** Sends the app's calls for host here. */
    public void route(String host) {
        Config.route(host, "http://127.0.0.1:" + server.getPort());
    }

    public void shutdown() throws IOException {
        Config.route(HOST, null);
        server.shutdown();
    }

    /** A query parameter, or a form field of a POST. */
    public static String param(RecordedRequest request, String name) {
        String value = request.getRequestUrl().queryParameter(name);
        if (value == null && "POST".equals(request.getMethod())) {
            value = HttpUrl.get("http://form/?" + request.getBody().clone().readUtf8()).queryParameter(name);
        }
        return value;
    }

    private synchronized MockResponse answer(RecordedRequest request) {
        Function<RecordedRequest, Object> handler = endpoints.get(request.getRequestUrl().encodedPath());
        if (handler == null) {
            return new MockResponse().setResponseCode(404);
        }
        Map<String, Object> envelope = new LinkedHashMap<>();
        String cookie = request.getHeader("Cookie");
        Object data = cookie != null && bduss != null && cookie.contains("BDUSS=" + bduss)
                ? handler.apply(request) : new Failure(1, "未登录");
        if (data instanceof Failure) {
            envelope.put("errno", ((Failure) data).errno);
            envelope.put("errmsg", ((Failure) data).errmsg);
        } else {
            envelope.put("errno", 0);
            envelope.put("errmsg", "");
            envelope.put("data", data);
        }
        envelope.put("logId", String.valueOf(++logId));
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(envelope));
    }

    /**
     * One page (from 1, size rows; a page below 1 reads as the first) of a shop's devices whose room,
     * activation account or serial number holds the query, with their total.
     */
    private Object activatedAccounts(RecordedRequest request) {
        int shopId = Integer.parseInt(param(request, "shopId"));
        int page = Math.max(1, Integer.parseInt(param(request, "page")));
        int size = Integer.parseInt(param(request, "size"));
        String query = param(request, "query");
        List<Device> found = new ArrayList<>();
        for (Device device : devices) {
            if (device.shopId == shopId && (query == null || contains(device.roomId, query)
                    || contains(device.uname, query) || contains(device.cuid, query))) {
                found.add(device);
            }
        }
        Map<String, Object> data = new LinkedHashMap<>();
        int from = Math.min(found.size(), (page - 1) * size);
        data.put("list", found.subList(from, Math.min(found.size(), from + size)));
        data.put("totalNum", found.size());
        data.put("curPageNum", page);
        return data;
    }

    private static boolean contains(String field, String query) {
        return field != null && field.contains(query);
    }
}
