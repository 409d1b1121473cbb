package com.baidu.dueros.wifi.bean;

/**
 * The cloud's answer to the device-BDUSS request: errno 0 is success.
 */
public class DeviceBdussOutput {
    private int errno;
    private String bduss;

    public int getErrno() {
        return errno;
    }

    public String getBduss() {
        return bduss;
    }
}
