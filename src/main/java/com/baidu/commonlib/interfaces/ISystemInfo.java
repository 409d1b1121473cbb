package com.baidu.commonlib.interfaces;

/**
 * The device a product runs on, as the OTA SDK reports it.
 */
public interface ISystemInfo {
    String getCPU();

    String getModel();

    String getVersion();
}
