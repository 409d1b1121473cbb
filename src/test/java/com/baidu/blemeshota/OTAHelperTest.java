/*
 * Tests OTAHelper.INSTANCE, which starts an OTA from a page activity, in the setting OtaTestBase
 * builds. setUp builds the network client, starts OtaResultEndpoint to collect the results the
 * helper reports, and creates a bare Activity to act as the page. One test aborts once runUntil
 * has created the DFU service and expects that service to be stopped. The other denies
 * BLUETOOTH_CONNECT, uses a different mac, and expects both a reported result and an EventBus
 * OTAStatusEvent for that device.
 */
package com.baidu.blemeshota;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.baidu.dueros.tob.core.event.OTAStatusEvent;
import com.baidu.dueros.tob.core.network.NetworkHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import peers.OtaResultEndpoint;

@RunWith(RobolectricTestRunner.class)
public class OTAHelperTest extends OtaTestBase {
    OtaResultEndpoint endpoint;
    Activity page;
    /**
     * Copy-on-write, because events may be delivered on a thread other than the one that reads the
     * list.
     */
    final List<OTAStatusEvent> statuses = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        NetworkHelper.getInstance().init(null).build();
        endpoint = new OtaResultEndpoint().start();
        page = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        endpoint.shutdown();
        // Only one test registers, and unregistering here stops this instance from receiving
        // events posted in later tests.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onStatus(OTAStatusEvent event) {
        statuses.add(event);
    }

    @Test
    public void abortStopsTheDfuService() throws Exception {
        OTAHelper.INSTANCE.startOTA(startOtaExtras(), page);
        // The abort needs a running DFU service to stop, so the test waits until runUntil has
        // built one.
        runUntil(() -> dfu != null);
        OTAHelper.INSTANCE.abortOTA();
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(OTADfuService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void withoutBluetoothPermissionTheRequestedDevicesOtaEnds() throws Exception {
        EventBus.getDefault().register(this);
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        Bundle extras = startOtaExtras();
        extras.putString("mac", "a1b2c3d4e5f6");
        OTAHelper.INSTANCE.startOTA(extras, page);
        // Three seconds of main-looper time let the helper's delayed steps run before the test
        // polls for a reported result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        runUntil(() -> !endpoint.results.isEmpty());
        // The expected id is productId "Mesh1" in lower case followed by the mac, not the deviceId
        // extra "mesh-<pid>".
        assertEquals("mesh1a1b2c3d4e5f6", endpoint.results.get(0).get("deviceId").getAsString());
        assertEquals(99, endpoint.results.get(0).get("errorCode").getAsInt());
        assertEquals("mesh1a1b2c3d4e5f6", statuses.get(0).getDeviceId());
    }
}
