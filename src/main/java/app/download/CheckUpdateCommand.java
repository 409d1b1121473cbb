/*
 * Queues an update check for one pid and an optional package list, then turns the outcome into
 * reports and listener calls. canStart decides whether the check runs at all. It records a failure
 * for an empty strict list, or finishes early for certain following jobs. execute sends the pid,
 * the packages and the force, auto and strict flags as intent extras to a fixed endpoint, passing
 * along the inherited state object. isReady then reads that state and calls the listener: onFail
 * for a failure, onSuccess after per-package reports for idle, and onSuccess alone for done.
 */
package app.download;

import android.content.Intent;
import android.text.TextUtils;

import app.env.EnvironmentConfig;
import app.report.ReportManager;
import app.report.event.UpdateSuccessEvent;
import app.config.SdkConfig;
import app.update.info.UpdateInfoList;
import app.util.ReportClient;
import app.update.request.OtaRequest;
import app.update.request.ControlRequest;
import ota.agent.OtaInfoCache;

import com.baidu.commonlib.interfaces.ICheckUpdateListener;
import com.baidu.loglib.LogUtils;
import com.baidu.otaplugin.commands.OtaCommand;

import org.json.JSONObject;

public class CheckUpdateCommand extends OtaCommand {
    /**
     * Optional; when null, isReady still logs and sends reports but calls no one.
     */
    public final ICheckUpdateListener listener;
    public final boolean force;
    public final boolean strict;

    /**
     * Sets force and strict to true, so canStart's empty-list failure applies to every command
     * built this way.
     */
    public CheckUpdateCommand(String pid, String packages, boolean auto, ICheckUpdateListener listener) {
        super(pid, packages, auto);
        this.force = true;
        this.strict = true;
        this.listener = listener;
    }

    public CheckUpdateCommand(String pid, String packages, boolean force, boolean auto, ICheckUpdateListener listener) {
        super(pid, packages, auto);
        this.force = force;
        // Strict mode is on exactly when a package list is given.
        this.strict = !TextUtils.isEmpty(packages);
        this.listener = listener;
    }

    @Override
    public OtaCommand.CmdType getCmdType() {
        return OtaCommand.CmdType.CheckUpdate;
    }

    @Override
    public boolean conflictsWith(OtaCommand command) {
        return false;
    }

    @Override
    public void execute() {
        LogUtils.i("check-->%s,silent=%b", filterList, silent);
        Intent intent = new Intent();
        intent.putExtra("pid", this.cacheKey);
        intent.putExtra("pkg", this.filterList);
        intent.putExtra("force", this.force);
        intent.putExtra("auto", this.silent);
        intent.putExtra("strict", this.strict);
        LogUtils.i("checkUpdate with strict mode=%b", this.strict);

        OtaRequest req = new ControlRequest(this.info, intent);
        boolean result;

        // The alternate path is chosen only when cached option 110 equals this command's key. The
        // secure or plain prefix then goes in front of whichever path was picked.
        String fname = SdkConfig.basePath;
        if (OtaInfoCache.getInstance().getOpt(110, "").equals(this.cacheKey)) {
            fname = SdkConfig.altPath;
        }
        String prefix = EnvironmentConfig.useSecure ? SdkConfig.securePrefix : SdkConfig.plainPrefix;
        fname = prefix + fname;

        final String channel = this.info.delivery.get("channel");
        // A null key or a missing channel becomes an empty value, so the URL still ends in "&ch="
        // with nothing after it.
        String url = fname + "?pid=" + (this.cacheKey != null ? this.cacheKey : "")
                + "&ver=3.2.9.161"
                + "&ch=" + (channel != null ? channel : "");
        // The request gets the same state object that isReady later inspects.
        result = (Boolean) req.execute(url,state);
        LogUtils.i("%s-checkUpdate onExecute=%b", this.cacheKey, result);
        if (result) {
            ReportManager.INSTANCE.dispatcher.submit(new UpdateSuccessEvent());

        }
    }

    @Override
    public boolean isReady() {
        // A failed state is reported to the listener with its code and message.
        if (this.state.isFailed()) {
            LogUtils.w("pid=%s-checkUpdate fail:err=%d,string=%s", this.cacheKey, this.state.code, this.state.message);
            if (this.listener != null) {
                this.listener.onFail(this.state.code, this.state.message);
            }
        } else if (this.state.isIdle()) {
            // Idle is the only branch that sends reports before calling onSuccess.
            LogUtils.d("pid=%s-checkUpdateSuccess:type=%s", this.cacheKey, silent ? "auto" : "manual");
            // One report with event 1001 goes out per update entry, skipping delta entries and
            // entries without a task id. checktype is 0 for silent checks and 1 for manual ones,
            // e.g. a silent check of two full packages sends two reports with checktype 0.
            for (UpdateInfoList info : this.info.store.infoList) {
                if (info.isDelta) {
                    continue;
                }
                if(TextUtils.isEmpty(info.taskId)) {
                    LogUtils.e("task id is null");
                    continue;
                }
                ReportClient.ReportParams params = new ReportClient.ReportParams(1001, this.cacheKey);
                params.put("result", "0");
                params.put("checktype", silent ? "0" : "1");
                params.put("taskid", info.taskId);
                params.put("package", info.packageName);
                params.put("curver", this.info.getCurrentVersion(info.packageName));
                params.put("newver", this.info.getNewVersion(info.packageName));
                params.put("delivery", new JSONObject(this.info.delivery).toString());
                // A null resultJson is sent as an empty userdata string.
                JSONObject userData = this.info.store.findInfo(info.packageName, true).resultJson;
                params.put("userdata", userData != null ? userData.toString():"");
                params.put("sessionid", this.info.getSessionId(info.packageName));
                ReportClient.send(params);
            }
            if (this.listener != null) {
                this.listener.onSuccess(this.info.getUpdateInfo());
            }
        } else if (this.state.isDone()) {
            if (this.listener != null) {
                LogUtils.d("return updateInfo");
                this.listener.onSuccess(this.info.getUpdateInfo());
            }
        }
        // Returns true whichever branch ran, including a state that matches none of them.
        return true;
    }

    @Override
    public boolean canStart() {
        // With no job found after this one, only the strict empty-package test can stop the check.
        // It fills code, state and message so the failure can be seen in the state.
        OtaCommand nextJob = this.findNext(1);
        if( nextJob == null) {
            if (this.strict && TextUtils.isEmpty(this.filterList)) {
                this.state.message = "package list is empty";
                this.state.code = 1;
                this.state.state = 1;
                return false;
            } else {
                return true;
            }
        }
        // A manual check followed by a job whose type is ordered at or before Silence is finished
        // without running. A silent check, or any later type, proceeds.
        if( !silent && nextJob.getCmdType().compareTo(CmdType.Silence) <= 0 ) {
            this.state.finish();
            return false;
        }
        return true;
    }
}
