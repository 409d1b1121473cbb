/*
 * Holds a check result as an error number, an error message and an untyped data payload. toString
 * reports only errno and errmsg, so data never shows in text built from it. Because data is
 * declared as Object, reading it needs a cast by the caller.
 */
package com.baidu.dueros.tob.deployment.bean;

public class CheckModuleBean {
    private int errno;
    private String errmsg;
    private Object data;

    public Object getData() {
        return data;
    }

    public String getErrmsg() {
        return errmsg;
    }

    public int getErrno() {
        return errno;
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

    @Override
    public String toString() {
        return "error:" + errno + ",errmsg:" + errmsg;
    }
}
