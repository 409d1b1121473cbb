/*
 * Scans for Bluetooth LE advertisers and reports them to one listener. start() checks that the
 * adapter is usable, starts a platform scan and schedules an automatic stop. Each result is
 * filtered by device-name prefix, parsed from its raw advertising bytes into a record and kept
 * once per device. All listener calls go through a main-looper Handler as messages, so the
 * listener is always called on the main thread. stop() ends the scan and reports either an early
 * stop or completion, depending on whether the timeout time has passed.
 */
package com.baidu.dueros.libscan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.baidu.dueros.common.Logger;
import com.baidu.dueros.common.utils.ConverterUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 低功耗蓝牙扫描工具类
 */
public class BleScanner implements IScanner {

    private static final String TAG = "BleScanner";

    /**
     * Message codes for the Handler below; the first five become listener callbacks and the last
     * one triggers stop().
     */
    private static final int FLAG_ON_SCAN_RESULT_UPDATED = 0x01;
    private static final int FLAG_ON_SCAN_STARTED = 0x02;
    private static final int FLAG_ON_SCAN_FAILURE = 0x03;
    private static final int FLAG_ON_SCAN_STOPPED = 0x04;
    private static final int FLAG_ON_SCAN_COMPLETE = 0x05;
    private static final int FLAG_STOP_SCAN_IN_TIMEOUT = 0x06;
    /**
     * Set by start() and cleared by stop(); result, start and failure messages read it when they
     * are handled, so those still queued after a stop find null and are dropped.
     */
    private Listener mListener = null;
    private Context mContext;
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * True only between a successful doStartScan() and stop(); stop() uses it to decide whether
     * there is a scan to end and report.
     */
    private boolean mIsScanning = false;
    // 记录扫描到的设备
    private ConcurrentHashMap<BluetoothDevice, String> scanResults;
    // 扫描超时结束的时间点
    private long timeMark;
    /**
     * Created on the main looper, so every listener callback and the timeout-driven stop() run on
     * the main thread, whichever thread posted the message.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // A stop or completion goes to the listener of the scan that ended, which stop() clears.
            Listener listener = msg.obj instanceof Listener ? (Listener) msg.obj : mListener;
            if (listener == null) {
                return false;
            }

            // 状态值: 0 开始, 1 失败, 2 停止, 3 完成
            switch (msg.what) {
                // The listener gets a snapshot, because the live map can still change while the
                // listener is using the list.
                case FLAG_ON_SCAN_RESULT_UPDATED:
                    listener.onScanResults(copyScanResults());
                    break;
                case FLAG_ON_SCAN_STARTED:
                    listener.onStateChange(0);
                    break;
                case FLAG_ON_SCAN_FAILURE:
                    listener.onStateChange(1);
                    break;
                case FLAG_ON_SCAN_STOPPED:
                    listener.onStateChange(2);
                    break;
                case FLAG_ON_SCAN_COMPLETE:
                    listener.onStateChange(3);
                    break;
                // Posted by stopScanInTimeout(); it ends the scan through the same path as a
                // manual stop().
                case FLAG_STOP_SCAN_IN_TIMEOUT:
                    stop();
                    break;
                default:
                    Logger.i(TAG, "Handler could not handleMessage!");
                    break;
            }
            return false;
        }
    });
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    private ScanCallback mScanCallback;

    // 之前扫描过的设备
    private HashSet<BluetoothDevice> mScannedDevice;

    private Builder mBuilder;

    /**
     * 使用默认Builder和Context
     *
     * @param context 上下文
     */
    public BleScanner(Context context) {
        this(new Builder(), context);
    }

    /**
     * 设置Builder和Context
     *
     * @param builder builder
     * @param context context
     */
    public BleScanner(@NonNull Builder builder, Context context) {
        // Only the context is checked here; a null builder is not rejected and would fail later
        // when the scan reads its settings.
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        mContext = context;
        // scanResults and mScannedDevice are always cleared together, in start() and in stop(), so
        // they describe the same scan.
        scanResults = new ConcurrentHashMap<>();
        mScannedDevice = new HashSet<BluetoothDevice>();
        mBuilder = builder;
        initCallback();
    }

    /**
     * Copies entry by entry into a plain HashMap, so later puts from scan callbacks do not show up
     * in what the listener received.
     */
    private HashMap<BluetoothDevice, String> copyScanResults() {
        Logger.d(TAG, "copyScanResults length:" + scanResults.size());
        HashMap<BluetoothDevice, String> scanResultsCopy = new HashMap<>();
        for (BluetoothDevice device : scanResults.keySet()) {
            scanResultsCopy.put(device, scanResults.get(device));
        }
        return scanResultsCopy;
    }

