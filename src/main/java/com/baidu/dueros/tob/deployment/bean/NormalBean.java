/*
 * Generic response envelope in which data is an untyped Object that callers must cast. errmsg,
 * errno and logId are public, so they can be written directly as well as through the setters.
 * Unlike the other envelopes, it does not implement Serializable.
 */
package com.baidu.dueros.tob.deployment.bean;

public class NormalBean {
    private Object data;

    public String errmsg;
    public int errno;

    public String logId;

    public Object getData() {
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

    public void setData(Object data) {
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
