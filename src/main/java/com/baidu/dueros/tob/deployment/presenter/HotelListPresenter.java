/*
 * Loads the hotel list from HotelListModel and shows either the list or the error in
 * HotelListView. It also filters an already loaded list locally by shop name, without touching the
 * model. isLoadingData only decides whether removeAllTasks asks the model to cancel.
 */
package com.baidu.dueros.tob.deployment.presenter;

import android.content.Context;

import com.baidu.dueros.tob.deployment.bean.WrapHotelIntroBean;
import com.baidu.dueros.tob.deployment.model.HotelListModel;
import com.baidu.dueros.tob.deployment.view.HotelListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 酒店列表业务逻辑实现
 *
 */

public class HotelListPresenter extends BasePresenter<HotelListView, HotelListModel> {
    public boolean isLoadingData;

    public HotelListPresenter(Context context) {
        super(context);
    }

    /**
     * 设置加载框状态
     * @param visibility visibility
     */
    public void setProgressBarVisiblity(int visibility) {
        if (isViewAttached()) {
            getView().setProgressBarVisiblity(visibility);
        }
    }

    public void getHotelList() {
        // The flag is set with no busy check, so repeated calls each start a request. Neither
        // callback clears it, so it stays true until removeAllTasks runs.
        isLoadingData = true;
        model.getShopInfoList(
                0,
                0,
                new HotelListModel.HotelListInterface() {
                    @Override
                    public void setHotelList(List<WrapHotelIntroBean.Data> datas) {
                        if (isViewAttached()) {
                            getView().setHotelList(datas);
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

    /**
     * 搜索酒店
     * @param hotelName hotelName
     * @param datas datas
     */
    public void searchHotel(String hotelName, List<WrapHotelIntroBean.Data> datas) {
        // Case-sensitive substring match on the shop name that builds a new list and leaves the
        // passed list unchanged. An empty hotelName matches every entry; for example "Inn" keeps
        // "Sea Inn" but not "sea inn".
        List<WrapHotelIntroBean.Data> tmp = new ArrayList<WrapHotelIntroBean.Data>();
        for (WrapHotelIntroBean.Data data : datas) {
            if (data.getShopName().contains(hotelName)) {
                tmp.add(data);
            }
        }
        if (isViewAttached()) {
            getView().setHotelList(tmp);
        }
    }

    @Override
    public void start() {

    }

    @Override
    public void removeAllTasks() {
        if (isLoadingData) {
            model.removeAllTasks();
            isLoadingData = false;
        }
    }

    @Override
    public HotelListModel initModel() {
        return new HotelListModel();
    }
}
