/*
 * Plays a JSON-lines script against the app under Robolectric and prints what comes back. run
 * builds the simulated phone and its peers, launches the launcher activity, then calls act, settle
 * and printScreen for each line, in that order. settle repeats tick, which advances the main
 * looper 10 ms, starts requested services, opens requested activities through launch and closes
 * finishing ones. act sets awaited for a Dart call, and the Dart listener installed by launch
 * clears it. Every print raises printed, which settle watches to judge when the app is quiet. The
 * static current lets the PageView shadow report page traffic.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.baidu.blemeshota.OTAUtils;
import com.baidu.sapi2.PassportSDK;
import com.baidu.sapi2.SapiAccount;
import com.baidu.sapi2.SapiAccountManager;
import com.baidu.sapi2.SapiAccountService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.dart.DartExecutor;
import peers.BusinessBackend;
import peers.DfuDevicePeer;
import peers.OtaResultEndpoint;
import peers.OtaServer;
import peers.ProvisioningCloud;
import peers.ProvisioningDevice;

/**
 * The start (README, "Start"): the app on Robolectric with its peers, played by a JSON-lines file
 * (-Dstart.file) as its Dart side and its user would play it. Robolectric creates App; the start launches the
 * launcher activity, then delivers each line, lets the main looper run (creating and starting the activities and
 * services the app starts, as the system would, and loading the pages web views are given) until the app is
 * quiet, and prints what comes back: replies and events to Dart, what the web page receives, toasts, and after
 * each line the texts of the top screen. Nothing here answers for the app.
 */
@RunWith(RobolectricTestRunner.class)
// a phone tall enough for every row of the provisioning progress to be shown
@Config(shadows = Start.PageView.class, qualifiers = "h1000dp")
public class Start {
    /**
     * The default method channel for a line's Dart call; a line's own "channel" value overrides
     * it.
     */
    private static final String CHANNEL = "com.baidu.dueros/tob";
    /**
     * The prefix of the script the app sends to the page's bridge; pageMessage strips it, together
     * with the closing "');", to recover the message.
     */
    private static final String TO_PAGE = "javascript:WebViewJavascriptBridge._handleMessageFromNative('";
    /** The BLE-mesh product the OTA server knows, and its secret. */
    static final String XBU_PID = "31001";
    /**
     * Encoded without line wrapping, so the secret is a single unbroken string when handed to the
     * OTA server.
     */
    static final String XBU_SECRET = Base64.encodeToString("xbu-secret".getBytes(), Base64.NO_WRAP);
    /** The QR login URL the business backend's speaker with a screen shows. */
    static final String LOGIN_URL = "https://wappass.baidu.com/qrlogin?sign=speaker301";
    /** The keyboard's action keys a line can press. */
    private static final Map<String, Integer> KEYS = Map.of("search", EditorInfo.IME_ACTION_SEARCH,
            "done", EditorInfo.IME_ACTION_DONE, "go", EditorInfo.IME_ACTION_GO, "next", EditorInfo.IME_ACTION_NEXT);
    /**
     * The running instance, set first thing in run; the static PageView shadow has no other way to
     * reach it.
     */
    private static Start current;

    private final Application app = RuntimeEnvironment.getApplication();
    /** The activities open, the top last. */
    private final List<Screen> screens = new ArrayList<>();
    /**
     * Service controllers keyed by class name, so a service started again gets another
     * startCommand on the same instance instead of being built anew.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** The latest success reply to each of Dart's calls: a line's ${method} or ${method.key} stands for it. */
    private final Map<String, Object> replies = new HashMap<>();
    /**
     * The method of the Dart call whose reply is still outstanding; settle may only return while
     * it is null.
     */
    private String awaited;
    /**
     * Counts every line printed through print; settle compares it across ticks to tell whether the
     * app is still producing output.
     */
    private int printed;
    /**
     * The number of toasts already reported, so tick prints only toasts shown since the last
     * check.
     */
    private int toasts;
    /**
     * Numbers the callback ids handed to bridge calls, so the first call gets JS_CB_1 and the next
     * JS_CB_2.
     */
    private int callbackIds;

    /** An open activity, and how it was started (null for the launch). */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        /**
         * Null for the launch; otherwise it holds the request code that decides whether this
         * screen's result goes to the screen below when it closes.
         */
        final ShadowActivity.IntentForResult started;

