/*
 * Loads a shop's activated devices page by page through ActivatedDeviceModel and tracks which rows
 * are selected. refreshData must run first for a shop: it records the shopId later used by
 * saveSelectedDevice and the total count from the answer. Selection lives in the ActivationBean
 * list passed in; this presenter flips the flags, counts them for the view, remembers a select-all
 * so later pages follow it, and finally copies the selected devices into DeviceinfoManager, where
 * SkillListModel reads them for the batch upload.
 */
package com.baidu.dueros.tob.deployment.presenter;

import android.content.Context;
import android.view.View;

import com.baidu.dueros.tob.deployment.bean.ActivationBean;
import com.baidu.dueros.tob.deployment.bean.WrapActivatedDeviceInfoBean;
import com.baidu.dueros.tob.deployment.model.ActivatedDeviceModel;
import com.baidu.dueros.tob.deployment.service.DeviceInfo;
import com.baidu.dueros.tob.deployment.service.DeviceinfoManager;
import com.baidu.dueros.tob.deployment.view.ActivationCenterView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A shop's activated devices: pages, search, the selection and its count, and handing the selection
 * to DeviceinfoManager for the batch authorization.
 */
public class ActivationCenterPresenter extends BasePresenter<ActivationCenterView, ActivatedDeviceModel> {
    private int shopId;
    /**
     * Kept from the last refresh that returned data; loadMoreData and searchData leave it
     * unchanged.
     */
    private int totalCnt;
    /** Set by select all and cleared by unselect all; rows of later pages follow it. */
    private boolean allSelected;

    public ActivationCenterPresenter(Context context) {
        super(context);
    }

    public void refreshData(int shopId, int page, int pageSize) {
        this.shopId = shopId;
        // A refresh always asks without a query, so it lists all devices of the shop.
        model.getActivatedDevices(shopId, null, page, pageSize, new ActivatedDeviceModel.DeviceListInterface() {
            @Override
            public void setDeviceList(WrapActivatedDeviceInfoBean bean) {
                // A null data part leaves totalCnt at its previous value but is still handed to
                // the view.
                if (bean.getData() != null) {
                    totalCnt = bean.getData().getTotalNum();
                }
                if (isViewAttached()) {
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
        // Unlike refreshData, this passes the query through, does not touch totalCnt, and reports
        // to the view's load-more methods.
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

    public void searchData(int shopId, String query, int page, int pageSize) {
        // The progress bar is shown for a search and hidden only when results arrive.
        setProgressBarVisiblity(View.VISIBLE);
        model.getActivatedDevices(shopId, query, page, pageSize, new ActivatedDeviceModel.DeviceListInterface() {
            @Override
            public void setDeviceList(WrapActivatedDeviceInfoBean bean) {
                setProgressBarVisiblity(View.GONE);
                if (isViewAttached()) {
                    getView().refreshSearchData(bean.getData());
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

    /** The number of activated devices of the shop, from the last refresh. */
    public int getTotalCnt() {
        return totalCnt;
    }

    public void upDateSelectDeviceCnt(List<ActivationBean> devices) {
        // Counts flags in the given list only; e.g. 3 of 5 rows selected shows 3.
        int cnt = 0;
        for (ActivationBean device : devices) {
            if (device.isSelected()) {
                cnt++;
            }
        }
        if (isViewAttached()) {
            getView().setSelectedDeviceCnt(cnt);
        }
    }

    /** After a further page: with select all in force its rows are selected too. */
    public void upDateSelectDevice(List<ActivationBean> devices) {
        if (allSelected) {
            upDateSelectDevice(devices, true);
        }
    }

    public void upDateSelectDevice(List<ActivationBean> devices, boolean selected) {
        // Recording the flag lets the one-argument overload apply the same choice to rows of later
        // pages.
        allSelected = selected;
        for (ActivationBean device : devices) {
            device.setSelected(selected);
        }
        if (isViewAttached()) {
            getView().setAllDeviceStatus();
        }
        // The count is taken after the flags change, so select all over 5 rows shows 5 and
        // unselect all shows 0.
        upDateSelectDeviceCnt(devices);
    }

    /** Keeps the selected devices of the shop in DeviceinfoManager, in place of those kept before. */
    public void saveSelectedDevice(List<ActivationBean> devices) {
        // Each selected row becomes a DeviceInfo with its serial number, room number and the
        // shopId of the last refresh.
        Set<DeviceInfo> selected = new HashSet<>();
        for (ActivationBean device : devices) {
            if (device.isSelected()) {
                selected.add(new DeviceInfo(device.getSerialNumber(), device.getRoomNumber(), String.valueOf(shopId)));
            }
        }
        // The kept list is cleared first, so the batch holds only this selection, not earlier
        // ones.
        DeviceinfoManager.getIns().getDeviceInfoList().clear();
        DeviceinfoManager.getIns().addDeviceInfo(selected);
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
        // Cancels every pending list request of the model's TAG.
        model.removeAllTasks();
    }

    @Override
    public ActivatedDeviceModel initModel() {
        return new ActivatedDeviceModel();
    }
}
