/*
 * Pairs a hint message with an int status code. Both are set by the constructor and can be changed
 * later through setters, and nothing here limits which status values are allowed.
 */
package com.baidu.dueros.tob.deployment.bean;

import java.io.Serializable;

public class StateInfoBean implements Serializable{
    private String hintMsg;
    private int status;

    public StateInfoBean(String hintMsg, int status){
        this.hintMsg = hintMsg;
        this.status = status;
    }

    public String getHintMsg() {
        return hintMsg;
    }

    public int getStatus() {
        return status;
    }

    public void setHintMsg(String hintMsg) {
        this.hintMsg = hintMsg;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
