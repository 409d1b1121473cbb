/*
 * Lists the outcomes of a no-screen device setup flow (network check, app login, Bluetooth
 * discovery and exchange, access token fetch and storage, configuration, QR code and device info
 * upload, QR code fetch), each paired with a numeric code and a message. The int constants repeat
 * the codes as compile-time values, so a raw status number can be matched in a switch, while
 * getStatus returns the boxed code held by a constant.
 */
package com.baidu.dueros.tob.deployment;

public enum NoscreenDeployStatus {
    /**
     * wifi可用
     */
    WIFI_AVALIABLE(1, "当前网络可用"),
    /**
     * wifi不可用
     */
    WIFI_UNAVALIABLE(2, "当前网络不可用"),
    /**
     * app登录账号成功
     */
    ACCOUNT_LOGIN_SUCCESS(3, "APP登录账号成功"),

    /**
     * app登录账号失败
     */
    ACCOUNT_LOGIN_FAILED(4, "APP登录账号失败"),
    /**
     * 蓝牙发现成功
     */
    BLUETOOTH_FIND_SUCCESS(5, "蓝牙发现成功"),
    /**
     * 蓝牙发现失败
     */
    BLUETOOTH_FIND_FAILED(6, "蓝牙发现失败"),
    /**
     * 蓝牙通信成功
     */
    BLUETOOTH_ACHIEVE_SUCCESS(7, "蓝牙通信成功"),
    /**
     * 蓝牙通信失败
     */
    BLUETOOTH_ACHIEVE_FAILED(8, "蓝牙通信失败"),
    /**
     * accesstoken获取成功
     */
    ACCESSTOKEN_ACHIEVE_SUCCESS(9, "accesstoken获取成功"),
    /**
     * accesstoken获取失败
     */
    ACCESSTOKEN_ACHIEVE_FAILED(10, "accesstoken获取失败"),
    /**
     * accesstoken存储成功
     */
    ACCESSTOKEN_STORE_SUCCESS(11, "accesstoken存储成功"),
    /**
     * accesstoken存储失败
     */
    ACCESSTOKEN_STORE_FAILED(12, "accesstoken存储失败"),
    /**
     * 配置成功
     */
    CONGI_SUCCESS(13, "配置成功"),
    /**
     * 配置失败
     */
    CONGI_FAILED(14, "配置失败"),
    /**
     * 上传二维码信息&&设备信息成功
     */
    UPLOAD_QRCODE_DEVICEINFO_SUCCESS(15, "上传二维码信息&&设备信息成功"),
    /**
     * 上传二维码信息&&设备信息失败
     */
    UPLOAD_QRCODE_DEVICEINFO_FAILED(16, "上传二维码信息&&设备信息失败"),
    /**
     * 获取二维码成功
     */
    ACCESS_QRCODE_SUCCESS(17, "获取二维码成功")
    ;

    /**
     * Codes run from 1 to 17 in declaration order, and each must equal the CODE constant of the
     * same name below, since nothing in the code ties the two sets together.
     */
    NoscreenDeployStatus(Integer status, String statusMsg) {
        this.status = status;
        this.statusMsg = statusMsg;
    }

    /**
     * Held per constant, and each enum constant is one shared instance, so a value set through the
     * setters is seen by every user of that constant for the rest of the process.
     */
    private Integer status;
    private String statusMsg;

    /**
     * These can serve as case labels. For example, a received 9 matches
     * ACCESSTOKEN_ACHIEVE_SUCCESS_CODE, and ACCESSTOKEN_ACHIEVE_SUCCESS.getStatus() also returns 9
     * unless setStatus has changed it.
     */
    public static final int WIFI_AVALIABLE_CODE = 1;
    public static final int WIFI_UNAVALIABLE_CODE = 2;
    public static final int ACCOUNT_LOGIN_SUCCESS_CODE = 3;
    public static final int ACCOUNT_LOGIN_FAILED_CODE = 4;
    public static final int BLUETOOTH_FIND_SUCCESS_CODE = 5;
    public static final int BLUETOOTH_FIND_FAILED_CODE = 6;
    public static final int BLUETOOTH_ACHIEVE_SUCCESS_CODE = 7;
    public static final int BLUETOOTH_ACHIEVE_FAILED_CODE = 8;
    public static final int ACCESSTOKEN_ACHIEVE_SUCCESS_CODE = 9;
    public static final int ACCESSTOKEN_ACHIEVE_FAILED_CODE = 10;
    public static final int ACCESSTOKEN_STORE_SUCCESS_CODE = 11;
    public static final int ACCESSTOKEN_STORE_FAILED_CODE = 12;
    public static final int CONGI_SUCCESS_CODE = 13;
    public static final int CONGI_FAILED_CODE = 14;
    public static final int UPLOAD_QRCODE_DEVICEINFO_SUCCESS_CODE = 15;
    public static final int UPLOAD_QRCODE_DEVICEINFO_FAILED_CODE = 16;
    public static final int ACCESS_QRCODE_SUCCESS_CODE = 17;

    public Integer getStatus() {
        return status;
    }

    public String getStatusMsg() {
        return statusMsg;
    }

    /**
     * Changes the code for this constant everywhere, after which it may no longer equal its CODE
     * constant.
     */
    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setStatusMsg(String statusMsg) {
        this.statusMsg = statusMsg;
    }
}
