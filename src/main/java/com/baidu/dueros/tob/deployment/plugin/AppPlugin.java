/*
 * Bridges a Flutter method channel to native Android work: web and QR account login, OAuth token
 * exchange, push binding, BLE device scanning, and a BLE Wi-Fi provisioning session held in
 * mConfig. setupMethodChannel routes each Dart call by method name to a private handler, which
 * answers through its Result either at once or later from an SDK or listener callback. Replies for
 * connecting and Wi-Fi listing are parked in connectResult and availableWifiResult until
 * mConfigListener answers them. Other listener events and scan results are pushed back to Dart
 * through invokeMethod, posted to the main thread. bleConnect must run before startConfig,
 * getAvailableWIFI and sendOauthResponse so that they act on a live session.
 */
package com.baidu.dueros.tob.deployment.plugin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.baidu.android.pushservice.PushManager;
import com.baidu.dueros.tob.core.LogUtils;
import com.baidu.dueros.tob.deployment.MainActivity;
import com.baidu.dueros.tob.deployment.ui.web.WebActivity;
import com.baidu.dueros.tob.deployment.utils.AppManager;
import com.baidu.dueros.tob.deployment.utils.AppUtils;
import com.baidu.dueros.tob.deployment.utils.BleScanManager;
import com.baidu.dueros.tob.deployment.utils.CookieManager;
import com.baidu.dueros.tob.deployment.utils.DoubleListUtilsKt;
import com.baidu.dueros.tob.deployment.utils.IOnScanResultListener;
import com.baidu.dueros.wifi.BleLinkLayer;
import com.baidu.dueros.wifi.Config;
import com.baidu.dueros.wifi.IConfig;
import com.baidu.dueros.wifi.bean.DeviceWifiListVO;
import com.baidu.sapi2.PassportSDK;
import com.baidu.sapi2.SapiAccount;
import com.baidu.sapi2.SapiAccountManager;
import com.baidu.sapi2.SapiWebView;
import com.baidu.sapi2.callback.AccountCenterCallback;
import com.baidu.sapi2.callback.QrLoginStatusCheckCallback;
import com.baidu.sapi2.callback.SapiCallback;
import com.baidu.sapi2.dto.AccountCenterDTO;
import com.baidu.sapi2.dto.GetQrCodeImageDTO;
import com.baidu.sapi2.dto.QrLoginStstusCheckDTO;
import com.baidu.sapi2.dto.WebLoginDTO;
import com.baidu.sapi2.result.AccountCenterResult;
import com.baidu.sapi2.result.GetQrCodeImageResult;
import com.baidu.sapi2.result.OAuthResult;
import com.baidu.sapi2.result.QrLoginStatusCheckResult;
import com.baidu.sapi2.shell.listener.WebAuthListener;
import com.baidu.sapi2.shell.result.WebAuthResult;
import com.zhy.http.okhttp.utils.L;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.Result;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Built with the hosting MainActivity, which supplies the context, the launch intent and the
 * screens it opens; Flutter creates and removes the channel through the two FlutterPlugin
 * callbacks at the end.
 */
public class AppPlugin implements FlutterPlugin {

    /**
     * The Dart side must open a MethodChannel with exactly this name, or its calls never reach
     * setupMethodChannel's handler.
     */
    private static final String LOGIN_CHANNEL = "com.baidu.dueros/tob";
    /**
     * Bound to the main looper so listener, scan and push callbacks can be moved onto the main
     * thread before they touch the channel or a pending Result.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private MethodChannel channel;

    /**
     * Pending reply for the latest getAvailableWIFI call, taken once by onWifiList and then
     * nulled; a second request before a list arrives overwrites the first.
     */
    private Result availableWifiResult;
    /**
     * Pending reply for bleConnect, answered by receiveBleConnectionResponse with true on 2000 or
     * false on 2001, then cleared.
     */
    private Result connectResult;

    private static final String DUEROS_BLE_SERVICE_UUID ="00001111-0000-1000-8000-00805f9b34fb";

