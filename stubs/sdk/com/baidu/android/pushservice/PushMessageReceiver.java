// Stand-in for the push SDK's receiver base class (com.baidu.android.pushservice, a push service that can't be had
// here). The app declares its subclass in the manifest with an intent filter for ACTION_RECEIVE; the push service
// sends it its messages there (METHOD_BIND after startWork, METHOD_UNBIND when it unbinds the app), which this
// class hands to onBind and onUnbind.
package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
    public static final String EXTRA_METHOD = "method";
    public static final String METHOD_BIND = "onBind";
    public static final String METHOD_UNBIND = "onUnbind";
    public static final String EXTRA_ERROR_CODE = "error_code";
    public static final String EXTRA_APP_ID = "app_id";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_CHANNEL_ID = "channel_id";
    public static final String EXTRA_REQUEST_ID = "request_id";

    @Override
    public final void onReceive(Context context, Intent intent) {
        String method = intent.getStringExtra(EXTRA_METHOD);
        int errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, 0);
        String requestId = intent.getStringExtra(EXTRA_REQUEST_ID);
        if (METHOD_BIND.equals(method)) {
            onBind(context, errorCode, intent.getStringExtra(EXTRA_APP_ID), intent.getStringExtra(EXTRA_USER_ID),
                    intent.getStringExtra(EXTRA_CHANNEL_ID), requestId);
        } else if (METHOD_UNBIND.equals(method)) {
            onUnbind(context, errorCode, requestId);
        }
    }

    /** The app is bound to the push channel (errorCode 0) or could not be. */
    public abstract void onBind(Context context, int errorCode, String appId, String userId, String channelId,
                                String requestId);

    /** The app is no longer bound. */
    public abstract void onUnbind(Context context, int errorCode, String requestId);
}
