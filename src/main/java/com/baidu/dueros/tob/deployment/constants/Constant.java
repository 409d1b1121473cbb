/*
 * Gathers the string constants the deployment code shares: complete endpoint URLs for the deploy,
 * licensing tool and account services, a JSON literal, key strings whose values repeat their own
 * names, two failure messages and base-URL prefixes. The class has no methods and no state beyond
 * these static final values, so each value is fixed at compile time and inlined wherever it is
 * used.
 */
package com.baidu.dueros.tob.deployment.constants;

public class Constant {

    /**
     * Every endpoint from here to SELECTID is a complete URL that begins with the text of
     * REQUEST_PREFIX, so changing the host means editing each of them as well as the prefix.
     */
    public static final String BATCHDETAILINFO = "https://dueros.baidu.com/business/emp/deploy/batch/taskDetail";//任务列表中的批量配置
    public static final String GETRETRYAUTHORQQRESULT = "https://dueros.baidu.com/business/emp/deploy/authOrQqRetryLoop";//客控，QQ账号状态轮询,包括普通授权流程和单个批量授权后的轮询
    public static final String RETRYAUTHORQQREQ = "https://dueros.baidu.com/business/emp/deploy/authOrQqRetryReq";//客控，QQ账号重新授权和重新登录,包括普通流程和批量授权后的操作
    public static final String RETRYAUTHLOAD = "https://dueros.baidu.com/business/emp/deploy/batch/retryauthupload";//批量授权重新1.1上报信息
    public static final String GETRESULTINFO = "https://dueros.baidu.com/business/emp/deploy/qrCodeSingleQuery";//流程1.3轮询
    public static final String BATCHAUTHUPLOAD = "https://dueros.baidu.com/business/emp/deploy/batch/authupload";//批量授权1.1流程上传信息
    public static final String QRCODEUPLOAD = "https://dueros.baidu.com/business/emp/deploy/qrcodeupload";//批量授权1.2
    public static final String BATCHDLISTINFO = "https://dueros.baidu.com/business/emp/deploy/batch/taskInfo";//获取任务列表
    public static final String GETSHOPINFO = "https://dueros.baidu.com/business/emp/user/get/shopinfos";//正式环境任务列表
    public static final String GETSKILLINFO = "https://dueros.baidu.com/business/emp/user/get/botinfos";//正式环境授权产品列表
    public static final String SELECTID = "https://dueros.baidu.com/business/emp/shop/shopId/select";//选择shopId
    /**
     * A JSON object literal built by string concatenation; each \\/ in the source becomes \/ in
     * the string, which a JSON parser reads back as a plain slash.
     */
    public static final String APP_AUTH = "{\n" +
            "\t\"oauth_consumer_key\": \"123456\",\n" +
            "\t\"access_token\": \"123456\",\n" +
            "\t\"openid\": \"123456\",\n" +
            "\t\"expires_in\": \"1565939346000\",\n" +
            "\t\"user_info\": {\n" +
            "\t\t\"nickname\": \"默认账户\",\n" +
            "\t\t\"head_img\": \"http:\\/\\/qzapp.qlogo.cn\\/qzapp\\/YOUR_APP_ID\\/YOUR_OPENID\\/100\"\n" +
            "\t}\n" +
            "}";
    //授权界面商铺id和授权人
    public static final String ACTIVATION_CODE = "ACTIVATION_CODE";
    /**
     * From here to ACTIVATEDEVICETYPE each value equals its own constant name, so the values are
     * distinct keys, and renaming a constant in code leaves the stored key text unchanged.
     */
    public static final String ACTIVATION_ACCOUNT = "ACTIVATION_ACCOUNT";
    public static final String VERIFICATION_DATA = "VERIFICATION_DATA";
    public static final String ACTIVATION_SHOPID = "ACTIVATION_SHOPID";
    public static final String CLIENT_ID = "CLIENT_ID";
    public static final String ACCOUNT_UNAME = "ACCOUNT_UNAME";
    public static final String ACCOUNT_BDUSS = "ACCOUNT_BDUSS";
    public static final String ACTIVATEDEVICETYPE = "ACTIVATEDEVICETYPE";

