package com.baidu.dueros.wifi.bean;

import java.util.List;
import java.util.Set;

/**
 * The networks a device sees: all of them, the open ones, and those it is connected to.
 */
public class DeviceWifiListVO {
    private Set<String> wifiSet;
    private Set<String> openWifiSet;
    private List<ConnectedWifiVO> connectedWifiList;

    public Set<String> getWifiSet() {
        return wifiSet;
    }

    public void setWifiSet(Set<String> wifiSet) {
        this.wifiSet = wifiSet;
    }

    public Set<String> getOpenWifiSet() {
        return openWifiSet;
    }

    public void setOpenWifiSet(Set<String> openWifiSet) {
        this.openWifiSet = openWifiSet;
    }

    public List<ConnectedWifiVO> getConnectedWifiList() {
        return connectedWifiList;
    }

    public void setConnectedWifiList(List<ConnectedWifiVO> connectedWifiList) {
        this.connectedWifiList = connectedWifiList;
    }
}
