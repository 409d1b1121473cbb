/*
 * Loads shop entries through the presenter and lists those with state 1 in a pull-to-refresh list.
 * It searches them by name, and a tapped row opens ActivationCenterFragment with that shop's id
 * and name. The presenter reports back through the HotelListView methods: setProgressBarVisiblity
 * shows or hides a loading dialog, setErrorMessage ends refreshing with a toast, and setHotelList
 * rebuilds the rows. initData requires the hosting activity to implement BackHandleInterface and
 * registers this fragment with it; onDestroy unregisters it. Dismissing the loading dialog cancels
 * the presenter's pending tasks.
 */
package com.baidu.dueros.tob.deployment.ui.fragment;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.baidu.dueros.tob.deployment.R;
import com.baidu.dueros.tob.deployment.bean.HotelIntroBean;
import com.baidu.dueros.tob.deployment.bean.WrapHotelIntroBean;
import com.baidu.dueros.tob.deployment.listener.BackHandleInterface;
import com.baidu.dueros.tob.deployment.presenter.HotelListPresenter;
import com.baidu.dueros.tob.deployment.proxy.ClickProxy;
import com.baidu.dueros.tob.deployment.ui.DividerItemDecoration;
import com.baidu.dueros.tob.deployment.view.HotelListView;
import com.bumptech.glide.Glide;
import com.highbuilding.commonui.CircleImageView;
import com.highbuilding.commonui.CommonAdapter;
import com.highbuilding.commonui.base.ViewHolder;
import com.highbuilding.commonui.widget.LoadingDialog;
import com.highbuilding.commonui.widget.TitleBar;
import com.highbuilding.commonui.wrapper.LoadMoreWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import scut.carson_ho.searchview.ICallBack;
import scut.carson_ho.searchview.SearchView;
import scut.carson_ho.searchview.bCallBack;

/**
 * hotellist 页面
 */
public class HotelListFragment extends MvpBaseFragment<HotelListView, HotelListPresenter> implements SwipeRefreshLayout.OnRefreshListener, HotelListView {
    /**
     * Public and static, so shared by every instance and reachable from other classes.
     */
    public static Map<String,String> mpBotIdBotName = new HashMap<>();
    /**
     * Maps shop id to shop name for each active shop seen by setHotelList; entries are never
     * removed here, so shops from earlier loads remain.
     */
    public static Map<Long,String> hotelInfo = new HashMap<>();

    private SearchView msearchView;
    private TitleBar titleBar;
    private LoadMoreWrapper mLoadMoreWrapper;
    private RecyclerView mrecyclerView;
    private LoadingDialog mLoadingDialog = null;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Backing list of the adapter, rebuilt on every setHotelList call.
     */
    private List<HotelIntroBean> mDatas = new ArrayList<>();
    private CommonAdapter<HotelIntroBean> mAdapter;

