package com.baidu.dueros.wifi;

import android.net.wifi.WifiConfiguration;

import com.baidu.dueros.wifi.bean.DeviceWifiListVO;

/**
 * Wi-Fi provisioning of a device over a link layer: connect, read its networks, hand it a network
 * and an account, and follow its status.
 */
public interface IConfig {

    void bleConnect(String logId, Listener listener);

    void getAvailableWIFI();

    void sendOauthResponse(String responseBody);

    void startConfig(WifiConfiguration configuration, String bduss, int version);

    void stop();

    void setLinkLayer(ILinkLayer linkLayer);

    /**
     * The device a state change is about, and what went wrong if anything did.
     */
    class Result {
        public String deviceId;
        public String deviceName;
        public String clientId;
        public String errorMessage;
        public byte version;
    }

    interface Listener {
        void onWifiList(int code, String message, DeviceWifiListVO deviceWifiList);

        void onStateChange(int code, Result result);

        void receiveSevenMessage(byte status, byte errorReason);

        void receiveUnknownMessage();

        void receiveBleConnectionResponse(int code, String message);
    }
}
