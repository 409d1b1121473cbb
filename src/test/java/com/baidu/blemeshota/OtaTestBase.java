package com.baidu.blemeshota;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.baidu.blemeshota.xbu.XbuSdkHelper;
import com.baidu.dueros.tob.core.LocalDisplay;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import peers.DfuDevicePeer;
import peers.OtaServer;

/**
 * The BLE-mesh OTA's world: the app's OTA SDK started, the OTA server with a product whose newer firmware
 * (1.0.2) it serves, a phone with Bluetooth LE on and its permissions granted, and the device (1.0.1) in range.
 */
public abstract class OtaTestBase {
    protected static final String SECRET = Base64.encodeToString("xbu-secret".getBytes(), Base64.NO_WRAP);
    protected static final String MAC = "aabbccddeeff";
    static int lastPid = 31000;

    protected Application app;
    OtaServer server;
    OtaServer.Firmware firmware;
    protected DfuDevicePeer device;
    protected String pid;
    /** The DFU service the app started, once it has. */
    volatile OTADfuService dfu;

    @Before
    public void setUpWorld() throws Exception {
        app = RuntimeEnvironment.getApplication();
        LocalDisplay.init(app);
        XbuSdkHelper.getInstance().initOtaSdk(app);
        XbuSdkHelper.getInstance().onCreate();
        server = OtaServer.start();
        pid = String.valueOf(++lastPid);
        server.addProduct(pid, SECRET);
        byte[] data = new byte[3000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 13);
        }
        firmware = server.addPackage(pid, "com.android.system", "1.0.2", data);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION);
        device = new DfuDevicePeer("AA:BB:CC:DD:EE:FF", OTAUtils.versionToHex("1.0.1"));
    }

    @After
    public void tearDownWorld() throws Exception {
        server.stop();
        // Robolectric does not destroy a stopped service: destroy the DFU service here, as the system does, so that
        // its thread ends and its broadcasts are delivered in this test, not in the next.
        if (dfu != null) {
            dfu.onDestroy();
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().equals("DfuBaseService")) {
                    thread.join(5000);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** What the page's startOTA hands on (WebJavascriptInterface.startOTA) for the device. */
    protected Bundle startOtaExtras() {
        Bundle extras = new Bundle();
        extras.putString("initVersion", "1.0.1");
        extras.putString("mac", MAC);
        extras.putString("deviceId", "mesh-" + pid);
        extras.putString("xbuPid", pid);
        extras.putString("xbuSecret", SECRET);
        extras.putString("random", "1a2b");
        extras.putString("authValue", "00112233445566778899aabbccddeeff");
        extras.putString("guideUrl", "http://127.0.0.1:9/guide.png");
        extras.putString("guideContent", "Press the button on the device");
        extras.putString("firmwareDescription", "Faster pairing");
        extras.putString("firmwareVersion", "1.0.2");
        extras.putInt("isNeedDoubleCheck", 0);
        extras.putInt("overwriteDelay", 0);
        extras.putString("productId", "Mesh1");
        extras.putInt("isNoNeedScanAfterReload", 0);
        return extras;
    }

    /** Lets the main looper run, and starts the services the app starts, until done (at most 30 s). */
    protected void runUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null && OTADfuService.class.getName().equals(started.getComponent().getClassName())) {
                dfu = Robolectric.buildService(OTADfuService.class, started).create().startCommand(0, 1).get();
            }
            Thread.sleep(10);
        }
    }
}
