/*
 * Carries provisioning frames over Bluetooth LE. connect opens a GATT connection, and the
 * callbacks form a chain: discover services, check that both characteristics exist, then enable
 * notifications on DIPB and afterwards on STATUS. Only when the second succeeds does the link
 * count as connected and report status 0. write blocks its caller, waiting on a semaphore that
 * onCharacteristicWrite releases once per piece. Notifications are copied and passed to the
 * ConfigListener on a separate handler thread, off the GATT callback thread.
 */
package com.baidu.dueros.wifi;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.baidu.dueros.common.Logger;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The provisioning link over BLE GATT. The device's provisioning service has one characteristic per
 * channel: the app writes its frames to it, in pieces of at most 20 bytes (the default ATT MTU) one
 * write at a time, and the device notifies its frames on it.
 */
public class BleLinkLayer implements ILinkLayer {
    private static final String TAG = "BleLinkLayer";
    public static final UUID SERVICE_UUID = UUID.fromString("00001111-0000-1000-8000-00805f9b34fb");
    public static final UUID DIPB_UUID = UUID.fromString("00001112-0000-1000-8000-00805f9b34fb");
    public static final UUID STATUS_UUID = UUID.fromString("00001113-0000-1000-8000-00805f9b34fb");
    /**
     * This is the standard Client Characteristic Configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it makes the device start notifying.
     */
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * The default ATT MTU of 23 minus the 3-byte write header; a 45-byte frame goes out as writes
     * of 20, 20 and 5 bytes.
     */
    private static final int PIECE_LENGTH = 20;
    /**
     * How long write waits for each piece's onCharacteristicWrite before it gives up and returns
     * false.
     */
    private static final long WRITE_TIMEOUT_MS = 5000;

