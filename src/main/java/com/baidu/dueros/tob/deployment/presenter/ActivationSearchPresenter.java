/*
 * Runs the activated-device searches for the search screen. Each request method asks the
 * ActivatedDeviceModel for one page of a shop's devices. It routes the reply, or the error number
 * and message, to its own pair of view callbacks, so the screen can tell a first search from a
 * refresh from a next-page load. Replies reach the view only while isViewAttached() is true. The
 * presenter keeps no paging state; the caller supplies page and pageSize each time.
 */
package com.baidu.dueros.tob.deployment.presenter;

import android.content.Context;

import com.baidu.dueros.tob.deployment.bean.WrapActivatedDeviceInfoBean;
import com.baidu.dueros.tob.deployment.model.ActivatedDeviceModel;
import com.baidu.dueros.tob.deployment.view.ActivationSearchView;

/**
 * Searches a shop's activated devices by room, activation account or serial number, page by page.
 */
public class ActivationSearchPresenter extends BasePresenter<ActivationSearchView, ActivatedDeviceModel> {

    public ActivationSearchPresenter(Context context) {
        super(context);
    }

    /** The first search; the invitation code the screen was opened with is not part of the query. */
    public void startSearchAccountListByInvitationCode(int shopId, String invitationCode, String query, int page, int pageSize) {
        // Unlike refreshData and loadMoreData, the first search hands the view the whole wrapper
        // bean rather than only its Data.
        model.getActivatedDevices(shopId, query, page, pageSize, new ActivatedDeviceModel.DeviceListInterface() {
            @Override
            public void setDeviceList(WrapActivatedDeviceInfoBean bean) {
                // A reply that arrives while no view is attached is dropped rather than delivered.
                if (isViewAttached()) {
                    getView().setVerificationBeanByInvitationCode(bean);
                }
            }

            @Override
            public void requestFailed(int errno, String errmsg) {
                if (isViewAttached()) {
                    getView().setErrorMessage(errno, errmsg);
                }
            }
        });
    }

    public void refreshData(int shopId, String query, int page, int pageSize) {
        model.getActivatedDevices(shopId, query, page, pageSize, new ActivatedDeviceModel.DeviceListInterface() {
            @Override
            public void setDeviceList(WrapActivatedDeviceInfoBean bean) {
                if (isViewAttached()) {
                    // Only the Data part of the reply is passed on; bean itself is used without a
                    // null check.
                    getView().refreshData(bean.getData());
                }
            }

            @Override
            public void requestFailed(int errno, String errmsg) {
                if (isViewAttached()) {
                    getView().setRefreshError(errno, errmsg);
                }
            }
        });
    }

    public void loadMoreData(int shopId, String query, int page, int pageSize) {
        // This is the same model request as refreshData; only the view callbacks that receive the
        // result or the error differ.
        model.getActivatedDevices(shopId, query, page, pageSize, new ActivatedDeviceModel.DeviceListInterface() {
            @Override
            public void setDeviceList(WrapActivatedDeviceInfoBean bean) {
                if (isViewAttached()) {
                    getView().loadMoreData(bean.getData());
                }
            }

            @Override
            public void requestFailed(int errno, String errmsg) {
                if (isViewAttached()) {
                    getView().setLoadMoreError(errno, errmsg);
                }
            }
        });
    }

    /**
     * Lets code outside the view show or hide the loading indicator, under the same attach check.
     */
    public void setProgressBarVisiblity(int visibility) {
        if (isViewAttached()) {
            getView().setProgressBarVisiblity(visibility);
        }
    }

    /**
     * Empty: nothing loads until the screen calls one of the request methods.
     */
    @Override
    public void start() {
    }

    @Override
    public void removeAllTasks() {
        // Forwards to the model's own removeAllTasks.
        model.removeAllTasks();
    }

    @Override
    public ActivatedDeviceModel initModel() {
        return new ActivatedDeviceModel();
    }
}