    /**
     * 开始扫描
     *
     * @return 是否扫描成功
     */
    private boolean doStartScan() {
        try {
            BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            // The platform can return no scanner, for instance while Bluetooth is turning off;
            // this is reported as a failure instead of a crash.
            if (bluetoothLeScanner == null) {
                onScanFailure();
                return false;
            }
            List<ScanFilter> filters = new ArrayList<ScanFilter>();
            // With no service UUID the filter list stays empty and every advertiser is reported. A
            // set value must be a full UUID string; if it cannot be parsed, the exception is
            // caught, the failure is reported and this returns false.
            if (!TextUtils.isEmpty(mBuilder.getServiceUUID())) {
                filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(mBuilder.getServiceUUID())).build());
            }
            // Default scan settings are used; results arrive in mScanCallback.
            bluetoothLeScanner.startScan(filters, new ScanSettings.Builder().build(), mScanCallback);
            return true;
        } catch (Exception e) {
            Logger.e(TAG, "doStartScan error:" + e.getMessage());
            onScanFailure();
        }
        return false;
    }

    private void doStopScan() {
        try {

            // The scanner is fetched again, because the adapter may have changed state since the
            // scan started.
            if (mBluetoothAdapter.getBluetoothLeScanner() != null) {
                mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
            } else {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }

            // Any classic discovery still running on the adapter is cancelled as well.
            if(mBluetoothAdapter.isDiscovering()){
                Logger.e(TAG, "取消Discovering");
                mBluetoothAdapter.cancelDiscovery();
            }
        } catch (Exception e) {
            Logger.e(TAG, "doStopScan error:" + e.getMessage());
        }

    }

    private void initCallback() {
        mScanCallback = new ScanCallback() {
            @Override
            public void onScanFailed(int errorCode) {
                Logger.e(TAG, "onScanFailed:" + errorCode);
                // When the app could not register the scan, the scan is stopped explicitly before
                // the failure is reported.
                if (errorCode == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
                    Logger.e(TAG, "***********达到最大cient限制*************");
                    doStopScan();
                }
                onScanFailure();
            }

            @Override
            public void onScanResult(int callbackType, final ScanResult result) {
                // This is a first, cheap filter on the name the platform parsed; onGetScanResult()
                // checks the name again after parsing the raw bytes itself.
                if (result.getScanRecord() == null ||
                        TextUtils.isEmpty(result.getScanRecord().getDeviceName()) ||
                        !result.getScanRecord().getDeviceName().startsWith(mBuilder.getDevicePrefix())) {
                    return;
                }

                onGetScanResult(result.getDevice(), result.getScanRecord().getBytes());
            }
        };
    }

    /**
     * Besides checking support, this caches the default adapter in mBluetoothAdapter on first use,
     * which the start and stop paths depend on.
     */
    private boolean isSupportBle() {
        // 不支持BLE， 初始化失败
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Logger.e(TAG, "系统不支持BLE");
            return false;
        }

        // 获取BluetoothAdapter
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        // 设备不支持蓝牙
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled() || mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
            Logger.e(TAG, "系统不支持蓝牙");
            return false;
        }

        return true;
    }

    /**
     * Relies on the parsed record's string form being JSON with a localName key; a string that is
     * not JSON, or lacks that key, makes the device invalid.
     */
    private boolean isValidDevice(String scanData) {
        try {
            JSONObject scanDataObject = new JSONObject(scanData);
            String localName = scanDataObject.getString("localName");
            return !TextUtils.isEmpty(localName) && localName.startsWith(mBuilder.getDevicePrefix());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Each device is reported at most once per scan, and only after its own advertising bytes show
     * a local name with the configured prefix.
     */
    final void onGetScanResult(BluetoothDevice device, byte[] scanRecord) {
        if (device == null) {
            return;
        }

        // 获得之前扫描过的设备信息，直接返回
        if (scanResults.containsKey(device)) {
            return;
        }

        // 过滤不识别的格式
        ParsedAd parsedAd = parseAdvData(scanRecord);
        Logger.d(TAG, "device : " + device.toString()+" --- scanData:" +parsedAd.toString());
        if (!isValidDevice(parsedAd.toString())) {
            return;
        }

        // 当前设备之前扫描过，直接返回
        if (!mScannedDevice.add(device)) {
            return;
        }

        scanResults.put(device, parsedAd.toString());
        onScanResultsUpdated();
    }

    /**
     * The listener is attached to the message, because stop() has already cleared mListener by the
     * time the message is handled.
     */
    private void onScanComplete(Listener listener) {
        Logger.e(TAG, "onScanComplete");
        mHandler.obtainMessage(FLAG_ON_SCAN_COMPLETE, listener).sendToTarget();
    }

    /**
     * 扫描失败回调
     */
    private void onScanFailure() {
        Logger.e(TAG, "onScanFailure");
        // No listener is attached, so the message goes to mListener; start() sets that field
        // before any path that can post a failure.
        mHandler.obtainMessage(FLAG_ON_SCAN_FAILURE).sendToTarget();
    }

    /**
     * 更新蓝牙设备回调
     */
    private void onScanResultsUpdated() {
        mHandler.obtainMessage(FLAG_ON_SCAN_RESULT_UPDATED).sendToTarget();
    }

    /**
     * 开始扫描
     */
    private void onScanStarted() {
        Logger.i(TAG, "onScanStarted");
        mHandler.obtainMessage(FLAG_ON_SCAN_STARTED).sendToTarget();
    }

    /**
     * 停止扫描
     */
    private void onScanStopped(Listener listener) {
        Logger.i(TAG, "onScanStopped");
        mHandler.obtainMessage(FLAG_ON_SCAN_STOPPED, listener).sendToTarget();
    }

    /**
     * Walks the advertising data as a sequence of records; each record starts with a length byte
     * that counts the type byte plus its data. Multi-byte values are read little-endian, and each
     * case subtracts what it consumed from length, so the tail of the record is skipped below.
     */
    private ParsedAd parseAdvData(byte[] adv) {
        Logger.d(TAG,  "parseAdvData scanRecord: " + ConverterUtils.bytesToHexString(adv));
        ParsedAd parsedAd = new ParsedAd();
        ByteBuffer buffer = ByteBuffer.wrap(adv).order(ByteOrder.LITTLE_ENDIAN);
        // A record needs at least a length byte, a type byte and some data, so fewer than three
        // remaining bytes end the walk.
        while (buffer.remaining() > 2) {
            int length = buffer.get() & 0xFF;
            // A zero length marks the padding at the end of the record, and a length longer than
            // what is left means the data is cut off; in both cases parsing stops and keeps what
            // was found so far.
            if (length == 0 || length > buffer.remaining()) {
                break;
            }

            byte type = buffer.get();
            // From here on, length counts only the data bytes of this record.
            length -= 1;
            switch (type) {
                case 0x01: // Flags
                    if (length >= 1) {
                        parsedAd.setFlags(buffer.get());
                        length--;
                    }
                    break;
                case 0x02: // Partial list of 16-bit UUIDs
                case 0x03: // Complete list of 16-bit UUIDs
                case 0x14: // List of 16-bit Service Solicitation UUIDs
                    while (length >= 2) {
                        // The short is formatted as unsigned, so the bytes AA FE are read as
                        // 0xFEAA and give "0000feaa-0000-1000-8000-00805f9b34fb".
                        String uuid = String.format("%08x-0000-1000-8000-00805f9b34fb", buffer.getShort());
                        parsedAd.getUuids().add(uuid);
                        length -= 2;
                    }
                    break;
                case 0x04: // Partial list of 32-bit UUIDs
                case 0x05: // Complete list of 32-bit UUIDs
                    while (length >= 4) {
                        // A 32-bit id fills the whole first group of the same fixed suffix.
                        String uuid = String.format("%08x-0000-1000-8000-00805f9b34fb", buffer.getInt());
                        parsedAd.getUuids().add(uuid);
                        length -= 4;
                    }
                    break;
                case 0x06: // Partial list of 128-bit UUIDs
                case 0x07: // Complete list of 128-bit UUIDs
                case 0x15: // List of 128-bit Service Solicitation UUIDs
                    while (length >= 16) {
                        // The 16 bytes are little-endian, so the first eight are the low half and
                        // the last eight the high half of the UUID.
                        long lsb = buffer.getLong();
                        long msb = buffer.getLong();
                        parsedAd.getUuids().add(new UUID(msb, lsb).toString());
                        length -= 16;
                    }
                    break;
                case 0x08: // Short local device name
                case 0x09: // Complete local device name
                    // The whole record is taken as the name and decoded with the platform default
                    // charset; trim() removes surrounding whitespace and padding.
                    byte[] nameBytes = new byte[length];
                    buffer.get(nameBytes, 0, length);
                    length = 0;
                    parsedAd.setLocalName(new String(nameBytes).trim());
                    break;
                case (byte) 0xFF: // Manufacturer Specific data
                    if (length < 2) {
                        break;
                    }
                    short id = buffer.getShort();
                    length -= 2;
                    // A version is read only for these two ids and only when two more bytes
                    // follow; other manufacturer data is skipped.
                    if ((id == 0x011C || id == 0x0046) && length >= 2) {
                        short version = buffer.getShort();
                        length -= 2;
                        // Keeps the high byte of the little-endian short, so the bytes 0x34 0x12
                        // give 0x1234 and a version of 0x12.
                        parsedAd.setVersion((byte) (version >>> 8));
                    }
                    break;
                default: // skip
                    break;
            }

            // Skips whatever this record's case did not consume, including records of unknown
            // types, so the next length byte is read at the right place.
            if (length > 0) {
                try {
                    ((Buffer) buffer).position(buffer.position() + length);
                } catch (Exception e) {
                    Logger.e(TAG, "Bad position:" + buffer.position() + length);
                }

            }
        }
        Logger.d(TAG,  "parseAd : " + parsedAd.toString());
        return parsedAd;
    }

    /**
     * 一段时间后自动停止
     *
     * @param timeout 超时时间
     */
    private void stopScanInTimeout(int timeout) {
        Logger.e(TAG, timeout + "秒后自动停止!");
        // Any earlier pending timeout is removed, so restarting a scan leaves only one scheduled
        // stop.
        mHandler.removeMessages(FLAG_STOP_SCAN_IN_TIMEOUT);
        Message message = mHandler.obtainMessage(FLAG_STOP_SCAN_IN_TIMEOUT);
        // Seconds are converted to milliseconds, so a timeout of 10 gives a stop 10000 ms later.
        mHandler.sendMessageDelayed(message, timeout * 1000);
    }

    private void testScan() {

    }

    private boolean useNewBluetoothApi() {
        return true;
    }

    /**
     * 启动扫描任务
     *
     * @param timeoutSecond 超时时间
     * @param listener      listener
     */
    @Override
    public void start(int timeoutSecond, Listener listener) {
        // A null listener means the call is ignored: nothing is reported and no scan starts.
        if (listener == null) {
            return;
        }

        // Set before the support check, so the failure posted just below reaches this listener.
        mListener = listener;
        if (!isSupportBle()) {
            onScanFailure();
            return;
        }

        // Results from an earlier scan are dropped, so every device can be reported again in this
        // one.
        scanResults.clear();
        mScannedDevice.clear();
        boolean success = doStartScan();
        // On failure doStartScan() has already posted the failure message, so nothing more is done
        // here.
        if (success) {
            mIsScanning = true;
            Logger.e(TAG, "开始ble扫描");
            stopScanInTimeout(timeoutSecond);
            // The same deadline as the delayed stop; with a 10-second timeout started at 1000 ms
            // the mark is 11000, and stop() before that reports a stop (2) and from then on
            // completion (3).
            timeMark = System.currentTimeMillis() + timeoutSecond * 1000;
            onScanStarted();
        }
    }

    /**
     * 停止扫描任务
     */
    @Override
    public void stop() {
        // A running scan is ended and reported even when Bluetooth was switched off meanwhile.
        if (!mIsScanning && !isSupportBle()) {
            return;
        }

        // The listener is taken before the field is cleared, so the final state message still
        // reaches it, while result messages still queued are dropped.
        Listener listener = mListener;
        mListener = null;
        // Removes the pending automatic stop, so a manual stop is not followed by a second stop()
        // call.
        mHandler.removeMessages(FLAG_STOP_SCAN_IN_TIMEOUT);
        if (mIsScanning) {
            Logger.e(TAG, "停止ble扫描所有设备");
            doStopScan();
            // A stop reached through the timeout message runs at or after timeMark, so it takes
            // the completion branch.
            if (System.currentTimeMillis() < timeMark) {
                onScanStopped(listener);
            } else {
                onScanComplete(listener);
            }
            mIsScanning = false;
            scanResults.clear();
            mScannedDevice.clear();
        }
    }

    /**
     * Holds the scan settings: the name prefix that devices must start with, and an optional
     * service UUID for the platform filter.
     */
    public static class Builder {

        private static final String DEVICE_PREFIX = "xiaodu-";
        /**
         * Stays null unless it is set, and then the scan uses no filter.
         */
        private String serviceUUID;
        private String devicePrefix = DEVICE_PREFIX;

        public Builder() {

        }

        public BleScanner build(@NonNull Context context) {
            return new BleScanner(this, context);
        }

        /**
         * get device prefix
         *
         * @return prefix
         */
        public String getDevicePrefix() {
            return devicePrefix;
        }

        /**
         * get service UUID
         *
         * @return service UUID
         */
        public String getServiceUUID() {
            return serviceUUID;
        }

        /**
         * set device prefix
         *
         * @param prefix prefix
         * @return Builder
         */
        public Builder setDevicePrefix(@NonNull String prefix) {
            this.devicePrefix = prefix;
            return this;
        }

        /**
         * set service UUID
         *
         * @param serviceUUID serviceUUID
         * @return Builder
         */
        public Builder setServiceUUID(@NonNull String serviceUUID) {
            this.serviceUUID = serviceUUID;
            return this;
        }
    }
}
