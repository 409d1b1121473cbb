/*
 * Drives the deployment host activity under Robolectric against a local BusinessBackend. The tests
 * click through the shop, device-type, skill and bind screens and check activation results and the
 * retry, batch skill-binding progress and its history, the music sign-in after activation,
 * select-all into DeviceinfoManager, and the Wi-Fi path from the device detail. setUp signs the
 * app in with the same bduss the backend expects and seeds shop 7 with two skills; each test adds
 * its own devices or speakers before it opens any screen. The helpers share the activity field:
 * openShop, or a test that builds the host itself, must set it before top, waitForTop or scan are
 * used. waitFor only runs the main looper in real time while the backend answers on its own
 * threads. advanceUntil also moves the looper clock forward, so the screens' timed polling fires.
 */
package com.baidu.dueros.tob.deployment.ui;

import static com.baidu.dueros.tob.deployment.ui.DeploymentActivityTest.idle;
import static com.baidu.dueros.tob.deployment.ui.DeploymentActivityTest.rowTexts;
import static com.baidu.dueros.tob.deployment.ui.DeploymentActivityTest.text;
import static com.baidu.dueros.tob.deployment.ui.DeploymentActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.baidu.dueros.libaccount.Account;
import com.baidu.dueros.tob.deployment.R;
import com.baidu.dueros.tob.deployment.ui.fragment.ActivationBindFragment;
import com.baidu.dueros.tob.deployment.ui.fragment.ActivationCenterFragment;
import com.baidu.dueros.tob.deployment.ui.fragment.ActivationDetailFragment;
import com.baidu.dueros.tob.deployment.ui.fragment.BlueDeviceScanFragment;
import com.baidu.dueros.tob.deployment.ui.fragment.DeviceTypeSelectFragment;
import com.baidu.dueros.tob.deployment.ui.fragment.HotelListFragment;
import com.baidu.dueros.tob.deployment.ui.fragment.ResultFragment;
import com.baidu.dueros.tob.deployment.service.DeviceinfoManager;
import com.baidu.dueros.tob.deployment.ui.fragment.ActivationSuccessFragment;
import com.baidu.dueros.tob.deployment.ui.fragment.MainFragment;
import com.baidu.dueros.tob.deployment.ui.fragment.SkillBindDetailResultFragment;
import com.baidu.dueros.tob.deployment.ui.fragment.SkillBindHotelInfoFragment;
import com.baidu.dueros.tob.deployment.ui.fragment.SkillBindResultListFragment;
import com.baidu.dueros.tob.deployment.ui.fragment.SkillListFragment;
import com.baidu.sapi2.SapiAccountManager;
import com.baidu.sapi2.SapiConfiguration;
import com.zxing.ui.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import peers.BusinessBackend;

/** Activation, its result and retry, and the batch authorization, through the host with the business backend. */
@RunWith(RobolectricTestRunner.class)
public class ActivationScreensTest {
    /**
     * Used both as a speaker fixture's login URL and as the text the scanner returns, so the
     * scanned code and the backend's speaker agree.
     */
    private static final String LOGIN_URL = "https://wappass.baidu.com/qrlogin?sign=speaker1";
    private BusinessBackend backend;
    /**
     * Set by openShop or by tests that build the host directly; top, waitForTop and scan all read
     * it.
     */
    private DeploymentActivity activity;

    @Before
    public void setUp() throws Exception {
        SapiAccountManager.getInstance().init(new SapiConfiguration.Builder(RuntimeEnvironment.getApplication()).build());
        // Grants the camera permission up front, so the scan buttons reach the capture activity
        // that scan expects to find.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The app and the backend are given the same bduss; DeploymentActivityTest shows that
        // requests are refused while the two differ.
        Account.getInstance().setUserBduss("user-bduss", "alice");
        backend = new BusinessBackend("user-bduss").start();
        // Shop 7 is the only shop, so openShop's first row is always this one; the trailing 1
        // lists it, unlike a 0 shop, which the shop list leaves out.
        backend.shops.add(new BusinessBackend.Shop(7, "Grand Hotel", 1));
        // Activation picks the second skill and the batch tests pick the first, so devices end
        // with bot2 or bot1 respectively.
        backend.skills.add(new BusinessBackend.Skill(7, "bot1", "Room Service"));
        backend.skills.add(new BusinessBackend.Skill(7, "bot2", "Wake-up Call"));
    }

    @After
    public void tearDown() throws Exception {
        // Each test starts a new backend in setUp, so each one must be stopped here.
        backend.shutdown();
    }

