/*
 * Requests one page of a shop's activated devices through OkHttp3Manager with the user's BDUSS
 * cookie and turns each answer into exactly one DeviceListInterface call on the main thread: the
 * bean when errno is 0, otherwise an error code and message.
 */
package com.baidu.dueros.tob.deployment.model;

import com.baidu.dueros.libaccount.Account;
import com.baidu.dueros.tob.deployment.bean.WrapActivatedDeviceInfoBean;
import com.baidu.dueros.tob.deployment.constants.Constant;
import com.baidu.dueros.tob.deployment.http.OkHttp3Manager;
import com.baidu.dueros.tob.deployment.http.WSCallBack;

import okhttp3.Call;

/**
 * Fetches one page of a shop's activated devices, all of them or those matching a query (room,
 * activation account or serial number), and passes the page, or one error, to a DeviceListInterface.
 */
public class ActivatedDeviceModel implements IModel {

    public static final String TAG = "ActivatedDeviceModel";

    public void getActivatedDevices(int shopId, String query, int page, int pageSize, final DeviceListInterface listener) {
        OkHttp3Manager manager = OkHttp3Manager.getInstance()
                .addHeads("Cookie", "BDUSS=" + Account.getInstance().getUserBduss())
                .addParam("shopId", String.valueOf(shopId))
                .addParam("page", String.valueOf(page))
                .addParam("size", String.valueOf(pageSize));
        // With a null query no query parameter is sent, which asks for all devices instead of
        // matches.
        if (query != null) {
            manager.addParam("query", query);
        }
        manager.get(Constant.QUERY_ACTIVATE_LIST, new WSCallBack<WrapActivatedDeviceInfoBean>() {
            @Override
            public void onFailure(Call call, Exception e) {
                // Network, HTTP-status and parse failures all map to code -1 with a fixed message.
                listener.requestFailed(-1, "网络异常");
            }

            @Override
            public void onSuccess(WrapActivatedDeviceInfoBean bean) {
                // errno 0 counts as success even when the bean holds no data; any other errno is
                // passed on with the server's message.
                if (bean.getErrno() == 0) {
                    listener.setDeviceList(bean);
                } else {
                    listener.requestFailed(bean.getErrno(), bean.getErrmsg());
                }
            }
        }, TAG);
    }

    @Override
    public void removeAllTasks() {
        // Cancels pending requests tagged with TAG; the failure of a cancelled request is not
        // passed to the listener.
        OkHttp3Manager.getInstance().cancelTag(TAG);
    }

    public interface DeviceListInterface {

        void setDeviceList(WrapActivatedDeviceInfoBean bean);

        void requestFailed(int errno, String errmsg);
    }
}
