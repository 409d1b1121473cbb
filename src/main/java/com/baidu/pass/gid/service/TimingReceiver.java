/*
 * Turns two broadcasts into ServiceManager events: the periodic frequency alarm becomes TIME_FREQ
 * and screen-on becomes SYSTEM_SCREEN_ON. It logs and drops a missing action and ignores other
 * actions.
 */
package com.baidu.pass.gid.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.baidu.pass.gid.GidStorage;
import com.baidu.pass.gid.utils.GIDEvent;
import com.baidu.pass.ndid.base.utils.LogUtil;

public class TimingReceiver extends BroadcastReceiver {
    public static final String TIMING_TAG = "GidTimingReceiver";

    /*频率定时的广播*/
    public static final String ACTION_HOURS_FREQUENCY = "com.baidu.pass.gid.ACTION_HOURS_FREQUENCY";

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.log(TIMING_TAG, "TimingReceiver.onReceive()");

        String action = intent.getAction();
        if (action == null) {
            LogUtil.log(TIMING_TAG, "TimingReceiver.onReceive() action null");
            return;
        }

        // The alarm is scheduled again on every delivery, before the event is raised, with the
        // interval read from the stored strategy at that moment, so a changed strategy applies
        // from the next round.
        if (ACTION_HOURS_FREQUENCY.equals(action)) {
            ServiceManager.scheduleAlarm(
                    context,
                    ACTION_HOURS_FREQUENCY,
                    10,
                    GidStorage.getInstance(context).getStrategy().getTimingInterval()
            );

            ServiceManager.getInstance(context).onEvent(GIDEvent.TIME_FREQ);
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            ServiceManager.getInstance(context).onEvent(GIDEvent.SYSTEM_SCREEN_ON);
        }

    }

}
