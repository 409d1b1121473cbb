/*
 * Builds and parses the tag-length-value elements of a provisioning frame. The factories wrap
 * strings, ints and byte arrays under fixed tags. toBytes writes the tag, the length and the value
 * in the frame's byte order. fromBytes reads one element from the start of a buffer and ignores
 * the bytes after it, so a payload can be walked by advancing getTotalLength bytes at a time.
 */
package com.baidu.dueros.common.bean;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * One element of a provisioning frame: tag (1 byte), value length (1 byte; 2 bytes little-endian for
 * tags 0x31 and 0x37), value. The factories give the elements the app sends; their tags are the
 * protocol's.
 */
public class DuerlinkMsgElement {
    private final byte tag;
    /**
     * The constructor sets this to the value's length, or 0 for null. setValue alone does not
     * change it, and toBytes copies exactly this many bytes from value, so the two must be set
     * together.
     */
    private short valueLength;
    private byte[] value;

    private DuerlinkMsgElement(byte tag, byte[] value) {
        this.tag = tag;
        setValue(value);
        setValueLength((short) (value == null ? 0 : value.length));
    }

    /**
     * The element of tag, length and value; null when the bytes are fewer than the length says.
     */
    public static DuerlinkMsgElement fromBytes(byte[] bytes) {
        // Two bytes is the least any element has: a tag and a one-byte length.
        if (bytes == null || bytes.length < 2) {
            return null;
        }
        int lengthSize = lengthSize(bytes[0]);
        // For a two-byte length, {0x31, 0x05} fails here because the length's high byte is
        // missing.
        if (bytes.length < 1 + lengthSize) {
            return null;
        }
        // Masking with 0xFF keeps lengths above 127 positive. For example, {0x31, 0x05, 0x01, …}
        // gives 5 | 1 << 8 = 261.
        int length = lengthSize == 2 ? (bytes[1] & 0xFF) | (bytes[2] & 0xFF) << 8 : bytes[1] & 0xFF;
        // Bytes past the element are ignored, so {0x04, 0x02, 'a', 'b', 'c'} yields the value "ab"
        // with a total length of 4.
        if (bytes.length < 1 + lengthSize + length) {
            return null;
        }
        // The value is copied, so later changes to bytes don't reach the element.
        return new DuerlinkMsgElement(bytes[0], Arrays.copyOfRange(bytes, 1 + lengthSize, 1 + lengthSize + length));
    }

    private static int lengthSize(byte tag) {
        // Compares signed bytes; 0x31 and 0x37 are 49 and 55 in decimal.
        return tag == 0x31 || tag == 0x37 ? 2 : 1;
    }

    public byte[] toBytes() {
        // Sized by getTotalLength, so the buffer is filled exactly and array() holds only this
        // element.
        ByteBuffer buffer = ByteBuffer.allocate(getTotalLength()).order(DuerlinkMsg.DEFAULT_BYTE_ORDER);
        buffer.put(tag);
        if (lengthSize(tag) == 2) {
            // Written in the frame's byte order, which matches the low-byte-first read in
            // fromBytes.
            buffer.putShort(valueLength);
        } else {
            buffer.put((byte) valueLength);
        }
        // A null value writes only the tag and the length.
        if (value != null) {
            buffer.put(value, 0, valueLength);
        }
        return buffer.array();
    }

    public int getTotalLength() {
        return 1 + lengthSize(tag) + valueLength;
    }

    public byte getTag() {
        return tag;
    }

    /**
     * Returns the held array itself, not a copy.
     */
    public byte[] getValue() {
        return value;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }

    public void setValueLength(short valueLength) {
        this.valueLength = valueLength;
    }

    private static DuerlinkMsgElement of(int tag, String value) {
        // Encodes with the platform's default charset; a null string gives an element of length 0.
        return new DuerlinkMsgElement((byte) tag, value == null ? null : value.getBytes());
    }

    private static DuerlinkMsgElement of(int tag, int value, int size) {
        // Writes the int into 4 bytes in the frame's order and keeps the first size of them. With
        // little-endian order these are the low bytes: port 8080 (0x1F90) becomes 0x90 0x1F, and a
        // byte argument keeps its own value.
        ByteBuffer buffer = ByteBuffer.allocate(4).order(DuerlinkMsg.DEFAULT_BYTE_ORDER).putInt(value);
        return new DuerlinkMsgElement((byte) tag, Arrays.copyOf(buffer.array(), size));
    }

