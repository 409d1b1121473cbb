/*
 * Relays the hashing progress of a package file to the upgrade command, reported as the verify
 * stage for that task's package.
 */
package app.download;

import app.update.info.UpdateInfoList;
import app.util.HashProgressListener;

import com.baidu.otasdk.ota.Constants;

/**
 * Passes the progress of verifying a package file to the upgrade's listener.
 */
public class ChecksumListener implements HashProgressListener {
    public final UpgradeCommand command;
    public final UpdateInfoList.UpdateTaskInfo item;

    public ChecksumListener(UpgradeCommand command, UpdateInfoList.UpdateTaskInfo item) {
        this.command = command;
        this.item = item;
    }

    @Override
    public void onProgress(double progress) {
        // Progress arrives as a double from 0 to 100 and is truncated, so 99.7 reports as 99.
        command.reportProgress(item.packageName, Constants.STAGE_VERIFY_PACKAGE, (int) progress);
    }
}
