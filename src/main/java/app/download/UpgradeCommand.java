/*
 * Runs one upgrade of a package group as a queued OTA command, processing the group's task items
 * one at a time. execute collects the items, reports the start, asks for confirmation and then
 * blocks on a latch. upgradeItem verifies each downloaded file's checksum and, for APKs, its
 * signature, then installs or uninstalls it through the upgrade interface. Each outcome reaches
 * onItemResult, through ItemListener callbacks or through the interface's direct return value;
 * onItemResult records the outcome in JSON buckets and then either starts the next item or ends
 * the run. The run ends in finishSuccess or onUpgradeFailed, which update the persisted
 * "_upgrade_list", send reports, notify the caller's listener and call complete, which releases
 * the latch.
 */
package app.download;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.baidu.commonlib.interfaces.IUpgradeInterface;
import com.baidu.commonlib.interfaces.IUpgradeListener;
import com.baidu.commonlib.interfaces.IUpgradeListenerEx;
import com.baidu.loglib.LogUtils;
import com.baidu.otasdk.ota.Constants;
import com.baidu.otaplugin.commands.OtaCommand;
import com.baidu.otaplugin.infos.OtaInfo;
import com.baidu.splib.SPUtil;

import app.env.AppConstants;
import app.common.DebugConfig;
import app.record.DownloadRecordStore;
import app.task.ChecksumTask;
import app.task.ListenerChecksumTask;
import app.util.ReportClient;
import app.update.info.UpdateInfoList;
import common.util.ChecksumStore;
import ota.agent.OtaInfoCache;
import ota.agent.TaskScheduler;
import ota.agent.UpgradeManager;

