// Stand-in for the sign-in SDK's GlobalCallback (com.baidu.sapi2, a sign-in service not rebuilt here): hears the SDK's login state.
package com.baidu.sapi2.callback;

import com.baidu.sapi2.SapiAccount;

public class GlobalCallback {
    /** An account call came before SapiAccountManager.init. */
    public void onNeedInitPassSdk() {
    }

    public void onLoginStatusChange() {
    }

    public void onLogoutSuccess(SapiAccount account) {
    }
}
