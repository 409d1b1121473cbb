/*
 * Lists the skills available for a shop, lets the user toggle each row's selection, and then
 * proceeds either to a batch authorization upload or to device activation, depending on the TYPE
 * string in the Bundle given to initData. Work is split MVP-style: SkillListPresenter fetches
 * skills, counts selections, saves the list and uploads, and reports back through the
 * SkillListView methods implemented here. initData relies on views looked up in initView and reads
 * shopId, shopName and type before the first getSkillList. Pull-to-refresh repeats the same fetch,
 * and dismissing the loading dialog tells the presenter to remove its tasks.
 */
package com.baidu.dueros.tob.deployment.ui.fragment;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.baidu.dueros.tob.deployment.R;
import com.baidu.dueros.tob.deployment.bean.SkillInfoBean;
import com.baidu.dueros.tob.deployment.bean.WrapBatchAuthUploadResultBean;
import com.baidu.dueros.tob.deployment.bean.WrapSkillInfoBean;
import com.baidu.dueros.tob.deployment.listener.BackHandleInterface;
import com.baidu.dueros.tob.deployment.presenter.SkillListPresenter;
import com.baidu.dueros.tob.deployment.proxy.ClickProxy;
import com.baidu.dueros.tob.deployment.ui.DividerItemDecoration;
import com.baidu.dueros.tob.deployment.utils.Console;
import com.baidu.dueros.tob.deployment.view.SkillListView;
import com.baidu.sapi2.views.CustomAlertDialog;
import com.baidu.sapi2.views.ViewUtility;
import com.highbuilding.commonui.CommonAdapter;
import com.highbuilding.commonui.base.ViewHolder;
import com.highbuilding.commonui.widget.LoadingDialog;
import com.highbuilding.commonui.widget.TitleBar;
import com.highbuilding.commonui.wrapper.LoadMoreWrapper;

import java.util.ArrayList;
import java.util.List;

