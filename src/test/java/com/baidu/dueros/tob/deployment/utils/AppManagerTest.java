package com.baidu.dueros.tob.deployment.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.baidu.blemeshota.xbu.XbuSdkHelper;
import com.baidu.dueros.common.Config;
import com.baidu.dueros.tob.core.LocalDisplay;
import com.baidu.dueros.tob.core.network.CommonRequest;
import com.baidu.dueros.tob.core.network.ICallback;
import com.baidu.dueros.tob.core.network.NetworkHelper;
import com.baidu.dueros.tob.core.network.Response;
import com.baidu.sapi2.SapiAccountManager;
import com.baidu.sapi2.SapiConfiguration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Job 2: AppManager.init sets up the network stack and the account SDK once the user's consent is stored. */
@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        Config.route("report.example", null);
        CookieManager.getInstance().setCurrentBduss(null);
        server.shutdown();
    }

    @Test
    public void initRunsOnceConsentIsStored() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        LocalDisplay.init(app);
        XbuSdkHelper.getInstance().initOtaSdk(app);
        // A new process: init has not run in it yet.
        Field isInit = AppManager.class.getDeclaredField("isInit");
        isInit.setAccessible(true);
        isInit.setBoolean(null, false);

        AppManager.INSTANCE.init();
        SapiConfiguration before = SapiAccountManager.getInstance().getSapiConfiguration();
        assertNotSame(app, before == null ? null : before.context);

        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("flutter.confirmPrivacy", true).commit();
        AppManager.INSTANCE.init();
        SapiConfiguration config = SapiAccountManager.getInstance().getSapiConfiguration();
        assertSame(app, config.context);
        assertEquals(Constants.tpl, config.tpl);

        // The network stack: requests go to the routed address, with the current account's cookie.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody(request.getPath() + " " + request.getHeader("Cookie") + " "
                        + request.getBody().readUtf8());
            }
        });
        server.start();
        Config.route("report.example", server.url("/").toString());
        CookieManager.getInstance().setCurrentBduss("bduss-1");
        List<String> answers = new ArrayList<>();
        CommonRequest<String> request = new CommonRequest<>(String.class, "https://report.example/ota/result",
                new ICallback<String>() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        answers.add(response.entity);
                    }

                    @Override
                    public void onFail(int responseCode, Throwable throwable) {
                        answers.add("fail " + responseCode);
                    }
                });
        request.setBodyJson("{\"a\":1}");
        NetworkHelper.getInstance().post(request);
        for (int i = 0; i < 100 && answers.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("[/ota/result BDUSS=bduss-1 {\"a\":1}]", answers.toString());

        AppManager.INSTANCE.init();
        assertSame(config, SapiAccountManager.getInstance().getSapiConfiguration());
    }
}
