package com.baidu.otaplugin.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import app.update.info.OtaStatus;

/**
 * Stores the battery charge as a percentage in OtaStatus.batteryLevel, or -1 when the reading
 * can't be used.
 */
public class BatteryChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1); // 当前电量
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100); // 总电量
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1); // 充电状态
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        // The scale check guards the division below. A zero level with no charger and unknown
        // status is treated as no reading.
        if ((level <= 0 && plugged == 0 && status == BatteryManager.BATTERY_STATUS_UNKNOWN) || scale <= 0) {
            OtaStatus.batteryLevel = -1;
        } else {
            // The level is scaled to 0–100 whatever the scale, e.g. level 45 with scale 50 gives
            // 90.
            OtaStatus.batteryLevel = (level * 100) / scale;
        }
    }
}
