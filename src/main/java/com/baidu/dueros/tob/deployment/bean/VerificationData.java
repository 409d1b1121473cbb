/*
 * Verification payload naming a client, a shop, a code and a skill, held as plain fields with
 * getters and setters.
 */
package com.baidu.dueros.tob.deployment.bean;

import java.io.Serializable;

public class VerificationData implements Serializable {

    private String clientId;
    /**
     * shopId is an int here but a Long in HotelIntroBean. Copying from this bean widens
     * automatically, while copying the other way needs an explicit narrowing such as intValue().
     */
    private int shopId;
    private String shopName;
    private String code;
    private String skillId;

    public String getClientId() {
        return clientId;
    }

    public String getCode() {
        return code;
    }

    public int getShopId() {
        return shopId;
    }

    public String getShopName() {
        return shopName;
    }

    public String getSkillId() {
        return skillId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setShopId(int shopId) {
        this.shopId = shopId;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public void setSkillId(String skillId) {
        this.skillId = skillId;
    }
}
