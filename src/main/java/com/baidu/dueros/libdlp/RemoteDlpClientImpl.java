/*
 * Carries DLP messages between this client and the server over plain HTTP. A long-lived request to
 * the receive URL returns a multipart stream; MultipartParser splits it into payloads, which are
 * turned into ToClientOuter objects, passed to the registered listener and acknowledged by
 * pushACK. Outgoing messages are POSTed as JSON by write, and each HTTP outcome is mapped to a
 * write result code reported through onWrite. While connected, a main-thread handler pings the
 * server every 30 seconds, and a failed ping ends the connection. registerListener must be called
 * before connect, and the flags shouldConnect, shouldCallBack and flagOnIsConnected are shared
 * across OkHttp callback threads and the main thread.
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

/**
 * 通过http与服务端收发dlp消息
 */

public class RemoteDlpClientImpl implements ILinkLayer {
    private static final String TAG = "RemoteDlpClientImpl";
    private static final String BEARER = "Bearer ";
    private static final String APPLICATION_JSON = "application/json; charset=UTF-8";
    private static final String JSON = "application/json";
    /**
     * Delay in milliseconds (30,000) between ping requests; mPingRunnable reschedules itself with
     * it.
     */
    private static final int PING_INTERVAL =  30 * 1000;
    /**
     * Sent as the "uuid" header on every request built by buildRequest.
     */
    private String uuid = null;
    /**
     * Used for Bearer authorization only while no account BDUSS is present.
     */
    private String accessToken = null;
    private ILinkLayer.Listener listener;
    /**
     * Built once in the constructor with one-day timeouts, so the receive stream can stay open for
     * a long time without timing out.
     */
    private OkHttpClient okHttpClient =  null;
    /**
     * Set true only when CONNECTED is reported and false on failure or disconnect; isConnected
     * returns it.
     */
    private boolean flagOnIsConnected = false;
    /**
     * 为false时不再建立连接，断开后置为false
     */
    private boolean shouldConnect = false;

    /**
     * 刚设置为true的时候，回调
     * 一次回调之后就是设置为false
     */
    private boolean shouldCallBack = false;

    /**
     * Supplies the client id and the device id for the request headers and the log id.
     */
    private DeviceInfo mDevice;
    /**
     * Cookie value; when empty, the account's current BDUSS is used instead.
     */
    private String mBduss;
    /**
     * Statistics event ids, used only inside onStatisticsEvent.
     */
    private static final int CONNECT_EVENT = 1;
    private static final int CONNECT_SUCCESS_EVENT = 2;
    private static final int CONNECT_FAIL_EVENT = 3;
    /**
     * These one-shot flags are armed by connectAtFirstTime. Each one is cleared after its event
     * reaches a statistics listener, so only the first connect, success and failure get reported.
     * With no listener set, the flag stays armed.
     */
    private boolean isConnectAtFirstTime = false;
    private boolean isFailedAtFirstTime = false;
    private boolean isSuccessAtFirstTime = false;

    /** 连接超时时间 */
    public static final long CONNECTION_TIMEOUT = 1 * 24 * 60 * 60 * 1000;
    /**
     * When the receive stream has no usable boundary, recvToClient is retried at most this many
     * times before CONNECT_FAILED is reported; connect resets the counter.
     */
    private final int MAX_RECV_RETRY_TIMES = 5;
    private int mRecvToClientRetryTimes;

    /**
     * The response currently being streamed, kept so that clear can close it from another thread.
     */
    private Response toClientResponse = null;
    private MultipartParser multipartParser = null;
    /**
     * Bound to the main looper, so pings and delayed receive retries run on the main thread, while
     * OkHttp callbacks run on its own threads.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Chooses the "support" header: "ACK,P2P,NAC" when true, otherwise "ACK,P2P".
     */
    private boolean isSupportRtcPlatform = true;
    private IStatisticsListener statisticsListener;

    /**
     * Closes the current stream and detaches the parser, so a stale stream can no longer deliver
     * payloads. It is synchronized because both the main thread and OkHttp threads call it, and it
     * runs before every new receive request and on each teardown.
     */
    private synchronized void clear() {
        if (toClientResponse != null) {
            try {
                toClientResponse.close();
            } catch (Exception e) {
                Logger.d(TAG, "close exception:" + e.getMessage());
            }
        }

        if (multipartParser != null) {
            multipartParser.removeMultipartParserListener();
            multipartParser = null;
        }
    }

