/*
 * Holds shared constants for the OTA flow: intent extra keys, OTA service UUIDs, the firmware
 * download folder name, a version prefix, a minimum battery level and failure reason keys. Every
 * field is static final, so the class holds no changing state.
 */
package com.baidu.blemeshota;

public final class OtaConstants {

    /**
     * The private constructor stops outside code from creating objects, so INSTANCE below is the
     * only one made here.
     */
    private OtaConstants() {
    }

    /**
     * A static singleton; every constant is static, so callers can read them without going through
     * it.
     */
    public static final OtaConstants INSTANCE = new OtaConstants();

    /** 系统包名 */
    public static final String PACKAGE_SYSTEM = "com.android.system";
    /**
     * Bluetooth TWS keys kept as plain strings; the second one differs only by the _c suffix.
     */
    public static final String BLUETOOTH_TWS = "bluetooth_tws";
    public static final String BLUETOOTH_TWS_C = "bluetooth_tws_c";
    /** BES TWS耳机 OTA UUID */
    public static final String BES_OTA_UUID = "66666666-6666-6666-6666-666666666666";
    /** 通用 OTA UUID */
    public static final String COMMON_OTA_UUID = "0000FDC3-0000-1000-8000-00805F9B34FB";
    /** OTA bin文件存放目录 */
    public static final String DOWNLOAD_DIR_NAME = "roms";
    /**
     * Failure reason keys, one for each stage that can fail, such as the update check, SPP
     * connect, bin download, transport and DMA reconnect; compare against these constants rather
     * than retyped text.
     */
    public static final String OTA_FAILED_CHECK_UPDATE = "ota_failed_checkupdate";
    public static final String OTA_FAILED_CONFIG = "ota_failed_config";
    public static final String OTA_FAILED_CONNECT_SPP = "ota_failed_connect_spp";
    public static final String OTA_FAILED_DISCONNECT_SPP = "ota_failed_disconnect_spp";
    public static final String OTA_FAILED_DOWNLOAD_BIN = "ota_failed_download_bin";
    public static final String OTA_FAILED_ENTER_OTA_MODE = "ota_failed_enter_ota_mode";
    public static final String OTA_FAILED_GET_BIN_PATH = "ota_failed_get_bin_path";
    public static final String OTA_FAILED_GET_FIREWARE_VERSION = "ota_failed_get_fireware_version";
    public static final String OTA_FAILED_TRANSPORT = "ota_failed_transport";
    public static final String OTA_FAILED_RECONNECT_DMA = "ota_failed_reconnect_dma";
    public static final String OTA_FAILED_SEND_BREAK_POINT = "ota_failed_send_break_point";
    public static final String OTA_FAILED_SINGLE_CONNECTED = "ota_failed_single_connected";
    public static final String OTA_FAILED_SINGLE_VERSION = "ota_failed_single_version";
    /**
     * The fallback key for a failure that matches none of the stages above.
     */
    public static final String OTA_FAILED_UNKNOW = "ota_failed_unknow";
    /** 版本前缀 */
    public static final String PRE_VERSION = "0.";
    /** 启动OTA最低电量 */
    public static final int OTA_BATTERY_PERCENT_MIN = 20;
    /** 升级方式 */
    public static final String INTENT_OTA_MODE = "intent_ota_mode";
    /** 外设MAC地址 */
    public static final String INTENT_MAC = "intent_mac";
    /** 外设名称 */
    public static final String INTENT_NAME = "intent_name";
    /** 固件版本 */
    public static final String INTENT_FIRMWARE_VERSION = "intent_firmware_version";
    /** 外设logo图片地址 */
    public static final String INTENT_LOGO_IMG_URL = "intent_logo_img_url";
    /** 设备产品ID */
    public static final String INTENT_PRODUCT_ID = "intent_productId";
    /** 设备SN */
    public static final String INTENT_SN = "intent_sn";
    /** 从哪里打开OTA页面 */
    public static final String INTENT_FROM = "intent_ota_from";
}
