/*
 * Builds and parses framed binary messages for a Wi-Fi configuration and device discovery
 * exchange: an 8-byte little-endian header followed by tag, length, value elements, which may be
 * AES-encrypted. The static factories create a header with type, protocol version and sometimes an
 * encryption mode, attach it, then add elements through appendElement, which keeps the header's
 * total length in step. toBytes or toBytesV5 then serialize, encrypt and write a checksum into
 * byte 7, while fromBytes reverses this after isLegalMsg has checked magic and length. Key, IV and
 * both protocol versions are static and shared by every message. Each constructor call resets the
 * IV to its default, so a custom IV must be set after the message is created and before it is
 * encoded.
 */
package com.baidu.dueros.common.bean;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.baidu.dipb.common.codec.Aes;
import com.baidu.dueros.common.Logger;
import com.baidu.dueros.common.utils.AuthenticationUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 封装互联互通消息
 */

public class DuerlinkMsg {
    private static final String TAG = "DuerlinkMsg";
    private static final int MAX_LENGTH = 1024;
    /**
     * Values for the header's encryption mode; when a key is set, fromBytes accepts only these two
     * and returns null for any other mode.
     */
    public static final byte UNENCRYPTED = 0;
    public static final byte AES128_CBC = 1;
    /**
     * Byte order used for the header fields read in isLegalMsg and for the 4-byte response ids
     * built by the v5 factories.
     */
    public final static ByteOrder DEFAULT_BYTE_ORDER = ByteOrder.LITTLE_ENDIAN;
    // 消息类型
    public static final byte MSG_TYPE_GET_WIFI_CONFIG_PROTOCOL_VERSION_REQ = 1;
    public static final byte MSG_TYPE_GET_WIFI_CONFIG_PROTOCOL_VERSION_RESP = 2;
    public static final byte MSG_TYPE_RANDOM_NUM_REQ = 3;
    public static final byte MSG_TYPE_RANDOM_NUM_RESP = 4;
    public static final byte MSG_TYPE_GET_DEVICE_ID_REQ = 5;
    public static final byte MSG_TYPE_GET_DEVICE_ID_RESP = 6;
    public static final byte MSG_TYPE_CONFIG_WIFI_REQ = 7;
    public static final byte MSG_TYPE_CONFIG_WIFI_RESP = 8;
    public static final byte MSG_TYPE_DISCOVERY_REQ = 9;
    public static final byte MSG_TYPE_DISCOVERY_RESP = 10;
    public static final byte MSG_TYPE_ONLINE_NOTIFY = 11;
    public static final byte MSG_TYPE_1_v5 = 1;
    public static final byte MSG_TYPE_2_v5 = 2;
    public static final byte MSG_TYPE_3_v5 = 3;
    public static final byte MSG_TYPE_4_v5 = 4;
    public static final byte MSG_TYPE_5_v5 = 5;
    public static final byte MSG_TYPE_6_v5 = 6;
    public static final byte MSG_TYPE_7_v5 = 7;
    public static final byte MSG_TYPE_8_v5 = 8;
    public static final byte MSG_TYPE_9_v5 = 9;
    public static final byte MSG_TYPE_10_v5 = 10;
    public static final byte MSG_TYPE_11_v5 = 11;
    public static final byte MSG_TYPE_12_v5 = 12;
    public static final byte MSG_TYPE_13_v5 = 13;
    public static final byte MSG_TYPE_14_v5 = 14;
    public static final byte MSG_TYPE_100_v5 = 100;
    // 配网版本
    public static final byte CONFIG_WIFI_PROTOCOL_V2 = 2;
    public static final byte CONFIG_WIFI_PROTOCOL_V3 = 3;
    public static final byte CONFIG_WIFI_PROTOCOL_V5 = 5;
    // 应用版本
    public static final byte APPLICATION_PROTOCOL_V2 = 2;
    public static final byte APPLICATION_PROTOCOL_V3 = 3;

    /**
     * Process-wide version copied into the header of each config message at build time; changing
     * it affects messages built afterwards, not ones already built.
     */
    private static byte configWifiProtocolVersion = CONFIG_WIFI_PROTOCOL_V2;
    /**
     * Version stamped on discovery messages in place of the config version.
     */
    private static byte applicationProtocolVersion = APPLICATION_PROTOCOL_V2;


    /**
     * Static AES key shared by every message; while it is null, fromBytes treats bodies as
     * plaintext and toBytes sends them unencrypted, whatever the header's mode says.
     */
    private static byte[] key = null;
    /**
     * Default IV for AES-CBC, restored by every constructor call, including the one inside
     * fromBytes.
     */
    private static byte[] iv  = "1111111111111111".getBytes();

