package peers;

import static com.baidu.iotdfu.DfuBaseService.CONTROL_POINT_UUID;
import static com.baidu.iotdfu.DfuBaseService.DFU_SERVICE_UUID;
import static com.baidu.iotdfu.DfuBaseService.PACKET_UUID;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.baidu.iotdfu.DfuBaseService;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.zip.CRC32;

/**
 * The BLE-mesh device the DFU library upgrades, a GATT peer through Robolectric's Bluetooth shadows:
 * it accepts connections at its address, offers the DFU service and speaks the protocol that
 * DfuBaseService describes. It takes the image, checks its size, and after the reload runs the
 * version the start command announced.
 */
public class DfuDevicePeer {
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();
    private int version, size = -1, newVersion;

    /** Puts the device in range at mac, running version (packed as OTAUtils.versionToHex packs it). */
    public DfuDevicePeer(String mac, int version) {
        this.version = version;
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac))
                .setGattConnectionInterceptor(gatt -> accept(gatt, mac));
    }

    /** The version the device runs. */
    public synchronized int version() {
        return version;
    }

    /** The image bytes received since the last start command. */
    public synchronized byte[] image() {
        return image.toByteArray();
    }

    private void accept(BluetoothGatt gatt, String mac) {
        ShadowBluetoothGatt shadow = Shadows.shadowOf(gatt);
        BluetoothGattCallback app = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(DFU_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic control = new BluetoothGattCharacteristic(CONTROL_POINT_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(control);
        service.addCharacteristic(new BluetoothGattCharacteristic(PACKET_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(control);
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic written, int status) {
                byte[] answer = null;
                if (PACKET_UUID.equals(written.getUuid())) {
                    take(written.getValue());
                } else {
                    answer = answer(written.getValue());
                }
                app.onCharacteristicWrite(g, written, status);
                if (answer != null) {
                    control.setValue(answer);
                    app.onCharacteristicChanged(g, control, answer);
                }
            }
        });
        shadow.notifyConnection(mac);
    }

    private synchronized void take(byte[] packet) {
        image.write(packet, 0, packet.length);
    }

    private synchronized byte[] answer(byte[] command) {
        int op = command[0] & 0xFF;
        switch (op) {
            case DfuBaseService.OP_READ_VERSION:
                return new byte[]{(byte) (op + 1), 3, (byte) version, (byte) (version >> 8)};
            case DfuBaseService.OP_START:
                size = (command[1] & 0xFF) | (command[2] & 0xFF) << 8 | (command[3] & 0xFF) << 16 | (command[4] & 0xFF) << 24;
                newVersion = (command[5] & 0xFF) | (command[6] & 0xFF) << 8;
                image.reset();
                return new byte[]{(byte) (op + 1), 1};
            case DfuBaseService.OP_VERIFY:
                CRC32 crc = new CRC32();
                crc.update(image.toByteArray());
                long value = crc.getValue();
                return new byte[]{(byte) (op + 1), (byte) (image.size() == size ? 1 : 0),
                        (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
            case DfuBaseService.OP_RELOAD:
                if (image.size() != size) {
                    return new byte[]{(byte) (op + 1), 0};
                }
                version = newVersion;
                return new byte[]{(byte) (op + 1), 1};
            default:
                return new byte[]{(byte) (op + 1), 0};
        }
    }
}
