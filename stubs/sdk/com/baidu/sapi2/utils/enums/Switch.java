// Stand-in for the sign-in SDK's Switch enum (com.baidu.sapi2, a sign-in service not rebuilt here).
package com.baidu.sapi2.utils.enums;

public enum Switch {
    ON, OFF
}
