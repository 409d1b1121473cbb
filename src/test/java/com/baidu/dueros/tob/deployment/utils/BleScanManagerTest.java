package com.baidu.dueros.tob.deployment.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import peers.ProvisioningDevice;

@RunWith(RobolectricTestRunner.class)
public class BleScanManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<List<Map<String, Object>>> results = new ArrayList<>();

    @Before
    public void setUp() {
        LocalDisplay.init(app);
        ProvisioningDevice.bluetoothOn(app);
    }

    @Test
    public void scanHandsOnProvisionableDevicesOnly() {
        BleScanManager.getInstance().startScan(results::add);
        new ProvisioningDevice("xiaodu-A1B2", "00:11:22:33:44:55").advertise();
        new ProvisioningDevice("speaker-9", "00:11:22:33:44:66").advertise();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, results.size());
        assertEquals(1, results.get(0).size());
        Map<String, Object> device = results.get(0).get(0);
        assertEquals("xiaodu-A1B2", device.get("name"));
        assertEquals("xiaodu-A1B2", device.get("bluetoothDeviceName"));
        assertEquals("5", device.get("scannerVersion"));
        assertEquals(BleScanManager.DUEROS_BLE_SERVICE_UUID, device.get("serviceUuid"));
        assertEquals("00:11:22:33:44:55", device.get("address"));
    }

    @Test
    public void stopScanEndsTheScan() {
        BleScanManager.getInstance().startScan(results::add);
        BleScanManager.getInstance().stopScan();
        new ProvisioningDevice("xiaodu-A1B2", "00:11:22:33:44:55").advertise();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertTrue(results.isEmpty());
    }

    @Test
    public void scanWithBluetoothOffReportsFailure() {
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
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(1), states);
    }
}
