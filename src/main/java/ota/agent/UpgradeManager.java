/*
 * Process-wide holder of per-product maps, chiefly the custom installers set through
 * OtaAgentImpl.setCustomUpgrade. getUpgradeInterface chooses between a product's custom installer
 * and a new DefaultUpgradeInstaller. The class also measures directory sizes for the usage report.
 */
package ota.agent;

import com.baidu.commonlib.interfaces.IOtaAgent;
import com.baidu.commonlib.interfaces.IUpgradeInterface;
import com.baidu.loglib.LogUtils;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.env.AppConstants;

public class UpgradeManager {
    public static volatile UpgradeManager instance;
    public final Map<String, IOtaAgent> agents;
    public final Map<String, IUpgradeInterface> customUpgrades;

    public UpgradeManager() {
        agents = new ConcurrentHashMap<>();
        customUpgrades = new ConcurrentHashMap<>();
    }

    public static UpgradeManager getInstance() {
        if (null == instance) {
            synchronized (UpgradeManager.class) {
                if (null == instance) {
                    instance = new UpgradeManager();
                }
            }
        }
        return instance;
    }

    /**
     * 获取指定目录下文件的总大小，无法列出目录时返回-1
     */
    public final long getDirSize(File target) {
        File[] children = target.listFiles();
        // 文件夹大小
        long size = 0;
        // A directory that cannot be listed gives -1, and for a subdirectory that -1 is added into
        // its parent's total. Entries that are neither files nor directories are skipped. For
        // example, files of 100 and 200 bytes plus a subdirectory holding 50 bytes give 350.
        if (null == children) {
            return -1;
        }
        for (File child : children) {
            if (child.isFile()) {
                size += child.length();
            } else if (child.isDirectory()) {
                size += getDirSize(child);
            }
        }
        return size;
    }

    public IUpgradeInterface getUpgradeInterface(String productId) {
        IUpgradeInterface upgradeInterface = customUpgrades.get(productId);
        // Without a custom installer, a new DefaultUpgradeInstaller is built on each call and is
        // not stored in the map.
        if (null == upgradeInterface) {
            upgradeInterface = new DefaultUpgradeInstaller(AppConstants.context);
        } else {
            LogUtils.d("custom_upgrade_inst:%s", upgradeInterface.toString());
        }
        return upgradeInterface;
    }

}
