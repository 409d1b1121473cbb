/*
 * Robolectric tests drive WebActivity the way its H5 page does, by calling public methods of the
 * object registered as "android" on a separate thread and then running the main looper. Replies
 * and events bound for the page are read back from the WebView's last loaded URL, which
 * Start.pageMessage turns into the message JSON. Every activity opened through open() is
 * remembered so that teardown can end its lifecycle, including second pages a test opens itself.
 * The tests cover the header button, toasts, opening and closing a second page, checkUpdate, and
 * startOTA in single mode, in multi mode and without a mac.
 */
package com.baidu.dueros.tob.deployment.ui.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.baidu.blemeshota.OTAActivity;
import com.baidu.blemeshota.OtaTestBase;
import com.baidu.dueros.tob.core.network.NetworkHelper;
import com.baidu.dueros.tob.deployment.R;
import com.baidu.dueros.tob.jsbridge.BridgeWebView;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import peers.OtaResultEndpoint;
import start.Start;

/** The H5 page of WebActivity, as the page calls the bridge (android.name(data, callbackId) on its own thread). */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest extends OtaTestBase {
    /**
     * Holds every controller open() builds, not only the one from openPage, so closePages can also
     * tear down pages started during a test.
     */
    private final List<ActivityController<WebActivity>> pages = new ArrayList<>();
    WebActivity page;

    @Before
    public void openPage() {
        // Type 0 is the extra a first page is opened with here; openWebViewOpensASecondPage...
        // checks that a second page gets the type its caller asked for.
        page = open(new Intent(app, WebActivity.class).putExtra("url", "https://page.test/ota").putExtra("type", 0));
    }

    @After
    public void closePages() {
        for (ActivityController<WebActivity> controller : pages) {
            // The steps run in lifecycle order from the resumed state that setup() leaves the
            // activity in.
            controller.pause().stop().destroy();
        }
    }

    WebActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume, so views and viewBinding
        // exist before the WebView is reached.
        ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class, intent).setup();
        pages.add(controller);
        BridgeWebView webView = controller.get().viewBinding.webView;
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The shadow WebView loads nothing, so the page callbacks are fired by hand;
        // BridgeWebViewTest shows that messages to the page wait until onPageFinished has injected
        // the bridge script.
        client.onPageStarted(webView, intent.getStringExtra("url"), null);
        client.onPageFinished(webView, intent.getStringExtra("url"));
        return controller.get();
    }

    static void js(WebActivity page, String name, JSONObject data, String callbackId) throws Exception {
        // This is the object the activity registered with addJavascriptInterface under the name
        // "android".
        Object bridge = shadowOf(page.viewBinding.webView).getJavascriptInterface("android");
        Thread javaBridge = new Thread(() -> {
            try {
                // The method is looked up by name with two String parameters, so a bridge method
                // with any other signature throws NoSuchMethodException, which is wrapped and ends
                // the thread.
                bridge.getClass().getMethod(name, String.class, String.class).invoke(bridge, data.toString(), callbackId);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }, "JavaBridge");
        javaBridge.start();
        // join returns only after the bridge method has finished; the idle that follows then runs
        // everything that method posted to the main looper before the test checks the result.
        javaBridge.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last message the page got, read as the page reads its JavaScript string. */
    JSONObject received() throws Exception {
        // If no message can be read, an empty object is returned, so a later getString fails with
        // JSONException instead of a NullPointerException.
        String message = Start.pageMessage(shadowOf(page.viewBinding.webView).getLastLoadedUrl());
        return message == null ? new JSONObject() : new JSONObject(message);
    }

    JSONObject answer(String callbackId) throws Exception {
        // Waits until the last URL mentions the callback id, meaning the page got the reply to
        // that call; responseData holds a JSON string and is parsed a second time.
        runUntil(() -> shadowOf(page.viewBinding.webView).getLastLoadedUrl().contains(callbackId));
        return new JSONObject(received().getString("responseData"));
    }

    JSONObject otaData(String from) throws Exception {
        Bundle extras = startOtaExtras();
        JSONObject data = new JSONObject().put("from", from);
        for (String key : extras.keySet()) {
            // Flags whose keys start with "is" become booleans by comparing with 1, so an extra of
            // 1 gives true and 0 gives false; every other extra is copied unchanged.
            data.put(key, key.startsWith("is") ? extras.get(key).equals(1) : extras.get(key));
        }
        return data;
    }

    @Test
    public void rightButtonShowsAndItsClickSendsTheEventToThePage() throws Exception {
        // org.json accepts the unquoted keys and single-quoted strings used here.
        js(page, "setHeaderRightBtn", new JSONObject("{rightLabelName: 'Save', rightLabelColor: '#FF0000',"
                + " rightBtnEvent: {name: 'onSave'}}"), "JS_CB_1");
        TextView button = page.findViewById(R.id.topbar_right_bt);
        assertEquals("Save", button.getText().toString());
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // The click has to deliver the event name given in rightBtnEvent to the page as the
        // handler name.
        assertEquals("onSave", received().getString("handlerName"));
    }

    @Test
    public void nativeToastShowsItsText() throws Exception {
        js(page, "nativeToast", new JSONObject().put("toastMessage", "Saved"), "JS_CB_1");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openWebViewOpensASecondPageAndCloseWebViewClosesIt() throws Exception {
        js(page, "openWebView", new JSONObject().put("url", "https://page.test/2").put("type", 1), "JS_CB_1");
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(1, next.getIntExtra("type", 0));
        // The default of true means a missing extra fails the check, so the activity must set
        // isDeviceDetail to false.
        assertFalse(next.getBooleanExtra("isDeviceDetail", true));
        // Opened through open() so the second page also goes through the page callbacks and is
        // torn down after the test.
        WebActivity second = open(next);
        assertEquals("https://page.test/2", shadowOf(second.viewBinding.webView).getLastLoadedUrl());

        js(second, "closeWebView", new JSONObject().put("back", 1), "JS_CB_2");
        assertTrue(second.isFinishing());
        // Only the page that called closeWebView finishes, and the page that opened it stays.
        assertFalse(page.isFinishing());
    }

    @Test
    public void checkUpdateAnswersWithTheServersVersion() throws Exception {
        // pid and SECRET come from OtaTestBase; the device reports 1.0.1 and the server is
        // expected to offer 1.0.2.
        js(page, "checkUpdate", new JSONObject().put("initVersion", "1.0.1").put("deviceId", "mesh-" + pid)
                .put("xbuPid", pid).put("xbuSecret", SECRET), "JS_CB_7");
        JSONObject answer = answer("JS_CB_7");
        assertEquals(0, answer.getInt("status"));
        assertTrue(answer.getBoolean("isNeedOTA"));
        assertEquals("1.0.2", answer.getString("firmwareVersion"));
        assertEquals("1.0.1", answer.getString("currentVersion"));
    }

    @Test
    public void startOtaSingleOpensTheUpgradeScreenWithItsExtras() throws Exception {
        js(page, "startOTA", otaData("single"), "JS_CB_3");
        // The success reply comes before the upgrade screen is checked.
        assertEquals(0, answer("JS_CB_3").getInt("status"));
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals(OTAActivity.class.getName(), started.getComponent().getClassName());
        Bundle expected = startOtaExtras();
        for (String key : expected.keySet()) {
            // Values are compared with equals, so each extra must come back with the same type as
            // well as the same value.
            assertEquals(key, expected.get(key), started.getExtras().get(key));
        }
    }

    @Test
    public void startOtaMultiBringsTheUpgradeStatusToThePage() throws Exception {
        // The multi path reports results over the network, so the helper is built before startOTA
        // is called.
        NetworkHelper.getInstance().init(null).build();
        // Collects the results the app reports; the finally block shuts it down even when an
        // assertion fails.
        OtaResultEndpoint endpoint = new OtaResultEndpoint().start();
        try {
            js(page, "startOTA", otaData("multi"), "JS_CB_4");
            // Waits until the page has been told the upgrade reached otaEnd.
            runUntil(() -> shadowOf(page.viewBinding.webView).getLastLoadedUrl().contains("otaEnd"));
            JSONObject message = received();
            assertEquals("notifyOTAStatus", message.getString("handlerName"));
            JSONObject status = new JSONObject(message.getString("data"));
            assertEquals("mesh1" + MAC, status.getString("deviceId"));
            assertEquals(0, status.getInt("errorCode"));
            assertEquals(100, status.getInt("otaProgress"));

            // The report reaches the endpoint on its own schedule, so the test waits for an otaEnd
            // entry before reading it.
            runUntil(() -> endpoint.results.stream()
                    .anyMatch(result -> "otaEnd".equals(result.get("otaState").getAsString())));
            JsonObject reported = endpoint.results.stream()
                    .filter(result -> "otaEnd".equals(result.get("otaState").getAsString())).findFirst().get();
            assertEquals("mesh1" + MAC, reported.get("deviceId").getAsString());
            assertEquals("1.0.2", reported.get("targetVersion").getAsString());
            assertEquals(0, reported.get("errorCode").getAsInt());
        } finally {
            endpoint.shutdown();
        }
    }

    @Test
    public void startOtaWithoutMacAnswersStatus1() throws Exception {
        JSONObject data = otaData("single");
        // Without mac the call must reply with status 1, and no activity may be started.
        data.remove("mac");
        js(page, "startOTA", data, "JS_CB_5");
        assertEquals(1, answer("JS_CB_5").getInt("status"));
        assertEquals(null, shadowOf(page).getNextStartedActivity());
    }
}
