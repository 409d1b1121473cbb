/*
 * Runs the screenless speaker's screens in the host against a ProvisioningDevice and a
 * ProvisioningCloud: a BLE scan lists the advertised speaker, confirming it opens the Wi-Fi
 * screen, and entering a network opens a progress screen that lists each provisioning step. Before
 * each test the speaker account signs in by QR login, and the cloud maps the resulting bduss to
 * user-1. The device's identity and network fixtures match the cloud's registration and the values
 * typed in, so each test reaches its outcome by changing one of them: a wrong password or a
 * different secret. The await helper moves the looper clock along with real time, so delayed
 * screen updates and the peers' threads both make progress.
 */
package com.baidu.dueros.tob.deployment.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.dueros.libaccount.Account;
import com.baidu.dueros.tob.core.LocalDisplay;
import com.baidu.dueros.tob.deployment.ConfigManager;
import com.baidu.dueros.tob.deployment.R;
import com.baidu.dueros.tob.deployment.ui.fragment.BlueDeviceScanFragment;
import com.baidu.dueros.tob.deployment.ui.fragment.DeviceConfigFragment;
import com.baidu.dueros.tob.deployment.ui.fragment.WifiConfigFragment;
import com.baidu.sapi2.SapiAccountManager;
import com.baidu.sapi2.SapiConfiguration;
import com.highbuilding.commonui.TitleBar;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import peers.ProvisioningCloud;
import peers.ProvisioningDevice;

/**
 * The screenless speaker's screens in the host, as ActivationBindFragment opens them: BLE scan, Wi-Fi
 * entry and provisioning progress, against the provisioning device and cloud peers.
 */
