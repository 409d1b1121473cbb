/*
 * Fallback installer used when a product has no custom one. Install and uninstall requests are
 * answered with a message string instead of doing the work. An install request also deletes the
 * package file it names, unless that message equals Constants.UPGRADE_PENDING. Only an empty
 * string would report success to callers of this interface.
 */
package ota.agent;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.commonlib.interfaces.IUpgradeInterface;
import com.baidu.commonlib.interfaces.IUpgradeListener;
import com.baidu.loglib.LogUtils;
import com.baidu.otasdk.ota.Constants;

import java.io.File;

import common.util.ChecksumStore;

public class DefaultUpgradeInstaller implements IUpgradeInterface {

    public DefaultUpgradeInstaller(Context context) {

    }

    @Override
    public String installPackageByType(String packageName, String filepath, int type, boolean silent) {
        LogUtils.d("installPackageByType:%s-%d-%b", packageName, type, silent);
        File file = new File(filepath);
        // A missing file returns before the switch, so nothing is deleted in that case.
        if (!file.exists()) {
            return "package file is not exist:" + packageName;
        }
        String err;
        try {
            // Types 0 to 3 each map to a fixed message. Any other value, e.g. 7, gives
            // "unsupported install_file_type:7".
            switch (type) {
                case 0:
                    err = "should implementation by user";
                    break;
                case 1:
                    err = "should implementation by user";
                    break;
                case 2:
                    err = "must implementation on subclass";
                    break;
                case 3:
                    err = "should implementation by user";
                    break;
                default:
                    err = "unsupported install_file_type:" + type;
                    break;
            }
        } catch (Exception e) {
            LogUtils.e(e);
            return "install error";
        }
        if (TextUtils.isEmpty(err)) {
            return "";
        }
        // 安装失败时删除安装包
        if (!TextUtils.isEmpty(err) && !err.equals(Constants.UPGRADE_PENDING)) {
            LogUtils.e("installSystem fail:%s,del:%b", err, ChecksumStore.deleteFile(file));
        }
        return err;
    }

    @Override
    public void setListener(IUpgradeListener upgradeListener) {

    }

    @Override
    public String unInstallPackageByType(String packageName, int type, boolean silent) {
        LogUtils.d("unInstallPackageByType:%s-%d-%b", packageName, type, silent);
        // Only types 0 to 2 are listed here, so type 3, which install accepts, falls through to
        // "unsupported uninstall_file_type:3".
        switch (type) {
            case 0:
                return "should implementation by user";
            case 1:
                return "should implementation by user";
            case 2:
                return "must implementation on subclass";
            default:
                break;
        }
        return "unsupported uninstall_file_type:" + type;
    }
}
