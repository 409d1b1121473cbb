package com.baidu.commonlib.interfaces;

/**
 * Installs and removes packages; an empty result means success, "upgrade_pending" a result that comes
 * later through the listener.
 */
public interface IUpgradeInterface {
    String installPackageByType(String packageName, String filePath, int type, boolean silent);

    String unInstallPackageByType(String packageName, int type, boolean silent);

    void setListener(IUpgradeListener listener);
}
