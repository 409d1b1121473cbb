// Stand-in for the privacy SDK's IDoubleListCallBack (com.baidu.sofire, a privacy-compliance service that can't be had here): how the sign-in
// that the user's page needs went.
package com.baidu.sofire.xclient.privacycontrol.ui;

import com.baidu.sapi2.shell.result.WebAuthResult;

public interface IDoubleListCallBack {
    void onLoginSuccess(WebAuthResult result);

    void onLoginFail(WebAuthResult result);

    /** The sign-in SDK is not initialised, so the user's page can't open. */
    void onPassNotInit();
}
