package com.baidu.dueros.tob.deployment;

import android.os.Bundle;

import com.baidu.dueros.tob.deployment.model.NoscreenModel;

/**
 * Deploys a screenless speaker: finds it over BLE, then gives it Wi-Fi and the device account.
 */
public interface INoscreenDeploy {
    void scanDeviceByBle(NoscreenModel.IScannerReuslt listener);

    void stopScanDevice();

    /** The speaker's details: DEVICESN, SHOPID, ROOMNAME, SKILLID, ACTIVATEDEVICETYPE. */
    void setBundle(Bundle bundle);

    void configWifiConfig(String ssid, String password);

    /** Connects to ConfigManager's chosen device and provisions it with the Wi-Fi given. */
    void connectDeviceByBle(NoscreenModel.IConfigReuslt listener);

    void release();
}
