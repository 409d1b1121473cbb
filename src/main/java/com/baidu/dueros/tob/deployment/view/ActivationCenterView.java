/*
 * Callbacks for the activation center list: full, next-page and search device data, selection
 * changes and the selected count, and separate general, refresh and load-more errors.
 */
package com.baidu.dueros.tob.deployment.view;

import com.baidu.dueros.tob.deployment.bean.WrapActivatedDeviceInfoBean;

public interface ActivationCenterView extends BaseView {
    void refreshData(WrapActivatedDeviceInfoBean.Data data);

    void loadMoreData(WrapActivatedDeviceInfoBean.Data data);

    void refreshSearchData(WrapActivatedDeviceInfoBean.Data data);

    /** Every row's selection changed. */
    void setAllDeviceStatus();

    void setSelectedDeviceCnt(int cnt);

    void setErrorMessage(int errno, String errmsg);

    void setRefreshError(int errno, String errmsg);

    void setLoadMoreError(int errno, String errmsg);
}
