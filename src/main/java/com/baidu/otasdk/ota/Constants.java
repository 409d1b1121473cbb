/*
 * Holds string keys and values shared across the SDK: broadcast action names and extra keys, the
 * log tag, and the names of the package-handling stages.
 */
package com.baidu.otasdk.ota;

public class Constants {

    public static final String CHANNEL = "channel";
    public static final String SYSTEM_PACKAGE = "com.android.system";
    public static final String FACTORY_PACKAGE = "ota.factory.package";
    public static final String BROADCAST_KEY_PID = "ota_pid";//升级项ID
    public static final String BROADCAST_KEY_INFOS = "ota_info_list";// 升级包信息
    /**
     * Install hooks may also return this value, and DefaultUpgradeImpl.installPackageByType then
     * keeps the package file instead of deleting it.
     */
    public static final String UPGRADE_PENDING = "upgrade_pending";// 延迟安装
    public static final String BROADCAST_NEWVERSION = "ota_broadcast";
    public static final String BROADCAST_UPGRADE = "ota_upgrade_broadcast";
    public static final String BROADCAST_UPGRADE_DATA = "ota_upgrade_data";

    public static final String TAG = "saturn_ota";

    public static final String STAGE_DECODE_PACKAGE = "decodepackage";
    public static final String STAGE_VERIFY_PACKAGE = "verifypackage";
    public static final String STAGE_INSTALL_PACKAGE = "installpackage";
}
