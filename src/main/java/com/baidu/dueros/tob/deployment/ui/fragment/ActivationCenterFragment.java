/*
 * Shows a shop's activated devices as a two-column grid that loads 20 rows per request. It lets
 * the user pick devices, pass them on to skill authorization, and open detail, activation and
 * skill screens as added fragments. Requests go to ActivationCenterPresenter, which answers
 * through the ActivationCenterView callbacks refreshData, refreshSearchData, loadMoreData and the
 * error setters. Those callbacks share page, query and activationBeanList: a refresh or search
 * replaces the list and resets page to 1, while loading more appends rows and advances page.
 * initData writes to views that initView looks up.
 */
package com.baidu.dueros.tob.deployment.ui.fragment;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.dueros.tob.deployment.R;
import com.baidu.dueros.tob.deployment.adapter.InvitationAdapter;
import com.baidu.dueros.tob.deployment.bean.ActivationBean;
import com.baidu.dueros.tob.deployment.bean.WrapActivatedDeviceInfoBean;
import com.baidu.dueros.tob.deployment.holder.ViewHolder;
import com.baidu.dueros.tob.deployment.listener.OnItemClickListener;
import com.baidu.dueros.tob.deployment.listener.OnItemLongClickListener;
import com.baidu.dueros.tob.deployment.listener.OnLoadMoreListener;
import com.baidu.dueros.tob.deployment.presenter.ActivationCenterPresenter;
import com.baidu.dueros.tob.deployment.proxy.ClickProxy;
import com.baidu.dueros.tob.deployment.utils.NetWorkUtil;
import com.baidu.dueros.tob.deployment.view.ActivationCenterView;
import com.highbuilding.commonui.widget.LoadingDialog;
import com.highbuilding.commonui.widget.TitleBar;

import java.util.ArrayList;
import java.util.List;

import scut.carson_ho.searchview.ICallBack;
import scut.carson_ho.searchview.SearchView;

/**
 * 激活码中心fragment
 */
public class ActivationCenterFragment extends MvpBaseFragment<ActivationCenterView, ActivationCenterPresenter> implements SwipeRefreshLayout.OnRefreshListener, OnLoadMoreListener, ActivationCenterView {
    public static final int ENTER_AUTO_LOGIN = 1001;
    public static final int LOGIN_FAIL = 1002;
    public static final int LOGIN_SUCCESS = 1003;
    public static final int LOGIN_CANCEL = 1004;
    public static final int ENTER_AUTO_AUTH = 1005;
    public static final int OAUTH_SUCCESS = 1006;
    public static final int OAUTH_FAIL = 1007;
    private LinearLayout emptyRootLl;
    private Button deviceActivationBtn;
    private RecyclerView activationCodeRv;
    private SwipeRefreshLayout activationCodeSrl;
    private TitleBar activationCenterTb;
    private TextView tvActivated;
    private InvitationAdapter mInvitationAdapter;
    /**
     * Rows behind the grid. refreshData and refreshSearchData replace this list as a whole and
     * loadMoreData appends to it. It is also the list that every selection call hands to the
     * presenter.
     */
    private List<ActivationBean> activationBeanList = new ArrayList<>();
    private LoadingDialog mLoadingDialog = null;
    /**
     * The last page number shown. onLoadMore asks for page + 1 and loadMoreData advances page once
     * the answer comes. After a refresh (page 1), the first load more asks for page 2 and leaves
     * page at 2.
     */
    private int page = 1;
    /**
     * Rows per request. refreshSearchData also compares a search's first page with it to tell
     * whether more matches can exist.
     */
    private int pageSize = 20;
    private String shopId;
    private String shopName;
    private String skillId;
    private String skillName;
    /** The search shown, or null for the whole list; loading more keeps to it. */
    private String query;
    /** The search last asked for, shown once its first page arrives. */
    private String searchQuery;
    private TextView tvSelectedDeviceCnt;
    private TextView tvSelectAll;
    private TextView tvUnSelectAll;
    private Button btActiveSkill;
    private TextView tvSkillName;
    private TextView tvSkillId;
    private LoadingDialog.Builder loadBuilder;
    private SearchView msearchView;
    /**
     * The last count reported through setSelectedDeviceCnt. The skill install button will not go
     * on while it is zero or less.
     */
    private int selectedDeviceCnt;
    /**
     * Dismissing the loading dialog, whether the user cancels it or setProgressBarVisiblity hides
     * it, drops the presenter's pending tasks.
     */
    private DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {

            presenter.removeAllTasks();
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_activation_center;
    }