    public RemoteDlpClientImpl(
            DeviceInfo device,
            String accessToken,
            String bduss,
            String uuid,
            boolean isSupportRtcPlatform
            ) {
        mDevice = device;
        this.accessToken = accessToken;
        mBduss = bduss;
        this.uuid = uuid;
        this.isSupportRtcPlatform = isSupportRtcPlatform;

        // With connection retries off, a failed connect reaches onFailure and is reported, instead
        // of OkHttp quietly retrying it.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .retryOnConnectionFailure(false);

        // 1 day
        okHttpClient = builder.connectTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
                .writeTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
                .readTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
                .build();
    }

    // 构建请求：未登录且有accessToken时用Bearer认证，否则加上clientId
    private Request buildRequest(String url, RequestBody body) {
        Request.Builder builder = new Request.Builder();
        builder.url(url);

        // 构建 auth
        String auth;
        String header;
        // "Logged in" means the account has a BDUSS, whatever mBduss holds. For example, with no
        // account BDUSS and token "abc", the header is "authorization: Bearer abc"; once the
        // account has a BDUSS, the device's client id goes under "client_id" instead.
        if (!isLogin() && accessToken != null) {
            auth = BEARER + accessToken;
            header = "authorization";
        } else {
            auth = mDevice.getClientId();
            header = "client_id";
        }
        builder.header(header, auth);

        // OkHttp rejects a null header value by throwing, for example when uuid is null; the catch
        // logs it, and the request goes out without the headers from that point in the chain.
        try {
            builder.header("dueros-device-id", mDevice.getDeviceId())
                    .header("uuid", uuid)
                    .header("saiyalogid", getLogId())
                    .header("cookie", "BDUSS=" + (TextUtils.isEmpty(mBduss) ? Account.getInstance().getBduss() : mBduss));
        } catch (Exception e) {
            Logger.e(TAG, "buildRequest exception:" + e.getMessage());
        }
        // With no body, the builder keeps its default GET method, which ping, pushACK and
        // recvToClient rely on.
        if (body != null) {
            builder.post(body);
        }
        return builder.build();
    }

    private String getLogId() {
        // Example: device id "D" gives "D_" followed by the current epoch milliseconds, so each
        // request gets a distinct log id.
        return mDevice.getDeviceId() + "_" + System.currentTimeMillis();
    }

    private boolean isLogin() {
        return !TextUtils.isEmpty(Account.getInstance().getBduss());
    }

    /**
     * State 2 tears down the stream and ping. State 1 only clears the flag, because disconnect()
     * already did the teardown. State 0 starts ping. Every state, including unknown ones, reaches
     * the listener when one is registered.
     */
    private void onConnectionStateChange(int state) {
        // Flags and ping are updated before the listener runs, so isConnected already reflects the
        // new state inside the callback.
        Logger.e(TAG, "onConnectionStateChange : " + state);
        switch (state) {
            case CONNECT_FAILED: {
                clear();
                stopPing();
                flagOnIsConnected = false;
                break;
            }
            case DISCONNECTED: {
                flagOnIsConnected = false;
                break;
            }
            case CONNECTED:
                startPing();
                flagOnIsConnected = true;
                break;
            default:
                Logger.i(TAG, "无法识别的状态");
        }
        if (listener != null) {
            listener.onConnectionStateChange(state);
        }
    }
    private void onStatisticsEvent(int state, String msg) {
        // Each event is forwarded only while its first-time flag is armed; msg is used only by the
        // failure event, and unknown event ids are ignored.
        Logger.i(TAG, "onStatisticsEvent : " + state);
        switch (state) {
            case CONNECT_EVENT:
                if (isConnectAtFirstTime) {
                    if (statisticsListener != null) {
                        statisticsListener.onConnectEvent();
                        isConnectAtFirstTime = false;
                    }
                }
                break;
            case CONNECT_SUCCESS_EVENT:
                if (isSuccessAtFirstTime) {
                    if (statisticsListener != null) {
                        statisticsListener.onConnectSuccessEvent();
                        isSuccessAtFirstTime = false;
                    }
                }
                break;
            case CONNECT_FAIL_EVENT:
                if (isFailedAtFirstTime) {
                    if (statisticsListener != null) {
                        statisticsListener.onConnectFailedEvent(msg);
                        isFailedAtFirstTime = false;
                    }
                }
                break;
        }
    }
    private void onRead(ToClientOuter toClientOuter) {
        if (listener != null) {
            listener.onRead(toClientOuter);
        }
    }

