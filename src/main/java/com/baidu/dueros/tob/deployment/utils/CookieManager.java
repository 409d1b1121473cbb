package com.baidu.dueros.tob.deployment.utils;

/**
 * The account the app acts for on its servers: the bduss and cuid a web page was last opened with. The app's HTTP
 * stack sends them as cookies (CommonCookieJar).
 */
public class CookieManager {
    private static final CookieManager INSTANCE = new CookieManager();
    private volatile String currentBduss;
    private volatile String currentCuid;

    public static CookieManager getInstance() {
        return INSTANCE;
    }

    public String getCurrentBduss() {
        return currentBduss;
    }

    public void setCurrentBduss(String bduss) {
        currentBduss = bduss;
    }

    public String getCurrentCuid() {
        return currentCuid;
    }

    public void setCurrentCuid(String cuid) {
        currentCuid = cuid;
    }
}
