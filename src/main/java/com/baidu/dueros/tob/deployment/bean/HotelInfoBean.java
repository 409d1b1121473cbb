/*
 * Represents one room entry with a room name, a cuid and a user name, plus a selection flag that
 * the constructor sets to false. compareTo orders entries by room name, so sorting a list of these
 * arranges the rooms by name.
 */
package com.baidu.dueros.tob.deployment.bean;

import android.support.annotation.NonNull;

import java.io.Serializable;

public class HotelInfoBean implements Serializable, Comparable<HotelInfoBean> {
    private String roomName;
    private String cuid;
    private String uname;
    private boolean isSelected;

    public HotelInfoBean(String roomName, String cuid, String uname) {
        this.roomName = roomName;
        this.cuid = cuid;
        this.uname = uname;
        this.isSelected = false;
    }

    public String getCuid() {
        return cuid;
    }

    public String getRoomName() {
        return roomName;
    }

    public String getUname() {
        return uname;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setCuid(String cuid) {
        this.cuid = cuid;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }

    @Override
    public int compareTo(@NonNull HotelInfoBean o) {
        // String comparison works by character code, so "10" sorts before "9" and uppercase
        // letters sort before lowercase ones. A null roomName on either side throws
        // NullPointerException.
        return this.roomName.compareTo(o.roomName);
    }
}