    private static byte[] getIv() {
        return iv;
    }

    /**
     * Must be called after the message to encode has been constructed, since creating any
     * DuerlinkMsg afterwards restores the default IV.
     */
    public static void setIv(byte[] iv) {
        DuerlinkMsg.iv = iv;
    }

    private static byte[] getKey() {
        return key;
    }

    /**
     * Takes effect for every later encode and decode; the array reference is stored as given.
     */
    public static void setKey(byte[] key) {
        DuerlinkMsg.key = key;
    }

    private DuerlinkMsgHeader header;
    /**
     * Public and also returned by getElements; adding to it directly bypasses appendElement and so
     * leaves the header's total length unchanged, though toBytes recomputes that length from the
     * list anyway.
     */
    public List<DuerlinkMsgElement> elements = new ArrayList<>();

    public DuerlinkMsg() {
        // 每次创建消息时恢复默认IV; a sender that sets its own IV holds this lock until its frame is built
        synchronized (DuerlinkMsg.class) {
            iv = "1111111111111111".getBytes();
        }
    }

    public static byte getConfigWifiProtocolVersion() {
        return configWifiProtocolVersion;
    }

    public static byte getApplicationProtocolVersion() {
        return applicationProtocolVersion;
    }

    public static void setApplicationProtocolVersion(byte applicationProtocolVersion) {
        DuerlinkMsg.applicationProtocolVersion = applicationProtocolVersion;
    }

    /**
     * 更新配网协议版本号
     * @param configWifiProtocolVersion 配网协议版本号
     */
    public static void setConfigWifiProtocolVersion(byte configWifiProtocolVersion) {
        DuerlinkMsg.configWifiProtocolVersion = configWifiProtocolVersion;
    }

    /**
     * 根据字节数组生成消息对象
     * @param bytes 消息字节数组
     * @return 消息对象
     */
    public static DuerlinkMsg fromBytes(byte[] bytes) {
        // 合法性检查
        if (!DuerlinkMsg.isLegalMsg(bytes)) {
            return null;
        }
        // 获取消息头
        DuerlinkMsg msg = new DuerlinkMsg();
        // Only the first 8 bytes go to the header parser; the constructor just above has already
        // reset the IV, so decryption below uses the default IV.
        DuerlinkMsgHeader header = DuerlinkMsgHeader.fromBytes(Arrays.copyOf(bytes, 8));
        if (header == null) {
            return null;
        }
        msg.setHeader(header);
        byte[] elements = null;
        // 解析元素消息
        // 未加密
        if (header.getEncryptionMode() == UNENCRYPTED || getKey() == null) {
            // With no key set, a body whose header says AES is also taken as plaintext here.
            elements = Arrays.copyOfRange(bytes, 8, bytes.length);
        } else if (header.getEncryptionMode() == AES128_CBC) {
            // AES128加密
            String content = "";
            try {
                // The ciphertext bytes are turned into a String with the platform default charset
                // before aesDecrypt; toBytes does the inverse with getBytes, so both ends must
                // share that charset.
                content = new String(Arrays.copyOfRange(bytes, 8,
                        bytes.length), 0, Arrays.copyOfRange(bytes,
                        8, bytes.length).length);
                elements = AuthenticationUtils.aesDecrypt(content,
                        DuerlinkMsg.getIv(), DuerlinkMsg.getKey());
            } catch (Exception ex) {
                Logger.i(TAG, "解密错误，消息非法");
                // Any decryption failure discards the whole message rather than returning a
                // partial one.
                return null;
            }
        } else {
            // Reached only when a key is set and the mode is neither of the two known values.
            return null;
        }
        // 检查元素长度合法性
        Logger.i(TAG + "  elements.length:" + elements.length);

        // 解析元素
        int pos = 0;
        // Elements are read as consecutive tag, length, value records; each record must lie wholly
        // inside the body, otherwise the whole message is rejected.
        while (true) {
            if (pos < elements.length) {
                // 获取每部分的length len
                int len = 0;
                int lengthSize;
                // At least a tag byte and one length byte must remain before anything is read.
                if (pos + 2 > elements.length) {
                    Logger.i(TAG,"元素长度不足，消息非法");
                    return null;
                }
                // 计算tag length
                byte tag = elements[pos];
                // Tags 0x31 and 0x37 carry a 2-byte little-endian length, e.g. length bytes 0x05
                // 0x01 give 0x0105 = 261; every other tag has a 1-byte length masked to 0..255, so
                // 0xFF reads as 255, not -1.
                if (tag == 0x31 || tag == 0x37) {
                    // 这两个tag的length按照2字节处理
                    if (pos + 3 > elements.length) {
                        Logger.i(TAG,"元素长度不足，消息非法");
                        return null;
                    }
                    len = ((elements[pos +2] & 0xff) << 8) | (elements[pos + 1] & 0xff);
                    lengthSize = 2;
                } else {
                    len = elements[pos +1] & 0xff;
                    lengthSize = 1;
                }
                // The record ends after its tag, its length field and its value; for a 1-byte
                // length of 4 at pos 0 that is 0 + 1 + 1 + 4 = 6, and the next record starts at
                // index 6.
                Logger.i(TAG + "  pos:" + pos + " length:" + len);
                // 元素结束位置：tag + length + val
                int end = pos + 1 + lengthSize + len;
                // 检查val长度合法性
                if (end > elements.length) {
                    Logger.i(TAG,"元素val长度非法");
                    return null;
                }
                // tag+length+val 生成element
                DuerlinkMsgElement element = DuerlinkMsgElement.fromBytes(
                        Arrays.copyOfRange(elements, pos, end));
                // A record that the element parser rejects invalidates the whole message.
                if (element == null) {
                    return null;
                }
                msg.appendElement(element);
                // 元素迭代
                if (end == elements.length - 1) {
                    break;
                } else {
                    pos = end;
                }
            } else {
                break;
            }
        }
        return msg;
    }