    @Test
    public void activateByScanShowsSuccessFromPolledBackend() {
        // With 1008 the speaker reaches full success here, while 1005 in the next test gives
        // activation with a failed authorization.
        backend.speakers.add(new BusinessBackend.Speaker("speaker1", LOGIN_URL, null, 1008));
        View result = activate(LOGIN_URL).getView();
        // The scan-reported text shows in real time, but the final hint needs advanceUntil because
        // the result screen polls the backend on a timer.
        waitFor(() -> text(result, R.id.show_info).equals("扫码已上报"));
        advanceUntil(() -> text(result, R.id.tv_hint).equals("设备已经配置完成"));
        assertEquals("激活成功", text(result, R.id.tv_result));
        assertEquals(View.GONE, result.findViewById(R.id.tv_retry).getVisibility());
        BusinessBackend.Device device = backend.devices.get(0);
        // The backend's device record joins the speaker's cuid, the room typed in activate and
        // only the skill picked there (bot2).
        assertEquals("speaker1 301 [bot2]", device.cuid + " " + device.roomId + " " + device.skills);
    }

    @Test
    public void failedAuthorizationShowsItsErrorAndRetrySucceeds() {
        BusinessBackend.Speaker speaker = new BusinessBackend.Speaker("speaker1", LOGIN_URL, null, 1005);
        // With retryWorks set, the first authorization still fails with 1005, but the tap on retry
        // below binds the skill.
        speaker.retryWorks = true;
        backend.speakers.add(speaker);
        View result = activate(LOGIN_URL).getView();
        advanceUntil(() -> text(result, R.id.tv_hint).equals("设备激活成功，客控授权失败"));
        assertEquals(View.VISIBLE, result.findViewById(R.id.tv_retry).getVisibility());
        // The device record exists even though authorization failed, and it has no skill bound.
        assertTrue(backend.devices.get(0).skills.isEmpty());

        result.findViewById(R.id.tv_retry).performClick();
        advanceUntil(() -> text(result, R.id.tv_hint).equals("设备已经配置完成"));
        assertEquals(View.GONE, result.findViewById(R.id.tv_retry).getVisibility());
        assertEquals(List.of("bot2"), backend.devices.get(0).skills);
    }

    @Test
    public void batchAuthorizationPollsToDoneAndRetriesItsFailures() {
        backend.devices.add(new BusinessBackend.Device(7, "cuid1", "room101", "user1"));
        backend.devices.add(new BusinessBackend.Device(7, "cuid2", "room102", "user2"));
        // The second device is offline, so of the two batch tasks only one can succeed: the
        // progress stops at 50% and the result becomes failure.
        backend.devices.get(1).online = false;
        ActivationCenterFragment center = openShop();
        RecyclerView devices = center.getView().findViewById(R.id.rv_activation_code);
        // Position 1 being bound means both rows exist before either one is clicked.
        waitFor(() -> devices.findViewHolderForAdapterPosition(1) != null);
        // A plain click toggles a row's selection; both devices go into the batch.
        devices.findViewHolderForAdapterPosition(0).itemView.performClick();
        devices.findViewHolderForAdapterPosition(1).itemView.performClick();
        center.getView().findViewById(R.id.btn_device_skillinstall).performClick();
        pickSkill("Room Service");

        View detail = waitForTop(SkillBindDetailResultFragment.class).getView();
        // 50% means one of the two tasks is done while cuid2 stays offline.
        waitFor(() -> text(detail, R.id.tv_progress).equals("当前进度:50%"));
        assertEquals("任务批次号:1", text(detail, R.id.tv_batch_id));
        // The failure text shows only after polling sees every task finished, which needs the
        // clock advanced.
        advanceUntil(() -> text(detail, R.id.tv_result).equals("绑定失败"));
        RecyclerView tasks = detail.findViewById(R.id.rv_tasklist);
        String rooms = rowTexts(tasks, R.id.room_name);
        // Row order isn't checked, only that both rooms appear, each followed by the separator
        // rowTexts adds.
        assertTrue(rooms, rooms.contains("房间号:room101|") && rooms.contains("房间号:room102|"));
        assertEquals("Room Service:bot1|Room Service:bot1|", rowTexts(tasks, R.id.skill_id));

        // Bringing cuid2 online before the retry lets the retried task succeed, and the result
        // turns to success.
        backend.devices.get(1).online = true;
        detail.findViewById(R.id.tv_retry_auth).performClick();
        advanceUntil(() -> text(detail, R.id.tv_result).equals("绑定成功"));
        assertEquals(List.of("bot1"), backend.devices.get(1).skills);

        // The title bar's left button goes back to the shop list, whose right image opens the
        // batch history.
        detail.findViewById(R.id.tv_left_text).performClick();
        waitForTop(HotelListFragment.class).getView().findViewById(R.id.iv_right_image).performClick();
        RecyclerView history = waitForTop(SkillBindResultListFragment.class).getView().findViewById(R.id.rv_historylist);
        // The batch made earlier in this test is the backend's first, so its id is 1, and the list
        // has one row.
        waitFor(() -> rowTexts(history, R.id.batch_id).equals("任务批次:1|"));
        assertEquals("Grand Hotel|", rowTexts(history, R.id.hotel_name));
        assertEquals("已完成|", rowTexts(history, R.id.batch_status));
        // Tapping the history row reopens that batch's detail, which now shows the final success.
        history.getChildAt(0).performClick();
        View again = waitForTop(SkillBindDetailResultFragment.class).getView();
        waitFor(() -> text(again, R.id.tv_result).equals("绑定成功"));
    }

