/*
 * Downloads an update's files one after another, tracks combined progress across them, verifies
 * each file by hash and reports the outcome. execute picks the pending tasks and calls
 * startTask(0). On a verified finish, each file's TaskCallback adds its size to doneBytes and
 * starts the next index. After the last file it saves the download record, sends the reports and
 * completes. Per-file results collect in reasonDetails through recordResult, and report sends
 * them. interrupt sets a flag that the next startTask checks, and complete detaches listeners from
 * tracked requests and clears the per-package maps.
 */
package app.download;

import android.text.TextUtils;

import ota.agent.OtaInfoCache;
import app.record.DownloadRecordStore;
import app.record.DownloadTaskReporter;
import app.record.TaskReporter;
import app.update.info.UpdateInfoList.UpdateTaskInfo;
import app.util.HashProgressListener;
import app.util.ReportClient;
import com.baidu.commonlib.interfaces.IDownloadListener;
import com.baidu.commonlib.interfaces.IDownloadListenerEx;
import com.baidu.loglib.LogUtils;
import com.baidu.otasdk.ota.Constants;
import com.baidu.otaplugin.commands.OtaCommand;
import com.baidu.otaplugin.infos.OtaInfo;
import common.util.ChecksumStore;
import app.download.core.DownloadRequest;
import app.download.core.Downloader;
import downloader.core.task.DownloadTask;
import downloader.core.task.DownloadTaskImpl;
import app.download.model.DownloadJob;
import app.download.model.DownloadListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadCommand extends OtaCommand {

    /**
     * Applied to a request only when above zero.
     */
    public final int speedLimit;
    /**
     * Read from option 1 with default 500. It is used both as the request's progress interval and
     * as the minimum gap in ms between hash-progress updates.
     */
    public final int progressInterval;
    public final String taskId;
    /**
     * Set to pendingTasks.size() in execute. The callback whose index + 1 equals this value is
     * treated as the last file.
     */
    public int taskCount = 1;
    /**
     * Counts recordResult calls. Every ten calls open a new bucket in reasonDetails, and each
     * bucket is sent as its own report.
     */
    public int reportSeq = 0;
    public long startTime = 0;
    public long totalBytes = 0;        // 所有文件总大小
    /**
     * Sum of the sizes of files already verified; notifyProgress adds the current file's byte
     * count to it.
     */
    public long doneBytes = 0;
    /**
     * Keyed by bucket number as a string ("0", "1", ...), each key holding a JSONArray of per-file
     * result objects.
     */
    public final JSONObject reasonDetails = new JSONObject();
    /**
     * Keyed by filterList, so it holds only the entry of the file started most recently.
     */
    public final Map<String, TaskReporter> reporters = new HashMap<>();
    public final Map<String, DownloadJob> downloadTasks = new HashMap<>();
    /**
     * Indexed by TaskCallback.index; the list order is the download order.
     */
    public final List<UpdateTaskInfo> pendingTasks = new ArrayList<>();
    /**
     * Not final: canStart may move a newer command's listener onto an existing command.
     */
    public IDownloadListener listener;

    /**
     * @param pid   产品id
     * @param limit 下载限速
     * @param listener 回调
     */
    public DownloadCommand(final String pid, final String packageName, final int limit, final boolean silent, final IDownloadListener listener) {
        super(pid, packageName, silent);
        speedLimit = limit;
        this.listener = listener;
        taskId = info.getTaskId(packageName);
        // A non-numeric option value makes the constructor throw NumberFormatException.
        progressInterval = Integer.parseInt(OtaInfoCache.getInstance().getOpt(1, "500"));

    }

    @Override
    public CmdType getCmdType() {
        return CmdType.Download;
    }

    /**
     * Code 11 is only logged; every other code goes through report as a new-file failure. In both
     * cases the listener gets onFailed and the command completes.
     */
    public final void fail(final int code, final String message) {
        if (code != 11) {
            report(false, true, code, message);
        } else {
            LogUtils.w("pid=%s-Download param error=%s", cacheKey, message);
        }
        if (listener != null) {
            listener.onFailed(filterList, code, message);
        }
        complete();
    }

    /**
     * Appends one result object to bucket seq / 10. Calls 0–9 go to "0" and call 10 starts "1". If
     * building the JSON throws, the trace is printed and the entry is dropped.
     */
    public final void recordResult(final UpdateTaskInfo updTask, final int code, final String message) {
        int seq = reportSeq++;
        int newSeq = seq / 10;

        try {
            JSONArray arrayNode = reasonDetails.optJSONArray(String.valueOf(newSeq));
            if (arrayNode == null) {
                arrayNode = new JSONArray();
            }

            JSONObject rootNode = new JSONObject();
            rootNode.put("pkg_name", updTask.packageName);
            rootNode.put("pkg_new_ver", updTask.version);
            // The old version is read from info at recording time, not taken from the task.
            rootNode.put("pkg_old_ver", info.getCurrentVersion(updTask.packageName));
            rootNode.put("pkg_reason", message);
            rootNode.put("pkg_reason_code", code);
            arrayNode.put(rootNode);

            reasonDetails.put(String.valueOf(newSeq), arrayNode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one report per bucket of reasonDetails, each with the shared fields plus that bucket's
     * detail array. For example, 23 recorded results fill buckets 0..2 and cause three sends,
     * while no recorded results send nothing. When newFile is false, nothing is reported.
     */
    public final void report(final boolean success, final boolean newFile, final int code, final String message) {
        if (!newFile) {
            LogUtils.d("pid=%s-Download existedFile, don't report[%s]", cacheKey, taskId);
            return;
        }

        long cost = System.currentTimeMillis() - startTime;

        if (success) {
            LogUtils.i("pid=%s-Download success:taskId=%s,cost=%ds", cacheKey, taskId, cost / 1000);
        } else {
            LogUtils.w("pid=%s-Download error:taskId=%s,err=%d,string=%s", cacheKey, taskId, code, message);
        }

        int totalCount = reasonDetails.length();
        // The loop expects keys "0" to "n-1", which holds because recordResult fills buckets
        // consecutively.
        for (int newSeq = 0; newSeq < totalCount; ++newSeq) {
            ReportClient.ReportParams params = new ReportClient.ReportParams(1002, cacheKey);
            params.put("taskid", taskId);
            params.put("newver", info.getNewVersion(filterList));
            params.put("result", success ? "0" : "1");
            params.put("package", filterList);
            params.put("curver", info.getCurrentVersion(filterList));
            params.put("sessionid", info.getSessionId(filterList));
            if (info.packageStates.get(filterList, true).fromCache) {
                params.put("from_cache", "1");
            }
            JSONArray arrayNode = reasonDetails.optJSONArray(String.valueOf(newSeq));
            if (arrayNode != null) {
                params.put("pkg_result_detail", arrayNode.toString());
            }
            // Both the reporter and the job looked up here belong to the file started last for
            // this package.
            TaskReporter reporter = reporters.get(filterList);
            if (reporter != null) {
                reporter.fill(params);
            }
            DownloadJob task = downloadTasks.get(filterList);
            if (task != null) {
                params.put("file_bytes", String.valueOf(task.getSize()));
            }
            if (cost > 0) {
                params.put("time", String.valueOf(cost));
            }
            if (!TextUtils.isEmpty(message)) {
                // The code is padded to three digits, so code 17 with "sha is not equal" gives
                // "[017]sha is not equal".
                params.put("reason", String.format(Locale.ROOT, "[%03d]%s", code, message));
            }

            ReportClient.send(params);
        }
    }

    /* 下载任务回调 */
    public static class TaskCallback implements DownloadListener {
        public final UpdateTaskInfo task;
        public final String filePath;
        public final long fileSize;
        public final int index;
        public final int progressIntervalMs;
        /**
         * Sticky: once any onSpeed call reports ready it stays true, and it changes how onProgress
         * scales bytes.
         */
        public boolean prepared = false;
        public volatile DownloadCommand command;

        public TaskCallback(final DownloadCommand command, final int index, final UpdateTaskInfo task, final String filePath, final int intervalMs) {
            this.command = command;
            this.task = task;
            this.index = index;
            this.filePath = filePath;
            progressIntervalMs = intervalMs;
            fileSize = task.fileSize;
        }

        @Override
        public void onStart() {
            LogUtils.i("[%d][%s] pending", index, task.packageName);
            if (command != null) {
                DownloadCommand owner = command;
                if (index == 0 && owner.listener != null) {
                    owner.listener.onPending(owner.filterList);
                }
            }
        }

        @Override
        public void onSpeed(boolean readyState, float progress) {
            if (command == null) {
                LogUtils.e("onPrepare:context is null");
                return;
            }

            prepared |= readyState;

            if (prepared && progress > 0.0f) {
                // Preparation maps onto the first 5% of the file: with fileSize 1000 and progress
                // 40, 1000*0.05*40/100 = 20 bytes.
                long progressBytes = (long) (fileSize * 0.05 * progress / 100.0f);
                notifyProgress(command, progressBytes);
            } else {
                // Reached when not yet prepared or when progress is zero; index 0 then forwards a
                // prepare notice instead of progress.
                LogUtils.i("[%d][%s] prepare", index, task.packageName);
                DownloadCommand owner = command;
                if (index == 0 && owner.listener != null) {
                    owner.listener.onPrepare(owner.filterList);
                }
            }
        }

        @Override
        public void onProgress(long bytes, long fileSize) {
            if (command == null) {
                LogUtils.e("onProgress:context is null");
                return;
            }

            // 下载数据只占部分进度，其余留给准备与校验阶段
            double progress = bytes * (double) (prepared ? 0.85f : 0.95f);
            // Prepared gives 5% plus 85% of bytes: for fileSize 1000 and bytes 1000 that is 50 +
            // 850 = 900. Unprepared gives 95% of bytes, here 950. The final 5% is filled by
            // hashing in onFinish.
            if (prepared) {
                // this.fileSize is the task's size; the parameter with the same name is not used.
                progress += 0.05 * this.fileSize;
            }

            notifyProgress(command, (long) progress);
        }

        @Override
        public void onFinish(long bytes, long originalSize, String checksum) {
            if (command == null) {
                LogUtils.e("onFinished:context is null");
                return;
            }

            LogUtils.i("[%d][%s] check sha,sha256=%d", index, task.packageName, checksum.length());
            File file = new File(filePath);
            String message = "";
            String fileSum = "";
            // An empty checksum means SHA-1 against task.sha1; otherwise SHA-256 against the given
            // value, matching checksumType below.
            String remoteSum = checksum.isEmpty() ? task.sha1 : checksum;

            try {
                HashProgressListener listener = new HashProgressListener() {
                    private long lastTime = 0;

                    @Override
                    public void onProgress(final double prog) {
                        // Throttled to one update per progressIntervalMs, and skipped entirely
                        // when bytes is 0.
                        if (bytes > 0 && System.currentTimeMillis() - lastTime >= progressIntervalMs) {
                            lastTime = System.currentTimeMillis();
                            // Hash progress fills the last 5%: prog 50 on a 1000-byte file gives
                            // (95 + 2.5)/100*1000 = 975.
                            long progressBytes = (long) ((95.0 + prog / 20.0) / 100.0 * fileSize);
                            notifyProgress(command, progressBytes);
                        }
                    }
                };

                String checksumType = checksum.isEmpty() ? "SHA-1" : "SHA-256";
                fileSum = ChecksumStore.hashFile(file, checksumType, listener);
            } catch (final Exception e) {
                // After a hashing exception fileSum stays empty, so the comparison below fails and
                // this text becomes the failure reason.
                message = e.toString();
            }

            LogUtils.i("[%d][%s] finished", index, task.packageName);
            if (remoteSum.compareToIgnoreCase(fileSum) == 0) {
                DownloadCommand owner = command;
                // A zero byte count counts as a file already present; for the last file this makes
                // report send nothing.
                boolean newFile = bytes != 0;
                UpdateTaskInfo updTask = owner.pendingTasks.get(index);
                owner.recordResult(updTask, 0, "");

                if (!TextUtils.isEmpty(checksum)) {
                    // 按包保存每个文件的 sha256
                    try {
                        String stored = ChecksumStore.read(owner.deviceId, owner.cacheKey, "SHA-256");
                        JSONArray arrayNode = TextUtils.isEmpty(stored) ? new JSONArray() : new JSONArray(stored);
                        boolean found = false;
                        for (int i = 0; i < arrayNode.length(); i++) {
                            JSONObject packNode = arrayNode.optJSONObject(i);
                            if (packNode == null || !packNode.optString("package").equals(owner.filterList)) {
                                continue;
                            }
                            JSONObject fileNode = packNode.optJSONObject(updTask.packageName);
                            if (fileNode == null) {
                                fileNode = new JSONObject();
                                packNode.put(updTask.packageName, fileNode);
                            }
                            fileNode.put("sha256", checksum);
                            found = true;
                            break;
                        }
                        if (!found) {
                            JSONObject packNode = new JSONObject();
                            packNode.put("package", owner.filterList);
                            JSONObject fileNode = new JSONObject();
                            fileNode.put("sha256", checksum);
                            packNode.put(updTask.packageName, fileNode);
                            arrayNode.put(packNode);
                        }
                        String content = arrayNode.toString();
                        ChecksumStore.write(owner.deviceId, owner.cacheKey, "SHA-256", content);
                        LogUtils.debugPrint("storeSha256[%s,%s]=%s", owner.cacheKey, owner.filterList, content);
                    } catch (Exception e) {
                        LogUtils.e(e);
                    }
                }

                // Added before the next file starts, so that file's progress continues from the
                // verified total.
                owner.doneBytes += fileSize;

                int next = index + 1;
                if (next == owner.taskCount) {
                    // 全部文件下载完成，保存下载任务记录
                    OtaInfo info = owner.info;
                    String pack = owner.filterList;
                    try {
                        // Download records are kept per product in one array, and an entry with
                        // the same package is replaced rather than duplicated.
                        String stored = ChecksumStore.read(info.deviceId, info.productId, "TASK_DOWN");
                        JSONArray taskArray = TextUtils.isEmpty(stored) ? new JSONArray() : new JSONArray(stored);
                        JSONObject taskNode = new JSONObject();
                        info.fillDownloadTask(pack, taskNode);
                        boolean replaced = false;
                        for (int i = 0; i < taskArray.length(); i++) {
                            if (taskArray.getJSONObject(i).optString("package").equals(pack)) {
                                taskArray.put(i, taskNode);
                                replaced = true;
                                break;
                            }
                        }
                        if (!replaced) {
                            taskArray.put(taskNode);
                        }
                        String content = taskArray.toString();
                        ChecksumStore.write(info.deviceId, info.productId, "TASK_DOWN", content);
                        LogUtils.debugPrint("storeDownloadTask[%s]=%s", info.productId, content);
                    } catch (Exception e) {
                        LogUtils.e(e);
                    }

                    owner.report(true, newFile, 0, "");

                    if (owner.listener != null) {
                        owner.listener.onFinished(owner.filterList);
                    }

                    owner.complete();
                } else {
                    // Files download strictly in sequence: the next one is queued only after this
                    // one verifies.
                    owner.startTask(next);
                }
            } else {
                // On a mismatch the file is deleted, and the whole command fails with code 17,
                // which also removes its stored checksum record.
                boolean isDel = ChecksumStore.deleteFile(file);
                LogUtils.w("sha=%s,remoteSha=%s,del=%b", fileSum, remoteSum, isDel);

                failTask(command, task, 17, !TextUtils.isEmpty(fileSum) ? "sha is not equal" : message);
            }

            // Detaches from the command so later events for this download have no effect.
            command = null;
        }

        @Override
        public void onPause() {
            // Only the first file's callback sends the 1006 report; no command state changes here.
            if (command == null) {
                LogUtils.e("onStart:context is null");
                return;
            }

            DownloadCommand owner = command;
            if (index == 0) {
                ReportClient.ReportParams params = new ReportClient.ReportParams(1006, owner.cacheKey);
                params.put("taskid", owner.taskId);
                params.put("newver", owner.info.getNewVersion(owner.filterList));
                params.put("package", owner.filterList);
                params.put("curver", owner.info.getCurrentVersion(owner.filterList));
                params.put("sessionid", owner.info.getSessionId(owner.filterList));
                if (owner.info.packageStates.get(owner.filterList, true).fromCache) {
                    params.put("from_cache", "1");
                }

                ReportClient.send(params);
            }
        }

        @Override
        public void onResume() {
            LogUtils.i("[%d][%s] paused", index, task.packageName);
            if (command != null) {
                DownloadCommand owner = command;
                // Cleans up the command without marking it interrupted. It leaves the queue before
                // the listener hears the pause, so a download started then is not filtered out.
                owner.complete();
                if (owner.listener != null) {
                    owner.listener.onPaused(owner.filterList);
                }
            }
            command = null;
        }

        @Override
        public void onError(final int errCode, final String message, final long bytes, final long fileSz) {
            LogUtils.w("[%d][%s][%d][%s] failed", index, task.packageName, errCode, message);

            if (command != null) {
                failTask(command, task, errCode, message);
            }

            command = null;
        }
    }

    // 以包为单位，开始下载任务
    public final void startTask(final int index) {
        if (interrupted) {
            complete();
            if (listener != null) {
                listener.onPaused(filterList);
            }
            return;
        }

        final UpdateTaskInfo task = pendingTasks.get(index);
        final String filePath = ChecksumStore.getFilePath(cacheKey, task.packageName);

        // Resumable downloading is on unless option 9 equals "1".
        boolean breakpoint = "1".compareTo(OtaInfoCache.getInstance().getOpt(9, "0")) != 0;

        final String url = task.url;
        DownloadRequest request = new DownloadRequest(url, breakpoint, filePath);
        request.sdkVersion = "3.2.9.161";
        if (task.forceUpdate) {
            // Only forced updates carry the shared resume offset.
            request.resumeOffset = info.resumeOffset;
        }
        final DownloadListener listener = new TaskCallback(this, index, task, filePath, progressInterval);
        request.listener = listener;

        if (speedLimit > 0) {
            request.speedLimit = speedLimit;
        }

        try {
            // An unparsable option throws out of this block, leaving that setting and every later
            // one unset.
            request.progressInterval = progressInterval;

            String timeout = OtaInfoCache.getInstance().getOpt(2, "4000");
            if (timeout.length() > 0) {
                request.connectTimeout = Integer.parseInt(timeout);
            }

            timeout = OtaInfoCache.getInstance().getOpt(3, "8000");
            if (timeout.length() > 0) {
                request.readTimeout = Integer.parseInt(timeout);
            }

            String strReq = OtaInfoCache.getInstance().getOpt(4, "3");
            if (strReq.length() > 0) {
                request.retryCount = Integer.parseInt(strReq);
            }

            if (task.fileSize > 0) {
                request.expectedSize = task.fileSize;
            }

            String bandwidthLimit = OtaInfoCache.getInstance().getOpt(19, "0");
            // The bandwidth limit is skipped for the system and factory packages and for values
            // that are not all digits.
            boolean canBandwidth = !Constants.SYSTEM_PACKAGE.equals(task.packageName) && !Constants.FACTORY_PACKAGE.equals(task.packageName);

            if (canBandwidth && TextUtils.isDigitsOnly(bandwidthLimit)) {
                request.bandwidthLimit = Long.parseLong(bandwidthLimit);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }

        LogUtils.i("begin download:%s,taskid=%s", task.packageName, task.taskId);

        DownloadTaskReporter reporter = new DownloadTaskReporter(cacheKey, task.taskId);
        DownloadRecordStore recordStore = DownloadRecordStore.getInstance();
        // The reporter key is saved in the record store before the download is queued.
        recordStore.cdnTasks.add(reporter.key);
        recordStore.save();
        // Callbacks now pass through the reporter's proxy, which wraps the TaskCallback.
        request.listener = reporter.new ListenerProxy(listener);

        String downloaderKey = reporter.downloaderKey;
        LogUtils.d("download-%s", request.url);
        Downloader downloader = Downloader.get(downloaderKey);
        String downloadId;
        // Creation, enqueue and id lookup run under the downloader's lock, which every command
        // using the same key shares.
        synchronized (downloader) {
            DownloadTask downloadTask = downloader.createTask(request);
            downloader.enqueue(downloadTask);
            downloadId = ((DownloadTaskImpl) downloadTask).getId();
        }
        reporter.downloadId = downloadId;
        LogUtils.d("downloadId=%s", downloadId);

        // Kept under the package, the key report looks them up by: each file replaces the one
        // before it, which has finished.
        reporters.put(filterList, reporter);
        downloadTasks.put(filterList, request);
    }

    @Override
    public void execute() {
        LogUtils.d("download-->%s,silent=%b", filterList, silent);
        List<UpdateTaskInfo> tasks = info.getTasks(filterList, true);
        if (tasks == null || tasks.isEmpty()) {
            state.message = "invalid param";
            state.code = 11;
            state.state = 1;
            return;
        }

        if (interrupted) {
            state.message = "canceled";
            state.code = 11;
            state.state = 1;
            return;
        }

        boolean isRollback = info.packageStates.get(filterList, true).rollback;
        LogUtils.i("download-->%s,rollback=%b", filterList, isRollback);

        int unavailable = 0;
        for (UpdateTaskInfo task : tasks) {
            if (task.silentUpdate) {
                continue;
            }

            if (task.updateType == 2) {
                ++unavailable;
            } else if (task.updateType == 0 || task.updateType == 1) {
                pendingTasks.add(task);
            } else {
                state.message = "invalid updType";
                state.code = 11;
                state.state = 1;
            }
        }

        info.setUpdateTasks(filterList, tasks);

        startTime = System.currentTimeMillis();
        // Set before startTask runs, because each callback compares against it to find the last
        // file.
        taskCount = pendingTasks.size();
        if (taskCount > 0) {
            for (UpdateTaskInfo task : pendingTasks) {
                totalBytes += task.fileSize;
            }

            state.state = 2;
            state.code = 0;
            LogUtils.d("fileTotalBytes=%d", totalBytes);
            startTask(0);
        } else if (unavailable == 0) {
            state.message = "version is not available";
            state.code = 11;
            state.state = 1;
        }
    }

    // 中止异步下载任务
    @Override
    public void interrupt() {
        // Only sets the flag and cancels each registered reporter; the download stops at the next
        // startTask.
        interrupted = true;
        for (Map.Entry<String, TaskReporter> entry : reporters.entrySet()) {
            entry.getValue().cancel();
        }
    }

    /* 回收阻塞对象 */
    @Override
    public void complete() {
        // Removes the listener of each tracked request, then clears both maps before the base
        // cleanup.
        for (Map.Entry<String, DownloadJob> entry : downloadTasks.entrySet()) {
            entry.getValue().setListener(null);
        }

        downloadTasks.clear();
        reporters.clear();
        super.complete();
    }

    /* 根据标志判断当前命令是否已完成 */
    @Override
    public boolean isReady() {
        // Turns the state from execute into callbacks. A failed state goes through fail. An idle
        // state is treated as an immediate success with prepare, report and finished notices, then
        // completion. Returns whether the state is done.
        if (state.isFailed()) {
            fail(state.code, state.message);
        } else if (state.isIdle()) {
            if (listener != null) {
                listener.onPrepare(filterList);
            }

            report(true, true, 0, "");

            if (listener != null) {
                listener.onFinished(filterList);
            }

            complete();
        }

        return state.isDone();
    }

    /* 静默升级要让路 */
    @Override
    public boolean conflictsWith(final OtaCommand other) {
        // Other download commands are not a conflict here; canStart handles them instead.
        return other.getCmdType() == CmdType.Silence;
    }

    @Override
    public boolean canStart() {
        // When findNext(0) returns an earlier download command, this one never runs and its state
        // is finished. Its listener moves to the existing command if that command's listener is
        // the extended type or null, which also makes that command non-silent. Otherwise the
        // existing listener is kept.
        DownloadCommand existingCmd = (DownloadCommand) findNext(0);
        if (existingCmd != null) {
            IDownloadListener l = existingCmd.listener;
            if (l instanceof IDownloadListenerEx) {
                ((IDownloadListenerEx) l).onReplaced(filterList);
                existingCmd.listener = listener;
                existingCmd.silent = false;
                LogUtils.d("download listener replaced");
            } else if (l == null) {
                existingCmd.listener = listener;
                existingCmd.silent = false;
                LogUtils.d("download listener replaced");
            }

            LogUtils.w("download filtered");
            state.finish();
            return false;
        }

        return true;
    }

    public static void notifyProgress(final DownloadCommand command, final long size) {
        // Overall progress across files is doneBytes plus the current file's offset out of
        // totalBytes. For example, 3000 done, 500 into the current file and 8000 total give
        // 3500/8000 = 43.75%. The percentage is only logged; the listener gets raw byte counts.
        long overallBytes = command.doneBytes + size;
        float progress = overallBytes * 1.0f / command.totalBytes * 100.0f;
        LogUtils.i("[%s] progress=%f", command.filterList, progress);

        if (command.listener != null) {
            command.listener.onProgress(command.filterList, overallBytes, command.totalBytes);
        }
    }

    public static void failTask(final DownloadCommand command, final UpdateTaskInfo updTask, final int code, final String message) {
        // Recording comes first because fail reports reasonDetails, which must already hold this
        // result. The package's update tasks and stored checksum record are cleared before the
        // command fails.
        command.recordResult(updTask, code, message);
        command.info.setUpdateTasks(command.filterList, null);
        ChecksumStore.removeRecord(command.deviceId, command.cacheKey, command.filterList);
        command.fail(code, message);
    }
}
