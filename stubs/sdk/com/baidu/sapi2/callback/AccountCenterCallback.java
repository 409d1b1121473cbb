// Stand-in for the sign-in SDK's AccountCenterCallback (com.baidu.sapi2, a sign-in service not rebuilt here).
package com.baidu.sapi2.callback;

import com.baidu.sapi2.result.AccountCenterResult;

public class AccountCenterCallback {
    public void onBdussChange() {
    }

    /** The account center closed; isAccountDestory tells whether the user destroyed the account there. */
    public void onFinish(AccountCenterResult result) {
    }

    public void onSocialBind(String socialInfo) {
    }
}
