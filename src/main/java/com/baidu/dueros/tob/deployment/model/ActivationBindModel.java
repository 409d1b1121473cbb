package com.baidu.dueros.tob.deployment.model;

import com.baidu.dueros.libaccount.Account;
import com.baidu.dueros.tob.deployment.bean.WrapUploadBean;
import com.baidu.dueros.tob.deployment.constants.Constant;
import com.baidu.dueros.tob.deployment.http.OkHttp3Manager;
import com.baidu.dueros.tob.deployment.http.WSCallBack;

import okhttp3.Call;

/**
 * Uploads a device to activate in a shop's room: type 0 a screen device by the login QR code it
 * shows, type 1 and 2 a screenless one by its serial number and the login URL of the QR code the app
 * asked for; with the skills to install.
 */
public class ActivationBindModel implements IModel {

    public static final String TAG = "ActivationBindModel";

    public void qrcodeupload(int type, String sn, String shopId, String roomId, String loginUrl, String skillIds,
                             final UploadQrcodeListener listener) {
        OkHttp3Manager manager = OkHttp3Manager.getInstance()
                .addHeads("Cookie", "BDUSS=" + Account.getInstance().getUserBduss())
                .addParam("type", String.valueOf(type)).addParam("shopId", shopId).addParam("roomId", roomId)
                .addParam("loginUrl", loginUrl).addParam("botIds", skillIds);
        if (sn != null) {
            manager.addParam("sn", sn);
        }
        manager.post(Constant.QRCODEUPLOAD, new WSCallBack<WrapUploadBean>() {
            @Override
            public void onFailure(Call call, Exception e) {
                listener.onFailed(-1, "网络异常");
            }

            @Override
            public void onSuccess(WrapUploadBean bean) {
                if (bean.getErrno() == 0) {
                    listener.onSuccess();
                } else {
                    listener.onFailed(bean.getErrno(), bean.getErrmsg());
                }
            }
        }, TAG);
    }

    @Override
    public void removeAllTasks() {
        OkHttp3Manager.getInstance().cancelTag(TAG);
    }

    public interface UploadQrcodeListener {
        void onFailed(int code, String message);

        void onSuccess();
    }
}
