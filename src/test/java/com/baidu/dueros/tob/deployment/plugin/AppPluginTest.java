/*
 * Exercises the app's native side through the Flutter engine that MainActivity creates. Each test
 * sends method calls on one channel as Dart would, then reads back what the app sent from the
 * ToDart list that DartExecutor records. Before every test, AppManager's static init flag is reset
 * and MainActivity is launched afresh; close then tears the activity down and clears the cookie
 * state. The helpers build on each other: send stores a mark, await polls the looper for messages
 * after that mark, and call combines the two. consent and login set up the state that later calls
 * need, and peer objects simulate the provisioning cloud and BLE speakers for the scan, connect
 * and configuration tests.
 */
package com.baidu.dueros.tob.deployment.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.baidu.dueros.tob.core.LocalDisplay;
import com.baidu.dueros.tob.deployment.App;
import com.baidu.dueros.tob.deployment.MainActivity;
import com.baidu.dueros.tob.deployment.ui.web.WebActivity;
import com.baidu.dueros.tob.deployment.utils.AppManager;
import com.baidu.dueros.tob.deployment.utils.Constants;
import com.baidu.dueros.tob.deployment.utils.CookieManager;
import com.baidu.otasdk.ota.OtaApplicationInit;
import com.baidu.sapi2.PassportSDK;
import com.baidu.sapi2.SapiAccountManager;
import com.baidu.sapi2.SapiConfiguration;
import com.baidu.sofire.xclient.privacycontrol.ui.DoubleListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.dart.DartExecutor.ToDart;
import peers.ProvisioningCloud;
import peers.ProvisioningDevice;

/** Jobs 1-11: the app as its Dart side calls it on the channel com.baidu.dueros/tob (DartExecutor.callFromDart). */
@RunWith(RobolectricTestRunner.class)
public class AppPluginTest {
    /**
     * The Dart side calls every method under test on this channel; consent alone also uses the
     * shared-preferences channel.
     */
    private static final String CHANNEL = "com.baidu.dueros/tob";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;
    private DartExecutor dart;
    /**
     * Index in the ToDart list where the current call's messages begin. await ignores everything
     * before it, so replies to earlier calls are never matched.
     */
    private int mark;

    @Before
    public void launch() throws Exception {
        // A new process: AppManager has not run in it yet.
        Field isInit = AppManager.class.getDeclaredField("isInit");
        isInit.setAccessible(true);
        // The field is static, hence the null receiver; without this reset, AppManager's init
        // state from an earlier test in the same JVM would carry over.
        isInit.setBoolean(null, false);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Tests speak only to the engine's executor, which records every message the app sends to
        // Dart.
        dart = main.get().getFlutterEngine().getDartExecutor();
    }

    @After
    public void close() {
        main.pause().stop().destroy();
        // CookieManager is a singleton that outlives the test, so the bduss and cuid set by
        // openWebPage are cleared here.
        CookieManager.getInstance().setCurrentBduss(null);
        CookieManager.getInstance().setCurrentCuid(null);
    }

    /**
     * Builds a map from alternating keys and values, e.g. args("bduss", b) gives {bduss=b}. An odd
     * count throws ArrayIndexOutOfBoundsException on the last key, and a non-String key throws
     * ClassCastException.
     */
    private static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** Dart calls method; its reply once the app sends it. */
    private ToDart call(String method, Map<String, Object> args) throws InterruptedException {
        send(method, args);
        return await(method, true);
    }

    /** Dart calls method and goes on without waiting for the reply. */
    private void send(String method, Map<String, Object> args) {
        // The mark is taken before the call, so a reply sent synchronously inside callFromDart is
        // still found.
        mark = dart.getToDart().size();
        dart.callFromDart(CHANNEL, method, args);
    }

