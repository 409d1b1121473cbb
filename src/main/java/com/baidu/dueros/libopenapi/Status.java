/*
 * A server answer's status as a numeric code and its message, both changeable after construction
 * and Serializable with the object.
 */
package com.baidu.dueros.libopenapi;

import java.io.Serializable;

public class Status implements Serializable {
    private int code;
    private String msg;

    public Status(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
