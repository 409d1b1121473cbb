/*
 * Per-product front end of the OTA agent. The constructor registers the product's details in
 * OtaInfoCache and schedules a one-off usage report. The check, download, abort and upgrade
 * methods each turn a request into a command object and submit it to QueueCallback under this
 * agent's productId. Most of them first replace an empty package name with
 * Constants.SYSTEM_PACKAGE. The batch methods walk the update list held in the cached OtaInfo,
 * while reportUpgrade works directly on stored preferences to close out saved upgrade records for
 * one package.
 */
package ota.agent;

import android.os.Build;
import android.text.TextUtils;

import app.download.CheckUpdateCommand;
import app.download.DownloadCommand;
import app.download.ExistingUpdateCheck;
import app.download.InterruptCommand;
import app.download.LocalUpgradeTask;
import app.download.QueueCallback;
import app.download.UpgradeCommand;

import app.record.DownloadRecordStore;
import app.update.info.UpdateInfoList;
import app.util.ReportClient;
import app.env.AppConstants;

import common.util.ChecksumStore;

import com.baidu.commonlib.interfaces.ICheckUpdateListener;
import com.baidu.commonlib.interfaces.ICheckUpdateListenerEx;
import com.baidu.commonlib.interfaces.IDownloadListener;
import com.baidu.commonlib.interfaces.IOtaAgent;
import com.baidu.commonlib.interfaces.ISystemInfo;
import com.baidu.commonlib.interfaces.IUpgradeInterface;
import com.baidu.commonlib.interfaces.IUpgradeListener;
import com.baidu.loglib.LogUtils;
import com.baidu.otasdk.ota.Constants;
import com.baidu.otaplugin.infos.OtaInfo;
import com.baidu.splib.SPUtil;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ota代理的实现，每个产品对应一个实例
 */
public class OtaAgentImpl implements IOtaAgent {
    /**
     * Key for every OtaInfoCache, UpgradeManager and preference lookup this agent makes; it is
     * fixed at construction.
     */
    public final String productId;

