/*
 * The tests run the OTA SDK against the OtaServer peer. Each test starts the server, initializes
 * the SDK, registers a new product id with the certificate and creates one agent for it. SDK
 * callbacks are turned into strings on a blocking queue, and tests wait for them by prefix. The
 * tests cover the daily report, the single-package check of local files, a check that is cut off,
 * download reports, UTF-8 log text, pausing and resuming a download, upgrades both refused by the
 * server and completed, and local-file upgrades.
 */
package ota.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import com.baidu.blemeshota.xbu.BesDeviceInfo;
import com.baidu.commonlib.interfaces.ICheckUpdateListener;
import com.baidu.commonlib.interfaces.ICheckUpdateListenerEx;
import com.baidu.commonlib.interfaces.IDownloadListener;
import com.baidu.commonlib.interfaces.IUpgradeListener;
import com.baidu.loglib.LogUtils;
import com.baidu.otasdk.ota.DefaultUpgradeImpl;
import com.baidu.otasdk.ota.OtaApplicationInit;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import common.util.ChecksumStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ota.sdk.core.command.QueueHolder;
import peers.OtaServer;

/**
 * The OTA SDK as the app's XbuSdkHelper drives it: OtaApplicationInit, then one OtaAgentImpl per
 * product, against the OTA server peer.
 */
@RunWith(RobolectricTestRunner.class)
public class OtaAgentImplTest {
    static final String SYSTEM = "com.android.system";
    /**
     * NO_WRAP keeps the encoded text free of line breaks, so the same string is registered with
     * the server and passed to the agent.
     */
    static final String CERT = Base64.encodeToString("xbu-secret".getBytes(), Base64.NO_WRAP);
    /**
     * Incremented before each use in setUp, so the first test in a class load uses 20001 and each
     * later test gets a new id, keeping queues and files of earlier tests apart.
     */
    static int lastPid = 20000;

    OtaServer server;
    String pid;
    OtaAgentImpl agent;
    final Events events = new Events();

    /** Every listener call, as "name:package:args". */
    static class Events implements ICheckUpdateListener, ICheckUpdateListenerEx, IDownloadListener {
        /**
         * Unbounded and thread-safe, because listener calls arrive on SDK threads while the test
         * thread polls.
         */
        final BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        /**
         * A separate object is needed because IUpgradeListener's onSuccess(String) and
         * onFailed(String, int, String) have the same signatures as check and download callbacks
         * that Events already implements, so it could not record them under their own names.
         */
        final IUpgradeListener upgrade = new IUpgradeListener() {
            public void onProgress(String pkg, String stage, int percent) { queue.add("upgrading:" + pkg + ":" + stage); }
            public void onFailed(String pkg, int code, String msg) { queue.add("upgradeFailed:" + pkg + ":" + code); }
            public void onWriteDone(String pkg) { queue.add("written:" + pkg); }
            public void onSuccess(String pkg) { queue.add("upgraded:" + pkg); }
        };

        /** The next event starting with prefix, skipping others. */
        String await(String prefix) throws InterruptedException {
            // Each poll waits up to 20 seconds; events that don't match are thrown away and cannot
            // be awaited later, and 20 seconds without any event fails the test.
            for (String event = queue.poll(20, TimeUnit.SECONDS); event != null; event = queue.poll(20, TimeUnit.SECONDS)) {
                if (event.startsWith(prefix)) {
                    return event;
                }
            }
            throw new AssertionError("no " + prefix);
        }

        public void onSuccess(String info) { queue.add("check:" + info); }
        public void onFail(int code, String msg) { queue.add("checkFail:" + code); }
        /**
         * filesExist tells whether the package file is already present locally.
         */
        public void onSuccess(String pkg, String info, boolean filesExist) { queue.add("checkOne:" + pkg + ":" + filesExist); }
        public void onFail(String pkg, int code, String msg) { queue.add("checkOneFail:" + pkg + ":" + code); }
        public void onPending(String pkg) { queue.add("pending:" + pkg); }
        public void onPrepare(String pkg) { queue.add("prepare:" + pkg); }
        public void onProgress(String pkg, long bytes, long total) { queue.add("progress:" + pkg + ":" + bytes); }
        public void onFinished(String pkg) { queue.add("finished:" + pkg); }
        public void onPaused(String pkg) { queue.add("paused:" + pkg); }
        public void onFailed(String pkg, int code, String msg) { queue.add("failed:" + pkg + ":" + code); }
    }

