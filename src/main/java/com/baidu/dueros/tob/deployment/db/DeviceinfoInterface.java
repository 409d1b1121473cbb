/*
 * Operations for storing device records and tracking their deployment outcome: adding records,
 * reading them by shop or status, marking each one success or failed, and clearing data.
 */
package com.baidu.dueros.tob.deployment.db;

import java.util.List;

public interface DeviceinfoInterface {
    void setSelectedDeviceInfo(List<DeviceInfo> deviceInfoList);

    void addUnprocessedDeviceInfoList(List<DeviceInfo> deviceInfoList);

    /**
     * Returns the cuids of the shop's devices, not the records themselves.
     */
    List<String> getSelectedDeviceInfo(String shopId);

    List<DeviceInfo> getUnprocessedDeviceInfoList();

    void setFailedDeviceInfo(DeviceInfo deviceInfo);

    void setSuccessDeviceInfo(DeviceInfo deviceInfo);

    List<DeviceInfo> getFailedDeviceInfo();

    List<DeviceInfo> getFailedDeviceInfoByShopId(String shopId);

    void clearAllData();

    void clearDataByShopId(String shopId);
}
