/*
 * Response wrapper for list payloads. The JSON "status" and "msg" fields are stored as a code and
 * a message and exposed together as a Status, while data and target are two names for the same
 * list.
 */
package com.baidu.dueros.libopenapi;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class EntryListResponseInter<T> implements IResponseInter<List<T>>, Serializable {
    private List<T> data;
    @SerializedName("status")
    private int code;
    private String msg;

    public List<T> getData() {
        return this.data;
    }

    /**
     * Returns a new Status built from the fields, so changing it has no effect until it is passed
     * to setStatus.
     */
    public Status getStatus() {
        return new Status(this.code, this.msg);
    }

    public List<T> getTarget() {
        return this.data;
    }

    public void setData(List<T> data) {
        this.data = data;
    }

    public void setStatus(Status status) {
        // A null status is ignored, and the previous code and message are kept.
        if (status != null) {
            this.code = status.getCode();
            this.msg = status.getMsg();
        }
    }

    public void setTarget(List<T> target) {
        setData(target);
    }
}
