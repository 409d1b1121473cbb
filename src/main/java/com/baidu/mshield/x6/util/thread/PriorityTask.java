/*
 * Base for pool tasks that carry an int priority, defaulting to 5, and order themselves so a
 * priority queue hands out higher values first; run simply delegates to runTask.
 */
package com.baidu.mshield.x6.util.thread;

import android.annotation.TargetApi;

import com.baidu.mshield.x6.util.ExceptionUtil;

@TargetApi(9)
public abstract class PriorityTask implements PriorityRunnable<PriorityTask> {
    public int priority;

    public PriorityTask() {
        this(5);
    }
    public PriorityTask(int priority) {
        this.priority = priority;
    }

    public abstract void runTask();

    @Override
    public void run() {
        runTask();
    }

    // Tasks with a higher priority value sort first.
    @Override
    public int compareTo(PriorityTask other) {
        int result = 0;
        try {
            // With this at 8 and other at 5 the result is -3, so this task is taken first.
            result = other.priority - this.priority;
        } catch (Throwable throwable) {
            ExceptionUtil.handle(throwable);
        }
        return result;
    }
}
