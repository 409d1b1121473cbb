/*
 * Response envelope for a verification call: errno, errmsg and logId sit beside a typed
 * VerificationData payload. The payload stays null when no data was set, so getData() results need
 * a null check before use.
 */
package com.baidu.dueros.tob.deployment.bean;

import java.io.Serializable;

public class VerificationBean implements Serializable {

    private VerificationData data;

    private String errmsg;

    private int errno;
    private String logId;

    public VerificationData getData() {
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

    public void setData(VerificationData data) {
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
