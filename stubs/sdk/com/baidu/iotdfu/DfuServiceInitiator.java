// Stand-in for the BLE DFU library's service starter (com.baidu.iotdfu), which cannot be had.
package com.baidu.iotdfu;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.baidu.iotdfu.internal.BleDeviceOTAInfo;

/**
 * Collects the DFU settings for one device and starts a DfuBaseService with them.
 */
public class DfuServiceInitiator {
    private final Intent intent = new Intent();
    private boolean foreground;

    public DfuServiceInitiator(String deviceAddress) {
        intent.putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, deviceAddress);
    }

    public DfuServiceInitiator setDisableNotification(boolean disable) {
        intent.putExtra(DfuBaseService.EXTRA_DISABLE_NOTIFICATION, disable);
        return this;
    }

    public DfuServiceInitiator setKeepBond(boolean keepBond) {
        intent.putExtra(DfuBaseService.EXTRA_KEEP_BOND, keepBond);
        return this;
    }

    /** How many more times the connection is tried after a failed one. */
    public DfuServiceInitiator setNumberOfRetries(int retries) {
        intent.putExtra(DfuBaseService.EXTRA_RETRIES, retries);
        return this;
    }

    public DfuServiceInitiator setForeground(boolean foreground) {
        this.foreground = foreground;
        intent.putExtra(DfuBaseService.EXTRA_FOREGROUND, foreground);
        return this;
    }

    public DfuServiceInitiator setBleDeviceOTAInfo(BleDeviceOTAInfo info) {
        intent.putExtra(DfuBaseService.EXTRA_OTA_INFO, info);
        return this;
    }

    /** The image: read from path, or from uri when path is null. */
    public DfuServiceInitiator setBinOrHex(int fileType, Uri uri, String path) {
        intent.putExtra(DfuBaseService.EXTRA_FILE_TYPE, fileType);
        intent.putExtra(DfuBaseService.EXTRA_FILE_URI, uri);
        intent.putExtra(DfuBaseService.EXTRA_FILE_PATH, path);
        return this;
    }

    public void start(Context context, Class<? extends DfuBaseService> service) {
        intent.setClass(context, service);
        if (foreground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
