// Stand-in for the privacy SDK's PrvDataManager (com.baidu.sofire, a privacy-compliance service that can't be had here): it opens the two list
// pages (the personal data the app collects, for the signed-in user, and the data shared with third parties) once a
// config is set. The user's page needs the sign-in SDK initialised and signs the user in first when no one is.
package com.baidu.sofire.xclient.privacycontrol;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.baidu.sapi2.PassportSDK;
import com.baidu.sapi2.SapiAccount;
import com.baidu.sapi2.SapiAccountManager;
import com.baidu.sapi2.dto.WebLoginDTO;
import com.baidu.sapi2.shell.listener.WebAuthListener;
import com.baidu.sapi2.shell.result.WebAuthResult;
import com.baidu.sofire.xclient.privacycontrol.ui.DoubleListActivity;
import com.baidu.sofire.xclient.privacycontrol.ui.IDoubleListCallBack;

public class PrvDataManager {
    private static volatile PrivacyControlConfig config;

    public static void setPrivacyControlConfig(PrivacyControlConfig privacyControlConfig) {
        config = privacyControlConfig;
    }

    public static void gotoDoubleListThirdPage(Context context) {
        if (!configured()) {
            return;
        }
        open(context, "第三方信息共享清单", null);
    }

    public static void gotoDoubleListUserPage(Context context, IDoubleListCallBack callBack) {
        SapiAccountManager manager = SapiAccountManager.getInstance();
        if (!configured()) {
            return;
        }
        if (manager.getSapiConfiguration() == null) {
            callBack.onPassNotInit();
        } else if (manager.getSession() != null) {
            open(context, "个人信息收集清单", manager.getSession());
        } else {
            PassportSDK.getInstance().startLogin(context instanceof Activity ? (Activity) context : null,
                    new WebAuthListener() {
                        @Override
                        public void onSuccess(WebAuthResult result) {
                            callBack.onLoginSuccess(result);
                            open(context, "个人信息收集清单", manager.getSession());
                        }

                        @Override
                        public void onFailure(WebAuthResult result) {
                            callBack.onLoginFail(result);
                        }
                    }, new WebLoginDTO());
        }
    }

    private static boolean configured() {
        if (config == null) {
            Log.w("PrvDataManager", "no PrivacyControlConfig set: page not opened");
        }
        return config != null;
    }

    private static void open(Context context, String title, SapiAccount account) {
        Intent intent = new Intent(context, DoubleListActivity.class).putExtra(DoubleListActivity.EXTRA_TITLE, title);
        if (account != null) {
            intent.putExtra(DoubleListActivity.EXTRA_ACCOUNT, account.displayname);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
