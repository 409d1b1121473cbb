package com.baidu.dueros.tob.push

import android.content.Context
import com.baidu.android.pushservice.PushMessageReceiver
import com.baidu.dueros.tob.deployment.MainActivity

/**
 * The app's push receiver: the push service's bind and unbind reach Dart through the channel plugin
 * (bindPushCallBack / unBindPushCallBack). Before the Flutter engine is up there is no plugin, and
 * they are dropped.
 */
class PushReceiver : PushMessageReceiver() {
    override fun onBind(context: Context, errorCode: Int, appId: String?, userId: String?, channelId: String?,
                        requestId: String?) {
        MainActivity.appPlugin?.bindPush(appId, userId, channelId, errorCode)
    }

    override fun onUnbind(context: Context, errorCode: Int, requestId: String?) {
        MainActivity.appPlugin?.unBindPush()
    }
}