    @Override
    protected void initView(View view) {
        emptyRootLl = (LinearLayout) view.findViewById(R.id.ll_empty_root);
        deviceActivationBtn = (Button) view.findViewById(R.id.btn_device_activation);
        activationCodeSrl = (SwipeRefreshLayout) view.findViewById(R.id.srl_activation_code);
        activationCodeRv = (RecyclerView) view.findViewById(R.id.rv_activation_code);
        activationCenterTb = (TitleBar) view.findViewById(R.id.tb_activation_center);
        // Every click target goes through the one clickProxy, whose listener switches on the view
        // id.
        activationCenterTb.getLeftBackTextTv().setOnClickListener(clickProxy);
        tvActivated = activationCenterTb.getRightTextTv();
        deviceActivationBtn.setOnClickListener(clickProxy);
        activationCodeSrl.setOnRefreshListener(this);
        activationCodeSrl.setColorSchemeColors(Color.RED, Color.BLUE);
        tvSkillName = (TextView) view.findViewById(R.id.skill_name);
        tvSkillId = (TextView) view.findViewById(R.id.skill_id);
        tvSelectedDeviceCnt = (TextView) view.findViewById(R.id.selected_devicecnt);
        tvSelectAll = (TextView) view.findViewById(R.id.select_all);
        tvSelectAll.setOnClickListener(clickProxy);
        tvUnSelectAll = (TextView) view.findViewById(R.id.unselect_all);
        tvUnSelectAll.setOnClickListener(clickProxy);
        btActiveSkill = (Button) view.findViewById(R.id.btn_device_skillinstall);
        btActiveSkill.setOnClickListener(clickProxy);
        // Two columns, so each grid row holds two devices.
        activationCodeRv.setLayoutManager(new GridLayoutManager(getContext(), 2));
        // The dialog is built only once per fragment instance, so a repeated initView keeps the
        // first dialog and its dismiss listener.
        if (mLoadingDialog == null) {
            loadBuilder = new LoadingDialog.Builder(context)
                    .setMessage(getString(R.string.activation_code_authorization))
                    .setCancelable(true)
                    .setCancelOutside(false);
            mLoadingDialog = loadBuilder.create();
            mLoadingDialog.setOnDismissListener(onDismissListener);
        }
        // The adapter starts with no rows; refreshData fills it. The three layouts are what it
        // shows while loading more, after a failed load and at the end.
        mInvitationAdapter = new InvitationAdapter(context, null, true);
        mInvitationAdapter.setHasStableIds(true);
        mInvitationAdapter.setLoadingView(R.layout.load_loading_layout);
        mInvitationAdapter.setLoadFailedView(R.layout.load_failed_layout);
        mInvitationAdapter.setLoadEndView(R.layout.load_end_layout);
        mInvitationAdapter.setOnLoadMoreListener(this);
        mInvitationAdapter.setOnItemClickListener(new OnItemClickListener<ActivationBean>() {
            @Override
            public void onItemClick(ViewHolder holder, ActivationBean bean, int position) {
                // Selection lives on the bean itself, so it survives rebinding. Only the tapped
                // row is redrawn before the count is worked out from the whole list.
                bean.setSelected(!bean.isSelected());
                mInvitationAdapter.notifyItemChanged(position);
                // 回调
                presenter.upDateSelectDeviceCnt(activationBeanList);
            }
        });
        mInvitationAdapter.setOnItemLongClickListener(new OnItemLongClickListener<ActivationBean>() {
            @Override
            public void onItemLongClick(ViewHolder holder, ActivationBean bean, int position) {
                // The detail screen gets the device's serial number, account, room and type, plus
                // this fragment's shop id.
                Bundle data = new Bundle();
                data.putString("CUID", bean.getSerialNumber());
                data.putString("ACCOUNT_UNAME", bean.getActivationAccount());
                data.putString("SHOPID", shopId);
                data.putString("ROOMNAME", bean.getRoomNumber());
                data.putInt("DEVICETYPE", bean.getDeviceType());
                ActivationDetailFragment activationDetailFragment = new ActivationDetailFragment();
                activationDetailFragment.setArguments(data);
                addFragment(activationDetailFragment);
            }
        });
        activationCodeRv.setAdapter(mInvitationAdapter);

        msearchView = (SearchView) view.findViewById(R.id.search_view);
        msearchView.setOnClickSearch(new ICallBack() {
            @Override
            public void searchAciton(String query) {
                // The search's first page replaces the list through refreshSearchData; loading more
                // then asks for the search's next page.
                searchQuery = query;
                // query is not changed here, so a load more before this answer arrives still
                // follows the previous query.
                presenter.searchData(Integer.parseInt(shopId), query, 1, pageSize);
            }
        });
    }

