/*
 * The calls an app makes on one product's OTA agent: check for updates, download, and install.
 * Whole-product checks report JSON or an error code through ICheckUpdateListener. Single-package
 * checks use ICheckUpdateListenerEx, which also says whether the files are already on disk.
 * Downloads report through IDownloadListener, and installs through IUpgradeListener. A custom
 * IUpgradeInterface given to setCustomUpgrade takes over the install step.
 */
package com.baidu.commonlib.interfaces;

import java.util.List;

/**
 * The OTA SDK's calls for one product.
 */
public interface IOtaAgent {
    void addExtMetaData(String appName, String metaData);

    void addReqMetaField(String key, String value);

    /**
     * Each check has a form for one package and a form for all packages; clear_cache is passed in
     * both.
     */
    void checkUpdate(String packageName, ICheckUpdateListenerEx listener, boolean clear_cache);

    void checkUpdate(boolean clear_cache, ICheckUpdateListener listener);

    void checkUpdateByList(boolean clear_cache, List<String> packageIds, ICheckUpdateListener listener);

    void checkUpdateSilent(String packageName, ICheckUpdateListenerEx listener, boolean clear_cache);

    void checkUpdateSilent(boolean clear_cache, ICheckUpdateListener listener);

    void downLoad(String packageName, IDownloadListener listener);

    /**
     * protocolType picks the transfer protocol; the two-argument form leaves the choice to the
     * agent.
     */
    void downLoad(String packageName, IDownloadListener listener, int protocolType);

    void downLoadAbort(String packageName);

    void downLoadAbortAll();

    void downLoadAll(IDownloadListener listener);

    void downLoadAll(IDownloadListener listener, int protocolType);

    String getProductId();

    String getSdkInfo();

    void reportUpgrade(String packageName, String newVendor);

    void setCustomUpgrade(IUpgradeInterface upgradeInterface);

    void upgrade(String packageName, IUpgradeListener listener);

    void upgradeAll(IUpgradeListener listener);

    /**
     * Installs from a file already on the device, with no download step.
     */
    void upgradeLocal(String localFilePath, IUpgradeListener listener);
}
