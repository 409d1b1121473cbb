/*
 * Callbacks driven by ActivationSearchPresenter: the first search receives the whole reply bean,
 * refresh and load-more receive only its Data, and each has its own error callback.
 */
package com.baidu.dueros.tob.deployment.view;

import com.baidu.dueros.tob.deployment.bean.WrapActivatedDeviceInfoBean;

public interface ActivationSearchView extends BaseView {
    void setVerificationBeanByInvitationCode(WrapActivatedDeviceInfoBean bean);

    void refreshData(WrapActivatedDeviceInfoBean.Data data);

    void loadMoreData(WrapActivatedDeviceInfoBean.Data data);

    void setErrorMessage(int errno, String errmsg);

    void setRefreshError(int errno, String errmsg);

    void setLoadMoreError(int errno, String errmsg);
}
