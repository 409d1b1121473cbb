package com.baidu.dueros.tob.deployment.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.baidu.dueros.tob.core.LocalDisplay;

/**
 * The account cookies that the app's web pages read, and facts about the app and the phone.
 */
public class AppUtils {
    private static final String COOKIE_URL = "https://baidu.com";

    /**
     * Sets the BDUSS and CUID cookies for the account's pages.
     */
    public static void syncCookie(String bduss, String cuid) {
        syncBdussCookie(bduss);
        setCookie("CUID", cuid);
    }

    public static void syncBdussCookie(String bduss) {
        setCookie("BDUSS", bduss);
    }

    private static void setCookie(String name, String value) {
        if (value == null) {
            return;
        }
        android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
        cookieManager.setCookie(COOKIE_URL, name + "=" + value + ";Domain=.baidu.com;Path=/");
        cookieManager.flush();
    }

    /**
     * This phone's id (its ANDROID_ID).
     */
    public static String getBaiduMobileId() {
        return Settings.Secure.getString(LocalDisplay.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
