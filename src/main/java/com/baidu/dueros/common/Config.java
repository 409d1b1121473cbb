package com.baidu.dueros.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The app's server addresses and their routes. */
public class Config {
    private static final Map<String, String> ROUTES = new ConcurrentHashMap<>();
    /** The OTA SDK's update, task status and report server. */
    public static final String OTA_SDK_HOST = "otasdk.example";
    /** The key the deployment platform issued the app to sign its calls to the business backend (a placeholder). */
    public static final String DEPLOY_APP_SECRET = "YOUR_DEPLOY_APP_SECRET";

    /** Sends calls for host to base (scheme://host:port); a null base removes the route. */
    public static void route(String host, String base) {
        if (base == null) {
            ROUTES.remove(host);
        } else {
            ROUTES.put(host, base.endsWith("/") ? base.substring(0, base.length() - 1) : base);
        }
    }

    /** The address to call for url: its scheme, host and port replaced where the host is routed. */
    public static String url(String url) {
        if (url == null) {
            return null;
        }
        int start = url.indexOf("://");
        if (start < 0) {
            return url;
        }
        int end = start + 3;
        while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) {
            end++;
        }
        String authority = url.substring(start + 3, end);
        int colon = authority.lastIndexOf(':');
        String base = ROUTES.get(colon < 0 ? authority : authority.substring(0, colon));
        return base == null ? url : base + url.substring(end);
    }

    // The provisioning cloud (wifi.Config); its HTTP client passes each address through url().
    private static final String CLOUD = "https://xiaodu.baidu.com";
    public static final String URL_GET_ANONYMOUS_LOGIN_BDUSS_DEFAULT = CLOUD + "/wifi/anonymous/bduss";
    public static final String URL_GET_DEVICE_BDUSS = CLOUD + "/wifi/device/bduss";
    public static final String GET_DUMI_USER_INFO = CLOUD + "/wifi/user/info";
    public static final String URL_GET_DEVICE_ID = CLOUD + "/wifi/gateway";
    /** The address the gateway is asked to call for a device's id. */
    public static final String URL_GATE_WAY_GET_DEVICE_ID = CLOUD + "/wifi/device/id";

    public static String returnGetDeviceKeyUrl() {
        return CLOUD + "/wifi/device/key";
    }

    public static String returnAnonymousLoginDeviceKeyUrl() {
        return CLOUD + "/wifi/anonymous/device/key";
    }

    public static String returnBindSuccessUrl() {
        return CLOUD + "/wifi/device/bind";
    }

    public static String returnAnonymousLoginBindSuccessUrl() {
        return CLOUD + "/wifi/anonymous/device/bind";
    }
}
