/*
 * Runs a firmware update over Bluetooth LE through one GATT service with a control-point
 * characteristic for commands and a packet characteristic for image data. Each command is written
 * to the control point, and the device answers by notification in SecureBluetoothCallback, which
 * either sets mTransferReady or records an mErrorCode. The handler also fills shared state that
 * later steps read: the packet and check-buffer sizes, the resume offset inside the start
 * template, and the progress counters. initialize runs authentication, the version check, the
 * breakpoint query, the buffer-size exchange and the start command, in that order. performDfu then
 * streams the image in CRC32-checked buffers, asks for whole-image verification and overwrite,
 * reloads the device and scans its advertisements for the new version.
 */
package com.baidu.iotdfu;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.baidu.dueros.tob.core.LogUtils;
import com.baidu.iotdfu.internal.BleDeviceOTAInfo;
import com.baidu.iotdfu.internal.exception.DeviceDisconnectedException;
import com.baidu.iotdfu.internal.exception.DfuException;
import com.baidu.iotdfu.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connection, firmware stream, progress, packet size, lock, handler and error state are inherited
 * from the base class, because none is declared here. This class adds only the command set and the
 * handling of the device's replies.
 */
class SecureDfuImpl extends BaseCustomDfuImpl {

    /**
     * Both characteristics below are looked up inside this service by isClientCompatible. The
     * control point is accepted only when it carries a client-config descriptor.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("0000FFB0-0000-1000-8000-00805F9B34FB");
    public static final UUID CONTROL_POINT_UUID = UUID.fromString("0000FF00-0000-1000-8000-00805F9B34FB");
    public static final UUID PACKET_UUID = UUID.fromString("0000FF01-0000-1000-8000-00805F9B34FB");
    /**
     * PDU templates hold the opcode in byte 0, and their zero bytes are placeholders filled in
     * place by System.arraycopy before each send. Because the arrays are static and never copied,
     * values written into them stay there for retries and later uses. For example, bytes 1-2 of
     * this one receive the 2-byte confirm random in little-endian order.
     */
    private static final byte[] OP_CODE_CONFIRMED_PDU = new byte[]{(byte) 0x80, 0x00, 0x00};
    private static final byte[] OP_CODE_FIRST_CONFIRMED_PDU = new byte[]{(byte) 0x8C, 0x00, 0x00};
    /**
     * 17 bytes: the opcode followed by the 16-byte auth value that isSecondConfirmed copies into
     * bytes 1-16.
     */
    private static final byte[] OP_CODE_SECOND_CONFIRMED_PDU = new byte[]{(byte) 0x94, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private static final byte[] OP_CODE_READ_CURRENT_VERSION_PDU = new byte[]{(byte) 0x8A};
    /**
     * Bytes 1-4 take the 4-byte breakpoint random from the OTA info.
     */
    private static final byte[] OP_CODE_GET_BREAKPOINT_PDU = new byte[]{(byte) 0x82, 0x00, 0x00, 0x00, 0x00};
    /**
     * Bytes 1-4 take the packet size and bytes 5-8 take the proposed check-buffer size, both
     * little-endian.
     */
    private static final byte[] OP_CODE_EXCHANGE_BUFFER_SIZE_PDU = new byte[]{(byte) 0x84, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    /**
     * Bytes 1-4 take the image size, written by startDfu. Bytes 5-8 take the resume offset,
     * written by the breakpoint reply handler, so that reply must arrive before startDfu sends
     * this template.
     */
    private static final byte[] OP_CODE_START_DFU = new byte[]{(byte) 0x86, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    /**
     * Bytes 1-4 are overwritten with each buffer's CRC32 by sendFirmware just before bufferCheck
     * sends it.
     */
    private static final byte[] OP_CODE_BUFFER_CHECK_PDU = new byte[]{(byte) 0x88, 0x00, 0x00, 0x00, 0x00};
    private static final byte[] OP_CODE_WHOLE_IMAGE_CONFIRMED_PDU = new byte[]{(byte) 0x90};
    /**
     * Sent unchanged, with no fields filled in.
     */
    private static final byte[] OP_CODE_OVERWRITE_IMAGE_PDU = new byte[]{(byte) 0x92, (byte) 0x54, (byte) 0x6f, (byte) 0x49, (byte) 0x44};

    /**
     * Every reply key is its request key plus one, e.g. 0x80 gets 0x81. The notification handler
     * switches on the reply keys only.
     */
    private static final int OP_CODE_CONFIRMED_KEY = 0x80;
    private static final int OP_CODE_CONFIRMED_RESPONSE_KEY = 0x81;
    private static final int OP_CODE_GET_BREAKPOINT_KEY = 0x82;
    private static final int OP_CODE_GET_BREAKPOINT_RESPONSE_KEY = 0x83;
    private static final int OP_CODE_EXCHANGE_BUFFER_SIZE_KEY = 0x84;
    private static final int OP_CODE_EXCHANGE_BUFFER_SIZE_RESPONSE_KEY = 0x85;
    private static final int OP_CODE_START_DFU_KEY = 0x86;
    private static final int OP_CODE_START_DFU_RESPONSE_KEY = 0x87;
    private static final int OP_CODE_BUFFER_CHECK_KEY = 0x88;
    private static final int OP_CODE_BUFFER_CHECK_RESPONSE_KEY = 0x89;
    private static final int OP_CODE_READ_CURRENT_VERSION_KEY = 0x8A;
    private static final int OP_CODE_READ_CURRENT_VERSION_RESPONSE_KEY = 0x8B;
    private static final int OP_CODE_FIRST_CONFIRMED_KEY = 0x8C;
    private static final int OP_CODE_FIRST_CONFIRMED_RESPONSE_KEY = 0x8D;
    private static final int OP_CODE_WHOLE_IMAGE_CONFIRMED_KEY = 0x90;
    private static final int OP_CODE_WHOLE_IMAGE_CONFIRMED_RESPONSE_KEY = 0x91;
    private static final int OP_CODE_OVERWRITE_IMAGE_KEY = 0x92;
    private static final int OP_CODE_OVERWRITE_IMAGE_RESPONSE_KEY = 0x93;
    private static final int OP_CODE_SECOND_CONFIRMED_KEY = 0x94;
    private static final int OP_CODE_SECOND_CONFIRMED_RESPONSE_KEY = 0x95;
    /**
     * Proposed check buffer equals this many packets, e.g. a packet size of 20 proposes 320 bytes.
     */
    private static final int CLIENT_DEFAULT_MULTIPLE = 16;

    /**
     * Both characteristics are set by isClientCompatible, so it must run before initialize or any
     * command write.
     */
    private BluetoothGattCharacteristic mControlPointCharacteristic;
    private BluetoothGattCharacteristic mPacketCharacteristic;
    /**
     * Set by the first-confirm reply handler and polled by initialize during the double check. A
     * null value means no auth value has arrived yet.
     */
    private byte[] authValueFromServer = null;
    /**
     * One instance for the object's lifetime, returned by getGattCallback.
     */
    private final SecureBluetoothCallback mBluetoothCallback = new SecureBluetoothCallback();

    public SecureDfuImpl(@NonNull final Intent intent, final @NonNull DfuBaseService service) {
        super(intent, service);
    }

    /**
     * Sends the check PDU that sendFirmware has already filled with a CRC. If the first write
     * fails, rewriteOpCode may retry it, and if that retry throws, rewriteOpCode is called once
     * more. Because rewriteOpCode throws at once unless the stored error is the timeout code, at
     * most three writes happen.
     */
    private void bufferCheck() throws DeviceDisconnectedException, DfuException {
        try {
            final byte[] opcode = OP_CODE_BUFFER_CHECK_PDU;
            logInfo("buffer check pdu:" + toHex(opcode));
            writeOpCode(mControlPointCharacteristic, opcode);
        } catch (final DfuException e) {
            logWarning(e.getMessage());
            //再次尝试一次
            try {
                rewriteOpCode(OP_CODE_BUFFER_CHECK_PDU, "first time retry buffer check...");
            } catch (DfuException dfuException) {
                logError(e.getMessage());
                //再次尝试失败，报错结束
                rewriteOpCode(OP_CODE_BUFFER_CHECK_PDU, "buffer check twice retry still failed, reason timeout");
            }
        }
    }

    private void exchangeBufferCheckSize() throws DeviceDisconnectedException, DfuException {
        try {
            // The packet size is converted to the little-endian order the device reads before it
            // is copied into bytes 1-4.
            byte[] sizeLittleEndian = Utils.bigEndian2LittleEndian(Utils.int2bytes(mPacketSize));
            //获取属性：包大小
            final byte[] opcode = OP_CODE_EXCHANGE_BUFFER_SIZE_PDU;
            System.arraycopy(sizeLittleEndian, 0, opcode, 1, 4);
            //设置预估buffer大小
            sizeLittleEndian = Utils.bigEndian2LittleEndian(Utils.int2bytes(mPacketSize * CLIENT_DEFAULT_MULTIPLE));
            System.arraycopy(sizeLittleEndian, 0, opcode, 5, 4);
            logInfo("start exchange buffer check size pdu:" + toHex(opcode));
            writeOpCode(mControlPointCharacteristic, opcode);
        } catch (final DfuException e) {
            logError(e.getMessage());
            // The retry passes the same static array, so the sizes filled in above are sent again.
            rewriteOpCode(OP_CODE_EXCHANGE_BUFFER_SIZE_PDU, "exchange buffer size failed");
        }
    }

    /**
     * Builds a signed request from the device's 2-byte random. The random is byte-reversed and hex
     * encoded, the timestamp is whole seconds since the epoch, and the signature is the SHA-256
     * hex of the timestamp followed by the sign text.
     */
    private byte[] getAuthValueFromServer(byte[] randomCode) {
        byte[] randomCodeFromDueros = Utils.bigEndian2LittleEndian(randomCode);
        String randomServer = Utils.bytesToHexString(randomCodeFromDueros);
        String timeStamp = System.currentTimeMillis() / 1000 + "";
        String signText = timeStamp + "YOUR_SIGN_SECRET";
        String sha256 = Utils.getSha256Value(signText.getBytes(), 0, signText.getBytes().length);
        // Builds the auth value request; no request is sent and no auth value is returned
        JSONObject root = new JSONObject();
        try {
            JSONObject header = new JSONObject();
            JSONObject payload = new JSONObject();
            header.put("namespace", "DuerOS.ConnectedHome.Discover");
            header.put("name", "GetAuthValueRequest");
            header.put("payloadVersion", 2);
            root.put("header", header);
            // The MAC is sent without colons and in lower case.
            payload.put("mac", mOtaInfo.getMac().replace(":", "").toLowerCase());
            payload.put("productId", mOtaInfo.getProductId());
            payload.put("type", "BleMesh");
            payload.put("randomServer", randomServer);
            payload.put("sign", sha256);
            payload.put("timestamp", timeStamp);
            root.put("payload", payload);
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtils.i("getAuthValueFromServer", "get exception here");
        }
        return null;
    }

    /**
     * The device answers with a resume offset and a new random code. The reply handler applies
     * both, skipping the stream ahead and storing the random.
     */
    private void getBreakPointInfo() throws DeviceDisconnectedException, DfuException {
        try {
            final byte[] breakpointRandom = Utils.bigEndian2LittleEndian(Utils.int2bytes(mOtaInfo.getBreakpointRandom()));

            final byte[] breakpointPdu = OP_CODE_GET_BREAKPOINT_PDU;
            System.arraycopy(breakpointRandom, 0, breakpointPdu, 1, 4);
            logInfo("start get breakpoint info pdu:" + toHex(breakpointPdu));
            writeOpCode(mControlPointCharacteristic, breakpointPdu);
        } catch (final DfuException e) {
            logError(e.getMessage());
            rewriteOpCode(OP_CODE_GET_BREAKPOINT_PDU, "get breakpoint info failed");
        }
    }

    /**
     * Single-step authentication. The 2-byte confirm random goes into bytes 1-2, and the reply's
     * auth hex must match the OTA info.
     */
    private void isConfirmed() throws DeviceDisconnectedException, DfuException {
        try {
            final byte[] confirmRandom = Utils.bigEndian2LittleEndian(Utils.short2bytes(mOtaInfo.getConfirmRandom()));

            final byte[] confirmPdu = OP_CODE_CONFIRMED_PDU;
            System.arraycopy(confirmRandom, 0, confirmPdu, 1, 2);
            logInfo("start duer device confirm pdu:" + toHex(confirmPdu));
            writeOpCode(mControlPointCharacteristic, confirmPdu);
        } catch (final DfuException e) {
            logError(e.getMessage());
            rewriteOpCode(OP_CODE_CONFIRMED_PDU, "confirm failed");
        }
    }

    /**
     * First half of the double check. Its reply carries the device's 16-byte auth value and a
     * 2-byte random, from which the handler derives authValueFromServer.
     */
    private void isFirstConfirmed() throws DeviceDisconnectedException, DfuException {
        try {
            final byte[] confirmRandom = Utils.bigEndian2LittleEndian(Utils.short2bytes(mOtaInfo.getConfirmRandom()));
            final byte[] confirmPdu = OP_CODE_FIRST_CONFIRMED_PDU;
            System.arraycopy(confirmRandom, 0, confirmPdu, 1, 2);
            logInfo("start duer device first confirm pdu:" + toHex(confirmPdu));
            writeOpCode(mControlPointCharacteristic, confirmPdu);
        } catch (final DfuException e) {
            logError(e.getMessage());
            rewriteOpCode(OP_CODE_FIRST_CONFIRMED_PDU, "first confirm failed");
        }
    }

    /**
     * An optional delay from the OTA info runs before the overwrite command. An interrupt during
     * the delay is only printed, and the write still goes ahead.
     */
    private void isOverWriteImage() throws DeviceDisconnectedException, DfuException {
        if(mOtaInfo.getOverwriteDelay() > 0) {
            try {
                Thread.sleep(mOtaInfo.getOverwriteDelay());
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        try {
            final byte[] confirmPdu = OP_CODE_OVERWRITE_IMAGE_PDU;
            logInfo("start overwrite image pdu:" + toHex(confirmPdu));
            writeOpCode(mControlPointCharacteristic, confirmPdu);
        } catch (final DfuException e) {
            logWarning(e.getMessage());
            rewriteOpCode(OP_CODE_OVERWRITE_IMAGE_PDU, "overwrite image failed");
        }
    }
    /**
     * authvalue must hold at least 16 bytes, because exactly 16 are copied into bytes 1-16.
     */
    private void isSecondConfirmed(byte[] authvalue) throws DeviceDisconnectedException, DfuException {
        try {
            final byte[] confirmPdu = OP_CODE_SECOND_CONFIRMED_PDU;
            System.arraycopy(authvalue, 0, confirmPdu, 1, 16);
            logInfo("start duer device second confirm pdu:" + toHex(confirmPdu));
            writeOpCode(mControlPointCharacteristic, confirmPdu);
        } catch (final DfuException e) {
            logError(e.getMessage());
            rewriteOpCode(OP_CODE_SECOND_CONFIRMED_PDU, "second confirm failed");
        }
    }

    /**
     * Carries no payload. The reply holds a status and the device's check value, compared against
     * the expected one from the OTA info.
     */
    private void isWholeImageConfirmed() throws DeviceDisconnectedException, DfuException {
        try {
            final byte[] imageConfirmPdu = OP_CODE_WHOLE_IMAGE_CONFIRMED_PDU;
            logInfo("start whole image verify pdu:" + toHex(imageConfirmPdu));
            writeOpCode(mControlPointCharacteristic, imageConfirmPdu);
        } catch (final DfuException e) {
            logWarning(e.getMessage());
            rewriteOpCode(OP_CODE_WHOLE_IMAGE_CONFIRMED_PDU, "whole image verify failed");
        }
    }

    /**
     * The reply must report device type 0x03 and a version different from the target version, or
     * the update stops with an error code.
     */
    private void readCurrentVersion() throws DeviceDisconnectedException, DfuException {
        try {
            final byte[] currentVersionPdu = OP_CODE_READ_CURRENT_VERSION_PDU;
            logInfo("start read current device version:" + toHex(currentVersionPdu));
            writeOpCode(mControlPointCharacteristic, currentVersionPdu);
        } catch (final DfuException e) {
            logError(e.getMessage());
            rewriteOpCode(OP_CODE_READ_CURRENT_VERSION_PDU, "read current version failed");
        }
    }

    /**
     * Rethrows with errorMsg and the current mErrorCode unless that code is the timeout code.
     * Otherwise it writes the same array once more and converts a second failure into errorMsg.
     */
    private void rewriteOpCode(@NonNull final byte[] opcode, final @NonNull String errorMsg) throws DeviceDisconnectedException, DfuException {
        // Only a write that timed out is retried
        if (mErrorCode != 4113) {
            throw new DfuException(errorMsg, mErrorCode);
        }

        try {
            logInfo("retry write control packet because last time write timeout, control pdu:" + toHex(opcode));
            writeOpCode(mControlPointCharacteristic, opcode);
        } catch (final DfuException e) {
            throw new DfuException(errorMsg, mErrorCode);
        }
    }

    /**
     * mErrorCode is cleared first so that an earlier non-zero code does not abort the loop.
     * Progress bytesSent advances only when the device accepts a buffer's CRC, since the handler
     * adds mBufferFill then. That is why remaining subtracts the bytes buffered but not yet
     * confirmed, and why isComplete turns true only after the last check succeeds.
     */
    private void sendFirmware(@NonNull final BluetoothGatt gatt) throws DeviceDisconnectedException, DfuException {
        try {
            mErrorCode = 0;
            logInfo("start loop send image, the size is "+ (mProgress.getImageSizeInBytes() - mProgress.getBytesSent()) + "Byte");
            while (!mProgress.isComplete()) {
                // Bytes still to read from the stream: image size minus confirmed bytes minus
                // bytes already sent in the current buffer.
                final int remaining = mProgress.getImageSizeInBytes() - mProgress.getBytesSent() - mBufferFill;
                final int packetSize = Math.min(mPacketSize, remaining);
                mFirmwareStream.read(mPacketBuffer, 0, packetSize);
                logDebug("buffer byte is:(" + packetSize + ")" + toHex(mPacketBuffer));
                // Connection and error are checked before every packet, so a failed buffer check
                // or a disconnect stops the loop before the next write.
                if (!mConnected)
                    throw new DeviceDisconnectedException("Uploading Firmware Image failed: device disconnected");

                if (mErrorCode != 0)
                    throw new DfuException("Uploading Firmware Image failed", mErrorCode);

                writePacket(gatt, mPacketCharacteristic, mPacketBuffer, packetSize);
                Thread.sleep(5);

                // The sent packet is also kept in mBufferData so the CRC can be computed over the
                // whole buffer.
                System.arraycopy(mPacketBuffer, 0, mBufferData, mBufferFill, packetSize);
                mBufferFill += packetSize;
                //当buffer满时，或者数据发完时，进行校验
                if (mBufferFill == mBufferLength || ((mProgress.getImageSizeInBytes() - mProgress.getBytesSent() < mBufferLength) && packetSize < mPacketSize)) {
                    logDebug("buffer data size:" + mBufferFill);
                    // The CRC32 covers only the filled part of the buffer, is reversed to
                    // little-endian and is written into bytes 1-4 of the check template.
                    final byte[] crcValue = Utils.bigEndian2LittleEndian(Utils.getCRC32(mBufferData, 0, mBufferFill));
                    System.arraycopy(Objects.requireNonNull(crcValue), 0, OP_CODE_BUFFER_CHECK_PDU, 1, 4);
                    bufferCheck();
                }
            }
        } catch (final IOException | InterruptedException e) {
            e.printStackTrace();
            throw new DfuException(e.getMessage(), mErrorCode);
        }

        // Checked again after the loop because the handler may record an error or disconnect on
        // the last buffer's reply.
        if (!mConnected)
            throw new DeviceDisconnectedException("Uploading Firmware Image failed: device disconnected");

        if (mErrorCode != 0)
            throw new DfuException("Uploading Firmware Image failed", mErrorCode);
    }

    /**
     * Bytes 1-4 take the total image size. Bytes 5-8 already hold the resume offset written by the
     * breakpoint reply, so getBreakPointInfo must run first.
     */
    private void startDfu() throws DeviceDisconnectedException, DfuException {
        try {
            final byte[] sizeLittleEndian = Utils.bigEndian2LittleEndian(Utils.int2bytes(mProgress.getImageSizeInBytes()));
            final byte[] startDfuPdu = OP_CODE_START_DFU;
            System.arraycopy(sizeLittleEndian, 0, startDfuPdu, 1, 4);
            logInfo("start ota process pdu:" + toHex(startDfuPdu));
            writeOpCode(mControlPointCharacteristic, startDfuPdu);
        } catch (final DfuException e) {
            logWarning(e.getMessage());
            rewriteOpCode(OP_CODE_START_DFU, "start ota process failed");
        }
    }

    /**
     * Every control-point command goes through this single write path.
     */
    private void writeOpCode(@NonNull final BluetoothGattCharacteristic characteristic, @NonNull final byte[] value)
            throws DeviceDisconnectedException, DfuException {
        writeCharacteristic(characteristic, value, false);
    }

    @Override
    public BaseBluetoothGattCallback getGattCallback() {
        return mBluetoothCallback;
    }

    /**
     * Ignores every result except the one whose address equals the OTA device's MAC. Its
     * manufacturer data is read little-endian: the first byte is the device type, and for type
     * 0x03 the next two bytes are the version. For example, 03 05 01 gives version 0x0105 = 261.
     * Storing the version ends the wait loop in getVersionAfterOTA, which runs while the value is
     * -1.
     */
    private final ScanCallback mScanCallbacks = new ScanCallback() {
        @Override
        public void onScanResult(final int callbackType, @NonNull final ScanResult result) {
            logDebug("scan device, mac is" + result.getDevice().getAddress());
            if (result.getScanRecord() == null) {
                return;
            }
            if(!mOtaInfo.getMac().equals(result.getDevice().getAddress())) {
                return;
            }

            logInfo("find ota device, mac is " + mOtaInfo.getMac());
            final byte[] manufacturerSpecificData = result.getScanRecord().getManufacturerSpecificData(0x011c);

            logInfo("receive version after reload, " + toHex(manufacturerSpecificData));

            if (manufacturerSpecificData == null) {
                return;
            }

            final ByteBuffer scanRecordByte = ByteBuffer.wrap(manufacturerSpecificData).order(ByteOrder.LITTLE_ENDIAN);
            final int deviceType = scanRecordByte.get();

            //3：IoT设备，种类有多种
            if(deviceType == 0x03) {
                if (mHandler != null) {
                    // The scan timeout is cancelled once a valid version has arrived.
                    mHandler.removeCallbacks(mScanTimeoutRunnable);
                }
                logDebug("device type is IoT Device");
                mVersionAfterOta = scanRecordByte.getShort();
                mOtaInfo.setVersionAfterOTA(mVersionAfterOta);
                final String versionAfterOTA = Utils.formatOTAVersion(mVersionAfterOta);
                mProgress.setVersionAfterOTA(versionAfterOTA);
                logInfo("current version after OTA is: " + versionAfterOTA);
                onOperationComplete();
            }
        }

        @Override
        public void onBatchScanResults(@NonNull final List<ScanResult> results) {
        }

        @Override
        public void onScanFailed(final int errorCode) {
            logError("scan " + mOtaInfo.getMac() + " device occur error, errorCode=" + errorCode);
        }
    };

    /**
     * Starts an unfiltered low-latency scan, arms the scan timeout for 25 seconds, then waits on
     * mLock until the scan callback or the timeout changes mVersionAfterOta from -1. Per the
     * exception message, a value of 0 after the wait is treated as a timeout and reported with
     * code 4111.
     */
    @SuppressLint("MissingPermission")
    public void getVersionAfterOTA() throws DfuException {
        final ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0)
                .build();
        final BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // -1 marks the version as not received yet

        mVersionAfterOta = -1;

        scanner.startScan(null, settings, mScanCallbacks);
        if (mHandler != null) {
            mHandler.removeCallbacks(mScanTimeoutRunnable);//doesn't hurt to call this if never started (only callbacks are removed)
            mHandler.postDelayed(mScanTimeoutRunnable, 25000L);
        }


        try {
            synchronized (mLock) {
                while (mVersionAfterOta == -1)
                    mLock.wait();
            }
            // The scan is stopped only after the wait ends normally.
            scanner.stopScan(mScanCallbacks);
        } catch (final InterruptedException e) {
            loge("Sleeping interrupted", e);
        }

        if(mVersionAfterOta == 0) {
            throw new DfuException("get version after ota failed for timeout", 4111);
        }
    }

    /**
     * Runs the pre-transfer handshake in a fixed order. Replies arrive only after notifications
     * are enabled, so that step must come before any command.
     */
    @SuppressLint("MissingPermission")
    @Override
    public boolean initialize(@NonNull final Intent intent, @NonNull final BluetoothGatt gatt, @NonNull final InputStream firmwareStream, @NonNull final BleDeviceOTAInfo otaInfo) throws DeviceDisconnectedException, DfuException {

        super.initialize(intent, gatt, firmwareStream, otaInfo);
        // Cleared so that a value from an earlier run cannot satisfy the double-check wait.
        authValueFromServer = null;
        gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        mService.waitFor(500); // 500ms to update connection parameters if needed

        enableNotifications(mControlPointCharacteristic, 1);
        mService.sendLogBroadcast(10, "Notifications enabled");
        mService.waitFor(1000);
        // Request the MTU
        if (intent.hasExtra("com.baidu.blemeshota.extra.EXTRA_MTU")) {
            final int mtu = intent.getIntExtra("com.baidu.blemeshota.extra.EXTRA_MTU", 517);
            logInfo("Requesting MTU = " + mtu);
            requestMtu(mtu);
        }

        // A non-zero flag selects the two-step confirm; zero selects the single confirm.
        if (otaInfo.getIsNeedDoubleCheck() != 0) {
            isFirstConfirmed();
            // Wait until the auth value arrives, the device disconnects or an error is reported
            while (authValueFromServer == null && mConnected && mErrorCode == 0) {
            }
            // If the wait ended by disconnect or error, the second confirm is skipped.
            if (authValueFromServer != null) {
                isSecondConfirmed(authValueFromServer);
            }
        } else {
            isConfirmed();
        }

        // The version check comes first. The breakpoint reply then skips the stream and fills the
        // resume offset, the buffer exchange allocates the packet and check buffers, and startDfu
        // sends the image size with that offset.
        readCurrentVersion();
        getBreakPointInfo();
        exchangeBufferCheckSize();
        //然后开始升级
        startDfu();
        //once initialization is done
        //return false judge as initialization failed
        return true;
    }

    /**
     * Accepts the device only if the service exists, its control point has a client-config
     * descriptor, and its packet characteristic exists. Both characteristics are stored for later
     * writes. If the control point is missing, the flag stays false and the method returns false.
     */
    @Override
    public boolean isClientCompatible(@NonNull final Intent intent, @NonNull final BluetoothGatt gatt) {
        boolean isDueros = false;
        if (gatt.getService(SERVICE_UUID) == null)
            return false;

        final BluetoothGattCharacteristic control = gatt.getService(SERVICE_UUID).getCharacteristic(CONTROL_POINT_UUID);
        if (control != null) {
            final BluetoothGattDescriptor controlDescriptor = control.getDescriptor(CLIENT_CONFIG_UUID);
            isDueros = controlDescriptor != null;
            if (isDueros) {
                mControlPointCharacteristic = control;
            } else {
                return false;
            }

            // The packet characteristic is stored even when it is null, and in that case the
            // method returns false.
            final BluetoothGattCharacteristic packet = gatt.getService(SERVICE_UUID).getCharacteristic(PACKET_UUID);
            mPacketCharacteristic = packet;
            isDueros = packet != null;
        }

        return isDueros;
    }

    @Override
    public UUID getPacketUuid() {
        return PACKET_UUID;
    }

    /**
     * After the transfer, the whole-image check and the overwrite each broadcast a new progress
     * value. The device is then reloaded, and the new version is either scanned for or recorded as
     * "-1" when the OTA info says no scan is needed.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public void performDfu(@NonNull final Intent intent) throws DeviceDisconnectedException, DfuException {
        mService.waitFor(1000);
        sendFirmware(mGatt);
        mProgress.setProgress(-4);
        mService.sendProgressBroadcast(mProgress);
        isWholeImageConfirmed();
        isOverWriteImage();
        mProgress.setProgress(-5);
        mService.sendProgressBroadcast(mProgress);
        reloadDevice(intent, false);
        if (mOtaInfo.getIsNoNeedScanAfterReload() == 0) {
            logDebug("waiting for get version ota");
            getVersionAfterOTA();
        } else {
            mProgress.setVersionAfterOTA("-1");
        }

        mProgress.setProgress(-6);
        mService.sendProgressBroadcast(mProgress);
    }


    /**
     * Routes the device's replies to the update steps. Write completions are ignored, so each
     * command step finishes only on the device's notification.
     */
    public class SecureBluetoothCallback extends BaseCustomBluetoothCallback {

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            // Do nothing
        }

        /**
         * An empty value records 4104. Any other value cancels the response timeout and is
         * dispatched on its first byte, the reply key. Each case sets mTransferReady on success or
         * mErrorCode on failure. onOperationComplete runs after every notification, whether it
         * succeeded, failed or was empty.
         */
        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            if (characteristic.getValue() == null) {
                logError("Empty response: " + describeCharacteristic(characteristic));
                mErrorCode = 4104;
            } else {
                if (mHandler != null) {
                    mHandler.removeCallbacks(mTimeoutRunnable);//there was an response so we don't have to wait for the timeout anymore
                }
                logDebug("response: " + describeCharacteristic(characteristic));
                final int operationCode = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                switch (operationCode) {
                    // Reply layout: key in byte 0, the 16-byte device auth value in bytes 1-16 and
                    // a 2-byte random in bytes 17-18, so at least 19 bytes are read.
                    case OP_CODE_FIRST_CONFIRMED_RESPONSE_KEY: {
                        final byte[] deviceAuthBytes = new byte[16];
                        System.arraycopy(characteristic.getValue(), 1, deviceAuthBytes, 0, 16);
                        final String deviceAuthValue = Utils.bytesToHexString(deviceAuthBytes);
                        if (!mOtaInfo.getAuthValue().equals(deviceAuthValue)) {
                            logError("Invalid response authValue");
                            mErrorCode = 4103;
                            break;
                        }

                        final byte[] randomCode = new byte[2];
                        System.arraycopy(characteristic.getValue(), 1 + 16, randomCode, 0, 2);
                        // A null result records 4103, which also ends the double-check wait in
                        // initialize because mErrorCode is then non-zero.
                        authValueFromServer = getAuthValueFromServer(randomCode);
                        if (authValueFromServer == null) {
                            mErrorCode = 4103;
                            break;
                        }

                        mTransferReady = true;
                        break;
                    }
                    case OP_CODE_SECOND_CONFIRMED_RESPONSE_KEY:
                    {
                        final byte[] response = characteristic.getValue();
                        // The reply must be exactly 2 bytes with a non-zero status byte.
                        if (response.length != 2 || response[1] == 0) {
                            mErrorCode = 4103;
                            break;
                        }
                        logInfo("double check confirmed success");
                        mTransferReady = true;
                        break;
                    }
                    case OP_CODE_CONFIRMED_RESPONSE_KEY: {
                        // Hex of every byte from index 1 to the end must equal the expected auth
                        // value.
                        final String authvalue = Utils.bytesToHexString(characteristic.getValue(), 1);
                        if (!mOtaInfo.getAuthValue().equals(authvalue)) {
                            logError("Invalid response authValue");
                            mErrorCode = 4103;
                            break;
                        }

                        logInfo("confirmed success");
                        mTransferReady = true;
                        break;
                    }
                    case OP_CODE_GET_BREAKPOINT_RESPONSE_KEY: {
                        // Exactly 9 bytes: key, a UINT32 offset at 1 and a UINT32 new random at 5,
                        // both read little-endian.
                        if (characteristic.getValue().length != 9) {
                            logError("Invalid response: " + describeCharacteristic(characteristic));
                            mErrorCode = 4104;
                            break;
                        }
                        final int offset = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 1);
                        final int newRandomCode = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 5);
                        // An offset equal to the image size is accepted; only a larger one is
                        // rejected with 4112.
                        if(offset > mProgress.getImageSizeInBytes()) {
                            logError("offset invalid");
                            mErrorCode = 4112;
                            break;
                        }
                        try {
                            // The stream and bytesSent both move to the offset, so sendFirmware
                            // resumes there.
                            mFirmwareStream.skip(offset);
                            mProgress.setBytesSent(offset);
                        } catch (IOException e) {
                            logError("stream is not support skip");
                            mErrorCode = 4098;
                            e.printStackTrace();
                            break;
                        }

                        final SharedPreferences sharedPreferences = mService.getApplicationContext().getSharedPreferences("com.baidu.blemeshota.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
                        final SharedPreferences.Editor editor = Objects.requireNonNull(sharedPreferences).edit();
                        // The new random is saved under a key of the form "<mac>-<otaVersion>".
                        editor.putInt(mOtaInfo.getMac() + "-" + mOtaInfo.getOtaVersion(), newRandomCode);
                        editor.apply();
                        byte[] offsetLittleEndian = Utils.bigEndian2LittleEndian(Utils.int2bytes(offset));

                        // Fills bytes 5-8 of the start template, e.g. offset 4096 becomes 00 10 00
                        // 00, which startDfu then sends.
                        System.arraycopy(offsetLittleEndian, 0, OP_CODE_START_DFU, 5, 4);
                        logInfo("offset is: " + offset + ", new random code is: " + Utils.bytesToHexString(Utils.int2bytes(newRandomCode)));
                        mTransferReady = true;
                        break;
                    }
                    case OP_CODE_EXCHANGE_BUFFER_SIZE_RESPONSE_KEY: {
                        // The device's packet limit at byte 1 can only shrink the packet size,
                        // e.g. 244 with a limit of 180 gives 180. A limit of 0 leaves the size
                        // unchanged. mPacketBuffer is resized either way.
                        final int mtuSupport = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 1);
                        if(mtuSupport > 0) {
                            mPacketSize = Math.min(mPacketSize, mtuSupport);
                        }
                        mPacketBuffer = new byte[mPacketSize];

                        final int bufferCheckSize = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 5);
                        // A positive buffer size becomes mBufferLength, but the array is capped at
                        // the image size, e.g. 4096 with a 1000-byte image allocates 1000 bytes.
                        // In that case the full-buffer test in sendFirmware never matches, and the
                        // last buffer is checked on its short packet instead. A size of 0 marks
                        // the step ready but records error code 1.
                        if (bufferCheckSize > 0) {
                            mBufferLength = bufferCheckSize;
                            mBufferData = new byte[Math.min(bufferCheckSize, mProgress.getImageSizeInBytes())];
                            mBufferFill = 0;
                            logInfo("exchange buffer size is: " + mBufferLength);
                            mTransferReady = true;
                        } else {
                            mTransferReady = true;
                            mErrorCode = 1;
                        }
                        break;
                    }
                    case OP_CODE_BUFFER_CHECK_RESPONSE_KEY: {
                        // Status 1 means the CRC matched: the buffered bytes are added to progress
                        // and the buffer restarts. Status 0 carries a UINT32 reset offset at byte
                        // 2: progress is rewound to it and the stream is reset and skipped there,
                        // so sendFirmware resends from that point. Any other status records 4109.
                        final int isSuccess = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
                        if(isSuccess == 1) {
                            logDebug("crc check succeed, raw data: " + describeCharacteristic(characteristic));
                            mProgress.addBytesSent(mBufferFill);
                            mService.sendProgressBroadcast(mProgress);
                            mBufferFill = 0;
                            mTransferReady = true;
                            logInfo(mProgress.isComplete() ? "last buffer data crc check success, start whole image verify..." : "one buffer data crc check success, continue send next buffer...");
                        } else if(isSuccess == 0) {
                            logInfo("crc check failed, raw data: " + describeCharacteristic(characteristic));
                            final int resetOffset = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 2);
                            try {
                                mProgress.setBytesSent(resetOffset);
                                mFirmwareStream.reset();
                                mFirmwareStream.skip(mProgress.getBytesSent());
                                mBufferFill = 0;
                                logInfo("try resend data...");
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            mTransferReady = true;
                        } else {
                            logInfo("crc check failed, raw data: " + describeCharacteristic(characteristic));
                            mErrorCode = 4109;
                        }
                        break;
                    }
                    case OP_CODE_WHOLE_IMAGE_CONFIRMED_RESPONSE_KEY: {
                        // Status sits at byte 1 and the check value is the hex of bytes 2 onward.
                        // Only the reply's hex is lower-cased before it is compared with the
                        // expected value.
                        final int isSuccess = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
                        final String checkValue = Utils.bytesToHexString(characteristic.getValue(), 2);
                        if(isSuccess == 1) {
                            if(mOtaInfo.getCheckValueOfImage().equals(checkValue.toLowerCase())) {
                                logInfo("whole image verify success");
                                mTransferReady = true;
                            } else {
                                logError("whole image verify failed: " + describeCharacteristic(characteristic));
                                mErrorCode = 4115;
                            }
                        } else {
                            logError("Invalid response: " + describeCharacteristic(characteristic));
                            mErrorCode = 4104;
                        }
                        break;
                    }
                    case OP_CODE_OVERWRITE_IMAGE_RESPONSE_KEY: {
                        // Status 1 succeeds, 0 records 4116, and any other value records 4104.
                        final int isSuccess = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
                        if(isSuccess == 1) {
                            logInfo("overwrite image success");
                            mTransferReady = true;
                        } else if(isSuccess == 0) {
                            logError("overwrite image failed");
                            mErrorCode = 4116;
                        } else {
                            logError("Invalid response: " + describeCharacteristic(characteristic));
                            mErrorCode = 4104;
                        }
                        break;
                    }
                    case OP_CODE_READ_CURRENT_VERSION_RESPONSE_KEY: {
                        // Exactly 4 bytes: key, device type at 1 and a UINT16 little-endian
                        // version at 2.
                        if (characteristic.getValue().length != 4) {
                            logError("Invalid response: " + describeCharacteristic(characteristic));
                            mErrorCode = 4104;
                            break;
                        }
                        final int deviceType  = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
                        if(deviceType != 0x03) {
                            logError("current deivce type not iot 0x03, is:" + deviceType);
                            mErrorCode = 4119;
                            break;
                        }
                        final int currentVersion = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 2);
                        // Matching the target version records 4118, so an update to the version
                        // already installed stops here.
                        if(mOtaInfo.getOtaVersion() == currentVersion) {
                            logInfo("repeat ota, current version is:" + currentVersion + "ota version is:" + mOtaInfo.getOtaVersion());
                            logError("no need repeat ota for online user");
                            mErrorCode = 4118;
                            break;
                        }

                        mTransferReady = true;
                        break;
                    }
                    case OP_CODE_START_DFU_RESPONSE_KEY: {
                        logInfo("start dfu response is: " + describeCharacteristic(characteristic));
                        // Status 1 marks the start as ready; any other value records error code 1.
                        final Integer status = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
                        if (status == 1) {
                            mTransferReady = true;
                        } else {
                            mErrorCode = 1;
                        }
                        break;
                    }
                    // Any unknown reply key records 4104.
                    default:
                        logError("Invalid response: " + describeCharacteristic(characteristic));
                        mErrorCode = 4104;
                        break;
                }
            }
            onOperationComplete();
        }
    }


}
