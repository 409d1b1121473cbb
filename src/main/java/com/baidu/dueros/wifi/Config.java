/*
 * Provisions a device's Wi-Fi over a pluggable link layer by running a numbered state machine that
 * mixes framed DuerlinkMsg exchanges with HTTP calls made through OkHttp. Bytes from the link are
 * pushed into one of two piped stream pairs. The config-channel pair is read one step at a time on
 * the config handler thread. The status-channel pair is read by a looping status thread that
 * answers messages the device starts itself. Outcomes reach the listener as numeric codes, through
 * mHandler on the main looper for successes and directly from onFail. Callers run setLinkLayer,
 * bleConnect and then startConfig once connected; stop tears everything down.
 */
package com.baidu.dueros.wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.CookieManager;

import com.baidu.dipb.common.codec.Ecc;
import com.baidu.dueros.common.Logger;
import com.baidu.dueros.common.bean.DuerlinkMsg;
import com.baidu.dueros.common.bean.DuerlinkMsgElement;
import com.baidu.dueros.common.bean.DuerlinkMsgHeader;
import com.baidu.dueros.common.utils.AnonymousLoginUtil;
import com.baidu.dueros.common.utils.ConverterUtils;
import com.baidu.dueros.common.utils.GsonUtil;
import com.baidu.dueros.libaccount.utils.CesUtil;
import com.baidu.dueros.wifi.bean.ConfigResponseV5;
import com.baidu.dueros.wifi.bean.ConnectedWifiVO;
import com.baidu.dueros.wifi.bean.DeviceBdussOutput;
import com.baidu.dueros.wifi.bean.DeviceExtraAbilityOutput;
import com.baidu.dueros.wifi.bean.DeviceIdOutput;
import com.baidu.dueros.wifi.bean.DeviceWifiListVO;
import com.baidu.dueros.wifi.utils.SharedPreferencesUtil;
import com.baidu.dueros.wifi.utils.WifiUtils;
import com.baidu.sapi2.SapiAccountManager;
import com.baidu.sapi2.callback.GetTplStokenCallback;
import com.baidu.sapi2.result.GetTplStokenResult;
import com.baidu.sapi2.utils.SapiUtils;
import com.google.gson.Gson;

import java.io.Closeable;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields here are read and written by several threads: the config handler thread, the status
 * reader thread, the connect thread, OkHttp callback threads and the main-looper mHandler. A
 * change to any step must keep in mind which of these threads runs it.
 */
public class Config implements IConfig {
    private static final String TAG = "ConfigWifi";

    private final Context mContext;
    private ILinkLayer mLinkLayer;
    private WifiConfiguration mConfiguration;
    /**
     * A single result holder that onSuccess and onFail mutate and attach as Message.obj. Because
     * the object is reused, createResult is used where an independent copy of the current device
     * fields is needed.
     */
    private Result mResult = new Result();
    /**
     * The device's ECDH public key, taken from tag 33 of the step-1 reply and fed to
     * ecc.ecdhExchange. Unlike deviceEccPubKey (tag 32), it is not sent to the server.
     */
    private byte[] eccDevicePubKey;
    /**
     * Tag 31 of the step-1 reply; forwarded as a string to the device-key server in step 2.
     */
    private byte[] random;
    /**
     * SHA-256 of the device key returned in step 2, so it is 32 bytes long; it is the key and IV
     * source for the step-6 frame.
     */
    private byte[] lControlKey;
    /**
     * Tag 32 of the step-1 reply; only forwarded to the server in step 2.
     */
    private byte[] deviceEccPubKey;
    /**
     * This app's ECC public key from Ecc.generateKeys in bleConnect, attached to the step-1
     * version request.
     */
    private byte[] eccAppPubkey;
    /**
     * Write ends of the two pipes. The link-layer read callback writes DipbChannel bytes here and
     * other channels' bytes into the NewCharactristc stream. Each is connected to its input
     * partner only when the link reports connection state 0.
     */
    private PipedOutputStream outputBuffer;
    private PipedOutputStream outputBufferForNewCharactristc;
    /**
     * Read end for DipbChannel frames, consumed by readDuerlinkMsg with isStep true during steps
     * 1, 3 and 6.
     */
    private PipedInputStream inputBuffer;
    /**
     * Read end for status-channel frames, consumed only by the status thread.
     */
    private PipedInputStream inputBufferForNewCharactristc;
    /**
     * Serial thread that runs every state-machine event delivered through
     * sendTriggerToConfigHandler, including the blocking reads of steps 1, 3 and 6.
     */
    private HandlerThread configHandlerThread;
    private Thread dipbConfigThread;
    private Thread dipbStatusThread;
    private String mBduss;
    private String mDeviceBduss;
    private String mDeviceBdussSig;
    private String mDeviceBdussStoken;
    /**
     * First 32 bytes of the ECDH result computed in step 1; it is the key and IV source for the
     * step-3 frame.
     */
    private byte[] sharedKey;
    private Ecc ecc;
    private DuerlinkMsg reqMsg;   // 请求帧
    private DuerlinkMsg respMsg;  // 响应帧
    private DuerlinkMsgElement element;
    private Handler configHandler;
    /**
     * Cleared in bleConnect and set in onDestroy. It ends the status thread's loop and makes
     * mHandler's default branch drop late results instead of forwarding them.
     */
    private boolean mCloseStream; // 禁止IO操作标志
    private OkHttpClient okHttpClient = null;
    /**
     * Written by the step-2 HTTP callback and read again by steps 3 and 4 for the device key
     * material.
     */
    private ConfigResponseV5 configResponseV5 = null;
    /**
     * Set when the 10-second Wi-Fi list watchdog fires, so that a type-10 reply arriving later is
     * ignored; reset on each getAvailableWIFI.
     */
    private boolean flagGetWifiTimeout = false;
    private String mLogId;
    /**
     * Last link event code: 0 connected, 1 disconnected, 2 connect failed, 4 or 6 write result, 5
     * read failure. startConfig refuses to run only when it is 2.
     */
    private int mConnectState = 0;
    private IConfig.Listener mListener;
    /**
     * Step position of the state machine: 0 before start, then 1, 2, 3, 5, 6, 8, 10, 1001, 11 and
     * 12 in that order; configStateMachine decides the next action from it.
     */
    private int mConfigState = 0;
    private byte mConfigVersion = 0;
    /**
     * Raw tag-51 bytes of the latest type 7 or type 13 message, echoed back in the type 8 and type
     * 14 acknowledgements.
     */
    private byte[] mResponseIdFromDevice;
    private byte mErrorReason = 0;
    /**
     * App-side request counter. It is incremented before each type 9, 11 and 100 send and reset to
     * 0 by startConfig.
     */
    private int mResponseIdFromApp = 0;

    /**
     * Retry budgets, reset to 3 by startConfig. A failed attempt posts a retry 3000 ms later and
     * the handler decrements the budget. The sequence 3→2→1→0 then fails, so one step makes at
     * most four HTTP requests.
     */
    private int getDeviceKeyRetryTimes = 3;
    private int bindSuccessRetryTimes = 3;
    /**
     * One-shot permission for doReSendStep1Data to restart step 1 on a bad first reply;
     * startConfig resets it to false.
     */
    private boolean reSendStep1Data = false;

    private static final String SP_KEY_DEVICE_BDUSS_UPDATE_TIME = "LAST_DEVICE_BDUSS_UPDATE_TIME";
    /**
     * Milliseconds getAvailableWIFI waits for a type-10 reply before reporting 2057 "request is
     * time out".
     */
    private static final int GET_WIFI_LIST_TIMEOUT = 10000;
    /**
     * Used both as the HTTP retry delay and as the minimum gap the connect thread keeps between a
     * stop and the next connect.
     */
    private static final int RETRY_TIME_COLLEPSE = 3000;

    private boolean gettingWifiList = false;  //是否正在拉取wifi列表
    /**
     * Set from the "db" ability in tag 54 of the step-1 reply; chooses whether step 5-1 fetches a
     * device BDUSS and whether step 6 sends one.
     */
    private boolean mIsSupportBduss = false;
    /**
     * These three values feed the stoken request, the signature and the device-BDUSS form; the
     * public setters replace them and should run before startConfig.
     */
    private String TPL_NAME = "superxiaodu";
    private String APP_ID = "YOUR_APP_ID";
    private String SIGN_KEY = "YOUR_SIGN_KEY";
    private int getDeviceBdussRetryTimes = 3;  // 获取设备bduss的重试次数
    /**
     * Filled asynchronously by getDumiId. While it is null, the device-BDUSS cache is neither read
     * nor written.
     */
    private String mDumiId;
    /**
     * True when the step-1 reply had no device id and it had to be fetched from the cloud; step 3
     * then also sends that id to the device.
     */
    private boolean mDeviceIdIsNull = false;
    private boolean mIsAnonymousLogin = false; //是否是匿名登录，默认为false
    private String URL_GET_ANONYMOUS_LOGIN_BDUSS = com.baidu.dueros.common.Config.URL_GET_ANONYMOUS_LOGIN_BDUSS_DEFAULT;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the age limit of the cached device BDUSS.
     */
    private static final long ONE_DAY_IN_MS = 24 * 60 * 60 * 1000;  //缓存有效时间一天
    /**
     * Watchdog for each step read. If the frame is not complete within 30 s, mHandler reports that
     * step's failure code with "Fail in read timeout".
     */
    private static final long READ_TIMEOUT_MILLIS = 30000; // READ TIMEOUT
    private static final String JSON = "application/json";
    private static final String APPLICATION_JSON = "application/json; charset=UTF-8";
    private static final long CONNECTION_TIMEOUT = 24 * 60 * 60 * 1000; //1天

    /**
     * These private codes 1 to 4 share mHandler with the result codes, which are all above 2000,
     * so the switch in handleMessage never confuses them.
     */
    private static final int MSG_TIME_OUT = 1;  //wifi列表超时
    private static final int MSG_BIND_SUCCESS_TO_GET_DEVICE_KEY_FAIL = 2;  //第二步获取key超时
    private static final int MSG_BIND_TIME_OUT = 3;  //配网超时
    private static final int MSG_GET_DEVICE_BDUSS_TIME_OUT = 4;  //获取设备bduss超时

    /**
     * Hex of the bytes read so far of an incomplete header or payload. It is cleared once a part
     * is complete and appended to reports for codes 2013, 2026 and 2043.
     */
    private String lastErrorHexMessage;

    /**
     * Only stores the context. setLinkLayer must be called before bleConnect, which calls into
     * mLinkLayer right away.
     */
    public Config(Context ctx) {
        mContext = ctx;
    }

    /**
     * Asks SharedPreferencesUtil to clear this context's stored values. It runs before a server
     * fetch of the device BDUSS and when the cached copy has expired.
     */
    private void clearCachedDeviceBduss() {
        Logger.i(TAG, "clearCachedDeviceBduss");
        if (mContext == null) {
            return;
        }
        SharedPreferencesUtil.clear(mContext);
    }

    /**
     * Identifies the caller only by the client-id and device-id headers and sends no BDUSS cookie,
     * because this request is what obtains one.
     */
    private Request buildAnonymousLoginRequest(String url, RequestBody requestBody) {
        Request.Builder builder = new Request.Builder();
        builder.url(url);

        builder.header("client-id", mResult.clientId);
        builder.header("device-id", mResult.deviceId);

        builder.post(requestBody);
        return builder.build();
    }

    /**
     * Used for the cloud device-id lookup. It carries the device's client-id together with the
     * user's BDUSS cookie.
     */
    private Request buildGatewayRequest(String url, RequestBody requestBody) {
        Request.Builder builder = new Request.Builder();
        builder.url(url);

        builder.header("client-id", mResult.clientId);
        builder.header("Cookie", "BDUSS=" + mBduss);

        builder.post(requestBody);
        return builder.build();
    }

    /**
     * Plain authenticated POST carrying the user's BDUSS cookie. The overload below does the same
     * for form bodies.
     */
    private Request buildRequest(String url, RequestBody requestBody) {
        Request.Builder builder = new Request.Builder();
        builder.url(url);

        builder.header("Cookie", "BDUSS=" + mBduss);

        builder.post(requestBody);
        return builder.build();
    }

