// Stand-in for the sign-in SDK's Domain enum (com.baidu.sapi2, a sign-in service not rebuilt here).
package com.baidu.sapi2.utils.enums;

public enum Domain {
    DOMAIN_ONLINE;

    public Domain forceHttps(boolean https) {
        return this;
    }
}
