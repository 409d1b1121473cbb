/*
 * The test drives VCompass through its static handler to check that message 1 registers one
 * orientation sensor listener and message 2 removes it.
 */
package com.baidu.vi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class VCompassTest {
    @Test
    public void theEngineMessagesRegisterAndUnregisterTheOrientationSensor() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Without an orientation sensor in the shadow manager there is nothing to register
        // against.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        // the map engine (native, absent) drives the compass through these messages
        Field field = VCompass.class.getDeclaredField("handler");
        field.setAccessible(true);
        // The field is static, so it is read with a null instance.
        Handler engine = (Handler) field.get(null);
        VCompass compass = new VCompass();

        engine.obtainMessage(1, compass).sendToTarget();
        // The message runs only once the main looper is idled, which makes the listener count that
        // follows reliable.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(sensors).getListeners().size());

        engine.obtainMessage(2, compass).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(sensors).getListeners().size());
    }
}
