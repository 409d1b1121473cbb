/*
 * Feeds a smoothed compass heading to native code. A static Handler registers this object's
 * orientation listener with the SensorManager on message 1 and unregisters it on message 2, each
 * message carrying the VCompass. Every orientation event is smoothed by limitedSmooth against
 * currentAngle and passed as an integer to the native updateCompass.
 */
package com.baidu.vi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;

import java.util.List;

/**
 * 方向传感器
 */
public class VCompass {

    /**
     * 处理注册，反注册
     */
    @SuppressLint("HandlerLeak")
    private final static Handler handler = new Handler() {

        // Runs on the Looper of the thread that initialized the class, since the static Handler is
        // created without one. A message with no VCompass in obj is ignored.
        @Override
        public void handleMessage(Message msg) {
            VCompass compass = (VCompass) msg.obj;
            if (null == compass) {
                return;
            }

            switch (msg.what) {

                case 1: {
                    final Context context = VIContext.getContext();

                    if (null == compass.sensorManager) {
                        compass.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                    }

                    final List<Sensor> sensors = compass.sensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
                    // A device with no orientation sensor gets no listener, and only the first
                    // listed sensor is used.
                    if (sensors.size() > 0) {
                        final Sensor sensor = sensors.get(0);
                        compass.sensorManager.registerListener(compass.sensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
                    }
                }
                break;
                case 2:
                    // Relies on an earlier message 1 having set sensorManager.
                    compass.sensorManager.unregisterListener(compass.sensorListener);
                    break;
            }
        }
    };

    /**
     * 传感器管理器,与Local SensorListener相关的对象
     */
    private SensorManager sensorManager = null;

    /**
     * 最大步长
     */
    private float maxStep = 2;
    /**
     * 优化角度范围，
     */
    private int lastDegree = 0;

    /**
     * 返回刷新后的角度.
     *
     * @param angle 角度
     * @return 刷新后的角度
     */
    private float updateAngle(float angle) {
        currentAngle = limitedSmooth(currentAngle, angle, maxStep);
        return currentAngle;
    }

    /**
     * 返回合理的角度变化.
     *
     * @param origin 原点角度
     * @param angle  最终角度
     * @param step   步长
     * @return 变化的角度
     */
    private float limitedSmooth(float origin, float angle, float step) {
        // A jump beyond 180 degrees, such as origin 350 to angle 5 (offset 345), returns the angle
        // directly. A change over step, such as 10 to 20 with step 2, moves halfway, to 15. A
        // change within step, such as 10 to 11, keeps 10.
        double offset = origin - angle;
        if (offset > 180 || offset < -180) {
            return angle;
        }

        if (Math.abs(origin - angle) > step) {
            return (float) ((origin + angle) / 2.0);
        }

        return origin;
    }

    /**
     * 方向传感器监听
     */
    private SensorEventListener sensorListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
                // Only values[0] is used, and the int cast truncates the smoothed value, so 15.7
                // becomes 15.
                final int degree = (int) updateAngle(event.values[0]);
                VCompass.this.updateCompass(degree);
            }
        }
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // 传感器精度变化时，回调此方法
        }

    };
    private native void updateCompass(int degree);

    /**
     * Starts at 0, so the first reading is smoothed against 0.
     */
    private float currentAngle;
}
