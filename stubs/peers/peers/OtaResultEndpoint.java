package peers;

import com.baidu.dueros.common.Config;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The endpoint the BLE-mesh OTA results are POSTed to (https://ota.example/saiya/smarthome/blemeshota), on
 * 127.0.0.1. It takes a BatchOTAResultRequest, keeps each of its otaResultInfo entries in results, and answers
 * {status 0, count} with the number of entries taken; a body that is no such request gets status 1 and HTTP 400.
 */
public class OtaResultEndpoint {
    public static final String HOST = "ota.example";
    public static final String PATH = "/saiya/smarthome/blemeshota";

    private final MockWebServer server = new MockWebServer();
    public final List<JsonObject> results = new CopyOnWriteArrayList<>();

    /** Starts on 127.0.0.1 and routes the endpoint's host here. */
    public OtaResultEndpoint start() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        Config.route(HOST, "http://127.0.0.1:" + server.getPort());
        return this;
    }

    public void shutdown() throws IOException {
        Config.route(HOST, null);
        server.shutdown();
    }

    private MockResponse answer(RecordedRequest request) {
        if (!"POST".equals(request.getMethod()) || !PATH.equals(request.getRequestUrl().encodedPath())) {
            return new MockResponse().setResponseCode(404);
        }
        JsonObject answer = new JsonObject();
        try {
            JsonObject body = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
            if (!"BatchOTAResultRequest".equals(body.getAsJsonObject("header").get("name").getAsString())) {
                throw new IllegalArgumentException("not a BatchOTAResultRequest");
            }
            JsonArray infos = body.getAsJsonObject("payload").getAsJsonArray("otaResultInfo");
            for (JsonElement info : infos) {
                JsonObject result = info.getAsJsonObject();
                if (!result.has("deviceId") || !result.has("otaState")) {
                    throw new IllegalArgumentException("a result without deviceId or otaState");
                }
                results.add(result);
            }
            answer.addProperty("status", 0);
            answer.addProperty("count", infos.size());
            return new MockResponse().setHeader("Content-Type", "application/json").setBody(answer.toString());
        } catch (RuntimeException e) {
            answer.addProperty("status", 1);
            answer.addProperty("msg", String.valueOf(e.getMessage()));
            return new MockResponse().setResponseCode(400).setBody(answer.toString());
        }
    }
}