    /**
     * Checks the raw frame before any parsing: at least 8 bytes, a little-endian magic in bytes
     * 0-1 equal to DuerlinkMsgHeader.MAGIC, and a little-endian total length in bytes 2-3 equal to
     * the array length. The first failed check is logged and false is returned.
     */
    private static boolean isLegalMsg(byte[] bytes) {
        String message = null;
        if (bytes == null) {
            message = "消息为空";
        } else if (bytes.length < 8) {
            // 合法性检查：消息长度
            message = "消息长度小于最小长度，消息非法";
        } else {
            ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
            byteBuffer.order(DEFAULT_BYTE_ORDER);
            int magicNum = byteBuffer.getShort();
            if (magicNum != DuerlinkMsgHeader.MAGIC) {
                // 合法性检查：Magic Number
                message = "Magic Number不匹配，非DuerOS互联互通消息";
            } else {
                // 合法性检查：length
                short totalLength = byteBuffer.getShort();
                // The length is read as a signed short, so a frame of 32768 bytes or more reads as
                // negative and never matches.
                if (bytes.length != totalLength) {
                    message = "消息头标称的长度和实际长度不匹配，消息非法";
                } else {
                    return true;
                }
            }
        }
        Logger.i(TAG,message);
        return false;
    }

    /**
     * Carries no elements; only the header, marked for AES, is sent.
     */
    public static DuerlinkMsg getDeviceIdReqMsg() {
        DuerlinkMsgHeader header = new DuerlinkMsgHeader();
        header.setVersion(DuerlinkMsg.getConfigWifiProtocolVersion());
        header.setType(DuerlinkMsg.MSG_TYPE_GET_DEVICE_ID_REQ);
        header.setEncryptionMode(DuerlinkMsg.AES128_CBC);
        DuerlinkMsg msg = new DuerlinkMsg();
        msg.setHeader(header);
        return msg;
    }

    /**
     * Answers the device-id request with a single device-id element, marked for AES like the
     * request.
     */
    public static DuerlinkMsg getDeviceIdRespMsg(String deviceId) {
        DuerlinkMsgHeader header = new DuerlinkMsgHeader();
        header.setVersion(DuerlinkMsg.getConfigWifiProtocolVersion());
        header.setType(DuerlinkMsg.MSG_TYPE_GET_DEVICE_ID_RESP);
        header.setEncryptionMode(DuerlinkMsg.AES128_CBC);
        DuerlinkMsgElement element = DuerlinkMsgElement.getDeviceIdElement(deviceId);
        DuerlinkMsg msg = new DuerlinkMsg();
        msg.setHeader(header);
        msg.appendElement(element);
        return msg;
    }

    /**
     * Shortest form: no access token, auth mode, identify or port, and -1 passed as the UDP server
     * IP.
     */
    public static DuerlinkMsg getConfigWifiReqMsg(String ssid, String wifiPassword) {
        return getConfigWifiReqMsg(ssid, wifiPassword, null, (byte) -1,
                null, -1, -1);
    }

