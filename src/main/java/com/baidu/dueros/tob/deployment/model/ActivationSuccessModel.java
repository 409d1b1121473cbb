/*
 * Holds the requests made after a device is activated, each sent through OkHttp3Manager with the
 * logged-in user's BDUSS cookie and tagged with TAG so removeAllTasks cancels all of them
 * together. Each call answers on the main thread through its own listener interface: transport,
 * HTTP-status and parse failures become code -1 with a fixed message, and a nonzero errno is
 * passed on with the server's message. The failure report has callbacks that do nothing, so its
 * outcome reaches no caller.
 */
package com.baidu.dueros.tob.deployment.model;

import com.baidu.dueros.libaccount.Account;
import com.baidu.dueros.tob.deployment.bean.DeviceInfoBean;
import com.baidu.dueros.tob.deployment.bean.NormalBean;
import com.baidu.dueros.tob.deployment.constants.Constant;
import com.baidu.dueros.tob.deployment.http.OkHttp3Manager;
import com.baidu.dueros.tob.deployment.http.WSCallBack;

import okhttp3.Call;

/**
 * After an activation: the device a shop activated with an activation account, whether the device's
 * account is signed in to QQ music, signing it in, and the report of a sign-in that failed.
 */
public class ActivationSuccessModel implements IModel {

    public static final String TAG = "ActivationSuccessModel";

    /** The device the shop shopId activated with the account uname (activation code code, the account's BDUSS bduss). */
    public void getBindDeviceInfo(String uname, String code, int shopId, String bduss, final DeviceInfoListener listener) {
        // The cookie carries the logged-in user's BDUSS, while the bduss parameter carries the
        // account passed in, a separate value.
        OkHttp3Manager.getInstance().addHeads("Cookie", "BDUSS=" + Account.getInstance().getUserBduss())
                .addParam("uname", uname).addParam("code", code).addParam("shopId", String.valueOf(shopId))
                .addParam("bduss", bduss)
                .get(Constant.QUERY_DEVICE_CUID, new WSCallBack<DeviceInfoBean>() {
                    @Override
                    public void onFailure(Call call, Exception e) {
                        listener.requestFailed(-1, "网络异常");
                    }

                    @Override
                    public void onSuccess(DeviceInfoBean bean) {
                        // Success needs both errno 0 and data; errno 0 with null data is reported
                        // as requestFailed with code 0 and the server's message.
                        if (bean.getErrno() == 0 && bean.getData() != null) {
                            listener.setDeviceInfo(bean);
                        } else {
                            listener.requestFailed(bean.getErrno(), bean.getErrmsg());
                        }
                    }
                }, TAG);
    }

    /** Whether the account of device cuid is signed in to QQ music (the answer holds its account) or not. */
    public void getQQMusicLoginState(String cuid, final QQMusicStateListener listener) {
        OkHttp3Manager.getInstance().addHeads("Cookie", "BDUSS=" + Account.getInstance().getUserBduss())
                .addParam("cuid", cuid)
                .get(Constant.QUERY_QQ_MUSIC_LOGIN_STATE, new WSCallBack<NormalBean>() {
                    @Override
                    public void onFailure(Call call, Exception e) {
                        listener.requestFailed(-1, "网络异常");
                    }

                    @Override
                    public void onSuccess(NormalBean bean) {
                        // Three outcomes: a nonzero errno is an error, errno 0 with null data
                        // means the account is not signed in to QQ music, and errno 0 with data
                        // means it is.
                        if (bean.getErrno() != 0) {
                            listener.requestFailed(bean.getErrno(), bean.getErrmsg());
                        } else if (bean.getData() == null) {
                            listener.setAccountUnbind();
                        } else {
                            listener.setAccountSuccess();
                        }
                    }
                }, TAG);
    }

    /**
     * Asks the server to sign device cuid's account in to QQ music with clientId, as a form post;
     * only errno 0 counts as success.
     */
    public void startLoginQQMusic(String cuid, String clientId, final QQMusicLoginResultListener listener) {
        OkHttp3Manager.getInstance().addHeads("Cookie", "BDUSS=" + Account.getInstance().getUserBduss())
                .addParam("cuid", cuid).addParam("clientId", clientId)
                .post(Constant.LOGIN_QQ_MUISC, new WSCallBack<NormalBean>() {
                    @Override
                    public void onFailure(Call call, Exception e) {
                        listener.requestFailed(-1, "网络异常");
                    }

                    @Override
                    public void onSuccess(NormalBean bean) {
                        if (bean.getErrno() == 0) {
                            listener.loginSuccess();
                        } else {
                            listener.requestFailed(bean.getErrno(), bean.getErrmsg());
                        }
                    }
                }, TAG);
    }

    /** Reports the failed sign-in; cuid and errorMessage are null where it failed before them. */
    public void reportQQMusicActivationFail(String uname, String code, int shopId, String cuid, String bduss,
                                            String errorMessage) {
        OkHttp3Manager.getInstance().addHeads("Cookie", "BDUSS=" + Account.getInstance().getUserBduss())
                .addParam("uname", uname).addParam("code", code).addParam("shopId", String.valueOf(shopId))
                .addParam("cuid", cuid).addParam("bduss", bduss).addParam("errmsg", errorMessage)
                .get(Constant.REPORT_QQ_MUSIC_AUTH_FAIL, new WSCallBack<NormalBean>() {
                    // Empty on both sides: the report is fire-and-forget, and no result or failure
                    // reaches the caller.
                    @Override
                    public void onFailure(Call call, Exception e) {
                    }

                    @Override
                    public void onSuccess(NormalBean bean) {
                    }
                }, TAG);
    }

    @Override
    public void removeAllTasks() {
        // Cancels the pending requests of all four request methods, since they share TAG.
        OkHttp3Manager.getInstance().cancelTag(TAG);
    }

    /**
     * The listener of getBindDeviceInfo.
     */
    public interface DeviceInfoListener {
        void setDeviceInfo(DeviceInfoBean bean);

        void requestFailed(int errorCode, String errorMessage);
    }

    /**
     * The listener of getQQMusicLoginState; each answer calls exactly one of its methods.
     */
    public interface QQMusicStateListener {
        void setAccountUnbind();

        void setAccountSuccess();

        void requestFailed(int errorCode, String errorMessage);
    }

    /**
     * The listener of startLoginQQMusic.
     */
    public interface QQMusicLoginResultListener {
        void requestFailed(int errorCode, String errorMessage);

        void loginSuccess();
    }
}