    /** The app's installer: takes the system package's file and answers result. */
    static class Installer extends DefaultUpgradeImpl {
        /**
         * Returned from installSystem; the tests pass "" as the result.
         */
        final String result;
        /**
         * Written on the SDK's thread and read by the test thread, hence volatile.
         */
        volatile byte[] installed;

        Installer(Context context, String result) {
            super(context, "xbu");
            this.result = result;
        }

        @Override
        public String installSystem(String pkg, File file, boolean silent) {
            try {
                // Copies the bytes at install time so the test can compare them with the served
                // firmware; if the file cannot be read, the exception text becomes the result.
                installed = Files.readAllBytes(file.toPath());
            } catch (Exception e) {
                return e.toString();
            }
            return result;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = OtaServer.start();
        // attachBaseContext must come before onCreate, as in an Application's lifecycle; the
        // handler passed here does nothing.
        OtaApplicationInit.attachBaseContext(RuntimeEnvironment.getApplication(), h -> { });
        OtaApplicationInit.onCreate();
        pid = String.valueOf(++lastPid);
        server.addProduct(pid, CERT);
        // The device reports 1.0.0, so the 1.1.0 packages the tests add count as newer.
        agent = new OtaAgentImpl("xbu", pid, CERT, new BesDeviceInfo("mesh-1", "1.0.0"));
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    byte[] firmware(int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // The bytes depend on both index and size, so firmware of different sizes differs; for
            // size 5000, byte 0 is (byte) 5000, which is 136 as an unsigned byte.
            data[i] = (byte) (i * 7 + size);
        }
        return data;
    }

    File packageFile() {
        // Where the downloaded system package is stored for this product.
        return new File(ChecksumStore.getFilePath(pid, SYSTEM));
    }

    /** Waits until the product's commands have ended (a manual check gives way to one still running). */
    void idle() throws InterruptedException {
        // Polls every 20 ms with no time limit.
        while (!QueueHolder.get(pid).commands.isEmpty()) {
            Thread.sleep(20);
        }
    }

    /** Checks and downloads the system package. */
    void download() throws Exception {
        idle();
        // true marks a manual check, and the download waits for its answer.
        agent.checkUpdate(true, events);
        events.await("check:");
        agent.downLoad(SYSTEM, events);
        assertEquals("finished:" + SYSTEM, events.await("finished:"));
    }

    @Test
    public void registerReportsTheDevice() throws Exception {
        // The daily report of type 1005 has to arrive within 20 seconds after setUp, without any
        // further call from the test.
        JSONObject daily = server.awaitReport(pid, "1005", 20000);
        assertNotNull(daily);
        assertEquals("1", daily.getString("switch"));
    }

    @Test
    public void oneCheckVerifiesLocalFiles() throws Exception {
        server.addPackage(pid, SYSTEM, "1.1.0", firmware(5000));
        agent.checkUpdate(SYSTEM, events, true);
        // Before the download no local file exists, so filesExist is false; after download() the
        // same check reports true.
        assertEquals("checkOne:" + SYSTEM + ":false", events.await("checkOne"));
        download();
        agent.checkUpdate(SYSTEM, events, true);
        assertEquals("checkOne:" + SYSTEM + ":true", events.await("checkOne"));
    }

    @Test
    public void checkCutOffMidwayFailsAsANetworkError() throws Exception {
        server.addPackage(pid, SYSTEM, "1.1.0", firmware(5000));
        // The server cuts the check response off, and the failure must be reported with code 2.
        server.dropChecks = true;
        agent.checkUpdate(true, events);
        assertEquals("checkFail:2", events.await("check"));
    }