    public static DuerlinkMsg getConfigWifiReqMsg(String ssid, String wifiPassword, String accessToken) {
        return getConfigWifiReqMsg(ssid, wifiPassword, accessToken, (byte) -1,
                null, -1, -1);
    }

    /**
     * Optional parts are left out through null strings or negative numbers: accessToken and
     * identify when null, authMode and udpServerPort when below zero. The UDP server IP element is
     * appended in every case, including the -1 passed by the shorter overloads. Elements go out in
     * a fixed order: ssid, password, token, auth mode, identify, IP, port.
     */
    public static DuerlinkMsg getConfigWifiReqMsg(String ssid, String wifiPassword, String accessToken,
                                                  byte authMode, String identify, int udpServerIp, int udpServerPort) {
        DuerlinkMsgHeader header = new DuerlinkMsgHeader();
        header.setVersion(DuerlinkMsg.getConfigWifiProtocolVersion());
        header.setType(DuerlinkMsg.MSG_TYPE_CONFIG_WIFI_REQ);
        header.setEncryptionMode(DuerlinkMsg.AES128_CBC);
        DuerlinkMsgElement elementSsid = DuerlinkMsgElement.getSsidElement(ssid);
        DuerlinkMsgElement elementWifiPassword = DuerlinkMsgElement.getWifiPasswordElement(wifiPassword);
        DuerlinkMsgElement elementBduss = null;
        if (accessToken != null) {
            elementBduss = DuerlinkMsgElement.getBdussElement(accessToken);
        }
        DuerlinkMsgElement elementWifiAuthMode = null;
        if (authMode >= 0) {
            elementWifiAuthMode = DuerlinkMsgElement.getWifiAuthModeElement(authMode);
        }
        DuerlinkMsgElement elementIdentify = null;
        if (identify != null) {
            elementIdentify = DuerlinkMsgElement.getIdentifyElement(identify);
        }
        DuerlinkMsgElement elementUdpServerIp = DuerlinkMsgElement.getUdpServerIpElement(udpServerIp);
        DuerlinkMsgElement elementUdpServerPort = null;
        if (udpServerPort >= 0) {
            elementUdpServerPort = DuerlinkMsgElement.getUdpServerPortElement(udpServerPort);
        }
        DuerlinkMsg msg = new DuerlinkMsg();
        msg.setHeader(header);
        msg.appendElement(elementSsid);
        msg.appendElement(elementWifiPassword);
        if (elementBduss != null) {
            msg.appendElement(elementBduss);
        }
        if (elementWifiAuthMode != null) {
            msg.appendElement(elementWifiAuthMode);
        }
        if (elementIdentify != null) {
            msg.appendElement(elementIdentify);
        }
        msg.appendElement(elementUdpServerIp);
        if (elementUdpServerPort != null) {
            msg.appendElement(elementUdpServerPort);
        }
        return msg;
    }

    /**
     * Wraps the given result byte as the only element.
     */
    public static DuerlinkMsg getConfigWifiRespMsg(byte result) {
        DuerlinkMsgHeader header = new DuerlinkMsgHeader();
        header.setVersion(DuerlinkMsg.getConfigWifiProtocolVersion());
        header.setType(DuerlinkMsg.MSG_TYPE_CONFIG_WIFI_RESP);
        header.setEncryptionMode(DuerlinkMsg.AES128_CBC);
        DuerlinkMsgElement element = DuerlinkMsgElement.getResultElement(result);
        DuerlinkMsg msg = new DuerlinkMsg();
        msg.setHeader(header);
        msg.appendElement(element);
        return msg;
    }

    /**
     * Header-only request; the encryption mode stays whatever DuerlinkMsgHeader's constructor set.
     */
    public static DuerlinkMsg getVersionReqMsg() {
        DuerlinkMsgHeader header = new DuerlinkMsgHeader();
        header.setVersion(DuerlinkMsg.getConfigWifiProtocolVersion());
        header.setType(DuerlinkMsg.MSG_TYPE_GET_WIFI_CONFIG_PROTOCOL_VERSION_REQ);
        DuerlinkMsg msg = new DuerlinkMsg();
        msg.setHeader(header);
        return msg;
    }

