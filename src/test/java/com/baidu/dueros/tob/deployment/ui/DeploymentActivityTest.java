/*
 * Runs the host's native screens against a BusinessBackend that starts with no accepted bduss: the
 * login gate and logout, shop list search and refresh, and device list search, paging and
 * selection into DeviceinfoManager. setUp clears the app's account, so each test starts logged out
 * unless it calls signIn, which gives the app and the backend the same bduss. The static helpers
 * (idle, waitFor, text, rowTexts, top, waitForTop) are also imported by ActivationScreensTest.
 * waitFor only runs tasks already due on the main looper and sleeps in real time between checks,
 * because the backend replies from other threads.
 */
package com.baidu.dueros.tob.deployment.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.dueros.libaccount.Account;
import com.baidu.dueros.tob.deployment.LoginActivity;
import com.baidu.dueros.tob.deployment.R;
import com.baidu.dueros.tob.deployment.service.DeviceinfoManager;
import com.baidu.dueros.tob.deployment.ui.fragment.AccountInfoFragment;
import com.baidu.dueros.tob.deployment.ui.fragment.ActivationCenterFragment;
import com.baidu.dueros.tob.deployment.ui.fragment.HotelListFragment;
import com.baidu.dueros.tob.deployment.ui.fragment.MainFragment;
import com.baidu.dueros.tob.deployment.ui.fragment.SkillListFragment;
import com.baidu.sapi2.SapiAccountManager;
import com.baidu.sapi2.SapiConfiguration;
import com.highbuilding.commonui.widget.TitleBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import peers.BusinessBackend;

/** The native screens through their host, with the business backend. */
@RunWith(RobolectricTestRunner.class)
public class DeploymentActivityTest {
    private BusinessBackend backend;

    @Before
    public void setUp() throws Exception {
        SapiAccountManager.getInstance().init(new SapiConfiguration.Builder(RuntimeEnvironment.getApplication()).build());
        // Without a stored bduss the host opens the login activity, which loginGateThenLogout
        // relies on.
        Account.getInstance().clearUserBduss();
        // A null bduss means the backend accepts no session until a test sets backend.bduss.
        backend = new BusinessBackend(null).start();
    }

    @After
    public void tearDown() throws Exception {
        backend.shutdown();
    }

    @Test
    public void loginGateThenLogout() {
        DeploymentActivity activity = startHost();
        // The host's first started activity is the login screen, since no bduss is stored.
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        // Building LoginActivity signs in; the test waits for the session's bduss to be copied
        // into Account and for the login screen to finish.
        waitFor(() -> Account.getInstance().getUserBduss() != null);
        assertEquals(SapiAccountManager.getInstance().getSession().bduss, Account.getInstance().getUserBduss());
        assertTrue(loginActivity.isFinishing());

        activity.findViewById(R.id.iv_right_image).performClick();
        idle();
        AccountInfoFragment account = (AccountInfoFragment) top(activity);
        assertEquals("账号：local", text(account.getView(), R.id.tv_account_name));
        account.getView().findViewById(R.id.btn_logout).performClick();
        idle();
        // Logout clears the stored bduss and returns the host to the main screen.
        assertNull(Account.getInstance().getUserBduss());
        assertTrue(top(activity) instanceof MainFragment);
    }

