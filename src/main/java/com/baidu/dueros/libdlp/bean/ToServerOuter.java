package com.baidu.dueros.libdlp.bean;

/**
 * A message to the server. Writers key their pending results by the object itself, so equals and
 * hashCode stay those of Object.
 */
public class ToServerOuter {
    private String uuid;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
