/*
 * Wraps an account response: an error number, an error message, a log id and the AccountBean
 * carried in data. Nothing in this class sets data except setData, so a response without account
 * data yields null from getData.
 */
package com.baidu.dueros.tob.deployment.bean;

import java.io.Serializable;

public class ActivationAccountInfoBean implements Serializable {
    private int errno;
    private String errmsg;
    private String logId;
    private AccountBean data;

    public AccountBean getData() {
        return data;
    }

    public String getErrmsg() {
        return errmsg;
    }

    public int getErrno() {
        return errno;
    }

    public String getLogId() {
        return logId;
    }

    public void setData(AccountBean data) {
        this.data = data;
    }

    public void setErrmsg(String errmsg) {
        this.errmsg = errmsg;
    }

    public void setErrno(int errno) {
        this.errno = errno;
    }

    public void setLogId(String logId) {
        this.logId = logId;
    }
}
