/*
 * Shows the outcome of a batch skill-binding job and keeps it current until the job finishes.
 * initData reads the batch and shop ids from the arguments and registers the fragment with its
 * host. It then calls getSkillList, whose bot id-to-name map the row binder reads. Only a
 * successful, non-empty bot list starts getBatchTaskDetailInfo, which re-posts mRunnable on
 * mHandler while the batch is pending or running and fills mDatas once it ends. The retry link
 * restarts that loop through retryBatchAuth, and onDestroy removes any pending run and unregisters
 * from the host.
 */
package com.baidu.dueros.tob.deployment.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.dueros.libaccount.Account;
import com.baidu.dueros.tob.deployment.R;
import com.baidu.dueros.tob.deployment.bean.TaskDetailInfoBean;
import com.baidu.dueros.tob.deployment.bean.WrapBatchDetailResultBean;
import com.baidu.dueros.tob.deployment.bean.WrapRetryBatchAuthBean;
import com.baidu.dueros.tob.deployment.bean.WrapSkillInfoBean;
import com.baidu.dueros.tob.deployment.http.OkHttp3Manager;
import com.baidu.dueros.tob.deployment.http.WSCallBack;
import com.baidu.dueros.tob.deployment.listener.BackHandleInterface;
import com.baidu.dueros.tob.deployment.model.SkillListModel;
import com.baidu.dueros.tob.deployment.proxy.ClickProxy;
import com.baidu.dueros.tob.deployment.ui.DividerItemDecoration;
import com.baidu.dueros.tob.deployment.utils.Md5Utils;
import com.highbuilding.commonui.CommonAdapter;
import com.highbuilding.commonui.base.ViewHolder;
import com.highbuilding.commonui.widget.TitleBar;
import com.highbuilding.commonui.wrapper.LoadMoreWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

public class SkillBindDetailResultFragment extends BaseFragment {

    private static String TAG = "SkillBindDetailResultFragment";

    private RecyclerView rvTaskDetail;
    private LoadMoreWrapper mLoadMoreWrapper;
    private TitleBar titleBar;
    private Button mAuthBtn;
    private TextView tvBatchId;
    private Long batchId;
    private Long shopId;
    private BackHandleInterface backHandleInterface;
    private TextView tvProgress;
    private TextView tvTotalcnt;
    private LinearLayout llWaiting;
    private LinearLayout llResult;
    private ImageView ivResult;
    private TextView tvResult;
    private TextView tvRetryAuth;
    private TextView tvFailedNotice;
    /**
     * Status codes shared by the batch as a whole and by each task row; the row binder compares
     * task status against SUCCESS_STATUS and FAILED_STATUS too.
     */
    private static final int DEFAULT_STATUS = 0;
    private static final int ING_STATUS = 1;
    private static final int SUCCESS_STATUS = 2;
    private static final int FAILED_STATUS = 3;
    private Handler mHandler = new Handler();
    /**
     * Reads the batchId field at run time, so each delayed poll queries whatever batch the
     * fragment currently holds.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "task info is running");
            getBatchTaskDetailInfo(batchId);
        }
    };

    /**
     * Filled by getSkillList before the first poll and read by the row binder; a row whose bot id
     * is missing here keeps its skill_id text from the layout.
     */
    private Map<String, String> mpBotIdBotName = new HashMap<String, String>();

    private CommonAdapter<TaskDetailInfoBean> mAdapter;

    /**
     * The same list object is given to the adapter, and updateList refills it in place rather than
     * replacing it, so the adapter keeps seeing current rows.
     */
    private List<TaskDetailInfoBean> mDatas = new ArrayList<>();

