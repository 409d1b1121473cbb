/*
 * Base for update commands that share a per-key queue held by QueueHolder. Each command loads its
 * OtaInfo from OtaInfoCache under its cache key at construction. It looks up queued peers by
 * command type through findNext, and on complete it leaves the queue and drops its info. When the
 * queue empties, the queue's callback is posted to the main handler. Command types are ranked by
 * their enum declaration order, which findNext uses for comparison.
 */
package com.baidu.otaplugin.commands;

import android.text.TextUtils;

import app.download.DelayedCommandTask;
import ota.sdk.core.command.QueueHolder;
import ota.agent.OtaInfoCache;
import ota.agent.TaskScheduler;
import app.update.request.TaskStatusRequest;

import com.baidu.loglib.LogUtils;
import com.baidu.otaplugin.infos.OtaInfo;

import java.util.Arrays;
import java.util.Iterator;

public abstract class OtaCommand {
    public final TaskState state = new TaskState();
    public boolean queued = false;
    /**
     * Set by interrupt; volatile so a worker thread sees a change made from another thread.
     */
    public volatile boolean interrupted = false;
    public final String deviceId;
    public final String cacheKey;
    public boolean silent;
    public OtaInfo info;
    public final String filterList;

    public enum CmdType {
        IdleCmd,
        CheckUpdate,
        OfflineCheck,
        Download,
        Upgrade,
        Silence,
        Interrupt,
    }

    /**
     * State values: 0 idle, 1 failed, 2 running, 3 done.
     */
    public static class TaskState {
        public int code = 0;
        public int state = 0;
        public String message = "";

        public void fail(String msg, int statusCode) {
            this.message = msg;
            this.code = statusCode;
            this.state = 1;
        }

        public boolean isFailed() {
            return (state == 1);
        }

        public boolean isDone() {
            return (state == 3);
        }

        public boolean isRunning() {
            return (state == 2);
        }

        public boolean isIdle() {
            return (state == 0);
        }

        /**
         * Marks the task done (3) and clears the code, but leaves the last message as it was.
         */
        public void finish() {
            this.state = 3;
            this.code = 0;
        }
    }

    public OtaCommand(String cacheKey, String filterList, boolean silent) {
        this.silent = silent;
        this.cacheKey = cacheKey;
        this.filterList = filterList;
        // deviceId is taken from the looked-up info right away, so the lookup has to succeed
        // before the command can be built.
        this.info = OtaInfoCache.getInstance().getOtaInfo(cacheKey);
        deviceId = info.deviceId;
    }

    public boolean canStart() {
        return true;
    }

    public abstract boolean isReady();

    public abstract OtaCommand.CmdType getCmdType();

    public abstract void execute();

    public abstract boolean conflictsWith(OtaCommand otaCommand);

    // Finds a queued command whose type is lower (relation < 0), equal (0) or higher (> 0) than this one.
    public OtaCommand findNext(int relation) {
        QueueHolder queueHolder = QueueHolder.get(cacheKey);
        CmdType cmdType = getCmdType();
        Iterator<OtaCommand> it = queueHolder.commands.iterator();
        while (it.hasNext()) {
            OtaCommand cmd = it.next();
            // An empty filter list accepts every queued command; otherwise the peer's filterList
            // must equal one of this command's semicolon-separated entries.
            if (TextUtils.isEmpty(filterList) || Arrays.asList(filterList.split(";")).contains(cmd.filterList)) {
                // Enum order ranks the types. For a Download command, relation -1 returns the
                // first queued CheckUpdate, OfflineCheck or IdleCmd. Relation 0 returns another
                // Download other than itself, and relation 1 returns an Upgrade, Silence or
                // Interrupt.
                if ((relation < 0 && cmdType.compareTo(cmd.getCmdType()) > 0) || ((relation == 0 && cmdType.compareTo(cmd.getCmdType()) == 0 && cmd != this) || (relation > 0 && cmdType.compareTo(cmd.getCmdType()) < 0))) {
                    return cmd;
                }
            }
        }
        return null;
    }

    public void interrupt() {
        this.interrupted = true;
    }

    public void complete() {
        QueueHolder queueHolder = QueueHolder.get(cacheKey);
        if (this.queued) {
            // Only commands marked queued are removed; the removal result and the remaining queue
            // size are logged.
            boolean removed = queueHolder.commands.remove(this);
            LogUtils.i("[%s] complete [%s][%b][%d]", cacheKey, getCmdType(), removed, queueHolder.commands.size());
            // Once the queue drains, notify the callback after a short delay.
            if (queueHolder.commands.isEmpty() && queueHolder.callback != null && getCmdType() != CmdType.IdleCmd) {
                TaskScheduler.getInstance().mainHandler.postDelayed(new DelayedCommandTask(queueHolder.callback, queueHolder.queueKey), 1000L);
            }
        }
        // The info is released once the command completes, so later reads see null.
        this.info = null;
    }

    public static int requestTaskStatus(String pid, String taskId) {
        if (TextUtils.isEmpty(taskId)) {
            // An empty task id returns 3 without sending a request.
            return 3;
        }
        // Otherwise the status comes from a TaskStatusRequest built from the pid and task id.
        return new TaskStatusRequest(pid, taskId).execute("", null).intValue();
    }
}
