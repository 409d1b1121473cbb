/*
 * Holds the 24-byte message header and converts it to and from little-endian bytes. toBytes writes
 * the nine fields in declaration order and fromBytes reads them back in the same order, so the two
 * must always change together. The layout is magic (2), version (2), total length (4), message
 * type (4), body type (2), encryption mode (2), zip (2), CRC (4) and sequence (2). A new header
 * starts with the magic, protocol version 2 and a length of 24, which describes a message with no
 * body; DlpMessage.toBytes overwrites the length once the body size is known.
 */
package com.baidu.dueros.libdlp.bean;

import com.baidu.dueros.common.Logger;

import java.nio.ByteBuffer;

public class DlpMessageHeader {
    private static final String TAG = "DlpMessageHeader";

    // DlpMessage header的魔数，接收到的每条消息都应当以此魔数开头，否则DlpMessage header非法
    private static final short MAGIC = (short)0x9988;
    /**
     * The two bytes of MAGIC; because headers are little-endian, the wire shows MAGIC_LOW first
     * and MAGIC_HIGH second.
     */
    public static final byte MAGIC_HIGH = (byte)0x99;
    public static final byte MAGIC_LOW = (byte)0x88;
    // DlpMessage header的版本号
    private static final short DEFAULT_VERSION = DlpMessage.APPLICATION_PROTOCOL_V2;
    /**
     * 2+2+4+4+2+2+2+4+2 = 24, the sum of the field sizes that toBytes writes and fromBytes reads;
     * change it together with the fields.
     */
    public static final byte HEADER_LENGTH = 24;// header的长度

    /**
     * Only fromBytes can set a different value, and it rejects any header whose magic does not
     * match.
     */
    private short magic = MAGIC;
    /*
    第3-4个字节，版本信息
     */
    private short version = DEFAULT_VERSION;
    /*
    第5-8个字节，消息总长度
     */
    private int length = HEADER_LENGTH;
    /*
    第9-12个字节，业务字段
     */
    private int msgType;
    /*
    第13-14个字节，body内容类型：Json，PB，...
     */
    private short bodyType;
    /*
    第15-16个字节，加密方式 0 未加密 1 AES-128-CBC
     */
    private short encryptionMode;
    /*
    第17-18个字节，消息是否压缩：
     */
    private short zip;
    /*
    第19-22个字节，CRC循环冗余校验：
     */
    private int crc;
    /*
    第23-24个字节，自增序列
     */
    private short autoIncrement;

    /**
     * Accepts exactly 24 bytes and returns null on any other size or a wrong magic; the length
     * field is not compared with anything here, that check lives in DlpMessage.isLegalMsg.
     */
    public static DlpMessageHeader fromBytes(byte[] headerBytes) {
        if (headerBytes.length != getHeaderLength()) {
            Logger.i(TAG, "消息头长度非法");
            return null;
        }
        ByteBuffer headerBuffer = ByteBuffer.wrap(headerBytes);
        headerBuffer.order(DlpMessage.DEFAULT_BYTE_ORDER);

        DlpMessageHeader header = new DlpMessageHeader();
        short magic = headerBuffer.getShort();
        // Set before the check, but the header is dropped on mismatch, so no returned header
        // carries a bad magic.
        header.magic = magic;
        if (!isLegalMagic(magic)) {
            Logger.i(TAG, "magic非法");
            return null;
        }
        header.version = headerBuffer.getShort();
        header.length = headerBuffer.getInt();
        header.msgType = headerBuffer.getInt();
        header.bodyType = headerBuffer.getShort();
        header.encryptionMode = headerBuffer.getShort();
        header.zip = headerBuffer.getShort();
        header.crc = headerBuffer.getInt();
        header.autoIncrement = headerBuffer.getShort();
        return header;
    }

    /**
     * Returns a byte, which callers widen to int for array sizes and offsets.
     */
    public static byte getHeaderLength() {
        return HEADER_LENGTH;
    }

    public static boolean isLegalMagic(short magic) {
        return magic == MAGIC;
    }

    public short getAutoIncrement() {
        return autoIncrement;
    }

    public short getBodyType() {
        return bodyType;
    }

    public int getCrc() {
        return crc;
    }

    public short getEncryptionMode() {
        return encryptionMode;
    }

    public short getMagic() {
        return magic;
    }

    public int getMsgType() {
        return msgType;
    }

    public int getTotalLength() {
        return length;
    }

    public short getVersion() {
        return version;
    }

    public short getZip() {
        return zip;
    }

    public void setAutoIncrement(short autoIncrement) {
        this.autoIncrement = autoIncrement;
    }

    public void setBodyType(short bodyType) {
        this.bodyType = bodyType;
    }

    public void setCrc(int crc) {
        this.crc = crc;
    }

    public void setEncryptionMode(short encryptionMode) {
        this.encryptionMode = encryptionMode;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    /**
     * toBytes writes whatever value is set here, so it should be the header length plus the body
     * length.
     */
    public void setTotalLength(int length) {
        this.length = length;
    }

    public void setVersion(short version) {
        this.version = version;
    }

    public void setZip(short zip) {
        this.zip = zip;
    }

    /**
     * Fills the 24-byte array exactly, leaving no padding bytes.
     */
    public byte[] toBytes() {
        byte[] headerBytes = new byte[getHeaderLength()];
        ByteBuffer headerBuffer = ByteBuffer.wrap(headerBytes);
        headerBuffer.order(DlpMessage.DEFAULT_BYTE_ORDER);
        headerBuffer.putShort(magic);
        headerBuffer.putShort(version);
        headerBuffer.putInt(length);
        headerBuffer.putInt(msgType);
        headerBuffer.putShort(bodyType);
        headerBuffer.putShort(encryptionMode);
        headerBuffer.putShort(zip);
        headerBuffer.putInt(crc);
        headerBuffer.putShort(autoIncrement);

        return headerBytes;
    }

    @Override
    public String toString() {
        // Lists every field as a number, so the magic shows as a negative short.
        return "DlpMessageHeader{" +
                "magic=" + magic +
                ", version=" + version +
                ", length=" + length +
                ", msgType=" + msgType +
                ", bodyType=" + bodyType +
                ", encryptionMode=" + encryptionMode +
                ", zip=" + zip +
                ", crc=" + crc +
                ", autoIncrement=" + autoIncrement +
                '}';
    }
}
