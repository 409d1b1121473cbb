/*
 * Drives the post-activation screen: it asks ActivationSuccessModel for bound device info, the QQ
 * Music login state or a QQ Music login, and forwards each callback result to
 * ActivationSuccessView through the weak view reference held by BasePresenter. The three requests
 * share one isLoadingData flag, so only one of them can be in flight at a time. Each callback
 * clears the flag before it touches the view, and removeAllTasks cancels the model's work and
 * clears the flag too. Progress-bar changes and failure reports go straight through without
 * checking the flag.
 */
package com.baidu.dueros.tob.deployment.presenter;

import android.content.Context;

import com.baidu.dueros.tob.deployment.bean.DeviceInfoBean;
import com.baidu.dueros.tob.deployment.model.ActivationSuccessModel;
import com.baidu.dueros.tob.deployment.view.ActivationSuccessView;

/**
 * 激活成功导出类
 *
 */

public class ActivationSuccessPresenter extends BasePresenter<ActivationSuccessView, ActivationSuccessModel> {
    /**
     * Busy flag shared by getBindDeviceInfo, getQQMusicLoginState and loginQQMusic. It is public,
     * so outside code can read or reset it. While it is true, a new call from any of those three
     * methods is dropped.
     */
    public boolean isLoadingData;

    public ActivationSuccessPresenter(Context context) {
        super(context);
    }

    /**
     * 获取绑定信息
     * @param deviceId deviceId
     * @param clientId clientId
     * @param tokenType tokenType
     * @param token token
     */
    public void getBindDeviceInfo(String deviceId, String clientId, int tokenType, String token) {
        // A second request while one is pending returns without calling the model or the view, so
        // the caller gets no callback for it.
        if (isLoadingData) {
            return;
        }
        isLoadingData = true;
        model.getBindDeviceInfo(
                deviceId,
                clientId,
                tokenType,
                token,
                new ActivationSuccessModel.DeviceInfoListener() {
                    @Override
                    public void setDeviceInfo(DeviceInfoBean deviceInfo) {
                        // The flag is cleared before the attach check, so it resets even when the
                        // view has been detached or collected and the result is thrown away.
                        isLoadingData = false;
                        if (isViewAttached()) {
                            getView().setDeviceInfo(deviceInfo);
                        }
                    }

                    @Override
                    public void requestFailed(int code, String message) {
                        isLoadingData = false;
                        if (isViewAttached()) {
                            getView().setDeviceInfoFail(code, message);
                        }
                    }
                });
    }

    /**
     * 检查qq音乐登录状态
     * @param audit audit
     */
    public void getQQMusicLoginState(String audit) {
        if (isLoadingData) {
            return;
        }
        isLoadingData = true;
        // Each of the three outcomes maps to one view call: unbound account, success, or failure
        // with the model's code and message.
        model.getQQMusicLoginState(
                audit,
                new ActivationSuccessModel.QQMusicStateListener() {
                    @Override
                    public void setAccountUnbind() {
                        isLoadingData = false;
                        if (isViewAttached()) {
                            getView().setAccountUnbind();
                        }
                    }

                    @Override
                    public void setAccountSuccess() {
                        isLoadingData = false;
                        if (isViewAttached()) {
                            getView().setAccountSuccess();
                        }
                    }

                    @Override
                    public void requestFailed(int code, String message) {
                        isLoadingData = false;
                        if (isViewAttached()) {
                            getView().setAccountFail(code, message);
                        }
                    }
                });
    }

    /**
     * 设置加载框的状态
     * @param visibility visibility
     */
    public void setProgressBarVisiblity(int visibility) {
        if (isViewAttached()) {
            getView().setProgressBarVisiblity(visibility);
        }
    }

    /**
     * 上报qq音乐授权信息
     * @param productName productName
     * @param deviceId deviceId
     * @param errorCode errorCode
     * @param errorMessage errorMessage
     * @param userId userId
     * @param accessToken accessToken
     */
    public void reportQQMusicActivationFail(
            String productName,
            String deviceId,
            int errorCode,
            String errorMessage,
            String userId,
            String accessToken) {
        // This is not guarded by isLoadingData and takes no listener, so it can run alongside
        // another request and its outcome never reaches the view.
        model.reportQQMusicActivationFail(
                productName,
                deviceId,
                errorCode,
                errorMessage,
                userId,
                accessToken);
    }

    /**
     * 登录qq音乐
     * @param audit audit
     * @param publicKey publicKey
     */
    public void loginQQMusic(String audit, String publicKey) {
        if (isLoadingData) {
            return;
        }
        isLoadingData = true;
        // It uses the same guard as the other requests; the view gets either
        // setLoginQQMusicSuccess or setLoginQQMusicFail with the model's code and message.
        model.startLoginQQMusic(
                audit,
                publicKey,
                new ActivationSuccessModel.QQMusicLoginResultListener() {
                    @Override
                    public void requestFailed(int code, String message) {
                        isLoadingData = false;
                        if (isViewAttached()) {
                            getView().setLoginQQMusicFail(code, message);
                        }
                    }

                    @Override
                    public void loginSuccess() {
                        isLoadingData = false;
                        if (isViewAttached()) {
                            getView().setLoginQQMusicSuccess();
                        }
                    }
                });
    }

    @Override
    public void removeAllTasks() {
        // It only cancels when a guarded request is pending. Clearing the flag afterwards lets the
        // next getBindDeviceInfo, getQQMusicLoginState or loginQQMusic go through instead of being
        // dropped.
        if (isLoadingData) {
            model.removeAllTasks();
            isLoadingData = false;
        }
    }

    @Override
    public void start() {

    }

    @Override
    public ActivationSuccessModel initModel() {
        return new ActivationSuccessModel();
    }
}
