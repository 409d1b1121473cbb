// Stand-in for the BLE DFU library's service (com.baidu.iotdfu), which cannot be had: it connects to
// the device over GATT, sends it the image and reports progress, errors and completion as broadcasts
// that DfuServiceListenerHelper hands to the listeners.
package com.baidu.iotdfu;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import com.baidu.iotdfu.internal.BleDeviceOTAInfo;
import com.baidu.iotdfu.internal.exception.DeviceDisconnectedException;
import com.baidu.iotdfu.internal.exception.DfuException;
import com.baidu.iotdfu.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

/**
 * Upgrades one device per start. The device's DFU service has a control point (write, notify) that
 * takes one-byte commands and answers each with its code plus one, and a packet characteristic that
 * takes the image: read the running version (0x8A: type, version as 2 bytes LE), start (0x86: image
 * size 4 bytes LE, new version 2 bytes LE; answer 1 = ready), verify (0x90: answer 1 and the image's
 * CRC32, 4 bytes BE), reload onto the new image (0x92: answer 1 = done). Stopping the service aborts
 * the upgrade without an error report.
 */
public abstract class DfuBaseService extends Service {
    public static final String EXTRA_DEVICE_ADDRESS = "com.baidu.iotdfu.extra.EXTRA_DEVICE_ADDRESS";
    public static final String EXTRA_DISABLE_NOTIFICATION = "com.baidu.iotdfu.extra.EXTRA_DISABLE_NOTIFICATION";
    public static final String EXTRA_KEEP_BOND = "com.baidu.iotdfu.extra.EXTRA_KEEP_BOND";
    public static final String EXTRA_RETRIES = "com.baidu.iotdfu.extra.EXTRA_RETRIES";
    public static final String EXTRA_FOREGROUND = "com.baidu.iotdfu.extra.EXTRA_FOREGROUND";
    public static final String EXTRA_OTA_INFO = "com.baidu.iotdfu.extra.EXTRA_OTA_INFO";
    public static final String EXTRA_FILE_TYPE = "com.baidu.iotdfu.extra.EXTRA_FILE_TYPE";
    public static final String EXTRA_FILE_URI = "com.baidu.iotdfu.extra.EXTRA_FILE_URI";
    public static final String EXTRA_FILE_PATH = "com.baidu.iotdfu.extra.EXTRA_FILE_PATH";
    public static final String EXTRA_DATA = "com.baidu.iotdfu.extra.EXTRA_DATA";
    public static final String EXTRA_SPEED = "com.baidu.iotdfu.extra.EXTRA_SPEED";
    public static final String EXTRA_AVG_SPEED = "com.baidu.iotdfu.extra.EXTRA_AVG_SPEED";
    public static final String EXTRA_ERROR_TYPE = "com.baidu.iotdfu.extra.EXTRA_ERROR_TYPE";
    public static final String EXTRA_MESSAGE = "com.baidu.iotdfu.extra.EXTRA_MESSAGE";
    public static final String BROADCAST_PROGRESS = "com.baidu.iotdfu.broadcast.BROADCAST_PROGRESS";
    public static final String BROADCAST_ERROR = "com.baidu.iotdfu.broadcast.BROADCAST_ERROR";
    public static final String BROADCAST_LOG = "com.baidu.iotdfu.broadcast.BROADCAST_LOG";

    /** Progress broadcasts carry a percentage, or one of these states. */
    public static final int PROGRESS_CONNECTING = -1;
    public static final int PROGRESS_CONNECTED = -2;
    public static final int PROGRESS_STARTING = -3;
    public static final int PROGRESS_STARTED = -4;
    public static final int PROGRESS_VALIDATING = -5;
    public static final int PROGRESS_DISCONNECTING = -6;
    public static final int PROGRESS_DISCONNECTED = -7;
    public static final int PROGRESS_COMPLETED = -8;

    public static final UUID DFU_SERVICE_UUID = UUID.fromString("0000FFB0-0000-1000-8000-00805F9B34FB");
    public static final UUID CONTROL_POINT_UUID = UUID.fromString("0000FF00-0000-1000-8000-00805F9B34FB");
    public static final UUID PACKET_UUID = UUID.fromString("0000FF01-0000-1000-8000-00805F9B34FB");
    public static final int OP_READ_VERSION = 0x8A;
    public static final int OP_START = 0x86;
    public static final int OP_VERIFY = 0x90;
    public static final int OP_RELOAD = 0x92;
    private static final int PACKET_SIZE = 20;
    private static final long TIMEOUT = 10000;