    @Override
    protected ActivationCenterPresenter createPresenter() {
        return new ActivationCenterPresenter(context);
    }

    @Override
    protected void initData(Bundle arguments) {
        if (arguments != null) {
            // All four values come from the arguments; any that are missing stay null.
            shopId = arguments.getString("SHOPID");
            shopName = arguments.getString("SHOPNAME");
            skillId = arguments.getString("SKILLID");
            skillName = arguments.getString("SKILLNAME");

            // A skill id means the screen was opened for one skill, so its name and id are shown.
            // The title becomes the shop name whenever one was passed.
            if (skillId != null) {
                tvSkillName.setVisibility(View.VISIBLE);
                tvSkillId.setVisibility(View.VISIBLE);
                tvSkillName.setText(skillName);
                tvSkillId.setText(skillId);
            } else {
                if (shopName != null) {
                    activationCenterTb.getTitleTv().setText(shopName);
                }
            }
            if (shopName != null) {
                activationCenterTb.getTitleTv().setText(shopName);
            }
        }
        // The list is empty on a fresh instance, so the empty view shows until the first page
        // arrives.
        if (activationBeanList.size() <= 0) {
            emptyRootLl.setVisibility(View.VISIBLE);
        } else {
            emptyRootLl.setVisibility(View.GONE);
        }
        presenter.refreshData(Integer.parseInt(shopId), page, pageSize);
        // The selected-count label starts at zero until the presenter reports a count.
        String text = String.format(context.getString(R.string.selecteddevice), 0);
        tvSelectedDeviceCnt.setText(text);
    }

    @Override
    public void loadMoreData(WrapActivatedDeviceInfoBean.Data data) {
        // page advances on every answer, even an empty one. A failed request goes to
        // setLoadMoreError instead and leaves page alone, so a retry asks for the same page.
        page += 1;
        // A missing or empty page means nothing more to append, so the adapter shows its end state
        // instead.
        if (data != null && data.getList() != null && data.getList().size() > 0) {
            List<WrapActivatedDeviceInfoBean.DeviceInfos> list = data.getList();
            List<ActivationBean> newBeanList = new ArrayList<ActivationBean>();
            for (int i = 0; i < list.size(); i++) {
                newBeanList.add(new ActivationBean(list.get(i).getRoomId(), list.get(i).getUname(), list.get(i).getCuid(), list.get(i).getBotId(), list.get(i).getAccountType()));
            }
            activationBeanList.addAll(newBeanList);
            // Pull-to-refresh is switched off in onLoadMore and back on in each outcome, so a
            // refresh cannot replace the list while a page is being appended.
            activationCodeSrl.setEnabled(true);
            mInvitationAdapter.setLoadMoreData(newBeanList);
            // 加载更多时，更新选中的设备信息
            presenter.upDateSelectDevice(activationBeanList);
        } else {
            activationCodeSrl.setEnabled(true);
            mInvitationAdapter.loadEnd();
        }
    }

