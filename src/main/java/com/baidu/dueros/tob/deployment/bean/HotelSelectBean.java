/*
 * Response envelope whose payload stays an unparsed String in data, next to errno, errmsg and
 * logId. errno reads 0 when never set because it is a primitive int.
 */
package com.baidu.dueros.tob.deployment.bean;

import java.io.Serializable;

public class HotelSelectBean implements Serializable{

    private String data;
    private String errmsg;
    private int errno;
    private String logId;

    public String getData() {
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

    public void setData(String data) {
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