    /**
     * Last list passed to setHotelList, including inactive entries; null until the first load
     * arrives.
     */
    private List<WrapHotelIntroBean.Data> mlist;
    private BackHandleInterface backHandleInterface;
    /**
     * The dialog is cancelable, so backing out of it also ends up here and cancels the running
     * requests.
     */
    private DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            presenter.removeAllTasks();
        }
    };

    /**
     * rl_skillid replaces this screen with SkillListFragment, while the right title image stacks
     * SkillBindResultListFragment on top without removing this one.
     */
    private ClickProxy clickProxy = new ClickProxy(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BaseFragment baseFragment;
            switch (v.getId()) {
                case R.id.rl_skillid:
                    removeCurrentFragment();
                    baseFragment = new SkillListFragment();
                    break;
                case R.id.tv_left_text:
                    removeCurrentFragment();
                    // Back only removes this fragment, so it returns before addFragment.
                    return;
                case R.id.iv_right_image:
                    baseFragment = new SkillBindResultListFragment();
                    break;
                default:
                    return;
            }
            addFragment(baseFragment);

        }
    });

    /**
     * Called from MvpBaseFragment.onCreate; it goes through newPresenter so a subclass can supply
     * another presenter.
     */
    @Override
    protected HotelListPresenter createPresenter() {
        return newPresenter();
    }

    @Override
    protected void initView(final View view) {
        titleBar = (TitleBar) view.findViewById(R.id.tb_hotellist);
        titleBar.getLeftBackTextTv().setOnClickListener(clickProxy);
        titleBar.getRightImageIv().setOnClickListener(clickProxy);
        mrecyclerView = (RecyclerView) view.findViewById(R.id.rv_hotelinfo);
        msearchView = (SearchView) view.findViewById(R.id.search_view);


        mAdapter = new CommonAdapter<HotelIntroBean>(getContext(),
                R.layout.item_hotelintro, mDatas) {

            // The shop id is shown as "id:" plus the number, and the logo is loaded at 180 by 180
            // pixels into the round image.
            @Override
            protected void bindItem(ViewHolder holder, final HotelIntroBean item, int position) {
                holder.setLimitText(R.id.hotel_name, item.getHotelName()).setText(R.id.hotel_id, "id:" + item.getShopId());
                CircleImageView imageView = holder.getView(R.id.avator);
                Glide.with(HotelListFragment.this.getContext()).load(item.getPicUrl()).override(180, 180).into(imageView);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The shop id goes into the bundle as a string under SHOPID, not as a
                        // long.
                        ActivationCenterFragment centerFragment = new ActivationCenterFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("SHOPID", "" + item.getShopId());
                        bundle.putString("SHOPNAME", item.getHotelName());
                        centerFragment.setArguments(bundle);
                        addFragment(centerFragment);
                    }
                });
            }
        };


        // The recycler receives the wrapper, not mAdapter, so later refreshes are sent to the
        // wrapper.
        mLoadMoreWrapper = new LoadMoreWrapper<>(mAdapter);
        mLoadMoreWrapper.setEmptyView(R.layout.empty_layout);
        mLoadMoreWrapper.setLoadMoreView(R.layout.default_loading);
        mLoadMoreWrapper.notifyDataSetChanged();
        mLoadMoreWrapper.setNoDataView(R.layout.default_nomoredata);
        mrecyclerView.setAdapter(mLoadMoreWrapper);
        mrecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mrecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), 1));

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl_refresh);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeColors(Color.RED,Color.BLUE);
        // Back can cancel the dialog, but a touch outside it cannot; either way of closing
        // triggers onDismissListener.
        mLoadingDialog = new LoadingDialog.Builder(context)
                .setMessage(getString(R.string.loading))
                .setCancelable(true)
                .setCancelOutside(false).create();
        mLoadingDialog.setOnDismissListener(onDismissListener);

        msearchView.setOnClickSearch(new ICallBack() {
            @Override
            public void searchAciton(String hotelName) {
                // searchHotel shows the matches through setHotelList, which would keep them as mlist;
                // mlist keeps the whole list, and there is nothing to search before it has loaded.
                List<WrapHotelIntroBean.Data> all = mlist;
                // The search runs over the full list, inactive shops included, and setHotelList
                // then filters the matches by state again.
                if (all != null) {
                    presenter.searchHotel(hotelName, all);
                    mlist = all;
                }
            }
        });

        // Backing out of the search box does nothing here.
        msearchView.setOnClickBack(new bCallBack() {
            @Override
            public void backAciton() {
            }
        });

    }


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_hotellist;
    }

    @Override
    protected void initData(Bundle bundle) {
        // A host that does not implement BackHandleInterface fails fast with ClassCastException,
        // before any data is requested.
        if (!(getBaseActivity() instanceof BackHandleInterface)) {
            throw new ClassCastException("Hosting Activity must be implement BackHandleInterface");
        } else {
            backHandleInterface = (BackHandleInterface) getBaseActivity();
            // Mark this fragment as the selected Fragment.
            backHandleInterface.onSelectedFragment(this);
        }
        // The result arrives later through setHotelList, or through setErrorMessage on failure.
        presenter.getHotelList();

    }


    /**
     * Only delegates to the base class.
     */
    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }

    /**
     * Protected factory, kept separate from createPresenter so subclasses can replace it.
     */
    protected HotelListPresenter newPresenter() {
        return new HotelListPresenter(context);
    }

    @Override
    public void onDestroy() {
        // Clears the registration so the activity no longer holds this destroyed fragment.
        if (null != backHandleInterface) {
            backHandleInterface.onSelectedFragment(null);
            backHandleInterface = null;
        }
        super.onDestroy();
    }

    /**
     * A pull reloads the whole list; the spinner stops in setHotelList or setErrorMessage.
     */
    @Override
    public void onRefresh() {
        presenter.getHotelList();
    }

    /**
     * Left empty; nothing on this screen reacts to login status.
     */
    @Override
    public void showLoginStatue() {

    }

    @Override
    public void setProgressBarVisiblity(int visible) {
        // Any value other than VISIBLE, such as GONE or INVISIBLE, dismisses the dialog, which
        // also fires onDismissListener.
        if (visible == View.VISIBLE) {
            mLoadingDialog.show();
        } else {
            mLoadingDialog.dismiss();
        }
    }

    @Override
    public void setErrorMessage(int responseCode, String message) {
        // Stops the spinner so the user can pull again; the rows already shown are kept.
        swipeRefreshLayout.setRefreshing(false);
        showToast(message);
    }

    @Override
    public void setHotelList(List<WrapHotelIntroBean.Data> list) {
        // Only entries with state 1 become rows; for three entries with states 1, 0, 1 the list
        // shows two rows and hotelInfo gains two ids. An empty list leaves no rows, so the wrapper
        // can show its empty view.
        mDatas.clear();
        for (WrapHotelIntroBean.Data entry : list) {
            if(entry.getState() == 1) {
                HotelIntroBean hotelIntroBean = new HotelIntroBean(entry.getShopName(), 0, 0, entry.getShopId());
                mDatas.add(hotelIntroBean);
                // A null or empty logo leaves the picture URL at whatever the HotelIntroBean
                // constructor set.
                if (entry.getShopLogo() != null && !entry.getShopLogo().equals("")) {
                    hotelIntroBean.setPicUrl(entry.getShopLogo());
                }
                hotelInfo.put(entry.getShopId(), entry.getShopName());
            }
        }
        mLoadMoreWrapper.notifyDataSetChanged();
        // Switches the wrapper to its no-more-data state after each load.
        mLoadMoreWrapper.setNoDataStatus(true);
        swipeRefreshLayout.setRefreshing(false);
        // Stored before filtering, so later searches also see inactive entries.
        mlist = list;
    }
}