    @Test
    public void activationSuccessSignsTheDeviceInToQQMusic() {
        // Has the backend serve the music host as well, so the sign-in the success screen starts
        // reaches this backend's device records.
        backend.route(BusinessBackend.MUSIC_HOST);
        // Room 105 and user dev5 match the BIND_ROOM and ACCOUNT_UNAME arguments below, linking
        // the screen to this record.
        backend.devices.add(new BusinessBackend.Device(7, "cuid5", "105", "dev5"));
        activity = Robolectric.buildActivity(DeploymentActivity.class).setup().get();
        ActivationSuccessFragment success = new ActivationSuccessFragment();
        Bundle arguments = new Bundle();
        arguments.putString("BIND_ROOM", "105");
        arguments.putString("ACCOUNT_UNAME", "dev5");
        arguments.putString("ACTIVATION_CODE", "code5");
        arguments.putInt("ACTIVATION_SHOPID", 7);
        arguments.putString("ACCOUNT_BDUSS", "dev-bduss");
        success.setArguments(arguments);
        activity.addFragment(success);
        View screen = waitForTop(ActivationSuccessFragment.class).getView();
        assertEquals("房间105的音箱已激活", text(screen, R.id.tv_activation_success));

        // The sign-in runs on the screen's timer, so the clock is advanced until its text shows,
        // and the device is then marked.
        advanceUntil(() -> text(screen, R.id.tv_qq_music_bind).equals("QQ音乐绑定成功"));
        assertTrue(backend.devices.get(0).qqMusic);
    }

    @Test
    public void shopDevicesAllSelectedReachTheBatch() {
        // Twelve devices fit within one page of 20, so the first load holds them all.
        for (int i = 1; i <= 12; i++) {
            backend.devices.add(new BusinessBackend.Device(7, "cuid" + i, "room" + i, "user" + i));
        }
        // DeviceinfoManager is a shared instance reached through getIns, so it is cleared first to
        // make the count below count only this selection.
        DeviceinfoManager.getIns().clearAllData();
        activity = Robolectric.buildActivity(DeploymentActivity.class).setup().get();
        SkillBindHotelInfoFragment pick = new SkillBindHotelInfoFragment();
        Bundle arguments = new Bundle();
        arguments.putString("SHOPID", "7");
        arguments.putString("SHOPNAME", "Grand Hotel");
        pick.setArguments(arguments);
        activity.addFragment(pick);
        RecyclerView list = waitForTop(SkillBindHotelInfoFragment.class).getView().findViewById(R.id.rv_hotelinfo);
        // rowTexts reads only attached rows, so only the first ones are checked.
        waitFor(() -> rowTexts(list, R.id.cuid).startsWith("cuid1|cuid2|"));

        pick.getView().findViewById(R.id.btn_selectall).performClick();
        // Select all stores every device of shop "7" in DeviceinfoManager: 12 here.
        waitFor(() -> DeviceinfoManager.getIns().getDeviceInfoCountByShopId("7") == 12);
        pick.getView().findViewById(R.id.tv_left_text).performClick();
        // Lets the back tap's toast and fragment pop run before they are checked.
        idle();
        assertEquals("一共获取12条数据", ShadowToast.getTextOfLatestToast());
        assertTrue(top() instanceof MainFragment);
    }