    /**
     * Fetches batch progress and reschedules itself every 10 seconds while the batch is pending or
     * running or the query failed; a finished batch stops the polling.
     */
    private void getBatchTaskDetailInfo(long batchId) {
        // The BDUSS cookie header and batchId param are set on the shared OkHttp3Manager instance
        // before each post.
        OkHttp3Manager.getInstance().addHeads("Cookie", "BDUSS=" + Account.getInstance().getUserBduss()).addParam("batchId", String.valueOf(batchId))
                .post("https://platform.example/business/emp/deploy/batch/taskDetail", new WSCallBack<WrapBatchDetailResultBean>() {
                    @Override
                    public void onFailure(Call call, Exception e) {
                        e.printStackTrace();
                        // A failed query is asked again like a running batch, so the progress goes on.
                        if (isAdded()) {
                            // The isAdded check stops a late failure from rescheduling once the
                            // fragment is detached.
                            mHandler.postDelayed(mRunnable, 1000 * 10);
                        }
                    }

                    @Override
                    public void onSuccess(WrapBatchDetailResultBean wrapBatchDetailResultBean) {
                        // Only errno 0 is handled as data; any other errno shows the message and
                        // schedules no further poll.
                        if (wrapBatchDetailResultBean.getErrno() == 0) {
                            int status = wrapBatchDetailResultBean.getData().getStatus();
                            int total = wrapBatchDetailResultBean.getData().getTotalCnt();
                            switch (status) {
                                case DEFAULT_STATUS:
                                case ING_STATUS:
                                    // 显示等待昂
                                    llWaiting.setVisibility(View.VISIBLE);
                                    llResult.setVisibility(View.GONE);
                                    // 获得进度
                                    int process = wrapBatchDetailResultBean.getData().getProcess();
                                    tvProgress.setText("当前进度:" + process + "%");
                                    tvTotalcnt.setText("总任务个数:" + String.valueOf(total));
                                    // 1000 * 10 = 10000 ms, so a running batch is re-queried every
                                    // 10 seconds until it reaches success or failure, while the
                                    // screen is not destroyed.
                                    if (isAdded()) {
                                        mHandler.postDelayed(mRunnable, 1000 * 10);
                                    }
                                    // Returning here skips updateList, so the task list is filled
                                    // only when the batch reaches success or failure.
                                    return;
                                case SUCCESS_STATUS:
                                    llWaiting.setVisibility(View.GONE);
                                    llResult.setVisibility(View.VISIBLE);
                                    tvResult.setText("绑定成功");
                                    // INVISIBLE rather than GONE keeps the layout space of the
                                    // failure notice and retry link; the failure branch leaves
                                    // both as they are.
                                    tvFailedNotice.setVisibility(View.INVISIBLE);
                                    tvTotalcnt.setText("总任务个数:" + String.valueOf(total));
                                    ivResult.setBackgroundResource(R.mipmap.ic_success);
                                    tvRetryAuth.setVisibility(View.INVISIBLE);
                                    break;
                                case FAILED_STATUS:
                                    llWaiting.setVisibility(View.GONE);
                                    llResult.setVisibility(View.VISIBLE);
                                    tvResult.setText("绑定失败");
                                    tvTotalcnt.setText("总任务个数:" + String.valueOf(total));
                                    ivResult.setBackgroundResource(R.mipmap.ic_failed);
                                    break;
                                // An unknown status updates nothing and posts no new poll, so
                                // polling ends there.
                                default:
                                    return;
                            }
                            // Reached only for SUCCESS_STATUS and FAILED_STATUS, after the result
                            // panel has been shown.
                            List<WrapBatchDetailResultBean.Taskinfo> taskinfoList = wrapBatchDetailResultBean.getData().getList();
                            updateList(taskinfoList);
                        } else {
                            // A nonzero errno shows the server message and ends polling until the
                            // user retries.
                            showToast(wrapBatchDetailResultBean.getErrmsg());
                        }
                    }
                }, "OKHTTP");
    }

