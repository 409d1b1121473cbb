package com.baidu.dueros.tob.deployment;

import android.bluetooth.BluetoothDevice;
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
 * Deploys a screenless speaker with the app's BLE scanner and the wifi.Config provisioning engine:
 * the speaker gets the Wi-Fi given and the device account of the last QR login (Account.getBduss).
 * Progress and the outcome reach the listeners on the main thread.
 */
public class NoscreenDeployImpl implements INoscreenDeploy {
    private static final int SCAN_SECONDS = 60;
    /** Config's codes: the link is up, or it failed; provisioning is done. */
    private static final int CONNECTED = 2000;
    private static final int PROVISIONED = 2042;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private BleScanner scanner;
    private Config config;
    private Bundle bundle;
    private String ssid;
    private String password;

    @Override
    public void scanDeviceByBle(final NoscreenModel.IScannerReuslt listener) {
        stopScanDevice();
        scanner = new BleScanner.Builder().build(LocalDisplay.getContext());
        final List<BluetoothDevice> reported = new ArrayList<>();
        scanner.start(SCAN_SECONDS, new IScanner.Listener<BluetoothDevice, String>() {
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
                if (state == 1) {
                    listener.onFailed(state, NoscreenDeployStatus.BLUETOOTH_FIND_FAILED.getStatusMsg());
                } else if (state == 2) {
                    listener.onStop(state, "stopped");
                } else if (state == 3) {
                    listener.onFinished(state, "complete");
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
        final Config engine = new Config(LocalDisplay.getContext());
        config = engine;
        engine.setLinkLayer(new BleLinkLayer(LocalDisplay.getContext(), ConfigManager.getInstance().mChoseDevice));
        engine.bleConnect(bundle == null ? "" : bundle.getString("DEVICESN", ""), new IConfig.Listener() {
            @Override
            public void receiveBleConnectionResponse(final int code, final String message) {
                handler.post(() -> {
                    if (code == CONNECTED) {
                        listener.onStateChanged(20, NoscreenDeployStatus.BLUETOOTH_ACHIEVE_SUCCESS.getStatusMsg());
                        engine.startConfig(wifiConfiguration(), Account.getInstance().getBduss(), 5);
                    } else {
                        listener.onFailed(code, NoscreenDeployStatus.BLUETOOTH_ACHIEVE_FAILED.getStatusMsg());
                    }
                });
            }

            @Override
            public void onStateChange(final int code, final IConfig.Result result) {
                final String error = result.errorMessage;
                handler.post(() -> {
                    if (code == PROVISIONED) {
                        listener.onSuccess();
                    } else if (code % 2 == 1 && code < 2053 && code != 2033) {
                        // Config stops after these failures (2033, the device's BDUSS, it goes on).
                        listener.onFailed(code, NoscreenDeployStatus.CONGI_FAILED.getStatusMsg() + ": " + error);
                    } else if (code % 2 == 0 && code < PROVISIONED) {
                        listener.onStateChanged(20 + (code - 2010) * 80 / (PROVISIONED - 2010), stepText(code));
                    }
                });
            }

            @Override
            public void onWifiList(int code, String message, DeviceWifiListVO deviceWifiList) {
            }

            @Override
            public void receiveSevenMessage(byte status, byte errorReason) {
            }

            @Override
            public void receiveUnknownMessage() {
            }
        });
    }

    /** The text of a provisioning step that went through. */
    private static String stepText(int code) {
        if (code < 2020) {
            return NoscreenDeployStatus.BLUETOOTH_ACHIEVE_SUCCESS.getStatusMsg();
        } else if (code < 2030) {
            return NoscreenDeployStatus.ACCESSTOKEN_ACHIEVE_SUCCESS.getStatusMsg();
        }
        return NoscreenDeployStatus.ACCESSTOKEN_STORE_SUCCESS.getStatusMsg();
    }

    /** The network to join, in WifiConfiguration's quoted form: open without a password, else WPA-PSK. */
    private WifiConfiguration wifiConfiguration() {
        WifiConfiguration wifi = new WifiConfiguration();
        wifi.SSID = "\"" + ssid + "\"";
        if (TextUtils.isEmpty(password)) {
            wifi.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            wifi.preSharedKey = "\"" + password + "\"";
            wifi.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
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
