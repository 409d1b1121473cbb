/*
 * Lets the user search a shop's activated devices by keyword and shows the matches in a list with
 * pull-to-refresh and paged load-more. A search starts in onEditorAction, which checks the input
 * and the network, stores the trimmed text in queryText, resets page to 1 and asks the presenter.
 * The presenter answers through setVerificationBeanByInvitationCode, refreshData, loadMoreData or
 * one of the error callbacks. Refresh and load-more share page, queryText and activationBeanList,
 * so they always repeat the last submitted query. The field's right-hand drawable serves as a
 * clear button, and touches on the field or the list show or hide the keyboard.
 */
package com.baidu.dueros.tob.deployment.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.dueros.tob.deployment.R;
import com.baidu.dueros.tob.deployment.adapter.InvitationAdapter;
import com.baidu.dueros.tob.deployment.bean.ActivationBean;
import com.baidu.dueros.tob.deployment.bean.WrapActivatedDeviceInfoBean;
import com.baidu.dueros.tob.deployment.listener.OnLoadMoreListener;
import com.baidu.dueros.tob.deployment.presenter.ActivationSearchPresenter;
import com.baidu.dueros.tob.deployment.proxy.ClickProxy;
import com.baidu.dueros.tob.deployment.utils.ImeUtil;
import com.baidu.dueros.tob.deployment.utils.NetWorkUtil;
import com.baidu.dueros.tob.deployment.view.ActivationSearchView;
import com.highbuilding.commonui.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 房间搜索界面
 */