    private void getSkillList() {
        // Whole seconds since the epoch; for example 5,999 ms divides to 5.
        long timestamp = System.currentTimeMillis() / 1000;
        Map<String, String> param = new HashMap<>();
        param.put("shopId", String.valueOf(shopId));
        param.put("timestamp", timestamp + "");
        // The sign covers exactly the shopId and timestamp values sent below, so both must be
        // built from the same variables or the request will not match its sign.
        String sign = Md5Utils.getSign(param, SkillListModel.DEPLOY_APP_SECRET);

        OkHttp3Manager.getInstance().addHeads("Cookie", "BDUSS=" + Account.getInstance().getUserBduss())
                .addParam("shopId", String.valueOf(shopId))
                .addParam("timestamp", timestamp + "").addParam("sign", sign).get("https://platform.example/business/emp/user/get/botinfos", new WSCallBack<WrapSkillInfoBean>() {
            @Override
            public void onFailure(Call call, Exception e) {
            }

            @Override
            public void onSuccess(WrapSkillInfoBean wrapSkillInfoBean) {
                if (wrapSkillInfoBean.getErrno() == 0) {
                    List<WrapSkillInfoBean.Data> listSkill = wrapSkillInfoBean.getData();
                    // An empty bot list leaves the map empty and never starts polling.
                    if (listSkill.size() > 0) {
                        for (WrapSkillInfoBean.Data data : listSkill) {
                            mpBotIdBotName.put(data.getBotId(), data.getBotName());
                        }
                        // Polling starts only after the map is filled, so the first rows drawn can
                        // already show bot names.
                        getBatchTaskDetailInfo(batchId);
                    }
                }
            }
        }, "OKHTTP");
    }


