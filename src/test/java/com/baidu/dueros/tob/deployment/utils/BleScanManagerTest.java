/*
 * Robolectric tests check the states BleScanner reports through IScanner.Listener under the shadow
 * Bluetooth adapter. setUp runs LocalDisplay.init and turns Bluetooth on for each test. The
 * expected outcomes are [1] when Bluetooth is off at start, [1] for a scanner built with service
 * UUID "1111" that cannot start, and [0, 2] for a running scan that is stopped after Bluetooth is
 * switched off.
 */
package com.baidu.dueros.tob.deployment.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.baidu.dueros.libscan.BleScanner;
import com.baidu.dueros.libscan.IScanner;
import com.baidu.dueros.tob.core.LocalDisplay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import peers.ProvisioningDevice;

@RunWith(RobolectricTestRunner.class)
public class BleScanManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        LocalDisplay.init(app);
        ProvisioningDevice.bluetoothOn(app);
    }

    @Test
    public void scanWithBluetoothOffReportsFailure() {
        // Undoes the Bluetooth-on from setUp before the scan starts.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        List<Integer> states = new ArrayList<>();
        new BleScanner(app).start(300, new IScanner.Listener<Object, String>() {
            @Override
            public void onScanResults(HashMap<Object, String> scanResults) {
            }

            @Override
            public void onStateChange(int state) {
                states.add(state);
            }
        });
        // State changes are posted to the main looper, so they reach the list only after idle.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(1), states);
    }

    @Test
    public void scanThatCannotStartReportsFailure() {
        List<Integer> states = new ArrayList<>();
        // This scanner is expected to report only state 1, which shows that the scan never
        // reported 0.
        new BleScanner(new BleScanner.Builder().setServiceUUID("1111"), app).start(300, states(states));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(1), states);
    }

    @Test
    public void stopAfterBluetoothIsSwitchedOffEndsTheScan() {
        List<Integer> states = new ArrayList<>();
        BleScanner scanner = new BleScanner(app);
        // The first idle lets the start report 0; Bluetooth is then switched off before stop, and
        // stop must still report 2 and end the scan.
        scanner.start(30, states(states));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        scanner.stop();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(0, 2), states);
    }

    /** A listener that records the states the scan reports. */
    private static IScanner.Listener<Object, String> states(List<Integer> states) {
        return new IScanner.Listener<Object, String>() {
            @Override
            public void onScanResults(HashMap<Object, String> scanResults) {
            }

            @Override
            public void onStateChange(int state) {
                states.add(state);
            }
        };
    }
}
