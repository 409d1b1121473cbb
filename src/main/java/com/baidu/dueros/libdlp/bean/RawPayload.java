/*
 * A payload carrying only an integer status, which is 0 unless set.
 */
package com.baidu.dueros.libdlp.bean;

public class RawPayload {
    private int status;

    public int getStatus() {
        return status;
    }
}
