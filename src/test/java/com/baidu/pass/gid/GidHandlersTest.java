/*
 * Robolectric tests cover TimingReceiver's broadcasts and BaiduGIDContentProvider. Events the
 * receiver raises are read as log messages under the tag GidServiceManager, and alarms are read
 * through the shadow AlarmManager. The hourly action must schedule the next hourly alarm and raise
 * TIME_FREQ, screen on must raise only its own event, and the provider must return an inserted row
 * through a LIKE query.
 */
package com.baidu.pass.gid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import com.baidu.pass.gid.provider.BaiduGIDContentProvider;
import com.baidu.pass.gid.service.TimingReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GidHandlersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the app's AlarmManager, used to read what the receiver scheduled.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    /**
     * Returns the messages logged under the tag in order, so a test can compare the complete
     * sequence of events.
     */
    private List<String> events() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GidServiceManager")) {
            events.add(item.msg);
        }
        return events;
    }

    @Test
    public void hourlyAlarmSchedulesTheNextAndRaisesTheTimeEvent() {
        // setPackage keeps delivery inside the app's own package.
        app.sendBroadcast(new Intent(TimingReceiver.ACTION_HOURS_FREQUENCY).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // Robolectric's clock does not move during idle(), so the trigger time is exactly the
        // current elapsedRealtime plus one hour.
        assertEquals(SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR, alarm.getTriggerAtMs());
        assertEquals(TimingReceiver.ACTION_HOURS_FREQUENCY,
                shadowOf(alarm.operation).getSavedIntent().getAction());
        assertEquals(List.of("onEvent TIME_FREQ"), events());
    }

    @Test
    public void screenOnRaisesItsEventAndNoActionDoesNothing() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // An intent without an action is passed straight to onReceive and must add no event and no
        // alarm.
        new TimingReceiver().onReceive(app, new Intent());

        assertEquals(List.of("onEvent SYSTEM_SCREEN_ON"), events());
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void providerAnswersAQuery() {
        Uri uri = BaiduGIDContentProvider.getContentUri(app);
        ContentValues values = new ContentValues();
        values.put(BaiduGIDContentProvider.ProcessColumns.PROCESS_NAME_COLUMN, "com.baidu.dueros.tob.deployment:ota");
        app.getContentResolver().insert(uri, values);

        try (Cursor cursor = app.getContentResolver().query(uri, null,
                BaiduGIDContentProvider.ProcessColumns.PROCESS_NAME_COLUMN + " LIKE ?", new String[]{"%:ota"}, null)) {
            assertTrue(cursor.moveToFirst());
            // The test expects column 1 to hold the process name.
            assertEquals("com.baidu.dueros.tob.deployment:ota", cursor.getString(1));
            assertEquals(1, cursor.getCount());
        }
    }
}
