// Stand-in for the BLE DFU library's OTA parameters (com.baidu.iotdfu), which cannot be had.
package com.baidu.iotdfu.internal;

import java.io.Serializable;

/**
 * What the DFU service needs to upgrade one device; travels in the service's start intent.
 */
public class BleDeviceOTAInfo implements Serializable {
    private int confirmRandom;
    private String authValue;
    private String mac;
    private String checkValueOfImage;
    private int otaVersion;
    private int breakpointRandom;
    private int isNeedDoubleCheck;
    private int overwriteDelay;
    private String productId;
    private int isNoNeedScanAfterReload;

    /** CRC32 of the image file as lowercase hex, what the device must report after the transfer. */
    public String getCheckValueOfImage() {
        return checkValueOfImage;
    }

    /** The version the image carries, packed as OTAUtils.versionToHex packs it. */
    public int getOtaVersion() {
        return otaVersion;
    }

    /** Milliseconds to wait before the device overwrites its running image with the new one. */
    public int getOverwriteDelay() {
        return overwriteDelay;
    }

    /** 0: read the version the device runs after its reload; otherwise skip that. */
    public int getIsNoNeedScanAfterReload() {
        return isNoNeedScanAfterReload;
    }

    public static class Builder {
        private final BleDeviceOTAInfo info = new BleDeviceOTAInfo();

        public Builder setConfirmRandom(int confirmRandom) {
            info.confirmRandom = confirmRandom;
            return this;
        }

        public Builder setAuthValue(String authValue) {
            info.authValue = authValue;
            return this;
        }

        public Builder setMac(String mac) {
            info.mac = mac;
            return this;
        }

        public Builder setCheckValueOfImage(String checkValueOfImage) {
            info.checkValueOfImage = checkValueOfImage;
            return this;
        }

        public Builder setOtaVersion(int otaVersion) {
            info.otaVersion = otaVersion;
            return this;
        }

        public Builder setBreakpointRandom(int breakpointRandom) {
            info.breakpointRandom = breakpointRandom;
            return this;
        }

        public Builder setIsNeedDoubleCheck(int isNeedDoubleCheck) {
            info.isNeedDoubleCheck = isNeedDoubleCheck;
            return this;
        }

        public Builder setOverwriteDelay(int overwriteDelay) {
            info.overwriteDelay = overwriteDelay;
            return this;
        }

        public Builder setProductId(String productId) {
            info.productId = productId;
            return this;
        }

        public Builder setIsNoNeedScanAfterReload(int isNoNeedScanAfterReload) {
            info.isNoNeedScanAfterReload = isNoNeedScanAfterReload;
            return this;
        }

        public BleDeviceOTAInfo build() {
            return info;
        }
    }
}
