/*
 * Callbacks delivering the hotel list's Data entries, or an error number and message.
 */
package com.baidu.dueros.tob.deployment.view;

import com.baidu.dueros.tob.deployment.bean.WrapHotelIntroBean;

import java.util.List;

public interface HotelListView extends BaseView {
    void setErrorMessage(int errno, String errmsg);

    void setHotelList(List<WrapHotelIntroBean.Data> list);
}