    private final Context mContext;
    private final BluetoothDevice mDevice;
    private BluetoothGatt mGatt;
    private HandlerThread mReadThread;
    private Handler mReadHandler;
    /**
     * Listeners are volatile and copied into a local before use, so a concurrent removeConfig or
     * disconnect cannot null one between the check and the call.
     */
    private volatile ConfigListener mConfigListener;
    private volatile ConnectListener mConnectListener;
    private volatile boolean mConnected;
    /**
     * Starts with no permits; each completed write releases one and write takes it, so a piece
     * goes out only after the previous one completes.
     */
    private final Semaphore mWritten = new Semaphore(0);
    /**
     * Set before the release, so write reads the status of the write it just waited for.
     */
    private volatile int mWriteStatus;

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Logger.i(TAG, "onConnectionStateChange status:" + status + " newState:" + newState);
            // Discovery starts only on a connect that reports GATT_SUCCESS.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                if (!gatt.discoverServices()) {
                    connectFailed(gatt, "discoverServices failed");
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Captured before it is cleared: a drop after setup completed reports 1, and a
                // drop during setup reports 2.
                boolean wasConnected = mConnected;
                mConnected = false;
                gatt.close();
                notifyConnection(wasConnected ? 1 : 2, "disconnected, status " + status);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            // Setup fails unless discovery succeeded and the service has both characteristics, so
            // write can later find either channel.
            if (status != BluetoothGatt.GATT_SUCCESS || service == null
                    || service.getCharacteristic(DIPB_UUID) == null || service.getCharacteristic(STATUS_UUID) == null) {
                connectFailed(gatt, "no provisioning service");
            } else {
                // Only DIPB is enabled here; STATUS follows from onDescriptorWrite, because a GATT
                // client allows one outstanding descriptor write at a time.
                enableNotification(gatt, service.getCharacteristic(DIPB_UUID));
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                connectFailed(gatt, "enabling notifications failed, status " + status);
            } else if (DIPB_UUID.equals(descriptor.getCharacteristic().getUuid())) {
                enableNotification(gatt, gatt.getService(SERVICE_UUID).getCharacteristic(STATUS_UUID));
            } else {
                // The only place mConnected becomes true; write refuses to send until then.
                mConnected = true;
                notifyConnection(0, "");
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mWriteStatus = status;
            mWritten.release();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Copied because the characteristic's value can change before the posted task runs.
            final byte[] value = characteristic.getValue().clone();
            // Any characteristic other than DIPB is reported as the status channel.
            final Channel channel = DIPB_UUID.equals(characteristic.getUuid()) ? Channel.DipbChannel : Channel.StatusChannel;
            // connect creates the read thread before connectGatt, so the handler exists for every
            // notification; after disconnect quits the thread, posts are dropped.
            mReadHandler.post(() -> {
                // Read inside the task, so a listener removed before the task runs receives
                // nothing.
                ConfigListener listener = mConfigListener;
                if (listener != null) {
                    listener.onRead(channel, 3, value);
                }
            });
        }
    };

    public BleLinkLayer(Context context, BluetoothDevice device) {
        mContext = context;
        mDevice = device;
    }

    /**
     * Asks for a fast connection while the provisioning steps 1 to 6 run, and a balanced one after.
     */
    public void setFlagOnConfigStep1to6(boolean onSteps) {
        // Before connect there is no gatt, and the call does nothing.
        BluetoothGatt gatt = mGatt;
        if (gatt != null) {
            gatt.requestConnectionPriority(onSteps ? BluetoothGatt.CONNECTION_PRIORITY_HIGH
                    : BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
        }
    }

    private void enableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
        // Both steps are needed: setCharacteristicNotification only routes notifications to this
        // callback, while the descriptor write tells the device to send them.
        if (!gatt.setCharacteristicNotification(characteristic, true) || descriptor == null) {
            connectFailed(gatt, "notifications not supported");
            return;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!gatt.writeDescriptor(descriptor)) {
            connectFailed(gatt, "enabling notifications failed");
        }
    }

    private void connectFailed(BluetoothGatt gatt, String errorText) {
        // Every caller runs before setup completes, while mConnected is still false, so closing
        // and reporting 2 is enough.
        gatt.close();
        notifyConnection(2, errorText);
    }

    private void notifyConnection(int status, String errorText) {
        ConnectListener listener = mConnectListener;
        if (listener != null) {
            // Reports the device's name, or its address when the name is null or empty.
            String name = mDevice.getName();
            listener.onConnectionStateChange(status, TextUtils.isEmpty(name) ? mDevice.getAddress() : name, errorText);
        }
    }

    @Override
    public synchronized boolean write(byte[] bytes, int offset, int length, Channel channel) throws IOException {
        BluetoothGatt gatt = mGatt;
        // Before setup completes, or after a drop, there is no characteristic: nothing is sent,
        // false is returned, and a DIPB write is still reported to the listener.
        BluetoothGattService service = mConnected && gatt != null ? gatt.getService(SERVICE_UUID) : null;
        BluetoothGattCharacteristic characteristic = service == null ? null
                : service.getCharacteristic(channel == Channel.DipbChannel ? DIPB_UUID : STATUS_UUID);
        boolean sent = characteristic != null;
        try {
            // Stops at the first failed piece; with length 0 nothing is sent, and the result is
            // true whenever the characteristic exists.
            for (int pos = offset; sent && pos < offset + length; pos += PIECE_LENGTH) {
                // Math.min keeps the last, shorter piece inside offset + length.
                characteristic.setValue(Arrays.copyOfRange(bytes, pos, Math.min(pos + PIECE_LENGTH, offset + length)));
                // Clears a stale permit, such as one from a callback that arrived after an earlier
                // timeout, so this wait matches this piece.
                mWritten.drainPermits();
                // Checked in order: the write was queued, its callback came within the timeout,
                // and it reported GATT_SUCCESS; a failed queue skips the wait.
                sent = gatt.writeCharacteristic(characteristic)
                        && mWritten.tryAcquire(WRITE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                        && mWriteStatus == BluetoothGatt.GATT_SUCCESS;
            }
        } catch (InterruptedException e) {
            // An interrupted wait ends the write with no report to the listener.
            throw new InterruptedIOException("write interrupted");
        }
        ConfigListener listener = mConfigListener;
        // Only DIPB writes are reported: 4 when every piece went out, 6 otherwise.
        if (channel == Channel.DipbChannel && listener != null) {
            listener.onWrite(sent ? 4 : 6);
        }
        return sent;
    }

    @Override
    public void config(ConfigListener listener) {
        // Can be replaced at any time; each notification and each DIPB write goes to the listener
        // current at that moment.
        mConfigListener = listener;
    }

    @Override
    public void removeConfig() {
        mConfigListener = null;
    }

    @Override
    public void connect(ConnectListener listener) {
        mConnectListener = listener;
        if (mReadThread == null) {
            mReadThread = new HandlerThread("ble-link-read");
            mReadThread.start();
            mReadHandler = new Handler(mReadThread.getLooper());
        }
        // autoConnect false makes a direct connection attempt; the outcome arrives in
        // mGattCallback.
        mGatt = mDevice.connectGatt(mContext, false, mGattCallback);
        if (mGatt == null) {
            // A null from connectGatt is reported at once as status 2.
            notifyConnection(2, "connectGatt failed");
        }
    }

    /**
     * Ends the connection; an asked-for disconnect is not reported to the connect listener.
     */
    @Override
    public void disconnect() throws IOException {
        // Cleared first, so the disconnect callback this triggers reports to no one.
        mConnectListener = null;
        mConnected = false;
        BluetoothGatt gatt = mGatt;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        if (mReadThread != null) {
            // quitSafely lets notifications already posted run before the thread ends.
            mReadThread.quitSafely();
        }
    }

    @Override
    public boolean isConnected() {
        // True only from the second successful notification enable until a disconnect or a link
        // drop.
        return mConnected;
    }
}