    @Test
    public void downloadReportOfAPackageWhoseFileHasItsOwnName() throws Exception {
        // The package's file gets its own name, and the download report of type 1002 must still
        // give its size of 6000 bytes and a download id.
        server.addPackage(pid, SYSTEM, "1.1.0", firmware(6000)).filePackage = "mesh.bin";
        download();
        JSONObject report = server.awaitReport(pid, "1002", 30000);
        assertEquals("6000", report.getString("file_bytes"));
        assertTrue(report.has("downloadid"));
    }

    @Test
    public void logFileKeepsChineseText() throws Exception {
        // The pid makes the message unique to this run; the log is read back as UTF-8 until it
        // appears or 20 seconds pass.
        String message = "固件升级 " + pid;
        LogUtils.i(message);
        long end = System.currentTimeMillis() + 20000;
        while (!new String(Files.readAllBytes(LogUtils.getLogFile().toPath()), StandardCharsets.UTF_8).contains(message)) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    @Test
    public void abortPausesAndDownloadGoesOn() throws Exception {
        byte[] data = firmware(400000);
        server.addPackage(pid, SYSTEM, "1.1.0", data);
        // At 10000 bytes per second, 400000 bytes take about 40 seconds, which leaves time to
        // abort after the first progress event.
        server.bytesPerSecond = 10000;
        agent.checkUpdate(true, events);
        events.await("check:");
        agent.downLoad(SYSTEM, events);
        events.await("progress:");
        agent.downLoadAbort(SYSTEM);
        events.await("paused:" + SYSTEM);
        // While the download is paused, nothing exists yet at the final package path.
        assertFalse(packageFile().exists());

        // Set to 0 before the download resumes, and the resumed file must match the firmware byte
        // for byte.
        server.bytesPerSecond = 0;
        agent.downLoad(SYSTEM, events);
        events.await("finished:" + SYSTEM);
        assertArrayEquals(data, Files.readAllBytes(packageFile().toPath()));
    }

    @Test
    public void upgradeAsksTheServerHandsTheFileToTheInstallerAndReports() throws Exception {
        byte[] data = firmware(8000);
        OtaServer.Firmware fw = server.addPackage(pid, SYSTEM, "1.1.0", data);
        Installer installer = new Installer(RuntimeEnvironment.getApplication(), "");
        agent.setCustomUpgrade(installer);
        download();
        // With the firmware withdrawn the server refuses the upgrade, which must fail with code 29
        // before the installer is ever called.
        fw.withdrawn = true;
        agent.upgrade(SYSTEM, events.upgrade);
        assertEquals("upgradeFailed:" + SYSTEM + ":29", events.await("upgradeFailed:"));
        assertEquals(null, installer.installed);

        fw.withdrawn = false;
        // The refused upgrade needs a new manual check before the next attempt, and idle() first
        // waits out any check still queued.
        idle();
        agent.checkUpdate(true, events);
        events.await("check:");
        agent.upgrade(SYSTEM, events.upgrade);
        events.await("upgraded:" + SYSTEM);
        assertArrayEquals(data, installer.installed);
        // Report 1003 must arrive, and then report 1004 with the task id and result "0".
        assertNotNull(server.awaitReport(pid, "1003", 30000));
        JSONObject result = server.awaitReport(pid, "1004", 30000);
        assertEquals(fw.taskId, result.getString("taskid"));
        assertEquals("0", result.getString("result"));
        agent.checkUpdate(false, events);
        // After the upgrade a check that is not manual must fail with code 3.
        assertEquals("checkFail:3", events.await("check"));
    }

    @Test
    public void localFileUpgradeInstallsThatFile() throws Exception {
        byte[] data = firmware(4000);
        File local = new File(RuntimeEnvironment.getApplication().getCacheDir(), "mesh.bin");
        Files.write(local.toPath(), data);
        Installer installer = new Installer(RuntimeEnvironment.getApplication(), "");
        agent.setCustomUpgrade(installer);
        // The local file is reported under the system package name, installed byte for byte, and
        // left in place.
        agent.upgradeLocal(local.getAbsolutePath(), events.upgrade);
        events.await("upgraded:" + SYSTEM);
        assertArrayEquals(data, installer.installed);
        assertTrue(local.exists());
    }
}