    @Override
    public void onLoadMore(boolean isReload) {
        activationCodeSrl.setEnabled(false);
        // query is null after a refresh, so the next page is of the whole list; after a search it
        // carries the search text.
        presenter.loadMoreData(Integer.parseInt(shopId), query, page + 1, pageSize);
    }

    @Override
    public void onRefresh() {
        // Back to the whole list: page restarts at 1 and the search is dropped, so later loads
        // follow the full list again.
        page = 1;
        query = null;
        // The load view is cleared only when the row count is a whole number of pages, for example
        // 0, 20 or 40 rows. With 35 rows it is left as it is.
        if (activationBeanList.size() % pageSize == 0) {
            mInvitationAdapter.clearLoadView();
        }
        presenter.refreshData(Integer.parseInt(shopId), page, pageSize);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void refreshData(WrapActivatedDeviceInfoBean.Data data) {
        // No data empties the list and shows the empty view. Data whose list is null leaves the
        // current rows and the refresh spinner as they are.
        if (data == null) {
            activationCodeSrl.setRefreshing(false);
            activationBeanList.clear();
            mInvitationAdapter.reset();
            mInvitationAdapter.setNewData(activationBeanList);
            emptyRootLl.setVisibility(View.VISIBLE);
            return;
        }
        if (data.getList() != null) {
            List<WrapActivatedDeviceInfoBean.DeviceInfos> list = data.getList();
            List<ActivationBean> newBeanList = new ArrayList<ActivationBean>();
            for (int i = 0; i < list.size(); i++) {
                newBeanList.add(new ActivationBean(list.get(i).getRoomId(), list.get(i).getUname(), list.get(i).getCuid(), list.get(i).getBotId(), list.get(i).getAccountType()));
            }
            // The new list replaces the old one rather than clearing it, and the adapter is reset
            // before it gets the new rows.
            activationBeanList = newBeanList;
            activationCodeSrl.setRefreshing(false);
            mInvitationAdapter.reset();
            mInvitationAdapter.setNewData(activationBeanList);
            emptyRootLl.setVisibility(View.VISIBLE);
            // Ends GONE when any row exists and VISIBLE when the page came back empty.
            emptyRootLl.setVisibility(activationBeanList.size() > 0 ? View.GONE : View.VISIBLE);
            // The header shows the presenter's total, not the number of rows loaded, which is at
            // most pageSize after a refresh.
            tvActivated.setText("已激活:" + presenter.getTotalCnt() + "台");
        }
    }

    @Override
    public void refreshSearchData(WrapActivatedDeviceInfoBean.Data data) {
        // page and query change only when the search answers, so the shown list and the paging
        // state change together.
        page = 1;
        query = searchQuery;
        if (data == null) {
            activationCodeSrl.setRefreshing(false);
            activationBeanList.clear();
            mInvitationAdapter.reset();
            mInvitationAdapter.setNewData(activationBeanList);
            emptyRootLl.setVisibility(View.VISIBLE);
            return;
        }
        if (data.getList() != null) {
            List<WrapActivatedDeviceInfoBean.DeviceInfos> list = data.getList();
            List<ActivationBean> newBeanList = new ArrayList<ActivationBean>();
            for (int i = 0; i < list.size(); i++) {
                newBeanList.add(new ActivationBean(list.get(i).getRoomId(), list.get(i).getUname(), list.get(i).getCuid(), list.get(i).getBotId(), list.get(i).getAccountType()));
            }
            activationBeanList = newBeanList;
            activationCodeSrl.setRefreshing(false);
            mInvitationAdapter.reset();
            mInvitationAdapter.setNewData(activationBeanList);
            // A short page holds the last matches; after a full one, loading more asks for the next.
            if (activationBeanList.size() < pageSize) {
                mInvitationAdapter.loadEnd();
            }
            emptyRootLl.setVisibility(View.VISIBLE);
            emptyRootLl.setVisibility(activationBeanList.size() > 0 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void setAllDeviceStatus() {
        // Redraws every row at once, as needed after selection flags change on many beans without
        // per-item notifications.
        mInvitationAdapter.notifyDataSetChanged();
    }

    @Override
    public void setErrorMessage(int errno, String message) {
        // Hides the loading dialog through the presenter, then shows the message as a long toast.
        presenter.setProgressBarVisiblity(View.GONE);
        showToastLong(message);
    }

    @Override
    public void setLoadMoreError(int errno, String message) {
        // Re-enables pull-to-refresh and shows the failed footer; page stays as it was for a
        // retry.
        activationCodeSrl.setEnabled(true);
        mInvitationAdapter.loadFailed();
    }

    @Override
    public void setProgressBarVisiblity(int visiblity) {
        // Any value other than VISIBLE, INVISIBLE included, dismisses the dialog.
        if (visiblity == View.VISIBLE) {
            mLoadingDialog.show();
        } else {
            mLoadingDialog.dismiss();
        }
    }

    @Override
    public void setRefreshError(int errno, String message) {
        // Stops the spinner and rebinds the rows already held, so a failed refresh keeps the
        // previous list on screen.
        if (activationCodeSrl.isRefreshing()) {
            activationCodeSrl.setRefreshing(false);
        }
        mInvitationAdapter.reset();
        mInvitationAdapter.setNewData(activationBeanList);
    }

    @Override
    public void setSelectedDeviceCnt(int cnt) {
        // The resource string takes the count as its one format argument.
        String text = String.format(context.getString(R.string.selecteddevice), cnt);
        tvSelectedDeviceCnt.setText(text);
        selectedDeviceCnt = cnt;
    }

    private ClickProxy clickProxy = new ClickProxy(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BaseFragment activationFragment = null;
            switch (v.getId()) {
                case R.id.tv_left_text:
                    // The title bar's back text pops this fragment.
                    removeCurrentFragment();
                    break;
                case R.id.btn_device_activation:

                    // The network is checked before device type selection opens; without it, only
                    // a short toast is shown.
                    if(NetWorkUtil.isNetworkConnected(context)){
                        Bundle data = new Bundle();
                        data.putString("SHOPID", shopId);
                        data.putString("SHOPNAME", shopName);
                        data.putString("TYPE", "TYPE_ACTIVATION");
                        activationFragment = new DeviceTypeSelectFragment();
                        activationFragment.setArguments(data);
                        addFragment(activationFragment);
                    } else {
                        Toast.makeText(context, getString(R.string.network_fail), Toast.LENGTH_SHORT).show();
                    }

                    break;
                case R.id.btn_device_skillinstall:
                    // selectedDeviceCnt changes only in setSelectedDeviceCnt, so this check is as
                    // current as the presenter's last report.
                    if (selectedDeviceCnt <= 0){
                        showToast("请选择要授权的设备");
                        return;
                    }
                    Bundle data = new Bundle();
                    data.putString("SHOPID", shopId);
                    data.putString("SHOPNAME", shopName);
                    data.putString("TYPE", "TYPE_BATCHAUTH");
                    SkillListFragment skillListFragment = new SkillListFragment();
                    skillListFragment.setArguments(data);
                    // The selection is saved through the presenter before the skill list opens,
                    // with TYPE_BATCHAUTH marking a batch over the chosen devices.
                    presenter.saveSelectedDevice(activationBeanList);
                    addFragment(skillListFragment);
                    break;

                case R.id.select_all:
                    // Select all and unselect all pass the same list with true or false.
                    presenter.upDateSelectDevice(activationBeanList,true);
                    break;

                case R.id.unselect_all:
                    presenter.upDateSelectDevice(activationBeanList,false);
                    break;
                default:
                    break;
            }
        }
    });

    @Override
    public void showLoginStatue(){

    }
}
