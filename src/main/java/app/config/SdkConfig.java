package app.config;

import com.baidu.dueros.common.Config;

/**
 * The OTA SDK's server addresses, on the host that com.baidu.dueros.common.Config names.
 */
public class SdkConfig {
    /** A Host header to send instead of the URL's host; none when empty. */
    public static String host = "";
    public static final String plainPrefix = "http://" + Config.OTA_SDK_HOST;
    public static final String securePrefix = "https://" + Config.OTA_SDK_HOST;
    /** The update check; products named by option 110 use altPath. */
    public static final String basePath = "/ota/check";
    public static final String altPath = "/ota/check2";
    public static final String reportPath = "/ota/report";
    /** The key of AESLib's key-less encrypt/decrypt (reports), shared with the server. */
    public static final byte[] aesKey = "saturn_ota_report".getBytes();

    /** The task status server. */
    public static String getServerUrl() {
        return securePrefix + "/ota/task";
    }
}