        Screen(ActivityController<? extends Activity> controller, ShadowActivity.IntentForResult started) {
            this.controller = controller;
            this.started = started;
        }

        Activity activity() {
            return controller.get();
        }
    }

    /** Web views as Robolectric has them, with what the page is sent printed. */
    @Implements(WebView.class)
    public static class PageView extends ShadowWebView {
        @Override
        @Implementation
        protected void loadUrl(String url) {
            // The shadow records the url first, so getLastLoadedUrl in launch sees it; a
            // javascript: url is reported as a script.
            super.loadUrl(url);
            current.toPage(url, url.startsWith("javascript:"));
        }

        @Override
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Every evaluated script is reported, whatever its prefix, so bridge messages sent
            // this way are decoded too.
            super.evaluateJavascript(script, callback);
            current.toPage(script, true);
        }
    }

    @Test
    public void run() throws Exception {
        // Set before anything can load a page, since the PageView shadow reads it on every load.
        current = this;
        // Robolectric's own note on each broadcast sent to a package is left out.
        System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true) {
            @Override
            public PrintStream format(String format, Object... args) {
                // Returning this without formatting drops the note while keeping the stream
                // usable.
                return format.startsWith("Intent = %s; Matching wrappers") ? this : super.format(format, args);
            }
        });
        // Without the property there is no script to play, so the run stops before any peer is
        // started.
        String file = System.getProperty("start.file");
        if (file == null) {
            throw new IllegalArgumentException("name the JSON-lines file: -Dstart.file=examples/sample.jsonl");
        }
        // The phone: Bluetooth LE on, the app's permissions granted.
        ProvisioningDevice.bluetoothOn(app);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA);
        // The peers. The servers know the accounts of the sign-in service.
        Function<String, String> accounts = bduss -> {
            // Looks the session up in the sign-in service. An unknown bduss yields null, which the
            // backend's directory below treats as no user.
            SapiAccount account = SapiAccountManager.getInstance().getAccountService().findAccount(bduss);
            return account == null ? null : account.uid;
        };
        // The cloud registers device-1 with the same client and secret that the advertised device
        // below is given.
        ProvisioningCloud cloud = new ProvisioningCloud().users(accounts).addDevice("device-1", "client-1", "secret-1");
        cloud.start();
        // The Cafe network has a null password, which the summary printed below lists as open.
        new ProvisioningDevice("xiaodu-A1B2", "00:11:22:33:44:55").identity("device-1", "client-1", "secret-1")
                .network("Home", "pass1234").network("Cafe", null).advertise();
        OtaServer ota = OtaServer.start();
        ota.addProduct(XBU_PID, XBU_SECRET);
        // The image is deterministic: byte i is i*13 truncated to a byte, so byte 20 is 260 mod
        // 256 = 4.
        byte[] firmware = new byte[3000];
        for (int i = 0; i < firmware.length; i++) {
            firmware[i] = (byte) (i * 13);
        }
        ota.addPackage(XBU_PID, "com.android.system", "1.0.2", firmware);
        // The mesh device reports 1.0.1, below the 1.0.2 package the OTA server holds for the
        // product.
        new DfuDevicePeer("AA:BB:CC:DD:EE:FF", OTAUtils.versionToHex("1.0.1"));
        OtaResultEndpoint results = new OtaResultEndpoint().start();
        BusinessBackend backend = new BusinessBackend(null).start();
        // The backend accepts a bduss only when the sign-in service has an account for it.
        backend.directory = bduss -> accounts.apply(bduss) != null;
        backend.shops.add(new BusinessBackend.Shop(7, "Grand Hotel", 1));
        backend.devices.add(new BusinessBackend.Device(7, "cuid-101", "room101", "guest101"));
        // This speaker is also listed below among the speakers to activate, by its serial SN102.
        BusinessBackend.Device speaker = new BusinessBackend.Device(7, "cuid-102", "room102", "guest102");
        speaker.sn = "SN102";
        speaker.accountType = 1;
        speaker.skills.add("bot1");
        backend.devices.add(speaker);
        backend.skills.add(new BusinessBackend.Skill(7, "bot1", "Room Service"));
        backend.skills.add(new BusinessBackend.Skill(7, "bot2", "Wake-up Call"));
        // One speaker to activate is identified by the QR login URL and the other by serial SN102.
        backend.speakers.add(new BusinessBackend.Speaker("cuid-301", LOGIN_URL, null, 1008));
        backend.speakers.add(new BusinessBackend.Speaker("cuid-102", null, "SN102", 1008));
        print("peers: provisioning speaker xiaodu-A1B2 (00:11:22:33:44:55; networks Home/pass1234, Cafe open) and its"
                + " cloud; OTA server (product " + XBU_PID + ", firmware 1.0.2) and mesh device AA:BB:CC:DD:EE:FF"
                + " (1.0.1); OTA result endpoint; business backend (shop 7 Grand Hotel, devices cuid-101 and cuid-102"
                + " SN102, skills bot1 Room Service and bot2 Wake-up Call, speakers to activate " + LOGIN_URL
                + " and SN102)");
        // The finally block stops the cloud, the OTA server, the result endpoint and the backend
        // even when a line throws.
        try (BufferedReader in = Files.newBufferedReader(Paths.get(file), StandardCharsets.UTF_8)) {
            // The launch carries no IntentForResult, so its Screen's started is null and it never
            // returns a result.
            launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), null);
            // The launcher is settled and its screen printed before the first line is read.
            settle();
            printScreen();
            for (String line; (line = in.readLine()) != null; ) {
                // Blank lines are neither echoed nor acted on, and they trigger no settle.
                if (line.trim().isEmpty()) {
                    continue;
                }
                System.out.println("> " + line.trim());
                // A malformed line throws here and ends the run, though the finally block still
                // stops the peers.
                act(new JSONObject(line));
                settle();
                printScreen();
            }
        } finally {
            cloud.stop();
            ota.stop();
            results.shutdown();
            backend.shutdown();
        }
    }

    /**
     * Every reported line goes through here, so settle sees the count change.
     */
    private void print(String text) {
        printed++;
        System.out.println("  " + text);
    }

    /** Delivers one line. */
    private void act(JSONObject step) throws Exception {
        // One kind of step runs per line, chosen by the first key present in this order; a line
        // with none of these keys does nothing beyond the settle that follows.
        if (step.has("method")) {
            // The loop runs bottom to top and keeps the last Flutter screen it finds, which is the
            // topmost one.
            Screen flutter = null;
            for (Screen screen : screens) {
                flutter = screen.activity() instanceof FlutterActivity ? screen : flutter;
            }
            if (flutter == null) {
                print("no Flutter screen is open");
                return;
            }
            // awaited is set before the call, so a reply delivered while callFromDart is still
            // running is matched by the listener.
            awaited = step.getString("method");
            ((FlutterActivity) flutter.activity()).getFlutterEngine().getDartExecutor().callFromDart(
                    step.optString("channel", CHANNEL), awaited, resolve(java(step.opt("args"))));
        } else if (step.has("js")) {
            // page() prints its own message when no screen has a web view.
            WebView page = page();
            if (page == null) {
                return;
            }
            // The object the app registered under the JavaScript name "android".
            Object bridge = shadowOf(page).getJavascriptInterface("android");
            String name = step.getString("js");
            // Without data the page sends an empty object; otherwise it sends the value's string
            // form, so a JSON object becomes its JSON text.
            String data = String.valueOf(step.opt("data") == null ? new JSONObject() : step.get("data"));
            String callbackId = "JS_CB_" + (++callbackIds);
            // The page's calls arrive on the web view's JavaBridge thread.
            Thread javaBridge = new Thread(() -> {
                try {
                    // The method name(String, String) is found by reflection. A missing method, or
                    // an exception it throws, is printed rather than raised.
                    bridge.getClass().getMethod(name, String.class, String.class).invoke(bridge, data, callbackId);
                } catch (ReflectiveOperationException e) {
                    print("the bridge has no " + name + ": " + e);
                }
            }, "JavaBridge");
            javaBridge.start();
            // Joined at once, so the call has finished before settle runs the looper.
            javaBridge.join();
        } else if (step.has("start")) {
            // A leading dot is relative to the app's package, so ".Main" becomes the package name
            // followed by ".Main".
            String name = step.getString("start");
            // Started from the top activity, so tick finds the intent in that activity's shadow
            // and launch opens it.
            top().activity().startActivity(new Intent().setClassName(app,
                    name.startsWith(".") ? app.getPackageName() + name : name));
        } else if (step.has("click")) {
            // view() prints when the id is unknown or nothing with it is shown.
            View view = view(step.getString("click"));
            if (view != null) {
                view.performClick();
            }
        } else if (step.has("text")) {
            JSONArray text = step.getJSONArray("text");
            // field() resolves the id and prints its own failures.
            TextView field = field(text.getString(0));
            if (field != null) {
                field.setText(text.getString(1));
            }
        } else if (step.has("key")) {
            JSONArray key = step.getJSONArray("key");
            TextView field = field(key.getString(0));
            if (field != null) {
                // Delivers the editor action as the keyboard's action key would, which is how
                // search bars usually submit.
                field.onEditorAction(KEYS.get(key.getString(1)));
            }
        } else if (step.has("row") || step.has("longRow")) {
            boolean longClick = step.has("longRow");
            JSONArray row = step.getJSONArray(longClick ? "longRow" : "row");
            // row() may run ticks while scrolling the row into view, so the app advances before
            // the click.
            View item = row(row.getString(0), row.getInt(1));
            if (item != null && longClick) {
                item.performLongClick();
            } else if (item != null) {
                item.performClick();
            }
        } else if (step.has("qr")) {
            // A phone signed in as the user scans the newest QR login code and confirms it.
            SapiAccountService service = SapiAccountManager.getInstance().getAccountService();
            String code = service.newestQrChannel();
            // The same message covers both cases: no QR code has been shown, or confirming it as
            // the given user fails.
            if (code == null || !service.confirmQrLogin(code, step.getString("qr"))) {
                print("no QR login code to confirm");
            }
        } else if (step.has("destroyAccount")) {
            if (!PassportSDK.getInstance().destroyAccount()) {
                print("no account center is open");
            }
        } else if (step.has("pushUnbind")) {
            // The push service unbinds the app, telling its receiver as it tells it of a bind.
            app.sendBroadcast(new Intent(PushMessageReceiver.ACTION_RECEIVE).setPackage(app.getPackageName())
                    .putExtra(PushMessageReceiver.EXTRA_METHOD, PushMessageReceiver.METHOD_UNBIND)
                    .putExtra(PushMessageReceiver.EXTRA_REQUEST_ID, UUID.randomUUID().toString()));
        } else if (step.has("fileInput")) {
            WebView page = page();
            if (page != null) {
                fileInput(page, step.getString("fileInput"));
            }
        } else if (step.has("back")) {
            // A dialog showing on the top screen takes the back press instead of the activity.
            Dialog dialog = dialog();
            if (dialog != null) {
                // The dialog handles back itself, usually by cancelling; the screen beneath
                // receives no key event.
                dialog.onBackPressed();
            } else {
                // The back key, as the system sends it: to the focused view first, then to the activity.
                top().activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                top().activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
        } else if (step.has("wait")) {
            // Counts wall time. Each tick advances the looper 10 ms and sleeps about 10 ms, so
            // waiting 1000 gives roughly 50 ticks, and settle still runs afterwards.
            long end = System.currentTimeMillis() + step.getLong("wait");
            while (System.currentTimeMillis() < end) {
                tick();
            }
        }
    }

    /** Runs the app until the awaited reply is sent and nothing new came for 300 ms (at most 40 s). */
    private void settle() throws Exception {
        // Example: with nothing awaited and a print at 1000 ms, the method returns at about 1300
        // ms. The 40 s limit counts from entry, so even steady output ends the wait.
        long start = System.currentTimeMillis();
        long quiet = start;
        // seen starts at the count after act, and quiet starts at entry, so output that act
        // already printed does not extend the wait.
        for (int seen = printed; ; ) {
            tick();
            long now = System.currentTimeMillis();
            if (seen != printed) {
                seen = printed;
                quiet = now;
            }
            if (awaited == null && now - quiet >= 300) {
                return;
            }
            if (now - start > 40000) {
                print("no reply to " + awaited + " within 40 s");
                // Cleared so that a late reply is not matched against a later line.
                awaited = null;
                return;
            }
        }
    }

    /** 10 ms of the app's time: the main looper runs, and what the app started is created and started. */
    private void tick() throws Exception {
        // Advances the main looper 10 ms, running whatever tasks fall due within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        // Drains every service start the app has requested. The first start of a class builds and
        // creates the service; later starts reuse the stored controller.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, service);
            }
            print("service " + service.get().getClass().getSimpleName() + " starts");
            // The start id passed is the number of services created so far, not the number of
            // starts.
            service.withIntent(intent).startCommand(0, services.size());
        }
        // All pending starts are collected before any is launched, because launch changes which
        // screen is on top and later starts would then be read from the new screen.
        if (!screens.isEmpty()) {
            List<ShadowActivity.IntentForResult> started = new ArrayList<>();
            for (ShadowActivity.IntentForResult next; (next = shadowOf(top().activity()).getNextStartedActivityForResult()) != null; ) {
                started.add(next);
            }
            shadowOf(app).clearNextStartedActivities();
            Collections.reverse(started);
            for (ShadowActivity.IntentForResult next : started) {
                launch(next.intent, next);
            }
        }
        // Walks from the top down, so removing an entry does not shift the entries still to be
        // visited.
        for (int i = screens.size() - 1; i >= 0; i--) {
            Screen screen = screens.get(i);
            if (screen.activity().isFinishing()) {
                // Only the top screen is resumed; a screen below was already paused and stopped by
                // launch, so it only needs destroying.
                boolean wasTop = i == screens.size() - 1;
                screens.remove(i);
                if (wasTop) {
                    screen.controller.pause().stop();
                }
                screen.controller.destroy();
                print("screen " + screen.activity().getClass().getSimpleName() + " closes");
                // The uncovered screen is restarted, then receives the closed screen's result,
                // then resumed, following the system's order. A negative request code, as plain
                // startActivity uses, means no result is delivered.
                if (wasTop && !screens.isEmpty()) {
                    top().controller.restart();
                    if (screen.started != null && screen.started.requestCode >= 0) {
                        shadowOf(top().activity()).receiveResult(screen.started.intent,
                                shadowOf(screen.activity()).getResultCode(), shadowOf(screen.activity()).getResultIntent());
                    }
                    top().controller.resume();
                }
            }
        }
        // Only the latest toast's text is printed, so two toasts shown within one tick appear as
        // one line.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            print("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Also lets 10 ms of wall time pass, so work on threads other than the looper can
        // progress.
        Thread.sleep(10);
    }

    /** Opens an activity of the app on top, as the system would; an intent for another app is only printed. */
    private void launch(Intent intent, ShadowActivity.IntentForResult started) throws Exception {
        // An implicit intent is resolved through the package manager. An activity in another
        // package, or no match at all, is only printed.
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            component = info == null ? null : new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            print("started outside the app: " + intent);
            return;
        }
        // The screen below is paused before the new one is set up and stopped after it, matching
        // the order the system uses when one activity covers another.
        Screen below = screens.isEmpty() ? null : top();
        if (below != null) {
            below.controller.pause();
        }
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(Class.forName(component.getClassName()).asSubclass(Activity.class), intent);
        // The new screen is pushed before setup, which runs create, start, postCreate, resume and
        // visible in turn.
        screens.add(new Screen(controller, started));
        print("screen " + controller.get().getClass().getSimpleName() + " opens");
        controller.setup();
        if (below != null) {
            below.controller.stop();
        }
        // Any reply kind other than an invocation ends the wait for the awaited method; only a
        // success reply is stored, for later ${...} references.
        if (controller.get() instanceof FlutterActivity) {
            ((FlutterActivity) controller.get()).getFlutterEngine().getDartExecutor().setListener(message -> {
                print("dart <- " + message);
                if (!DartExecutor.INVOKE.equals(message.kind) && message.method.equals(awaited)) {
                    awaited = null;
                    if (DartExecutor.SUCCESS.equals(message.kind)) {
                        replies.put(message.method, message.value);
                    }
                }
            });
        }
        // The web view loads the page it was given.
        WebView webView = find(controller.get().getWindow().getDecorView(), WebView.class);
        // The shadow only records the url. The page's start, finish and title callbacks are
        // therefore called by hand, so the app's clients react as if the page had loaded.
        String url = webView == null ? null : shadowOf(webView).getLastLoadedUrl();
        if (url != null) {
            WebViewClient client = shadowOf(webView).getWebViewClient();
            client.onPageStarted(webView, url, null);
            client.onPageFinished(webView, url);
            // A page without a title of its own is titled with its address.
            WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
            if (chrome != null) {
                chrome.onReceivedTitle(webView, url);
            }
        }
    }

    /**
     * Requires at least one open screen; an empty stack throws here.
     */
    private Screen top() {
        return screens.get(screens.size() - 1);
    }

    /** The web view of the topmost screen that has one. */
    private WebView page() {
        // Runs bottom to top and keeps the last screen whose window contains a web view.
        WebView page = null;
        for (Screen screen : screens) {
            WebView webView = find(screen.activity().getWindow().getDecorView(), WebView.class);
            page = webView != null ? webView : page;
        }
        if (page == null) {
            print("no web page is open");
        }
        return page;
    }

    /** The user taps the page's file input, which accepts the type: the web view asks its chrome client. */
    private void fileInput(WebView page, String accept) {
        // Fixed parameters: open a single file of the given accept type, without capture.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override
            public int getMode() {
                return MODE_OPEN;
            }

            @Override
            public String[] getAcceptTypes() {
                return new String[] {accept};
            }

            @Override
            public boolean isCaptureEnabled() {
                return false;
            }

            @Override
            public CharSequence getTitle() {
                return null;
            }

            @Override
            public String getFilenameHint() {
                return null;
            }

            @Override
            public Intent createIntent() {
                return null;
            }
        };
        // Prints what the chrome client hands back; a null array prints as no file.
        ValueCallback<Uri[]> files = chosen ->
                print("page gets " + (chosen == null ? "no file" : Arrays.toString(chosen)));
        WebChromeClient chrome = shadowOf(page).getWebChromeClient();
        // No chrome client, or one that returns false, means no chooser was shown and the callback
        // is never called.
        if (chrome == null || !chrome.onShowFileChooser(page, files, params)) {
            print("the page shows no file chooser");
        }
    }

    /** The dialog showing on the top screen, if any. */
    private Dialog dialog() {
        // Only the latest dialog is considered. Its context is unwrapped through ContextWrapper
        // layers, such as a theme wrapper, until an activity is reached, and the dialog counts
        // only while showing and owned by the top activity.
        Dialog dialog = ShadowDialog.getLatestDialog();
        Context owner = dialog == null ? null : dialog.getContext();
        while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
            owner = ((ContextWrapper) owner).getBaseContext();
        }
        return dialog != null && dialog.isShowing() && owner == top().activity() ? dialog : null;
    }

    /** The view of the top screen (its dialog first) with the resource id name (android:NAME for the framework's). */
    private View view(String id) {
        // A name starting with "android:" is looked up in the framework's package, any other name
        // in the app's. getIdentifier gives 0 for an unknown name, and then no search is made.
        boolean framework = id.startsWith("android:");
        int res = app.getResources().getIdentifier(framework ? id.substring("android:".length()) : id, "id",
                framework ? "android" : app.getPackageName());
        Dialog dialog = dialog();
        // The dialog's window is searched first; the top activity's window is searched only when
        // the dialog has no such view.
        View view = dialog == null || res == 0 ? null : shown(dialog.getWindow().getDecorView(), res);
        view = view != null || res == 0 ? view : shown(top().activity().getWindow().getDecorView(), res);
        if (view == null) {
            print("no view " + id + " on the screen");
        }
        return view;
    }

    /** The view with the id that is shown, the last drawn (the topmost) first. */
    private static View shown(View view, int id) {
        // isShown also checks ancestors, so a hidden view ends the search of its whole subtree.
        if (!view.isShown()) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            // Children are tried last to first, because later children are drawn over earlier
            // ones.
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = shown(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The text field with the id, or the first inside the view with the id (as in a search bar). */
    private TextView field(String id) {
        View view = view(id);
        // A TextView with the id is used directly; any other view is searched depth-first for its
        // first EditText. An unknown id gives null, with view()'s message only.
        TextView field = view instanceof TextView ? (TextView) view : view == null ? null : find(view, EditText.class);
        if (view != null && field == null) {
            print("no text field in " + id);
        }
        return field;
    }

    /** Row n of the list with the id, scrolled into view. */
    private View row(String id, int n) throws Exception {
        View list = view(id);
        // A missing view was already reported by view(), so only a view that is not a RecyclerView
        // is reported here.
        if (!(list instanceof RecyclerView)) {
            if (list != null) {
                print(id + " is no list");
            }
            return null;
        }
        RecyclerView rows = (RecyclerView) list;
        // Makes up to 100 attempts: scroll only when the position exists in the adapter, then tick
        // so the layout binds the row. A position beyond the item count is never scrolled to and
        // ends as "no row".
        for (int i = 0; i < 100 && rows.findViewHolderForAdapterPosition(n) == null; i++) {
            if (rows.getAdapter() != null && n < rows.getAdapter().getItemCount()) {
                rows.scrollToPosition(n);
            }
            tick();
        }
        RecyclerView.ViewHolder row = rows.findViewHolderForAdapterPosition(n);
        if (row == null) {
            print("no row " + n + " in " + id);
        }
        return row == null ? null : row.itemView;
    }

    /**
     * Searches depth-first in pre-order, checking the view itself before its children in order,
     * and returns the first match.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void printScreen() {
        // When the top screen shows a dialog, the dialog's texts are printed instead of the
        // activity's; the name printed is still the top activity's.
        Dialog dialog = dialog();
        List<String> texts = new ArrayList<>();
        texts(dialog == null ? top().activity().getWindow().getDecorView() : dialog.getWindow().getDecorView(), texts);
        System.out.println("  screen " + top().activity().getClass().getSimpleName() + (dialog == null ? "" : " (dialog)")
                + ": " + String.join(" | ", texts));
    }

    private static void texts(View view, List<String> texts) {
        // Hidden views and their subtrees add nothing, and empty texts are skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** A message to the page, printed as the page reads it. */
    private void toPage(String url, boolean script) {
        // A bridge message prints as its decoded JSON; any other url prints its address, and any
        // other script prints only its length.
        String message = pageMessage(url);
        if (message == null) {
            print(script ? "page runs a script of " + url.length() + " characters" : "page loads " + url);
            return;
        }
        print("page <- " + message);
    }

    /**
     * The message in a url the app hands the page's bridge, read as the page reads its JavaScript
     * string; null for any other url.
     */
    public static String pageMessage(String url) {
        if (!url.startsWith(TO_PAGE)) {
            return null;
        }
        // Takes the characters between the prefix and the final "');", assuming the url ends with
        // those three characters.
        String literal = url.substring(TO_PAGE.length(), url.length() - "');".length());
        StringBuilder json = new StringBuilder();
        for (int i = 0; i < literal.length(); i++) {
            char c = literal.charAt(i);
            // A backslash before u, t, r or n is kept as a JSON escape. Any other backslash is
            // dropped and the following character is kept, so \' becomes ' while \n stays \n for
            // the JSON reader.
            if (c == '\\' && "utrn".indexOf(literal.charAt(i + 1)) < 0) {
                c = literal.charAt(++i);
            }
            json.append(c);
        }
        return json.toString();
    }

    /** A JSON value as the channel's codec carries it: maps, lists, strings, numbers, booleans, null. */
    private static Object java(Object json) throws Exception {
        // Objects become HashMaps and arrays ArrayLists, recursively, so resolve can replace their
        // entries in place. JSONObject.NULL becomes a Java null.
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (String key : iterable(((JSONObject) json).keys())) {
                map.put(key, java(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(java(((JSONArray) json).get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }

    private static <T> Iterable<T> iterable(java.util.Iterator<T> iterator) {
        // Hands back the same iterator each time, which is enough for the single for-each loop in
        // java().
        return () -> iterator;
    }

    /** Puts in what Dart kept from earlier replies: "${login.bduss}" is the bduss of the last login reply. */
    @SuppressWarnings("unchecked")
    private Object resolve(Object value) {
        // Maps and lists are rewritten in place, recursively, and returned as the same objects.
        if (value instanceof Map) {
            ((Map<String, Object>) value).replaceAll((key, item) -> resolve(item));
        } else if (value instanceof List) {
            ((List<Object>) value).replaceAll(this::resolve);
        } else if (value instanceof String) {
            // Only a string that is wholly a reference is replaced, and the result takes the
            // reply's own type, such as a map or a number. A key on a reply that is not a map
            // gives the whole reply, and a method with no stored success reply gives null.
            Matcher reference = Pattern.compile("\\$\\{(\\w+)(?:\\.(\\w+))?}").matcher((String) value);
            if (reference.matches()) {
                Object reply = replies.get(reference.group(1));
                return reference.group(2) == null || !(reply instanceof Map) ? reply
                        : ((Map<?, ?>) reply).get(reference.group(2));
            }
        }
        return value;
    }
}
