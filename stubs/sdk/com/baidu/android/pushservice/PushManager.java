// Stand-in for the push SDK's PushManager (com.baidu.android.pushservice, a push service that can't be had here):
// startWork binds the app to a push channel kept in its preferences (the same user and channel id for as long as
// the app is installed) and tells the app's PushMessageReceiver (onBind); uploadBduss ties an account to the bound
// channel (bind types 0 upload, 1 login, 2 logout). No vendor channels: the Huawei and Xiaomi proxies are no-ops.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class PushManager {
    public static final int RESULT_OK = 0;
    public static final int RESULT_NOT_BOUND = 1;
    private static final String PREFS = "baidu_push_service";

    public interface UploadBdussListener {
        void onResult(int resultCode);
    }

    public static boolean isPushEnabled(Context context) {
        return prefs(context).getBoolean("enabled", false);
    }

    public static void enableHuaweiProxy(Context context, boolean enable) {
    }

    public static void enableXiaomiProxy(Context context, boolean enable, String appId, String appKey) {
    }

    /** Binds the app (apiKey is its push app id) and sends onBind to its receiver. */
    public static void startWork(Context context, int loginType, String apiKey) {
        SharedPreferences prefs = prefs(context);
        String userId = prefs.getString("user_id", String.valueOf(UUID.randomUUID().getMostSignificantBits() >>> 1));
        String channelId = prefs.getString("channel_id", String.valueOf(UUID.randomUUID().getLeastSignificantBits() >>> 1));
        prefs.edit().putBoolean("enabled", true).putString("app_id", apiKey).putString("user_id", userId)
                .putString("channel_id", channelId).apply();
        context.sendBroadcast(new Intent(PushMessageReceiver.ACTION_RECEIVE).setPackage(context.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_METHOD, PushMessageReceiver.METHOD_BIND)
                .putExtra(PushMessageReceiver.EXTRA_ERROR_CODE, RESULT_OK)
                .putExtra(PushMessageReceiver.EXTRA_APP_ID, apiKey)
                .putExtra(PushMessageReceiver.EXTRA_USER_ID, userId)
                .putExtra(PushMessageReceiver.EXTRA_CHANNEL_ID, channelId)
                .putExtra(PushMessageReceiver.EXTRA_REQUEST_ID, UUID.randomUUID().toString()));
    }

    /** Ties bduss's account to the bound channel (type 2 unties it); RESULT_NOT_BOUND before startWork. */
    public static void uploadBduss(Context context, int type, String bduss, UploadBdussListener listener) {
        int result = RESULT_NOT_BOUND;
        if (isPushEnabled(context)) {
            prefs(context).edit().putString("bduss", type == 2 ? null : bduss).apply();
            result = RESULT_OK;
        }
        int resultCode = result;
        new Handler(Looper.getMainLooper()).post(() -> listener.onResult(resultCode));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
