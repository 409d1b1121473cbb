/*
 * Turns a local file into a one-task upgrade before the shared upgrade flow runs. execute
 * describes the file as the package's only task, with its path as url plus its size and SHA-1, and
 * records the path in ChecksumStore under the product and package. It then hands off to
 * UpgradeCommand.execute. complete removes that path again before the parent completes.
 */
package app.download;

import app.update.info.UpdateInfoList;
import common.util.ChecksumStore;

import com.baidu.commonlib.interfaces.IUpgradeListener;
import com.baidu.otasdk.ota.Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Upgrades a package from a file on the device: the file stands as the package's one task and file,
 * and no server confirmation is asked for.
 */
public class LocalUpgradeTask extends UpgradeCommand {
    public final String localPath;

    public LocalUpgradeTask(String pid, String pkg, String path, IUpgradeListener listener) {
        super(pid, pkg, listener, false);
        localPath = path;
    }

    @Override
    public boolean isOffline() {
        return true;
    }

    @Override
    public void execute() {
        File file = new File(localPath);
        UpdateInfoList.UpdateTaskInfo task = new UpdateInfoList.UpdateTaskInfo();
        task.packageName = filterList;
        // Only the system package name marks the task as a system app.
        task.isSystemApp = Constants.SYSTEM_PACKAGE.equals(filterList);
        task.url = file.getAbsolutePath();
        task.fileSize = file.length();
        task.sha1 = ChecksumStore.computeChecksum(file, "SHA-1", null);
        List<UpdateInfoList.UpdateTaskInfo> tasks = new ArrayList<>();
        tasks.add(task);
        info.setUpdateTasks(filterList, tasks);
        // The key joins cacheKey and package, for example "p1/com.a", and must match the key
        // removed in complete.
        ChecksumStore.localPaths.put(cacheKey + "/" + filterList, task.url);
        super.execute();
    }

    @Override
    public void complete() {
        ChecksumStore.localPaths.remove(cacheKey + "/" + filterList);
        super.complete();
    }
}
