/*
 * Describes one device to activate: room number, activation account, serial number, bot id and
 * device type. It also carries a selected flag that InvitationAdapter toggles on tap. The
 * constructors fill progressively more fields, and any field they leave out stays null, or 0 for
 * deviceType.
 */
package com.baidu.dueros.tob.deployment.bean;

import java.io.Serializable;

/**
 * Description:激活数据类
 */
public class ActivationBean implements Serializable {
    private String roomNumber;
    private String activationAccount;
    private String serialNumber;
    private int deviceType;
    private String botId;
    /**
     * No constructor sets this flag, so every new bean starts unselected. As a plain field, it is
     * serialized along with the rest.
     */
    private boolean isSelected;

    public ActivationBean() {

    }

    /**
     * Leaves botId null and deviceType 0, so InvitationAdapter hides the device type label for
     * beans built this way.
     */
    public ActivationBean(String roomNumber, String activationAccount, String serialNumber) {
        this.roomNumber = roomNumber;
        this.activationAccount = activationAccount;
        this.serialNumber = serialNumber;
    }

    public ActivationBean(String roomNumber, String activationAccount, String serialNumber, String botId) {
        this.roomNumber = roomNumber;
        this.activationAccount = activationAccount;
        this.serialNumber = serialNumber;
        this.botId = botId;
    }

    /**
     * This is the only constructor that sets deviceType, and a value of 1 makes InvitationAdapter
     * show its device type label.
     */
    public ActivationBean(String roomNumber, String activationAccount, String serialNumber, String botId, int deviceType) {
        this.roomNumber = roomNumber;
        this.activationAccount = activationAccount;
        this.serialNumber = serialNumber;
        this.botId = botId;
        this.deviceType = deviceType;
    }


    public String getActivationAccount() {
        return activationAccount;

    }

    public String getBotId() {
        return botId;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public String getRoomNumber() {
        return roomNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setActivationAccount(String activationAccount) {
        this.activationAccount = activationAccount;
    }

    public void setBotId(String botId) {
        this.botId = botId;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public void setRoomNumber(String roomNumber) {
        this.roomNumber = roomNumber;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    @Override
    public String toString() {
        // Includes only room number, activation account and serial number. Bot id, device type and
        // selection are left out of the text.
        return "ActivationBean{" +
                "roomNumber='" + roomNumber + '\'' +
                ", activationAccount='" + activationAccount + '\'' +
                ", serialNumber='" + serialNumber + '\'' +
                '}';
    }
}
