/*
 * Fetches the current user's shop list with one GET that sends the account token as a Cookie, and
 * passes the decoded list or an error code to a HotelListInterface. Each request is tagged with
 * TAG, so removeAllTasks cancels whatever this model still has in flight.
 */
package com.baidu.dueros.tob.deployment.model;

import android.util.Log;

import com.baidu.dueros.libaccount.Account;
import com.baidu.dueros.tob.deployment.bean.WrapHotelIntroBean;
import com.baidu.dueros.tob.deployment.http.OkHttp3Manager;
import com.baidu.dueros.tob.deployment.http.WSCallBack;

import java.util.List;

import okhttp3.Call;

public class HotelListModel implements IModel {

    public static final String TAG = "HotelListModel";

    public void getShopInfoList(int pageNumber, int pageSize, final HotelListInterface listener) {
        // pageNumber and pageSize are not added to the request, so every call asks for the same
        // list.
        OkHttp3Manager.getInstance().addHeads("Cookie","BDUSS="+Account.getInstance().getUserBduss()).get("https://dueros.baidu.com/business/emp/user/get/shopinfos", new WSCallBack<WrapHotelIntroBean>() {

            @Override
            public void onFailure(Call call, Exception e) {
                Log.i("onFailure", "onFailure");
                if (listener != null) {
                    // A transport failure is reported as errno -1, a value kept apart from server
                    // errnos.
                    listener.requestFailed(-1, "网络异常");
                }
            }

            @Override
            public void onSuccess(WrapHotelIntroBean bean) {
                Log.i("onSuccess", "onSuccess");
                if (bean.getErrno() == 0){
                    List<WrapHotelIntroBean.Data> shopInfoList = bean.getData();
                    // errno 0 with an empty list is reported through requestFailed with errno 0,
                    // so a listener can tell "no data" apart from real server errors.
                    if (shopInfoList.size() > 0) {
                        listener.setHotelList(shopInfoList);
                    } else {
                        listener.requestFailed(0, "没有搜索到任何数据");
                    }

                } else {
                    if (listener != null) {
                        // A server-side error passes the server's own errno and message through
                        // unchanged.
                        listener.requestFailed(bean.getErrno(), bean.getErrmsg());
                    }

                }

            }
        }, TAG);

    }

    @Override
    public void removeAllTasks() {
        OkHttp3Manager.getInstance().cancelTag(TAG);
    }

    public interface HotelListInterface {

        void setHotelList(List<WrapHotelIntroBean.Data> data);

        void requestFailed(int errno, String errmsg);

    }

}