    private Request buildRequest(String url, FormBody requestBody) {
        Request.Builder builder = new Request.Builder();
        builder.url(url);

        builder.header("Cookie", "BDUSS=" + mBduss);

        builder.post(requestBody);
        return builder.build();
    }

    /**
     * Fills buffer[0..8) from the stream. PipedInputStream.read may return fewer bytes than asked,
     * so it loops; -1 means the writer side has closed. It returns null when fewer than 8 bytes
     * arrived.
     */
    private DuerlinkMsgHeader buildDuerlinkHeader(byte[] buffer, PipedInputStream stream) throws IOException {
        //read 8 byte header to buffer
        int readHeaderLength = 0;
        while (readHeaderLength < 8) {
            int readLen = stream.read(buffer, readHeaderLength, 8 - readHeaderLength);
            if (readLen == -1) {
                Logger.e(TAG, "读取Header : -1 ，通道内已无数据!");
                break;
            }
            readHeaderLength += readLen;
            // Snapshot after every partial read, so a failure report shows exactly which header
            // bytes had arrived.
            lastErrorHexMessage = ConverterUtils.bytesToHexString(Arrays.copyOf(buffer, readHeaderLength));
        }
        Logger.i(TAG, "读取header : " + readHeaderLength + "/" + 8);

        if (readHeaderLength != 8) {
            Logger.e(TAG, "读取header : 长度异常");
            return null;
        }
        // The full header is in, so there is no partial data left to report.
        lastErrorHexMessage = null;
        // create header from buffer
        return DuerlinkMsgHeader.fromBytes(Arrays.copyOf(buffer, 8));
    }

    /**
     * Reads the payload after the 8-byte header into buffer, growing it as needed, and returns
     * null if the stream ends early. Example with a 600-byte frame and a 256-byte buffer: it reads
     * up to 256, grows to min(512, 600) = 512, reads to 512, grows to 600, then reads the last 88.
     */
    private DuerlinkMsg buildDuerlinkMsg(byte[] buffer, DuerlinkMsgHeader header, PipedInputStream stream) throws IOException {
        //read payLoad to buffer
        int totalLength = header.getTotalLength();
        // A header-only frame (total length 8) skips the loop and parses just those 8 bytes.
        int payLoadLength = totalLength - 8;
        if (payLoadLength > 0) {
            int readPayLoadLength = 0;
            while (readPayLoadLength < payLoadLength) {
                int offset = 8 + readPayLoadLength;
                // The buffer is full but the frame is not, so it doubles, capped at totalLength.
                // The long arithmetic keeps 2 × length from overflowing int.
                if (offset == buffer.length) {
                    // grow the buffer as payload arrives
                    buffer = Arrays.copyOf(buffer, (int) Math.min(2L * buffer.length, totalLength));
                }
                // Asks for no more than the frame's remaining bytes, so bytes of the next frame
                // stay in the pipe for the following read.
                int readLen = stream.read(buffer, offset, Math.min(buffer.length, totalLength) - offset);
                if (readLen == -1) {
                    Logger.e(TAG, "读取payload : 读到-1，通道内已无数据!");
                    break;
                }
                readPayLoadLength += readLen;
                lastErrorHexMessage = ConverterUtils.bytesToHexString(Arrays.copyOf(buffer, 8 + readPayLoadLength));
            }

            Logger.e(TAG, "读取payload : " + readPayLoadLength + "/" + payLoadLength);

            if (readPayLoadLength != payLoadLength) {
                Logger.e(TAG, "读取payload : 剩余payload异常");
                return null;
            } else {
                Logger.i(TAG, "读取payload success!!!" + "header.type:" + header.getType());
            }
        }

        // The final copy trims the grown buffer down to exactly totalLength before parsing.
        lastErrorHexMessage = null;
        // create frame from buffer
        return DuerlinkMsg.fromBytes(Arrays.copyOf(buffer, header.getTotalLength()));
    }

    /**
     * Cancels queued and running OkHttp calls; OkHttp reports cancelled enqueued calls through
     * their onFailure callbacks.
     */
    private void cancelAllHttpRequest() {
        if (okHttpClient != null && okHttpClient.dispatcher() != null) {
            okHttpClient.dispatcher().cancelAll();
        }
    }

    /**
     * Handles the Wi-Fi list reply on the status thread. Tag 49 holds JSON whose "wifi-list" and
     * "open-wifi-list" arrays contain Base64 SSIDs, and tag 56 holds the connected networks. The
     * result is sent to the listener as 2058 with DeviceWifiListVO, or as 2057 on failure. Codes
     * of 2053 and above never stop the session.
     */
    private boolean configReceiveMsgType10ForNewV5(DuerlinkMsg respMsg) {
        if (respMsg == null || respMsg.getHeader() == null) {
            onFail(2057, "FAIL_IN_WIFI_LIST_RECEIVE, reqMsg is null ");
            Logger.i(TAG, "FAIL_IN_WIFI_LIST_RECEIVE, reqMsg is null ");
            // call back
            if (mListener != null) {
                mListener.onWifiList(2057, "FAIL_IN_WIFI_LIST_RECEIVE, msg is null", null);
            }
            return false;
        }
        // A frame of the wrong type is answered with a type-100 "unknown" message before the
        // failure is reported.
        if (respMsg.getMsgType() != DuerlinkMsg.MSG_TYPE_10_v5) {
            configSendMsgType100ForNewV5();
            onFail(2057, "FAIL_IN_WIFI_LIST_RECEIVE, is not MSG_TYPE_10_v5");
            Logger.i(TAG, "FAIL_IN_WIFI_LIST_RECEIVE, is not MSG_TYPE_10_v5");
            // call back
            if (mListener != null) {
                mListener.onWifiList(2057, "FAIL_IN_WIFI_LIST_RECEIVE, is not MSG_TYPE_10_v5 ", null);
            }
            return false;
        }
        // The watchdog already told the listener "time out", so a reply arriving late is dropped
        // without a second callback.
        if (flagGetWifiTimeout) {
            Logger.i(TAG, "FAIL_IN_WIFI_LIST_RECEIVE, ELEMENT_TYPE_GET_AVAILABLE_WIFI_LIST TIMEOUT");
            return false;
        }
        flagGetWifiTimeout = false;

        // available wifi list element
        DuerlinkMsgElement element = respMsg.getElementByTag((byte) 49);
        if (element != null && element.getValue() != null) {
            String connectedwifiJson = new String(element.getValue());
            Logger.i(TAG, " configReceiveMsgType10ForNewV5 success : " + connectedwifiJson + ", origin value : " + element.getValue());
            //transform
            Set<String> resultSet = new LinkedHashSet<String>();
            Set<String> openWifiSet = new LinkedHashSet<String>();
            List<ConnectedWifiVO> connectedWifiList = new ArrayList<ConnectedWifiVO>();
            try {
                JSONObject jsonObject = new JSONObject(connectedwifiJson);
                // getJSONArray throws when "wifi-list" is missing, which sends that case to the
                // 2057 parse-error branch below.
                JSONArray jsonWifiList = jsonObject.getJSONArray("wifi-list");

                if (jsonWifiList != null) {
                    for (int i = 0; i < jsonWifiList.length(); i++) {
                        String base64String = (String) jsonWifiList.get(i);
                        // Base64.DEFAULT decoding, then the platform default charset (UTF-8 on
                        // Android) turns the bytes into the SSID string.
                        String wifiName = new String(Base64.decode(base64String, Base64.DEFAULT));
                        Logger.d(TAG, "wifi[" + i + "] : " + wifiName);
                        resultSet.add(wifiName);
                    }
                }
            } catch (JSONException e) {
                Logger.e(TAG, "parse wifi-list json error.");
                onFail(2057, "parse wifi-list json error");
                // call back
                if (mListener != null) {
                    mListener.onWifiList(2057, "parse wifi-list json error", null);
                }
                return false;
            }

            // Parses the same JSON again for the optional open networks. A missing key or a bad
            // entry is only logged and leaves openWifiSet empty.
            try {
                JSONObject jsonObject = new JSONObject(connectedwifiJson);
                JSONArray openWifiList = jsonObject.getJSONArray("open-wifi-list");

                if (openWifiList != null) {
                    for (int i = 0; i < openWifiList.length(); i++) {
                        String base64String = (String) openWifiList.get(i);
                        String wifiName = new String(Base64.decode(base64String, Base64.DEFAULT));
                        Logger.d(TAG, "open wifi[" + i + "] : " + wifiName);
                        openWifiSet.add(wifiName);
                    }
                }
            } catch (JSONException e) {
                Logger.e(TAG, "parse open-wifi-list json error.");
            }

            // response id element
            DuerlinkMsgElement element_response_id = respMsg.getElementByTag((byte) 51);
            // A missing response id is reported as 2057 but does not abort; the list is still
            // delivered and 2058 still follows.
            if (element_response_id == null) {
                onFail(2057, "ELEMENT_TYPE_RESPONSE_ID is null");
                Logger.i(TAG, "ELEMENT_TYPE_RESPONSE_ID is null");
            }

            // connected wifi element
            DuerlinkMsgElement elementConnectedWifi = respMsg.getElementByTag((byte) 56);
            try {
                if (elementConnectedWifi != null && elementConnectedWifi.getValue() != null) {
                    String connectedWifiJson = new String(elementConnectedWifi.getValue());
                    Logger.d(TAG, " configReceiveMsgType10ForNewV5 connectedWifiJson origin : " + connectedWifiJson);
                    // Each entry's ssid is Base64 like the list names and is decoded in place. Any
                    // exception here only logs, and whatever list state was reached is still
                    // delivered.
                    connectedWifiList = GsonUtil.jsonToList(connectedWifiJson, ConnectedWifiVO.class);
                    if (connectedWifiList != null) {
                        for (int i = 0; i < connectedWifiList.size(); i++) {
                            if (connectedWifiList.get(i) != null && connectedWifiList.get(i).getSsid() != null) {
                                connectedWifiList.get(i).setSsid(new String(Base64.decode(connectedWifiList.get(i).getSsid(), Base64.DEFAULT)));
                                Logger.d(TAG, " configReceiveMsgType10ForNewV5 connectedWifiJson base64decode : " + connectedWifiList.get(i).getSsid());
                            }

                        }
                    }
                } else {
                    Logger.e(TAG, "no connected-wifi.");
                }
            } catch (Exception e) {
                Logger.e(TAG, "parse connected-wifi json error.");
            }

            // call back
            if (mListener != null) {
                try {
                    DeviceWifiListVO data = new DeviceWifiListVO();
                    data.setWifiSet(resultSet);
                    data.setOpenWifiSet(openWifiSet);
                    data.setConnectedWifiList(connectedWifiList);
                    mListener.onWifiList(2058, "SUCCESS", data);
                } catch (Exception e) {
                    Logger.e(TAG, "wifiData json trans error.");
                    onFail(2057, "wifiData json trans error.");
                    // call back
                    mListener.onWifiList(2057, "wifiData json trans error.", null);
                    return false;
                }
            }
            // Also posts 2058 through mHandler, so onStateChange sees it besides the direct
            // onWifiList callback.
            onSuccess(2058);
            return true;
        } else {
            onFail(2057, "FAIL_IN_WIFI_LIST_RECEIVE, ELEMENT_TYPE_GET_AVAILABLE_WIFI_LIST");
            // call back
            if (mListener != null) {
                mListener.onWifiList(2057, "FAIL_IN_WIFI_LIST_RECEIVE, element is null", null);
            }
            Logger.i(TAG, "ELEMENT_TYPE_GET_AVAILABLE_WIFI_LIST");
            return false;
        }
    }

