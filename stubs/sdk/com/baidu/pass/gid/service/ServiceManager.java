// Stand-in for the account SDK's GID service manager: sets the timing alarms, registers the connectivity
// receiver and takes the SDK's events. The GID server check an event leads to belongs to the sign-in service
// and is not rebuilt here: the event is logged.
package com.baidu.pass.gid.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.SystemClock;

import com.baidu.pass.gid.utils.GIDEvent;
import com.baidu.pass.ndid.base.utils.LogUtil;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ServiceManager {
    private static final String TAG = "GidServiceManager";
    private static ServiceManager instance;

    private ServiceManager(Context context) {
        Executor executor = Executors.newSingleThreadExecutor();
        context.registerReceiver(new ConnectReceiver(executor::execute),
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static synchronized ServiceManager getInstance(Context context) {
        if (instance == null) {
            instance = new ServiceManager(context.getApplicationContext());
        }
        return instance;
    }

    /** Sends the broadcast action to this app once interval ms have passed; requestCode tells the alarms apart. */
    public static void scheduleAlarm(Context context, String action, int requestCode, long interval) {
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        PendingIntent operation = PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval, operation);
    }

    public void onEvent(GIDEvent event) {
        LogUtil.log(TAG, "onEvent " + event);
    }
}