    @Test
    public void shopListSearchAndRefresh() {
        Account.getInstance().setUserBduss("user-bduss", "alice");
        backend.shops.add(new BusinessBackend.Shop(7, "Grand Hotel", 1));
        backend.shops.add(new BusinessBackend.Shop(8, "Lake Inn", 1));
        backend.shops.add(new BusinessBackend.Shop(9, "Grand Closed", 0));
        DeploymentActivity activity = startHost();
        activity.findViewById(R.id.bt_start_work).performClick();
        HotelListFragment shops = (HotelListFragment) waitForTop(activity, HotelListFragment.class);
        // The app is signed in but the backend still has no bduss, so the first shop load is
        // refused with this toast.
        waitFor(() -> "未登录".equals(ShadowToast.getTextOfLatestToast()));
        search(shops.getView(), "Grand");
        RecyclerView list = shops.getView().findViewById(R.id.rv_hotelinfo);
        // After the refused load, searching still shows no rows.
        assertEquals("", rowTexts(list, R.id.hotel_name));

        // Once the backend accepts the app's bduss, onRefresh reloads the list.
        backend.bduss = "user-bduss";
        shops.onRefresh();
        // The shop marked 0 never appears, so only two of the three seeded shops are listed.
        waitFor(() -> rowTexts(list, R.id.hotel_name).equals("Grand Hotel|Lake Inn|"));
        search(shops.getView(), "Grand");
        assertEquals("Grand Hotel|", rowTexts(list, R.id.hotel_name));
        search(shops.getView(), "Lake");
        assertEquals("Lake Inn|", rowTexts(list, R.id.hotel_name));
        // Refreshing after a search shows the full list again.
        shops.onRefresh();
        waitFor(() -> rowTexts(list, R.id.hotel_name).equals("Grand Hotel|Lake Inn|"));
    }

    @Test
    public void shopDevicesPageSelectAndInstallSkill() {
        signIn();
        backend.shops.add(new BusinessBackend.Shop(7, "Grand Hotel", 1));
        for (int i = 1; i <= 25; i++) {
            // Rooms run from room101 to room125 for cuid1 to cuid25, all in shop 7.
            backend.devices.add(new BusinessBackend.Device(7, "cuid" + i, "room" + (100 + i), "user" + i));
        }
        // A shop-8 device with a room that also matches shop 7's must never show in shop 7's list.
        backend.devices.add(new BusinessBackend.Device(8, "other", "room101", "user"));
        DeploymentActivity activity = startHost();
        ActivationCenterFragment center = openFirstShop(activity);
        RecyclerView devices = center.getView().findViewById(R.id.rv_activation_code);
        assertEquals("Grand Hotel", ((TitleBar) center.getView().findViewById(R.id.tb_activation_center)).getTitleTv().getText());

        search(center.getView(), "room12");
        // "room12" matches room120 to room125, so cuid20 to cuid25: six rows plus the footer make
        // the seven items asserted next.
        waitFor(() -> rowTexts(devices, R.id.tv_serial_number).startsWith("cuid20|cuid21|"));
        assertEquals(7, devices.getAdapter().getItemCount());
        devices.scrollToPosition(6);
        idle();
        View footer = devices.findViewHolderForAdapterPosition(6).itemView;
        // The ternary turns a non-text item into a plain mismatch, instead of a cast error.
        assertEquals("没有更多了", footer instanceof TextView ? ((TextView) footer).getText().toString() : "a row");
        center.onRefresh();
        // The refresh drops the search: 20 rows of the first page plus the footer give 21.
        waitFor(() -> devices.getAdapter().getItemCount() == 21);
        devices.scrollToPosition(20);
        // Scrolling to the footer loads the next page: 25 rows plus the footer give 26.
        waitFor(() -> devices.getAdapter().getItemCount() == 26);
        devices.scrollToPosition(0);
        idle();
        devices.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Rows 0 and 3 are cuid1 and cuid4; the count text then shows two selected.
        devices.findViewHolderForAdapterPosition(3).itemView.performClick();
        assertEquals("已选择 2 台设备", text(center.getView(), R.id.selected_devicecnt));

        center.getView().findViewById(R.id.btn_device_skillinstall).performClick();
        waitForTop(activity, SkillListFragment.class);
        // Installing a skill stores the selected devices under shop "7" in DeviceinfoManager
        // before the skill list shows.
        assertEquals(2, DeviceinfoManager.getIns().getDeviceInfoCountByShopId("7"));
        assertTrue(DeviceinfoManager.getIns().getDeviceInfoByCuid("cuid4") != null);
    }

    private void signIn() {
        Account.getInstance().setUserBduss("user-bduss", "alice");
        // The app and the backend now share one bduss, so the backend accepts the app's requests.
        backend.bduss = "user-bduss";
    }