    /**
     * Asks the server to redo the batch's authorization upload; on errno 0 it calls
     * getBatchTaskDetailInfo again, restarting the poll loop that a finished batch had stopped.
     */
    private void retryBatchAuth(long batchId) {
        OkHttp3Manager.getInstance().addHeads("Cookie", "BDUSS=" + Account.getInstance().getUserBduss())
                .addParam("batchId", String.valueOf(batchId))
                .post("https://platform.example/business/emp/deploy/batch/retryauthupload", new WSCallBack<WrapRetryBatchAuthBean>() {
                    @Override
                    public void onFailure(Call call, Exception e) {
                        // The null check guards printing the stack trace; a failed retry shows no
                        // message and leaves the screen as it was.
                        if (e != null) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onSuccess(WrapRetryBatchAuthBean wrapRetryBatchAuthBean) {
                        if (wrapRetryBatchAuthBean.getErrno() == 0) {
                            getBatchTaskDetailInfo(batchId);
                        } else {
                            showToast(wrapRetryBatchAuthBean.getErrmsg());
                        }
                    }
                }, "OKHTTP");
    }


    private void updateList(List<WrapBatchDetailResultBean.Taskinfo> list) {
        // Clearing first makes each call replace the rows with the latest server list instead of
        // appending to the old ones.
        mDatas.clear();
        for (WrapBatchDetailResultBean.Taskinfo taskdetail : list) {
            // Only bot id, cuid, room id and status are copied into the row bean; these are the
            // fields the row binder reads.
            TaskDetailInfoBean taskDetailInfoBean = new TaskDetailInfoBean();
            taskDetailInfoBean.setBotId(taskdetail.getBotId());
            taskDetailInfoBean.setCuid(taskdetail.getCuid());
            taskDetailInfoBean.setRoomId(taskdetail.getRoomId());
            taskDetailInfoBean.setStatus(taskdetail.getStatus());
            mDatas.add(taskDetailInfoBean);
        }
        // Notifying the wrapper rather than mAdapter redraws through the RecyclerView's actual
        // adapter.
        mLoadMoreWrapper.notifyDataSetChanged();
        mLoadMoreWrapper.setNoDataStatus(true);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_skill_bindresult;
    }

    @Override
    protected void initView(View rootView) {
        titleBar = (TitleBar) rootView.findViewById(R.id.tb_bind_result);
        // clickProxy is a field set at construction, so it is already non-null here; both the back
        // text and the retry link share its id-based switch.
        titleBar.getLeftBackTextTv().setOnClickListener(clickProxy);
        tvBatchId = (TextView) rootView.findViewById(R.id.tv_batch_id);
        tvProgress = (TextView) rootView.findViewById(R.id.tv_progress);
        tvTotalcnt = (TextView) rootView.findViewById(R.id.tv_total);
        llWaiting = (LinearLayout) rootView.findViewById(R.id.ll_waiting);
        llResult = (LinearLayout) rootView.findViewById(R.id.ll_result);
        ivResult = (ImageView) rootView.findViewById(R.id.iv_result);
        tvResult = (TextView) rootView.findViewById(R.id.tv_result);
        tvRetryAuth = (TextView) rootView.findViewById(R.id.tv_retry_auth);
        tvRetryAuth.setOnClickListener(clickProxy);
        tvFailedNotice = (TextView) rootView.findViewById(R.id.tv_failednotice);
        // Rows use taskdetail_item and read from mDatas.
        mAdapter = new CommonAdapter<TaskDetailInfoBean>(getContext(), R.layout.taskdetail_item, mDatas) {
            @Override
            protected void a(ViewHolder holder, TaskDetailInfoBean taskDetailInfoBean, int position) {
                holder.setText(R.id.room_name, "房间号:" + taskDetailInfoBean.getRoomId());
                holder.setText(R.id.cuid, "激活码:" + taskDetailInfoBean.getCuid());
                // Other task statuses set no icon.
                if (taskDetailInfoBean.getStatus() == SUCCESS_STATUS) {
                    holder.setImageResource(R.id.iv_skill_status, R.drawable.success);
                } else if (taskDetailInfoBean.getStatus() == FAILED_STATUS) {
                    holder.setImageResource(R.id.iv_skill_status, R.drawable.failed);
                }
                if (mpBotIdBotName.containsKey(taskDetailInfoBean.getBotId())) {
                    holder.setText(R.id.skill_id, mpBotIdBotName.get(taskDetailInfoBean.getBotId()) + ":" + taskDetailInfoBean.getBotId());
                }
            }
        };
        // The wrapper, not mAdapter, is set on the RecyclerView and supplies the empty, loading
        // and no-more-data views set below.
        mLoadMoreWrapper = new LoadMoreWrapper<>(mAdapter);
        mLoadMoreWrapper.setEmptyView(R.layout.empty_layout);
        mLoadMoreWrapper.setLoadMoreView(R.layout.default_loading);
        mLoadMoreWrapper.setNoDataView(R.layout.default_nomoredata);
        rvTaskDetail = (RecyclerView) rootView.findViewById(R.id.rv_tasklist);
        rvTaskDetail.setAdapter(mLoadMoreWrapper);
        rvTaskDetail.setLayoutManager(new LinearLayoutManager(getContext()));
        rvTaskDetail.addItemDecoration(new DividerItemDecoration(getContext(), 1));
    }

    private ClickProxy clickProxy = new ClickProxy(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tv_left_text:
                    FragmentManager fragmentManager = getFragmentManager();
                    int backCount = fragmentManager.getBackStackEntryCount();
                    // Pops all but the bottom two back-stack entries; for example, with 4 entries
                    // it pops 2, and with 2 or fewer the loop does not run.
                    for (int i = 0; i < backCount - 2; i++) {
                        fragmentManager.popBackStack();
                    }
                    break;
                case R.id.tv_retry_auth:
                    // Retry uses the same batchId read in initData.
                    retryBatchAuth(batchId);
                    break;
            }
        }
    });

    @Override
    protected void initData(Bundle bundle) {
        // A host that does not implement BackHandleInterface fails at once with
        // ClassCastException; otherwise the fragment hands itself to the host through
        // onSelectedFragment.
        if (getBaseActivity() instanceof BackHandleInterface) {
            backHandleInterface = (BackHandleInterface) getBaseActivity();
            backHandleInterface.onSelectedFragment(this);
        } else {
            throw new ClassCastException("Hosting Activity must be implement BackHandleInterface");
        }
        try {
            // Bundle.getLong returns 0 for a missing key, so an absent BATCHID yields batch 0
            // rather than an error; a null bundle throws inside the try, and nothing is loaded.
            batchId = bundle.getLong("BATCHID");
            tvBatchId.setText("任务批次号:" + batchId);
            shopId = bundle.getLong("SHOPID");
            // getSkillList must run after shopId is set, since it signs and sends that value.
            getSkillList();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Passing null to onSelectedFragment clears the host's reference, so the destroyed
        // fragment is no longer handed back presses.
        if (backHandleInterface != null) {
            backHandleInterface.onSelectedFragment(null);
            backHandleInterface = null;
        }
        if (mHandler != null) {
            // Removing all callbacks drops a pending mRunnable, so no new poll starts after
            // destruction.
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }
}
