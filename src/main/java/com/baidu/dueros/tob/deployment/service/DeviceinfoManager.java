/*
 * Keeps one shared store of pending devices, failed devices, succeeded devices and a shop id to
 * shop name map. Callers get the single instance through getIns and fill the pending set with
 * addDeviceInfo. They read it with getDeviceInfo, getDeviceInfoByCuid or the per-shop count. Each
 * device is then taken out with removeDeviceInfo and recorded with setFailedDeviceInfo or
 * setSuccessDeviceInfo. The sets are synchronized wrappers, and the methods that iterate them hold
 * the set's own lock, as the wrapper requires.
 */
package com.baidu.dueros.tob.deployment.service;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class DeviceinfoManager {

    /**
     * Since DeviceInfo equality is by cuid, adding a device whose cuid is already present keeps
     * the existing entry.
     */
    private Set<DeviceInfo> deviceInfoList = Collections.synchronizedSet(new HashSet<DeviceInfo>());
    private Set<PassInfo> passInfoList = Collections.synchronizedSet(new HashSet<PassInfo>());
    private Set<DeviceInfo> deviceInfoFailedList = Collections.synchronizedSet(new HashSet<DeviceInfo>());
    private Set<PassInfo> passInfoFailedList = Collections.synchronizedSet(new HashSet<PassInfo>());
    private Set<DeviceInfo> deviceInfoSuccessList = Collections.synchronizedSet(new HashSet<DeviceInfo>());
    private Map<String, String> shopInfo = new HashMap<>();

    private DeviceinfoManager(){}
    private static DeviceinfoManager instance = null;

    /**
     * The instance is created on the first call, and later calls return that same object.
     */
    public static DeviceinfoManager getIns() {
        if (instance == null) {
            instance = new DeviceinfoManager();
        }

        return instance;
    }

    public void addDeviceInfo(Set<DeviceInfo> deviceInfoList) {
        this.deviceInfoList.addAll(deviceInfoList);
    }

    public void addShopInfo(String shopId, String shopName) {
        this.shopInfo.put(shopId, shopName);
    }

    public void clearAllData() {
        deviceInfoList.clear();
        passInfoList.clear();
        deviceInfoFailedList.clear();
        deviceInfoSuccessList.clear();
    }

    /**
     * A HashSet has no order, so any element may come back, or null when the set is empty. The
     * device stays in the set until removeDeviceInfo is called, so repeated calls can return the
     * same device.
     */
    public DeviceInfo getDeviceInfo() {
        synchronized (deviceInfoList) {
            Iterator<DeviceInfo> iter = deviceInfoList.iterator();
            if (iter.hasNext()) {
                return iter.next();
            } else {
                return null;
            }
        }
    }

    public DeviceInfo getDeviceInfoByCuid(String cuid) {
        synchronized (deviceInfoList) {
            for (DeviceInfo deviceInfo : deviceInfoList) {
                if (deviceInfo.getCuid().equals(cuid)) {
                    return deviceInfo;
                }
            }
        }
        return null;
    }

    /**
     * The count is a linear scan under the set's lock. For example, three pending devices, two
     * with shop "A", give 2 for "A".
     */
    public int getDeviceInfoCountByShopId(String shopId) {
        int count = 0;
        synchronized (deviceInfoList) {
            for (DeviceInfo deviceInfo : deviceInfoList) {
                if (deviceInfo.getShopId().equals(shopId)) {
                    ++count;
                }
            }
        }
        return count;
    }

    /**
     * This returns the live synchronized set, not a copy. Code that iterates it outside this class
     * should synchronize on it.
     */
    public Set<DeviceInfo> getDeviceInfoList() {
        return deviceInfoList;
    }

    public Set<DeviceInfo> getFailedDeviceInfoList() {
        return deviceInfoFailedList;
    }

    public Map<String, String> getShopInfo() {
        return shopInfo;
    }

    public void removeDeviceInfo(DeviceInfo deviceInfo) {
        deviceInfoList.remove(deviceInfo);
    }

    public void setFailedDeviceInfo(DeviceInfo deviceInfo) {
        deviceInfoFailedList.add(deviceInfo);
    }

    public void setSuccessDeviceInfo(DeviceInfo deviceInfo) {
        deviceInfoSuccessList.add(deviceInfo);
    }
}
