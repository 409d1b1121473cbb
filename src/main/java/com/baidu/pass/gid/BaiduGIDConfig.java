/*
 * Holds the settings BaiduGIDManager reads at setup: the application, tpl and appId, which are
 * fixed by the constructor, plus a debug flag and an environment that may be set afterwards.
 */
package com.baidu.pass.gid;

import android.app.Application;

import com.baidu.pass.ndid.base.utils.BaiduPassDomain;

public class BaiduGIDConfig {

    private Application application;

    private boolean debugMode;

    /**
     * Null until set; BaiduGIDManager writes BaiduPassDomain.DOMAIN_ONLINE into this same object
     * when it is still null at setup.
     */
    private BaiduPassDomain environment;

    private String appId;

    private String tpl;

    public BaiduGIDConfig(Application application, String tpl, String appId) {
        this.application = application;
        this.tpl = tpl;
        this.appId = appId;
    }

    public void debug(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public String getAppId() {
        return appId;
    }

    public Application getApplication() {
        return application;
    }

    public BaiduPassDomain getEnvironment() {
        return environment;
    }

    public String getTpl() {
        return tpl;
    }

    public boolean isDebug() {
        return debugMode;
    }

    public void setRuntimeEnvironment(BaiduPassDomain environment) {
        this.environment = environment;
    }

}
