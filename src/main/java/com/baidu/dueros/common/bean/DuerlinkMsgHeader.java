package com.baidu.dueros.common.bean;

import java.nio.ByteBuffer;

/**
 * The 8-byte header of a provisioning frame, little-endian: magic 0x9988, total length (header and
 * payload), version, type, encryption mode, checksum (written by {@link DuerlinkMsg}).
 */
public class DuerlinkMsgHeader {
    private static final int LENGTH = 8;
    static final short MAGIC = (short) 0x9988;

    private short totalLength = LENGTH;
    private byte version;
    private byte type;
    private byte encryptionMode;

    /**
     * The header of the first 8 bytes; null when they are fewer or don't start with the magic.
     */
    public static DuerlinkMsgHeader fromBytes(byte[] bytes) {
        if (bytes == null || bytes.length < LENGTH) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(DuerlinkMsg.DEFAULT_BYTE_ORDER);
        if (buffer.getShort() != MAGIC) {
            return null;
        }
        DuerlinkMsgHeader header = new DuerlinkMsgHeader();
        header.totalLength = buffer.getShort();
        header.version = buffer.get();
        header.type = buffer.get();
        header.encryptionMode = buffer.get();
        return header;
    }

    public byte[] toBytes() {
        return ByteBuffer.allocate(LENGTH).order(DuerlinkMsg.DEFAULT_BYTE_ORDER)
                .putShort(MAGIC).putShort(totalLength).put(version).put(type).put(encryptionMode).array();
    }

    public int getTotalLength() {
        return totalLength & 0xFFFF;
    }

    public void setTotalLength(short totalLength) {
        this.totalLength = totalLength;
    }

    public void setVersion(byte version) {
        this.version = version;
    }

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public byte getEncryptionMode() {
        return encryptionMode;
    }

    public void setEncryptionMode(byte encryptionMode) {
        this.encryptionMode = encryptionMode;
    }
}
