package com.baidu.commonlib.interfaces;

/**
 * Handed to the app through IOtaListener.initService once the OTA SDK is set up.
 */
public interface IOtaSdkHelper {
}
