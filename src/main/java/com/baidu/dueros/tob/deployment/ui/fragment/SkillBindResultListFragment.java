/*
 * Shows a paged list of batch tasks fetched from the deploy server; each row resolves its shop id
 * to a hotel name through HotelListFragment.hotelInfo and, when tapped, opens
 * SkillBindDetailResultFragment with its batch and shop ids. initData registers the fragment with
 * the hosting activity and requests page 0. After that, each load-more request from the
 * LoadMoreWrapper advances page and fetches the next slice of size rows, appending them to mDatas,
 * which the adapter reads directly. An empty page switches the wrapper to its no-more-data view
 * and detaches the load-more listener, which ends pagination.
 */
package com.baidu.dueros.tob.deployment.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.baidu.dueros.libaccount.Account;
import com.baidu.dueros.tob.deployment.R;
import com.baidu.dueros.tob.deployment.bean.HotelIntroBean;
import com.baidu.dueros.tob.deployment.bean.WrapBatchResultListBean;
import com.baidu.dueros.tob.deployment.http.OkHttp3Manager;
import com.baidu.dueros.tob.deployment.http.WSCallBack;
import com.baidu.dueros.tob.deployment.listener.BackHandleInterface;
import com.baidu.dueros.tob.deployment.proxy.ClickProxy;
import com.baidu.dueros.tob.deployment.ui.DividerItemDecoration;
import com.highbuilding.commonui.CommonAdapter;
import com.highbuilding.commonui.base.ViewHolder;
import com.highbuilding.commonui.widget.TitleBar;
import com.highbuilding.commonui.wrapper.LoadMoreWrapper;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

public class SkillBindResultListFragment extends BaseFragment {
    private static String TAG = "SkillBindResultListFragment";

    private BackHandleInterface backHandleInterface;
    private TitleBar titleBar;
    private CommonAdapter<HotelIntroBean> mAdapter;
    private RecyclerView rvHistoryList;
    /**
     * Backing list handed to the CommonAdapter; responses only append to it, so rows accumulate
     * across pages and notifying the wrapper is enough to show them.
     */
    private List<HotelIntroBean> mDatas = new ArrayList<>();
    private Handler mHandler = new Handler();
    private LoadMoreWrapper mLoadMoreWrapper;
    /**
     * Zero-based page index. initData loads page 0, and each load-more increments it before
     * fetching, so the first scroll-triggered request asks for page 1; size fixes five rows per
     * request.
     */
    private int page = 0;
    private int size = 5;
    private TextView tvTasKCnt;


