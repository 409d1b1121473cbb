/*
 * Keeps DeviceInfo rows in the application's shared dbManager and tracks each device's outcome as
 * an integer status: 0 unprocessed, 1 success, 2 failed. A device is inserted at most once per
 * cuid, later marked success or failed by cuid, and read back by status or by shop. Alongside this
 * it holds an in-memory map from shop id to shop name that is not written to the database. Callers
 * reach the single instance through getIns.
 */
package com.baidu.dueros.tob.deployment.db;

import android.content.ContentValues;

import com.baidu.dueros.tob.deployment.DeploymentApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceinfoManager implements DeviceinfoInterface {
    /**
     * Created lazily by getIns; the private constructor leaves that as the only way to get an
     * instance.
     */
    private static DeviceinfoManager ins;
    /**
     * Held in memory only; adding an existing shop id replaces its name.
     */
    private Map<String, String> shopInfo = new HashMap<>();

    public static DeviceinfoManager getIns() {
        if (ins == null) {
            ins = new DeviceinfoManager();
        }

        return ins;
    }

    private DeviceinfoManager() {
    }

    public void addShopInfo(String shopId, String shopName) {
        shopInfo.put(shopId, shopName);
    }

    /**
     * Returns the live map, so callers' changes affect this instance's data.
     */
    public Map<String, String> getShopInfo() {
        return shopInfo;
    }

    @Override
    public void addUnprocessedDeviceInfoList(List<DeviceInfo> deviceInfoList) {
        for (DeviceInfo deviceInfo : deviceInfoList) {
            // Skips any cuid already stored, whatever its status, so a device that failed earlier
            // stays failed instead of being reset to 0.
            if (DeploymentApplication.dbManager.findByArgs(DeviceInfo.class, "cuid = ?", new String[]{deviceInfo.getCuid()}).size() <= 0) {
                // 0 = unprocessed
                deviceInfo.setIsSuccess(0);
                DeploymentApplication.dbManager.insert(deviceInfo);
            }
        }
    }

    @Override
    public List<String> getSelectedDeviceInfo(String shopId) {
        List<DeviceInfo> list = DeploymentApplication.dbManager.findByArgs(DeviceInfo.class, "shopId = ?", new String[]{shopId});
        List<String> cuidList = new ArrayList<>();
        for (DeviceInfo deviceInfo : list) {
            cuidList.add(deviceInfo.getCuid());
        }
        return cuidList;
    }

    @Override
    public List<DeviceInfo> getUnprocessedDeviceInfoList() {
        return DeploymentApplication.dbManager.findByArgs(DeviceInfo.class, "isSuccess = 0", null);
    }

    @Override
    public void setFailedDeviceInfo(DeviceInfo deviceInfo) {
        // 2 = failed
        deviceInfo.setIsSuccess(2);
        ContentValues values = new ContentValues();
        // failReason must be set on the record before this call; only the failReason and isSuccess
        // columns of the row with this cuid change.
        values.put("failReason", deviceInfo.getFailReason());
        values.put("isSuccess", deviceInfo.getIsSuccess());
        DeploymentApplication.dbManager.updateByCuid(DeviceInfo.class, values, deviceInfo.getCuid());
    }

    @Override
    public void setSuccessDeviceInfo(DeviceInfo deviceInfo) {
        // 1 = success
        deviceInfo.setIsSuccess(1);
        ContentValues values = new ContentValues();
        // Only the status column changes, so a fail reason written earlier stays in the row.
        values.put("isSuccess", deviceInfo.getIsSuccess());
        DeploymentApplication.dbManager.updateByCuid(DeviceInfo.class, values, deviceInfo.getCuid());
    }

    @Override
    public List<DeviceInfo> getFailedDeviceInfo() {
        return DeploymentApplication.dbManager.findByArgs(DeviceInfo.class, "isSuccess = 2", null);
    }

    @Override
    public List<DeviceInfo> getFailedDeviceInfoByShopId(String shopId) {
        return DeploymentApplication.dbManager.findByArgs(DeviceInfo.class, "isSuccess = 2 and shopId = ?", new String[]{shopId});
    }

    @Override
    public void setSelectedDeviceInfo(List<DeviceInfo> deviceInfoList) {
        for (DeviceInfo deviceInfo : deviceInfoList) {
            // Unlike addUnprocessedDeviceInfoList, the status is not forced to 0; a new record is
            // stored with whatever isSuccess it carries.
            if (DeploymentApplication.dbManager.findByArgs(DeviceInfo.class, "cuid = ?", new String[]{deviceInfo.getCuid()}).size() <= 0) {
                DeploymentApplication.dbManager.insert(deviceInfo);
            }
        }
    }

    @Override
    public void clearAllData() {
        DeploymentApplication.dbManager.deleteAll(DeviceInfo.class);
    }

    @Override
    public void clearDataByShopId(String shopId) {
        DeploymentApplication.dbManager.deleteByShopId(DeviceInfo.class, shopId);
    }

    public DeviceInfo getDeviceInfoByCuid(String cuid) {
        List<DeviceInfo> rows = DeploymentApplication.dbManager.findByArgs(DeviceInfo.class, "cuid = ?", new String[]{cuid});

        // Returns null both when no row matches and when several do, for example two rows sharing
        // one cuid.
        return (rows == null || rows.size() != 1) ? null : rows.get(0);
    }

    public long getDeviceInfoCountByShopId(String shopId) {
        // Counts the shop's rows in the database without loading them.
        return DeploymentApplication.dbManager.getTotalCountByCond(DeviceInfo.class, "shopId = ?", new String[]{shopId});
    }
}
