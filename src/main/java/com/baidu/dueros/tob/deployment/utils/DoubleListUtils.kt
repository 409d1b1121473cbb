/*
 * Two helpers that open PrvDataManager's third-party and user data-list pages with the given
 * context; the user page gets a callback whose login-result and not-initialized hooks are all
 * empty.
 */
package com.baidu.dueros.tob.deployment.utils

import android.content.Context
import com.baidu.sapi2.shell.result.WebAuthResult
import com.baidu.sofire.xclient.privacycontrol.PrvDataManager
import com.baidu.sofire.xclient.privacycontrol.ui.IDoubleListCallBack

fun gotoDoubleListThirdPage(context: Context) {
    PrvDataManager.gotoDoubleListThirdPage(context)
}

fun gotoDoubleListUserPage(context: Context) {
    val doubleListCallBack = object : IDoubleListCallBack {
        override fun onLoginSuccess(result: WebAuthResult) {

        }

        override fun onLoginFail(result: WebAuthResult) {

        }

        override fun onPassNotInit() {

        }

    }

    PrvDataManager.gotoDoubleListUserPage(context, doubleListCallBack)
}
