// Stand-in for the account SDK's GID store: keeps the GID strategy in the app's preferences; its timing
// interval is one hour until the GID service stores another.
package com.baidu.pass.gid;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;

public class GidStorage {
    private static GidStorage instance;
    private final SharedPreferences preferences;

    private GidStorage(Context context) {
        preferences = context.getSharedPreferences("gid_storage", Context.MODE_PRIVATE);
    }

    public static synchronized GidStorage getInstance(Context context) {
        if (instance == null) {
            instance = new GidStorage(context.getApplicationContext());
        }
        return instance;
    }

    public Strategy getStrategy() {
        return new Strategy(preferences.getLong("timing_interval", AlarmManager.INTERVAL_HOUR));
    }

    public static class Strategy {
        private final long timingInterval;

        Strategy(long timingInterval) {
            this.timingInterval = timingInterval;
        }

        /** Milliseconds between two timing alarms. */
        public long getTimingInterval() {
            return timingInterval;
        }
    }
}
