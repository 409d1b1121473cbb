package com.baidu.blemeshota;

import static org.junit.Assert.assertEquals;

import com.baidu.blemeshota.xbu.IotXBUHelp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class IotXBUHelpTest extends OtaTestBase {
    final BlockingQueue<List<Object>> results = new LinkedBlockingQueue<>();

    List<Object> check(String version, String deviceId) throws InterruptedException {
        IotXBUHelp.checkIotUpdateByXBU(version, deviceId, pid, SECRET,
                (errorNo, haveNewVer, description, newVersion, currentVersion, message) ->
                        results.add(Arrays.asList(errorNo, haveNewVer, description, newVersion, currentVersion)));
        return results.poll(20, TimeUnit.SECONDS);
    }

    @Test
    public void checkReportsNewerFirmwareAndTheLatestWhenCurrent() throws Exception {
        assertEquals(Arrays.asList(0, true, "version 1.0.2", "1.0.2", "1.0.1"), check("1.0.1", "mesh-a"));
        assertEquals(Arrays.asList(3, false, null, null, null), check("1.0.2", "mesh-b"));
    }
}
