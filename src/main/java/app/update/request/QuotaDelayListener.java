/*
 * Receives the outcome of the delayed update check that QuotaDelayScheduler submits and only logs
 * it; the scheduler passed to the constructor is not kept.
 */
package app.update.request;

import com.baidu.commonlib.interfaces.ICheckUpdateListener;
import com.baidu.loglib.LogUtils;

public class QuotaDelayListener implements ICheckUpdateListener {
    public QuotaDelayListener(QuotaDelayScheduler scheduler) {
    }

    @Override
    public void onSuccess(String msg) {
        LogUtils.d("quotaDelayJob onSuccess=%d", msg.length());
    }

    @Override
    public void onFail(int code, String msg) {
        LogUtils.d("quotaDelayJob onFail=%d(%s)", code, msg);
    }
}
