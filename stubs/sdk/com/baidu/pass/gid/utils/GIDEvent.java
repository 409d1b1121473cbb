// Stand-in for the account SDK's GID events: the ones its receivers raise.
package com.baidu.pass.gid.utils;

public enum GIDEvent {
    TIME_FREQ,
    SYSTEM_SCREEN_ON
}
