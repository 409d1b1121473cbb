/*
 * Drives OTAActivity end to end in Robolectric, in the setting OtaTestBase builds. start()
 * launches the activity with the extras the page would pass, waits until its state button shows
 * the upgrade label, and then clicks it. The tests then poll the UI, toasts and the simulated
 * device through runUntil, which also creates the DFU service whenever the activity starts it.
 * They check a completed flash, the request to enable Bluetooth on API 30 with Bluetooth off, and
 * the return to the upgrade state after a failed download.
 */
package com.baidu.blemeshota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OTAActivityTest extends OtaTestBase {

    OTAActivity start() throws InterruptedException {
        Intent intent = new Intent(app, OTAActivity.class).putExtras(startOtaExtras());
        ActivityController<OTAActivity> controller = Robolectric.buildActivity(OTAActivity.class, intent).setup();
        OTAActivity activity = controller.get();
        // The click happens only after the button reads the upgrade label, so it acts on the
        // ready-to-upgrade state and not on an earlier one.
        runUntil(() -> button(activity).equals(app.getString(R.string.blemeshota_to_upgrade)));
        activity.findViewById(R.id.ota_state_btn_layout).performClick();
        return activity;
    }

    static String button(OTAActivity activity) {
        // The button's label is the visible state the tests wait on and assert.
        return ((TextView) activity.findViewById(R.id.ota_state_btn_text)).getText().toString();
    }

    @Test
    public void upgradeDownloadsAndFlashesTheDeviceThenShowsSuccess() throws Exception {
        OTAActivity activity = start();
        runUntil(() -> activity.findViewById(R.id.ota_result_layout).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.blemeshota_upgrade_success),
                ((TextView) activity.findViewById(R.id.ota_result_title)).getText().toString());
        assertEquals(app.getString(R.string.blemeshota_finish), button(activity));
        // The device must end up holding exactly the 3000 served bytes and report 1.0.2 in the hex
        // form OTAUtils produces.
        assertArrayEquals(firmware.data, device.image());
        assertEquals(OTAUtils.versionToHex("1.0.2"), device.version());
    }

    @Test
    public void bluetoothOffBeforeAndroid12AsksToSwitchItOn() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field, so it is overwritten with R (API 30) here and restored in
        // finally; without the restore, later tests in this JVM would see API 30.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        try {
            OTAActivity activity = start();
            // The shadow records startActivityForResult calls instead of showing the system
            // prompt, so the test reads the requested action from it.
            assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                    shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void failedDownloadSaysSoAndOffersTheUpgradeAgain() throws Exception {
        // Overwriting the package's SHA-1 makes the downloaded data fail its check.
        firmware.sha1 = "0000000000000000000000000000000000000000";
        OTAActivity activity = start();
        runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.blemeshota_firmware_failed_load_try_again), ShadowToast.getTextOfLatestToast());
        runUntil(() -> button(activity).equals(app.getString(R.string.blemeshota_to_upgrade)));
        assertEquals(View.GONE, activity.findViewById(R.id.ota_result_layout).getVisibility());
        // An empty image shows that nothing was written to the device.
        assertEquals(0, device.image().length);
    }
}