    /**
     * The header carries the current static config version while the element carries the version
     * passed in, so the two can differ; the message is sent unencrypted.
     */
    public static DuerlinkMsg getVersionRespMsg(byte configWifiProtocolVersion) {
        DuerlinkMsgHeader header = new DuerlinkMsgHeader();
        header.setVersion(DuerlinkMsg.getConfigWifiProtocolVersion());
        header.setType(DuerlinkMsg.MSG_TYPE_GET_WIFI_CONFIG_PROTOCOL_VERSION_RESP);
        header.setEncryptionMode(DuerlinkMsg.UNENCRYPTED);
        DuerlinkMsgElement element = DuerlinkMsgElement.getConfigWifiProtocolVersionElement(configWifiProtocolVersion);
        DuerlinkMsg msg = new DuerlinkMsg();
        msg.setHeader(header);
        msg.appendElement(element);
        return msg;
    }

    /**
     * Uses 8 fresh random bytes from AuthenticationUtils.
     */
    public static DuerlinkMsg getRandomNumReqMsg() {
        return getRandomNumReqMsg(AuthenticationUtils.getRandomBytes(8));
    }

    /**
     * Sent unencrypted, with the supplied bytes as its single element.
     */
    public static DuerlinkMsg getRandomNumReqMsg(byte[] randomNum) {
        DuerlinkMsgHeader header = new DuerlinkMsgHeader();
        header.setVersion(DuerlinkMsg.getConfigWifiProtocolVersion());
        header.setType(DuerlinkMsg.MSG_TYPE_RANDOM_NUM_REQ);
        header.setEncryptionMode(DuerlinkMsg.UNENCRYPTED);
        DuerlinkMsgElement element = DuerlinkMsgElement.getRandomNumElement(randomNum);
        DuerlinkMsg msg = new DuerlinkMsg();
        msg.setHeader(header);
        msg.appendElement(element);
        return msg;
    }

    public static DuerlinkMsg getRandomNumRespMsg() {
        return getRandomNumRespMsg(AuthenticationUtils.getRandomBytes(8));
    }

    public static DuerlinkMsg getRandomNumRespMsg(byte[] randomNum) {
        DuerlinkMsgHeader header = new DuerlinkMsgHeader();
        header.setVersion(DuerlinkMsg.getConfigWifiProtocolVersion());
        header.setType(DuerlinkMsg.MSG_TYPE_RANDOM_NUM_RESP);
        header.setEncryptionMode(DuerlinkMsg.UNENCRYPTED);
        DuerlinkMsgElement element = DuerlinkMsgElement.getRandomNumElement(randomNum);
        DuerlinkMsg msg = new DuerlinkMsg();
        msg.setHeader(header);
        msg.appendElement(element);
        return msg;
    }

    /**
     * Discovery messages take the application protocol version, not the config version, and set no
     * encryption mode.
     */
    public static DuerlinkMsg getDiscoveryReqMsg() {
        DuerlinkMsgHeader header = new DuerlinkMsgHeader();
        header.setVersion(DuerlinkMsg.getApplicationProtocolVersion());
        header.setType(DuerlinkMsg.MSG_TYPE_DISCOVERY_REQ);
        DuerlinkMsg msg = new DuerlinkMsg();
        msg.setHeader(header);
        return msg;
    }

    /**
     * As in getVersionRespMsg, the header takes the static application version while the first
     * element takes the argument; the other five elements follow as app id, device id, MAC, IP,
     * port.
     */
    public static DuerlinkMsg getDiscoveryRespMsg(byte applicationProtocolVersion, String appId,
                                                  String deviceId, byte[] mac, int ip, int port) {
        DuerlinkMsgHeader header = new DuerlinkMsgHeader();
        header.setVersion(DuerlinkMsg.getApplicationProtocolVersion());
        header.setType(DuerlinkMsg.MSG_TYPE_DISCOVERY_RESP);
        DuerlinkMsgElement elementApplicationProtocolVersion =
                DuerlinkMsgElement.getApplicationProtocolVersionElement(applicationProtocolVersion);
        DuerlinkMsgElement elementAppId = DuerlinkMsgElement.getAppIdElement(appId);
        DuerlinkMsgElement elementDeviceId = DuerlinkMsgElement.getDeviceIdElement(deviceId);
        DuerlinkMsgElement elementMac = DuerlinkMsgElement.getMacElement(mac);
        DuerlinkMsgElement elementIp = DuerlinkMsgElement.getIpElement(ip);
        DuerlinkMsgElement elementPort = DuerlinkMsgElement.getPortElement(port);
        DuerlinkMsg msg = new DuerlinkMsg();
        msg.setHeader(header);
        msg.appendElement(elementApplicationProtocolVersion);
        msg.appendElement(elementAppId);
        msg.appendElement(elementDeviceId);
        msg.appendElement(elementMac);
        msg.appendElement(elementIp);
        msg.appendElement(elementPort);
        return msg;
    }