public class ActivationSearchFragment extends MvpBaseFragment<ActivationSearchView, ActivationSearchPresenter> implements DialogInterface
        .OnDismissListener, SwipeRefreshLayout.OnRefreshListener, TextWatcher, View.OnTouchListener,
        TextView.OnEditorActionListener, OnLoadMoreListener, ActivationSearchView {

    /**********************
     * 带入门店的ID
     *******************/
    private int shopId;
    /**********************
     * 带入房间的code
     *******************/
    private String invitationCode;

    private SwipeRefreshLayout historySearchSrl;
    private RecyclerView searchHistoryRv;
    private TextView searchCancelTv;
    private EditText searchEt;
    private LoadingDialog loadingDialog;
    private LinearLayout emptyRootLl;
    /**
     * Last page number that was loaded. A new search or a refresh resets it to 1, and only
     * loadMoreData raises it, so load-more always asks for page + 1.
     */
    private int page = 1;
    /**
     * Sent with every request. onRefresh also checks whether the list length is a whole multiple
     * of it.
     */
    private int pageSize = 20;
    /**
     * Rows currently shown. A successful search or refresh replaces it with a new list, load-more
     * appends to it, and an empty response clears it.
     */
    private List<ActivationBean> activationBeanList = new ArrayList<>();
    private InvitationAdapter mInvitationAdapter;
    /**********************
     * 搜索的关键字
     *******************/
    private String queryText;
    /**
     * The search field's compound drawables, captured in initData. Index 0 stays as the left icon,
     * and index 2 is shown as a clear button only while the field has text. onDestroyView sets
     * this to null, and onTouch checks for that before testing for the clear button.
     */
    private Drawable[] compoundDrawables;

    /**
     * 点击事件的代理
     */
    private ClickProxy clickProxy = new ClickProxy(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_search_cancel: //点击取消退出搜索模式，切换到列表模式
                    // Cancel leaves search mode by removing this fragment.
                    removeCurrentFragment();
                    break;
            }
        }
    });

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_activation_search;
    }

    @Override
    protected void initView(View view) {
        emptyRootLl = (LinearLayout) view.findViewById(R.id.ll_empty_root);
        historySearchSrl = (SwipeRefreshLayout) view.findViewById(R.id.srl_history_search);
        searchHistoryRv = (RecyclerView) view.findViewById(R.id.rv_search_history);
        searchCancelTv = (TextView) view.findViewById(R.id.tv_search_cancel);
        searchEt = (EditText) view.findViewById(R.id.et_search);
        searchEt.setFocusable(true);
        searchEt.setFocusableInTouchMode(true);

        searchCancelTv.setOnClickListener(clickProxy);
        //设置输入搜索按钮的监听事件
        searchEt.setOnEditorActionListener(this);
        //给搜索框设置输入文本框改变的事件
        searchEt.addTextChangedListener(this);
        //设置EditText的手指触摸监听事件
        searchEt.setOnTouchListener(this);
        // The list shares this touch listener so that touching the results hides the keyboard.
        searchHistoryRv.setOnTouchListener(this);
        //设置刷新的监听事件
        historySearchSrl.setOnRefreshListener(this);
        historySearchSrl.setColorSchemeColors(Color.RED, Color.BLUE);

        /*****************adapter与recyclerview绑定*****************/
        mInvitationAdapter = new InvitationAdapter(context, null, true);
        // The adapter starts with no data. These layouts are the footers shown while a page loads,
        // when a load fails, and when no more data remains.
        mInvitationAdapter.setLoadingView(R.layout.load_loading_layout);
        mInvitationAdapter.setLoadFailedView(R.layout.load_failed_layout);
        mInvitationAdapter.setLoadEndView(R.layout.load_end_layout);
        // The adapter calls onLoadMore when the list needs another page.
        mInvitationAdapter.setOnLoadMoreListener(this);
        searchHistoryRv.setLayoutManager(new LinearLayoutManager(context));
        searchHistoryRv.setAdapter(mInvitationAdapter);
    }

    @Override
    protected void initData(Bundle bundle) {
        // 设置搜索框提示文字的字体大小
        SpannableString ss = new SpannableString(getString(R.string.search_by_room_or_activation_or_serial));
        // 13 with dip set to true means 13dp. The span covers the whole hint, so only the hint
        // text is resized.
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(13, true);
        ss.setSpan(ass, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        searchEt.setHint(ss);

        // 获取输入框绘制的图片，获取完后先清除输入框的绘制图片
        compoundDrawables = searchEt.getCompoundDrawables();
        // Only the left icon is kept at first; afterTextChanged brings back index 2 once text is
        // typed.
        searchEt.setCompoundDrawables(compoundDrawables[0], null, null, null);
        // A null bundle would throw here. The shop id and the code come from the caller's
        // arguments.
        shopId = bundle.getInt("ACTIVATION_SHOPID");
        invitationCode = bundle.getString("ACTIVATION_CODE");

    }

    @Override
    protected ActivationSearchPresenter createPresenter() {
        return new ActivationSearchPresenter(context);
    }

    @Override
    public void onRefresh() {
        //刷新时默认为第一页
        page = 1;

        // The load-more footer is cleared only when the row count is a whole multiple of pageSize,
        // including zero. For example, 40 rows with pageSize 20 clears it, but 35 rows leaves it.
        if (activationBeanList.size() % pageSize == 0) {
            mInvitationAdapter.clearLoadView();
        }
        // Fetches page 1 again with the last submitted queryText. The result arrives in
        // refreshData or setRefreshError.
        presenter.refreshData(shopId, queryText, page, pageSize);
    }

    @Override
    public void onLoadMore(boolean forceLoad) {
        // Pull-to-refresh is turned off while a page loads, so a refresh cannot start in the
        // middle of a load-more. loadMoreData and setLoadMoreError turn it back on.
        historySearchSrl.setEnabled(false);
        // page only moves forward once a response reaches loadMoreData, so a failed request leaves
        // it as it was and a retry asks for the same page.
        presenter.loadMoreData(shopId, queryText, page + 1, pageSize);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        //通过TextUtils工具类来判断输入框内是否含有字符
        if (TextUtils.isEmpty(s.toString())) {
            //当搜索内容为空的时候隐藏删除按钮,将画入的删除按钮重置
            searchEt.setCompoundDrawables(compoundDrawables[0], null, null, null);
        } else {
            //当搜索的内容不为空的时候重新给搜索按钮画上删除按钮
            searchEt.setCompoundDrawables(compoundDrawables[0], null, compoundDrawables[2], null);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Detaches each drawable's callback so it no longer refers to the destroyed field. The
        // array is then set to null, which makes onTouch skip the clear-button test.
        for (int i = 0; i < compoundDrawables.length; ++i) {
            if (compoundDrawables[i] != null) {
                compoundDrawables[i].setCallback(null);
            }
        }
        compoundDrawables = null;
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs whenever the loading dialog is dismissed, either because the user cancels it or
        // because setProgressBarVisiblity hides it. Either way, it drops every pending presenter
        // task.
        presenter.removeAllTasks();
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // On press, touching the list hides the keyboard and cursor, and touching the field shows
        // them. Returning false lets the views still handle the touch as usual.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (v.getId() == R.id.rv_search_history) {
                ImeUtil.hideSoftKeyboard(searchEt);
                searchEt.setCursorVisible(false);
                return false;
            }
            if (v.getId() == R.id.et_search) {
                ImeUtil.showSoftKeyboard(searchEt);
                searchEt.setCursorVisible(true);
                return false;
            }
        } else if (MotionEvent.ACTION_UP == event.getAction()) {
            //设置触摸删除键的时候去除文本
            if (v.getId() == R.id.et_search) {
                if (compoundDrawables != null) {
                    // Index 2 is the right-hand drawable, used as the clear button.
                    Drawable drawable = compoundDrawables[2];
                    if (drawable == null) {
                        return false;
                    }
                    // The release counts as a tap on the clear icon when x falls within the icon's
                    // intrinsic width, measured leftward from the right padding. For example,
                    // width 600, padding 20 and icon 48 means any x above 532.
                    if (event.getX() > searchEt.getWidth() - searchEt.getPaddingRight() -
                            drawable.getIntrinsicWidth()) {
                        searchEt.setText("");
                        // Returning true consumes the release, so the field does not handle it as
                        // a normal touch.
                        return true;

                    }
                }

            }
        }
        return false;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Handles the keyboard's send action or a hardware Enter key event. Both are consumed by
        // returning true, even when the input is rejected.
        if (actionId == EditorInfo.IME_ACTION_SEND || (event != null && event.getKeyCode() == KeyEvent
                .KEYCODE_ENTER)) {
            //判断输入内容是否为空
            if (TextUtils.isEmpty(searchEt.getText().toString().trim())) {
                Toast.makeText(context, getString(R.string.search_content_can_not_empty), Toast
                        .LENGTH_SHORT).show();
            } else {
                // 关闭键盘
                if (NetWorkUtil.isNetworkConnected(context)) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context
                            .INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchEt.getWindowToken(), InputMethodManager
                            .HIDE_NOT_ALWAYS);

                    // 光标不可见
                    searchEt.setCursorVisible(false);
                    presenter.setProgressBarVisiblity(View.VISIBLE);
                    // The trimmed text becomes queryText, which later refresh and load-more calls
                    // reuse.
                    queryText = searchEt.getText().toString().trim();
                    page = 1;
                    // A new search starts at page 1 and also passes the invitationCode from the
                    // arguments. The reply arrives in setVerificationBeanByInvitationCode.
                    presenter.startSearchAccountListByInvitationCode(shopId, invitationCode, queryText,
                            page, pageSize);
                } else {
                    Toast.makeText(context, getString(R.string.network_fail), Toast.LENGTH_SHORT).show();
                }
            }
            return true;
        }
        return false;
    }


    @Override
    public void showLoginStatue() {

    }

    @Override
    public void setVerificationBeanByInvitationCode(WrapActivatedDeviceInfoBean response) {
        //获取根据激活码搜索到的的数据
        setProgressBarVisiblity(View.GONE);
        // Only a non-empty list hides the empty view and replaces the rows. A null at any level,
        // or an empty list, shows the empty view and clears the current rows.
        if (response != null && response.getData() != null && response.getData().getList() != null &&
                response.getData().getList().size() > 0) {
            emptyRootLl.setVisibility(View.GONE);
            if (response.getData().getList() == null) {
                return;
            }
            List<WrapActivatedDeviceInfoBean.DeviceInfos> list = response.getData().getList();
            // Each device becomes one ActivationBean built from its room id, uname and cuid. This
            // local list shadows the field until it is assigned below.
            List<ActivationBean> activationBeanList = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                activationBeanList.add(new ActivationBean(list.get(i).getRoomId(), list.get(i).getUname(),
                        list.get(i).getCuid()));
            }
            this.activationBeanList = activationBeanList;
        } else {
            emptyRootLl.setVisibility(View.VISIBLE);
            activationBeanList.clear();
        }
        // Both branches reset the adapter and then hand it the whole list, so no footer state from
        // the previous search remains.
        mInvitationAdapter.reset();
        mInvitationAdapter.setNewData(activationBeanList);
    }

    @Override
    public void refreshData(WrapActivatedDeviceInfoBean.Data response) {
        //获取根据激活搜索到的数据
        setProgressBarVisiblity(View.GONE);
        // Follows the same rules as a fresh search, and in addition stops the refresh spinner in
        // both branches.
        if (response != null && response.getList() != null && response.getList().size() > 0) {
            emptyRootLl.setVisibility(View.GONE);
            if (response.getList() == null) {
                return;
            }
            List<WrapActivatedDeviceInfoBean.DeviceInfos> list = response.getList();
            List<ActivationBean> activationBeanList = new ArrayList<>();

            for (int i = 0; i < list.size(); i++) {
                activationBeanList.add(new ActivationBean(list.get(i).getRoomId(), list.get(i).getUname()
                        , list.get(i).getCuid()));
            }
            this.activationBeanList = activationBeanList;
            //关闭刷新
            historySearchSrl.setRefreshing(false);
        } else {
            emptyRootLl.setVisibility(View.VISIBLE);
            historySearchSrl.setRefreshing(false);
            this.activationBeanList.clear();
        }
        mInvitationAdapter.reset();
        mInvitationAdapter.setNewData(this.activationBeanList);
    }

    @Override
    public void setErrorMessage(int errorCode, String errorMsg) {
        // Hides the loading dialog and shows the server's message. The list keeps its current
        // rows.
        presenter.setProgressBarVisiblity(View.GONE);
        showToastLong(errorMsg);
    }

    @Override
    public void loadMoreData(WrapActivatedDeviceInfoBean.Data response) {
        // 上拉加载时每次的数据条数也不确定
        page++;
        if (response != null && response.getList() != null && response.getList().size() > 0) {
            List<WrapActivatedDeviceInfoBean.DeviceInfos> list = response.getList();
            List<ActivationBean> activationBeanList = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                activationBeanList.add(new ActivationBean(list.get(i).getRoomId(), list.get(i).getUname()
                        , list.get(i).getCuid()));
            }
            // The new rows are added to the field, but only this new slice goes to the adapter.
            this.activationBeanList.addAll(activationBeanList);
            historySearchSrl.setEnabled(true);
            mInvitationAdapter.setLoadMoreData(activationBeanList);
        } else {
            //没有更多数据时显示加载结束
            historySearchSrl.setEnabled(true);
            // A null or empty page means the end of the data, so the adapter shows its load-end
            // footer.
            mInvitationAdapter.loadEnd();
        }
    }

    @Override
    public void setProgressBarVisiblity(int value) {
        // The dialog is built on first use and then reused. It can be cancelled with back but not
        // by touching outside it, and any dismissal calls onDismiss.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog.Builder(context)
                    .setMessage(getString(R.string.loading))
                    .setCancelable(true)
                    .setCancelOutside(false).create();
            loadingDialog.setOnDismissListener(this);
        }
        if (value == View.VISIBLE) {
            loadingDialog.show();
        } else {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void setLoadMoreError(int errorCode, String errorMsg) {
        historySearchSrl.setEnabled(true);
        // Turns refresh back on and shows the failed footer. page stays the same.
        mInvitationAdapter.loadFailed();
    }

    @Override
    public void setRefreshError(int errorCode, String errorMsg) {
        // Stops the spinner and shows the rows already held again, so a failed refresh leaves the
        // previous results on screen.
        if (historySearchSrl.isRefreshing()) {
            historySearchSrl.setRefreshing(false);
        }
        mInvitationAdapter.reset();
        mInvitationAdapter.setNewData(activationBeanList);
    }
}
