// Stand-in for the sign-in SDK's WebAuthListener (com.baidu.sapi2, a sign-in service not rebuilt here): beforeSuccess with the signed-in
// account, then onSuccess; or onFailure.
package com.baidu.sapi2.shell.listener;

import com.baidu.sapi2.SapiAccount;
import com.baidu.sapi2.shell.result.WebAuthResult;

public abstract class WebAuthListener {
    public void beforeSuccess(SapiAccount account) {
    }

    public abstract void onSuccess(WebAuthResult result);

    public abstract void onFailure(WebAuthResult result);
}