    /**
     * Registration runs synchronously, so OtaInfoCache holds this product's OtaInfo before the
     * constructor returns, and a cert that fails Base64 decoding throws out of the constructor.
     */
    public OtaAgentImpl(String productName, String pId, String cert, ISystemInfo systemInfo) {
        productId = pId;
        // 产品注册到缓存
        OtaInfoCache.getInstance().register(productName, pId, cert, systemInfo);
        // 埋点上报
        TaskScheduler.DelayedTask reportDAUTask = new TaskScheduler.DelayedTask(new Runnable() {
            @Override
            public void run() {
                // 上报DAU
                UpgradeManager upgradeManager = UpgradeManager.getInstance();
                // The info is read again by product id when the task runs; if none is found, the
                // report is skipped with an error log.
                OtaInfo otaInfo = OtaInfoCache.getInstance().getOtaInfo(pId);
                if (null == otaInfo) {
                    LogUtils.e("ota info is null");
                    return;
                }
                // reqMeta, which addReqMetaField fills, is sent whole as JSON under "delivery";
                // only its length is logged.
                String metaData = new JSONObject(otaInfo.reqMeta).toString();
                ReportClient.ReportParams report = new ReportClient.ReportParams(1005, pId);
                LogUtils.d("reportDAU metaData=%d", metaData.length());
                report.put("delivery", metaData);
                // Option 0 is read from the preference "opt0" and defaults to "1" when setOpt
                // never stored it.
                report.put("switch", OtaInfoCache.getInstance().getOpt(0, "1"));
                report.put("android", Build.VERSION.RELEASE);
                report.put("android_sdk", "" + Build.VERSION.SDK_INT);
                // 统计升级包缓存目录的剩余空间及各项占用
                String systemPath = ChecksumStore.getFilePath(pId, Constants.SYSTEM_PACKAGE);
                File cacheDir = new File(systemPath).getParentFile();
                long freeSpace = cacheDir.getFreeSpace();
                JSONObject space = new JSONObject();
                try {
                    space.put("free", freeSpace);
                    File[] files = cacheDir.listFiles();
                    if (null != files) {
                        for (File file : files) {
                            // Plain files report their length; directories are summed recursively,
                            // and a directory that cannot be listed reports -1. Each entry is
                            // keyed by its file name next to "free".
                            long size = file.isFile() ? file.length() : upgradeManager.getDirSize(file);
                            space.put(file.getName(), size);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String cacheSpace = space.toString();
                LogUtils.d("cacheSpace=%s", cacheSpace);
                report.put("space", cacheSpace);
                JSONArray appInfo = otaInfo.toAppInfoJson(false);
                // app_info is added only when toAppInfoJson(false) yields at least one entry.
                if (appInfo.length() > 0) {
                    report.put("app_info", appInfo.toString());
                }
                LogUtils.i("reportDAU pid=%s", pId);
                ReportClient.send(report);
            }
        }, 100);
        TaskScheduler.getInstance().scheduleAll(reportDAUTask);
    }

    @Override
    public void addExtMetaData(String appName, String metaData) {
        // Metadata is stored per appName, so a second call with the same name replaces the earlier
        // object. Text that is not a JSON object is only logged, and nothing is stored.
        OtaInfo ota = OtaInfoCache.getInstance().getOtaInfo(productId);
        assert ota != null;
        try {
            JSONObject jsonObj = new JSONObject(metaData);
            ota.extMetaData.put(appName, jsonObj);
        } catch (JSONException e) {
            LogUtils.w(e.toString());
        }
    }

    @Override
    public void addReqMetaField(String key, String value) {
        OtaInfo otaInfo = OtaInfoCache.getInstance().getOtaInfo(productId);
        LogUtils.d("[%s]addReqMetaField key=%s,val=%s", otaInfo.productName, key, value);
        // Requires this product to be registered, since otaInfo is used without a null check.
        otaInfo.reqMeta.put(key, value);
    }

    @Override
    public void checkUpdate(String packageName, ICheckUpdateListenerEx listener, boolean clear_cache) {
        if (null == listener) {
            LogUtils.e("checkUpdateEx:null object");
            return;
        }
        if (TextUtils.isEmpty(packageName)) {
            packageName = Constants.SYSTEM_PACKAGE;
        }
        // A null listener queues nothing. The fourth argument is false here; checkUpdateSilent
        // builds the same command with true.
        ExistingUpdateCheck cmd = new ExistingUpdateCheck(productId, packageName, clear_cache, false, listener);
        QueueCallback.getInstance().submit(cmd);
    }

    @Override
    public void checkUpdate(boolean clear_cache, ICheckUpdateListener listener) {
        if (null == listener) {
            LogUtils.e("checkUpdate:null object");
            return;
        }
        // The empty package string is passed as is, unlike the single-package overload, which
        // substitutes the system package.
        CheckUpdateCommand cmd = new CheckUpdateCommand(productId, "", clear_cache, false, listener);
        QueueCallback.getInstance().submit(cmd);
    }

    @Override
    public void checkUpdateByList(boolean clear_cache, List<String> packageIds, ICheckUpdateListener listener) {
        if (null == listener) {
            LogUtils.e("checkUpdate:null object");
            return;
        }
        // For example, ids [SYSTEM_PACKAGE, "a", "b"] become "a;b;": the system package is dropped
        // and every id keeps a trailing ";". A null or empty list, or one holding only the system
        // package, gives "".
        String packs = "";
        if (null != packageIds && packageIds.size() > 0) {
            StringBuilder builder = new StringBuilder();
            for (String pack : packageIds) {
                if (Constants.SYSTEM_PACKAGE.equals(pack)) {
                    continue;
                }
                builder.append(pack);
                builder.append(";");
            }
            packs = builder.toString();
        }
        // A manual check: this constructor always forces and is strict, and its third flag is auto.
        CheckUpdateCommand cmd = new CheckUpdateCommand(productId, packs, false, listener);
        QueueCallback.getInstance().submit(cmd);
    }

    @Override
    public void checkUpdateSilent(String packageName, ICheckUpdateListenerEx listener, boolean clear_cache) {
        if (null == listener) {
            LogUtils.e("checkUpdateEx:null object");
            return;
        }
        if (TextUtils.isEmpty(packageName)) {
            packageName = Constants.SYSTEM_PACKAGE;
        }
        ExistingUpdateCheck cmd = new ExistingUpdateCheck(productId, packageName, clear_cache, true, listener);
        QueueCallback.getInstance().submit(cmd);
    }

    @Override
    public void checkUpdateSilent(boolean clear_cache, ICheckUpdateListener listener) {
        if (null == listener) {
            LogUtils.e("checkUpdate:null object");
            return;
        }
        // Same as checkUpdate(boolean, listener) except the fourth argument is true.
        CheckUpdateCommand cmd = new CheckUpdateCommand(productId, "", clear_cache, true, listener);
        QueueCallback.getInstance().submit(cmd);
    }

    @Override
    public void downLoad(String packageName, IDownloadListener listener) {
        if (null == listener) {
            LogUtils.e("downLoad:null object");
            return;
        }
        if (TextUtils.isEmpty(packageName)) {
            packageName = Constants.SYSTEM_PACKAGE;
        }
        // Delegates with protocol type 0. The three-argument overload repeats the null and empty
        // checks, so calling it directly behaves the same.
        downLoad(packageName, listener, 0);
    }

    @Override
    public void downLoad(String packageName, IDownloadListener listener, int protocolType) {
        if (null == listener) {
            LogUtils.e("downLoad:error param");
            return;
        }
        if (TextUtils.isEmpty(packageName)) {
            packageName = Constants.SYSTEM_PACKAGE;
        }
        // The fourth argument is false; the command only runs once QueueCallback takes it.
        DownloadCommand cmd = new DownloadCommand(productId, packageName, protocolType, false, listener);
        QueueCallback.getInstance().submit(cmd);
    }

    @Override
    public void downLoadAbort(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            packageName = Constants.SYSTEM_PACKAGE;
        }

        InterruptCommand cmd = new InterruptCommand(productId, packageName);
        QueueCallback.getInstance().submit(cmd);
    }

    @Override
    public void downLoadAbortAll() {
        OtaInfo otaInfo = OtaInfoCache.getInstance().getOtaInfo(productId);
        // One InterruptCommand is queued per package in the cached update list; an empty list
        // queues nothing.
        for (UpdateInfoList updateInfo : otaInfo.updateInfo.items) {
            String packageName = updateInfo.packageName;
            if (TextUtils.isEmpty(packageName)) {
                packageName = Constants.SYSTEM_PACKAGE;
            }
            InterruptCommand cmd = new InterruptCommand(productId, packageName);
            QueueCallback.getInstance().submit(cmd);
        }
    }

    @Override
    public void downLoadAll(IDownloadListener listener) {
        if (null == listener) {
            LogUtils.e("downLoad:null object");
            return;
        }
        OtaInfo otaInfo = OtaInfoCache.getInstance().getOtaInfo(productId);
        // Each item goes through downLoad(String, IDownloadListener, int), which maps an empty
        // package name to the system package.
        for (UpdateInfoList updateInfo : otaInfo.updateInfo.items) {
            downLoad(updateInfo.packageName, listener, 0);
        }
    }

    @Override
    public void downLoadAll(IDownloadListener listener, int protocolType) {
        // There is no listener check here; with a null listener each delegated downLoad call logs
        // and returns, so nothing is queued.
        OtaInfo otaInfo = OtaInfoCache.getInstance().getOtaInfo(productId);
        for (UpdateInfoList updateInfo : otaInfo.updateInfo.items) {
            downLoad(updateInfo.packageName, listener, protocolType);
        }
    }

    @Override
    public String getProductId() {
        return productId;
    }

    @Override
    public String getSdkInfo() {
        String vendorVersion = OtaInfoCache.getInstance().getOtaInfo(productId).vendorVersion;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("vendor_version", vendorVersion);
            jsonObject.put("sdk_version", "3.2.9.161");
        } catch (JSONException e) {
            LogUtils.e(e);
        }
        return jsonObject.toString();
    }

    @Override
    public void reportUpgrade(String packageName, String newVendor) {
        if (TextUtils.isEmpty(packageName)) {
            packageName = Constants.SYSTEM_PACKAGE;
        }
        LogUtils.i("reportUpgrade [%s]", packageName);
        OtaInfo otaInfo = OtaInfoCache.getInstance().getOtaInfo(productId);
        // The cached vendor version is replaced only by a non-empty newVendor. Without cached
        // info, only a system-package report updates the global AppConstants.systemVersion.
        if (null != otaInfo) {
            if (!TextUtils.isEmpty(newVendor)) {
                otaInfo.vendorVersion = newVendor;
            }
        } else {
            if (packageName.equals(Constants.SYSTEM_PACKAGE)) {
                AppConstants.systemVersion = newVendor;
            }
        }

        // The wait-reboot flag for this product is cleared before any saved records are looked at,
        // even when there are none.
        SPUtil.setBool(productId + "_wait_reboot", false);
        // "_upgrade_list" holds one JSON array for all products; each record carries did, pid,
        // package and taskid fields.
        String record1004 = SPUtil.getString("_upgrade_list");

        if (!TextUtils.isEmpty(record1004)) {
            JSONArray upgradeList = new JSONArray();// 用于记录上报本次之后还需要保留的记录项
            try {
                JSONArray saveRecords = new JSONArray(record1004);
                for (int i = 0; i < saveRecords.length(); i++) {
                    JSONObject record = saveRecords.getJSONObject(i);
                    String did = record.optString("did");
                    String recordPid = record.optString("pid");
                    String pkg = record.optString("package");
                    String task = record.optString("taskid");
                    // A record matches only when both its package and pid equal this call's. A
                    // match is reported through ChecksumStore and has its CDN task and stored
                    // records removed; every other record is copied into upgradeList to be kept.
                    if (pkg.equals(packageName) && recordPid.equals(productId)) {
                        ChecksumStore.reportUpgradeRecord(record, productId, true);
                        DownloadRecordStore recordStore = DownloadRecordStore.getInstance();
                        // A record without a taskid skips the CDN task removal, but
                        // clearTaskRecords still receives its empty task string.
                        if (!TextUtils.isEmpty(task)) {
                            recordStore.cdnTasks.remove(task);
                            recordStore.save();
                        }
                        ChecksumStore.removeRecord(did, productId, packageName);
                        ChecksumStore.clearTaskRecords(did, productId, new String[]{task});
                    } else {
                        upgradeList.put(record);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // This runs even after an exception, so the saved list holds exactly the records
                // the loop kept before it stopped. For example, three stored records with one
                // match leave two.
                record1004 = upgradeList.toString();
                SPUtil.setString("_upgrade_list", record1004);
                LogUtils.debugPrint("report1004 left:%s", record1004);
            }
        }
    }

    @Override
    public void setCustomUpgrade(IUpgradeInterface upgradeInterface) {
        UpgradeManager upgradeManager = UpgradeManager.getInstance();
        // A null interface or an empty productId only logs and leaves any earlier registration in
        // place. A valid one replaces the product's entry, and UpgradeManager.getUpgradeInterface
        // returns it from then on.
        if (!TextUtils.isEmpty(productId) && null != upgradeInterface) {
            upgradeManager.customUpgrades.put(productId, upgradeInterface);
        } else {
            LogUtils.e("set custom_upgrade_inst error");
        }
    }

    @Override
    public void upgrade(String packageName, IUpgradeListener listener) {
        if (TextUtils.isEmpty(packageName)) {
            packageName = Constants.SYSTEM_PACKAGE;
        }
        // The listener is passed on without a null check, and the fourth argument is false.
        UpgradeCommand cmd = new UpgradeCommand(productId, packageName, listener, false);
        QueueCallback.getInstance().submit(cmd);
    }

    @Override
    public void upgradeAll(IUpgradeListener listener) {
        OtaInfo otaInfo = OtaInfoCache.getInstance().getOtaInfo(productId);
        // Package names are passed as stored, without the empty-to-system substitution that
        // upgrade applies.
        for (UpdateInfoList updateInfo : otaInfo.updateInfo.items) {
            UpgradeCommand cmd = new UpgradeCommand(productId, updateInfo.packageName, listener, false);
            QueueCallback.getInstance().submit(cmd);
        }
    }

    @Override
    public void upgradeLocal(String localFilePath, IUpgradeListener listener) {
        // A local file is always installed as the system package, and the path goes to
        // LocalUpgradeTask as given.
        String packageName = Constants.SYSTEM_PACKAGE;
        LocalUpgradeTask cmd = new LocalUpgradeTask(productId, packageName, localFilePath, listener);
        QueueCallback.getInstance().submit(cmd);
    }

}