public class SkillListFragment extends MvpBaseFragment<SkillListView, SkillListPresenter> implements SwipeRefreshLayout.OnRefreshListener, SkillListView {
    private TitleBar titleBar;
    private BackHandleInterface backHandleInterface;
    private RecyclerView rvSkillList;
    private SwipeRefreshLayout refreshLayout;
    private CommonAdapter<SkillInfoBean> mAdapter;
    private LoadMoreWrapper mLoadMoreWrapper;
    private LoadingDialog mLoadingDialog = null;
    private Button btNext;
    /**
     * Mirrors the last count pushed by the presenter through setSkillCnt; the Next button uses it
     * to decide whether activation needs a confirmation first.
     */
    private int selectedSkillCnt;
    private List<SkillInfoBean> mDatas = new ArrayList<>();
    /**
     * The same Bundle given to initData, forwarded unchanged as the ActivationBindFragment
     * arguments; it stays null when that Bundle was null.
     */
    private Bundle mBundle;
    /**
     * Fires whenever the loading dialog closes, including by back press since it is cancelable,
     * but not by an outside touch; the presenter then drops all its tasks.
     */
    private DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            presenter.removeAllTasks();
        }
    };
    private String shopId;
    private String shopName;

    private String type;
    private RelativeLayout rlSkillIds, rlNoSkillIds;

    private ClickProxy clickProxy = new ClickProxy(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            switch (v.getId()) {
                case R.id.tv_left_text:
                    removeCurrentFragment();
                    break;
                case R.id.rl_skillid:

                    break;
                case R.id.next:
                    // The current selections are handed to the presenter before branching,
                    // whatever the type.
                    presenter.saveSkillList(mDatas);
                    // Only TYPE_BATCHAUTH and TYPE_ACTIVATION lead anywhere; for any other type,
                    // Next only saves the list.
                    if (type.equals("TYPE_BATCHAUTH")) {
                        presenter.batchauthupload(shopId);
                    } else if (type.equals("TYPE_ACTIVATION")) {
                        // With zero selected skills, activation asks for confirmation: confirming
                        // dismisses the dialog and opens ActivationBindFragment, and cancelling
                        // just dismisses it.
                        if (selectedSkillCnt <= 0) {
                            final CustomAlertDialog dialog = new CustomAlertDialog(context);
                            dialog.setMessageText(getString(R.string.sure_activate_withoutskill));
                            dialog.setPositiveBtn(getString(R.string.sapi_permission_ok),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            ViewUtility.dismissDialog(getActivity(), dialog);
                                            ActivationBindFragment fragment = new ActivationBindFragment();
                                            fragment.setArguments(mBundle);
                                            addFragment(fragment);
                                        }
                                    });
                            dialog.setNegativeBtn(getString(R.string.sapi_permission_cancel), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ViewUtility.dismissDialog(getActivity(), dialog);
                                }
                            });
                            dialog.show();
                        } else {
                            ActivationBindFragment fragment = new ActivationBindFragment();
                            fragment.setArguments(mBundle);
                            addFragment(fragment);
                        }

                    }
                    break;
            }
        }
    });

    @Override
    protected SkillListPresenter createPresenter() {
        return createSkillListPresenter();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_skill_list;
    }

    @Override
    protected void initView(View view) {
        titleBar = (TitleBar) view.findViewById(R.id.tb_skill_list);
        titleBar.getLeftBackTextTv().setOnClickListener(clickProxy);
        rvSkillList = (RecyclerView) view.findViewById(R.id.rv_skill_list);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        refreshLayout.setColorSchemeColors(Color.RED, Color.BLUE);
        refreshLayout.setOnRefreshListener(this);

        btNext = (Button) view.findViewById(R.id.next);
        btNext.setOnClickListener(clickProxy);
        rlSkillIds = (RelativeLayout) view.findViewById(R.id.rl_skillids);
        // 没有skillids时
        rlNoSkillIds = (RelativeLayout) view.findViewById(R.id.rl_noskillids);
        mLoadingDialog = new LoadingDialog.Builder(context)
                .setMessage(getString(R.string.loading))
                .setCancelable(true)
                .setCancelOutside(false).create();
        mLoadingDialog.setOnDismissListener(onDismissListener);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        if (getBaseActivity() instanceof BackHandleInterface) {
            backHandleInterface = (BackHandleInterface) getBaseActivity();
            backHandleInterface.onSelectedFragment(this);
        } else {
            throw new ClassCastException("Hosting Activity must be implement BackHandleInterface");
        }
        if (savedInstanceState != null) {
            // Concatenating with "" makes shopId and shopName plain Strings, which avoids a null
            // shopId for getSkillList.
            shopId = savedInstanceState.getString("SHOPID", null) + "";
            shopName = savedInstanceState.getString("SHOPNAME", null) + "";
            type = savedInstanceState.getString("TYPE");
            mBundle = savedInstanceState;
            Console.log.d("critical", "type:" + type);
        }
        mAdapter = new CommonAdapter<SkillInfoBean>(getContext(),
                R.layout.item_skill, mDatas) {
            @Override
            protected void convert(ViewHolder viewHolder, final SkillInfoBean skillInfo, final int position) {
                viewHolder.setText(R.id.bot_name, skillInfo.getSkillName())
                        .setText(R.id.bot_id, skillInfo.getSkillId());
                // Each row stores its own bean as a tag and reads it back to set the check mark.
                // updateSkillCnt then recounts mDatas on every bind, so a toggle that rebinds its
                // row also refreshes the count on the Next button.
                viewHolder.itemView.setTag(skillInfo);
                if (null != viewHolder.itemView.getTag()) {
                    viewHolder.setVisible(R.id.select, ((SkillInfoBean) viewHolder.itemView.getTag()).isSelected());
                    presenter.updateSkillCnt(mDatas);
                }
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Flips the flag on the bean held in mDatas; notifyItemChanged rebinds
                        // that row, which redraws the check mark and triggers the recount above.
                        skillInfo.setSelected(!skillInfo.isSelected());
                        mLoadMoreWrapper.notifyItemChanged(position);
                    }
                });
            }
        };
        // The adapter and wrapper are built here in initData rather than in initView.
        mLoadMoreWrapper = new LoadMoreWrapper<>(mAdapter);
        mLoadMoreWrapper.setEmptyView(R.layout.empty_layout);
        rvSkillList.setAdapter(mLoadMoreWrapper);
        mLoadMoreWrapper.notifyDataSetChanged();
        rvSkillList.setLayoutManager(new LinearLayoutManager(getContext()));
        rvSkillList.addItemDecoration(new DividerItemDecoration(getContext(), OrientationHelper.VERTICAL));
        // Initial load for shopId; onRefresh repeats exactly this call.
        presenter.getSkillList(0, 0, shopId);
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

        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        presenter.getSkillList(0, 0, shopId);
    }

    @Override
    public void setBatchUpErrorInfo(String errorInfo) {
        showToast(errorInfo);
    }

    @Override
    public void setBatchUploadResult(WrapBatchAuthUploadResultBean.Data data) {
        // After a successful upload the batch id is toasted and logged, then the detail fragment
        // opens with the BATCHID and SHOPID longs taken from the response.
        showToast("任务id:" + data.getBatchId());
        Log.i("SkillListFragment", "任务id:" + data.getBatchId());
        SkillBindDetailResultFragment fragment = new SkillBindDetailResultFragment();
        Bundle arguments = new Bundle();
        arguments.putLong("BATCHID", data.getBatchId());
        arguments.putLong("SHOPID", data.getShopId());
        fragment.setArguments(arguments);
        addFragment(fragment);
    }

    @Override
    public void setErrorInfo(String errorInfo) {
        showToast(errorInfo);
        // On error the refresh spinner stops and the list container is swapped for the
        // no-skill-ids layout; setSkillList swaps them back.
        refreshLayout.setRefreshing(false);
        rlSkillIds.setVisibility(View.GONE);
        rlNoSkillIds.setVisibility(View.VISIBLE);
    }

    @Override
    public void setProgressBarVisiblity(int visibility) {
        // Any value other than VISIBLE, such as GONE or INVISIBLE, dismisses the dialog, which
        // also fires onDismissListener and makes the presenter remove its tasks.
        if (visibility == View.VISIBLE) {
            mLoadingDialog.show();
        } else {
            mLoadingDialog.dismiss();
        }
    }

    @Override
    public void setSkillCnt(int skillCnt) {
        selectedSkillCnt = skillCnt;
        // For example, a count of 3 renders as 已选3个,下一步.
        btNext.setText("已选" + skillCnt + "个,下一步");
    }


    @Override
    public void setSkillList(List<WrapSkillInfoBean.Data> skillList) {
        // Replaces rather than appends: every load builds new beans, so selection flags set on the
        // previous beans no longer appear after a refresh.
        mDatas.clear();
        for (WrapSkillInfoBean.Data data : skillList) {
            mDatas.add(new SkillInfoBean(data.getBotName(), data.getBotId()));
        }
        mLoadMoreWrapper.notifyDataSetChanged();
        refreshLayout.setRefreshing(false);
        rlSkillIds.setVisibility(View.VISIBLE);
        rlNoSkillIds.setVisibility(View.GONE);
    }

    @Override
    public void showLoginStatue() {

    }

    /**
     * createPresenter delegates here, and because this method is protected a subclass can override
     * it to supply a different presenter.
     */
    protected SkillListPresenter createSkillListPresenter() {
        return new SkillListPresenter(context);
    }
}
