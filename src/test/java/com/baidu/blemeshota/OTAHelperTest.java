package com.baidu.blemeshota;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.baidu.dueros.tob.core.event.OTAStatusEvent;
import com.baidu.dueros.tob.core.network.NetworkHelper;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import peers.OtaResultEndpoint;

@RunWith(RobolectricTestRunner.class)
public class OTAHelperTest extends OtaTestBase {
    public final List<OTAStatusEvent> events = new CopyOnWriteArrayList<>();
    OtaResultEndpoint endpoint;
    Activity page;

    @Subscribe
    public void onOTAStatus(OTAStatusEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() throws Exception {
        NetworkHelper.getInstance().init(null).build();
        endpoint = new OtaResultEndpoint().start();
        EventBus.getDefault().register(this);
        page = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        endpoint.shutdown();
    }

    @Test
    public void multiUpgradeReportsEachStateToThePageAndTheServer() throws Exception {
        OTAHelper.INSTANCE.startOTA(startOtaExtras(), page);
        runUntil(() -> !events.isEmpty() && "otaEnd".equals(events.get(events.size() - 1).getOtaState()));
        OTAStatusEvent end = events.get(events.size() - 1);
        assertEquals("mesh1" + MAC, end.getDeviceId());
        assertEquals(0, (int) end.getErrorCode());
        assertEquals(100, (int) end.getOtaProgress());
        assertEquals("otaConnected", events.get(0).getOtaState());
        assertEquals(OTAUtils.versionToHex("1.0.2"), device.version());

        runUntil(() -> endpoint.results.size() == events.size());
        JsonObject reported = endpoint.results.stream()
                .filter(result -> "otaEnd".equals(result.get("otaState").getAsString())).findFirst().get();
        assertEquals("mesh1" + MAC, reported.get("deviceId").getAsString());
        assertEquals("1.0.2", reported.get("targetVersion").getAsString());
        assertEquals(0, reported.get("errorCode").getAsInt());
    }

    @Test
    public void abortStopsTheDfuService() throws Exception {
        OTAHelper.INSTANCE.startOTA(startOtaExtras(), page);
        runUntil(() -> dfu != null);
        OTAHelper.INSTANCE.aborOTA();
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(OTADfuService.class.getName(), stopped.getComponent().getClassName());
    }
}