    /** The first reply to method (or the first event method) since the last call, once sent (at most 30 s). */
    private ToDart await(String method, boolean reply) throws InterruptedException {
        // 3000 rounds of idling plus a 10 ms sleep bound the wait at about 30 s, not counting the
        // time spent idling.
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<ToDart> sent = dart.getToDart();
            for (ToDart message : sent.subList(mark, sent.size())) {
                // With reply true, this matches any message kind except INVOKE (success, error or
                // not-implemented answers). With reply false, it matches only INVOKE, which is how
                // the app pushes events to Dart.
                if (message.method.equals(method) && reply != message.kind.equals(DartExecutor.INVOKE)) {
                    return message;
                }
            }
            Thread.sleep(10);
        }
        // fail throws, so the null return below is never reached.
        fail("nothing sent for " + method);
        return null;
    }

    /** What an event carries ({"data": x}). */
    @SuppressWarnings("unchecked")
    private static <T> T data(ToDart event) {
        // The cast is unchecked: if the caller's type does not match what the event holds, the
        // ClassCastException surfaces where the value is used.
        return (T) ((Map<?, ?>) event.value).get("data");
    }

    /** The user consents (Dart stores the flag through its preferences plugin) and Dart confirms it. */
    private void consent() throws InterruptedException {
        // The mark is set by hand because this call goes to the preferences channel and bypasses
        // send.
        mark = dart.getToDart().size();
        dart.callFromDart("plugins.flutter.io/shared_preferences", "setBool",
                args("key", "flutter.confirmPrivacy", "value", true));
        // Waiting for the preference write's reply ensures the flag is stored before
        // confirmPrivacyPermissions reads it.
        await("setBool", true);
        call("confirmPrivacyPermissions", null);
    }

    private String login() throws InterruptedException {
        // Needs consent first. The tests pass the bduss from the reply map to later calls.
        return (String) ((Map<?, ?>) call("login", null).value).get("bduss");
    }

    /** The provisioning cloud, started, knowing the user signed in with bduss and the device device-1. */
    private static ProvisioningCloud startCloud(String bduss) throws IOException {
        ProvisioningCloud cloud = new ProvisioningCloud().addUser(bduss, "user-1")
                .addDevice("device-1", "client-1", "secret-1");
        cloud.start();
        return cloud;
    }

    /** The speaker the cloud knows as device-1, which sees the network Home. */
    private static ProvisioningDevice homeDevice() {
        // The identity and network match startCloud's device-1 and the ssid and password that
        // startConfig sends.
        return new ProvisioningDevice("xiaodu-A1B2", "00:11:22:33:44:55")
                .identity("device-1", "client-1", "secret-1").network("Home", "pass1234");
    }

    @Test
    public void startRegistersThePluginOnTheChannel() throws Exception {
        assertTrue(app instanceof App);
        // The OTA SDK keeps the application's base context, while LocalDisplay keeps the
        // application itself.
        assertSame(app.getBaseContext(), OtaApplicationInit.context);
        assertSame(app, LocalDisplay.getContext());
        ToDart reply = call("onAppReady", null);
        assertEquals(DartExecutor.SUCCESS, reply.kind);
        assertNull(reply.value);
    }

    @Test
    public void confirmPrivacyPermissionsStartsTheSdksOnceConsentIsStored() throws Exception {
        SapiConfiguration before = SapiAccountManager.getInstance().getSapiConfiguration();
        // Before consent, confirmPrivacyPermissions succeeds but leaves the account configuration
        // untouched.
        assertEquals(DartExecutor.SUCCESS, call("confirmPrivacyPermissions", null).kind);
        assertSame(before, SapiAccountManager.getInstance().getSapiConfiguration());

        consent();
        SapiConfiguration config = SapiAccountManager.getInstance().getSapiConfiguration();
        assertSame(app, config.context);
        assertEquals(Constants.tpl, config.tpl);
        // A second confirm keeps the same configuration object, so the SDKs start only once.
        call("confirmPrivacyPermissions", null);
        assertSame(config, SapiAccountManager.getInstance().getSapiConfiguration());
    }

    @Test
    public void loginLogoutAndAccountCenter() throws Exception {
        consent();
        Map<?, ?> account = (Map<?, ?>) call("login", null).value;
        String bduss = (String) account.get("bduss");
        assertEquals(PassportSDK.LOCAL_USERNAME, account.get("username"));
        // The session held by the account manager carries the same bduss that login returned to
        // Dart.
        assertEquals(bduss, SapiAccountManager.getInstance().getSession().bduss);

        assertEquals(DartExecutor.SUCCESS, call("logout", args("bduss", bduss)).kind);
        assertNull(SapiAccountManager.getInstance().getSession());

        // userCenter replies at once. Destroying the account in the account center then makes the
        // app push a logout event, and afterwards the account can no longer be found.
        assertEquals(DartExecutor.SUCCESS, call("userCenter", args("bduss", bduss)).kind);
        assertTrue(PassportSDK.getInstance().destroyAccount());
        assertNotNull(await("logout", false));
        assertNull(SapiAccountManager.getInstance().getAccountService().findAccount(bduss));
    }

    @Test
    public void qrLoginRepliesWithTheSessionThePhoneConfirmed() throws Exception {
        consent();
        Map<?, ?> code = (Map<?, ?>) call("getQrCodeImage", null).value;
        String channelId = (String) code.get("channelId");
        assertTrue(((String) code.get("contentUrl")).contains(channelId));

        // send rather than call, because the reply comes only after the phone confirms. The test
        // does that itself after one idle, once the app is polling.
        send("getQrLoginStatus", args("channelId", channelId));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SapiAccountManager.getInstance().getAccountService().confirmQrLogin(channelId, "phone-user"));
        ToDart reply = await("getQrLoginStatus", true);
        assertEquals(DartExecutor.SUCCESS, reply.kind);
        // The reply value is a bduss that resolves to the account confirmed as phone-user.
        assertEquals("phone-user", SapiAccountManager.getInstance().getAccountService()
                .findAccount((String) reply.value).username);
    }

    @Test
    public void qrLoginStatusFailsAfter31Seconds() throws Exception {
        consent();
        String channelId = (String) ((Map<?, ?>) call("getQrCodeImage", null).value).get("channelId");
        send("getQrLoginStatus", args("channelId", channelId));
        // After 30 s of looper time there is still no reply; one more second makes the app answer
        // with error code -1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertNull(dart.lastToDart("getQrLoginStatus"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ToDart reply = dart.lastToDart("getQrLoginStatus");
        assertEquals(DartExecutor.ERROR, reply.kind);
        assertEquals("-1", reply.errorCode);
    }

    @Test
    public void authDeviceGivesTokensForTheAccount() throws Exception {
        consent();
        String bduss = login();
        Map<?, ?> tokens = (Map<?, ?>) call("authDevice", args("clientId", "client-1", "bduss", bduss)).value;
        assertEquals(PassportSDK.LOCAL_USERNAME, SapiAccountManager.getInstance().getAccountService()
                .findAccount((String) tokens.get("accessToken")).username);
        assertEquals(Set.of("accessToken", "refreshToken", "sessionSecret", "sessionKey", "scope", "expiresIn"),
                tokens.keySet());
    }

    @Test
    public void authDeviceWithoutBdussFails() throws Exception {
        // An empty bduss is rejected with code -1, even with no consent or login.
        ToDart reply = call("authDevice", args("clientId", "client-1", "bduss", ""));
        assertEquals(DartExecutor.ERROR, reply.kind);
        assertEquals("-1", reply.errorCode);
    }

    @Test
    public void scanSendsProvisionableDevicesUntilStopped() throws Exception {
        ProvisioningDevice.bluetoothOn(app);
        call("startScan", null);
        new ProvisioningDevice("xiaodu-A1B2", "00:11:22:33:44:55").advertise();
        new ProvisioningDevice("speaker-9", "00:11:22:33:44:66").advertise();
        // Of the two advertised devices, only xiaodu-A1B2 is reported back.
        List<?> devices = (List<?>) data(await("onScanedDevices", false));
        assertEquals(1, devices.size());
        Map<?, ?> device = (Map<?, ?>) devices.get(0);
        assertEquals("xiaodu-A1B2", device.get("name"));
        assertEquals("xiaodu-A1B2", device.get("bluetoothDeviceName"));
        assertEquals("5", device.get("scannerVersion"));
        assertEquals("00001111-0000-1000-8000-00805f9b34fb", device.get("serviceUuid"));
        assertEquals("00:11:22:33:44:55", device.get("address"));

        call("stopScan", null);
        // stopScan removes the app's callback from the LE scanner.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // Two more seconds pass, and the last message is still the stopScan reply, so no scan
        // results follow the stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("stopScan", dart.getToDart().get(dart.getToDart().size() - 1).method);
    }

    @Test
    public void bleConnectListsTheDeviceNetworksAndStopConfigDisconnects() throws Exception {
        ProvisioningDevice.bluetoothOn(app);
        ProvisioningDevice device = new ProvisioningDevice("xiaodu-A1B2", "00:11:22:33:44:55")
                .network("Home", "pass1234").network("Cafe", null);
        assertEquals(true, call("bleConnect", args("address", device.address)).value);
        assertTrue(device.isConnected());

        Map<?, ?> networks = (Map<?, ?>) call("getAvailableWIFI", null).value;
        // wifiSet lists every network the device sees, while openWifiSet holds only the one
        // without a password.
        assertEquals(Set.of("Home", "Cafe"), Set.copyOf((List<?>) networks.get("wifiSet")));
        assertEquals(List.of("Cafe"), networks.get("openWifiSet"));

        call("stopConfig", null);
        // stopConfig drops the BLE connection that bleConnect opened.
        assertFalse(device.isConnected());
    }

    @Test
    public void bleConnectWithoutAddressAnswersFalse() throws Exception {
        assertEquals(false, call("bleConnect", args("address", "")).value);
    }

    @Test
    public void startConfigReportsEachStepThenDeviceStatusAndOauth() throws Exception {
        ProvisioningDevice.bluetoothOn(app);
        consent();
        String bduss = login();
        ProvisioningCloud cloud = startCloud(bduss);
        try {
            ProvisioningDevice device = homeDevice();
            call("bleConnect", args("address", device.address));
            assertEquals(DartExecutor.SUCCESS,
                    call("startConfig", args("ssid", "Home", "password", "pass1234", "bduss", bduss)).kind);
            // The statuses the app must report, in any order. The seen set is rebuilt from the
            // whole ToDart list each round until it covers all of them or about 30 s pass.
            Set<Integer> steps = Set.of(2010, 2012, 2020, 2023, 2025, 2030, 2040, 2042);
            Set<Object> seen = new HashSet<>();
            for (int i = 0; i < 3000 && !seen.containsAll(steps); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
                seen.clear();
                for (ToDart message : dart.getToDart()) {
                    if (message.method.equals("bleConfigCallback")) {
                        seen.add(((Map<?, ?>) data(message)).get("status"));
                    }
                }
            }
            // Statuses at or above 2053 may also appear; they are removed before the comparison,
            // so only missing or other extra statuses fail the test.
            seen.removeIf(status -> (Integer) status >= 2053);
            assertEquals(steps, seen);
            // A successful configuration binds the cloud's device-1 to user-1 and writes the ssid
            // and bduss onto the device.
            assertEquals("user-1", cloud.bindings.get("device-1"));
            assertEquals("Home", device.ssid);
            assertEquals(bduss, device.bduss);

            // the device's own status once it joined the network (101)
            assertEquals(Map.of("sevenTypeCode", "101", "sevenTypeErrorReason", "0"),
                    data(await("receiveSevenMsgTypeCallback", false)));

            // The oauth state string is passed through to the device unchanged, after which the
            // app reports status 2070.
            call("sendOauthResponse", args("state", "{\"code\":\"c-1\"}"));
            // Polls the latest bleConfigCallback until its status reaches 2070 or about 30 s pass.
            for (int i = 0; i < 3000 && !((Map<?, ?>) data(dart.lastToDart("bleConfigCallback"))).get("status").equals(2070); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(2070, ((Map<?, ?>) data(dart.lastToDart("bleConfigCallback"))).get("status"));
            assertEquals("{\"code\":\"c-1\"}", device.oauthResult);
        } finally {
            // Running these in finally means a failed assertion cannot leave the connection and
            // the cloud server running into the next test.
            call("stopConfig", null);
            cloud.stop();
        }
    }

    @Test
    public void openWebPageWithBdussSetsTheCookiesAndOpensThePage() throws Exception {
        // With a bduss and cuid, openWebPage stores both in the app's CookieManager and as BDUSS
        // and CUID cookies in the WebView cookie store, then starts WebActivity.
        assertEquals(DartExecutor.SUCCESS, call("openWebPage", args("url", "https://page.test/a", "isFull", false,
                "title", "A", "bduss", "bduss-1", "cuid", "cuid-1", "isFromH5Debug", false)).kind);
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://page.test/a", page.getStringExtra("url"));
        assertEquals("bduss-1", CookieManager.getInstance().getCurrentBduss());
        assertEquals("cuid-1", CookieManager.getInstance().getCurrentCuid());
        String cookies = android.webkit.CookieManager.getInstance().getCookie("https://baidu.com");
        assertTrue(cookies, cookies.contains("BDUSS=bduss-1") && cookies.contains("CUID=cuid-1"));

        call("syncBduss", args("bduss", "bduss-2"));
        // syncBduss replaces the BDUSS cookie already in the WebView store.
        assertTrue(android.webkit.CookieManager.getInstance().getCookie("https://baidu.com").contains("BDUSS=bduss-2"));
    }

    @Test
    public void pushBindUploadAndUnbindReachDart() throws Exception {
        call("startPush", null);
        // Binding completes asynchronously; its result arrives as a bindPushCallBack event rather
        // than in the call's reply.
        Map<?, ?> bind = data(await("bindPushCallBack", false));
        assertEquals("YOUR_BAIDU_PUSH_API_KEY", bind.get("appId"));
        assertEquals(0, bind.get("bindType"));
        assertNotNull(bind.get("channelId"));
        assertNotNull(bind.get("userId"));

        call("uploadPushBduss", args("bduss", "bduss-1"));
        // uploadPushBduss stores the value in the push service's shared preferences.
        assertEquals("bduss-1", app.getSharedPreferences("baidu_push_service", Context.MODE_PRIVATE)
                .getString("bduss", null));

        // The mark is set by hand because the unbind event comes from a broadcast, not from a
        // call.
        mark = dart.getToDart().size();
        app.sendBroadcast(new Intent(PushMessageReceiver.ACTION_RECEIVE).setPackage(app.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_METHOD, PushMessageReceiver.METHOD_UNBIND));
        assertNotNull(await("unBindPushCallBack", false));
    }

    @Test
    public void privacyListsAndHomeTab() throws Exception {
        call("doubleList", args("type", 1));
        Intent list = shadowOf(app).getNextStartedActivity();
        assertEquals(DoubleListActivity.class.getName(), list.getComponent().getClassName());

        MainActivity.startHomeActivity(app, "device");
        Intent home = shadowOf(app).getNextStartedActivity();
        // The intent from startHomeActivity is replayed on a new MainActivity after the first is
        // torn down, and getHomeExtra reads the tab from that launch intent.
        close();
        main = Robolectric.buildActivity(MainActivity.class, home).setup();
        // dart is fetched again so that calls reach the new activity's engine.
        dart = main.get().getFlutterEngine().getDartExecutor();
        assertEquals(Map.of("homeTab", "device"), call("getHomeExtra", null).value);
    }

    @Test
    public void unknownMethodIsNotImplemented() throws Exception {
        // Methods the plugin does not handle are answered with NOT_IMPLEMENTED.
        assertEquals(DartExecutor.NOT_IMPLEMENTED, call("noSuchMethod", null).kind);
    }

    @Test
    public void startConfigFailsAndDisconnectsWhenTheNetworkCannotBeWritten() throws Exception {
        ProvisioningDevice.bluetoothOn(app);
        consent();
        String bduss = login();
        ProvisioningCloud cloud = startCloud(bduss);
        try {
            // refuseWrites(5) makes the device reject writes, so configuration fails; the loop
            // then waits until the app drops the connection.
            ProvisioningDevice device = homeDevice().refuseWrites(5);
            call("bleConnect", args("address", device.address));
            call("startConfig", args("ssid", "Home", "password", "pass1234", "bduss", bduss));
            for (int i = 0; i < 3000 && device.isConnected(); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // One more idle delivers callbacks queued after the disconnect, before the last status
            // is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(device.isConnected());
            assertEquals(2041, ((Map<?, ?>) data(dart.lastToDart("bleConfigCallback"))).get("status"));
            // No ssid reached the device, since every network write was refused.
            assertNull(device.ssid);
        } finally {
            call("stopConfig", null);
            cloud.stop();
        }
    }

    @Test
    public void bleConnectToAnotherDeviceDisconnectsTheFirst() throws Exception {
        ProvisioningDevice.bluetoothOn(app);
        ProvisioningDevice first = new ProvisioningDevice("xiaodu-A1B2", "00:11:22:33:44:55");
        ProvisioningDevice second = new ProvisioningDevice("xiaodu-C3D4", "00:11:22:33:44:66");
        assertEquals(true, call("bleConnect", args("address", first.address)).value);
        // Connecting to a second address drops the first connection, so only one device stays
        // connected.
        assertEquals(true, call("bleConnect", args("address", second.address)).value);
        assertFalse(first.isConnected());
        assertTrue(second.isConnected());
        call("stopConfig", null);
    }
}
