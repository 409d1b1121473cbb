/*
 * Names the provisioning event codes. Each event is written with its message and device ids as one
 * info line under the tag CesUtil through Logger.
 */
package com.baidu.dueros.libaccount.utils;

import com.baidu.dueros.common.Logger;

/**
 * Records the provisioning events (CES): the start, each result code of the engine, and the
 * status codes a device reports after provisioning.
 */
public class CesUtil {
    private static final String TAG = "CesUtil";

    /**
     * 1000 marks the start. Results from 1101 to 1106 come in pairs, odd for success and even for
     * failure; 1107 to 1110 are key and random-number failures.
     */
    public static final int CES_EVENT_START_CONFIG = 1000;
    public static final int CES_EVENT_RESULT_FOR_AP_CONNECT_SUCC = 1101;
    public static final int CES_EVENT_RESULT_FOR_AP_CONNECT_FAIL = 1102;
    public static final int CES_EVENT_RESULT_FOR_WEB_CONNECT_SUCC = 1103;
    public static final int CES_EVENT_RESULT_FOR_WEB_CONNECT_FAIL = 1104;
    public static final int CES_EVENT_RESULT_FOR_ACCESSTOKEN_GET_SUCC = 1105;
    public static final int CES_EVENT_RESULT_FOR_ACCESSTOKEN_GET_FAIL = 1106;
    public static final int CES_EVENT_RESULT_FOR_READ_ECC_PUB_KEY_FAIL = 1107;
    public static final int CES_EVENT_RESULT_FOR_GEN_ECC_PUB_KEY_FAIL = 1108;
    public static final int CES_EVENT_RESULT_FOR_GEN_RANDOM_NUM_FAIL = 1109;
    public static final int CES_EVENT_RESULT_FOR_ENCRYT_RANDOM_NUM_FAIL = 1110;

    /**
     * Null arguments appear as "null" in the line, and the event code is not checked against the
     * constants.
     */
    public static void uploadCesLog(int event, String msg, String deviceName, String deviceId, String clientId) {
        Logger.i(TAG, "event:" + event + ", msg:" + msg + ", deviceName:" + deviceName
                + ", deviceId:" + deviceId + ", clientId:" + clientId);
    }
}