    /**
     * Header-only v5 message; with no elements, toBytesV5 returns just the header bytes for it.
     */
    public static DuerlinkMsg getMsgType100NewV5ReqMsg() {
        DuerlinkMsgHeader header = new DuerlinkMsgHeader();
        header.setVersion(DuerlinkMsg.getConfigWifiProtocolVersion());
        header.setType(DuerlinkMsg.MSG_TYPE_100_v5);
        DuerlinkMsg msg = new DuerlinkMsg();
        msg.setHeader(header);
        return msg;
    }

    /**
     * Two elements, the OAuth result first and the response id second.
     */
    public static DuerlinkMsg getMsgType11NewV5ReqMsg(String oauthResult, int responseId) {
        DuerlinkMsgHeader header = new DuerlinkMsgHeader();
        header.setVersion(DuerlinkMsg.getConfigWifiProtocolVersion());
        header.setType(DuerlinkMsg.MSG_TYPE_11_v5);
        DuerlinkMsg msg = new DuerlinkMsg();
        msg.setHeader(header);
        msg.appendElement(DuerlinkMsgElement.getOauthResult(oauthResult));
        // responseId 按小端序写成4字节
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(DuerlinkMsg.DEFAULT_BYTE_ORDER);
        // For example, 258 is written as 02 01 00 00.
        buffer.putInt(responseId);
        msg.appendElement(DuerlinkMsgElement.getResponseId(buffer.array()));
        return msg;
    }

    /**
     * Unlike getMsgType11NewV5ReqMsg, the response id arrives as ready-made bytes and is appended
     * as given.
     */
    public static DuerlinkMsg getMsgType14NewV5ReqMsg(byte[] responseId) {
        DuerlinkMsgHeader header = new DuerlinkMsgHeader();
        header.setVersion(DuerlinkMsg.getConfigWifiProtocolVersion());
        header.setType(DuerlinkMsg.MSG_TYPE_14_v5);
        DuerlinkMsg msg = new DuerlinkMsg();
        msg.setHeader(header);
        msg.appendElement(DuerlinkMsgElement.getResponseId(responseId));
        return msg;
    }

    /**
     * Four elements in fixed order; toBytesV5 encrypts each value with Aes.sharedKeyEncrypt under
     * the static key, so setKey must be called before encoding this type.
     */
    public static DuerlinkMsg getMsgType3V5ReqMsg(byte[] deviceKey, byte[] sDeviceKey, byte[] sKey, byte[] dcIv) {
        DuerlinkMsgHeader header = new DuerlinkMsgHeader();
        header.setVersion(DuerlinkMsg.getConfigWifiProtocolVersion());
        header.setType(DuerlinkMsg.MSG_TYPE_3_v5);
        DuerlinkMsg msg = new DuerlinkMsg();
        msg.setHeader(header);
        DuerlinkMsgElement element_1 = DuerlinkMsgElement.getSharedKeyDeviceKeyElement(deviceKey);
        DuerlinkMsgElement element_2 = DuerlinkMsgElement.getSharedKeysDeviceKeyElement(sDeviceKey);
        DuerlinkMsgElement element_3 = DuerlinkMsgElement.getSharedKeysKeyElement(sKey);
        DuerlinkMsgElement element_4 = DuerlinkMsgElement.getSharedKeyDcIVElement(dcIv);
        msg.appendElement(element_1);
        msg.appendElement(element_2);
        msg.appendElement(element_3);
        msg.appendElement(element_4);
        return msg;
    }

    /**
     * Always three elements, plus a fourth from deviceBduss only when it is neither null nor
     * empty; toBytesV5 encrypts each non-null value with the static key and IV.
     */
    public static DuerlinkMsg getMsgType5V5ReqMsg(byte[] bduss, @NonNull byte[] ssid, byte[] password, String deviceBduss) {
        DuerlinkMsgHeader header = new DuerlinkMsgHeader();
        header.setVersion(DuerlinkMsg.getConfigWifiProtocolVersion());
        header.setType(DuerlinkMsg.MSG_TYPE_5_v5);
        DuerlinkMsg msg = new DuerlinkMsg();
        msg.setHeader(header);
        DuerlinkMsgElement element_1 = DuerlinkMsgElement.getLControlKeyBdussElement(bduss);
        DuerlinkMsgElement element_2 = DuerlinkMsgElement.getLControlKeySsidElement(ssid);
        DuerlinkMsgElement element_3 = DuerlinkMsgElement.getLControlKeyPasswordElement(password);
        msg.appendElement(element_1);
        msg.appendElement(element_2);
        msg.appendElement(element_3);
        if (!TextUtils.isEmpty(deviceBduss)) {
            // The string is encoded with the platform default charset.
            msg.appendElement(DuerlinkMsgElement.getLControlKeyDBdussElement(deviceBduss.getBytes()));
        }
        return msg;
    }

