/*
 * Schedules one delayed update check after the server asks for a quota delay. Its state is static,
 * so every instance shares the earliest pending deadline and the executor holding that job. A new
 * request replaces the pending job only if its deadline is earlier.
 */
package app.update.request;

import com.baidu.loglib.LogUtils;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.download.CheckUpdateCommand;
import app.download.QueueCallback;
import ota.agent.TaskScheduler;

public class QuotaDelayScheduler {
    public static volatile long nextQuotaTime = 0;
    public static volatile ScheduledThreadPoolExecutor pendingJob;
    public QuotaDelayScheduler() {
    }

    public void scheduleQuotaDelay(String pid, String pkg,
                                   long delaySecond) {
        LogUtils.d("quota delaySecond=%d", delaySecond);

        // Delays under 60 seconds, such as 0, schedule nothing.
        if (delaySecond < 60) {
            return;
        }

        long curTime = System.currentTimeMillis();
        long quotaDelayJobTime =
                delaySecond * 1000 + curTime;
        // nextQuotaTime 0 means nothing is pending. With a job due in 300 s, a request for 120 s
        // replaces it and a request for 600 s is ignored.
        if (nextQuotaTime != 0) {
            if (quotaDelayJobTime >= nextQuotaTime) {
                return;
            }
        }
        nextQuotaTime = quotaDelayJobTime;
        LogUtils.d("schedule quotaDelayJob(%d)", delaySecond);

        TaskScheduler.getInstance();
        Runnable quotaDelayJob = new Runnable() {

            @Override
            public void run() {
                // Cleared before submitting, so the next quota request is accepted whatever its
                // delay.
                nextQuotaTime = 0;
                LogUtils.d("quotaDelayJob begin[%s-%s]",
                        pid, pkg);
                CheckUpdateCommand cmd = new CheckUpdateCommand(
                        pid, pkg, true, true,
                        new QuotaDelayListener(QuotaDelayScheduler.this));
                QueueCallback.getInstance().submit(cmd);
            }
        };
        // The job this earlier deadline supersedes is dropped, so it neither runs nor clears the
        // new deadline.
        if (pendingJob != null) {
            pendingJob.shutdownNow();
        }
        // one-shot executor that runs the job once after the delay
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
        pendingJob = executor;
        executor.schedule(quotaDelayJob, delaySecond * 1000, TimeUnit.MILLISECONDS);
        // shutdown still lets the already scheduled job run, and the executor's thread ends after
        // it.
        executor.shutdown();
    }
}
