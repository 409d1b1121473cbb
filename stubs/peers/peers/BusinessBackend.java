package peers;

import com.baidu.dueros.common.Config;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
        /** The serial number on the device's label. */
        public String sn;
        /** An offline device takes no skill. */
        public transient boolean online = true;
        /** The skills (bot ids) installed on the device. */
        public final transient List<String> skills = new ArrayList<>();
        /** Whether the device's account is signed in to QQ music. */
        public transient boolean qqMusic;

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
    private final List<String> routed = new ArrayList<>();
    private int logId;
    /** The BDUSS of the signed-in user. */
    public volatile String bduss;
    /** Also lets in the users a directory knows by BDUSS, such as the sign-in service's accounts. */
    public volatile Predicate<String> directory;
    /** The next this many requests fail with HTTP 503, as from a backend briefly out of service. */
    public volatile int unavailable;
    public final List<Shop> shops = new ArrayList<>();
    public final List<Device> devices = new ArrayList<>();

    public BusinessBackend(String bduss) {
        this.bduss = bduss;
        endpoint("/business/emp/user/get/shopinfos", request -> shops);
        endpoint("/business/emp/deploy/getActivatedAccounts", this::activatedAccounts);
        activationEndpoints();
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
        for (String host : SCREEN_HOSTS) {
            route(host);
        }
        return this;
    }

    /** Sends the app's calls for host here. */
    public void route(String host) {
        Config.route(host, "http://127.0.0.1:" + server.getPort());
        routed.add(host);
    }

    /** Stops, and removes the routes to here. */
    public void shutdown() throws IOException {
        for (String host : routed) {
            Config.route(host, null);
        }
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
        if (unavailable > 0) {
            unavailable--;
            return new MockResponse().setResponseCode(503);
        }
        Map<String, Object> envelope = new LinkedHashMap<>();
        String cookie = request.getHeader("Cookie");
        Matcher user = Pattern.compile("BDUSS=([^;]*)").matcher(cookie == null ? "" : cookie);
        Object data = cookie != null && bduss != null && cookie.contains("BDUSS=" + bduss)
                || directory != null && user.find() && directory.test(user.group(1))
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

    // Device detail, skills, activation by scan with its result and retry, batch authorization, the QR
    // music binding after an activation.

    /** The other hosts the screens call the backend by. */
    public static final String[] SCREEN_HOSTS = {"api.example", "platform.example", "deploy.example", "deployment.example"};
    /** The host of the QQ music calls; route it here with {@link #route} where no other peer serves it. */
    public static final String MUSIC_HOST = "xiaodu.baidu.com";

    /** A skill (bot) a shop can install on its devices. */
    public static class Skill {
        public final int shopId;
        public final String botId;
        public final String botName;

        public Skill(int shopId, String botId, String botName) {
            this.shopId = shopId;
            this.botId = botId;
            this.botName = botName;
        }
    }

    /**
     * A speaker to activate: a screen speaker shows the QR login code loginUrl, a screenless one is known
     * by its serial number sn. Its activation ends at outcome (a showStatusCode: 1008 all done, 1004 login
     * failed, 1005 skill authorization failed, 1006 QQ music failed, 1007 both), and a retry of what failed
     * succeeds when retryWorks.
     */
    public static class Speaker {
        public final String cuid;
        public final String loginUrl;
        public final String sn;
        public final int outcome;
        public boolean retryWorks;

        public Speaker(String cuid, String loginUrl, String sn, int outcome) {
            this.cuid = cuid;
            this.loginUrl = loginUrl;
            this.sn = sn;
            this.outcome = outcome;
        }
    }

    /** A device's skill task of a batch; status 0 waiting, 2 done, 3 failed. */
    static class Task {
        long taskId;
        long batchId;
        long shopId;
        String cuid;
        String botId;
        String roomId;
        int status;
        int trycnt;
        int type;
    }

    /** A speaker being activated in a shop's room, with the status queries it was sent. */
    private static class Activation {
        Speaker speaker;
        int shopId;
        String roomId;
        String uname;
        List<String> botIds;
        int status;
        int queries;
        int retryType;
        int retryQueries;
    }

    public final List<Skill> skills = new ArrayList<>();
    public final List<Speaker> speakers = new ArrayList<>();
    private final List<Activation> activations = new ArrayList<>();
    private final List<List<Task>> batches = new ArrayList<>();
    private final List<Integer> batchTypes = new ArrayList<>();
    private long taskIds;

    private void activationEndpoints() {
        endpoint("/business/emp/deploy/getActivatedDeviceInfo", this::deviceDetail);
        endpoint("/business/emp/user/get/botinfos", this::skillsOfShop);
        endpoint("/business/emp/deploy/qrcodeupload", this::qrcodeUpload);
        endpoint("/business/emp/deploy/qrCodeSingleQuery", this::activationStatus);
        endpoint("/business/emp/deploy/authOrQqRetryReq", this::retryRequest);
        endpoint("/business/emp/deploy/authOrQqRetryLoop", this::retryStatus);
        endpoint("/business/emp/deploy/batch/authupload", this::batchUpload);
        endpoint("/business/emp/deploy/batch/taskDetail", this::batchDetail);
        endpoint("/business/emp/deploy/batch/retryauthupload", this::batchRetry);
        endpoint("/business/emp/deploy/batch/taskInfo", this::batchList);
        endpoint("/business/emp/shop/shopId/select", request ->
                shop(param(request, "shopId")) == null ? new Failure(4, "店铺不存在") : param(request, "shopId"));
        endpoint("/business/emp/licensingTool/get/deviceInfos", this::shopDevices);
        endpoint("/business/emp/licensingTool/get/getCuid", this::deviceOfAccount);
        endpoint("/v20161223/qqmusic/userinfo", request -> {
            Device device = device(null, param(request, "cuid"));
            return device == null ? new Failure(4, "设备不存在") : device.qqMusic ? Map.of("cuid", device.cuid) : null;
        });
        endpoint("/v20161223/qqmusic/login", request -> {
            Device device = device(null, param(request, "cuid"));
            if (device == null || !device.online) {
                return new Failure(5, "QQ音乐登录失败");
            }
            device.qqMusic = true;
            return null;
        });
        endpoint("/business/emp/licensingTool/sync/authFail", request -> null);
    }

    private Shop shop(String shopId) {
        for (Shop shop : shops) {
            if (String.valueOf(shop.shopId).equals(shopId)) {
                return shop;
            }
        }
        return null;
    }

    /** The device cuid, of the shop shopId unless that is null. */
    private Device device(String shopId, String cuid) {
        for (Device device : devices) {
            if (device.cuid.equals(cuid) && (shopId == null || String.valueOf(device.shopId).equals(shopId))) {
                return device;
            }
        }
        return null;
    }

    private Skill skill(long shopId, String botId) {
        for (Skill skill : skills) {
            if (skill.shopId == shopId && skill.botId.equals(botId)) {
                return skill;
            }
        }
        return null;
    }

    private Object deviceDetail(RecordedRequest request) {
        Device device = device(param(request, "shopId"), param(request, "cuid"));
        if (device == null) {
            return new Failure(4, "设备不存在");
        }
        List<Map<String, Object>> installed = new ArrayList<>();
        for (String botId : device.skills) {
            Skill skill = skill(device.shopId, botId);
            installed.add(Map.of("status", "3", "botId", botId, "botName", skill == null ? "" : skill.botName));
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("sn", device.sn);
        data.put("shopId", device.shopId);
        data.put("cuid", device.cuid);
        data.put("accountName", device.uname);
        data.put("skillIds", installed);
        return data;
    }

    /** A shop's skills, for a request signed with the app's secret over shopId and timestamp. */
    private Object skillsOfShop(RecordedRequest request) {
        String shopId = param(request, "shopId");
        String signed = "shopId=" + shopId + "&timestamp=" + param(request, "timestamp") + Config.DEPLOY_APP_SECRET;
        if (!md5(signed).equals(param(request, "sign"))) {
            return new Failure(2, "签名错误");
        }
        List<Map<String, String>> found = new ArrayList<>();
        for (Skill skill : skills) {
            if (String.valueOf(skill.shopId).equals(shopId)) {
                found.add(Map.of("botId", skill.botId, "botName", skill.botName));
            }
        }
        return found;
    }

    /**
     * Starts activating a speaker in a room: type 0 a screen speaker by the login URL its code shows,
     * other types a screenless one by its serial number.
     */
    private Object qrcodeUpload(RecordedRequest request) {
        String loginUrl = param(request, "loginUrl");
        String sn = param(request, "sn");
        boolean screen = "0".equals(param(request, "type"));
        Speaker found = null;
        for (Speaker speaker : speakers) {
            if (screen ? speaker.loginUrl != null && speaker.loginUrl.equals(loginUrl) : speaker.sn != null && speaker.sn.equals(sn)) {
                found = speaker;
            }
        }
        String shopId = param(request, "shopId");
        String roomId = param(request, "roomId");
        if (found == null) {
            return new Failure(3, screen ? "二维码无效" : "设备序列号无效");
        }
        if (shop(shopId) == null || roomId == null || roomId.isEmpty() || (!screen && (loginUrl == null || loginUrl.isEmpty()))) {
            return new Failure(4, "参数错误");
        }
        Activation activation = new Activation();
        activation.speaker = found;
        activation.shopId = Integer.parseInt(shopId);
        activation.roomId = roomId;
        activation.uname = "dev_" + found.cuid;
        String botIds = param(request, "botIds");
        activation.botIds = botIds == null || botIds.isEmpty() ? new ArrayList<>() : List.of(botIds.split(","));
        activations.removeIf(old -> old.shopId == activation.shopId && old.roomId.equals(roomId));
        activations.add(activation);
        return Map.of("roomId", roomId, "shopName", shop(shopId).shopName);
    }

    private Activation activation(RecordedRequest request) {
        for (Activation activation : activations) {
            if (String.valueOf(activation.shopId).equals(param(request, "shopId"))
                    && activation.roomId.equals(param(request, "roomId"))) {
                return activation;
            }
        }
        return null;
    }

    /**
     * The activation's status: the scan is reported, then the speaker signs in, then it reaches its
     * outcome; an activated speaker joins the shop's devices, with its skills unless their authorization
     * failed.
     */
    private Object activationStatus(RecordedRequest request) {
        Activation activation = activation(request);
        if (activation == null) {
            return new Failure(3, "没有激活记录");
        }
        activation.queries++;
        if (activation.queries == 1) {
            return status(activation, 1000);
        }
        if (activation.queries == 2) {
            return status(activation, 1003);
        }
        if (activation.status == 0) {
            activation.status = activation.speaker.outcome;
            if (activation.status != 1004) {
                Device device = new Device(activation.shopId, activation.speaker.cuid, activation.roomId, activation.uname);
                device.sn = activation.speaker.sn;
                devices.add(device);
                authorized(activation);
            }
        }
        return status(activation, activation.status);
    }

    /** Installs the activation's skills on its device unless their authorization failed. */
    private void authorized(Activation activation) {
        Device device = device(String.valueOf(activation.shopId), activation.speaker.cuid);
        if (activation.status != 1005 && activation.status != 1007 && device != null) {
            device.skills.addAll(activation.botIds);
        }
    }

    private static Map<String, Object> status(Activation activation, int code) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("shopId", activation.shopId);
        data.put("roomId", activation.roomId);
        data.put("cuid", activation.speaker.cuid);
        data.put("uname", activation.uname);
        data.put("showStatusCode", code);
        data.put("showStatusMsg", STATUS_TEXTS.get(code));
        return data;
    }

    private static final Map<Integer, String> STATUS_TEXTS = Map.of(1000, "扫码已上报", 1003, "设备登录成功",
            1004, "设备登录失败", 1005, "客控授权失败", 1006, "QQ音乐授权失败", 1007, "客控、QQ音乐授权失败", 1008, "激活成功");

    /** A retry of the failed skill authorization (reqType 1) or QQ music sign-in (reqType 2) of an activation. */
    private Object retryRequest(RecordedRequest request) {
        Activation activation = activation(request);
        int reqType = Integer.parseInt(param(request, "reqType"));
        boolean authFailed = activation != null && (activation.status == 1005 || activation.status == 1007);
        boolean musicFailed = activation != null && (activation.status == 1006 || activation.status == 1007);
        if (!(reqType == 1 ? authFailed : reqType == 2 && musicFailed)) {
            return new Failure(3, "没有需要重试的授权");
        }
        activation.retryType = reqType;
        activation.retryQueries = 0;
        return null;
    }

    /** The retry's status: 1 running, then 2 done (what it retried no longer fails) or 3 failed. */
    private Object retryStatus(RecordedRequest request) {
        Activation activation = activation(request);
        if (activation == null || activation.retryType == 0) {
            return new Failure(3, "没有重试记录");
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("shopId", String.valueOf(activation.shopId));
        data.put("roomId", activation.roomId);
        if (++activation.retryQueries == 1) {
            data.put("showStatusCode", 1);
            return data;
        }
        if (activation.speaker.retryWorks) {
            boolean auth = activation.retryType == 1;
            activation.status = activation.status == 1007 ? (auth ? 1006 : 1005)
                    : activation.status == (auth ? 1005 : 1006) ? 1008 : activation.status;
            authorized(activation);
        }
        data.put("showStatusCode", activation.speaker.retryWorks ? 2 : 3);
        activation.retryType = 0;
        return data;
    }

    /** A batch installing each skill of botIds on each of the shop's devices cuids. */
    private Object batchUpload(RecordedRequest request) {
        String shopId = param(request, "shopId");
        String cuids = param(request, "cuids");
        String botIds = param(request, "botIds");
        if (shop(shopId) == null || cuids == null || cuids.isEmpty() || botIds == null || botIds.isEmpty()) {
            return new Failure(5, "没有选择设备或技能");
        }
        List<Task> tasks = new ArrayList<>();
        for (String cuid : cuids.split(",")) {
            Device device = device(shopId, cuid);
            for (String botId : botIds.split(",")) {
                Task task = new Task();
                task.taskId = ++taskIds;
                task.batchId = batches.size() + 1;
                task.shopId = Long.parseLong(shopId);
                task.cuid = cuid;
                task.botId = botId;
                task.roomId = device == null ? null : device.roomId;
                task.type = 1;
                tasks.add(task);
            }
        }
        batches.add(tasks);
        batchTypes.add(Integer.parseInt(param(request, "type")));
        return batchSummary(tasks);
    }

    private static Map<String, Object> batchSummary(List<Task> tasks) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("batchId", tasks.get(0).batchId);
        data.put("shopId", tasks.get(0).shopId);
        data.put("taskTotalCnt", tasks.size());
        data.put("size", tasks.size());
        return data;
    }

    private List<Task> batch(RecordedRequest request) {
        String batchId = param(request, "batchId");
        for (List<Task> tasks : batches) {
            if (String.valueOf(tasks.get(0).batchId).equals(batchId)) {
                return tasks;
            }
        }
        return null;
    }

    /** 0 waiting, 1 running, 2 all tasks done, 3 done with failures. */
    private static int batchStatus(List<Task> tasks) {
        int done = 0;
        int failed = 0;
        for (Task task : tasks) {
            done += task.status >= 2 ? 1 : 0;
            failed += task.status == 3 ? 1 : 0;
        }
        return done < tasks.size() ? (done == 0 ? 0 : 1) : (failed == 0 ? 2 : 3);
    }

    /**
     * The batch's state after running its next waiting task: the skill goes on an online device of the
     * shop that has it, and fails otherwise.
     */
    private Object batchDetail(RecordedRequest request) {
        List<Task> tasks = batch(request);
        if (tasks == null) {
            return new Failure(6, "任务不存在");
        }
        for (Task task : tasks) {
            if (task.status < 2) {
                Device device = device(String.valueOf(task.shopId), task.cuid);
                boolean installed = device != null && device.online && skill(task.shopId, task.botId) != null;
                if (installed && !device.skills.contains(task.botId)) {
                    device.skills.add(task.botId);
                }
                task.status = installed ? 2 : 3;
                task.trycnt++;
                break;
            }
        }
        int done = 0;
        for (Task task : tasks) {
            done += task.status >= 2 ? 1 : 0;
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("shopId", tasks.get(0).shopId);
        data.put("process", done * 100 / tasks.size());
        data.put("totalCnt", tasks.size());
        data.put("status", batchStatus(tasks));
        data.put("list", tasks);
        return data;
    }

    /** Sets the batch's failed tasks waiting again. */
    private Object batchRetry(RecordedRequest request) {
        List<Task> tasks = batch(request);
        if (tasks == null || batchStatus(tasks) != 3) {
            return new Failure(7, "没有失败的任务");
        }
        for (Task task : tasks) {
            task.status = task.status == 3 ? 0 : task.status;
        }
        return batchSummary(tasks);
    }

    /** One page (from 0) of the batches, newest first. */
    private Object batchList(RecordedRequest request) {
        int page = Integer.parseInt(param(request, "page"));
        int size = Integer.parseInt(param(request, "size"));
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = batches.size() - 1 - page * size; i >= 0 && list.size() < size; i--) {
            List<Task> tasks = batches.get(i);
            Map<String, Object> batch = new LinkedHashMap<>();
            batch.put("batchId", tasks.get(0).batchId);
            batch.put("shopId", tasks.get(0).shopId);
            batch.put("taskCnt", tasks.size());
            batch.put("type", batchTypes.get(i));
            batch.put("status", batchStatus(tasks));
            list.add(batch);
        }
        return Map.of("list", list);
    }

    /** One page (from 1) of a shop's devices with their count. */
    private Object shopDevices(RecordedRequest request) {
        String shopId = param(request, "shopId");
        int page = Integer.parseInt(param(request, "page"));
        int size = Integer.parseInt(param(request, "size"));
        List<Map<String, String>> found = new ArrayList<>();
        for (Device device : devices) {
            if (String.valueOf(device.shopId).equals(shopId)) {
                found.add(Map.of("cuid", device.cuid, "deviceId", device.cuid, "positionName", device.roomId));
            }
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("count", found.size());
        data.put("page", page);
        data.put("size", size);
        data.put("shopId", Integer.parseInt(shopId));
        int from = Math.min(found.size(), Math.max(0, page - 1) * size);
        data.put("deviceInfos", found.subList(from, Math.min(found.size(), from + size)));
        return data;
    }

    /** The device a shop activated with the activation account uname. */
    private Object deviceOfAccount(RecordedRequest request) {
        for (Device device : devices) {
            if (String.valueOf(device.shopId).equals(param(request, "shopId")) && device.uname.equals(param(request, "uname"))) {
                return Map.of("cuid", device.cuid, "bindStatus", "1");
            }
        }
        return new Failure(4, "设备不存在");
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
