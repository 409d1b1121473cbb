// Stand-in for the sign-in SDK's QrLoginStatusCheckResult (com.baidu.sapi2, a sign-in service not rebuilt here).
package com.baidu.sapi2.result;

public class QrLoginStatusCheckResult extends SapiResult {
    public static final int STATUS_SCANNED = 1;
    /** STATUS_SCANNED, then the result code: 0 once confirmed, or the failure's code. */
    public int status;
}