import java.io.File;
import java.security.MessageDigest;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpgradeCommand extends OtaCommand {
    /**
     * Upgrade interface for this pid; complete sets it to null, and complete and the listener
     * callbacks use that null as the sign that the run has already finished.
     */
    public IUpgradeInterface objUpgrade;
    /**
     * Fixed to false by the constructor whatever silent flag is passed, and used as the filter
     * flag when execute fetches the task list.
     */
    public final boolean silentMode;
    public String taskId;
    /**
     * Minimum gap between two progress callbacks forwarded to the caller, read from option 1 with
     * a default of 400 ms.
     */
    public final int progressIntervalMs;
    /**
     * itemCount is the number of pending items once execute has filled the list; resultCount
     * counts recorded item results and picks the JSON bucket for each one.
     */
    public int itemCount = 1, resultCount = 0;
    /**
     * Time of the last forwarded progress callback; zero lets the next callback through at once.
     */
    public long lastProgressTime = 0;
    public IUpgradeListener listener;
    /**
     * Items to process in order; a list index doubles as the item index passed to the listeners
     * and result methods.
     */
    public final List<UpdateInfoList.UpdateTaskInfo> pendingItems = new LinkedList<>();
    /**
     * Released once by complete so that the blocking execute call can return.
     */
    public final CountDownLatch doneLatch = new CountDownLatch(1);
    /**
     * Per-item result objects in JSON arrays keyed "0", "1", … with at most ten results in each
     * array.
     */
    public final JSONObject resultDetail = new JSONObject();
    /**
     * Failure reasons joined by ";"; if this is empty when the last item finishes, the run counts
     * as a success.
     */
    public final StringBuilder failReasons = new StringBuilder();
    //==================static class============================

    public static class RollbackListener implements IUpgradeListener {
        /**
         * Runs the pending install after the rollback uninstall has finished; runCallback clears
         * it after calling it.
         */
        public NoOpCallback callback;

        public RollbackListener(NoOpCallback cb) {
            callback = cb;
        }

        @Override
        public void onProgress(String packageName, String stage, int percent) {
        }

        /**
         * A failed uninstall still continues to the install, just as a successful one does.
         */
        @Override
        public void onFailed(String packageName, int result, String reason) {
            LogUtils.w("uninstall [%s] fail (for rollback)", packageName);
            runCallback();
        }

        @Override
        public void onWriteDone(String packageName) {
        }

        @Override
        public void onSuccess(String packageName) {
            LogUtils.w("uninstall [%s] success (for rollback)", packageName);
            runCallback();
        }

        /**
         * Calls the continuation and then drops it, so the captured file and task info are no
         * longer held.
         */
        public final void runCallback() {
            callback.onUninstallDone();
            callback = null;
        }
    }//end rollback

    /**
     * Routes the interface callbacks for one item back to its owning command, tagged with the
     * item's index.
     */
    public static class ItemListener implements IUpgradeListener {
        public final int index;
        public final UpgradeCommand owner;

        public ItemListener(int index, UpgradeCommand cmd) {
            this.index = index;
            owner = cmd;
        }

        @Override
        public void onProgress(String packageName, String stage, int percent) {
            owner.reportProgress(packageName, stage, percent);
        }

        @Override
        public void onFailed(String packageName, int result, String reason) {
            owner.addResult(index, result, reason);
        }

        @Override
        public void onWriteDone(String packageName) {
            UpgradeCommand owner = this.owner;
            // A null info means the owning command has already completed. The write-done path only
            // acts when the command's filter and the reported package both equal the system
            // package. It marks the pid as waiting for a reboot, sends report 1007, forwards the
            // event and completes the command without waiting for onSuccess.
            if (null == owner.info) {
                LogUtils.e("onItemWriteDone invalid call!");
            } else if (owner.filterList.equals(packageName) &&
                    Constants.SYSTEM_PACKAGE.equals(packageName)) {
                SPUtil.setBool(owner.cacheKey + "_wait_reboot", true);
                LogUtils.i("async upgrade done, wait for rebooting[%s]!", owner.cacheKey);
                final String pkg = owner.filterList;
                String cacheId = owner.cacheKey;
                ReportClient.ReportParams params = new ReportClient.ReportParams(1007, cacheId);
                params.put("taskid", owner.taskId);
                params.put("newver", owner.info.getNewVersion(owner.filterList));
                params.put("package", owner.filterList);
                params.put("curver", owner.info.getCurrentVersion(owner.filterList));
                params.put("sessionid", owner.info.getSessionId(owner.filterList));
                ReportClient.send(params);
                if (owner.listener != null) {
                    owner.listener.onWriteDone(pkg);
                }
                // complete clears the upgrade interface's listener, so later callbacks are no
                // longer routed to this command.
                owner.complete();
            }
        }

        @Override
        public void onSuccess(String packageName) {
            // Success records result code 0 with no reason and moves on to the next item.
            owner.onItemResult(index, 0, "", false);
        }
    }//end ItemListener

    //=====================end static class======================================
    public interface NoOpCallback {
        /**
         * Continuation run after the rollback uninstall reports success or failure.
         */
        void onUninstallDone();
    }

    public UpgradeCommand(String pid, String packageName, IUpgradeListener listener, boolean silent) {
        super(pid, packageName, silent);
        silentMode = false;
        this.listener = listener;
        taskId = info.getTaskId(filterList);
        // parseInt throws NumberFormatException from the constructor if option 1 is not a whole
        // number.
        progressIntervalMs = Integer.parseInt(OtaInfoCache.getInstance().getOpt(1, "400"));
        objUpgrade = UpgradeManager.getInstance().getUpgradeInterface(pid);
    }

    /**
     * Maps an item to the type code the interface expects. The checks run in order, so the system
     * package gives 3 and the factory package gives 2 before any file-type test. Otherwise an APK
     * gives 1, a zip gives 0, and anything else gives -1.
     */
    public int getInstallType(UpdateInfoList.UpdateTaskInfo info) {
        //系统升级包
        if (Constants.SYSTEM_PACKAGE.equals(info.packageName)) {
            return 3;
        }
        if (Constants.FACTORY_PACKAGE.equals(info.packageName)) {
            return 2;
        }
        //apk file
        if (OtaInfo.isApk(info)) {
            return 1;
        }
        if (OtaInfo.isZip(info)) {
            return 0;
        }
        return -1;
    }

    @Override
    public OtaCommand.CmdType getCmdType() {
        return CmdType.Upgrade;
    }

    /**
     * The ";" is appended even for an empty reason, so failReasons is non-empty after any failure.
     * The run then ends with onUpgradeFailed rather than finishSuccess.
     */
    public final void addResult(int index, int resultCode, String reason) {
        failReasons.append(reason).append(";");
        onItemResult(index, resultCode, reason, true);
    }

    public void onItemResult(int index, int resultCode, String error, boolean upgradeFail) {
        // A null info means complete has already run; late callbacks are ignored here.
        if (null == info) {
            LogUtils.w("object has been finalized");
            return;
        }
        // Clearing the timestamp lets the next item's first progress callback through without
        // throttling.
        lastProgressTime = 0;
        UpdateInfoList.UpdateTaskInfo item = pendingItems.get(index);
        try {
            // Bucket number is the result's position divided by ten: results 0–9 go to "0", and
            // the 12th result (resultCount 11) goes to "1".
            int arrayIndex = resultCount++ / 10;
            JSONArray arrayItems = resultDetail.optJSONArray(String.valueOf(arrayIndex));
            if (null == arrayItems) {
                arrayItems = new JSONArray();
            }
            JSONObject resultItem = new JSONObject();
            resultItem.put("pkg_name", item.packageName);
            resultItem.put("pkg_new_ver", item.version);
            resultItem.put("pkg_old_ver", info.getCurrentVersion(item.packageName));
            resultItem.put("pkg_reason", error);
            resultItem.put("pkg_reason_code", resultCode);
            arrayItems.put(resultItem);
            resultDetail.put(String.valueOf(arrayIndex), arrayItems);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only successful items move the stored version forward. An uninstall item (updateType 2)
        // passes true to the update call.
        if (0 == resultCode) {
            if (OtaInfo.isApk(item)) {
                info.updateApkVersion(item.packageName, item.version, "", item.updateType == 2);
            } else {
                info.updateVersion(item.packageName, item.version, item.updateType == 2);
            }
        }
        //写入升级编码日志
        SPUtil.setString(cacheKey + filterList + "pkg_result_detail", resultDetail.toString());
        //执行下一个任务
        ++index;
        // index now points at the next item. With itemCount 3, a success on item 2 gives 3 == 3
        // and ends the run. A failure ends the run at once, whatever items remain.
        if (upgradeFail || index == itemCount) {
            if (failReasons.length() == 0) {
                finishSuccess();
            } else {
                onUpgradeFailed(resultCode, failReasons.toString());
            }
        } else {
            // Moves straight on to the next item. When results come back synchronously, this
            // recursion runs all items on one call stack.
            upgradeItem(index);
        }
    }
    //升级开始

    public void beginUpgrade(int task_count, long fileSize) {
        // Sends start report 1003 and then writes the pending-upgrade record. saveUpgradeRecord
        // replaces any entry with the same package, so the loop, which runs task_count/10 + 1
        // times (once for 3 items, three times for 25), leaves one entry for this package.
        LogUtils.i("pid=%s-beginUpgrade:taskId=%s,local=%b", cacheKey, taskId, isOffline());
        //如果升级开始则上报[1003]
        ReportClient.ReportParams reportParams = new ReportClient.ReportParams(1003, cacheKey);
        reportParams.put("taskid", taskId);
        reportParams.put("newver", info.getNewVersion(filterList));
        reportParams.put("updatetype", isOffline() ? "1" : "0");
        reportParams.put("package", filterList);
        reportParams.put("curver", info.getCurrentVersion(filterList));
        reportParams.put("sessionid", info.getSessionId(filterList));
        ReportClient.send(reportParams);
        //manage by blocks
        String newVer = info.getNewVersion(filterList);
        String oldVer = info.getCurrentVersion(filterList);
        for (int index = 0; index <= task_count / 10; ++index) {
            saveUpgradeRecord(oldVer, newVer, fileSize);
        }
    }

    /**
     * Code 21 skips reporting and the list cleanup; execute sets it when there is nothing to
     * upgrade. For other codes, one 1004 report is sent per result bucket. If no item result has
     * been recorded, as when isReady cancels before any item ran, no report is sent. The listener
     * is always notified and complete is always called.
     */
    public void onUpgradeFailed(int resultCode, String reason) {
        if (21 != resultCode) {
            for (int bucket = 0, len = resultDetail.length(); bucket < len; ++bucket) {
                String indexKey = String.valueOf(bucket);
                JSONArray arrayDetail = resultDetail.optJSONArray(indexKey);
                if (null != arrayDetail) {
                    String details = arrayDetail.toString();
                    LogUtils.w("pid=%s-upgrade fail:taskId=%s,pkg=%s,err=%d,reason=%s", cacheKey, taskId, filterList, resultCode, reason);
                    //取消烧写完成标记
                    SPUtil.setBool(cacheKey + "_wait_reboot", false);
                    try {
                        //从待升级列表删除
                        String oldList = SPUtil.getString("_upgrade_list");
                        JSONArray arrayToWrite = new JSONArray();
                        JSONArray oldArray = new JSONArray(oldList);
                        for (int index = 0; index < oldArray.length(); ++index) {
                            JSONObject jsonUpgrade = oldArray.getJSONObject(index);
                            String recordPackage = jsonUpgrade.optString("package");
                            String recordPid = jsonUpgrade.optString("pid");
                            String did = jsonUpgrade.optString("did");
                            if (cacheKey.equals(recordPid) && recordPackage.equals(filterList)) {
                                ChecksumStore.removeRecord(did, cacheKey, recordPackage);
                            } else {
                                arrayToWrite.put(jsonUpgrade);
                            }
                        }
                        //update upgrade record
                        String left_info = arrayToWrite.toString();
                        SPUtil.setString("_upgrade_list", left_info);
                        LogUtils.debugPrint("report1004 left:%s", left_info);
                        //报告升级结果
                        ReportClient.ReportParams reportParams = new ReportClient.ReportParams(1004, cacheKey);
                        OtaInfo optInfo = OtaInfoCache.getInstance().otaInfos.get(cacheKey);
                        reportParams.put("taskid", taskId);
                        reportParams.put("result", "1");
                        reportParams.put("oldver", optInfo.getCurrentVersion(filterList));
                        reportParams.put("newver", optInfo.packageStates.get(filterList, true).newVersion);
                        reportParams.put("package", filterList);
                        reportParams.put("sessionid", optInfo.packageStates.get(filterList, true).sessionId);
                        // Reason is prefixed with the code padded to three digits, e.g. code 22
                        // with "sha mismatch" becomes "[022]sha mismatch".
                        reportParams.put("reason", String.format(Locale.ROOT, "[%03d]%s", resultCode, reason));
                        if (!TextUtils.isEmpty(details)) {
                            reportParams.put("pkg_result_detail", details);
                        }
                        ReportClient.send(reportParams);
                        LogUtils.d("report[1004],result=false");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            LogUtils.w("pid=%s-Upgrade param error=%s", cacheKey, reason);
        }
        if (null != listener) {
            listener.onFailed(filterList, resultCode, reason);
        }
        complete();
    }

    //升级结果
    public final void onUpgradeResult(int index, String result, boolean async) {
        // Handles the interface's direct return value. An empty string is a success and a pending
        // marker means callbacks will bring the outcome. Any other text is a failure, coded 26 for
        // installs (async true) and 27 for uninstalls.
        if (TextUtils.isEmpty(result)) {
            onItemResult(index, 0, "", false);
        } else {
            LogUtils.i("pid=%s-upgrade result:%s", cacheKey, result);
            if (Constants.UPGRADE_PENDING.compareTo(result) == 0) {
                LogUtils.d("pid=%s-upgrade pending:%s", cacheKey, result);
            } else {
                addResult(index, async ? 26 : 27, result);
            }
        }
    }

    public final void installPackage(File file, int index, UpdateInfoList.UpdateTaskInfo item, boolean silence) {
        String result;
        int type;
        //设置升级监听
        objUpgrade.setListener(new ItemListener(index, this));
        if (Constants.SYSTEM_PACKAGE.equals(item.packageName)) {
            // For the system package, the checksum record is cleared before installation starts.
            ChecksumStore.removeRecord(deviceId, cacheKey, filterList);
        }
        type = getInstallType(item);
        //执行升级动作
        result = objUpgrade.installPackageByType(item.packageName, file.getAbsolutePath(), type, silence);
        onUpgradeResult(index, result, true);
    }

    public final void deleteFile(File file, String errorText) {
        // File deletion is skipped for offline runs; isOffline returns false in this class.
        if (!isOffline()) {
            LogUtils.w("%s,delFile=%b", errorText, ChecksumStore.deleteFile(file));
        }
    }

    public void reportProgress(String packageName, String stage, int percent) {
        // Throttle: with a 400 ms interval, a callback at t=1000 is forwarded, one at 1300 is
        // dropped and one at 1400 is forwarded, because 400 is not less than 400.
        if (System.currentTimeMillis() - lastProgressTime < progressIntervalMs) {
            return;
        }
        lastProgressTime = System.currentTimeMillis();
        if (null != listener) {
            listener.onProgress(packageName, stage, percent);
        }
    }

    /**
     * Builds the pending-upgrade entry for this package and rewrites "_upgrade_list" with it
     * appended. Old entries for the same package are dropped whatever their pid, and entries that
     * are not JSON objects are discarded. A parse failure is logged and leaves the stored list as
     * it was.
     */
    public void saveUpgradeRecord(String oldVer, String newVer, long otaSize) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("did", deviceId);
            jsonObject.put("pid", cacheKey);
            jsonObject.put("state", true);
            jsonObject.put("taskid", taskId);
            jsonObject.put("oldver", oldVer);
            jsonObject.put("newver", newVer);
            jsonObject.put("package", filterList);
            jsonObject.put("sessionid", info.getSessionId(filterList));
            jsonObject.put("otafile", ChecksumStore.getFilePath(cacheKey, filterList));
            jsonObject.put("filesize", otaSize);
            jsonObject.put("offline", isOffline());
        } catch (Exception e) {
            e.printStackTrace();
        }
        //写入升级记录缓存
        try {
            String oldList = SPUtil.getString("_upgrade_list");
            JSONArray arrNew = new JSONArray();
            if (!TextUtils.isEmpty(oldList)) {
                JSONArray arrOld = new JSONArray(oldList);
                JSONObject temp;
                for (int index = 0; index < arrOld.length(); ++index) {
                    temp = arrOld.optJSONObject(index);
                    if (null != temp && 0 != temp.optString("package").compareTo(filterList)) {
                        arrNew.put(temp);
                    }
                }
            }
            arrNew.put(jsonObject);
            SPUtil.setString("_upgrade_list", arrNew.toString());
        } catch (Exception e) {
            LogUtils.e(e);
        }
    }

    @Override
    public boolean conflictsWith(OtaCommand o) {
        //多个升级项之间是冲突的
        CmdType t = o.getCmdType();
        // Because && binds tighter than ||, this conflicts with an upgrade of the same package or
        // with any Silence command.
        if (t.compareTo(CmdType.Upgrade) == 0 && filterList.compareTo(o.filterList) == 0
                || (t.compareTo(CmdType.Silence) == 0)) {
            return true;
        } else {
            return false;
        }
    }

    public final void upgradeItem(int index) {
        //根据任务类型，执行升级
        UpdateInfoList.UpdateTaskInfo item = pendingItems.get(index);
        // updateType 2 means uninstall. Every other type is treated as an install of a downloaded
        // file, which must pass verification first.
        int type = item.updateType;
        boolean silence = info.packageStates.getFlag(filterList, OtaInfo.KeyType.FORCE_UPGRADE, false);
        LogUtils.i("UpgradeCmd:%d-%s,type=%d,silence=%b,taskId=%s", index, item.packageName, type, silence, taskId);
        if (type == 2) {//卸载
            objUpgrade.setListener(new ItemListener(index, this));
            int install_type = getInstallType(item);
            String manageResult = objUpgrade.unInstallPackageByType(item.packageName,
                    install_type, silence);
            onUpgradeResult(index, manageResult, false);
        } else {//下载或更新
            //验证文件的合法性
            do {
                //获取升级文件对应的包名
                String packageName = item.packageName;
                // The do/while(false) loop gives each failed check a break that skips the install.
                // Each break is preceded by addResult, which ends the run.
                String otaFile = ChecksumStore.getFilePath(cacheKey, packageName);
                File pkgFile = new File(otaFile);
                if (!pkgFile.exists()) {
                    addResult(index, 24, "package file is not exist:" + item.packageName);
                    break;
                }
                // enableSwi350 holds for system apps unless option 10 is "0". swi350 picks SHA-256
                // against the stored expected checksum for CDN-downloaded forced updates; every
                // other case uses SHA-1 against the item's sha1.
                boolean enableSwi350 = item.isSystemApp
                        && "0".compareTo(OtaInfoCache.getInstance().getOpt(10, "1")) != 0;
                boolean isSyncTask = DownloadRecordStore.getInstance().cdnTasks.contains(item.taskId);
                LogUtils.d("task downloaded by cdn=%b", isSyncTask);
                boolean swi350 = isSyncTask && item.forceUpdate;
                String method = swi350 ? "SHA-256" : "SHA-1";
                LogUtils.d("normal=%b,method=%s", isSyncTask, method);
                String key = swi350 ? ChecksumStore.getExpectedChecksum(deviceId, cacheKey, filterList, item.packageName) : item.sha1;
                ChecksumListener checksumListener = new ChecksumListener(UpgradeCommand.this, item);
                StringBuffer checksumCache = new StringBuffer();
                String errcode;
                if (enableSwi350 && (isSyncTask || !item.forceUpdate)) {
                    try {
                        //校验列表 & 校验文件
                        CountDownLatch finished_tasks = new CountDownLatch(2);
                        // Two tasks run in parallel and share the thread-safe StringBuffer: a
                        // plain checksum check and a listener-driven check. The latch of 2 waits
                        // for both. An empty buffer means both passed; an exception becomes its
                        // text and so counts as a failure.
                        TaskScheduler.getInstance();
                        ThreadPoolExecutor exeService = new ThreadPoolExecutor(2, 2,
                                0, TimeUnit.MILLISECONDS,
                                new LinkedBlockingQueue<Runnable>(4));
                        exeService.submit(new ChecksumTask(finished_tasks, checksumCache, pkgFile,
                                key, method));
                        exeService.submit(new ListenerChecksumTask(finished_tasks, checksumCache, pkgFile, checksumListener));
                        finished_tasks.await();
                        exeService.shutdown();
                        errcode = checksumCache.toString();
                    } catch (Exception e) {
                        LogUtils.w(e.toString());
                        errcode = e.toString();
                    }
                } else {
                    // The sequential path runs the checksum task on this thread without a latch.
                    new ChecksumTask(null, checksumCache, pkgFile,
                            key, method).run();
                    errcode = checksumCache.toString();
                }
                //校验结果不正确时，删除已下载的文件
                if (!errcode.isEmpty()) {
                    // A failed check deletes the file. Error text containing "sha" gives code 22
                    // and anything else gives 23.
                    deleteFile(pkgFile, errcode);
                    addResult(index, errcode.contains("sha") ? 22 : 23, errcode);
                    break;
                }
                //配置了扩展名时,改用带扩展名的文件
                boolean valid = true;
                do {
                    String ext = OtaInfoCache.getInstance().getOpt(11, "");
                    if (!TextUtils.isEmpty(ext)) {
                        String dirpath = TextUtils.isEmpty("") ? pkgFile.getParent() : "";
                        File extFile = new File(dirpath, pkgFile.getName() + ext);
                        if (extFile.exists()) {
                            extFile.delete();
                        }
                        pkgFile.renameTo(extFile);
                        pkgFile = extFile;
                        LogUtils.d("ext=%s,path=%s", ext, dirpath);
                    }
                } while (false);
                //验证apk签名
                if (OtaInfo.isApk(item)) {
                    // APK check: the SHA-256 digest of the first signature, read from the archive.
                    // data stays a zero-length array if the archive cannot be parsed, is unsigned
                    // or yields no signature bytes. The file is rejected when its hex form is
                    // empty.
                    do {
                        String appFilePath = pkgFile.getAbsolutePath();
                        byte[] data = new byte[0];
                        PackageManager manager = AppConstants.context.getPackageManager();
                        PackageInfo packageInfo = manager.getPackageArchiveInfo(appFilePath, PackageManager.GET_SIGNATURES);
                        if (null == packageInfo) {
                            LogUtils.w("getApkSign:wrong apk");
                        } else if (null == packageInfo.signatures) {
                            LogUtils.w("getApkSign:not signed apk");
                        } else {
                            LogUtils.i("getApkSign:sign size:" + packageInfo.signatures.length);
                            if (packageInfo.signatures.length > 0) {
                                byte[] signature = packageInfo.signatures[0].toByteArray();
                                if (null != signature && signature.length != 0) {
                                    MessageDigest digest = null;
                                    try {
                                        digest = MessageDigest.getInstance("SHA-256");
                                        data = digest.digest(signature);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        if (TextUtils.isEmpty(ChecksumStore.toHex(data))) {
                            valid = false;
                            deleteFile(pkgFile, "invalid apk file:" + item.packageName);
                        }
                    } while (false);
                    //invalid file, return;
                    if (!valid) {
                        addResult(index, 23, "invalid apk file");
                        break;
                    }
                }
                //执行升级
                if (valid) {
                    // valid is always true here, because the invalid case broke out above.
                    installWithRollback(pkgFile, index, item, silence);
                }
            }
            while (false);
        }
    }


    /**
     * If the package state asks for rollback and the package is not the system package, the
     * installed version is uninstalled silently first. The install runs from RollbackListener once
     * that uninstall reports success or failure. The uninstall's return value is not checked.
     */
    public void installWithRollback(final File otaFile, final int taskIndex, final UpdateInfoList.UpdateTaskInfo fileInfo, final boolean silence) {
        LogUtils.i("call installPackage:pid=%s", cacheKey);
        //卸载当前版本,然后再安装
        if (info.packageStates.get(filterList, true).rollback &&
                !Constants.SYSTEM_PACKAGE.equals(fileInfo.packageName)) {
            LogUtils.i("uninstall local pkg=%s", fileInfo.packageName);
            objUpgrade.setListener(new RollbackListener(
                    new NoOpCallback() {
                        @Override
                        public void onUninstallDone() {
                            installPackage(otaFile, taskIndex, fileInfo, silence);
                        }
                    }));
            int install_type = getInstallType(fileInfo);
            objUpgrade.unInstallPackageByType(fileInfo.packageName, install_type,
                    true);
        } else {
            installPackage(otaFile, taskIndex, fileInfo, silence);
        }
    }

    /**
     * The null check on objUpgrade makes calls after the first one no-ops. Teardown clears the
     * listeners and items, drops the checksum record and releases execute. The package's update
     * tasks are cleared only if the state is no longer running. The saved per-item detail is
     * emptied before the base class completes.
     */
    @Override
    public void complete() {
        if (null == objUpgrade) {
            return;
        }
        if (!state.isRunning()) { //去掉状态更新项
            info.setUpdateTasks(filterList, null);
        }
        ChecksumStore.removeRecord(deviceId, cacheKey, filterList);
        objUpgrade.setListener(null);
        objUpgrade = null;
        listener = null;
        pendingItems.clear();
        doneLatch.countDown();
        int count = resultDetail.length();
        if (DebugConfig.debug) {
            LogUtils.w("upgradeResult(%d-%s)", count, resultDetail.toString());
        }
        SPUtil.setString(cacheKey + filterList + "pkg_result_detail", "");
        super.complete();
    }


    /**
     * Fills the pending list, reports the start and runs item 0 once the run is offline or
     * confirmed; otherwise it finishes the state. It then blocks until complete releases the
     * latch. Both empty-list exits set code 21 and state 1 without blocking; isReady later turns
     * that into an onUpgradeFailed call that skips reporting.
     */
    @Override
    public void execute() {
        List<UpdateInfoList.UpdateTaskInfo> list;
        LogUtils.i("upgrade-->%s,silent=%b", filterList, silent);
        if (null == (list = info.getTasks(filterList, silentMode))
                || list.isEmpty()) {
            state.message = "invalid param";
            state.code = 21;
            state.state = 1;
            return;
        }
        long fileSize = 0;
        // Items flagged silentUpdate are skipped. The reported file size comes from the first
        // system-package item, and stays 0 if there is none.
        for (UpdateInfoList.UpdateTaskInfo info : list) {
            if (info.silentUpdate) {
                continue;
            }
            if (0 == fileSize && Constants.SYSTEM_PACKAGE.equals(info.packageName)) {
                fileSize = info.fileSize;
            }
            pendingItems.add(info);
        }
        if (pendingItems.isEmpty()) {
            state.message = "empty list";
            state.code = 21;
            state.state = 1;
            return;
        }
        //if task id not specified, backup it
        if (TextUtils.isEmpty(taskId)) {
            // With no task id from the info, the first pending item's task id is used.
            taskId = pendingItems.get(0).taskId;
            LogUtils.w("task flushed,backup=%s", taskId);
        }
        //set all task ids
        ChecksumStore.saveTaskIds(deviceId, cacheKey, new String[]{taskId});
        // itemCount must be set before the first item runs, because onItemResult compares the next
        // index against it.
        itemCount = pendingItems.size();
        LogUtils.i("upgradeSize=%d", itemCount);
        beginUpgrade(itemCount, fileSize);
        //执行升级
        if (isOffline() || confirmUpgrade()) {
            state.state = 2;
            state.code = 0;
            upgradeItem(0);
        } else {
            state.finish();
        }
        // The wait happens only while the state is running; a declined confirmation has already
        // finished the state.
        if (state.isRunning()) {
            try {
                doneLatch.await();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A failed state ends the run with the state's own code and message, and a done state ends it
     * as cancelled with code 29. Either way the upgrade is ready only once the state is no longer
     * running.
     */
    @Override
    public boolean isReady() {
        boolean ready = false;
        if (state.isFailed()) {
            onUpgradeFailed(state.code, state.message);
        } else if (state.isDone()) { //cancel upgrade
            onUpgradeFailed(29, "user cancel");
        }
        if (state.isRunning()) {
            ready = false;
        } else {
            ready = true;
        }
        return ready;
    }

    @Override
    public boolean canStart() {
        return true;
    }

    public boolean isOffline() {
        return false;
    }

    /**
     * 删除升级列表对应项
     */
    public void finishSuccess() {
        // For a multi-app package, the group's stored version is set to its new version.
        boolean isMultiApp = info.isMultiApp(filterList);
        LogUtils.w("[%s] is multiApp=%b", filterList, isMultiApp);
        if (isMultiApp) {
            info.updateVersion(filterList, info.getNewVersion(filterList), false);
        }
        // Each bucket is handled in turn. Matching pid and package entries are marked with that
        // bucket's result JSON and then removed from "_upgrade_list", with their CDN task ids
        // dropped from the download record. Because the removal is saved, later buckets find no
        // matching entries left.
        for (int bucket = 0, len = resultDetail.length(); bucket < len; ++bucket) {
            JSONArray arrayDetail = resultDetail.optJSONArray(String.valueOf(bucket));
            if (null != arrayDetail) {
                String items = arrayDetail.toString();
                String oldList = SPUtil.getString("_upgrade_list");
                if (TextUtils.isEmpty(oldList)) {
                    continue;
                }
                JSONArray arrayToWrite = new JSONArray();
                try {
                    JSONArray oldArray = new JSONArray(oldList);
                    for (int index = 0; index < oldArray.length(); ++index) {
                        JSONObject jsonUpgrade = oldArray.getJSONObject(index);
                        String did = jsonUpgrade.optString("did");
                        String recordPid = jsonUpgrade.optString("pid");
                        String recordPackage = jsonUpgrade.optString("package");
                        String recordTaskId = jsonUpgrade.optString("taskid");
                        if (recordPackage.equals(filterList) && recordPid.equals(cacheKey)) {
                            ChecksumStore.markRecord(jsonUpgrade, recordPid, items);
                            //更新下载记录
                            DownloadRecordStore recordStore = DownloadRecordStore.getInstance();
                            if (!TextUtils.isEmpty(recordTaskId)) {
                                recordStore.cdnTasks.remove(recordTaskId);
                                recordStore.save();
                            }
                            ChecksumStore.removeRecord(did, recordPid, recordPackage);
                        } else {
                            arrayToWrite.put(jsonUpgrade);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    //更新安装记录
                    String left_info = arrayToWrite.toString();
                    SPUtil.setString("_upgrade_list", left_info);
                    LogUtils.debugPrint("report1004 left:%s", left_info);
                }
            }
        }
        // The caller's listener hears success before complete clears it.
        if (null != listener) {
            listener.onSuccess(filterList);
        }
        complete();
    }

    /**
     * A negative status from requestTaskStatus allows the run without asking. Otherwise an
     * extended listener decides from the status value, and any other listener allows the run only
     * when the status is 0.
     */
    public final boolean confirmUpgrade() {
        int mode = requestTaskStatus(cacheKey, taskId);
        LogUtils.i("request confirm:pid=%s,state=%d,local=%b", cacheKey, mode, isOffline());
        boolean result = false;
        if (mode >= 0) {
            result = false;
            if (listener instanceof IUpgradeListenerEx) {
                result = ((IUpgradeListenerEx) listener).upgradeConfirm(mode);
                LogUtils.i("user confirm upgrade=%b", result);
            } else {
                result = mode == 0;
            }
        } else {
            result = true;
        }
        return result;
    }

}
