/*
 * Holds one account's name, password and skill id and, once set, its uid and shop id. It
 * implements Serializable so it can be written out with Java serialization, for example inside
 * ActivationAccountInfoBean.
 */
package com.baidu.dueros.tob.deployment.bean;

import java.io.Serializable;

public class AccountBean implements Serializable {
    private String uid;
    private String uname;
    private String password;
    private int shopId;
    private String skillId;

    /**
     * Fills only name, password and skill id, so uid stays null and shopId stays 0 until their
     * setters are called.
     */
    public AccountBean(String uname, String password, String skillId) {
        this.uname = uname;
        this.password = password;
        this.skillId = skillId;
    }

    public String getPassword() {
        return password;
    }

    public int getShopId() {
        return shopId;
    }

    public String getSkillId() {
        return skillId;
    }

    public String getUid() {
        return uid;
    }

    public String getUname() {
        return uname;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setShopId(int shopId) {
        this.shopId = shopId;
    }

    public void setSkillId(String skillId) {
        this.skillId = skillId;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }

    @Override
    public String toString() {
        return "AccountBean{" +
                "uid='" + uid + '\'' +
                ", uname='" + uname + '\'' +
                ", password='" + password +
                ", shopId='" + shopId +
                ", skillId='" + skillId + '\'' +
                '}';
    }
}
