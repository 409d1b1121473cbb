/*
 * Defines integer result codes from 1000 to 1008 and a small value class pairing a code with a
 * display message, plus shared instances for eight of the nine codes. Each shared instance is
 * built from its matching int constant, so SUCCESS_ALL.getCode() returns 1001. TEMP_CODE has no
 * shared instance, so callers needing it must build their own.
 */
package com.baidu.dueros.tob.deployment.constants;

public class ResultCode {


    public static final int NETWORK_ERROR_CODE = 1000;//网络异常
    public static final int SUCCESS_ALL_CODE = 1001;//正常激活
    public static final int SUCCESS_QQFAILED_CODE = 1002;//部分成功，包含QQ失败
    public static final int SUCCESS_AUTHFAILED_CODE = 1003;//部分成功，包含客控失败
    public static final int FAILED_ALL_CODE = 1004;//要么服务异常、要么授权、上传失败
    public static final int SUCCESS_QQANDAUTHFAILED_CODE = 1005;//部分成功，包含QQ、客控失败
    public static final int TEMP_CODE = 1006;//单个授权失败，需要返回qrcode
    public static final int AUTHORQQING_CODE = 1007;//单个授权，授权中需要轮询
    public static final int UNKNOWNERROR_CODE = 1008;//接口不可识别的错误返回

    /**
     * These instances are shared, so calling setCode or setMsg on one changes what every other
     * reader of it sees.
     */
    public static ResultCode SUCCESS_ALL = new ResultCode(SUCCESS_ALL_CODE, "设备已经配置完成");
    public static ResultCode SUCCESS_QQFAILED = new ResultCode(SUCCESS_QQFAILED_CODE, "设备激活成功，QQ授权失败");
    public static ResultCode SUCCESS_AUTHFAILED = new ResultCode(SUCCESS_AUTHFAILED_CODE, "设备激活成功，客控授权失败");
    public static ResultCode FAILED_ALL = new ResultCode(FAILED_ALL_CODE, "设备激活失败");
    public static ResultCode SUCCESS_QQANDAUTHFAILED = new ResultCode(SUCCESS_QQANDAUTHFAILED_CODE, "设备激活成功，客控、QQ失败");
    public static ResultCode NETWORK_ERROR = new ResultCode(NETWORK_ERROR_CODE, "网络异常");
    public static ResultCode AUTHORQQING = new ResultCode(AUTHORQQING_CODE, "授权中请稍后");
    public static ResultCode UNKNOWNERROR = new ResultCode(UNKNOWNERROR_CODE, "未知错误");
    /**
     * Set once by the constructor; msg is stored as given, with no null check.
     */
    private int code;
    private String msg;

    public ResultCode(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

}