    private final MainActivity activity;
    /**
     * Current provisioning session: null before bleConnect and after stopConfig or a 2001
     * response, and stopped then replaced by each new bleConnect.
     */
    private Config mConfig;
    /**
     * Last Wi-Fi profile built by startConfig from the Dart ssid and password.
     */
    private WifiConfiguration wifiConfiguration;
    /**
     * Forwards each batch of scan results to Dart as onScanedDevices, wrapped under "data" by
     * invokeMethod.
     */
    private IOnScanResultListener onScanResultListener = scanResults -> handler.post(() -> {
        LogUtils.i("BLE onScanResults:scanResults is:" + scanResults);
        invokeMethod("onScanedDevices", scanResults);
    });
    /**
     * Receives every event from the session created in bleConnect and turns it into either a reply
     * to a parked Result or a call into Dart.
     */
    private IConfig.Listener mConfigListener = new IConfig.Listener() {
        @Override
        public void receiveSevenMessage(byte result, byte errorReason) {
            // Both bytes are sent as decimal strings of signed values, so a byte 0xFF arrives in
            // Dart as "-1", not "255".
            LogUtils.d("receiveSevenMessage result: " + result + ", errorReason : " + errorReason);
            handler.post(() -> {
                Map<String, String> sevenMessage = new HashMap<>();
                sevenMessage.put("sevenTypeCode", String.valueOf(result));
                sevenMessage.put("sevenTypeErrorReason", String.valueOf(errorReason));
                AppPlugin.this.invokeMethod("receiveSevenMsgTypeCallback", sevenMessage);
            });
        }

        @Override
        public void receiveUnknownMessage() {
            L.d("receiveUnknownMessage ");
        }

        @Override
        public void onWifiList(int code, String message, DeviceWifiListVO deviceWifiList) {
            LogUtils.d("onWifiList status:" + code + "message" + message);
            if (deviceWifiList != null) {
                LogUtils.d("onWifiList status:" + code + "connectedWifiList:" + deviceWifiList.getConnectedWifiList());
                LogUtils.d("onWifiList status:" + code + "openWifiSet:" + deviceWifiList.getOpenWifiSet());
                LogUtils.d("onWifiList status:" + code + "wifiSet:" + deviceWifiList.getWifiSet());
                // Both sets are copied into ArrayLists because Flutter's standard message codec
                // encodes lists and maps but not sets.
                Map<String, Object> map = new HashMap<>();
                map.put("wifiSet", new ArrayList<>(deviceWifiList.getWifiSet()));
                map.put("openWifiSet", new ArrayList<>(deviceWifiList.getOpenWifiSet()));
                // Taken and cleared on the main thread, where getAvailableWIFI stores it and the
                // channel wants its reply, so a later list cannot reply to the same call twice.
                handler.post(() -> {
                    if (availableWifiResult == null) {
                        return;
                    }
                    Result reply = availableWifiResult;
                    availableWifiResult = null;
                    reply.success(map);
                });
            } else {
                // With no list the pending caller still gets an empty map, so its Dart future
                // completes instead of hanging.
                if (availableWifiResult == null) {
                    return;
                }
                Result reply = availableWifiResult;
                availableWifiResult = null;
                handler.post(() -> reply.success(new HashMap<>()));
            }
        }

        @Override
        public void receiveBleConnectionResponse(int code, String message) {
            LogUtils.d("receiveBleConnectionResponse result: " + code + ",message:" + message);
            // 2000 answers the pending connect with true. 2001 drops the config and answers false.
            // Any other code leaves the call pending. Posted to the main thread before replying.
            handler.post(() -> {
                if (code == 2000) {
                    if (connectResult == null) {
                        return;
                    }
                    connectResult.success(true);
                    connectResult = null;
                } else if (code == 2001) {
                    // The session is stopped and dropped on 2001 even when no connect call is
                    // waiting.
                    if (mConfig != null) {
                        mConfig.stop();
                        mConfig = null;
                    }
                    if (connectResult == null) {
                        return;
                    }
                    connectResult.success(false);
                    connectResult = null;
                }
            });
        }

        @Override
        public void onStateChange(int state, IConfig.Result result) {
            LogUtils.d("onStateChange state:" + state + "errorMessage:" + result.errorMessage);
            handler.post(() -> {
                Map<String, Object> config = new HashMap<>();
                config.put("status", state);
                config.put("clientId", result.clientId);
                config.put("deviceId", result.deviceId);
                config.put("deviceName", result.deviceName);
                config.put("errorMessage", result.errorMessage);
                AppPlugin.this.invokeMethod("bleConfigCallback", config);

            });
        }
    };

