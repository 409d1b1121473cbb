/*
 * Frames and parses binary messages made of a fixed 24-byte header followed by a text body.
 * Incoming bytes go through fromBytes, which checks them with isLegalMsg, parses the header with
 * DlpMessageHeader.fromBytes and, for AES128_CBC, decrypts the body with the caller's key.
 * Outgoing messages come from the static factories and are turned into bytes by toBytes, which may
 * encrypt the body and then rewrites the header's total length before writing the header. Both
 * directions use the IV from getIv, so sender and receiver must agree on it and on the key.
 */
package com.baidu.dueros.libdlp.bean;

import com.baidu.dueros.common.Logger;
import com.baidu.dueros.common.utils.AuthenticationUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class DlpMessage {
    private static final String TAG = "DlpMessage";

    private DlpMessageHeader header;

    public static final byte UNENCRYPTED = 0;
    public static final byte AES128_CBC = 1;

    public static final byte APPLICATION_PROTOCOL_V2 = 0x2;

    public static final short MSG_TYPE_TO_SERVER = 1;
    public static final short MSG_TYPE_TO_CLIENT = 2;
    public static final short MSG_TYPE_HEARTBEAT_REQ = 1001;
    public static final short MSG_TYPE_HEARTBEAT_RESP = 1002;

    public static final short BODY_TYPE_JSON = 1;
    public static final short BODY_TYPE_PB = 2;

    /**
     * Every multi-byte header field uses this order, so the short 0x9988 goes on the wire as byte
     * 0x88 followed by 0x99.
     */
    public static final ByteOrder DEFAULT_BYTE_ORDER = ByteOrder.LITTLE_ENDIAN;

    /**
     * Supplies the IV for both aesEncrypt in toBytes and aesDecrypt in fromBytes; changing it
     * breaks decoding of messages encrypted with the old value.
     */
    private static byte[] getIv() {
        return "1111111111111111".getBytes();
    }

    /**
     * Returns null when the length or magic check fails, when the header does not parse, when
     * decryption throws, or when the encryption mode is neither UNENCRYPTED nor AES128_CBC; an AES
     * message with a null key is returned with its ciphertext text as the body.
     */
    public static DlpMessage fromBytes(byte[] bytes, byte[] key) {
        if (!isLegalMsg(bytes)) {
            return null;
        }
        DlpMessage msg = new DlpMessage();
        // isLegalMsg has already ensured at least 24 bytes, and copyOf takes exactly that many,
        // which meets the exact-length check in DlpMessageHeader.fromBytes.
        DlpMessageHeader header = DlpMessageHeader.fromBytes(Arrays.copyOf(bytes, DlpMessageHeader.getHeaderLength()));
        if (header == null) {
            return null;
        }
        msg.setHeader(header);
        String body;
        if (header.getEncryptionMode() == UNENCRYPTED || key == null) {
            // Decoded with the platform default charset; a message of exactly 24 bytes gets an
            // empty body, not null.
            body = new String(bytes, DlpMessageHeader.getHeaderLength(),
                    bytes.length - DlpMessageHeader.getHeaderLength());
        } else if (header.getEncryptionMode() == AES128_CBC) {
            byte[] bodyBytes = Arrays.copyOfRange(bytes, DlpMessageHeader.getHeaderLength(), bytes.length);
            // The ciphertext is handled as text because aesDecrypt takes a String.
            String bodyText = new String(bodyBytes, 0, bodyBytes.length);
            try {
                bodyText = new String(AuthenticationUtils.aesDecrypt(bodyText, getIv(), key));
            } catch(Exception e) {
                Logger.i(TAG, "解密错误，消息非法");
                return null;
            }
            bodyBytes = bodyText.getBytes();
            body = new String(bodyBytes, 0, bodyBytes.length);
        } else {
            return null;
        }
        msg.setBody(body);
        return msg;
    }

    /**
     * No body is set, so toBytes returns only the header, with its default total length of 24.
     */
    public static DlpMessage getHeartBeatReqMsg() {
        DlpMessageHeader header = new DlpMessageHeader();
        header.setMsgType(MSG_TYPE_HEARTBEAT_REQ);
        header.setBodyType(BODY_TYPE_JSON);
        header.setEncryptionMode(UNENCRYPTED);
        DlpMessage msg = new DlpMessage();
        msg.setHeader(header);
        return msg;
    }

    public static DlpMessage getHeartBeatRespMsg() {
        DlpMessageHeader header = new DlpMessageHeader();
        header.setMsgType(MSG_TYPE_HEARTBEAT_RESP);
        header.setBodyType(BODY_TYPE_JSON);
        header.setEncryptionMode(UNENCRYPTED);
        DlpMessage msg = new DlpMessage();
        msg.setHeader(header);
        return msg;
    }

    /**
     * The byte mode is widened to short; the body is encrypted only if a key is later passed to
     * toBytes.
     */
    public static DlpMessage getToServerMsg(String body, byte encryptionMode) {
        DlpMessageHeader header = new DlpMessageHeader();
        header.setMsgType(MSG_TYPE_TO_SERVER);
        header.setBodyType(BODY_TYPE_JSON);
        header.setEncryptionMode(encryptionMode);
        DlpMessage msg = new DlpMessage();
        msg.setHeader(header);
        msg.setBody(body);
        return msg;
    }

    /**
     * Reads magic at offset 0, version at 2 and total length at 4. For example, a 30-byte array
     * passes only if its length field holds 30.
     */
    private static boolean isLegalMsg(byte[] bytes) {
        if (bytes.length < DlpMessageHeader.getHeaderLength()) {
            Logger.i(TAG, "消息长度小于最小长度，消息非法");
            return false;
        }
        ByteBuffer messageBuffer = ByteBuffer.wrap(bytes);
        messageBuffer.order(DEFAULT_BYTE_ORDER);

        short magic = messageBuffer.getShort();
        if (!DlpMessageHeader.isLegalMagic(magic)) {
            Logger.i(TAG, "Magic Number不匹配，非DuerOS互联互通消息");
            return false;
        }

        short version = messageBuffer.getShort();
        int length = messageBuffer.getInt();
        if (bytes.length != length) {
            Logger.i(TAG, "消息头标称的长度和实际长度不匹配，消息非法");
            return false;
        }
        return true;
    }

    public DlpMessageHeader getHeader() {
        return header;
    }

    public void setHeader(DlpMessageHeader header) {
        this.header = header;
    }

    public String body;

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public byte[] toBytes() {
        return toBytes(null);
    }

    /**
     * Encrypts only when the header says AES128_CBC and a key is given; otherwise the body's
     * default-charset bytes are written as they are, and an encryption failure returns null.
     */
    public byte[] toBytes(byte[] key) {
        if (body == null) {
            return header.toBytes();
        }
        byte[] bodyBytes = body.getBytes();
        if (header.getEncryptionMode() == AES128_CBC && key != null) {
            try {
                bodyBytes = AuthenticationUtils.aesEncrypt(bodyBytes, getIv(), key).getBytes();
            } catch (Exception e) {
                return null;
            }
        }

        // Must run before header.toBytes so the written length counts the final, possibly
        // encrypted, body; an unencrypted body "{}" gives 24 + 2 = 26.
        header.setTotalLength(DlpMessageHeader.getHeaderLength() + bodyBytes.length);
        byte[] bytes = new byte[header.getTotalLength()];
        // The buffer's byte order does not matter here because only ready-made byte arrays are put
        // into it.
        ByteBuffer messageBuffer = ByteBuffer.wrap(bytes);
        messageBuffer.put(header.toBytes());
        messageBuffer.put(bodyBytes);
        return bytes;
    }
}
