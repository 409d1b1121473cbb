package com.baidu.dueros.wifi.bean;

/**
 * A network the device is connected to.
 */
public class ConnectedWifiVO {
    private String ssid;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }
}
