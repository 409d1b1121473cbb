/*
 * Singleton that tracks activities in a single companion-level stack. pushActivity adds to the
 * top, and popping finishes an activity and removes it. popAllActivity and popTopActivity
 * repeatedly pop whatever is currently on top.
 */
package com.baidu.dueros.tob.deployment.ui.web

import android.app.Activity
import com.baidu.dueros.tob.core.LogUtils
import java.util.Stack

class StackManager private constructor() {
    private fun currentActivity(): Activity? {
        var activity: Activity? = null
        if (mActivityStack.size > 0) {
            activity = mActivityStack.lastElement()
        }
        return activity
    }

    fun hasActivity(): Boolean = mActivityStack.size > 0

    /**
     * 移除一个Activity
     * @param activity
     */
    fun popActivity(activity: Activity) {
        // An activity that was never pushed is ignored and not finished.
        if (mActivityStack.contains(activity)) {
            activity.finish()
            mActivityStack.remove(activity)
        }
    }

    /**
     * 移除所有Activity
     */
    fun popAllActivity() {
        while (true) {
            // Each pop removes the top element, so the loop ends once the stack is empty.
            val activity = currentActivity() ?: break
            popActivity(activity)
        }
    }

    /**
     * 移除栈顶的若干个Activity
     *
     * @param activityNum Activity 数量
     */
    fun popTopActivity(activityNum: Int?) {
        // A null or non-positive count becomes 1. For example, 0 pops one activity, and 3 pops up
        // to three, stopping early if the stack empties.
        var num = activityNum ?: 1
        LogUtils.i("接收的数量 $activityNum")
        if (num <= 0) {
            num = 1
        }


        LogUtils.i("弹出的数量 $num")
        while (num > 0) {
            LogUtils.i("弹出activity")
            val activity = currentActivity() ?: break
            popActivity(activity)
            num--
        }
    }

    /**
     * 添加Activity到栈
     * @param activity
     */
    fun pushActivity(activity: Activity) {
        mActivityStack.add(activity)
    }

    companion object {

        /**
         * The lazy delegate creates one shared instance on first access.
         */
        val instance: StackManager by lazy { StackManager() }
        //Activity 栈
        private var mActivityStack: Stack<Activity> = Stack()
    }
}
