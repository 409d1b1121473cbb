/*
 * Provides a default IUpgradeInterface that maps numeric file-type codes to install and uninstall
 * hooks. Every hook here returns a placeholder message, so a subclass must override them to do
 * real work. An empty result from a hook counts as success, and any other string is an error
 * message. After a failed install, installPackageByType deletes the package file and its
 * dot-prefixed companion while failDelPackage returns true. The listener is kept in a single field
 * set through setListener.
 */
package com.baidu.otasdk.ota;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.commonlib.interfaces.IUpgradeInterface;
import com.baidu.commonlib.interfaces.IUpgradeListener;
import com.baidu.loglib.LogUtils;

import java.io.File;

public class DefaultUpgradeImpl implements IUpgradeInterface {
    public final Context context;
    public IUpgradeListener listener;

    /**
     * The channel argument is not stored.
     */
    public DefaultUpgradeImpl(Context ctx, String channel) {
        this.context = ctx;
    }

    public String deleteFactoryPackage(String packageName, boolean factory) {
        return "should implementation by user";
    }

    /**
     * The argument is ignored, so the same listener is returned for every key.
     */
    public IUpgradeListener getListener(String s) {
        return listener;
    }

    public String deleteFile(String filePath, boolean fsScript) {
        return "should implementation by user";
    }

    public String installApp(String packageName, File file, boolean fsScript) {
        return "should implementation by user";
    }

    public String installFile(String packageName, File file, boolean fsScript) {
        return "should implementation by user";
    }

    public String installFactoryPackage(String packageName, File file, boolean fsScript) {
        return "should implementation by user";
    }

    //安装系统升级包
    public String installSystem(String packageName, File file, boolean fsScript) {
        return "should implementation by user";
    }

    public String uninstallApp(String packageName, boolean fsScript) {
        return "should implementation by user";
    }

    /**
     * Returning true makes installPackageByType delete packages after a failed install. A subclass
     * can override this to keep them.
     */
    public boolean failDelPackage() {
        return true;
    }

    @Override
    public void setListener(IUpgradeListener l) {
        this.listener = l;
    }

    // type: 0 file, 1 app, 2 factory package, 3 system
    private String install(String packageName, File file, int type, boolean fsScript) {
        if (type == 0) {
            return installFile(packageName, file, fsScript);
        } else if (type == 1) {
            return installApp(packageName, file, fsScript);
        } else if (type == 2) {
            return installFactoryPackage(packageName, file, fsScript);
        } else if (type == 3) {
            return installSystem(packageName, file, fsScript);
        } else {
            // An unknown type is returned as an error string rather than thrown, so the caller
            // also deletes the package file.
            return "unsupported install_file_type:" + type;
        }
    }

    @Override
    public String installPackageByType(String packageName, String dstPath, int type, boolean fsScript) {
        LogUtils.d("installPackageByType:%s-%d-%b", packageName, type, fsScript);
        File file = new File(dstPath);
        // A missing file returns here before any hook runs, so nothing is deleted.
        if (!file.exists()) {
            return "package file is not exist:" + packageName;
        }
        String ret = install(packageName, file, type, fsScript);
        // Null or empty means the hook succeeded, and the file is left in place.
        if (TextUtils.isEmpty(ret)) {
            return "";//pass
        }
        if (failDelPackage()) {
            // UPGRADE_PENDING is a non-empty result but keeps the file on disk.
            if (!TextUtils.isEmpty(ret) && !Constants.UPGRADE_PENDING.equals(ret)) {
                file.delete();
                // For /data/ota/a.zip this targets /data/ota/.a.zip in the same directory.
                File tmpFile = new File(file.getParentFile(), "." + file.getName());
                tmpFile.delete();
            }
        }
        return ret;
    }

    @Override
    public String unInstallPackageByType(String packageName, int type, boolean fsScript) {
        LogUtils.d("unInstallPackageByType:%s-%d-%b", packageName, type, fsScript);
        // There is no branch for type 3 (system), so uninstalling it returns the unsupported
        // message.
        if (type == 0) {
            return deleteFile(packageName, fsScript);
        } else if (type == 1) {
            return uninstallApp(packageName, fsScript);
        } else if (type == 2) {
            return deleteFactoryPackage(packageName, fsScript);
        } else {
            return "unsupported uninstall_file_type:" + type;
        }
    }
}