    private ClickProxy clickProxy = new ClickProxy(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_left_text:
                    removeCurrentFragment();
                    break;
            }
        }
    });

    /**
     * Issues a GET carrying the account's session cookie plus page and size query parameters; the
     * outcome arrives asynchronously in the WSCallBack below. The parameter page shadows the field
     * of the same name.
     */
    private void getBatchTaskListInfo(final int page, final int numPerPage) {
        OkHttp3Manager.getInstance().addHeads("Cookie", "BDUSS=" + Account.getInstance().getUserBduss())
                .addParam("page", String.valueOf(page))
                .addParam("size", String.valueOf(numPerPage))
                .get("https://deploy.example/business/emp/deploy/batch/taskInfo", new WSCallBack<WrapBatchResultListBean>() {
                    @Override
                    public void onFailure(Call call, Exception e) {
                        e.printStackTrace();
                        showToast("网络异常请联系示例公司");
                    }

                    @Override
                    public void onSuccess(WrapBatchResultListBean wrapBatchResultListBean) {
                        // An errno of 0 marks success; any other value shows the server's errmsg
                        // as a toast and leaves the list untouched.
                        if (wrapBatchResultListBean.getErrno() == 0) {
                            List<WrapBatchResultListBean.Taskinfo> data =
                                    wrapBatchResultListBean.getData().getList();
                            // A null or empty list means there are no further pages: the wrapper
                            // shows its no-data view and its load-more listener is cancelled, so
                            // no later requests fire, while the rows already loaded stay in
                            // mDatas.
                            if (data == null || data.size() <= 0) {
                                mLoadMoreWrapper.setNoDataStatus(true);
                                mLoadMoreWrapper.notifyDataSetChanged();
                                mLoadMoreWrapper.cancelOnLoadMoreListener();
                                return;
                            }
                            for (WrapBatchResultListBean.Taskinfo taskinfo : data) {
                                // Shop ids that are absent from the shared hotelInfo map get the
                                // placeholder name 未知酒店 instead of null.
                                String hotelName = HotelListFragment.hotelInfo.containsKey(taskinfo.getShopId()) ? HotelListFragment.hotelInfo.get(taskinfo.getShopId()) : "未知酒店";
                                HotelIntroBean hotelIntroBean = new HotelIntroBean(hotelName, 0, 0, taskinfo.getShopId());
                                // Batch id, status and task count are copied onto the bean; the
                                // row binding reads the batch id and status, and a tap reads the
                                // batch and shop ids.
                                hotelIntroBean.setBatchId(taskinfo.getBatchId());
                                hotelIntroBean.setBatchStatus(taskinfo.getStatus());
                                hotelIntroBean.setTaskCnt(taskinfo.getTaskCnt());
                                mDatas.add(hotelIntroBean);
                            }
                            // Notifies the whole wrapper, then clears the no-data flag so the
                            // load-more footer can appear again for the next page.
                            mLoadMoreWrapper.notifyDataSetChanged();
                            mLoadMoreWrapper.setNoDataStatus(false);
                        } else {
                            showToast(wrapBatchResultListBean.getErrmsg());
                        }

                    }
                }, "OKHTTP");
    }


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_skill_bindresultlist;
    }

    @Override
    protected void initView(View view) {
        titleBar = (TitleBar) view.findViewById(R.id.tb_historylist_result);
        titleBar.getLeftBackTextTv().setOnClickListener(clickProxy);
        rvHistoryList = (RecyclerView) view.findViewById(R.id.rv_historylist);
        mAdapter = new CommonAdapter<HotelIntroBean>(getContext(),
                R.layout.item_historytask, mDatas) {
            @Override
            protected void convert(ViewHolder viewHolder, final HotelIntroBean item, int position) {
                // A status above 1 is shown as 已完成 and anything else as 未完成; e.g. status 2 gives
                // 已完成, while 1 or 0 gives 未完成.
                viewHolder.setLimitText(R.id.hotel_name, item.getHotelName())
                        .setText(R.id.batch_id, "任务批次:" + item.getBatchId())
                        .setText(R.id.batch_status, (item.getBatchStatus() > 1) ? "已完成" : "未完成");

                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SkillBindDetailResultFragment fragment = new SkillBindDetailResultFragment();
                        Bundle arguments = new Bundle();
                        // The detail fragment receives BATCHID and SHOPID as longs, the same keys
                        // SkillListFragment.setBatchUploadResult uses.
                        arguments.putLong("BATCHID", item.getBatchId());
                        arguments.putLong("SHOPID",item.getShopId());
                        fragment.setArguments(arguments);
                        addFragment(fragment);
                    }
                });
            }
        };
        // The RecyclerView is given the wrapper, not mAdapter, so every change notification in
        // this class goes through mLoadMoreWrapper.
        mLoadMoreWrapper = new LoadMoreWrapper<>(mAdapter);
        mLoadMoreWrapper.setEmptyView(R.layout.empty_layout);
        mLoadMoreWrapper.setLoadMoreView(R.layout.default_loading);
        mLoadMoreWrapper.notifyDataSetChanged();
        mLoadMoreWrapper.setNoDataView(R.layout.default_nomoredata);
        mLoadMoreWrapper.setEmptyView(R.layout.empty_layout);
        mLoadMoreWrapper.setOnLoadMoreListener(new LoadMoreWrapper.OnLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                // The next page number is computed here, before the request is sent.
                page++;
                getBatchTaskListInfo(page, size);
            }
        });
        rvHistoryList.setAdapter(mLoadMoreWrapper);
        rvHistoryList.setLayoutManager(new LinearLayoutManager(getContext()));
        rvHistoryList.addItemDecoration(new DividerItemDecoration(getContext(), OrientationHelper.VERTICAL));
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // The host activity must implement BackHandleInterface, otherwise a ClassCastException is
        // thrown before any data is requested. The fragment registers itself as the selected
        // fragment, and onDestroy clears this with null.
        if (getBaseActivity() instanceof BackHandleInterface) {
            backHandleInterface = (BackHandleInterface) getBaseActivity();
            backHandleInterface.onSelectedFragment(this);
        } else {
            throw new ClassCastException("Hosting Activity must be implement BackHandleInterface");
        }
        getBatchTaskListInfo(page, size);
    }

    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        if (backHandleInterface != null) {
            backHandleInterface.onSelectedFragment(null);
            backHandleInterface = null;
        }

        if (mHandler != null) {
            // Passing null removes every pending callback and message on this handler.
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

}
