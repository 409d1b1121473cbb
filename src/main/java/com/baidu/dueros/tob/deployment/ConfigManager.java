package com.baidu.dueros.tob.deployment;

import android.bluetooth.BluetoothDevice;

/**
 * The speaker picked for provisioning, handed from the scan screen to the provisioning.
 */
public class ConfigManager {
    private static final ConfigManager INSTANCE = new ConfigManager();

    public BluetoothDevice mChoseDevice;

    public static ConfigManager getInstance() {
        return INSTANCE;
    }
}