    /**
     * Tells the device over the status channel that an unexpected message was received. Failure
     * codes 2065 and up do not stop the session.
     */
    private boolean configSendMsgType100ForNewV5() {
        mResponseIdFromApp++;
        reqMsg = DuerlinkMsg.getMsgType100NewV5ReqMsg();
        byte[] buffer = reqMsg.toBytes();
        Logger.i(TAG, "configSendMsgType100ForNewV5 reqMsg:" + ConverterUtils.bytesToHexString(buffer));
        // send buffer
        try {
            boolean success = mLinkLayer.write(buffer, 0, buffer.length, ILinkLayer.Channel.StatusChannel);
            if (!success) {
                onFail(2065, "FAIL_IN_UNKNOWN_SEND, write fail");
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            onFail(2065, "FAIL_IN_UNKNOWN_SEND, IOException");
            return false;
        }

        onSuccess(2066);
        Logger.i(TAG, "configSendMsgType100ForNewV5 success");
        // success return
        return true;
    }

    /**
     * Forwards the caller's OAuth response body to the device with a fresh app response id.
     */
    private boolean configSendMsgType11ForNewV5(String responseBody) {
        mResponseIdFromApp++;
        reqMsg = DuerlinkMsg.getMsgType11NewV5ReqMsg(responseBody, mResponseIdFromApp);
        byte[] buffer = reqMsg.toBytes();
        Logger.i(TAG, "configSendMsgType11ForNewV5 reqMsg:" + ConverterUtils.bytesToHexString(buffer));
        // send buffer
        try {
            boolean success = mLinkLayer.write(buffer, 0, buffer.length, ILinkLayer.Channel.StatusChannel);
            if (!success) {
                onFail(2067, "FAIL_IN_OAUTH_RESULT_SEND, write fail");
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            onFail(2067, "FAIL_IN_OAUTH_RESULT_SEND, IOException");
            return false;
        }

        onSuccess(2068);
        Logger.i(TAG, "configSendMsgType11ForNewV5 success");
        // success return
        return true;
    }

    /**
     * Accepts the device's OAuth result acknowledgement if it has the right type and carries a
     * tag-51 response id; the element's content is not inspected.
     */
    public boolean configReceiveMsgType12ForNewV5(DuerlinkMsg respMsg) {

        if (respMsg == null) {
            onFail(2069, "FAIL_IN_OAUTH_RESULT_RECEIVE, reqMsg == null");
            Logger.i(TAG, "FAIL_IN_OAUTH_RESULT_RECEIVE");
            return false;
        }

        if (respMsg.getMsgType() != DuerlinkMsg.MSG_TYPE_12_v5) {
            configSendMsgType100ForNewV5();
            onFail(2069, "FAIL_IN_OAUTH_RESULT_RECEIVE, MSG_TYPE_12_v5");
            Logger.i(TAG, "FAIL_IN_OAUTH_RESULT_RECEIVE");
            return false;
        }

        DuerlinkMsgElement element_response_id = respMsg.getElementByTag((byte) 51);
        if (element_response_id == null) {
            onFail(2069, "FAIL_IN_OAUTH_RESULT_RECEIVE, ELEMENT_TYPE_RESPONSE_ID");
            Logger.i(TAG, "FAIL_IN_OAUTH_RESULT_RECEIVE, ELEMENT_TYPE_RESPONSE_ID");
            return false;
        }

        Logger.i(TAG, " configReceiveMsgType12ForNewV5 success");
        onSuccess(2070);
        return true;
    }

    /**
     * Acknowledges a type-7 status report by echoing the device's response id saved by
     * configReceiveMsgType7ForNewV5.
     */
    private boolean configSendMsgType8ForNewV5() {
        reqMsg = DuerlinkMsg.getMsgType8NewV5ReqMsg(mResponseIdFromDevice);
        byte[] buffer = reqMsg.toBytes();
        Logger.i(TAG, "configSendMsgType8ForNewV5 reqMsg:" + ConverterUtils.bytesToHexString(buffer));
        // send buffer
        try {
            boolean success = mLinkLayer.write(buffer, 0, buffer.length, ILinkLayer.Channel.StatusChannel);
            if (!success) {
                onFail(2053, "FAIL_IN_MSG_TYPE_8_RECEIVE_NEW_V5, write fail");
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            onFail(2053, "FAIL_IN_MSG_TYPE_8_RECEIVE_NEW_V5, IOException");
            return false;
        }

        onSuccess(2054);
        Logger.i(TAG, "configSendMsgType8ForNewV5 success");
        // success return
        return true;
    }

    /**
     * Requests the Wi-Fi list. On success the listener gets an interim 2056 with null data; on a
     * failed write gettingWifiList is cleared so getAvailableWIFI can be called again.
     */
    private boolean configSendMsgType9ForNewV5() {
        mResponseIdFromApp++;
        reqMsg = DuerlinkMsg.getMsgType9NewV5ReqMsg(mResponseIdFromApp);
        byte[] buffer = reqMsg.toBytes();
        Logger.i(TAG, "configSendMsgType9ForNewV5 reqMsg:" + ConverterUtils.bytesToHexString(buffer));
        // send buffer
        try {
            boolean success = mLinkLayer.write(buffer, 0, buffer.length, ILinkLayer.Channel.StatusChannel);
            if (!success) {
                gettingWifiList = false;
                onFail(2055, "FAIL_IN_MSG_TYPE_9_RECEIVE_NEW_V5, write fail");
                if (mListener != null) {
                    mListener.onWifiList(2055, "FAIL_IN_MSG_TYPE_9_RECEIVE_NEW_V5, write fail", null);
                }
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            gettingWifiList = false;
            onFail(2055, "FAIL_IN_MSG_TYPE_9_RECEIVE_NEW_V5, IOException");
            if (mListener != null) {
                mListener.onWifiList(2055, "FAIL_IN_MSG_TYPE_9_RECEIVE_NEW_V5, write fail", null);
            }
            return false;
        }

        if (mListener != null) {
            mListener.onWifiList(2056, "configSendMsgType9ForNewV5 success", null);
        }
        onSuccess(2056);
        Logger.i(TAG, "configSendMsgType9ForNewV5 success");
        // success return
        return true;
    }


    /**
     * Handles the device's own "unknown message" notice by reporting 2064 and calling
     * receiveUnknownMessage.
     */
    public boolean configReceiveMsgType100ForNewV5(DuerlinkMsg respMsg) {
        if (respMsg == null || respMsg.getMsgType() != DuerlinkMsg.MSG_TYPE_100_v5) {
            onFail(2063, "FAIL_IN_UNKNOWN_RECEIVE, MSG_TYPE_100_v5");
            Logger.i(TAG, "FAIL_IN_UNKNOWN_RECEIVE, FAIL_IN_UNKNOWN_RECEIVE");
            return false;
        }
        Logger.i(TAG, " configReceiveMsgType100ForNewV5 success ");
        // call back
        if (mListener != null) {
            mListener.receiveUnknownMessage();
        }
        onSuccess(2064);
        return true;
    }

    /**
     * Step 1 sends the protocol version request on DipbChannel with this app's ECC public key,
     * plus the log id when it is exactly 10 characters. A true return only means the write was
     * accepted; the state machine moves on when the link reports write event 4.
     */
    private boolean configSendOnStep1() {
        if (mLinkLayer instanceof BleLinkLayer) {
            ((BleLinkLayer) mLinkLayer).setFlagOnConfigStep1to6(true);
        }
        try {
            // The version is forced to V2 before building the request; configReceiveOnStep1 later
            // switches it to whatever the device answers.
            DuerlinkMsg.setConfigWifiProtocolVersion(DuerlinkMsg.CONFIG_WIFI_PROTOCOL_V2);
            reqMsg = DuerlinkMsg.getVersionReqMsg();
            DuerlinkMsgElement appPubKeyElement = DuerlinkMsgElement.getEccAppPubkeyElement(eccAppPubkey);
            reqMsg.appendElement(appPubKeyElement);

            if (!TextUtils.isEmpty(mLogId) && mLogId.length() == 10) {
                DuerlinkMsgElement logKeyElement = DuerlinkMsgElement.getLogId(mLogId);
                reqMsg.appendElement(logKeyElement);
            }
            Logger.i(TAG, "开始发送首包数据:" + ConverterUtils.bytesToHexString(reqMsg.toBytes()));
            byte[] buffer = reqMsg.toBytes();
            boolean success = mLinkLayer.write(buffer, 0, buffer.length, ILinkLayer.Channel.DipbChannel);
            if (!success) {
                return false;
            }

            Logger.i(TAG, "configSendOnStep1: " + ConverterUtils.bytesToHexString(buffer));
        } catch (Exception e) {
            onFail(2011, "IOException : " + e.getMessage());
            return false;
        }

        Logger.i(TAG, "configSendOnStep1 success");
        onSuccess(2010);
        return true;
    }

    /**
     * Step 1 reply, read under the 30 s watchdog for 2013. It checks the version, and for V5
     * collects device id, client id, random, both device keys and the abilities JSON. It then
     * derives sharedKey and moves the machine to step 2 on this same thread.
     */
    private boolean configReceiveOnStep1() {
        respMsg = readDuerlinkMsg(true, READ_TIMEOUT_MILLIS, 2013);

        if (respMsg == null) {
            // When reSendStep1Data is set, any bad or missing reply restarts step 1 once instead
            // of failing.
            if (doReSendStep1Data()) return true;
            onFail(2013, "respMsg == null");
            return false;
        }

        if (respMsg.getMsgType() != DuerlinkMsg.MSG_TYPE_GET_WIFI_CONFIG_PROTOCOL_VERSION_RESP) {
            if (doReSendStep1Data()) return true;
            onFail(2013, "WRONG_VERSION_RESP " + ConverterUtils.bytesToHexString(respMsg.toBytes()));
            return false;
        }

        // config version element
        element = respMsg.getElementByTag((byte) 1);
        if (element == null) {
            if (doReSendStep1Data()) return true;
            onFail(2014, ConverterUtils.bytesToHexString(respMsg.toBytes()));
            return false;
        }

        // Only the first byte of tag 1 is the version; anything but V2 or V5 fails with 2014.
        byte version = element.getValue()[0];
        if (version != DuerlinkMsg.CONFIG_WIFI_PROTOCOL_V2 && version != DuerlinkMsg.CONFIG_WIFI_PROTOCOL_V5) {
            if (doReSendStep1Data()) return true;
            onFail(2014, "version error : " + version);
            return false;
        }
        mResult.version = version;
        // Sets the static protocol version on DuerlinkMsg that the following frames are built
        // with.
        DuerlinkMsg.setConfigWifiProtocolVersion(version);

        if (mResult.version == DuerlinkMsg.CONFIG_WIFI_PROTOCOL_V5) {
            // get deviceId from device
            element = respMsg.getElementByTag((byte) 34);
            // With no tag 34 the device id must come from the cloud. This thread blocks on the
            // latch until either OkHttp callback counts it down, so the wait is bounded by the
            // client's connect, write and read timeouts.
            if (element == null) {  // 没有取到deviceId 需要下一步开启异步获取deviceId的网络操作
                Logger.d(TAG, "getDeviceIdFromCloud begin...");
                mDeviceIdIsNull = true;
                final CountDownLatch countDownLatch = new CountDownLatch(1);
                element = respMsg.getElementByTag((byte) 35);
                // The client id (tag 35) is read first because buildGatewayRequest sends it as a
                // header.
                mResult.clientId = new String(element.getValue());

                getDeviceIdFromCloud(countDownLatch);
                try {
                    countDownLatch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    onFail(2013, "getDeviceIdFromCloud await InterruptedException");
                    return false;
                }
                Logger.d(TAG, "getDeviceIdFromCloud over...");
                // The latch also opens on failure, so an empty device id is what signals that the
                // lookup failed.
                if (TextUtils.isEmpty(mResult.deviceId)) {   // device_id is null
                    onFail(2013, "getDeviceIdFromCloud error");
                    return false;
                }
            } else {
                mResult.deviceId = new String(element.getValue());
                element = respMsg.getElementByTag((byte) 35);
                mResult.clientId = new String(element.getValue());
            }

            element = respMsg.getElementByTag((byte) 31);
            random = element.getValue();

            element = respMsg.getElementByTag((byte) 32);
            deviceEccPubKey = element.getValue();

            element = respMsg.getElementByTag((byte) 33);
            eccDevicePubKey = element.getValue();
            // Arrays.copyOf pads a shorter ECDH result with zeros and truncates a longer one, so
            // sharedKey is exactly 32 bytes.
            sharedKey = Arrays.copyOf(ecc.ecdhExchange(eccDevicePubKey), 32);

            // get support bduss info
            element = respMsg.getElementByTag((byte) 54);
            String errorTips = "get device bduss: element is null...";
            if (element != null) {
                String extra_info = new String(element.getValue());
                if (!TextUtils.isEmpty(extra_info)) {
                    errorTips = "transform DeviceExtraAbilityOutput error...";
                    try {
                        DeviceExtraAbilityOutput output = new Gson().fromJson(extra_info, DeviceExtraAbilityOutput.class);
                        if (output != null) {
                            mIsSupportBduss = output.isDb();
                        }
                        errorTips = null;
                    } catch (Exception ignored) {
                    }
                } else {
                    errorTips = "get device bduss: element.getValue is null...";
                }
            }
            if (errorTips != null) {
                Logger.e(TAG, errorTips);
            }

        }

        Logger.i(TAG, "configReceiveOnStep1 success");
        onSuccess(2012);
        // mConfigState is 2 at this point, so event 3 starts step 2 directly rather than through
        // the handler queue.
        configStateMachine(3);
        return true;
    }

    /**
     * One-shot restart of step 1. It clears the flag, replaces the DipbChannel pipe with a fresh
     * connected pair so stale bytes are dropped, and queues event 0. Because onRead writes to the
     * outputBuffer field, new bytes go into the new pipe.
     */
    private boolean doReSendStep1Data() {
        if (reSendStep1Data) {
            Logger.e(TAG, "ReSendStep1Data...");
            reSendStep1Data = false;
            freeStream(inputBuffer);
            freeStream(outputBuffer);
            inputBuffer = new PipedInputStream();
            outputBuffer = new PipedOutputStream();
            try {
                outputBuffer.connect(inputBuffer);
                sendTriggerToConfigHandler(0, mResult.deviceName);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    /**
     * Step 2 posts device id, client id, the device key (tag 32) and random to the device-key
     * endpoint, or to its anonymous variant. A transport error or non-zero status schedules
     * MSG_BIND_SUCCESS_TO_GET_DEVICE_KEY_FAIL after 3 s. Success hashes the device key into
     * lControlKey and raises event 4 on the OkHttp thread.
     */
    private boolean configSendOnStep2V5() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("device_id", mResult.deviceId);
            jsonObject.put("client_id", mResult.clientId);
            // Both byte arrays become strings with the platform default charset.
            jsonObject.put("DeviceEccPubKey(random)", new String(deviceEccPubKey));
            jsonObject.put("random", new String(random));
        } catch (JSONException e) {
            onFail(2021, "jsonObject error");
            return false;
        }

        RequestBody body = RequestBody.create(MediaType.parse(APPLICATION_JSON), jsonObject.toString());
        String requrl = com.baidu.dueros.common.Config.returnGetDeviceKeyUrl();
        if (mIsAnonymousLogin) {
            requrl = com.baidu.dueros.common.Config.returnAnonymousLoginDeviceKeyUrl();
        }
        Request request = buildRequest(requrl, body);
        // Drops any retry still queued, so at most one device-key request is pending.
        mHandler.removeMessages(MSG_BIND_SUCCESS_TO_GET_DEVICE_KEY_FAIL);
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                Logger.e(TAG, "FAIL_IN_GET_DEVICE_KEY:" + e.getMessage());
                mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_BIND_SUCCESS_TO_GET_DEVICE_KEY_FAIL), RETRY_TIME_COLLEPSE);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseBody = response.body().string();
                Logger.i(TAG, "configSendOnStep2_v5 Response received");
                try {
                    Gson gson = new Gson();
                    configResponseV5 = gson.fromJson(responseBody, ConfigResponseV5.class);
                    // getStatus() is an Integer; a reply without a status unboxes to a
                    // NullPointerException, which the catch below reports as 2021.
                    if (configResponseV5 != null && configResponseV5.getStatus().intValue() == 0) {
                        Logger.i(TAG, "configSendOnStep2_v5 success");
                        lControlKey = sha256(configResponseV5.getData().getDeviceKey());
                        onSuccess(2020);
                        // mConfigState is 3 here, so event 4 moves to state 5 and sends step 3 on
                        // this OkHttp thread.
                        configStateMachine(4);
                    } else {
                        //重试
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_BIND_SUCCESS_TO_GET_DEVICE_KEY_FAIL), RETRY_TIME_COLLEPSE);
                    }
                } catch (Exception e) {
                    onFail(2021, "FAIL_IN_GET_DEVICE_KEY, Exception : " + e.getMessage());
                    e.printStackTrace();
                    Logger.i(TAG, e.toString());
                }
            }
        });
        return true;
    }


    /**
     * Hashes the UTF-8 bytes (Android's default charset) of text into a 32-byte digest.
     */
    private byte[] sha256(String text) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA256");
        return digest.digest(text.getBytes());
    }

    /**
     * Step 3 sends the four server-issued key fields to the device in a V5 frame built with
     * sharedKey as key and its last 16 bytes as IV. The device id fetched from the cloud is added
     * when the step-1 reply lacked one.
     */
    private boolean configSendOnStep3V5() {
        String errorTips = "FAIL_IN_DEVICE_KEY_SEND, configResponseV5.getData() == null";
        if (configResponseV5 != null && configResponseV5.getData() != null) {
            reqMsg = DuerlinkMsg.getMsgType3V5ReqMsg(configResponseV5.getData().getDeviceKey().getBytes(),
                    configResponseV5.getData().getsDeviceKey().getBytes(),
                    configResponseV5.getData().getsKey().getBytes(),
                    configResponseV5.getData().getDcIV().getBytes());

            if (mDeviceIdIsNull && !TextUtils.isEmpty(mResult.deviceId)) {
                DuerlinkMsgElement deviceIdElement = DuerlinkMsgElement.getDeviceIdElementV5(mResult.deviceId);
                reqMsg.appendElement(deviceIdElement);
            }


            // The key and IV live in static state on DuerlinkMsg and must be set before toBytesV5
            // is called.
            DuerlinkMsg.setKey(sharedKey);

            errorTips = "FAIL_IN_DEVICE_KEY_SEND, sharedKey.length < 16";
            // sharedKey is always 32 bytes from step 1, so this holds and the IV is bytes 16 to
            // 31.
            if (sharedKey.length >= 16) {
                // IV is the last 16 bytes of the shared key
                byte[] ivTemp = new byte[16];
                // Example: with a 32-byte key, ivTemp[0] = sharedKey[16] and ivTemp[15] =
                // sharedKey[31].
                for (int i = 0; i < 16; i++) {
                    ivTemp[i] = sharedKey[sharedKey.length - 16 + i];
                }
                byte[] buffer;
                // setIv and toBytesV5 run under one lock on DuerlinkMsg.class, as in step 6, so
                // the IV cannot be swapped between the two calls by code that takes the same lock.
                synchronized (DuerlinkMsg.class) {
                    DuerlinkMsg.setIv(ivTemp);
                    buffer = reqMsg.toBytesV5();
                }
                try {
                    boolean success = mLinkLayer.write(buffer, 0, buffer.length, ILinkLayer.Channel.DipbChannel);
                    if (!success) {
                        return false;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    onFail(2024, "FAIL_IN_DEVICE_KEY_SEND, IOException : " + e.getMessage());
                    return false;
                }
                Logger.i(TAG, "configSendOnStep3_v5 success");
                onSuccess(2023);
                return true;
            }
        }
        onFail(2024, errorTips);
        return false;
    }

    /**
     * Step 3 reply under the 2026 watchdog. It must be type 4, and tag 41's first byte equal to 1
     * means the device rejected the keys. Success moves from state 6 to step 4.
     */
    private boolean configReceiveOnStep3V5() {
        respMsg = readDuerlinkMsg(true, READ_TIMEOUT_MILLIS, 2026);

        if (respMsg == null) {
            onFail(2026, "FAIL_IN_DEVICE_KEY_RECEIVE, respMsg == null");
            return false;
        }

        if (respMsg.getMsgType() != DuerlinkMsg.MSG_TYPE_4_v5) {
            onFail(2026, "FAIL_IN_DEVICE_KEY_RECEIVE, respMsg.getMsgType() != DuerlinkMsg.MSG_TYPE_4_v5：" + ConverterUtils.bytesToHexString(respMsg.toBytes()));
            return false;
        }

        element = respMsg.getElementByTag((byte) 41);
        if (element == null || element.getValue()[0] == 1) {
            onFail(2026, "FAIL_IN_DEVICE_KEY_RECEIVE：" + ConverterUtils.bytesToHexString(respMsg.toBytes()));
            return false;
        }

        onSuccess(2025);
        configStateMachine(3);
        return true;
    }

    /**
     * Step 4 tells the server the device took the keys by posting ids, DeviceKey and dcKey. It
     * retries via MSG_BIND_TIME_OUT like step 2, and a JSONException while building the body is
     * only printed.
     */
    private boolean configSendOnStep4V5() {
        JSONObject jsonObject = new JSONObject();

        if (configResponseV5 == null || configResponseV5.getData() == null) {
            onFail(2031, "FAIL_IN_BIND_SUCCESS, configResponseV5 is null");
            return false;
        }

        try {
            jsonObject.put("device_id", mResult.deviceId);
            jsonObject.put("client_id", mResult.clientId);
            jsonObject.put("DeviceKey", configResponseV5.getData().getDeviceKey());
            jsonObject.put("dcKey", configResponseV5.getData().getDcKey());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestBody body = RequestBody.create(MediaType.parse(APPLICATION_JSON), jsonObject.toString());
        String requrl = com.baidu.dueros.common.Config.returnBindSuccessUrl();
        if (mIsAnonymousLogin) {
            requrl = com.baidu.dueros.common.Config.returnAnonymousLoginBindSuccessUrl();
        }
        Request request = buildRequest(requrl, body);
        // Any queued bind retry is removed before this attempt is sent.
        mHandler.removeMessages(MSG_BIND_TIME_OUT);
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                Logger.e(TAG, "FAIL_IN_BIND_SUCCESS:" + e.getMessage());
                mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_BIND_TIME_OUT), RETRY_TIME_COLLEPSE);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseBody = response.body().string();
                try {
                    Gson gson = new Gson();
                    ConfigResponseV5 bindResponse = gson.fromJson(responseBody, ConfigResponseV5.class);
                    if (bindResponse != null && bindResponse.getStatus().intValue() == 0) {
                        onSuccess(2030);
                        // State 8 → 10: runs step 5, which at once advances again to step 5-1.
                        configStateMachine(3);
                    } else {
                        //重试
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_BIND_TIME_OUT), RETRY_TIME_COLLEPSE);
                    }
                } catch (Exception e) {
                    onFail(2031, "FAIL_IN_BIND_SUCCESS, Exception : " + e.getMessage());
                    e.printStackTrace();
                    Logger.i(TAG, responseBody + e.toString());
                }
            }
        });
        return true;
    }


    /**
     * Step 5 does no I/O; it only advances the state from 10 to 1001 so that step 5-1 runs.
     */
    private boolean configSendOnStep5V5() {
        Logger.i(TAG, "configSendOnStep5V5 success");
        configStateMachine(3);
        return true;
    }

    /**
     * Acknowledges a type-13 Wi-Fi failure log by echoing the device's response id. Failures are
     * not reported, only returned.
     */
    private boolean configSendMsgType14ForNewV5() {
        reqMsg = DuerlinkMsg.getMsgType14NewV5ReqMsg(mResponseIdFromDevice);
        byte[] buffer = reqMsg.toBytes();
        Logger.i(TAG, "configSendMsgType14ForNewV5 reqMsg:" + ConverterUtils.bytesToHexString(buffer));
        // send buffer
        boolean success;
        try {
            success = mLinkLayer.write(buffer, 0, buffer.length, ILinkLayer.Channel.StatusChannel);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        if (!success) {
            return false;
        }
        // success return
        Logger.i(TAG, "configSendMsgType14ForNewV5 success");
        return true;
    }

    /**
     * Step 6 sends the user BDUSS, the SSID and password without surrounding quotes (null for an
     * open network), and the device BDUSS only when the device supports it. The frame uses
     * lControlKey as key and its last 16 bytes as IV.
     */
    private boolean configSendOnStep6V5() {
        String errorTips = "FAIL_IN_CONFIG_INFO_SEND, lControlKey.length < 16";
        reqMsg = DuerlinkMsg.getMsgType5V5ReqMsg(
                mBduss.getBytes(),
                deleteQuotation(mConfiguration.SSID).getBytes(),
                (TextUtils.isEmpty(mConfiguration.preSharedKey) ? null : deleteQuotation(mConfiguration.preSharedKey).getBytes()),
                mIsSupportBduss ? mDeviceBduss : null);

        // lControlKey is a 32-byte SHA-256 digest, so the length check passes and the IV is bytes
        // 16 to 31.
        DuerlinkMsg.setKey(lControlKey);

        if (lControlKey.length >= 16) {
            // IV is the last 16 bytes of the control key
            byte[] ivTemp = new byte[16];
            for (int i = 0; i < 16; i++) {
                ivTemp[i] = lControlKey[lControlKey.length - 16 + i];
            }
            byte[] buffer;
            synchronized (DuerlinkMsg.class) {
                DuerlinkMsg.setIv(ivTemp);
                buffer = reqMsg.toBytesV5();
            }
            try {
                boolean success = mLinkLayer.write(buffer, 0, buffer.length, ILinkLayer.Channel.DipbChannel);
                if (!success) {
                    return false;
                }
            } catch (IOException e) {
                e.printStackTrace();
                onFail(2041, "FAIL_IN_CONFIG_INFO_SEND, IOException");
                return false;
            }
            onSuccess(2040);
            Logger.i(TAG, "configSendOnStep6V5 success");
            return true;
        }

        onFail(2041, errorTips);
        return false;
    }

    /**
     * Fetches a fresh device BDUSS with the user BDUSS, stoken, signature and "clientId|deviceId".
     * It clears the cache first. A network error or non-zero errno retries in 3 s via
     * MSG_GET_DEVICE_BDUSS_TIME_OUT, and success caches the value and advances to step 6.
     */
    private void continueWithDeviceBdussFromServer() {
        clearCachedDeviceBduss();
        FormBody.Builder builder = new FormBody.Builder()
                .add("BDUSS", mBduss)
                .add("STOKEN", mDeviceBdussStoken)
                .add("hostDeviceId", mResult.clientId + "|" + mResult.deviceId)
                .add("tpl", TPL_NAME)
                .add("appid", APP_ID)
                .add("sig", mDeviceBdussSig);

        FormBody formBody = builder.build();
        Request request = buildRequest(com.baidu.dueros.common.Config.URL_GET_DEVICE_BDUSS, formBody);
        mHandler.removeMessages(MSG_GET_DEVICE_BDUSS_TIME_OUT);
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.e(TAG, "FAIL_IN_GET_DEVICE_BDUSS:" + e.getMessage());
                mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_GET_DEVICE_BDUSS_TIME_OUT), RETRY_TIME_COLLEPSE);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseBody = response.body().string();
                Logger.i(TAG, "getDeviceBduss Response received");
                try {
                    DeviceBdussOutput output = new Gson().fromJson(responseBody, DeviceBdussOutput.class);
                    if (output != null && output.getErrno() == 0) {
                        Logger.i(TAG, "getDeviceBduss success");
                        mDeviceBduss = output.getBduss();
                        setCachedDeviceBduss(mDeviceBduss);
                        onSuccess(2032);
                        configStateMachine(3);
                    } else {
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_GET_DEVICE_BDUSS_TIME_OUT), RETRY_TIME_COLLEPSE);
                    }
                } catch (Exception e) {
                    // onFail(2033) does not stop the session: it moves on to step 6 without a
                    // device BDUSS.
                    onFail(2033, "FAIL_IN_GET_DEVICE_BDUSS, Exception : " + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Closes a stream and only logs errors, so teardown continues even if one pipe fails to close.
     */
    private void freeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                Logger.e(TAG, "freeStream error:" + e.getMessage());
            }
        }
    }

    /**
     * Returns the cached device BDUSS for this user and device, or null. A null context or an
     * empty Dumi id, client id or device id disables the cache. One shared timestamp applies to
     * all keys.
     */
    private String getCachedDeviceBduss() {
        Logger.i(TAG, "getCachedDeviceBduss");
        String deviceBduss;
        if (mContext == null || TextUtils.isEmpty(mDumiId) || TextUtils.isEmpty(mResult.clientId) || TextUtils.isEmpty(mResult.deviceId)) {
            return null;
        }
        // A missing timestamp defaults to 0, so now minus 0 is far above one day and the cache
        // counts as expired.
        long lastUpdateTime = (Long) SharedPreferencesUtil.get(mContext, SP_KEY_DEVICE_BDUSS_UPDATE_TIME, Long.valueOf(0));
        // Example: stored 25 h ago gives 90,000,000 ms > 86,400,000, so the store is cleared and
        // null is returned; stored 2 h ago falls through to the key lookup.
        if ((System.currentTimeMillis() - lastUpdateTime) > ONE_DAY_IN_MS) {
            Logger.i(TAG, "getCachedDeviceBduss: not found or expired");
            clearCachedDeviceBduss();
            return null;
        } else {
            // The key is the plain concatenation Dumi id + client id + device id, with no
            // separator.
            String key = mDumiId + mResult.clientId + mResult.deviceId;
            Logger.i(TAG, "getCachedDeviceBduss spkey:" + key);
            deviceBduss = (String) SharedPreferencesUtil.get(mContext, key, "");
        }
        return deviceBduss;
    }

    /**
     * First stage of the device-BDUSS chain (stoken → signature → cache or server). It asks the
     * account service for an stoken for TPL_NAME. Any failure is reported as 2033, which skips
     * ahead to step 6 instead of stopping.
     */
    private void getDeviceBdussFetchStoken() {

        if (TextUtils.isEmpty(mBduss)) {
            Logger.e(TAG, "mBduss is empty");
            onFail(2033, "mBduss is null");
            return;
        }

        Logger.d(TAG, "getDeviceBdussFetchStoken:start");
        List<String> tplList = new ArrayList<String>();
        tplList.add(TPL_NAME);
        SapiAccountManager.getInstance().getAccountService().getTplStoken(new GetTplStokenCallback() {
            @Override
            public void onFinish() {

            }

            @Override
            public void onFailure(GetTplStokenResult getTplStokenResult) {
                String showMsg = "getTplStokenResult failure:ResultCode:" + getTplStokenResult.getResultCode() + ",failureType:" + getTplStokenResult.failureType;
                Logger.e(TAG, showMsg);
                Config.this.onFail(2033, showMsg);
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(GetTplStokenResult getTplStokenResult) {
                String showMsg = "tplStokenMap is null";
                if (getTplStokenResult != null) {
                    Map<String, String> tplStokenMap = getTplStokenResult.tplStokenMap;
                    if (tplStokenMap != null) {
                        // The stoken map is keyed by template name; only the entry for TPL_NAME is
                        // used.
                        String stoken = tplStokenMap.get(TPL_NAME);
                        if (!TextUtils.isEmpty(stoken)) {
                            getDeviceBdussCaculateSig(stoken);
                            return;
                        } else {
                            showMsg = "stoken is null";
                        }
                    }
                }
                Logger.e(TAG, showMsg);
                Config.this.onFail(2033, showMsg);
            }
        }, mBduss, tplList);

    }

    /**
     * Signs the same five fields the server form sends (BDUSS, STOKEN, hostDeviceId, tpl, appid)
     * with SIGN_KEY. It stores the stoken and signature so later retries through getDeviceBduss
     * reuse them.
     */
    private void getDeviceBdussCaculateSig(String stoken) {

        // 计算签名
        Logger.d(TAG, "getDeviceBdussCaculateSig");
        Map<String, String> args = new HashMap<String, String>();
        args.put("BDUSS", mBduss);
        args.put("STOKEN", stoken);
        args.put("hostDeviceId", mResult.clientId + "|" + mResult.deviceId);
        args.put("tpl", TPL_NAME);
        args.put("appid", APP_ID);
        String sig = SapiUtils.calculateSig(args, SIGN_KEY);
        if (TextUtils.isEmpty(sig)) {
            Logger.e(TAG, "sig is null");
            onFail(2033, "sig is null");
            return;
        }
        mDeviceBdussStoken = stoken;
        mDeviceBdussSig = sig;
        getDeviceBduss();
    }

    /**
     * Prefers a cached device BDUSS and verifies it, otherwise fetches from the server. Retries
     * from MSG_GET_DEVICE_BDUSS_TIME_OUT re-enter here, and the server path has already cleared
     * the cache.
     */
    private void getDeviceBduss() {
        Logger.d(TAG, "getDeviceBduss:" + "deviceId:" + mResult.deviceId);

        String deviceBduss = getCachedDeviceBduss();
        if (!TextUtils.isEmpty(deviceBduss)) {
            Logger.d(TAG, "continueWithDeviceBdussFromLocal");
            continueWithDeviceBdussFromLocal(deviceBduss);
        } else {
            Logger.d(TAG, "continueWithDeviceBdussFromServer");
            continueWithDeviceBdussFromServer();
        }
    }

    /**
     * Checks a cached device BDUSS by fetching user info with it. Only a "status" of 2 or a
     * network failure sends the flow to the server. Any other status, or an unparsable body,
     * accepts the cached value and continues to step 6.
     */
    private void continueWithDeviceBdussFromLocal(final String deviceBduss) {
        //verify
        Request request = new Request.Builder()
                .url(com.baidu.dueros.common.Config.GET_DUMI_USER_INFO)
                .header("Cookie", "BDUSS=" + deviceBduss)
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.d(TAG, "continueWithDeviceBdussFromLocal getinfo onFailure");
                continueWithDeviceBdussFromServer();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseBody = response.body().string();
                Logger.d(TAG, "continueWithDeviceBdussFromLocal getinfo onResponse: " + responseBody);
                try {
                    JSONObject json = new JSONObject(responseBody);
                    int ret = json.getInt("status");
                    if (ret == 2) {
                        continueWithDeviceBdussFromServer();
                    } else {
                        mDeviceBduss = deviceBduss;
                        onSuccess(2032);
                        configStateMachine(3);
                    }
                } catch (Exception e) {
                    mDeviceBduss = deviceBduss;
                    onSuccess(2032);
                    configStateMachine(3);
                }
            }
        });
    }

    /**
     * Looks up the device id through the gateway and writes it into mResult.deviceId. Every path,
     * including failure and parse errors, counts down the latch so configReceiveOnStep1 resumes.
     * An empty resources list throws inside the try and is treated like no result.
     */
    private void getDeviceIdFromCloud(final CountDownLatch countDownLatch) {
        JSONObject jsonObject = new JSONObject();
        try {
            // The target URL is sent inside the JSON body and the request goes to the gateway
            // endpoint.
            jsonObject.put("url", com.baidu.dueros.common.Config.URL_GATE_WAY_GET_DEVICE_ID);
        } catch (JSONException e) {
            Logger.i(TAG, "getDeviceIdFromCloud json error");
        }
        RequestBody body = RequestBody.create(MediaType.parse(APPLICATION_JSON), jsonObject.toString());
        Request request = buildGatewayRequest(com.baidu.dueros.common.Config.URL_GET_DEVICE_ID, body);
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                Logger.e(TAG, "getDeviceIdFromCloud onFailure:" + e.getMessage());
                countDownLatch.countDown();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseBody = response.body().string();
                Logger.i(TAG, "getDeviceIdFromCloud Response: " + responseBody);
                try {
                    Gson gson = new Gson();
                    DeviceIdOutput output = gson.fromJson(responseBody, DeviceIdOutput.class);
                    if (output != null && output.status == 0 && output.data != null) {
                        if (output.data.resources != null && output.data.resources.get(0) != null && output.data.resources.get(0).payload != null) {
                            mResult.deviceId = output.data.resources.get(0).payload.deviceId;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.i(TAG, responseBody + e.toString());
                }
                countDownLatch.countDown();
            }
        });
    }

    /**
     * Starts an asynchronous user-info fetch. mDumiId is reset to null first, so until the reply
     * is parsed the device-BDUSS cache is skipped. Failures and parse errors leave it null without
     * any report.
     */
    private void getDumiId() {
        mDumiId = null;
        Request request = new Request.Builder()
                .url(com.baidu.dueros.common.Config.GET_DUMI_USER_INFO)
                .header("Cookie", "BDUSS=" + mBduss)
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseBody = response.body().string();
                Logger.d(TAG, "getinfo response: " + responseBody);
                try {
                    JSONObject json = new JSONObject(responseBody);
                    // The Dumi id is data.user_id in the reply JSON.
                    mDumiId = json.getJSONObject("data").getString("user_id");
                    Logger.d(TAG, "dumiId: " + mDumiId);
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Anonymous mode: posts signed common parameters and uses the returned anonymous_token as both
     * the user BDUSS and the device BDUSS. Failures report 2034, which is below 2053 and so stops
     * the session.
     */
    private void getAnonymousLoginBduss() {
        String signedString = AnonymousLoginUtil.generateRequestBodyJson(AnonymousLoginUtil.generateCommonParams(), "YOUR_APP_KEY");
        if (TextUtils.isEmpty(signedString)) {
            Logger.e(TAG, "signedString is empty");
            onFail(2034, "AnonymousLoginBduss signedString is null");
            return;
        }
        RequestBody body = RequestBody.create(MediaType.parse(APPLICATION_JSON), signedString);
        Request request = buildAnonymousLoginRequest(URL_GET_ANONYMOUS_LOGIN_BDUSS, body);
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.e(TAG, "request onFailure: " + e.getMessage());
                onFail(2034, "request onFailure");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseBody = response.body().string();
                Logger.d(TAG, "getAnonymousLoginBduss response received");
                try {
                    JSONObject jsonObject = new JSONObject(responseBody);
                    int errno = jsonObject.getInt("status");
                    if (errno == 0) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        mBduss = data.getString("anonymous_token");
                        mDeviceBduss = mBduss;
                        // The same token is placed in the WebView cookie store for the domain in
                        // the call.
                        CookieManager.getInstance().setCookie("baidu.com", "BDUSS=" + mBduss + ";Domain=.baidu.com;Path=/");
                        onSuccess(2035);
                        // State 1001 → 11: continues to step 6 with the anonymous token.
                        configStateMachine(3);
                    } else {
                        Logger.e(TAG, "request error");
                        onFail(2034, "request error");
                    }
                } catch (Exception e) {
                    Logger.e(TAG, "request exception: " + e.getMessage());
                    onFail(2034, "request exception");
                }
            }
        });
    }


    /**
     * Creates the looper thread whose handler turns each message's what into a configStateMachine
     * event, so link events and startConfig triggers run one at a time.
     */
    private void initConfigHandlerThread() {
        configHandlerThread = new HandlerThread("config-handler-thread");
        configHandlerThread.start();
        configHandler = new Handler(configHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Config.this.configStateMachine(msg.what);
            }
        };
    }

    /**
     * Creates the four pipe ends unconnected; the connect callback joins each output to its input
     * when the link reports state 0.
     */
    private void initPipe() {
        outputBuffer = new PipedOutputStream();
        inputBuffer = new PipedInputStream();
        outputBufferForNewCharactristc = new PipedOutputStream();
        inputBufferForNewCharactristc = new PipedInputStream();
    }

    /**
     * Starts the status thread. It reads status-channel frames with no watchdog until mCloseStream
     * is set and answers type 7 with 8 and type 13 with 14, dispatching types 10, 12 and 100 to
     * their handlers. A null read also clears gettingWifiList. An exception ends the thread.
     */
    private void initStatusThread() {
        dipbStatusThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (!mCloseStream) {
                        Logger.e(TAG, "StatusThread start reading msg。。。");
                        DuerlinkMsg msg = readDuerlinkMsg(false, 0, 0);

                        if (msg != null) {
                            Logger.e(TAG, "StatusThread msg received: " + msg.getMsgType());

                            switch (msg.getMsgType()) {
                                case DuerlinkMsg.MSG_TYPE_7_v5:
                                    if (configReceiveMsgType7ForNewV5(msg)) {
                                        configSendMsgType8ForNewV5();
                                    }
                                    break;
                                case DuerlinkMsg.MSG_TYPE_10_v5:
                                    gettingWifiList = false;
                                    // The reply arrived, so the 10 s Wi-Fi list watchdog is
                                    // cancelled before the list is parsed.
                                    if (mHandler != null) {
                                        mHandler.removeMessages(MSG_TIME_OUT);
                                    }
                                    configReceiveMsgType10ForNewV5(msg);
                                    break;
                                case DuerlinkMsg.MSG_TYPE_12_v5:
                                    configReceiveMsgType12ForNewV5(msg);
                                    break;
                                case DuerlinkMsg.MSG_TYPE_13_v5:
                                    if (configReceiveMsgType13ForNewV5(msg)) {
                                        configSendMsgType14ForNewV5();
                                    }
                                    break;
                                case DuerlinkMsg.MSG_TYPE_100_v5:
                                    configReceiveMsgType100ForNewV5(msg);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            gettingWifiList = false;
                            Logger.e(TAG, "StatusThread msg is null!");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dipbStatusThread.start();
    }

    /**
     * 错误码是否需要添加hex消息
     */
    private boolean needUploadErrorHexMessage(int what) {
        // These are the three step-read failure codes (steps 1, 3 and 6), the only ones whose
        // frames are read through buildDuerlinkHeader and buildDuerlinkMsg.
        return what == 2013 || what == 2026 || what == 2043;
    }

    /**
     * Tears down a session. It detaches from the link layer and cancels HTTP, marks the streams
     * closed and closes the pipes so blocked readers stop, interrupts both worker threads and
     * clears both handlers. configHandlerThread is only created in bleConnect, so that must have
     * run first.
     */
    private void onDestroy() {
        if (mLinkLayer != null) {
            mLinkLayer.removeConfig();
        }
        //防止还在重试 需要置为0
        getDeviceKeyRetryTimes = 0;
        bindSuccessRetryTimes = 0;
        getDeviceBdussRetryTimes = 0;
        cancelAllHttpRequest();
        mConfigListener = null;
        // This is set before the pipes close, so the status loop sees it and exits instead of
        // reading again.
        mCloseStream = true;
        freeStream(inputBuffer);
        freeStream(outputBuffer);
        freeStream(inputBufferForNewCharactristc);
        freeStream(outputBufferForNewCharactristc);
        if (dipbConfigThread != null) {
            dipbConfigThread.interrupt();
        }
        gettingWifiList = false;
        if (dipbStatusThread != null) {
            dipbStatusThread.interrupt();
        }
        configHandlerThread.quitSafely();
        if (configHandler != null) {
            configHandler.removeCallbacksAndMessages(null);
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Accepts a Wi-Fi failure log (tag 55) with a response id (tag 51). It saves the id for the
     * type-14 reply and reports the log text as 2083's message. Any failure is only logged and
     * returns false.
     */
    private boolean configReceiveMsgType13ForNewV5(DuerlinkMsg respMsg) {
        String errorTips = "FAIL_IN:configReceiveMsgType13ForNewV5,parse msg-request-id error";
        if (respMsg == null) {
            errorTips = "FAIL_IN:configReceiveMsgType13ForNewV5 msg == null";
        } else if (respMsg.getMsgType() != DuerlinkMsg.MSG_TYPE_13_v5) {
            errorTips = "FAIL_IN:configReceiveMsgType13ForNewV5,wrong type";
        } else {
            // wifi fail log element
            DuerlinkMsgElement element = respMsg.getElementByTag((byte) 55);
            if (element != null && element.getValue() != null) {

                Logger.e(TAG, "收到wifi-fail-log:" + new String(element.getValue()));

                String wifiFailLog = new String(element.getValue());

                DuerlinkMsgElement element_response_id = respMsg.getElementByTag((byte) 51);
                if (element_response_id != null) {
                    mResponseIdFromDevice = element_response_id.getValue();
                    Logger.i(TAG, " configReceiveMsgType13ForNewV5 success");
                    if (mListener != null) {
                        // 2083 is only posted while a listener is set, but true is returned either
                        // way, so type 14 is still sent.
                        onSuccess(2083, wifiFailLog);
                    }
                    return true;
                }
            } else {
                errorTips = "FAIL_IN:configReceiveMsgType13ForNewV5,element == null";
            }
        }
        Logger.e(TAG, errorTips);
        return false;
    }

    /**
     * Reads the device's config status byte (tag 46), optional fail reason (tag 47) and response
     * id (tag 51). It reports 2072, passes status and reason to the listener, and uploads a
     * matching log event for statuses 101 to 110.
     */
    private boolean configReceiveMsgType7ForNewV5(DuerlinkMsg respMsg) {
        if (respMsg == null) {
            onFail(2071, "FAIL_IN_SPEAKER_STATUS_RECEIVE, reqMsg == null");
            Logger.i(TAG, "FAIL_IN_SPEAKER_STATUS_RECEIVE");
            return false;
        }

        if (respMsg.getMsgType() != DuerlinkMsg.MSG_TYPE_7_v5) {
            configSendMsgType100ForNewV5();
            onFail(2071, "FAIL_IN_SPEAKER_STATUS_RECEIVE, MSG_TYPE_7_v5");
            Logger.i(TAG, "FAIL_IN_SPEAKER_STATUS_RECEIVE");
            return false;
        }
        int cesReceiveType = 0;
        // config status element
        DuerlinkMsgElement element = respMsg.getElementByTag((byte) 46);
        if (element != null) {
            byte status = element.getValue()[0];

            // fail reason element
            DuerlinkMsgElement element_fail_reason = respMsg.getElementByTag((byte) 47);
            if (element_fail_reason != null) {
                // Without tag 47, mErrorReason keeps the value from an earlier message.
                mErrorReason = element_fail_reason.getValue()[0];
            }

            DuerlinkMsgElement element_response_id = respMsg.getElementByTag((byte) 51);
            if (element_response_id == null) {
                onFail(2071, "FAIL_IN_SPEAKER_STATUS_RECEIVE, ELEMENT_TYPE_RESPONSE_ID");
                Logger.i(TAG, "FAIL_IN_SPEAKER_STATUS_RECEIVE, ELEMENT_TYPE_RESPONSE_ID");
                return false;
            }

            mResponseIdFromDevice = element_response_id.getValue();
            Logger.i(TAG, " configReceiveMsgType7ForNewV5 success, errorCode : " + status + ", errorReason : " + mErrorReason);
            onSuccess(2072);

            if (mListener != null) {
                mListener.receiveSevenMessage(status, mErrorReason);
                // Each status from 101 to 110 maps to one CesUtil result constant; any other value
                // leaves cesReceiveType 0 and nothing is uploaded.
                switch (status) {
                    case 101:
                        cesReceiveType = CesUtil.CES_EVENT_RESULT_FOR_AP_CONNECT_SUCC;
                        break;
                    case 102:
                        cesReceiveType = CesUtil.CES_EVENT_RESULT_FOR_AP_CONNECT_FAIL;
                        break;
                    case 103:
                        cesReceiveType = CesUtil.CES_EVENT_RESULT_FOR_WEB_CONNECT_SUCC;
                        break;
                    case 104:
                        cesReceiveType = CesUtil.CES_EVENT_RESULT_FOR_WEB_CONNECT_FAIL;
                        break;
                    case 105:
                        cesReceiveType = CesUtil.CES_EVENT_RESULT_FOR_ACCESSTOKEN_GET_SUCC;
                        break;
                    case 106:
                        cesReceiveType = CesUtil.CES_EVENT_RESULT_FOR_ACCESSTOKEN_GET_FAIL;
                        break;
                    case 107:
                        cesReceiveType = CesUtil.CES_EVENT_RESULT_FOR_READ_ECC_PUB_KEY_FAIL;
                        break;
                    case 108:
                        cesReceiveType = CesUtil.CES_EVENT_RESULT_FOR_GEN_ECC_PUB_KEY_FAIL;
                        break;
                    case 109:
                        cesReceiveType = CesUtil.CES_EVENT_RESULT_FOR_GEN_RANDOM_NUM_FAIL;
                        break;
                    case 110:
                        cesReceiveType = CesUtil.CES_EVENT_RESULT_FOR_ENCRYT_RANDOM_NUM_FAIL;
                        break;
                    default:
                        break;
                }
                //收到大机上传日志
                if (cesReceiveType != 0) {
                    upLoadCesLog(cesReceiveType, createResult("" + mErrorReason));
                }

            }
            return true;
        } else {
            onFail(2071, "FAIL_IN_SPEAKER_STATUS_RECEIVE, ELEMENT_TYPE_RECEIVE_CONFIG_STATUS");
            Logger.i(TAG, "FAIL_IN_SPEAKER_STATUS_RECEIVE");
            return false;
        }
    }

    /**
     * Reports a failure on the caller's thread. The Message is only a carrier and is never sent.
     * Code 2033 (device BDUSS) continues to step 6. Other codes below 2053, the setup steps, call
     * stop. Example: 2021 stops the session, while 2057 only reports.
     */
    private void onFail(int what, String errorMessage) {

        Message result = mHandler.obtainMessage(what);

        mResult.errorMessage = errorMessage;
        result.obj = mResult;
        if (mListener != null) {
            //配网错误 添加错误发生时的hexString
            if (needUploadErrorHexMessage(result.what)) {
                // For the three read-failure codes the partial frame hex is appended, for example
                // "respMsg == null hex:0102…", or "hex:null" when nothing partial was pending.
                mResult.errorMessage = mResult.errorMessage + " hex:" + lastErrorHexMessage;
            }
            upLoadCesLog(result.what, mResult);
            mListener.onStateChange(result.what, mResult);
        }
        if (what == 2033) {
            Logger.e(TAG, "FAIL_IN_GET_DEVICE_BDUSS , go to next step...");
            configStateMachine(3);
            return;
        }
        if (what < 2053) {
            this.stop();
        }
    }

    /**
     * Posts a code with a message to mHandler, so the listener receives it later on the main
     * looper rather than on this thread.
     */
    private void onSuccess(int what, String errorMessage) {
        Logger.e(TAG, "onSuccess : " + what);
        Message result = mHandler.obtainMessage(what);
        mResult.errorMessage = errorMessage;
        result.obj = mResult;
        result.sendToTarget();
    }

    /**
     * Same as above with an empty message. Since mResult is shared, the message text seen by the
     * listener is whatever was last written when the handler runs.
     */
    private void onSuccess(int what) {
        Logger.e(TAG, "onSuccess : " + what);
        Message result = mHandler.obtainMessage(what);
        mResult.errorMessage = "";
        result.obj = mResult;
        result.sendToTarget();
    }

    /**
     * Sends connection events (2000, 2001, 2003, 2004) straight to the listener and uploads a log
     * with a copied result.
     */
    private void receiveBleConnectionResponse(int what, String errorMessage) {
        if (mListener != null) {
            mListener.receiveBleConnectionResponse(what, errorMessage);
            upLoadCesLog(what, createResult(errorMessage));
        }
    }

    // read version,device key,config info
    private DuerlinkMsg readDuerlinkMsg(boolean isStep, long timeout, int what) {
        // Reads one whole frame from the chosen pipe, blocking until it arrives. When timeout > 0
        // a delayed message with code what is armed first and removed on every return path, so it
        // only fires if the read is still blocked after the timeout.
        if (timeout > 0) {
            mHandler.removeMessages(what);
            Message result = mHandler.obtainMessage(what);
            result.obj = createResult("Fail in read timeout");
            mHandler.sendMessageDelayed(result, timeout);
        }

        PipedInputStream stream;
        // isStep selects the DipbChannel pipe used by the step receivers; otherwise the
        // status-channel pipe is read.
        if (isStep) {
            stream = inputBuffer;
        } else {
            stream = inputBufferForNewCharactristc;
        }
        // 256 bytes is only a starting size; buildDuerlinkMsg grows it for longer frames.
        byte[] buffer = new byte[256];
        DuerlinkMsgHeader header;
        DuerlinkMsg duerlinkMsg;

        try {
            header = buildDuerlinkHeader(buffer, stream);

            // A declared total below 8 cannot hold even the header, so it is treated like a failed
            // read.
            if (header == null || header.getTotalLength() < 8) {
                if (timeout > 0) {
                    mHandler.removeMessages(what);
                }
                return null;
            } else {
                Logger.e(TAG, "读取消息 header读取成功,type:" + header.getType() + ":length:" + header.getTotalLength());
            }

            duerlinkMsg = buildDuerlinkMsg(buffer, header, stream);
            if (timeout > 0) {
                mHandler.removeMessages(what);
            }
            return duerlinkMsg;
        } catch (Exception e) {
            Logger.e(TAG, "读取消息 error:" + what);
            if (timeout > 0) {
                mHandler.removeMessages(what);
            }
            return null;
        }
    }

    /**
     * Step 6 reply under the 2043 watchdog. It must be type 6, and tag 45's first byte equal to 1
     * means failure. On success it clears the BLE step flag and reports 2042. The final event 3 at
     * state 12 matches no branch, so the machine rests there.
     */
    private boolean configReceiveOnStep6V5() {
        respMsg = readDuerlinkMsg(true, READ_TIMEOUT_MILLIS, 2043);

        if (respMsg == null) {
            onFail(2043, "FAIL_IN_CONFIG_INFO_RECEIVE, respMsg == null");
            Logger.i(TAG, " FAIL_IN_CONFIG_INFO_RECEIVE");
            return false;
        }

        if (respMsg.getMsgType() != DuerlinkMsg.MSG_TYPE_6_v5) {
            onFail(2043, "FAIL_IN_CONFIG_INFO_RECEIVE, MSG_TYPE_6_v5" + ConverterUtils.bytesToHexString(respMsg.toBytes()));
            Logger.i(TAG, " FAIL_IN_CONFIG_INFO_RECEIVE");
            return false;
        }

        element = respMsg.getElementByTag((byte) 45);
        if (element == null || element.getValue()[0] == 1) {
            onFail(2043, "FAIL_IN_CONFIG_INFO_RECEIVE：" + ConverterUtils.bytesToHexString(respMsg.toBytes()));
            Logger.i(TAG, " FAIL_IN_CONFIG_INFO_RECEIVE");
            return false;
        }

        Logger.i(TAG, " configReceiveOnStep6V5 success");

        if (mLinkLayer instanceof BleLinkLayer) {
            ((BleLinkLayer) mLinkLayer).setFlagOnConfigStep1to6(false);
        }

        onSuccess(2042);
        configStateMachine(3);
        return true;
    }


    // events: 0 start, 3 next step, 4 write success, 5 read failure, 6 write failure
    private void configStateMachine(int eventId) {
        // Advances the setup steps by state and event. Event 0 starts; event 3 (an HTTP or read
        // step finished) and event 4 (a link write completed) move to the next step; event 6
        // reports the write failure of the step in progress. Trace: 0 → state 1 send, 4 → 2 read,
        // 3 → 3 HTTP, 4 → 5 send, 4 → 6 read, 3 → 8 bind, 3 → 10, 3 → 1001, 3 → 11 send, 4 → 12
        // read.
        switch (eventId) {
            case 0:
                Logger.i(TAG, "start configSendOnStep1");
                mConfigState = 1;
                configSendOnStep1();
                break;
            // Event 3 comes from completed HTTP calls and successful reads; states not listed,
            // such as 12, ignore it.
            case 3:
                if (mConfigState == 2) {
                    Logger.i(TAG, "start configSendOnStep2V5");
                    mConfigState = 3;
                    configSendOnStep2V5();
                } else if (mConfigState == 6) {
                    Logger.i(TAG, "start configSendOnStep4V5");
                    mConfigState = 8;
                    configSendOnStep4V5();
                } else if (mConfigState == 8) {
                    Logger.i(TAG, "start configSendOnStep5V5");
                    mConfigState = 10;
                    configSendOnStep5V5();
                } else if (mConfigState == 10) {
                    Logger.i(TAG, "start configSendOnStep5-1 V5");
                    mConfigState = 1001;
                    configSendOnStep5SubStep1();
                } else if (mConfigState == 1001) {
                    Logger.i(TAG, "start configSendOnStep6V5");
                    mConfigState = 11;
                    configSendOnStep6V5();
                }
                break;
            // Event 4 is a write completion from the link layer; it is matched by state alone, not
            // by channel.
            case 4:
                if (mConfigState == 1) {
                    mConfigState = 2;
                    Logger.i(TAG, "start configReceiveOnStep1");
                    configReceiveOnStep1();
                } else if (mConfigState == 3) {
                    Logger.i(TAG, "start configSendOnStep3V5");
                    mConfigState = 5;
                    configSendOnStep3V5();
                } else if (mConfigState == 5) {
                    Logger.i(TAG, "start configReceiveOnStep3V5");
                    mConfigState = 6;
                    configReceiveOnStep3V5();
                } else if (mConfigState == 11) {
                    Logger.i(TAG, "start configReceiveOnStep6V5");
                    mConfigState = 12;
                    configReceiveOnStep6V5();
                }
                break;
            // Read failures are only logged; a step stuck waiting for data is ended by its read
            // watchdog instead.
            case 5:
                Logger.i(TAG, "ILinkLayer.READ_FAILURE");
                break;
            // A failed write is reported with the send-failure code of the step that wrote: 2011
            // for step 1, 2024 for step 3, 2041 for step 6.
            case 6:
                if (mConfigState == 1) {
                    onFail(2011, "ILinkLayer.WRITE_FAILURE");
                } else if (mConfigState == 5) {
                    onFail(2024, "ILinkLayer.WRITE_FAILURE");
                } else if (mConfigState == 11) {
                    onFail(2041, "ILinkLayer.WRITE_FAILURE");
                }
                break;
            default:
                Logger.i(TAG, "unexpected event:" + eventId);
                break;
        }
    }

    /**
     * Step 5-1 gets the BDUSS the device will use. Anonymous mode fetches an anonymous token,
     * devices that support it get a device BDUSS, and otherwise the machine moves straight to step
     * 6.
     */
    private void configSendOnStep5SubStep1() {
        if (mIsAnonymousLogin) {
            getAnonymousLoginBduss();
        } else if (mIsSupportBduss) {
            getDeviceBdussFetchStoken();
        } else {  //这里需要直接进入下一step
            Logger.i(TAG, "configSendOnStep5SubStep1 success");
            configStateMachine(3);
        }
    }

    /**
     * Queues an event on the config handler thread, or drops it with a log once that thread has
     * quit after stop.
     */
    private void sendTriggerToConfigHandler(int eventId, String objId) {
        if (configHandlerThread.isAlive()) {
            Message message = configHandler.obtainMessage(eventId);
            message.obj = objId;
            message.sendToTarget();
        } else {
            Logger.i(TAG, "Could not send trigger, configHandlerThread has quit!");
        }
    }

    /**
     * Strips one pair of surrounding double quotes, the form in which Android stores ASCII SSIDs
     * and passwords. For example "\"Home\"" becomes "Home". A two-character "\"\"" is returned
     * unchanged, and null or empty gives "".
     */
    private String deleteQuotation(String source) {
        if (TextUtils.isEmpty(source)) {
            return "";
        }
        if (source.length() > 2 && source.charAt(0) == '"' && source.charAt(source.length() - 1) == '"') {
            return source.substring(1, source.length() - 1);
        }
        return source;
    }

    /**
     * Stores the device BDUSS under the Dumi id + client id + device id key and stamps the shared
     * update time. Without a context or any of the three ids nothing is stored.
     */
    private void setCachedDeviceBduss(String deviceBduss) {
        Logger.i(TAG, "setCachedDeviceBduss");
        if (mContext == null || TextUtils.isEmpty(mDumiId) || TextUtils.isEmpty(mResult.clientId) || TextUtils.isEmpty(mResult.deviceId)) {
            return;
        }
        String key = mDumiId + mResult.clientId + mResult.deviceId;
        Logger.i(TAG, "setCachedDeviceBduss spkey:" + key);
        SharedPreferencesUtil.put(mContext, key, deviceBduss);
        SharedPreferencesUtil.put(mContext, SP_KEY_DEVICE_BDUSS_UPDATE_TIME, Long.valueOf(System.currentTimeMillis()));
    }

    /**
     * Builds a fresh Result with the current device fields and the given message, so later changes
     * to mResult do not alter it.
     */
    private IConfig.Result createResult(String errorMessage) {
        IConfig.Result result = new IConfig.Result();
        result.deviceId = mResult.deviceId;
        result.deviceName = mResult.deviceName;
        result.clientId = mResult.clientId;
        result.version = mResult.version;
        result.errorMessage = errorMessage;
        return result;
    }

    /**
     * Uploads a log event through CesUtil with the result's message and device identifiers.
     */
    private void upLoadCesLog(int cesReceiveType, Result result) {
        CesUtil.uploadCesLog(cesReceiveType, result.errorMessage, result.deviceName, result.deviceId, result.clientId);
    }

    /**
     * Main-looper handler. Codes 1 to 4 are internal watchdogs and retries. All other codes are
     * results from onSuccess or read watchdogs and are forwarded to the listener unless stop has
     * already set mCloseStream.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The Wi-Fi list watchdog fired first, so the request is released and a late reply
                // will be ignored.
                case MSG_TIME_OUT:
                    gettingWifiList = false;
                    flagGetWifiTimeout = true;
                    if (mListener != null) {
                        mListener.onWifiList(2057, "request is time out", null);
                    }
                    break;
                // The three retry cases share one pattern: with budget left, decrement and repeat
                // the request; at zero, report the step's failure code, which for 2021 and 2031
                // stops the session.
                case MSG_BIND_SUCCESS_TO_GET_DEVICE_KEY_FAIL:
                    if (getDeviceKeyRetryTimes < 1) {
                        onFail(2021, "http request retry error");
                        break;
                    }
                    getDeviceKeyRetryTimes--;
                    Logger.e(TAG, "retry get device key, retry times : " + getDeviceKeyRetryTimes);
                    configSendOnStep2V5();
                    break;
                case MSG_BIND_TIME_OUT:
                    if (bindSuccessRetryTimes < 1) {
                        onFail(2031, "http request timeout");
                        break;
                    }
                    bindSuccessRetryTimes--;
                    Logger.d(TAG, "retry bind success, retry times : " + bindSuccessRetryTimes);
                    configSendOnStep4V5();
                    break;
                case MSG_GET_DEVICE_BDUSS_TIME_OUT:
                    if (getDeviceBdussRetryTimes < 1) {
                        onFail(2033, "http request timeout");
                        break;
                    }
                    getDeviceBdussRetryTimes--;
                    Logger.d(TAG, "retry get device bduss success, retry times : " + getDeviceBdussRetryTimes);
                    getDeviceBduss();
                    break;
                // Codes arriving here carry a Result in obj; a read watchdog supplies its own copy
                // from createResult.
                default:
                    if (mListener != null && !mCloseStream) {
                        IConfig.Result result = (IConfig.Result) (msg.obj);
                        //配网错误 添加错误发生时的hexString
                        if (needUploadErrorHexMessage(msg.what) && result != null) {
                            result.errorMessage = result.errorMessage + " hex:" + lastErrorHexMessage;
                        }
                        if (result != null) {
                            upLoadCesLog(msg.what, result);
                        }
                        mListener.onStateChange(msg.what, result);
                    } else {
                        Logger.e(TAG, "调用stop后 mHandler已被移除 防止重复上报");
                    }
                    break;
            }
        }
    };


    // read events: 3 success, 5 failure; write events: 4 success, 6 failure
    private ILinkLayer.ConfigListener mConfigListener = new ILinkLayer.ConfigListener() {
        // Receives link-layer reads. Event 3 with data pushes the bytes into the pipe for its
        // channel, and event 5 forwards a read failure to the state machine. Writing to a pipe
        // before it is connected throws IOException, which is only logged.
        @Override
        public void onRead(ILinkLayer.Channel channel, int event, byte[] characteristicValue) {
            switch (event) {
                case 3:
                    try {
                        if (characteristicValue != null) {
                            if (channel == ILinkLayer.Channel.DipbChannel) {
                                outputBuffer.write(characteristicValue);
                            } else {
                                outputBufferForNewCharactristc.write(characteristicValue);
                            }
                            Logger.i(TAG, "READ_SUCCESS ：" + ConverterUtils.bytesToHexString(characteristicValue));
                        } else {
                            Logger.e(TAG, "outputBuffer : null");
                        }
                    } catch (IOException e) {
                        Logger.e(TAG, channel == ILinkLayer.Channel.DipbChannel ? "dipb read exception : " + e.getMessage() : "status read exception : " + e.getMessage());
                        e.printStackTrace();
                    }
                    break;
                case 5:
                    Logger.e(TAG, "A read operation completed failed");
                    mConnectState = 5;
                    sendTriggerToConfigHandler(5, "");
                    break;
                default:
                    Logger.e(TAG, "illegal status!");
                    break;
            }
        }

        @Override
        public void onWrite(int event) {

            switch (event) {
                // Write completions 4 and 6 become state-machine events on the config handler
                // thread.
                case 4:
                case 6:
                    mConnectState = event;
                    sendTriggerToConfigHandler(event, "");
                    break;
                default:
                    Logger.i(TAG, "illegal status!");
                    break;
            }
        }
    };

    /**
     * Prepares a session and starts connecting. It registers the link callbacks, creates the
     * pipes, handler thread and OkHttp client, and starts the connect thread. A null listener
     * makes it return before anything is set up.
     */
    @Override
    public void bleConnect(String logId, IConfig.Listener configListener) {

        if (configListener == null) {
            return;
        }
        mListener = configListener;
        mLinkLayer.config(mConfigListener);
        mLogId = logId;

        mCloseStream = false;
        initPipe();
        initConfigHandlerThread();

        // Timeouts are 10 s connect and write and 20 s read, with retry on connection failure. The
        // interceptor rewrites every request URL through the common Config.url before it is sent.
        okHttpClient = new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .connectTimeout(10L, TimeUnit.SECONDS)
                .writeTimeout(10L, TimeUnit.SECONDS)
                .readTimeout(20L, TimeUnit.SECONDS)
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .url(com.baidu.dueros.common.Config.url(chain.request().url().toString())).build()))
                .build();

        dipbConfigThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // last connection too fast ,wait...
                    long currenttime = System.currentTimeMillis();
                    // Example: if the previous stop was 1,200 ms ago, the thread sleeps 3,000 −
                    // 1,200 = 1,800 ms before connecting.
                    if (currenttime - WifiUtils.LAST_STOP_TIME < RETRY_TIME_COLLEPSE) {
                        Logger.e(TAG, "connect too fast ,wait to " + RETRY_TIME_COLLEPSE + "...");
                        Thread.sleep(RETRY_TIME_COLLEPSE - (currenttime - WifiUtils.LAST_STOP_TIME));
                    }

                    Logger.i(TAG, "do connect...");
                    mLinkLayer.connect(new ILinkLayer.ConnectListener() {
                        @Override
                        public void onConnectionStateChange(int status, String deviceName, String errorText) {

                            if (!TextUtils.isEmpty(deviceName)) {
                                mResult.deviceName = deviceName;
                            }
                            switch (status) {
                                // State 0 means connected. The pipes are joined and the status
                                // reader started before 2000 is reported, so no status bytes are
                                // lost.
                                case 0:
                                    Logger.i(TAG, "connect!");
                                    try {
                                        Config.this.outputBuffer.connect(inputBuffer);
                                        Config.this.outputBufferForNewCharactristc.connect(inputBufferForNewCharactristc);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    initStatusThread();
                                    mConnectState = 0;
                                    receiveBleConnectionResponse(2000, errorText);
                                    break;
                                // State 2, a failed connection, reports 2001 and tears the session
                                // down.
                                case 2:
                                    Logger.e(TAG, "connect failed!");
                                    mConnectState = 2;
                                    receiveBleConnectionResponse(2001, errorText);
                                    Config.this.stop();
                                    break;
                                // States 1 and 9 both report 2004; only state 1 adds the current
                                // config state to the message.
                                case 1:
                                    mConnectState = 1;
                                    receiveBleConnectionResponse(2004,
                                            errorText + ",当前配网状态：" + mConfigState);
                                    break;
                                case 9:
                                    mConnectState = 1;
                                    receiveBleConnectionResponse(2004, errorText);
                                    break;
                                default:
                                    Logger.i(TAG, "illegal mConfigState!");
                                    break;
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dipbConfigThread.start();

        // The key pair is made after the connect thread starts; step 1, which needs eccAppPubkey,
        // only runs after startConfig.
        ecc = Ecc.generateKeys();
        eccAppPubkey = ecc.publicKey;
    }

    /**
     * Asks the device for its Wi-Fi list. A second call while one is pending fails at once with
     * 2055. The answer comes via configReceiveMsgType10ForNewV5 or the 10 s watchdog.
     */
    @Override
    public void getAvailableWIFI() {

        if (gettingWifiList) {
            onFail(2055, "正在拉取wifil列表...");
            Logger.e(TAG, "正在拉取wifil列表...");
            return;
        }
        gettingWifiList = true;
        flagGetWifiTimeout = false;
        configSendMsgType9ForNewV5();
        // The watchdog is armed after the send, replacing any earlier one.
        mHandler.removeMessages(MSG_TIME_OUT);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_TIME_OUT), GET_WIFI_LIST_TIMEOUT);
    }

    /**
     * Sends the OAuth response body to the device as a type-11 message.
     */
    @Override
    public void sendOauthResponse(String responseBody) {
        configSendMsgType11ForNewV5(responseBody);
    }

    /**
     * Overrides the appid used in the device-BDUSS signature and form.
     */
    public void setDeviceBdussAppId(String appId) {
        APP_ID = appId;
    }

    public void setDeviceBdussSignKey(String signKey) {
        SIGN_KEY = signKey;
    }

    public void setDeviceBdussTplName(String tplName) {
        TPL_NAME = tplName;
    }

    /**
     * Starts provisioning with the given network and user BDUSS. It is ignored without a
     * configuration, after a failed connection, or before the link reported a device name. The CES
     * start event is uploaded even when the call is ignored.
     */
    @Override
    public void startConfig(WifiConfiguration configuration, String bduss, int version) {

        upLoadCesLog(CesUtil.CES_EVENT_START_CONFIG, mResult);

        if (configuration == null) {
            Logger.d(TAG, "can not config , configuration is null");
            return;
        }

        if (mConnectState == 2) {
            Logger.d(TAG, "can not config , state is : " + mConnectState);
            return;
        }

        if (TextUtils.isEmpty(mResult.deviceName)) {
            Logger.d(TAG, "can not config , deviceName is empty ");
            return;
        }

        mConnectState = 0;

        mConfiguration = configuration;
        mBduss = bduss;
        // The Dumi id is fetched in parallel and may arrive after the device-BDUSS cache is
        // consulted; it is then simply skipped.
        getDumiId();
        mConfigVersion = (byte) version;
        // Resetting the counter, the state and the retry budgets makes a repeated startConfig
        // begin from step 1 with full retries.
        mResponseIdFromApp = 0;
        mConfigState = 0;

        //reset retry times
        getDeviceKeyRetryTimes = 3;
        bindSuccessRetryTimes = 3;
        getDeviceBdussRetryTimes = 3;
        reSendStep1Data = false;
        mDeviceIdIsNull = false;
        Logger.d(TAG, "startConfig , configVersion is : " + mConfigVersion);
        sendTriggerToConfigHandler(0, mResult.deviceName);
    }

    /**
     * Ends the session. It reports 2003 first if the link is still connected, then tears down
     * state and disconnects. onFail calls this for every setup failure below 2053.
     */
    @Override
    public void stop() {
        Logger.e(TAG, "Config.stop() ");
        if (mListener != null && mLinkLayer.isConnected()) {
            receiveBleConnectionResponse(2003,
                    "Config.stop,当前配网状态：" + mConfigState);
        }
        onDestroy();
        try {
            mLinkLayer.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Must be called before bleConnect, which uses the link layer immediately.
     */
    @Override
    public void setLinkLayer(ILinkLayer linkLayer) {
        mLinkLayer = linkLayer;
    }

    /**
     * Switches steps 2, 4 and 5-1 to their anonymous-login variants and sets the URL used to
     * obtain the anonymous token.
     */
    public void enableAnonymousLogin(String url) {
        // 支持匿名登录
        mIsAnonymousLogin = true;
        URL_GET_ANONYMOUS_LOGIN_BDUSS = url;
    }

}
