// Stand-in for the sign-in SDK's result base (com.baidu.sapi2, a sign-in service not rebuilt here): a code (0 on success) and a message.
package com.baidu.sapi2.result;

public class SapiResult {
    public static final int RESULT_CODE_SUCCESS = 0;
    public static final int ERROR_CODE_NOT_INIT = -101;
    public static final int ERROR_CODE_BDUSS_INVALID = -102;
    public static final int ERROR_CODE_QR_CODE_INVALID = -103;
    private int resultCode = RESULT_CODE_SUCCESS;
    private String resultMsg = "success";

    public int getResultCode() {
        return resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public void setResult(int resultCode, String resultMsg) {
        this.resultCode = resultCode;
        this.resultMsg = resultMsg;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{resultCode=" + resultCode + ", resultMsg=" + resultMsg + "}";
    }
}
