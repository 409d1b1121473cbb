package peers;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * A BLE provisioning speaker as the phone sees it through Robolectric's Bluetooth shadows. Once
 * {@link #advertise()} is called it advertises its name, the provisioning service (16-bit UUID 0x1111)
 * and its protocol version every second to every scan the phone runs, as a radio would.
 */
public class ProvisioningDevice {
    /** Protocol version carried in the advert's manufacturer data. */
    public static final byte VERSION = 5;
    private static final long ADVERT_INTERVAL_MS = 1000;

    public final String name;
    public final String address;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable advert = new Runnable() {
        @Override
        public void run() {
            sendAdvert();
            handler.postDelayed(this, ADVERT_INTERVAL_MS);
        }
    };

    /** Gives the phone a BLE radio that is switched on. */
    public static void bluetoothOn(Context context) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
    }

    /** A device with its advertised name and its address ("AA:BB:CC:DD:EE:FF"). */
    public ProvisioningDevice(String name, String address) {
        this.name = name;
        this.address = address;
    }

    /** The phone's view of this device, as the phone's adapter hands it out for the address. */
    public BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    public void advertise() {
        handler.removeCallbacks(advert);
        advert.run();
    }

    public void stopAdvertising() {
        handler.removeCallbacks(advert);
    }

    /** Hands the advert to every running scan whose filters it passes (no filter passes all). */
    private void sendAdvert() {
        ScanResult result = new ScanResult(device(), ScanRecord.parseFromBytes(advertData()), -50,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
            ScanCallback callback = scan.scanCallback();
            boolean passes = scan.scanFilters().isEmpty();
            for (ScanFilter filter : scan.scanFilters()) {
                passes |= filter.matches(result);
            }
            if (callback != null && passes) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /** Flags, the 16-bit service UUID list, the complete local name and the manufacturer data. */
    private byte[] advertData() {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{2, 0x01, 0x06});
        out.writeBytes(new byte[]{3, 0x03, 0x11, 0x11});
        out.write(nameBytes.length + 1);
        out.write(0x09);
        out.writeBytes(nameBytes);
        out.writeBytes(new byte[]{5, (byte) 0xFF, 0x1C, 0x01, 0x00, VERSION});
        return out.toByteArray();
    }
}