    @Test
    public void deviceDetailShowsItsSnRoomAndSkillsAndStartsTheWifiPath() {
        BusinessBackend.Device device = new BusinessBackend.Device(7, "cuid9", "room309", "user9");
        device.sn = "SN009";
        device.accountType = 1;
        // The device already has bot1 bound, which the detail lists by id and by the shop's skill
        // name.
        device.skills.add("bot1");
        backend.devices.add(device);
        // The speaker has no login URL but carries the same sn as the device record, which the
        // scan below reads.
        backend.speakers.add(new BusinessBackend.Speaker("cuid9", null, "SN009", 1008));
        RecyclerView devices = openShop().getView().findViewById(R.id.rv_activation_code);
        waitFor(() -> devices.findViewHolderForAdapterPosition(0) != null);
        // A long click opens the device detail, while a plain click selects the row, as in the
        // batch tests.
        devices.findViewHolderForAdapterPosition(0).itemView.performLongClick();

        View detail = waitForTop(ActivationDetailFragment.class).getView();
        RecyclerView skills = detail.findViewById(R.id.rv_skillids);
        waitFor(() -> rowTexts(skills, R.id.bot_name).equals("Room Service|"));
        assertEquals("设备sn号:SN009", text(detail, R.id.device_sn));
        assertEquals("房间号:room309", text(detail, R.id.room_name));
        assertEquals("bot1|", rowTexts(skills, R.id.bot_id));

        detail.findViewById(R.id.btn_device_config_wifi).performClick();
        // Scans the device's own sn, after which the screen asks for confirmation in a dialog.
        scan("SN009");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // button1 is the dialog's positive button; confirming opens the BLE scan screen.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        Bundle scanArguments = waitForTop(BlueDeviceScanFragment.class).getArguments();
        // The scan screen receives the sn and room from the detail screen's device.
        assertEquals("SN009 room309", scanArguments.getString("DEVICESN") + " " + scanArguments.getString("ROOMNAME"));
    }

    /** Opens the first shop's devices from the first screen. */
    private ActivationCenterFragment openShop() {
        // Builds a new host on each call and replaces the activity field.
        activity = Robolectric.buildActivity(DeploymentActivity.class).setup().get();
        activity.findViewById(R.id.bt_start_work).performClick();
        RecyclerView shops = waitForTop(HotelListFragment.class).getView().findViewById(R.id.rv_hotelinfo);
        // Waits until the first row is bound and the adapter has more than one item; with one
        // seeded shop, that needs an item beyond the shop row.
        waitFor(() -> shops.findViewHolderForAdapterPosition(0) != null && shops.getAdapter().getItemCount() > 1);
        shops.findViewHolderForAdapterPosition(0).itemView.performClick();
        return (ActivationCenterFragment) waitForTop(ActivationCenterFragment.class);
    }

    /** Picks the skill named name on the skill list and goes on. */
    private void pickSkill(String name) {
        RecyclerView skills = waitForTop(SkillListFragment.class).getView().findViewById(R.id.rv_skill_list);
        waitFor(() -> rowTexts(skills, R.id.bot_name).contains(name));
        // Child i is matched to entry i of rowTexts, which holds only if every attached row has a
        // bot_name view; the string is rebuilt on each pass.
        for (int i = 0; i < skills.getChildCount(); i++) {
            if (rowTexts(skills, R.id.bot_name).split("\\|")[i].equals(name)) {
                skills.getChildAt(i).performClick();
            }
        }
        // Lets the click's selection apply before the next button on the current top screen is
        // pressed.
        idle();
        top().getView().findViewById(R.id.next).performClick();
        idle();
    }

    /**
     * Activates a speaker with a screen in room 301 of the first shop with the skill Wake-up Call, by a scan
     * that reads scanned; gives the result screen.
     */
    private Fragment activate(String scanned) {
        // Device type 0 is the one with a screen; the screenless test below picks position 1.
        openShop().getView().findViewById(R.id.btn_device_activation).performClick();
        RecyclerView types = waitForTop(DeviceTypeSelectFragment.class).getView().findViewById(R.id.rv_device_type_select);
        waitFor(() -> types.findViewHolderForAdapterPosition(0) != null);
        types.findViewHolderForAdapterPosition(0).itemView.performClick();
        top().getView().findViewById(R.id.bt_next).performClick();
        pickSkill("Wake-up Call");

        View bind = waitForTop(ActivationBindFragment.class).getView();
        ((EditText) bind.findViewById(R.id.et_activation_room)).setText("301");
        bind.findViewById(R.id.rl_start_scan_code).performClick();
        // Accepts the dialog shown after the scan tap, after which the host starts the scanner for
        // a result.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        scan(scanned);
        return waitForTop(ResultFragment.class);
    }

