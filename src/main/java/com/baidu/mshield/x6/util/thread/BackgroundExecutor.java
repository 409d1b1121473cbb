/*
 * Runs background work on one shared thread pool whose waiting tasks sit in a priority queue, so
 * they are taken in the order their compareTo defines. getInstance creates the pool lazily under
 * the class lock, and execute hands tasks to it unless the engine is unloaded. shutdown stops the
 * pool and clears the singleton, so the next getInstance builds a fresh pool.
 */
package com.baidu.mshield.x6.util.thread;

import com.baidu.mshield.x6.EngineImpl;
import com.baidu.mshield.x6.util.ExceptionUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class BackgroundExecutor {

    public ThreadPoolExecutor executor;
    public static BackgroundExecutor instance;

    public BackgroundExecutor() {
        // Core size grows with CPU count and is capped at 5: 4 CPUs give 2 + 2 = 4 threads, while
        // 8 CPUs give 6, which is cut to 5.
        int corePoolSize = 2 + (cpuCount() / 2);
        if (corePoolSize > 5) {
            corePoolSize = 5;
        }
        this.executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveSeconds, TimeUnit.SECONDS, new PriorityBlockingQueue());
        this.executor.setThreadFactory(new TaskThreadFactory());
    }

    public static BackgroundExecutor getInstance() {
        synchronized (BackgroundExecutor.class) {
            if (instance == null) {
                instance = new BackgroundExecutor();
            }
            return instance;
        }
    }

    // Counts the cpuN entries in sysfs; falls back to 2 on failure.
    public int cpuCount() {
        try {
            return new File("/sys/devices/system/cpu/").listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    // Pattern.matches needs the whole name to match, so only cpu0 to cpu9 are
                    // counted.
                    if (Pattern.matches("cpu[0-9]", file.getName())) {
                        return true;
                    }
                    return false;
                }
            }).length;
        } catch (Throwable throwable) {
            ExceptionUtil.handle(throwable);
        }
        return 2;
    }

    public void execute(PriorityRunnable task) {
        try {
            // Tasks submitted after the engine is unloaded are dropped silently.
            if (EngineImpl.isUnload) {
                return;
            }
            this.executor.execute(task);
        } catch (Throwable throwable) {
            ExceptionUtil.handle(throwable);
        }
    }

    public void shutdown() {
        try {
            this.executor.shutdownNow();
            instance = null;
        } catch (Throwable throwable) {
            ExceptionUtil.handle(throwable);
        }
    }

    public static int maxPoolSize = Integer.MAX_VALUE;
    public static long keepAliveSeconds = 120;
}