    public static DuerlinkMsg getMsgType8NewV5ReqMsg(byte[] responseId) {
        DuerlinkMsgHeader header = new DuerlinkMsgHeader();
        header.setVersion(DuerlinkMsg.getConfigWifiProtocolVersion());
        header.setType(DuerlinkMsg.MSG_TYPE_8_v5);
        DuerlinkMsg msg = new DuerlinkMsg();
        msg.setHeader(header);
        msg.appendElement(DuerlinkMsgElement.getResponseId(responseId));
        return msg;
    }

    /**
     * Encodes responseId as 4 little-endian bytes, as in getMsgType11NewV5ReqMsg, and appends it
     * as the only element.
     */
    public static DuerlinkMsg getMsgType9NewV5ReqMsg(int responseId) {
        DuerlinkMsgHeader header = new DuerlinkMsgHeader();
        header.setVersion(DuerlinkMsg.getConfigWifiProtocolVersion());
        header.setType(DuerlinkMsg.MSG_TYPE_9_v5);
        DuerlinkMsg msg = new DuerlinkMsg();
        msg.setHeader(header);
        // responseId 按小端序写成4字节
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(DuerlinkMsg.DEFAULT_BYTE_ORDER);
        buffer.putInt(responseId);
        msg.appendElement(DuerlinkMsgElement.getResponseId(buffer.array()));
        return msg;
    }

    /**
     * 将element合并为DuerlinkMsg
     * @param element 要追加的元素
     */
    public void appendElement(DuerlinkMsgElement element) {
        // Because a missing header drops the element silently, setHeader has to come before the
        // first appendElement; every factory above follows that order.
        if (header == null) {
            // 没有header，append无意义
            return;
        }
        // 修改总长度
        header.setTotalLength((short) (header.getTotalLength() + element.getTotalLength()));
        // Elements keep their append order, which is the order the serializers write them in.
        elements.add(element);
    }

    /**
     * Returns the first element with the tag, or null when none matches; later elements with the
     * same tag are not reachable through this method.
     */
    public DuerlinkMsgElement getElementByTag(byte tag) {
        for (DuerlinkMsgElement e : elements) {
            if (e.getTag() == tag) {
                return e;
            }
        }
        return null;
    }

    /**
     * Returns the live list itself, so changes made through it affect this message.
     */
    public List<DuerlinkMsgElement> getElements() {
        return elements;
    }

    public DuerlinkMsgHeader getHeader() {
        return header;
    }

    public void setHeader(DuerlinkMsgHeader header) {
        this.header = header;
    }

    /**
     * Serializes header then body: elements are joined in order and AES-encrypted only if the
     * header says AES128_CBC and a key is set. The header's total length is then rewritten as 8
     * plus the body size, and the checksum goes into byte 7 of the finished frame. Returns null if
     * encryption throws.
     */
    public byte[] toBytes() {
        // Summed from the elements: once encrypted, the header holds the encrypted length
        int elementsLength = 0;
        for (DuerlinkMsgElement e : elements) {
            elementsLength += e.getTotalLength();
        }
        // Example: elements of 10, 6 and 4 bytes give a 20-byte body and, unencrypted, a 28-byte
        // frame.
        byte[] elementsBytes = new byte[elementsLength];
        ByteBuffer byteBuffer = ByteBuffer.wrap(elementsBytes);
        for (DuerlinkMsgElement e : elements) {
            byteBuffer.put(e.toBytes());
        }
        byte[] encryptedElementsBytes = elementsBytes;
        if (header.getEncryptionMode() == AES128_CBC && getKey() != null) {
            try {
                String encryptedContent =
                        AuthenticationUtils.aesEncrypt(elementsBytes, DuerlinkMsg.getIv(),
                                DuerlinkMsg.getKey());
                // The encrypted result comes back as a String and is turned into bytes with the
                // default charset; that length, not the plain length, goes into the header.
                encryptedElementsBytes = encryptedContent.getBytes();
            } catch (Exception ex) {
                return null;
            }
        }
        // 更新长度
        header.setTotalLength((short) ( 8 + encryptedElementsBytes.length));
        // The header is serialized only after setTotalLength, so the emitted header matches the
        // real frame size.
        byte[] bytes = new byte[header.getTotalLength()];
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        buffer.put(header.toBytes());
        buffer.put(encryptedElementsBytes);
        // 第7字节为校验和
        buffer.put(7, AuthenticationUtils.calcChecksum(bytes, 0, header.getTotalLength()));
        return bytes;
    }

