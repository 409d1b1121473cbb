package com.baidu.dueros.wifi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.wifi.WifiConfiguration;
import android.os.Looper;

import com.baidu.dueros.wifi.bean.DeviceWifiListVO;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import peers.ProvisioningCloud;
import peers.ProvisioningDevice;

/**
 * wifi.Config driven as the channel plugin drives it, against the provisioning device and cloud peers.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ProvisioningCloud cloud = new ProvisioningCloud()
            .addUser("user-bduss", "user-1").addDevice("device-1", "client-1", "secret-1");
    private final List<Integer> connections = new CopyOnWriteArrayList<>();
    private final List<Integer> states = new CopyOnWriteArrayList<>();
    private final IConfig.Listener listener = new IConfig.Listener() {
        @Override
        public void onWifiList(int code, String message, DeviceWifiListVO deviceWifiList) {
        }

        @Override
        public void onStateChange(int code, IConfig.Result result) {
            states.add(code);
        }

        @Override
        public void receiveSevenMessage(byte status, byte errorReason) {
        }

        @Override
        public void receiveUnknownMessage() {
        }

        @Override
        public void receiveBleConnectionResponse(int code, String message) {
            connections.add(code);
        }
    };
    private ProvisioningDevice device;
    private Config config;

    @Before
    public void setUp() throws Exception {
        ProvisioningDevice.bluetoothOn(app);
        cloud.start();
        device = new ProvisioningDevice("xiaodu-A1B2", "00:11:22:33:44:55")
                .identity("device-1", "client-1", "secret-1").network("Home", "pass1234").network("Cafe", null);
    }

    @After
    public void tearDown() throws Exception {
        config.stop();
        cloud.stop();
    }

    /** As AppPlugin.bleConnect: a new Config on a new BleLinkLayer, connected with log id "111". */
    private void connect() {
        config = new Config(app);
        config.setLinkLayer(new BleLinkLayer(app, device.device()));
        config.bleConnect("111", listener);
        await(() -> connections.contains(2000));
    }

    /** As AppPlugin.startConfig: the SSID and password quoted. */
    private void startConfig(String ssid, String password) {
        WifiConfiguration wifi = new WifiConfiguration();
        wifi.SSID = "\"" + ssid + "\"";
        wifi.preSharedKey = "\"" + password + "\"";
        config.startConfig(wifi, "user-bduss", 5);
    }

    private static void await(BooleanSupplier condition) {
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    @Test
    public void stopDisconnects() {
        connect();
        config.stop();
        assertTrue(connections.contains(2003));
        assertFalse(device.isConnected());
    }

    @Test
    public void refusedKeysGive2026AndStop() {
        device.identity("device-1", "client-1", "another-secret");
        connect();
        startConfig("Home", "pass1234");
        await(() -> states.contains(2026));
        await(() -> !device.isConnected());
        assertFalse(states.contains(2030));
    }
}
