package com.baidu.dueros.wifi.bean;

import java.util.List;

/**
 * The gateway's answer to the device-id request: status 0, data.resources[0].payload.deviceId.
 */
public class DeviceIdOutput {
    public int status;
    public Data data;

    public static class Data {
        public List<Resource> resources;
    }

    public static class Resource {
        public Payload payload;
    }

    public static class Payload {
        public String deviceId;
    }
}
