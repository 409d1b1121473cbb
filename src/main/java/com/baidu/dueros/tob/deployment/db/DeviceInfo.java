/*
 * A plain record for one device: its room, shop id and name, cuid, skill id, status code and fail
 * reason. Equality and hashing use only the cuid, so two records with the same cuid count as the
 * same device in sets and maps, whatever their other fields hold.
 */
package com.baidu.dueros.tob.deployment.db;

public class DeviceInfo {
    private String roomName;
    private String shopId;
    private String shopName;
    private String cuid;

    /**
     * Status code as written by DeviceinfoManager: 0 means unprocessed, 1 success and 2 failed.
     */
    private int isSuccess;
    private String failReason;

    private String skillId;

    public DeviceInfo() {
    }

    /**
     * Leaves shopName, skillId and failReason null and isSuccess at 0.
     */
    public DeviceInfo(String cuid, String roomName, String shopId) {
        this.cuid = cuid;
        this.roomName = roomName;
        this.shopId = shopId;
    }

    public String getFailReason() {
        return failReason;
    }

    public int getIsSuccess() {
        return isSuccess;
    }

    public void setFailReason(String failReason) {
        this.failReason = failReason;
    }

    public void setIsSuccess(int isSuccess) {
        this.isSuccess = isSuccess;
    }

    public String getCuid() {
        return cuid;
    }

    public String getRoomName() {
        return roomName;
    }

    public String getShopId() {
        return shopId;
    }

    public String getSkillId() {
        return skillId;
    }

    public void setCuid(String cuid) {
        this.cuid = cuid;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public void setShopId(String shopId) {
        this.shopId = shopId;
    }

    public String getShopName() {
        return shopName;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public void setSkillId(String skillId) {
        this.skillId = skillId;
    }

    @Override
    public boolean equals(Object object) {
        // Only the cuid is compared, so records that differ in status or shop still match.
        DeviceInfo deviceInfo = (DeviceInfo) object;
        return cuid.equals(deviceInfo.cuid);
    }

    @Override
    public int hashCode() {
        // Hashes only the cuid to stay consistent with equals; cuid must be non-null before either
        // is called.
        return cuid.hashCode();
    }
}
