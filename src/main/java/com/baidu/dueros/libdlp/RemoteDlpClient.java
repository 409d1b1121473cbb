/*
 * Implements a link layer over HTTP. connect() polls a server-status endpoint until the device
 * reports online or the timeout passes, then opens a long-lived GET whose multipart body is split
 * into parts, each routed through one parser listener. A status-0 part marks the link connected
 * and starts a 30 s ping. Message parts are handed to the registered listener and then
 * acknowledged by message id. Writes are separate POSTs, attempted only while connected. State is
 * shared through the shouldConnect, shouldCallBack and flagOnIsConnected flags, touched by both
 * OkHttp callback threads and the main-looper handler, and a listener must be registered before
 * connect() will do anything.
 */
package com.baidu.dueros.libdlp;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.baidu.dueros.common.Config;
import com.baidu.dueros.common.Logger;
import com.baidu.dueros.libaccount.Account;
import com.baidu.dueros.libdlp.bean.RawPayload;
import com.baidu.dueros.libdlp.bean.ToClientOuter;
import com.baidu.dueros.libdlp.bean.ToServerOuter;
import com.baidu.dueros.libdlp.error.ErrorResult;
import com.baidu.dueros.libdlp.error.NetUtil;
import com.baidu.dueros.libscan.DeviceInfo;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class RemoteDlpClient implements ILinkLayer {

    private static final String TAG = "RemoteDlpClient";

    public static final String APPLICATION_JSON = "application/json; charset=UTF-8";

    public static final String JSON = "application/json";

    /**
     * Sent unchanged as the "uuid" header on every request built by buildRequest.
     */
    private String uuid = null;

    // OAuth授权码，可能为空
    private String accessToken = null;

    // bduss，可能为空
    private String mBduss;

    // 设备信息
    private DeviceInfo mDevice;

    public static final String BEARER = "Bearer ";

    /**
     * One client, built in the constructor and used by every status, recv, send, ack and ping
     * call.
     */
    private OkHttpClient okHttpClient = null;

    private ILinkLayer.Listener listener;

    /**
     * Ping period in milliseconds (30 s); mPingRunnable reposts itself with this delay after each
     * ping.
     */
    private static final int PING_INTERVAL = 30000;

    /**
     * 86400 * 1000 = 86,400,000 ms, one day, applied to connect, read and write timeouts so the
     * long-lived recv stream is not cut by a read timeout while idle.
     */
    public static final long CONNECTION_TIMEOUT = 86400 * 1000L;

    /**
     * Period in milliseconds (5 s) at which mMonitorServerStatusRunnable reschedules itself.
     */
    private static final int SERVER_STATUS_INTERVAL = 5000;

    /**
     * Delay in milliseconds (2 s) before the next status poll, and before reopening the recv
     * stream after a -200 status or a failed parse.
     */
    private static final int WAIT_SERVER_ONLINE_RETRY_INTERVAL = 2000;

    // 表示dlp长链接是否已经建立,false表示未建立
    private boolean flagOnIsConnected = false;

    /**
     * Set true by connect() and false by disconnect(); status and recv callbacks check it, so
     * results arriving after a disconnect do not reopen the stream.
     */
    private boolean shouldConnect = false;

    // 只在connect后回调一次已连接状态
    private boolean shouldCallBack = false;

    /**
     * Milliseconds, from connect(timeoutSecond); for example connect(10) stores 10000.
     */
    private int waitServerOnlineTimeout;

    /**
     * Wall-clock time of the last connect(), compared against waitServerOnlineTimeout in
     * onOffline.
     */
    private long connectStartTime;

    /**
     * When parseStream returns false before the link is connected, up to five retries follow; the
     * counter starts at 0, so the sixth such failure reports CONNECT_FAILED.
     */
    private final int MAX_RECV_RETRY_TIMES = 5;

    private int mRecvToClientRetryTimes;

    /**
     * Bound to the main looper, so every ping, poll and retry timer runs on the main thread, while
     * OkHttp callbacks run on its own threads.
     */
    private Handler handler = new Handler(Looper.getMainLooper());


    public RemoteDlpClient(DeviceInfo deviceInfo, String accessToken, String bduss, String nanoUUID) {
        this.mDevice = deviceInfo;
        this.accessToken = accessToken;
        this.mBduss = bduss;
        this.uuid = nanoUUID;
        okHttpClient = new OkHttpClient.Builder()
                .retryOnConnectionFailure(false)
                .connectTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
                .writeTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
                .readTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
                .build();
    }

    /**
     * Picks the auth header. If the account has a bduss, or no access token was given, the request
     * sends "client_id: <device client id>". Otherwise it sends "authorization: Bearer <token>";
     * for example, with no bduss and token "abc" the header is "authorization: Bearer abc".
     */
    private Request buildRequest(String url, RequestBody body){
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        String authorization = null;
        String authorizationKey = null;
        if (isLogin() || accessToken == null) {
            authorization = mDevice.getClientId();
            authorizationKey = "client_id";
        } else {
            authorization = BEARER + accessToken;
            authorizationKey = "authorization";
        }
        builder.header(authorizationKey, authorization);
        builder.header("dueros-device-id", mDevice.getDeviceId());
        builder.header("uuid", uuid);
        // Log id of the form "<deviceId>_<current millis>", so requests from the same device
        // differ whenever they fall in different milliseconds.
        builder.header("saiyalogid", getLogId());
        // The constructor's bduss is used unless it is null or empty, in which case the account's
        // current bduss is sent instead.
        builder.header("cookie", "BDUSS=" + (TextUtils.isEmpty(mBduss) ? Account.getInstance().getBduss() : mBduss));
        // With a body the request becomes a POST; without one, OkHttp's default GET is used.
        if (body != null) {
            builder.post(body);
        }
        return builder.build();
    }

    /**
     * Holds the open recv response so that clear() can close it from any thread.
     */
    private Response toClientResponse = null; // 长链接

    private MultipartParser multipartParser = null;

    /**
     * Synchronized because it is reached both from OkHttp callback threads and from handler
     * runnables. It closes the current recv stream and detaches the parser listener before
     * dropping the parser.
     */
    private synchronized void clear() {
        if (toClientResponse != null) {
            try{
                toClientResponse.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (multipartParser != null) {
            multipartParser.removeMultipartParserListener();
            multipartParser = null;
        }
    }

    private String getLogId() {
        return mDevice.getDeviceId() + "_" + System.currentTimeMillis();
    }

    /**
     * Builds the listener that receives each multipart part of the recv stream.
     */
    private MultipartParser.IMultipartParserListener getMultipartParserListener() {
        return new MultipartParser.IMultipartParserListener() {
            @Override
            public void onResponseBody(String body) {
                Logger.i(TAG, "onResponseBody");
                Logger.i(TAG, "recvToClient IMultipartParserListener: " + toString());
                Logger.i(TAG, "recvToClient onResponseBody payload: " + body);
                Logger.i(TAG, "remoteDlpClient: " + RemoteDlpClient.this.toString());
                String payload = body;
                // A message part may carry leading bytes; everything before the first
                // {"to_client": is cut so the converter below sees JSON starting at that object.
                if (payload.contains("{\"to_client\":")) {
                    Logger.i(TAG, "payload.contains to_client ");
                    int start = payload.indexOf("{\"to_client\":");
                    payload = payload.substring(start);
                } else {
                    try {
                        // A status part either confirms the stream or reports a problem. 0 reports
                        // CONNECTED once per connect(), guarded by shouldCallBack. -200 reopens
                        // the stream after 2 s, and any other value disconnects.
                        if(payload.contains("{\"status\":")) {
                            Logger.i(TAG, "payload.contains status ");
                            RawPayload rawPayload = new Gson().fromJson(payload, RawPayload.class);
                            if (rawPayload.getStatus() == 0) {
                                if (shouldCallBack) {
                                    onConnectionStateChange(CONNECTED);
                                    shouldCallBack = false;
                                }
                                Logger.i(TAG, "rawPayload.getStatus() == 0");
                                return;
                            } else if (rawPayload.getStatus() == -200) {
                                Logger.i(TAG, "rawPayload.getStatus() == -200");
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        recvToClient();
                                    }
                                }, WAIT_SERVER_ONLINE_RETRY_INTERVAL);
                                return;
                            }
                            Logger.i(TAG, "rawPayload.getStatus()不等于-200和0");
                            Logger.e(TAG, "recvToClient error , payload : " + payload);
                            disconnect();
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                ToClientOuter toClientOuter = DlpConverter.stringToToClientOuter(payload);
                Logger.i(TAG, "recvToClient toClientOuter==null " + (toClientOuter == null ? "true" : "false"));
                Logger.i(TAG, "recvToClient toClientOuter: " + new Gson().toJson(toClientOuter, ToClientOuter.class));
                // Only a non-null conversion is delivered, and its ack is sent after the
                // listener's onRead returns.
                if (toClientOuter != null) {
                    onRead(toClientOuter);
                    pushACK(toClientOuter.getToClient().getHeader().getMessageId());
                }
            }

            @Override
            public void onClose() {
                Logger.i(TAG, "onClose");
                disconnect();
            }

            @Override
            public void onParseFailed(String errorMsg) {
                Logger.i(TAG, "onParseFailed: " + errorMsg + ", isConnected : " + flagOnIsConnected);
                if (isConnected()) {
                    disconnect();
                }
            }
        };
    }

    /**
     * 检测设备状态
     */
    private void getServerStatus(final IResponseWithParamCallback<ServerStatus> callback) {
        if (callback == null) {
            return;
        }
        String url = Config.returnServerStatusUrl();
        Request request = buildRequest(url, null);
        Logger.i(TAG, "ServerStatus Request");
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                ErrorResult errorResult = NetUtil.getErrorCodeAndMsg(e);
                Logger.i(TAG, "errorResult.getCode()=" + errorResult.getCode() + " errorResult.getMsg()=" + errorResult.getMsg());
                if (callback != null) {
                    callback.onError(errorResult.getCode(), errorResult.getMsg());
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body and closes it, so the response needs no separate
                // close.
                String result = response.body().string();
                Logger.i(TAG, "ServerStatus Response: " + result);
                try {
                    ServerStatus body = new Gson().fromJson(result, ServerStatus.class);
                    if (callback != null) {
                        callback.onSuccess(body);
                    }
                } catch (Exception e) {
                    Logger.i(TAG, result.toString() + e.toString());
                    if (callback != null) {
                        callback.onError(ErrorResult.TYPE_PASE_ERROR.getCode(), ErrorResult.TYPE_PASE_ERROR.getMsg());
                    }
                }
            }
        });
    }

    // 根据设备状态回调在线或离线
    private void getServerStatus(final IServerStatusListener serverStatusListener) {
        getServerStatus(new IResponseWithParamCallback<ServerStatus>() {
            @Override
            public void onError(long code, String msg) {
                Logger.i(TAG, "ErrorResult.TYPE_PASE_ERROR.getCode()=" + ErrorResult.TYPE_PASE_ERROR.getCode()
                        + " ErrorResult.TYPE_PASE_ERROR.getMsg()=" + ErrorResult.TYPE_PASE_ERROR.getMsg());
                serverStatusListener.onOffline();
            }

            @Override
            public void onSuccess(ServerStatus status) {
                if (status != null && status.getDeviceStatus()) {
                    serverStatusListener.onOnline();
                } else {
                    serverStatusListener.onOffline();
                }
            }
        });
    }


    @Override
    public void connectAtFirstTime(int timeoutSecond) {
    }

    @Override
    public void connect(int timeoutSecond) {
        if (timeoutSecond < 0) {
            return;
        }
        if (listener == null) {
            Logger.i(TAG, "没有添加listener");
            return;
        }
        Logger.i(TAG, "建立remoteDlp长连接");
        waitServerOnlineTimeout = timeoutSecond * 1000;
        connectStartTime = System.currentTimeMillis();
        mRecvToClientRetryTimes = 0;
        getServerStatus(waitServerOnlineListener);
        shouldConnect = true;
        shouldCallBack = true;
    }



    @Override
    public void disconnect() {
        Logger.d(TAG, "disconnect");
        // State 1 is reported on every call, even when already disconnected.
        clear();
        stopPing();
        handler.removeCallbacks(waitServerOnlineRunnable);
        shouldConnect = false;
        flagOnIsConnected = false;
        onConnectionStateChange(DISCONNECTED);
    }

    @Override
    public boolean isConnected() {
        return flagOnIsConnected;
    }

    /**
     * Reads the account's global bduss, not the one passed to the constructor, so it can differ
     * from the cookie buildRequest sends.
     */
    public boolean isLogin() {
        return !TextUtils.isEmpty(Account.getInstance().getBduss());
    }

    @Override
    public void registerListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void unRegisterListener(Listener listener) {
        this.listener = null;
    }

    @Override
    public ToServerOuter write(@NonNull ToServerOuter data) {
        if (isConnected()) {
            sendToServer(data);
        } else {
            Logger.i(TAG, "dlp连接已断开");
            onWrite(WRITE_FAILURE, data);
        }
        return data;
    }

    /**
     * 0 = connected and starts pinging. 1 = disconnected. 2 = gave up, which tears down the
     * stream, the timers and pending status retries. Without a listener the state is only logged.
     */
    private void onConnectionStateChange(int connectionState) {
        Logger.e(TAG, "onConnectionStateChange : " + connectionState);
        switch(connectionState) {
            case CONNECTED:
                // startPing posts the runnable, so the first ping runs on the next main-loop turn
                // and then every 30 s.
                startPing();
                flagOnIsConnected = true;
                break;
            case DISCONNECTED:
                flagOnIsConnected = false;
                break;
            case CONNECT_FAILED:
                clear();
                stopMonitorServerStatus();
                stopPing();
                handler.removeCallbacks(waitServerOnlineRunnable);
                flagOnIsConnected = false;
                break;
            default:
                Logger.i(TAG, "无法识别的状态");
                break;
        }
        // The listener is told after the internal flags change, so a listener calling
        // isConnected() sees the new value.
        if (listener != null) {
            listener.onConnectionStateChange(connectionState);
        }
    }

    private void onRead(ToClientOuter toClientOuter) {
        Logger.i(TAG, "onRead data");
        if (listener != null) {
            listener.onRead(toClientOuter);
        }
    }

    private void onWrite(int resultCode, ToServerOuter data) {
        if (listener != null) {
            listener.onWrite(resultCode, data);
        }
    }

    /**
     * Public and does not check the connection itself. Only HTTP 204 counts as WRITE_SUCCESS; any
     * other code, including 200, and any network failure reports WRITE_FAILURE.
     */
    public void sendToServer(final ToServerOuter data) {
        String json = DlpConverter.toServerOuterToString(data);
        RequestBody requestBody = RequestBody.create(MediaType.parse(APPLICATION_JSON), json);
        String url = Config.returnSendToServerUrl();
        Request request = buildRequest(url, requestBody);
        Logger.i(TAG, "sendToServer data: " + json);
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                Logger.i(TAG, "sendToServer: " + e.getMessage());
                onWrite(WRITE_FAILURE, data);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Logger.i(TAG, "sendToServer response: " + response.toString());
                // Reading the body as a string consumes and closes it, releasing the connection.
                Logger.i(TAG, "sendToServer response body: " + response.body().string());
                if (response.code() == 204) {
                    onWrite(WRITE_SUCCESS, data);
                } else {
                    onWrite(WRITE_FAILURE, data);
                }
            }
        });
    }

    /**
     * Acknowledges one delivered message through a GET with the message id as a query parameter;
     * the outcome is only logged, and a failed ack does not affect the link state.
     */
    private void pushACK(final String messageId) {
        Logger.i(TAG, "pushACK messageId:" + messageId);
        String url = Config.returnPushAckUrl() + "?messageId=" + messageId;
        Request request = buildRequest(url, null);
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.i(TAG, "pushACK onFailure: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                Logger.i(TAG, "pushACK onResponse: code=" + response.code() + " message=" + response.message());
                // The body is never read here, so closing the response is what releases the
                // connection.
                response.close();
            }
        });
    }

    /**
     * Opens the long-lived receive stream. Any previous stream is closed first, so only one is
     * open at a time. The "support: ACK" header is added on top of the usual headers, and a
     * network failure reports CONNECT_FAILED.
     */
    private void recvToClient() {
        clear();
        if (!shouldConnect) {
            Logger.i(TAG, "recvToClient should not Connect");
            return;
        }
        String url = Config.returnRecvToClientUrl();
        Request request = buildRequest(url, null).newBuilder().header("support", "ACK").build();

        Logger.i(TAG, "recvToClient Request; remoteDlpClient: " + RemoteDlpClient.this.toString());
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onConnectionStateChange(CONNECT_FAILED);
                Logger.i(TAG, "recvToClient onFailure: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Stored before the shouldConnect check so that clear() can close it when a
                // disconnect happened while the request was in flight.
                toClientResponse = response;
                if(!shouldConnect) {
                    Logger.i(TAG, "onResponse should not Connect");
                    clear();

                    return;
                }
                Logger.i(TAG, "recvToClient onResponse: code=" + response.code() + " message=" + response.message());

                try {
                    multipartParser = new MultipartParser(getMultipartParserListener());
                    // parseStream is given the boundary taken from the response and a 0 argument.
                    // A false return before connection retries after 2 s, up to
                    // MAX_RECV_RETRY_TIMES. A false return after connection leaves the state to
                    // the parser callbacks.
                    if (!multipartParser.parseStream(response.body().byteStream(), MultipartParser.getBoundary(response), 0)) {
                        if (!isConnected()) {
                            if (mRecvToClientRetryTimes < MAX_RECV_RETRY_TIMES) {
                                Logger.e(TAG, "recvToClient Boundary is empty，retry request");
                                mRecvToClientRetryTimes++;
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        recvToClient();
                                    }
                                }, WAIT_SERVER_ONLINE_RETRY_INTERVAL);
                            } else {
                                onConnectionStateChange(CONNECT_FAILED);
                            }
                        }
                    }
                } catch (Exception e) {
                    onConnectionStateChange(CONNECT_FAILED);
                }
            }
        });

    }

    /**
     * Drives the wait-for-online loop started by connect(): online opens the recv stream, offline
     * schedules another poll or gives up.
     */
    private IServerStatusListener waitServerOnlineListener = new IServerStatusListener() {
        @Override
        public void onOnline() {
            if (!shouldConnect) {
                Logger.i(TAG, "onOnline should not Connect");
                return;
            }
            recvToClient();
        }

        @Override
        public void onOffline() {
            //超过一定的时间不在轮询
            if (System.currentTimeMillis() - connectStartTime < waitServerOnlineTimeout && shouldConnect) {
                handler.postDelayed(waitServerOnlineRunnable, WAIT_SERVER_ONLINE_RETRY_INTERVAL);
            } else {
                Logger.i(TAG, "waitServerOnlineListener timeout:" + waitServerOnlineTimeout);
                if (flagOnIsConnected) {
                    disconnect();
                } else {
                    onConnectionStateChange(CONNECT_FAILED);
                }
            }

        }
    };

    /**
     * A single shared instance, so handler.removeCallbacks in disconnect() and CONNECT_FAILED can
     * cancel a scheduled poll.
     */
    private Runnable waitServerOnlineRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.i(TAG, "waitServerOnlineListener retry");
            getServerStatus(waitServerOnlineListener);
        }
    };

    /**
     * Posts the monitor runnable, which then repeats every 5 s until stopMonitorServerStatus
     * removes it.
     */
    private void startMonitorServerStatus() {
        handler.post(mMonitorServerStatusRunnable);
    }

    /**
     * Uses the shared mPingRunnable instance, so stopPing's removeCallbacks cancels the next
     * scheduled ping.
     */
    private void startPing() {
        handler.post(mPingRunnable);
    }

    private void stopMonitorServerStatus() {
        handler.removeCallbacks(mMonitorServerStatusRunnable);
    }

    private void stopPing() {
        handler.removeCallbacks(mPingRunnable);
    }

    /**
     * Each run polls status and disconnects on any offline result; an online result changes
     * nothing.
     */
    private Runnable mMonitorServerStatusRunnable = new Runnable() {
        @Override
        public void run() {
            getServerStatus(new IServerStatusListener() {
                @Override
                public void onOnline() {

                }

                @Override
                public void onOffline() {
                    disconnect();
                }
            });
            // Rescheduled before the status result returns, so polls keep their 5 s spacing
            // regardless of how long each request takes.
            handler.postDelayed(this, SERVER_STATUS_INTERVAL);
        }
    };

    private Runnable mPingRunnable = new Runnable() {
        @Override
        public void run() {

            ping();

            // Reposts whatever the ping result is; pinging stops only through stopPing in
            // disconnect() or CONNECT_FAILED.
            handler.postDelayed(this, PING_INTERVAL);
        }
    };

    /**
     * A network failure disconnects. An HTTP 400 with a JSON body whose status is "-201" also
     * disconnects. Any other response, including a 400 with a non-JSON body, is only logged.
     */
    private void ping(){
        String url = Config.returnPingUrl();
        Request request = buildRequest(url, null);
        Logger.i(TAG, "ping Request ");
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                disconnect();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                Logger.i(TAG, "ping onResponse: code=" + response.code() + " body=" + result);

                if (response.code() == 400 && !TextUtils.isEmpty(result)) {
                    Logger.e(TAG, "ping failed, notify disconnect : " + result);
                    // 清理远程DLP连接
                    try {
                        PingStatus body = new Gson().fromJson(result, PingStatus.class);
                        String status = body.getStatus();
                        if (TextUtils.equals(status, "-201")) {
                            disconnect();
                        }
                    } catch (JsonSyntaxException e) {
                        Logger.e(TAG, "ping response is not json: " + e.getMessage());
                    }
                }
            }
        });
    }



    /**
     * The two outcomes of a status poll as reduced by getServerStatus(IServerStatusListener); the
     * callbacks arrive on an OkHttp thread.
     */
    public interface IServerStatusListener {
        void onOnline();

        void onOffline();
    }
}