    /**
     * DuerlinkMsg 转 byte[]，按消息类型加密元素值
     *
     * @return 失败null 成功byte[]
     */
    public byte[] toBytesV5() {
        // Encrypts each element value in place according to the message type: type 3 uses
        // Aes.sharedKeyEncrypt with the static key, and type 5 uses Aes.encrypt with the static
        // key and IV and skips null values. With no elements only the header bytes are returned,
        // with no length update and no checksum.
        if (elements.isEmpty()) {
            return header.toBytes();
        }
        // 最终获得的 byte[]
        byte[] encryptedElementsBytes = new byte[0];
        byte[] elementsBytes;
        // Running body size: each encrypted element adds its ciphertext length plus 2 bytes, or
        // plus 3 for type 10.
        int length = 0;
        for (DuerlinkMsgElement element : elements) {
            try {
                if (header.getType() == DuerlinkMsg.MSG_TYPE_3_v5) {
                    elementsBytes = Aes.sharedKeyEncrypt(Aes.AES_CBC_256,
                            element.getValue(), DuerlinkMsg.getKey());
                    Logger.i(TAG + " toBytesV5 ", "sharedKeyEncrypt length:" + DuerlinkMsg.getKey().length);
                } else if (header.getType() == DuerlinkMsg.MSG_TYPE_5_v5 && (element.getValue() != null)) {
                    elementsBytes = Aes.encrypt(Aes.AES_CBC_256,
                            element.getValue(), DuerlinkMsg.getKey(), DuerlinkMsg.getIv());
                    Logger.i(TAG + " toBytesV5 ", "LControlKey length:" + DuerlinkMsg.getKey().length);

                } else {
                    elementsBytes = null;
                }
                if (elementsBytes == null) {
                    // An element that got no ciphertext adds nothing to the length or to the body.
                    continue;
                }
                if (header.getType() == DuerlinkMsg.MSG_TYPE_10_v5) {
                    length += 3 + elementsBytes.length;
                } else {
                    length += 2 + elementsBytes.length;
                }
                // The element's length and value are replaced by the ciphertext so that
                // element.toBytes below emits the encrypted form; because of this, encoding the
                // same message twice would encrypt the values again.
                element.setValueLength((short) elementsBytes.length);
                element.setValue(elementsBytes);
            } catch (Exception e) {
                e.printStackTrace();
                // Any encryption error aborts the whole encode with null.
                return null;
            }
            //append
            if (length > encryptedElementsBytes.length) {
                // length has just grown by this element's size, so the body is reallocated to the
                // new size, the earlier bytes are copied and this element is appended; e.g. a
                // 50-byte body plus an element with 32 bytes of ciphertext grows to 50 + 2 + 32 =
                // 84.
                Logger.i(TAG + " : " + length + "   bodyBytes.length: " + encryptedElementsBytes.length +
                        " element.toBytes().length: " + element.toBytes().length);
                byte[] temp = encryptedElementsBytes;
                encryptedElementsBytes = new byte[length];
                ByteBuffer buffer = ByteBuffer.wrap(encryptedElementsBytes);
                buffer.put(temp);
                buffer.put(element.toBytes());
            }
        }
        // 更新长度
        header.setTotalLength((short) (8 + encryptedElementsBytes.length));
        Logger.i(TAG + "  ", "header的长度: 8");
        Logger.i(TAG + "  ", "header中的总长度: " + (encryptedElementsBytes.length + 8));

        // From here the frame is built as in toBytes: the header is written after the length
        // update, then the body, then the checksum in byte 7.
        byte[] bytes = new byte[header.getTotalLength()];
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        buffer.put(header.toBytes());
        buffer.put(encryptedElementsBytes);
        // 第7字节为校验和
        buffer.put(7, AuthenticationUtils.calcChecksum(bytes, 0, header.getTotalLength()));
        return bytes;
    }

    /**
     * Throws if no header has been set; messages from fromBytes and from the factories always have
     * one.
     */
    public byte getMsgType() {
        return header.getType();
    }
}
