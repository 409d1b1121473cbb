package com.baidu.dueros.tob.deployment.utils

/**
 * The app's keys with the sign-in SDK (product line, app id, sign key) and the privacy SDK it configures. The values
 * are placeholders for the keys issued to the app.
 */
object Constants {
    const val tpl = "YOUR_TPL"
    const val appId = "YOUR_APP_ID"
    const val appSignKey = "YOUR_APP_SIGN_KEY"
    const val sofireAppKey = "YOUR_SOFIRE_APP_KEY"
    const val sofireSecKey = "YOUR_SOFIRE_SEC_KEY"
    const val sofireHostID = 0
}
