package com.baidu.blemeshota;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.baidu.dueros.tob.core.network.NetworkHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import peers.OtaResultEndpoint;

@RunWith(RobolectricTestRunner.class)
public class OTAHelperTest extends OtaTestBase {
    OtaResultEndpoint endpoint;
    Activity page;

    @Before
    public void setUp() throws Exception {
        NetworkHelper.getInstance().init(null).build();
        endpoint = new OtaResultEndpoint().start();
        page = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        endpoint.shutdown();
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
