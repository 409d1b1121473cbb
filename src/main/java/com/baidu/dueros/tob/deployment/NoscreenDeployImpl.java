package com.baidu.dueros.tob.deployment;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.baidu.dueros.libaccount.Account;
import com.baidu.dueros.libscan.BleScanner;
import com.baidu.dueros.libscan.IScanner;
import com.baidu.dueros.tob.core.LocalDisplay;
import com.baidu.dueros.tob.deployment.model.NoscreenModel;
import com.baidu.dueros.wifi.BleLinkLayer;
import com.baidu.dueros.wifi.Config;
import com.baidu.dueros.wifi.IConfig;
import com.baidu.dueros.wifi.bean.DeviceWifiListVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Deploys a screenless speaker with the app's provisioning engine: libscan.BleScanner finds it, and
 * wifi.Config over a BleLinkLayer gives the speaker picked (ConfigManager) the Wi-Fi entered and the
 * device account of Account.getBduss(). Every result reaches the screens on the main thread; nothing
 * is reported once release() has run.
 */
public class NoscreenDeployImpl implements INoscreenDeploy {
    private static final int SCAN_TIMEOUT_SECONDS = 30;
    /** The log id the app's provisioning calls pass to Config. */
    private static final String LOG_ID = "111";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BleScanner scanner;
    private Config config;
    private Bundle bundle;
    private String ssid;
    private String password;

    @Override
    public void scanDeviceByBle(final NoscreenModel.IScannerReuslt listener) {
        stopScanDevice();
        final List<BluetoothDevice> reported = new ArrayList<>();
        scanner = new BleScanner(LocalDisplay.getContext());
        // BleScanner reports on the main thread, each time with all the devices found so far.
        scanner.start(SCAN_TIMEOUT_SECONDS, new IScanner.Listener<BluetoothDevice, String>() {
            @Override
            public void onScanResults(HashMap<BluetoothDevice, String> scanResults) {
                List<BluetoothDevice> found = new ArrayList<>();
                for (BluetoothDevice device : scanResults.keySet()) {
                    if (!reported.contains(device)) {
                        reported.add(device);
                        found.add(device);
                    }
                }
                if (!found.isEmpty()) {
                    listener.onChanged(found);
                }
            }

            @Override
            public void onStateChange(int state) {
                // Every scan that ends, however it ends, is finished, so a new one can be started.
                if (state == 1) {
                    listener.onFailed(NoscreenDeployStatus.BLUETOOTH_FIND_FAILED_CODE,
                            NoscreenDeployStatus.BLUETOOTH_FIND_FAILED.getStatusMsg());
                } else if (state == 2) {
                    listener.onStop(state, "scan stopped");
                }
                if (state != 0) {
                    listener.onFinished(state, "scan finished");
                }
            }
        });
    }

    @Override
    public void stopScanDevice() {
        if (scanner != null) {
            scanner.stop();
            scanner = null;
        }
    }

    @Override
    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    @Override
    public void configWifiConfig(String ssid, String password) {
        this.ssid = ssid;
        this.password = password;
    }

    @Override
    public void connectDeviceByBle(final NoscreenModel.IConfigReuslt listener) {
        release();
        Context context = LocalDisplay.getContext();
        final Config engine = new Config(context);
        config = engine;
        engine.setLinkLayer(new BleLinkLayer(context, ConfigManager.getInstance().mChoseDevice));
        engine.bleConnect(LOG_ID, new IConfig.Listener() {
            @Override
            public void receiveBleConnectionResponse(final int code, String message) {
                onMainThread(engine, new Runnable() {
                    @Override
                    public void run() {
                        if (code == 2000) {
                            listener.onStateChanged(25, NoscreenDeployStatus.BLUETOOTH_ACHIEVE_SUCCESS.getStatusMsg());
                            engine.startConfig(wifiConfiguration(), Account.getInstance().getBduss(), 5);
                        } else if (code == 2001) {
                            listener.onFailed(NoscreenDeployStatus.BLUETOOTH_ACHIEVE_FAILED_CODE,
                                    NoscreenDeployStatus.BLUETOOTH_ACHIEVE_FAILED.getStatusMsg());
                        }
                    }
                });
            }

            @Override
            public void onStateChange(final int code, IConfig.Result result) {
                onMainThread(engine, new Runnable() {
                    @Override
                    public void run() {
                        onConfigState(code, listener);
                    }
                });
            }

            @Override
            public void onWifiList(int code, String message, DeviceWifiListVO deviceWifiList) {
            }

            @Override
            public void receiveSevenMessage(byte status, byte errorReason) {
                // The speaker's status report: 101, 103 and 105 are its successes, 102, 104 and 106-110 its failures.
                if (status == 102 || status == 104 || status >= 106 && status <= 110) {
                    onMainThread(engine, new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailed(NoscreenDeployStatus.CONGI_FAILED_CODE,
                                    NoscreenDeployStatus.CONGI_FAILED.getStatusMsg());
                        }
                    });
                }
            }

            @Override
            public void receiveUnknownMessage() {
            }
        });
    }

    /**
     * Config's step codes: the steps that got the device key and handed it to the speaker are shown,
     * 2042 (the speaker took the network and account) is success, and each failure after which Config
     * stops is reported under the step it broke (2033, the speaker's own BDUSS, lets Config go on).
     */
    private static void onConfigState(int code, NoscreenModel.IConfigReuslt listener) {
        switch (code) {
            case 2020:
                listener.onStateChanged(50, NoscreenDeployStatus.ACCESSTOKEN_ACHIEVE_SUCCESS.getStatusMsg());
                break;
            case 2025:
                listener.onStateChanged(75, NoscreenDeployStatus.ACCESSTOKEN_STORE_SUCCESS.getStatusMsg());
                break;
            case 2042:
                listener.onSuccess();
                break;
            case 2011:
            case 2013:
            case 2014:
                listener.onFailed(NoscreenDeployStatus.BLUETOOTH_ACHIEVE_FAILED_CODE,
                        NoscreenDeployStatus.BLUETOOTH_ACHIEVE_FAILED.getStatusMsg());
                break;
            case 2021:
                listener.onFailed(NoscreenDeployStatus.ACCESSTOKEN_ACHIEVE_FAILED_CODE,
                        NoscreenDeployStatus.ACCESSTOKEN_ACHIEVE_FAILED.getStatusMsg());
                break;
            case 2024:
            case 2026:
                listener.onFailed(NoscreenDeployStatus.ACCESSTOKEN_STORE_FAILED_CODE,
                        NoscreenDeployStatus.ACCESSTOKEN_STORE_FAILED.getStatusMsg());
                break;
            case 2031:
            case 2034:
            case 2041:
            case 2043:
                listener.onFailed(NoscreenDeployStatus.CONGI_FAILED_CODE, NoscreenDeployStatus.CONGI_FAILED.getStatusMsg());
                break;
            default:
                break;
        }
    }

    /** Runs task on the main thread unless engine has been released by then. */
    private void onMainThread(final Config engine, final Runnable task) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (config == engine) {
                    task.run();
                }
            }
        });
    }

    /** The network in WifiConfiguration's quoted form; without a password it is an open one. */
    private WifiConfiguration wifiConfiguration() {
        WifiConfiguration wifi = new WifiConfiguration();
        wifi.SSID = "\"" + ssid + "\"";
        if (!TextUtils.isEmpty(password)) {
            wifi.preSharedKey = "\"" + password + "\"";
        }
        return wifi;
    }

    @Override
    public void release() {
        if (config != null) {
            config.stop();
            config = null;
        }
    }
}