    public AppPlugin(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Exchanges a bduss for OAuth tokens through the account service, passing the clientId
     * argument as the second credential. An empty or missing bduss fails at once with code -1 and
     * never reaches the SDK. On success the reply map carries the six token fields; on failure the
     * SDK result code becomes the error code.
     */
    private void authDevice(MethodCall call, @NonNull Result result) {
        String sign = call.argument("clientId");
        String bduss = call.argument("bduss");
        if (TextUtils.isEmpty(bduss)) {
            result.error("-1", "bduss为空", null);
            return;
        }
        SapiAccountManager.getInstance().getAccountService().oauth(new SapiCallback<OAuthResult>() {
            @Override
            public void onFailure(final OAuthResult oAuthResult) {
                result.error(oAuthResult.getResultCode() + "", "失败", null);
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(final OAuthResult oAuthResult) {
                LogUtils.i("oauth onSuccess");
                Map<String, Object> map = new HashMap<>();
                map.put("accessToken", oAuthResult.accessToken);
                map.put("refreshToken", oAuthResult.refreshToken);
                map.put("sessionSecret", oAuthResult.sessionSecret);
                map.put("sessionKey", oAuthResult.sessionKey);
                map.put("scope", oAuthResult.scope);
                map.put("expiresIn", oAuthResult.expiresIn);
                result.success(map);
            }
        }, bduss, sign);
    }

    /**
     * Answers false at once for an empty address or one getRemoteDevice rejects, which on Android
     * throws IllegalArgumentException for a malformed MAC and is caught here. Otherwise the reply
     * is deferred: the Result is parked in connectResult and answered later by the listener.
     */
    private void bleConnect(MethodCall call, @NonNull Result result) {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        String address = call.argument("address");
        if (TextUtils.isEmpty(address)) {
            result.success(false);
            return;
        }
        BluetoothDevice device = null;
        try {
            device = btAdapter.getRemoteDevice(address);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (device == null) {
            result.success(false);
            return;
        }
        // Each call stops any earlier config, and its BLE link, before replacing it.
        if (mConfig != null) {
            mConfig.stop();
        }
        // The session and its link layer hold the application context rather than the activity.
        mConfig = new Config(activity.getApplicationContext());
        BleLinkLayer bleLinkLayer = new BleLinkLayer(activity.getApplicationContext(), device);
        mConfig.setLinkLayer(bleLinkLayer);
        try {
            mConfig.bleConnect("111", mConfigListener);
            // Parked only after bleConnect returns without throwing, so a start that throws is
            // answered false below and never left pending.
            connectResult = result;
        } catch (Exception e) {
            result.success(false);
            e.printStackTrace();
        }
    }

    /**
     * Replies only after AppManager.INSTANCE.init() returns, so Dart can await it before relying
     * on what it sets up.
     */
    private void confirmPrivacyPermissions(MethodCall call, @NonNull Result result) {
        AppManager.INSTANCE.init();
        result.success(null);
    }

    /**
     * Wraps SSID and password in double quotes, the form WifiConfiguration uses for text values;
     * an ssid of Home is stored as "Home" with the quotes. An empty or null password yields an
     * open network with KeyMgmt.NONE; otherwise WPA-PSK with TKIP and CCMP allowed for both
     * pairwise and group ciphers.
     */
    private WifiConfiguration createWifiConfiguration(String ssid, String password) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        if (TextUtils.isEmpty(password)) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.preSharedKey = "\"" + password + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        }
        return config;
    }

    private void doubleList(MethodCall call, Result result) {
        // type 0 opens the user page; any other value opens the third page.
        int type = call.argument("type");
        if (type == 0) {
            DoubleListUtilsKt.gotoDoubleListUserPage(activity);
        } else {
            DoubleListUtilsKt.gotoDoubleListThirdPage(activity);
        }
        result.success(null);
    }

    /**
     * Asks the session for its Wi-Fi list and leaves the reply to onWifiList; the Result is stored
     * whether or not a session exists.
     */
    private void getAvailableWIFI(MethodCall call, @NonNull Result result) {
        if (mConfig != null) {
            mConfig.getAvailableWIFI();
        }
        availableWifiResult = result;
    }

    private void getHomeExtra(MethodCall call, @NonNull Result result) {
        Map<String, String> map = new HashMap<>();
        // homeTab is null when the launching intent carries no home_tab extra.
        map.put("homeTab", activity.getIntent().getStringExtra("home_tab"));
        result.success(map);
    }

    /**
     * Logs out and stops any running QR status check first, so each new code starts with no
     * session and no stale poll. The reply carries contentUrl and channelId; Dart passes that
     * channelId to getQrLoginStatus.
     */
    private void getQrCodeImage(MethodCall call, @NonNull Result result) {
        SapiAccountManager.getInstance().logout();
        SapiAccountManager.getInstance().getAccountService().stopQrLoginStatusCheck();
        GetQrCodeImageDTO dto = new GetQrCodeImageDTO();
        dto.needQrCodeContent = true;
        SapiAccountManager.getInstance().getAccountService().getQrCodeImage(new SapiCallback<GetQrCodeImageResult>() {
            @Override
            public void onFailure(final GetQrCodeImageResult getQrCodeImageResult) {
                result.error(getQrCodeImageResult.getResultCode() + "", getQrCodeImageResult.getResultMsg(), null);
                LogUtils.i("getQRCodeContent onFailure" + getQrCodeImageResult.toString());
            }

            @Override
            public void onFinish() {
                LogUtils.i("getQRCodeContent onFinish");
            }

            @Override
            public void onStart() {
                LogUtils.i("getQRCodeContent onStart");
            }

            @Override
            public void onSuccess(final GetQrCodeImageResult getQrCodeImageResult) {
                LogUtils.i("getQRCodeContent onSuccess" + getQrCodeImageResult.toString());
                Map<String, Object> map = new HashMap<>();
                map.put("contentUrl", getQrCodeImageResult.contentUrl);
                map.put("channelId", getQrCodeImageResult.channelId);
                result.success(map);
            }
        }, dto);
    }

    /**
     * Waits for the QR login tied to channelId. Success replies with the bduss of the session the
     * SDK now holds; failure uses the check status as error code; no answer within the timer
     * yields error -1.
     */
    private void getQrLoginStatus(MethodCall call, @NonNull Result result) {
        String channelId = call.argument("channelId");
        QrLoginStstusCheckDTO dto = new QrLoginStstusCheckDTO();
        dto.channelId = channelId;
        // Shared slot so that only the first of timeout, success or failure answers the call.
        final Result[] localResult = {result};
        // 31 * 1000 = 31000 ms. The timer is not cancelled when the check ends first; by then the
        // slot is null and it does nothing.
        handler.postDelayed(() -> {
            if (localResult[0] != null) {
                localResult[0].error("-1", "连接超时", null);
                localResult[0] = null;
            }
        }, 31 * 1000);

        SapiAccountManager.getInstance().getAccountService().qrLoginStatusCheck(new QrLoginStatusCheckCallback() {
            @Override
            public void onFailure(QrLoginStatusCheckResult qrLoginStatusCheckResult) {
                if (localResult[0] != null) {
                    localResult[0].error(qrLoginStatusCheckResult.status + "", qrLoginStatusCheckResult.getResultMsg(), null);
                    localResult[0] = null;
                }
                LogUtils.v("qrLoginStatusCheck onFailure:" + qrLoginStatusCheckResult.getResultMsg());
            }

            @Override
            public void onFinish() {
                LogUtils.v("qrLoginStatusCheck onFinish");
            }

            @Override
            public void onScanQrCodeDone(QrLoginStatusCheckResult qrLoginStatusCheckResult) {
                LogUtils.v("qrLoginStatusCheck onScanQrCodeDone");
            }

            @Override
            public void onStart() {
                LogUtils.v("qrLoginStatusCheck onStart");
            }

            @Override
            public void onSuccess(QrLoginStatusCheckResult qrLoginStatusCheckResult) {
                if (localResult[0] != null) {
                    localResult[0].success(SapiAccountManager.getInstance().getSession().bduss);
                    localResult[0] = null;
                }
                LogUtils.v("qrLoginStatusCheck onScanQrCodeDone");
            }
        }, dto);
    }

    /**
     * Sends data wrapped as {"data": data} and asks for no reply. After onDetached the channel is
     * null, and the catch swallows the resulting exception along with any codec error.
     */
    private void invokeMethod(String action, Object data) {
        Map<String, Object> params = new HashMap<>();
        params.put("data", data);
        try {
            channel.invokeMethod(action, params, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the web login. beforeSuccess uploads the bduss to push with bind type 1 and fills map
     * with the account fields; onSuccess replies with map only when the code is 0 and
     * beforeSuccess has filled it, otherwise with an error carrying the code and message.
     */
    private void login(MethodCall call, @NonNull Result result) {
        Map<String, Object> map = new HashMap<>();
        PassportSDK passportSDK = PassportSDK.getInstance();
        WebLoginDTO dto = new WebLoginDTO();
        dto.loginType = "extra_login_with_name_phone_email";
        dto.extraParams.add(SapiWebView.EXTRA_SUPPORT_OVERSEAS_PHONE_NUMBER);
        passportSDK.startLogin(activity, new WebAuthListener() {
            @Override
            public void onFailure(WebAuthResult webAuthResult) {
                result.error(webAuthResult.getResultCode() + "", webAuthResult.getResultMsg(), null);
            }

            @Override
            public void onSuccess(WebAuthResult webAuthResult) {
                if (webAuthResult.getResultCode() == 0 && !map.isEmpty()) {
                    result.success(map);
                } else {
                    result.error(webAuthResult.getResultCode() + "", webAuthResult.getResultMsg(), null);
                }
            }

            @Override
            public void beforeSuccess(SapiAccount account) {
                updatePushBduss(account.bduss, 1);
                map.put("bduss", account.bduss);
                map.put("displayname", account.displayname);
                map.put("username", account.username);
                map.put("uid", account.uid);
                map.put("portrait", account.getCompletePortrait());

            }
        }, dto);

    }

    /**
     * Unbinds the given bduss from push with type 2 before clearing the local session.
     */
    private void logout(MethodCall call, @NonNull Result result) {
        String bduss = call.argument("bduss");
        updatePushBduss(bduss, 2);
        SapiAccountManager.getInstance().logout();
        result.success(null);
    }


    private void onAppReady(MethodCall call, @NonNull Result result) {
        result.success(null);
    }

    /**
     * Clears the handler and drops the channel, so later invokeMethod and unBindPush calls end in
     * their catch blocks.
     */
    private void onDetached() {
        channel.setMethodCallHandler(null);
        channel = null;
    }

    /**
     * isFull and isFromH5Debug are read as booleans and unboxed, so Dart has to send both. When
     * bduss is given, the local session is logged out and the cookies and CookieManager take that
     * bduss and cuid before the page opens. The page is posted to the main thread, so it starts
     * after this handler has already replied.
     */
    private void openWebPage(MethodCall call, @NonNull Result result) {
        String url = call.argument("url");
        int full = ((Boolean) call.argument("isFull")) ? 1 : 0;
        String title = call.argument("title");
        if (call.argument("bduss") != null) {
            SapiAccountManager.getInstance().logout();
            AppUtils.syncCookie(call.argument("bduss"), call.argument("cuid"));
            CookieManager.getInstance().setCurrentBduss(call.argument("bduss"));
            CookieManager.getInstance().setCurrentCuid(call.argument("cuid"));
        }
        boolean isFromH5Debug = call.argument("isFromH5Debug");
        handler.post(() ->
                WebActivity.startActivity(activity, url, full, isFromH5Debug, false, title)
        );
        result.success(null);
    }

    /**
     * Forwards the state argument to the session; with no session it is dropped, and the call
     * still succeeds.
     */
    private void sendOauthResponse(MethodCall call, @NonNull Result result) {
        String data = call.argument("state");
        if (mConfig != null) {
            mConfig.sendOauthResponse(data);
        }
        result.success(null);
    }

    /**
     * Method names are matched exactly; unknown ones get notImplemented, which Dart sees as a
     * MissingPluginException.
     */
    private void setupMethodChannel(BinaryMessenger messenger) {
        channel = new MethodChannel(messenger, LOGIN_CHANNEL);
        channel.setMethodCallHandler((call, result) -> {
            if ("login".equals(call.method)) {
                login(call, result);
            } else if ("bleConnect".equals(call.method)) {
                bleConnect(call, result);
            } else if ("startConfig".equals(call.method)) {
                startConfig(call, result);
            } else if ("sendOauthResponse".equals(call.method)) {
                sendOauthResponse(call, result);
            } else if ("stopConfig".equals(call.method)) {
                stopConfig(call, result);
            } else if ("getAvailableWIFI".equals(call.method)) {
                getAvailableWIFI(call, result);
            } else if ("getQrCodeImage".equals(call.method)) {
                getQrCodeImage(call, result);
            } else if ("getQrLoginStatus".equals(call.method)) {
                getQrLoginStatus(call, result);
            } else if ("authDevice".equals(call.method)) {
                authDevice(call, result);
            } else if ("openWebPage".equals(call.method)) {
                openWebPage(call, result);
            } else if ("logout".equals(call.method)) {
                logout(call, result);
            } else if ("userCenter".equals(call.method)) {
                userCenter(call, result);
            } else if ("uploadPushBduss".equals(call.method)) {
                uploadPushBduss(call, result);
            } else if ("onAppReady".equals(call.method)) {
                onAppReady(call, result);
            } else if ("getHomeExtra".equals(call.method)) {
                getHomeExtra(call, result);
            } else if ("startScan".equals(call.method)) {
                startScan(call, result);
            } else if ("stopScan".equals(call.method)) {
                stopScan(call, result);
            } else if ("doubleList".equals(call.method)) {
                doubleList(call, result);
            } else if ("syncBduss".equals(call.method)) {
                syncBduss(call, result);
            } else if ("confirmPrivacyPermissions".equals(call.method)) {
                confirmPrivacyPermissions(call, result);
            } else if ("startPush".equals(call.method)) {
                startPush(call, result);
            } else {
                result.notImplemented();
            }
        });
    }

    /**
     * Needs the session from bleConnect. Replies null right after handing off; progress comes
     * later through onStateChange as bleConfigCallback calls.
     */
    private void startConfig(MethodCall call, @NonNull Result result) {
        String ssid = call.argument("ssid");
        String bduss = call.argument("bduss");
        wifiConfiguration = createWifiConfiguration(ssid, call.argument("password"));
        mConfig.startConfig(wifiConfiguration, bduss, 5);
        result.success(null);
    }

    private void startPush(MethodCall call, @NonNull Result result) {
        activity.startPush();
        result.success(null);
    }

    /**
     * The reply only confirms the start; results arrive later as onScanedDevices calls through
     * onScanResultListener.
     */
    private void startScan(MethodCall call, Result result) {
        BleScanManager.getInstance().startScan(onScanResultListener);
        result.success(null);
    }

    /**
     * Only replies when no session exists; afterwards getAvailableWIFI and sendOauthResponse have
     * nothing to act on until the next bleConnect.
     */
    private void stopConfig(MethodCall call, @NonNull Result result) {
        if (mConfig != null) {
            mConfig.stop();
            mConfig = null;
        }
        result.success(null);
    }

    private void stopScan(MethodCall call, Result result) {
        BleScanManager.getInstance().stopScan();
        result.success(null);
    }

    /**
     * An empty or missing bduss is ignored, and the call still succeeds.
     */
    private void syncBduss(MethodCall call, @NonNull Result result) {
        String bduss = call.argument("bduss");
        if (!TextUtils.isEmpty(bduss)) {
            AppUtils.syncBdussCookie(bduss);
        }
        result.success(null);
    }

    /**
     * bindType is 0 from uploadPushBduss, 1 from login and 2 from logout; the push result code is
     * only logged.
     */
    private void updatePushBduss(String bduss, int bindType) {
        PushManager.uploadBduss(activity, bindType, bduss, i -> LogUtils.i("uploadBduss onResult:" + i));
    }

    private void uploadPushBduss(MethodCall call, @NonNull Result result) {
        String bduss = call.argument("bduss");
        updatePushBduss(bduss, 0);
        result.success(null);
    }

    /**
     * Clears the SDK session and sets the bduss cookie, then opens the account center for that
     * bduss. The reply is sent at once, not when the page closes.
     */
    private void userCenter(MethodCall call, @NonNull Result result) {
        SapiAccountManager.getInstance().logout();
        String bduss = call.argument("bduss");
        AppUtils.syncBdussCookie(bduss);
        AccountCenterDTO dto = new AccountCenterDTO();
        dto.refer = AccountCenterDTO.REFER_ACCOUNT_CENTER;
        dto.bduss = bduss;
        PassportSDK.getInstance().loadAccountCenter(new AccountCenterCallback() {

            @Override
            public void onBdussChange() {
                super.onBdussChange();
            }

            @Override
            public void onFinish(AccountCenterResult accountCenterResult) {
                // When the account is reported destroyed, Dart gets a logout call whose data is an
                // empty map, posted to the main thread.
                if (accountCenterResult.isAccountDestory) {
                    AppPlugin.this.handler.post(() ->
                    {
                        Map<String, Object> map = new HashMap<>();
                        AppPlugin.this.invokeMethod("logout", map);
                    });
                }
            }

            @Override
            public void onSocialBind(String socialInfo) {

            }
        }, dto);
        result.success(null);
    }

    /**
     * Reports a push registration to Dart as bindPushCallBack, adding the device id and the
     * URL-encoded model name. errorCode is sent under the key bindType. A model "Model A1" is sent
     * as "Model+A1", since URLEncoder turns spaces into '+'; if encoding failed, phoneType would
     * stay empty.
     */
    public void bindPush(String appId, String userId, String channelId, int errorCode) {
        String cuid = AppUtils.getBaiduMobileId();
        String phoneType = "";
        try {
            phoneType = URLEncoder.encode(Build.MODEL.trim(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        Map<String, Object> map = new HashMap<>();
        map.put("appId", appId);
        map.put("userId", userId);
        map.put("channelId", channelId);
        map.put("bindType", errorCode);
        map.put("cuid", cuid);
        map.put("phoneType", phoneType);
        L.d("bindPush" + map.toString());
        handler.post(() -> invokeMethod("bindPushCallBack", map));
    }

    public void unBindPush() {
        // Sends unBindPushCallBack with null arguments, bypassing invokeMethod's "data" wrapper,
        // on the main thread.
        handler.post(() -> {
            try {
                channel.invokeMethod("unBindPushCallBack", null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        setupMethodChannel(binding.getBinaryMessenger());
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        onDetached();
    }
}
