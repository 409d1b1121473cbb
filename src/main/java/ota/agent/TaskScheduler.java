/*
 * Runs work off the caller's thread: execute runs one task on a fresh single-thread pool, and
 * scheduleAll runs delayed tasks on a fresh single-thread scheduled pool. Each call builds and
 * shuts down its own executor, so calls share no threads.
 */
package ota.agent;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 任务调度器
 */
public class TaskScheduler {
    // 单例实例，使用 volatile 确保多线程下的可见性
    public static volatile TaskScheduler instance;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static TaskScheduler getInstance() {
        if (null == instance) {
            synchronized (TaskScheduler.class) {
                if (null == instance) {
                    instance = new TaskScheduler();
                }
            }
        }
        return instance;
    }

    public void execute(Runnable task) {
        // The pool is shut down right after submitting; the submitted task still runs, and the
        // thread ends afterwards.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1 // 核心线程数
                , 1 // 最大线程数
                , 0L, TimeUnit.MILLISECONDS
                , new LinkedBlockingQueue<>(1));
        executor.execute(task);
        executor.shutdown();
    }

    /**
     * 调度多个延迟任务
     *
     * @param tasks 要调度的任务数组
     */
    public void scheduleAll(DelayedTask... tasks) {
        // Tasks run one at a time on the single thread in order of their delays. Under the
        // executor's default policy, shutdown leaves already scheduled delayed tasks in place, so
        // each one still runs.
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
        for (DelayedTask delayedTask : tasks) {
            executor.schedule(delayedTask.task, delayedTask.delayMillis, TimeUnit.MILLISECONDS);
        }
        executor.shutdown();
    }

    /**
     * Pairs a Runnable with its delay in milliseconds for scheduleAll.
     */
    public static class DelayedTask {
        public final long delayMillis;
        public final Runnable task;

        public DelayedTask(Runnable runnable, long delayMillis) {
            this.delayMillis = delayMillis;
            this.task = runnable;
        }
    }
}
