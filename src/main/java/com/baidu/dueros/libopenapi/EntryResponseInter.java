/*
 * Response wrapper for a single-model payload. It stores the JSON "status" and "msg" fields as a
 * code and a message, exposed as a new Status on each call, and data and target refer to the same
 * field.
 */
package com.baidu.dueros.libopenapi;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class EntryResponseInter<T> implements IResponseInter<T>, Serializable {
    private T data;
    @SerializedName("status")
    private int code;
    private String msg;

    public Status getStatus() {
        return new Status(this.code, this.msg);
    }

    public T getTarget() {
        return this.data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public void setStatus(Status status) {
        // A null status leaves the current code and message unchanged.
        if (status != null) {
            this.code = status.getCode();
            this.msg = status.getMsg();
        }
    }

    public void setTarget(T target) {
        setData(target);
    }
}
