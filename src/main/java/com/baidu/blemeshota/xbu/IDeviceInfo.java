/*
 * System info that also carries a device identifier, which BesDeviceInfo implements.
 */
package com.baidu.blemeshota.xbu;

import com.baidu.commonlib.interfaces.ISystemInfo;

public interface IDeviceInfo extends ISystemInfo {
    String getDeviceId();
}