    /**
     * Like the block above, these licensingTool and deploy endpoints all begin with the text of
     * REQUEST_PREFIX.
     */
    public static final String QUERY_ACCOUNT = "https://dueros.baidu.com/business/emp/licensingTool/get/authorize";
    public static final String QUERY_SHOPID = "https://dueros.baidu.com/business/emp/licensingTool/get/code";
    public static final String QUERY_DEVICE_CUID = "https://dueros.baidu.com/business/emp/licensingTool/get/getCuid";
    public static final String BIND_ROOM = "https://dueros.baidu.com/business/emp/licensingTool/get/roomBind";
    public static final String INTALL_SKILLID = "https://dueros.baidu.com/business/emp/licensingTool/install/guestControl";
    public static final String GET_ACCOUNTINFO = "https://dueros.baidu.com/business/emp/licensingTool/device/accounts";//获取设备分配账号信息列表
    public static final String GETDEVICEINFO = "https://dueros.baidu.com/business/emp/licensingTool/get/deviceInfos";//根据cuid获取设备信息
    public static final String QUERY_ACTIVATE_LIST = "https://dueros.baidu.com/business/emp/deploy/getActivatedAccounts";//获取单店激活设备
    public static final String ACTIVATEDDEVICEINFO = "https://dueros.baidu.com/business/emp/deploy/getActivatedDeviceInfo";//获取激活设备SN码、设备类型、CUID

    public static final String DES_KEY = "CHANGEME";
    /**
     * These two sit on a different host from REQUEST_PREFIX, so they do not follow a change to
     * that prefix.
     */
    public static final String LOGIN_QQ_MUISC = "http://xiaodu.baidu.com/v20161223/qqmusic/login";
    public static final String QUERY_QQ_MUSIC_LOGIN_STATE ="http://xiaodu.baidu.com/v20161223/qqmusic/userinfo" ;
    public static final String REPORT_QQ_MUSIC_AUTH_FAIL = "https://dueros.baidu.com/business/emp/licensingTool/sync/authFail";//qq账户授权失败上报
    public static final String SSO_CHECK = "http://xiaodu.baidu.com/business_account/sso_check";
    /**
     * URL4CHECK_ONLINE ends with a slash, so an appended path must not start with one:
     * URL4CHECK_ONLINE + "sso_check" gives exactly SSO_CHECK.
     */
    public static final String URL4CHECK_ONLINE = "http://xiaodu.baidu.com/business_account/";
    public static final String URL4CHECK_OFFLINE = "http://10.94.85.115:8018/business_account/";

    /**
     * Both values are exact message text, and String.equals is case-sensitive, so "canceled" would
     * not match HTTP_CANCEL.
     */
    public static final String HTTP_CANCEL = "Canceled";//接口取消
    public static final String HTTP_SOCKET_CLOSE = "Socket closed";//接口取消

    /**
     * As with the earlier key block, each value from TYPE to TYPE_BATCHAUTH repeats its constant
     * name, so no two keys share a value.
     */
    public static final String TYPE = "TYPE";
    public static final String DEVICESN = "DEVICESN";
    public static final String DEVICETYPE = "DEVICETYPE";
    public static final String CUID = "CUID";
    public static final String SHOPID = "SHOPID";
    public static final String SHOPNAME = "SHOPNAME";
    public static final String ROOMID = "ROOMID";
    public static final String ROOMNAME = "ROOMNAME";
    public static final String QRCODE = "QRCODE";
    public static final String BATCHID ="BATCHID" ;
    public static final String ISAUTOAUTH ="ISAUTOAUTH" ;
    public static final String SKILLID ="SKILLID" ;
    public static final String SKILLNAME ="SKILLNAME" ;
    public static final String TYPE_ACTIVATION = "TYPE_ACTIVATION";
    public static final String TYPE_BATCHAUTH ="TYPE_BATCHAUTH" ;
    /**
     * REQUEST_PREFIX and RELEASE_REQUEST_PREFIX hold the same text; appending a path that starts
     * with a slash rebuilds an endpoint, e.g. REQUEST_PREFIX + "/deploy/qrcodeupload" equals
     * QRCODEUPLOAD.
     */
    public static final String REQUEST_PREFIX = "https://dueros.baidu.com/business/emp";
    public static final String RELEASE_REQUEST_PREFIX ="https://dueros.baidu.com/business/emp";
    /**
     * Ends with botName=, so a bot name is appended directly as the query value and needs
     * URL-encoding first if it has reserved characters; DEBUG_OAUTHREQUEST_PREFIX holds the same
     * text.
     */
    public static final String OAUTHREQUEST_PREFIX ="https://xiaodu.baidu.com/saiya/auth?botName=";//发布地址
    public static final String DEBUG_REQUEST_PREFIX ="http://10.94.85.115:8081/business/emp";//DEV环境的地址
    public static final String DEBUG_OAUTHREQUEST_PREFIX ="https://xiaodu.baidu.com/saiya/auth?botName=";
}
