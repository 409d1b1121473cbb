package com.baidu.dueros.wifi.bean;

/**
 * What a device says it can do beyond provisioning: db, it wants a BDUSS of its own.
 */
public class DeviceExtraAbilityOutput {
    private boolean db;

    public boolean isDb() {
        return db;
    }
}
