/*
 * Pairs two int values, uname and upass, with plain accessors. It defines no equals or hashCode,
 * so hash sets compare instances by identity.
 */
package com.baidu.dueros.tob.deployment.service;

public class PassInfo {
    private int uname;
    private int upass;

    public PassInfo(int uname, int upass) {
        this.uname = uname;
        this.upass = upass;
    }

    public int getUname() {
        return uname;
    }

    public int getUpass() {
        return upass;
    }

    public void setUname(int uname) {
        this.uname = uname;
    }

    public void setUpass(int upass) {
        this.upass = upass;
    }
}
