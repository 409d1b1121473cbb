/*
 * Device info for update checks that pairs a device id and firmware version from the caller with
 * the phone's own CPU ABI and model from Build.
 */
package com.baidu.blemeshota.xbu;

import android.os.Build;

public class BesDeviceInfo implements IDeviceInfo {

    private String mDeviceId;
    private String mDeviceVersion;

    /**
     * Both values are stored as given, null included.
     */
    public BesDeviceInfo(String deviceId, String version) {
        mDeviceId = deviceId;
        mDeviceVersion = version;
    }

    @Override
    public String getCPU() {
        return Build.CPU_ABI;
    }

    @Override
    public String getDeviceId() {
        return mDeviceId;
    }

    @Override
    public String getModel() {
        return Build.MODEL;
    }

    @Override
    public String getVersion() {
        return mDeviceVersion;
    }
}
