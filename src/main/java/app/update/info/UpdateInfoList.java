/*
 * Holds one update offer for a package and the download tasks parsed from a server reply.
 * parseSingle builds one task from a flat JSON object and copies version, taskId, label and
 * packageName from this list's own fields. parseList builds one task per entry of a list array and
 * takes those values from each entry. Both run every task through isCompatible and isAppSupported
 * before adding it, and both return the task count. toJsonArray writes the tasks back out with the
 * keys parseList reads, plus taskid.
 */
package app.update.info;

import android.text.TextUtils;

import common.util.ChecksumStore;
import app.env.AppConstants;
import app.util.VersionParser;

import com.baidu.loglib.LogUtils;
import com.baidu.otasdk.ota.Constants;
import com.baidu.otaplugin.infos.OtaInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateInfoList {

    public final List<UpdateTaskInfo> updateTasks =
            new ArrayList<>();
    public String packageName = "";
    public String appName = "";
    public String taskId = "";
    public String version = "";
    public String sha1 = "";
    public String srcVersion = "";
    public String contentType = "";
    public String iconUrl = "";
    public int updateType = 0;
    public String fileSize = "";
    public String label = "";
    public boolean forceUpdate = false;
    public boolean silentUpdate = false;
    public boolean isDelta = false;
    public boolean autoInstall = false;
    public JSONObject extraInfo = null;
    public JSONObject resultJson = new JSONObject();

    public UpdateInfoList() {
    }

    /**
     * Only tasks flagged force are checked; others return true at once. The two fixed versions are
     * compared part by part over at most three parts, stopping at the first difference. The task
     * is rejected unless the current version is strictly greater. With parts 3,2 against 3,1, the
     * first parts tie and 2 exceeds 1, so cmp becomes 1 and the task is accepted. Equal versions
     * give cmp 0 and are rejected.
     */
    public static boolean isCompatible(String task, boolean force) {
        if (force) {
            VersionParser current = new VersionParser("3.2.9.161");
            VersionParser minimum = new VersionParser("3.1.0");
            // compare at most the first three version parts
            int count = 3;
            if (3 > current.parts.length) {
                count = current.parts.length;
            }
            int cmp = 0;
            for (int index = 0; index < count; index++) {
                long cur = current.parts[index];
                long min = minimum.parts[index];
                if (cur > min) {
                    cmp = 1;
                    break;
                }
                if (cur < min) {
                    cmp = -1;
                    break;
                }
            }
            if (cmp <= 0) {
                LogUtils.w("unCompatible task=%s", task);
                return false;
            }
        }
        return true;
    }

    public int parseSingle(JSONObject json) {
        try {
            UpdateTaskInfo taskinfo = new UpdateTaskInfo();
            taskinfo.version = this.version;
            // silentUpdate takes this list's forceUpdate. The task's own forceUpdate is derived
            // from filetype below.
            taskinfo.silentUpdate = forceUpdate;
            taskinfo.taskId = this.taskId;

            taskinfo.label = this.label;
            taskinfo.iconUrl = json.optString("icon_url");
            // url and sha1 are required. getString throws when either is missing, and the
            // exception is logged with no task added.
            taskinfo.url = json.getString("url");
            taskinfo.sha1 = json.getString("sha1");
            taskinfo.extra = this.contentType;
            taskinfo.contentType = json.optString("content_type",
                    "unknown");
            taskinfo.updateType = json.optInt("udptype", 0);
            taskinfo.fileSize = json.optLong("filesize");
            taskinfo.packageName = this.packageName;
            taskinfo.isSystemApp =
                    Constants.SYSTEM_PACKAGE.equals(taskinfo.packageName);
            taskinfo.srcVersion = json.optString("src_version");
            taskinfo.fileType = json.optInt("filetype", -1);
            // filetype 2 marks a forced task, but an app task with a non-empty src_version is not
            // forced. A forced task then has to pass the version check in isCompatible.
            taskinfo.forceUpdate = (taskinfo.fileType == 2);
            if (taskinfo.forceUpdate &&
                    !TextUtils.isEmpty(taskinfo.srcVersion)) {
                if (OtaInfo.isAppTask(taskinfo)) {
                    taskinfo.forceUpdate = false;
                }
            }
            // A rejected task is dropped without a log line, and the unchanged count is returned.
            if (!isCompatible(taskinfo.taskId, taskinfo.forceUpdate)) {
                return updateTasks.size();
            }
            if (!isAppSupported(taskinfo)) {
                return updateTasks.size();
            }
            updateTasks.add(taskinfo);
        } catch (Exception e) {
            LogUtils.w(e.toString());
        }
        return updateTasks.size();
    }

    /**
     * Adds fileSize over all tasks; an empty list gives 0.
     */
    public long totalFileSize() {
        long total = 0;
        for (UpdateTaskInfo info : updateTasks) {
            total += info.fileSize;
        }
        return total;
    }

    /**
     * Non-app tasks pass. An app task fails only when its package is not installed and its
     * updateType is 2; an installed package or any other type passes.
     */
    public final boolean isAppSupported(UpdateTaskInfo info) {
        if (!OtaInfo.isAppTask(info)) {
            return true;
        }
        if (ChecksumStore.getPackageInfo(AppConstants.context, info.packageName) == null
                && info.updateType == 2) {
            LogUtils.d("checkApp[%s] fail by delete none app", info.packageName);
            return false;
        }
        return true;
    }

    /**
     * A single task reports its own type. Zero or several tasks report 1.
     */
    public int getUpdateType() {
        if (updateTasks.size() == 1) {
            UpdateTaskInfo task = updateTasks.get(0);
            return task.updateType;
        }
        return 1;
    }

    public int parseList(JSONObject json) {
        try {
            // A missing list key throws at once and no task is added. An exception in a later
            // entry, such as a missing updatetype, ends the loop but keeps the tasks already
            // added.
            JSONArray array = json.getJSONArray("list");
            for (int index = 0; index < array.length(); index++) {
                JSONObject jsonpkg = array.optJSONObject(index);
                UpdateTaskInfo taskinfo = new UpdateTaskInfo();
                taskinfo.taskId = this.taskId;
                taskinfo.silentUpdate = forceUpdate;
                taskinfo.extra = this.contentType;
                taskinfo.contentType = jsonpkg.optString("content_type",
                        "unknown");
                taskinfo.updateType = jsonpkg.getInt("updatetype");
                taskinfo.sha1 = jsonpkg.optString("sha1");
                taskinfo.url = jsonpkg.optString("url");
                taskinfo.iconUrl = jsonpkg.optString("icon_url");
                taskinfo.label = jsonpkg.optString("label");
                // An entry without a package name is treated as the system package, which also
                // sets isSystemApp.
                taskinfo.packageName = jsonpkg.optString("package");
                if (taskinfo.packageName.isEmpty()) {
                    taskinfo.packageName = Constants.SYSTEM_PACKAGE;
                }
                taskinfo.isSystemApp =
                        Constants.SYSTEM_PACKAGE.equals(
                                taskinfo.packageName);
                taskinfo.fileSize = jsonpkg.optLong("filesize");
                taskinfo.version = jsonpkg.optString("version");
                taskinfo.srcVersion = jsonpkg.optString("src_version");
                taskinfo.fileType = jsonpkg.optInt("filetype", -1);
                taskinfo.forceUpdate = (taskinfo.fileType == 2);
                if (taskinfo.forceUpdate &&
                        !TextUtils.isEmpty(taskinfo.srcVersion)) {
                    if (OtaInfo.isAppTask(taskinfo)) {
                        taskinfo.forceUpdate = false;
                    }
                }
                // Unlike in parseSingle, a rejected entry is logged and skipped, and the loop
                // moves on to the next one.
                if (!isCompatible(taskinfo.taskId, taskinfo.forceUpdate)) {
                    LogUtils.w("bdota format is incompatible " +
                            "on this version");
                    continue;
                }
                if (!isAppSupported(taskinfo)) {
                    LogUtils.w("local environment is not support[%s-%s]",
                            taskinfo.taskId, taskinfo.packageName);
                    continue;
                }
                updateTasks.add(taskinfo);
            }
        } catch (Exception e) {
            LogUtils.e(e.toString());
        }
        return updateTasks.size();
    }

    public JSONArray toJsonArray() {
        JSONArray array = new JSONArray();
        try {
            // An exception while building an entry stops the loop, so the array holds only the
            // entries before it.
            for (UpdateTaskInfo taskinfo : updateTasks) {
                JSONObject obj = new JSONObject();
                obj.put("updatetype", taskinfo.updateType);
                obj.put("filesize", taskinfo.fileSize);
                obj.put("sha1", taskinfo.sha1);
                obj.put("version", taskinfo.version);
                obj.put("url", taskinfo.url);
                obj.put("package", taskinfo.packageName);
                obj.put("taskid", taskinfo.taskId);
                obj.put("src_version", taskinfo.srcVersion);
                obj.put("filetype", taskinfo.fileType);
                obj.put("content_type", taskinfo.contentType);
                obj.put("icon_url", taskinfo.iconUrl);
                obj.put("label", taskinfo.label);
                array.put(obj);
            }
        } catch (Exception e) {
            LogUtils.e(e.toString());
        }
        return array;
    }

    /**
     * parseSingle reads updateType from udptype with 0 as fallback, and parseList requires
     * updatetype, so both parsers replace the default of 1.
     */
    public static class UpdateTaskInfo {
        public String taskId = "";
        public String packageName = "";
        public String url = "";
        public String sha1 = "";
        public String version = "";
        public String srcVersion = "";
        public String iconUrl = "";
        public String label = "";
        public long fileSize = 0;
        public int updateType = 1;
        public boolean isSystemApp = false;
        public boolean forceUpdate = false;
        public boolean silentUpdate = false;
        public int fileType = -1;
        /**
         * extra carries the list's contentType, while contentType holds the entry's own
         * content_type.
         */
        public String extra = "";
        public String contentType = "unknown";
    }
}