    /** The scanner the screen opened reads text. */
    private void scan(String text) {
        // Runs posted work first, so the screen's start of the scanner has happened.
        idle();
        // Takes the intent the host started for a result and checks it targets CaptureActivity.
        ShadowActivity.IntentForResult scanner = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scanner.intent.getComponent().getClassName());
        // Builds the capture activity from that same intent, types the text and presses its
        // button, which sets its result.
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scanner.intent).setup().get();
        ((EditText) capture.findViewById(android.R.id.edit)).setText(text);
        capture.findViewById(android.R.id.button1).performClick();
        // Hands the capture activity's result code and intent back to the host, as if the scanner
        // had finished, then runs the host's handling.
        shadowOf(activity).receiveResult(scanner.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        idle();
    }

    private Fragment top() {
        return DeploymentActivityTest.top(activity);
    }

    private Fragment waitForTop(Class<?> screen) {
        return DeploymentActivityTest.waitForTop(activity, screen);
    }

    /** Lets the screens' clock run, a second at a time, until the condition holds (at most two minutes). */
    private static void advanceUntil(BooleanSupplier condition) {
        // The condition is checked before each step, so one already true returns without moving
        // the clock; 120 steps of one second give the two-minute limit.
        for (int second = 0; !condition.getAsBoolean(); second++) {
            if (second == 120) {
                throw new AssertionError("timed out");
            }
            // Moves the main looper's clock one second, so timers due in that second run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            try {
                // The real-time pause gives the backend's threads time to answer before the posted
                // replies are run.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    @Test
    public void leavingTheScreenlessBindWhileItsLoginCodeIsFetched() {
        openShop().getView().findViewById(R.id.btn_device_activation).performClick();
        RecyclerView types = waitForTop(DeviceTypeSelectFragment.class).getView().findViewById(R.id.rv_device_type_select);
        waitFor(() -> types.findViewHolderForAdapterPosition(1) != null);
        // Position 1 is the screenless device type, whose bind screen fetches a login code after
        // the scan.
        types.findViewHolderForAdapterPosition(1).itemView.performClick();
        top().getView().findViewById(R.id.bt_next).performClick();
        pickSkill("Wake-up Call");
        View bind = waitForTop(ActivationBindFragment.class).getView();
        ((EditText) bind.findViewById(R.id.et_activation_room)).setText("309");
        bind.findViewById(R.id.rl_start_scan_code).performClick();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle();
        ShadowActivity.IntentForResult scanner = shadowOf(activity).getNextStartedActivityForResult();
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scanner.intent).setup().get();
        ((EditText) capture.findViewById(android.R.id.edit)).setText("SN009");
        capture.findViewById(android.R.id.button1).performClick();
        // The result is delivered without idling, so back is pressed while the work it starts is
        // still pending.
        shadowOf(activity).receiveResult(scanner.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());

        activity.onBackPressed();
        // Applies the back navigation at once, so top reflects it before the assertions.
        activity.getSupportFragmentManager().executePendingTransactions();
        idle();
        assertTrue(top() instanceof SkillListFragment);
        // Leaving must close any dialog the bind screen had shown.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void batchProgressGoesOnAfterAFailedQuery() {
        backend.devices.add(new BusinessBackend.Device(7, "cuid1", "room101", "user1"));
        backend.devices.add(new BusinessBackend.Device(7, "cuid2", "room102", "user2"));
        ActivationCenterFragment center = openShop();
        RecyclerView devices = center.getView().findViewById(R.id.rv_activation_code);
        waitFor(() -> devices.findViewHolderForAdapterPosition(1) != null);
        // Select all puts both devices into the batch, instead of per-row clicks.
        center.getView().findViewById(R.id.select_all).performClick();
        center.getView().findViewById(R.id.btn_device_skillinstall).performClick();
        pickSkill("Room Service");

        View detail = waitForTop(SkillBindDetailResultFragment.class).getView();
        waitFor(() -> text(detail, R.id.tv_progress).equals("当前进度:50%"));
        // With backend.unavailable set to 1, a progress query fails; polling must go on and still
        // reach success.
        backend.unavailable = 1;
        advanceUntil(() -> text(detail, R.id.tv_result).equals("绑定成功"));
        assertEquals(List.of("bot1"), backend.devices.get(1).skills);
    }
}
