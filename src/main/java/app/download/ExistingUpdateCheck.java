/*
 * Runs an update check whose result for one package is confirmed against files already on the
 * device before it reaches the caller. The command itself is a plain check with force off. The
 * work happens in the wrapped listener, which narrows the response to that package and, when
 * checkLocal is set, verifies the saved files by checksum on the task scheduler. If the check
 * fails and checkLocal is set, the listener falls back to the task list saved earlier and, after
 * several gates, runs the same verification. Results arrive either as onFail or as onSuccess with
 * a flag for the local-file outcome.
 */
package app.download;

import android.text.TextUtils;

import common.util.ChecksumStore;
import app.update.info.UpdateInfoList;
import ota.agent.OtaInfoCache;
import ota.agent.TaskScheduler;

import com.baidu.commonlib.interfaces.ICheckUpdateListener;
import com.baidu.commonlib.interfaces.ICheckUpdateListenerEx;
import com.baidu.loglib.LogUtils;
import com.baidu.otaplugin.commands.OtaCommand;
import com.baidu.otaplugin.infos.OtaInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class ExistingUpdateCheck extends CheckUpdateCommand {
    public ExistingUpdateCheck(String pid, String packageName, boolean checkLocal, boolean auto,
                               ICheckUpdateListenerEx listener) {
        // Always runs with force false. checkLocal decides whether local files are checked.
        super(pid, packageName, false, auto, new ExistingUpdateListener(pid, packageName, checkLocal, listener));
    }

    /**
     * Adapts the plain check callbacks to the extended listener, adding the package name to each
     * call and, on success, a flag for the local-file result.
     */
    public static class ExistingUpdateListener implements ICheckUpdateListener {
        public final String packageName;
        public final ICheckUpdateListenerEx listener;
        public final OtaInfo otaInfo;
        public final String pid;
        public final boolean checkLocal;
        public final String deviceId;

        public ExistingUpdateListener(String pid, String packageName, boolean checkLocal, ICheckUpdateListenerEx listener) {
            this.pid = pid;
            this.listener = listener;
            this.packageName = packageName;
            this.checkLocal = checkLocal;
            // The key the download records are kept under (the device id), read once at construction.
            this.otaInfo = OtaInfoCache.getInstance().getOtaInfo(pid);
            this.deviceId = otaInfo.deviceId;
        }

        @Override
        public void onFail(int err_no, String msg) {
            LogUtils.d("checkExist:fail");
            if (!checkLocal) {
                this.listener.onFail(packageName, err_no, msg);
                return;
            }

            LogUtils.d("then checkLocal");
            JSONArray localTask = null;
            // Fallback: the task list saved as TASK_DOWN for this device.
            String text = ChecksumStore.read(deviceId, pid, "TASK_DOWN");
            if (! TextUtils.isEmpty(text)) {
                LogUtils.debugPrint("loadDownloadTasks[%s]=%s", pid, text);
                // A malformed saved list is logged and treated like a missing one.
                try {
                    localTask = new JSONArray(text);
                } catch (Exception e) {
                    LogUtils.w(e.toString());
                }
            }

            if(localTask == null) {
                LogUtils.w("checkExist:localTask is null");
                this.listener.onFail(packageName, err_no, msg);
                return;
            }
            // Loads the saved list into the cached OtaInfo before the task id, the response and
            // the task list are read from it.
            this.otaInfo.loadResult(null, localTask, new ArrayList<>());
            String taskId = this.otaInfo.getTaskId(packageName);
            ArrayList<String> packageList = new ArrayList<>();
            packageList.add(packageName);
            String respond = this.otaInfo.getResponse(packageList);
            if (TextUtils.isEmpty(respond)) {
                this.listener.onFail(packageName, err_no, msg);
                return;
            }
            List<UpdateInfoList.UpdateTaskInfo> tasks = otaInfo.getTasks(packageName, true);
            // No saved tasks for this package means nothing to confirm, so the original error is
            // reported.
            if (tasks.isEmpty()) {
                this.listener.onFail(packageName, err_no, msg);
                return;
            }
            // At least one task's file must already exist, e.g. two tasks with only the second
            // file present still pass this gate. The checksum test comes later, in
            // LocalTaskChecker.
            boolean pfExist = false;
            for (UpdateInfoList.UpdateTaskInfo task : tasks) {
                String path = ChecksumStore.getFilePath(pid, task.packageName);
                if(new File(path).exists()) {
                    pfExist = true;
                    break;
                }
            }
            if (! pfExist) {
                LogUtils.d("checkExist:[%s]'s file is not exist", packageName);
                this.listener.onFail(packageName, err_no, msg);
                return;
            }

            // Only task status 0 lets the saved tasks go on to verification. Any other status
            // returns the original error.
            int err = OtaCommand.requestTaskStatus(pid, taskId);
            LogUtils.i("checkExist:taskState=%d", err);
            if (err != 0) {
                this.listener.onFail(packageName, err_no, msg);
                return;
            }
            // Verification runs on the task scheduler with the saved response, so the caller hears
            // the result from that task, not from this call.
            TaskScheduler.getInstance().execute(new LocalTaskChecker(tasks, respond));
        }

        @Override
        public void onSuccess(String respond) {
            LogUtils.d("checkExist:success,then check [%s]'s existing[%b]", packageName, checkLocal);

            ArrayList<String> packageList = new ArrayList<>();
            packageList.add(packageName);
            // The response is rebuilt for this package alone, so the caller gets only its part.
            String ret = this.otaInfo.getResponse(packageList);

            if (TextUtils.isEmpty(ret)) {
                // An empty response for this package becomes failure 3, which can still fall back to
                // the saved tasks.
                this.onFail(3, "no response");
                return;
            }
            // Without checkLocal no files are read, and the local flag is sent as false.
            if( checkLocal == false) {
                listener.onSuccess(packageName, ret, false);
                return;
            }
            List<UpdateInfoList.UpdateTaskInfo> allTasks = otaInfo.getTasks(packageName, true);
            if (allTasks.isEmpty()) {
                this.onFail(3, "no response");
                return;
            }
            TaskScheduler.getInstance().execute(
                    new LocalTaskChecker(allTasks, ret)
            );
            return;
        }

        /**
         * Inner class, so it uses the enclosing listener's otaInfo, pid, deviceId, packageName and
         * listener, and reports through that listener.
         */
        public class LocalTaskChecker implements Runnable {
            public final List<UpdateInfoList.UpdateTaskInfo> tasks;
            public final String response;

            public LocalTaskChecker(List<UpdateInfoList.UpdateTaskInfo>allTasks, String response) {
                tasks = allTasks;
                this.response = response;
            }

            /**
             * Returns true only when an expected checksum is known, the computed checksum matches
             * it ignoring case, and the file exists. A plain task expects the SHA-1 of the entry
             * in the package's stored info whose package name matches. A forceUpdate task instead
             * expects the SHA-256 value from ChecksumStore. With no expected value the file is not
             * read and the task fails, e.g. a plain task with no matching entry.
             */
            protected boolean check(UpdateInfoList.UpdateTaskInfo task) {
                String actual = "";
                String algorithm = "";
                String expected = "";

                for (UpdateInfoList.UpdateTaskInfo item : otaInfo.store.findInfo(packageName, true).updateTasks) {
                    if( item.packageName.compareTo(task.packageName) == 0 ) {
                        expected = item.sha1;
                        break;
                    }
                }
                algorithm = task.forceUpdate ? "SHA-256" : "SHA-1";
                if (task.forceUpdate) {
                    expected = ChecksumStore.getExpectedChecksum(deviceId, pid, packageName, task.packageName);
                }
                boolean check = ! TextUtils.isEmpty(expected);
                String path = "";
                if(check) {
                    path = ChecksumStore.getFilePath(pid, task.packageName);
                    LogUtils.d("checkExist: begin check[%s]'s %s", path, algorithm);
                    actual = ChecksumStore.computeChecksum(new File(path), algorithm, null);
                    // Case is ignored, so an expected "AB12" and a computed "ab12" count as equal.
                    check = actual.compareToIgnoreCase(expected) == 0;
                    check = check && new File(path).exists();
                    LogUtils.d("check %s: local=%s,rem=%s", algorithm, actual, expected);
                }
                return check;
            }

            @Override
            public void run() {
                // Tasks with updateType 2 are not verified, and the first failing task ends the
                // loop. The package passes when all tasks were skipped or every checked task
                // passed, so an empty list passes too. For example, types 2, 1, 1 where the first
                // type-1 task fails give false.
                int skipped = 0;
                boolean check = true;
                for (UpdateInfoList.UpdateTaskInfo task : tasks) {
                    if( task.updateType == 2 ) {
                        skipped++;
                        continue;
                    }
                    if (!check(task)) {
                        check = false;
                        break;
                    }
                }
                check = skipped == tasks.size() || check;
                if (check) {
                    // Only a passing check records this package's task list in the task map.
                    otaInfo.store.taskMap.put(packageName, otaInfo.getTasks(packageName, true));
                }
                LogUtils.i("checkExist onSuccess[%b]", check);
                // onSuccess is called whether or not the check passed; the flag carries the
                // result.
                listener.onSuccess(packageName, response, check);
            }
        }
    }
}
