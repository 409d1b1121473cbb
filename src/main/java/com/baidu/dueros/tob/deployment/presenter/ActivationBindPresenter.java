/*
 * Turns the view's activation request into one ActivationBindModel upload and shows its outcome on
 * the attached view; every view call is guarded by isViewAttached, so answers arriving after the
 * view detaches are dropped.
 */
package com.baidu.dueros.tob.deployment.presenter;

import android.content.Context;
import android.view.View;

import com.baidu.dueros.tob.deployment.model.ActivationBindModel;
import com.baidu.dueros.tob.deployment.view.ActivationBindView;

/**
 * Activates a device in a room through ActivationBindModel.
 */
public class ActivationBindPresenter extends BasePresenter<ActivationBindView, ActivationBindModel> {

    public ActivationBindPresenter(Context context) {
        super(context);
    }

    public void uploadQrcode(int type, String sn, String shopId, String roomId, String loginUrl, String skillIds) {
        // The progress bar is shown before the request goes out and hidden only on the success
        // path.
        setProgressBarVisiblity(View.VISIBLE);
        model.qrcodeupload(type, sn, shopId, roomId, loginUrl, skillIds, new ActivationBindModel.UploadQrcodeListener() {
            @Override
            public void onFailed(int code, String message) {
                // The model's code is -1 for network failures, otherwise the server's errno.
                if (isViewAttached()) {
                    getView().setErrorMessage(code, message);
                }
            }

            @Override
            public void onSuccess() {
                setProgressBarVisiblity(View.GONE);
                if (isViewAttached()) {
                    getView().setUploadQrcodeSuccess();
                }
            }
        });
    }

    public void setProgressBarVisiblity(int visibility) {
        if (isViewAttached()) {
            getView().setProgressBarVisiblity(visibility);
        }
    }

    @Override
    public void start() {
    }

    @Override
    public void removeAllTasks() {
        // Cancels pending uploads; the failure of a cancelled upload is not reported to the
        // listener.
        model.removeAllTasks();
    }

    @Override
    public ActivationBindModel initModel() {
        return new ActivationBindModel();
    }
}
