/*
 * Callbacks for device info, account binding (unbound, success, failure) and QQ Music login
 * results, plus a general error; each failure carries a code and a message.
 */
package com.baidu.dueros.tob.deployment.view;

import com.baidu.dueros.tob.deployment.bean.DeviceInfoBean;

public interface ActivationSuccessView extends BaseView {
    void setErrorMessage(int errorCode, String errorMessage);

    void setDeviceInfo(DeviceInfoBean bean);

    void setDeviceInfoFail(int errorCode, String errorMessage);

    void setAccountUnbind();

    void setAccountSuccess();

    void setAccountFail(int errorCode, String errorMessage);

    void setLoginQQMusicSuccess();

    void setLoginQQMusicFail(int errorCode, String errorMessage);
}