    private final Object lock = new Object();
    private volatile boolean connected, disconnected, discovered, written, aborted;
    private volatile byte[] reply;
    private String address;

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            connected = status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED;
            disconnected = newState == BluetoothProfile.STATE_DISCONNECTED;
            wake();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            discovered = true;
            wake();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            written = true;
            wake();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            reply = characteristic.getValue();
            wake();
        }
    };

    /** The activity a tap on the foreground notification opens; null opens none. */
    public abstract Class<? extends Activity> p();

    /** Whether debug log lines are broadcast too. */
    public abstract boolean q();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        address = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
        if (intent.getBooleanExtra(EXTRA_FOREGROUND, false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel("dfu", "DFU", NotificationManager.IMPORTANCE_LOW));
            Notification.Builder notification = new Notification.Builder(this, "dfu")
                    .setSmallIcon(android.R.drawable.stat_sys_upload).setContentTitle(address);
            if (p() != null) {
                notification.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, p()), PendingIntent.FLAG_IMMUTABLE));
            }
            startForeground(1, notification.build());
        }
        new Thread(() -> {
            upgrade(intent);
            stopSelf(startId);
        }, "DfuBaseService").start();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        aborted = true;
        wake();
        super.onDestroy();
    }

    private void upgrade(Intent intent) {
        BleDeviceOTAInfo info = (BleDeviceOTAInfo) intent.getSerializableExtra(EXTRA_OTA_INFO);
        BluetoothGatt gatt = null;
        try {
            byte[] image = readImage(intent.getStringExtra(EXTRA_FILE_PATH), intent.getParcelableExtra(EXTRA_FILE_URI));
            gatt = connect(intent.getIntExtra(EXTRA_RETRIES, 0));
            BluetoothGattService service = gatt.getService(DFU_SERVICE_UUID);
            if (service == null) {
                throw new DfuException("the device has no DFU service", 4119);
            }
            BluetoothGattCharacteristic control = service.getCharacteristic(CONTROL_POINT_UUID);
            BluetoothGattCharacteristic packet = service.getCharacteristic(PACKET_UUID);
            gatt.setCharacteristicNotification(control, true);
            sendProgressBroadcast(PROGRESS_STARTING, 0, 0);
            int running = version(command(gatt, control, OP_READ_VERSION));
            if (running == info.getOtaVersion()) {
                throw new DfuException("the device already runs " + Utils.formatOTAVersion(running), 4118);
            }
            int size = image.length, version = info.getOtaVersion();
            check(command(gatt, control, OP_START, size, size >> 8, size >> 16, size >> 24, version, version >> 8), 4098);
            sendProgressBroadcast(PROGRESS_STARTED, 0, 0);
            sendImage(gatt, packet, image);
            sendProgressBroadcast(PROGRESS_VALIDATING, 0, 0);
            byte[] verify = check(command(gatt, control, OP_VERIFY), 4115);
            String crc = verify.length < 6 ? "" : String.format(Locale.US, "%02x%02x%02x%02x", verify[2], verify[3], verify[4], verify[5]);
            if (!crc.equals(info.getCheckValueOfImage())) {
                throw new DfuException("the device received an image with CRC32 " + crc, 4115);
            }
            if (info.getOverwriteDelay() > 0) {
                Thread.sleep(info.getOverwriteDelay());
            }
            check(command(gatt, control, OP_RELOAD), 4116);
            String versionAfterOTA = info.getIsNoNeedScanAfterReload() == 0
                    ? Utils.formatOTAVersion(version(command(gatt, control, OP_READ_VERSION))) : "-1";
            sendLogBroadcast(5, "DFU completed, the device runs " + versionAfterOTA);
            broadcast(new Intent(BROADCAST_PROGRESS).putExtra(EXTRA_DATA, PROGRESS_COMPLETED).putExtra(EXTRA_MESSAGE, versionAfterOTA));
        } catch (DfuException e) {
            error(e.getErrorNumber(), e.getMessage());
        } catch (DeviceDisconnectedException | InterruptedException e) {
            error(4117, e.getMessage());
        } finally {
            if (gatt != null) {
                sendProgressBroadcast(PROGRESS_DISCONNECTING, 0, 0);
                gatt.disconnect();
                gatt.close();
                sendProgressBroadcast(PROGRESS_DISCONNECTED, 0, 0);
            }
        }
    }

    private byte[] readImage(String path, Uri uri) throws DfuException {
        try (InputStream in = path != null ? new FileInputStream(path) : getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream image = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                image.write(buffer, 0, n);
            }
            return image.toByteArray();
        } catch (IOException | RuntimeException e) {
            throw new DfuException("cannot read the image: " + e, 4097);
        }
    }

    private BluetoothGatt connect(int retries) throws DfuException {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        for (int attempt = 0; ; attempt++) {
            sendProgressBroadcast(PROGRESS_CONNECTING, 0, 0);
            connected = disconnected = discovered = false;
            BluetoothGatt gatt = device.connectGatt(this, false, callback, BluetoothDevice.TRANSPORT_LE);
            try {
                await(() -> connected);
                gatt.discoverServices();
                await(() -> discovered);
                sendProgressBroadcast(PROGRESS_CONNECTED, 0, 0);
                return gatt;
            } catch (DfuException | DeviceDisconnectedException e) {
                gatt.close();
                if (aborted || attempt >= retries) {
                    throw new DfuException("cannot connect to " + address, 4096);
                }
            }
        }
    }

    private void sendImage(BluetoothGatt gatt, BluetoothGattCharacteristic packet, byte[] image)
            throws DfuException, DeviceDisconnectedException {
        long start = System.currentTimeMillis(), last = start;
        int percent = 0, lastSent = 0;
        packet.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        for (int sent = 0; sent < image.length; ) {
            int n = Math.min(PACKET_SIZE, image.length - sent);
            written = false;
            packet.setValue(Arrays.copyOfRange(image, sent, sent + n));
            if (!gatt.writeCharacteristic(packet)) {
                throw new DeviceDisconnectedException("the image packet at " + sent + " was not written");
            }
            await(() -> written);
            sent += n;
            if (sent * 100L / image.length > percent) {
                long now = System.currentTimeMillis();
                percent = (int) (sent * 100L / image.length);
                sendProgressBroadcast(percent, (float) (sent - lastSent) / Math.max(1, now - last),
                        (float) sent / Math.max(1, now - start));
                last = now;
                lastSent = sent;
            }
        }
    }

    /** Writes the command and returns the device's answer to it. */
    private byte[] command(BluetoothGatt gatt, BluetoothGattCharacteristic control, int... command)
            throws DfuException, DeviceDisconnectedException {
        byte[] pdu = new byte[command.length];
        for (int i = 0; i < pdu.length; i++) {
            pdu[i] = (byte) command[i];
        }
        sendLogBroadcast(0, String.format(Locale.US, "command 0x%02X", command[0]));
        reply = null;
        control.setValue(pdu);
        if (!gatt.writeCharacteristic(control)) {
            throw new DeviceDisconnectedException(String.format(Locale.US, "command 0x%02X was not written", command[0]));
        }
        await(() -> reply != null);
        if (reply.length < 2 || (reply[0] & 0xFF) != command[0] + 1) {
            throw new DfuException("invalid response " + Arrays.toString(reply), 4104);
        }
        return reply;
    }

    /** The answer, when its status byte is 1; otherwise the error. */
    private static byte[] check(byte[] answer, int error) throws DfuException {
        if (answer[1] != 1) {
            throw new DfuException(String.format(Locale.US, "the device refused command 0x%02X", (answer[0] & 0xFF) - 1), error);
        }
        return answer;
    }

    private static int version(byte[] answer) throws DfuException {
        if (answer.length != 4) {
            throw new DfuException("invalid version " + Arrays.toString(answer), 4104);
        }
        return (answer[2] & 0xFF) | (answer[3] & 0xFF) << 8;
    }

    private interface Condition {
        boolean met();
    }

    private void await(Condition condition) throws DfuException, DeviceDisconnectedException {
        long end = System.currentTimeMillis() + TIMEOUT;
        synchronized (lock) {
            while (!condition.met()) {
                if (aborted || disconnected) {
                    throw new DeviceDisconnectedException(aborted ? "aborted" : "the device disconnected");
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new DfuException("the device did not answer in time", 4113);
                }
                try {
                    lock.wait(left);
                } catch (InterruptedException e) {
                    throw new DeviceDisconnectedException("interrupted");
                }
            }
        }
    }

    private void wake() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    private void error(int error, String message) {
        if (aborted) {
            return;
        }
        sendLogBroadcast(20, "DFU failed (" + error + "): " + message);
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_DATA, error).putExtra(EXTRA_ERROR_TYPE, 0)
                .putExtra(EXTRA_MESSAGE, message));
    }

    public void sendProgressBroadcast(int progress, float speed, float avgSpeed) {
        broadcast(new Intent(BROADCAST_PROGRESS).putExtra(EXTRA_DATA, progress).putExtra(EXTRA_SPEED, speed)
                .putExtra(EXTRA_AVG_SPEED, avgSpeed));
    }

    public void sendLogBroadcast(int level, String message) {
        if (level > 0 || q()) {
            broadcast(new Intent(BROADCAST_LOG).putExtra(EXTRA_DATA, level).putExtra(EXTRA_MESSAGE, message));
        }
    }

    private void broadcast(Intent intent) {
        sendBroadcast(intent.putExtra(EXTRA_DEVICE_ADDRESS, address).setPackage(getPackageName()));
    }
}