    /** Opens the first shop of the shop list, once its device list shows its first page (20 rows and the footer). */
    private static ActivationCenterFragment openFirstShop(DeploymentActivity activity) {
        activity.findViewById(R.id.bt_start_work).performClick();
        RecyclerView shops = ((HotelListFragment) waitForTop(activity, HotelListFragment.class)).getView().findViewById(R.id.rv_hotelinfo);
        waitFor(() -> shops.findViewHolderForAdapterPosition(0) != null && shops.getAdapter().getItemCount() > 1);
        shops.findViewHolderForAdapterPosition(0).itemView.performClick();
        ActivationCenterFragment center = (ActivationCenterFragment) waitForTop(activity, ActivationCenterFragment.class);
        RecyclerView devices = center.getView().findViewById(R.id.rv_activation_code);
        // 21 items means the first page of 20 rows plus the footer.
        waitFor(() -> devices.getAdapter().getItemCount() == 21);
        return center;
    }

    private DeploymentActivity startHost() {
        DeploymentActivity activity = Robolectric.buildActivity(DeploymentActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Types the query into the search bar and presses the keyboard's search key. */
    private static void search(View screen, String query) {
        ViewGroup bar = screen.findViewById(R.id.search_view);
        // The search bar's text field is found by type among its children; each EditText child
        // gets the query and the search action.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof EditText) {
                EditText box = (EditText) bar.getChildAt(i);
                box.setText(query);
                box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            }
        }
        idle();
    }

    /**
     * Joins the text of view id from each attached row with a trailing "|", so "a|b|" lists two
     * rows; rows without that view, such as a footer, are skipped, and detached rows are never
     * seen.
     */
    static String rowTexts(RecyclerView list, int id) {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(id);
            if (text != null) {
                texts.append(text.getText()).append('|');
            }
        }
        return texts.toString();
    }

    static String text(View screen, int id) {
        // Throws if the view is missing or isn't a TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static Fragment top(DeploymentActivity activity) {
        // The current screen is the fragment held in android.R.id.content.
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    static Fragment waitForTop(DeploymentActivity activity, Class<?> screen) {
        // Waits for both the class and a created view, since a fragment can be on top before its
        // view exists.
        waitFor(() -> screen.isInstance(top(activity)) && top(activity).getView() != null);
        return top(activity);
    }

    static void idle() {
        // Runs only tasks already due; delayed ones need the clock moved, as advanceUntil does.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run until the condition holds (the backend answers on another thread). */
    static void waitFor(BooleanSupplier condition) {
        // Gives up after ten seconds of real time; the condition is checked after each idle, with
        // 10 ms sleeps between rounds.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void searchWithMoreMatchesThanAPageLoadsTheNextMatches() {
        signIn();
        backend.shops.add(new BusinessBackend.Shop(7, "Grand Hotel", 1));
        for (int i = 1; i <= 25; i++) {
            backend.devices.add(new BusinessBackend.Device(7, "a" + i, "room" + (100 + i), "user" + i));
            // Only the 25 "a" devices have "room" rooms; the "b" devices have "hall" rooms and
            // never match the search.
            backend.devices.add(new BusinessBackend.Device(7, "b" + i, "hall" + (100 + i), "guest" + i));
        }
        ActivationCenterFragment center = openFirstShop(startHost());
        RecyclerView devices = center.getView().findViewById(R.id.rv_activation_code);

        search(center.getView(), "room");
        waitFor(() -> rowTexts(devices, R.id.tv_serial_number).startsWith("a1|a2|"));
        devices.scrollToPosition(20);
        // The first page shows 20 of the 25 matches; scrolling to the footer loads the other five:
        // 25 rows plus the footer give 26.
        waitFor(() -> devices.getAdapter().getItemCount() == 26);
        center.getView().findViewById(R.id.select_all).performClick();
        // Select all counts all 25 loaded matches and none of the "b" devices.
        assertEquals("已选择 25 台设备", text(center.getView(), R.id.selected_devicecnt));
        devices.scrollToPosition(25);
        idle();
        // The list ends with the last matches, so the second page held only matching devices.
        assertTrue(rowTexts(devices, R.id.tv_serial_number).endsWith("a24|a25|"));
    }
}
