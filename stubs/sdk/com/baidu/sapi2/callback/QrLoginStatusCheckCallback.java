// Stand-in for the sign-in SDK's QrLoginStatusCheckCallback (com.baidu.sapi2, a sign-in service not rebuilt here): onScanQrCodeDone when the
// code is scanned, onSuccess once the login is confirmed and the session is in place.
package com.baidu.sapi2.callback;

import com.baidu.sapi2.result.QrLoginStatusCheckResult;

public interface QrLoginStatusCheckCallback extends SapiCallback<QrLoginStatusCheckResult> {
    void onScanQrCodeDone(QrLoginStatusCheckResult result);
}