    private void onWrite(int code, ToServerOuter toServerOuter) {
        if (listener != null) {
            listener.onWrite(code, toServerOuter);
        }
    }

    private void ping() {
        // Plain GET with no body.
        Request request = buildRequest(Config.returnPingUrl(), null);

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // A network failure during ping is treated as a lost connection.
                disconnect();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body and releases the response.
                String responseBody = response.body().string();
                if (response.code() == 400) {
                    if (!TextUtils.isEmpty(responseBody)) {
                        Logger.e(TAG, "ping failed, notify disconnect : " +  responseBody);
                        try {
                            PingStatus pingStatus = new Gson().fromJson(responseBody, PingStatus.class);
                            // Only a 400 whose JSON status is "-201" ends the connection; other
                            // codes, other statuses or non-JSON bodies are ignored, and pinging
                            // goes on.
                            if (TextUtils.equals(pingStatus.getStatus(), "-201")) {
                                disconnect();
                            }
                        } catch (JsonSyntaxException e) {
                            Logger.e(TAG, "ping response is not json: " + e.getMessage());
                        }
                    }
                }
            }
        });
    }

    private void pushACK(String messageID) {
        // Tells the server a pushed message was received, with its id in the query string;
        // failures are only logged and nothing is resent.
        Request request = buildRequest(Config.returnPushAckUrl() + "?messageId=" + messageID, null);

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.i(TAG, "pushACK onFailure: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                Logger.i(TAG, "pushACK onResponse: code=" + response.code() + " message=" + response.message());
                response.close();
            }
        });
    }

    private void recvToClient() {
        // Any earlier stream is dropped first, so the delayed retries below replace the old stream
        // instead of running beside it.
        clear();
        // disconnect sets shouldConnect to false, which stops both pending retries and new
        // attempts.
        if (!shouldConnect) {
            Logger.i(TAG, "recvToClient should not Connect");
            return;
        }
        onStatisticsEvent(CONNECT_EVENT, null);
        String supportProtocols = isSupportRtcPlatform ? "ACK,P2P,NAC" : "ACK,P2P";
        Request request = buildRequest(Config.returnRecvToClientUrl(), null).newBuilder()
                .header("support", supportProtocols)
                .build();

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onStatisticsEvent(CONNECT_FAIL_EVENT, e.getMessage());
                onConnectionStateChange(CONNECT_FAILED);
                Logger.e(TAG, "recvToClient onFailure: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Stored before the shouldConnect check, so the clear below can close it.
                toClientResponse = response;
                onStatisticsEvent(CONNECT_SUCCESS_EVENT, null);
                // disconnect may have run while this request was pending; the new stream is then
                // closed at once.
                if (!shouldConnect) {
                    Logger.i(TAG, "onResponse should not Connect");
                    clear();
                    return;
                }
                Logger.i(TAG, "recvToClient onResponse: code=" + response.code() + " message=" + response.message());
                try {
                    multipartParser = new MultipartParser(getMultipartParserListener());
                    if (multipartParser.parseStream(response.body().byteStream(), MultipartParser.getBoundary(response), 0)) {

                    } else {
                        // A failed parse matters only while not connected. Counting from connect's
                        // reset to 0, retries happen on counts 0 through 4, 2 s apart, so the
                        // sixth failed attempt reports CONNECT_FAILED.
                        if (!isConnected()) {
                            if (mRecvToClientRetryTimes < MAX_RECV_RETRY_TIMES) {
                                Logger.e(TAG, "recvToClient Boundary is empty，retry request");
                                mRecvToClientRetryTimes++;
                                final long DELAY_TIME = 2000L;
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        recvToClient();
                                    }
                                }, DELAY_TIME);
                            } else {
                                onConnectionStateChange(CONNECT_FAILED);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception, including one from reading the boundary or the body, counts
                    // as a failed connection.
                    onConnectionStateChange(CONNECT_FAILED);
                }
            }
        });
    }

    private MultipartParser.IMultipartParserListener getMultipartParserListener() {
        return new MultipartParser.IMultipartParserListener() {

            @Override
            public void onResponseBody(String payload) {
                Logger.i(TAG, "recvToClient onResponseBody payload: " + payload);
                // 如果payload字符串中{status:xxx} 需要处理内部的{to client:xxx}
                if (payload.contains("{\"to_client\":")) {
                    payload = payload.substring(payload.indexOf("{\"to_client\":"));
                } else {
                    try {
                        // A status object with status 0 carries the message itself. The first one
                        // after connect reports CONNECTED, and no pushACK is sent on this path.
                        // Status -200 means nothing is queued, so the stream is re-requested after
                        // 2 s. Any other status disconnects.
                        if (payload.contains("{\"status\":")) {
                            RawPayload rawPayload = new Gson().fromJson(payload, RawPayload.class);
                            // status: 0 正常
                            if (rawPayload.getStatus() == 0) {
                                if (shouldCallBack) {
                                    onConnectionStateChange(CONNECTED);
                                    shouldCallBack = false;
                                }
                                ToClientOuter toClientOuter = DlpConverter.rawpayloadToToClientOuter(rawPayload);
                                onRead(toClientOuter);
                                return;
                            } else if (rawPayload.getStatus() == -200) {
                                // 拉取hub的to_client为空, 发送拉取请求
                                Logger.i(TAG, "rawPayload.getStatus() == -200");
                                final long DELAY_TIME = 2000L;
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        recvToClient();
                                    }
                                }, DELAY_TIME);
                                return;
                            } else {
                                Logger.i(TAG, "rawPayload.getStatus()不等于-200和0");
                                Logger.e(TAG, "recvToClient error , payload : " + payload);
                                disconnect();
                                return;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                ToClientOuter toClientOuter = DlpConverter.stringToToClientOuter(payload);
                Logger.i(TAG, "recvToClient toClientOuter==null? " + (toClientOuter == null ? "true" : "false"));
                Logger.i(TAG, "recvToClient toClientOuter: " + new Gson().toJson(toClientOuter, ToClientOuter.class));
                // A null conversion result is dropped silently; otherwise the message is delivered
                // and then acknowledged by its messageId.
                if (toClientOuter != null) {
                    onRead(toClientOuter);
                    pushACK(toClientOuter.getToClient().getHeader().getMessageId());
                }
            }

            @Override
            public void onParseFailed(String error) {
                Logger.i(TAG, "onParseFailed: " + error + ", isConnected : " + flagOnIsConnected);
                // Parse errors end the connection only if CONNECTED was already reported.
                if (isConnected()) {
                    disconnect();
                }
            }

            @Override
            public void onClose() {
                Logger.i(TAG, "onClose");
                // The server closing the stream always disconnects, which also reports
                // DISCONNECTED to the listener.
                disconnect();
            }
        };
    }

    /**
     * The outcome is reported asynchronously through onWrite, and the server reply is stored on
     * toServerOuter. A 204 succeeds with no reply stored, and a 200 succeeds with the body stored.
     * A 400 maps to no permission ("-207"), server offline ("-201") or other failure. A network
     * error stores a synthetic status -1 reply and reports no network.
     */
    private void sendToServer(final ToServerOuter toServerOuter) {
        String data = DlpConverter.toServerOuterToString(toServerOuter);
        RequestBody body = RequestBody.create(MediaType.parse(APPLICATION_JSON), data);
        String supportProtocols = isSupportRtcPlatform ? "ACK,P2P,NAC" : "ACK,P2P";
        Request request = buildRequest(Config.returnSendToServerUrl(), body).newBuilder()
                .header("support", supportProtocols)
                .build();
        Logger.i(TAG, "sendToServer data: " + data);
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.i(TAG, "sendToServer: " + e.getMessage());
                // Callers always get a JSON reply in the same shape as a server error, even when
                // the request never reached the server.
                toServerOuter.setToServerResponse("{\"status\":-1,\"body\":{\"message\":\"no network\"}}");
                onWrite(WRITE_FAILURE_NO_NETWORK, toServerOuter);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Logger.i(TAG, "sendToServer response: " + response.toString());
                String responseBody = response.body().string();
                Logger.i(TAG, "sendToServer response body: " + responseBody);
                switch (response.code()) {
                    case 204:
                        onWrite(WRITE_SUCCESS, toServerOuter);
                        break;
                    case 200:
                        toServerOuter.setToServerResponse(responseBody);
                        onWrite(WRITE_SUCCESS, toServerOuter);
                        break;
                    case 400:
                        if (!TextUtils.isEmpty(responseBody)) {
                            ServerStatus serverStatus = null;
                            try {
                                serverStatus = new Gson().fromJson(responseBody, ServerStatus.class);
                            } catch (JsonSyntaxException e) {
                                Logger.e(TAG, "sendToServer response is not json: " + e.getMessage());
                            }
                            // The raw body is stored even when it is not JSON, so callers can
                            // inspect it.
                            toServerOuter.setToServerResponse(responseBody);
                            if (serverStatus != null && TextUtils.equals(serverStatus.getStatus(), "-207")) {
                                onWrite(WRITE_FAILURE_NO_PERMISSION, toServerOuter);
                            } else if (serverStatus != null && TextUtils.equals(serverStatus.getStatus(), "-201")) {
                                onWrite(WRITE_FAILURE_SERVER_OFFLINE, toServerOuter);
                            } else {
                                onWrite(WRITE_FAILURE_OTHER, toServerOuter);
                            }
                        } else {
                            onWrite(WRITE_FAILURE_OTHER, toServerOuter);
                        }
                        break;
                    default:
                        onWrite(WRITE_FAILURE_OTHER, toServerOuter);
                        break;
                }
            }
        });
    }

    /**
     * 开始ping服务端
     */
    private void startPing() {
        // post runs the first ping right away; mPingRunnable then repeats it every PING_INTERVAL.
        handler.post(mPingRunnable);
    }

    /**
     * 停止ping服务端
     */
    private void stopPing() {
        // Removes the pending run, which ends the self-rescheduling chain.
        handler.removeCallbacks(mPingRunnable);
    }

    private Runnable mPingRunnable = new Runnable() {
        @Override
        public void run() {
            ping();
            // Rescheduling follows each ping request without waiting for its result; only stopPing
            // ends the cycle.
            handler.postDelayed(this, PING_INTERVAL);
        }
    };

    /**
     * Returns without doing anything if no listener is registered. Otherwise it resets the retry
     * count, permits reconnects and arms the one-time CONNECTED callback before opening the
     * receive stream.
     */
    @Override
    public void connect(int maxRetries) {
        if (listener == null) {
            Logger.e(TAG, "没有添加listener");
            return;
        }
        Logger.i(TAG, "建立remoteDlp长连接");
        mRecvToClientRetryTimes = 0;
        shouldConnect = true;
        shouldCallBack = true;
        recvToClient();
    }

    /**
     * Arms all three statistics flags, so this first connection attempt is reported once to the
     * statistics listener.
     */
    @Override
    public void connectAtFirstTime(int maxRetries) {
        isConnectAtFirstTime = true;
        isFailedAtFirstTime = true;
        isSuccessAtFirstTime = true;
        Logger.i(TAG, "connectAtFirstTime");
        connect(maxRetries);
    }

    /**
     * The stream is closed and ping stopped before shouldConnect is cleared, and the listener
     * hears DISCONNECTED last, when the state has already been torn down. It may run more than
     * once, for example from ping and from the stream closing; each call notifies the listener
     * again.
     */
    @Override
    public void disconnect() {
        Logger.d(TAG, "disconnect");
        clear();
        stopPing();
        shouldConnect = false;
        flagOnIsConnected = false;
        onConnectionStateChange(DISCONNECTED);
    }

    @Override
    public boolean isConnected() {
        return flagOnIsConnected;
    }

    @Override
    public void registerListener(ILinkLayer.Listener listener) {
        this.listener = listener;
    }

    public void registerStatisticsListener(IStatisticsListener statisticsListener) {
        Logger.i(TAG, "registerStatisticsListener");
        this.statisticsListener = statisticsListener;
    }

    /**
     * Clears whichever listener is registered, whatever the argument is.
     */
    @Override
    public void unRegisterListener(ILinkLayer.Listener listener) {
        this.listener = null;
    }

    public void unRegisterStatisticsListener() {
        this.statisticsListener = null;
    }

    /**
     * Sends asynchronously and returns the same object at once; the result arrives later through
     * onWrite, with the reply set on that object.
     */
    @Override
    public ToServerOuter write(@NonNull ToServerOuter toServerOuter) {
        sendToServer(toServerOuter);
        return toServerOuter;
    }
}