    // v2 elements
    public static DuerlinkMsgElement getConfigWifiProtocolVersionElement(byte version) {
        return of(1, version, 1);
    }

    public static DuerlinkMsgElement getDeviceIdElement(String deviceId) {
        return of(2, deviceId);
    }

    /**
     * Byte-array factories keep the caller's array without copying, so changes made to it before
     * toBytes show up in the output.
     */
    public static DuerlinkMsgElement getRandomNumElement(byte[] randomNum) {
        return new DuerlinkMsgElement((byte) 3, randomNum);
    }

    public static DuerlinkMsgElement getSsidElement(String ssid) {
        return of(4, ssid);
    }

    public static DuerlinkMsgElement getWifiPasswordElement(String password) {
        return of(5, password);
    }

    public static DuerlinkMsgElement getBdussElement(String bduss) {
        return of(6, bduss);
    }

    public static DuerlinkMsgElement getWifiAuthModeElement(byte authMode) {
        return of(7, authMode, 1);
    }

    public static DuerlinkMsgElement getIdentifyElement(String identify) {
        return of(8, identify);
    }

    /**
     * IPs keep four bytes and ports two, both in the frame's byte order.
     */
    public static DuerlinkMsgElement getUdpServerIpElement(int ip) {
        return of(9, ip, 4);
    }

    public static DuerlinkMsgElement getUdpServerPortElement(int port) {
        return of(10, port, 2);
    }

    public static DuerlinkMsgElement getResultElement(byte result) {
        return of(11, result, 1);
    }

    public static DuerlinkMsgElement getApplicationProtocolVersionElement(byte version) {
        return of(12, version, 1);
    }

    public static DuerlinkMsgElement getAppIdElement(String appId) {
        return of(13, appId);
    }

    public static DuerlinkMsgElement getMacElement(byte[] mac) {
        return new DuerlinkMsgElement((byte) 14, mac);
    }

    public static DuerlinkMsgElement getIpElement(int ip) {
        return of(15, ip, 4);
    }

    public static DuerlinkMsgElement getPortElement(int port) {
        return of(16, port, 2);
    }

    // v5 elements sent by the app (the device answers with tags 31-35, 41, 45-47, 49, 51, 54-56)
    public static DuerlinkMsgElement getDeviceIdElementV5(String deviceId) {
        return of(34, deviceId);
    }

    public static DuerlinkMsgElement getEccAppPubkeyElement(byte[] publicKey) {
        return new DuerlinkMsgElement((byte) 36, publicKey);
    }

    public static DuerlinkMsgElement getSharedKeyDeviceKeyElement(byte[] deviceKey) {
        // Tag 37 here is decimal, which is 0x25 rather than 0x37, so this element takes a one-byte
        // length.
        return new DuerlinkMsgElement((byte) 37, deviceKey);
    }

    public static DuerlinkMsgElement getSharedKeysDeviceKeyElement(byte[] sDeviceKey) {
        return new DuerlinkMsgElement((byte) 38, sDeviceKey);
    }

    public static DuerlinkMsgElement getSharedKeysKeyElement(byte[] sKey) {
        return new DuerlinkMsgElement((byte) 39, sKey);
    }

    public static DuerlinkMsgElement getSharedKeyDcIVElement(byte[] dcIv) {
        return new DuerlinkMsgElement((byte) 40, dcIv);
    }

    public static DuerlinkMsgElement getLControlKeyBdussElement(byte[] bduss) {
        return new DuerlinkMsgElement((byte) 42, bduss);
    }

    public static DuerlinkMsgElement getLControlKeySsidElement(byte[] ssid) {
        return new DuerlinkMsgElement((byte) 43, ssid);
    }

    public static DuerlinkMsgElement getLControlKeyPasswordElement(byte[] password) {
        return new DuerlinkMsgElement((byte) 44, password);
    }

    public static DuerlinkMsgElement getOauthResult(String result) {
        return of(48, result);
    }

    public static DuerlinkMsgElement getLogId(String logId) {
        return of(50, logId);
    }

    public static DuerlinkMsgElement getResponseId(byte[] responseId) {
        return new DuerlinkMsgElement((byte) 51, responseId);
    }

    public static DuerlinkMsgElement getLControlKeyDBdussElement(byte[] deviceBduss) {
        return new DuerlinkMsgElement((byte) 52, deviceBduss);
    }
}
