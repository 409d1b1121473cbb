/*
 * Holds one device's cuid, room name, shop id and a failure reason. Equality and hashing rest on
 * cuid alone, so two instances with the same cuid but different room or shop count as one in sets
 * and maps.
 */
package com.baidu.dueros.tob.deployment.service;

public class DeviceInfo {
    private String cuid;
    private String roomName;
    private String shopId;
    /**
     * The constructor does not set this, so it stays null until setFailReason is called.
     */
    private String failReason;

    public DeviceInfo(String deviceCuid, String roomName, String shopId) {
        this.cuid = deviceCuid;
        this.roomName = roomName;
        this.shopId = shopId;
    }

    @Override
    public boolean equals(Object obj) {
        DeviceInfo other = (DeviceInfo)obj;
        // Only cuid is compared, matching hashCode, so a HashSet keeps at most one entry per cuid.
        return this.cuid.equals(other.cuid);
    }

    public String getCuid() {
        return cuid;
    }

    public String getFailReason() {
        return failReason;
    }

    public String getRoomName() {
        return roomName;
    }

    public String getShopId() {
        return shopId;
    }

    @Override
    public int hashCode() {
        return cuid.hashCode();
    }

    /**
     * Changing cuid while the object sits in a hash set changes its hash, so remove it from the
     * set first and add it again afterwards.
     */
    public void setCuid(String cuid) {
        this.cuid = cuid;
    }

    public void setFailReason(String failReason) {
        this.failReason = failReason;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public void setShopId(String shopId) {
        this.shopId = shopId;
    }

}