@RunWith(RobolectricTestRunner.class)
// tall enough for every progress row to be shown
@Config(qualifiers = "h1000dp")
public class NoscreenDeployScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ProvisioningCloud cloud = new ProvisioningCloud().addDevice("device-1", "client-1", "secret-1");
    /**
     * Identity device-1, client-1, secret-1 equals the cloud's registration above, and Home with
     * pass1234 is what the success test types.
     */
    private final ProvisioningDevice device = new ProvisioningDevice("xiaodu-A1", "00:11:22:33:44:55")
            .identity("device-1", "client-1", "secret-1").network("Home", "pass1234");
    private DeploymentActivity host;

    @Before
    public void setUp() throws Exception {
        // Display, Bluetooth and the cloud are set up before the host is built, since its screens
        // use them.
        LocalDisplay.init(app);
        ProvisioningDevice.bluetoothOn(app);
        cloud.start();
        SapiAccountManager.getInstance().init(new SapiConfiguration.Builder(app).build());
        host = Robolectric.buildActivity(DeploymentActivity.class).setup().get();
        deviceQrLogin();
    }

    /** As ActivationBindFragment before the scan: the speaker's account signs in by QR login, its cloud knows the user. */
    private void deviceQrLogin() {
        // A one-element array lets the anonymous listener hand the channel id to the await lambda.
        String[] channel = new String[1];
        Account.getInstance().getQRCodeContent(new Account.GetQRCodeListener() {
            @Override
            public void onSuccess(String qrcodeInfo, String channelId, String qrcodeExtra, String contentUrl) {
                channel[0] = channelId;
            }

            @Override
            public void onFailed(int errorCode, int extraCode) {
            }
        });
        await(() -> channel[0] != null);
        // Starts the status check on the channel, which the confirmation below completes.
        Account.getInstance().qrLoginStatusCheck(channel[0], new Account.GetQRCodeStatusListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailed(int errorCode, String errorMessage) {
            }
        });
        // Confirms the pending QR login for that channel, after which Account receives a bduss.
        SapiAccountManager.getInstance().getAccountService().confirmQrLogin(channel[0], "room-301");
        await(() -> Account.getInstance().getBduss() != null);
        // The cloud maps this bduss to user-1, the user the success test expects the device to be
        // bound to.
        cloud.addUser(Account.getInstance().getBduss(), "user-1");
    }

    @After
    public void tearDown() throws Exception {
        // The provisioning instance is reached through a static getter, so it is released after
        // each test.
        BlueDeviceScanFragment.getiNoscreenDeploy().release();
        cloud.stop();
    }

    private static void await(BooleanSupplier condition) {
        // 3000 rounds of at least 10 ms give at least 30 seconds before failing.
        for (int i = 0; i < 3000; i++) {
            // the main looper's clock keeps pace with the wait, so the screens' frames are drawn
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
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

    private Fragment top() {
        return host.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private View view(int id) {
        return top().getView().findViewById(id);
    }

    /** Rows the list shows, joined with "|". */
    private static String rows(RecyclerView list, int textId) {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Unlike rowTexts, every attached row must have the text view, or the cast throws.
            texts.append(((TextView) list.getChildAt(i).findViewById(textId)).getText()).append('|');
        }
        return texts.toString();
    }

    /** As ActivationBindFragment after the device's QR login: the scan screen with the speaker's details. */
    private BlueDeviceScanFragment openScan() {
        Bundle bundle = new Bundle();
        bundle.putString("DEVICESN", "SN0001");
        bundle.putString("SHOPID", "7");
        bundle.putString("ROOMNAME", "301");
        bundle.putString("SKILLID", "");
        bundle.putInt("ACTIVATEDEVICETYPE", 2);
        BlueDeviceScanFragment scan = new BlueDeviceScanFragment();
        scan.setArguments(bundle);
        host.addFragment(scan);
        // Waits for this exact instance to be on top with its view made.
        await(() -> top() == scan && scan.getView() != null);
        return scan;
    }

    /** A scan on the scan screen lists the speaker; picking it and confirming opens the Wi-Fi screen. */
    private void scanAndPick() {
        view(R.id.bt_finddevice).performClick();
        // The device advertises after the scan starts, so the scan sees it.
        device.advertise();
        RecyclerView list = (RecyclerView) view(R.id.rv_list);
        await(() -> list.getChildCount() > 0);
        // The title reports one found device.
        assertEquals("已发现1设备", ((TitleBar) view(R.id.tb_noscreen)).getTitleTv().getText().toString());
        assertEquals("xiaodu-A1|", rows(list, R.id.tv_device_name));

        list.getChildAt(0).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // a name of fewer than 11 characters is shown whole as the serial number's tail
        assertEquals("请确认选择的设备sn号尾号为xiaodu-A1", ((TextView) confirm.findViewById(android.R.id.message)).getText());
        confirm.findViewById(android.R.id.button1).performClick();
        await(() -> top() instanceof WifiConfigFragment && top().getView() != null);
        // Confirming stores the picked device in ConfigManager as the chosen one.
        assertEquals(device.device(), ConfigManager.getInstance().mChoseDevice);
    }

    private void enterWifi(String ssid, String password, boolean save) {
        ((EditText) view(R.id.et_ssid)).setText(ssid);
        ((EditText) view(R.id.edit_text)).setText(password);
        ((CheckBox) view(R.id.cb_savepass)).setChecked(save);
        view(R.id.btn_device_activation).performClick();
        // Starting activation replaces the Wi-Fi screen with the progress screen.
        await(() -> top() instanceof DeviceConfigFragment && top().getView() != null);
    }

    @Test
    public void pickedSpeakerIsProvisionedWithTheWifiEntered() {
        openScan();
        scanAndPick();
        enterWifi("Home", "pass1234", false);

        RecyclerView rows = (RecyclerView) view(R.id.rv_detailinfo);
        await(() -> rows(rows, R.id.tv_detailinfo).endsWith("设备激活成功|"));
        // On success, the four step rows show in this order.
        assertEquals("蓝牙通信成功|accesstoken获取成功|accesstoken存储成功|设备激活成功|", rows(rows, R.id.tv_detailinfo));
        assertEquals("音箱配置完成", ((TitleBar) view(R.id.tb_noscreen)).getTitleTv().getText().toString());
        assertEquals(View.VISIBLE, view(R.id.tv_config_success_notice).getVisibility());
        assertEquals("Home", device.ssid);
        // The device received the entered SSID and the session's bduss, and the cloud bound
        // device-1 to user-1.
        assertEquals(SapiAccountManager.getInstance().getSession().bduss, device.bduss);
        assertEquals("user-1", cloud.bindings.get("device-1"));
        // The speaker account's bduss is cleared once provisioning completes.
        assertNull(Account.getInstance().getBduss());
    }

    @Test
    public void wrongPasswordShowsFailureAndRetryScansAgain() {
        BlueDeviceScanFragment scan = openScan();
        scanAndPick();
        enterWifi("Home", "wrong-pw", false);

        RecyclerView rows = (RecyclerView) view(R.id.rv_detailinfo);
        // A wrong password ends the rows with the configuration-failure row.
        await(() -> rows(rows, R.id.tv_detailinfo).endsWith("|配置失败|"));
        assertEquals("音箱配置失败", ((TitleBar) view(R.id.tb_noscreen)).getTitleTv().getText().toString());
        // After a failure the same button goes back to the scan screen, to this same instance.
        view(R.id.btn_device_activation).performClick();
        await(() -> top() == scan);
        assertEquals(View.VISIBLE, view(R.id.bt_finddevice).getVisibility());
    }

    @Test
    public void refusedKeysShowFailureAndRetryScansAgain() {
        // This secret differs from the cloud's secret-1, so the cloud refuses the device's keys.
        device.identity("device-1", "client-1", "another-secret");
        BlueDeviceScanFragment scan = openScan();
        scanAndPick();
        enterWifi("Home", "pass1234", true);

        RecyclerView rows = (RecyclerView) view(R.id.rv_detailinfo);
        await(() -> rows(rows, R.id.tv_detailinfo).endsWith("accesstoken存储失败|"));
        // the step-3 success row may or may not show: Config posts successes but reports a failure at once
        assertTrue(rows(rows, R.id.tv_detailinfo).startsWith("蓝牙通信成功|"));
        assertFalse(rows(rows, R.id.tv_detailinfo).contains("设备激活成功"));
        assertEquals("音箱配置失败", ((TitleBar) view(R.id.tb_noscreen)).getTitleTv().getText().toString());
        // The refused keys leave device-1 unbound.
        assertNull(cloud.bindings.get("device-1"));

        // retry: back to the scan screen, which finds the speaker once more; the password marked to be
        // saved fills in for the same network
        view(R.id.btn_device_activation).performClick();
        await(() -> top() == scan);
        assertFalse(host.isFinishing());
        assertEquals(View.VISIBLE, view(R.id.bt_finddevice).getVisibility());
        scanAndPick();
        ((EditText) view(R.id.et_ssid)).setText("Home");
        // Typing the same SSID fills in the password saved on the first try.
        assertEquals("pass1234", ((EditText) view(R.id.edit_text)).getText().toString());
    }
}
