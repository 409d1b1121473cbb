/*
 * Carries one business account record: ids, credentials, shop and skill, status and risk values,
 * timestamps, a position name and a cuid. Apart from uid, which is a long, every field is a
 * String, so status, risk and times reach callers as raw text, and any parsing is up to them. With
 * no declared constructor, an instance starts with uid 0 and every other field null until its
 * setters fill it. shopId is a String here while AccountBean keeps it as an int, so moving a value
 * between the two needs a conversion.
 */
package com.baidu.dueros.tob.deployment.bean;

import java.io.Serializable;

public class BizAccountDtoBean implements Serializable {
    /**
     * A long defaults to 0 rather than null, so an absent uid cannot be told apart from a real uid
     * of 0.
     */
    private long uid;
    private String uname;
    private String password;
    private String shopId;
    private String clientId;
    private String skillId;
    private String status;
    private String isRisk;
    private String createTime;
    private String updateTime;
    private String positionName;
    private String cuid;

    public String getClientId() {
        return clientId;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getCuid() {
        return cuid;
    }

    public String getIsRisk() {
        return isRisk;
    }

    public String getPassword() {
        return password;
    }

    public String getPositionName() {
        return positionName;
    }

    public String getShopId() {
        return shopId;
    }

    public String getSkillId() {
        return skillId;
    }

    public String getStatus() {
        return status;
    }

    public long getUid() {
        return uid;
    }

    public String getUname() {
        return uname;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setCuid(String cuid) {
        this.cuid = cuid;
    }

    public void setIsRisk(String isRisk) {
        this.isRisk = isRisk;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPositionName(String positionName) {
        this.positionName = positionName;
    }

    public void setShopId(String shopId) {
        this.shopId = shopId;
    }

    public void setSkillId(String skillId) {
        this.skillId = skillId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    @Override
    public String toString() {
        // Lists every field by name and quotes the String ones. uid is printed bare because it is
        // a number.
        return "BizAccountDtoBean{" +
                "uid=" + uid +
                ", uname='" + uname + '\'' +
                ", password='" + password + '\'' +
                ", shopId='" + shopId + '\'' +
                ", clientId='" + clientId + '\'' +
                ", skillId='" + skillId + '\'' +
                ", status='" + status + '\'' +
                ", isRisk='" + isRisk + '\'' +
                ", createTime='" + createTime + '\'' +
                ", updateTime='" + updateTime + '\'' +
                ", positionName='" + positionName + '\'' +
                ", cuid='" + cuid + '\'' +
                '}';
    }
}
