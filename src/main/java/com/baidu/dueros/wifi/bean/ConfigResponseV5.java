package com.baidu.dueros.wifi.bean;

/**
 * The cloud's answer to the device-key and bind requests: status 0 is success.
 */
public class ConfigResponseV5 {
    private Integer status;
    private Data data;

    public Integer getStatus() {
        return status;
    }

    public Data getData() {
        return data;
    }

    /**
     * The keys the cloud issues for a device.
     */
    public static class Data {
        private String deviceKey;
        private String sDeviceKey;
        private String sKey;
        private String dcIV;
        private String dcKey;

        public String getDeviceKey() {
            return deviceKey;
        }

        public String getsDeviceKey() {
            return sDeviceKey;
        }

        public String getsKey() {
            return sKey;
        }

        public String getDcIV() {
            return dcIV;
        }

        public String getDcKey() {
            return dcKey;
        }
    }
}
