/*
 * Shows the outcome of a device activation and authorization flow and lets the user retry the
 * failed part. It reads room, shop and skill ids from its arguments and asks the presenter for the
 * result, and the presenter reports back through setResult and setRetryResult. Those two methods
 * redraw the result area through updateView and update three shared fields: isFinished, isMul and
 * reqType. The click handler reads these fields to decide whether the user may leave and which
 * request type a retry sends. The loading dialog is shown and hidden through
 * setProgressBarVisiblity, and dismissing it drops every pending presenter task.
 */
package com.baidu.dueros.tob.deployment.ui.fragment;

import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.dueros.tob.deployment.R;
import com.baidu.dueros.tob.deployment.constants.ResultCode;
import com.baidu.dueros.tob.deployment.listener.BackHandleInterface;
import com.baidu.dueros.tob.deployment.presenter.ResultPresenter;
import com.baidu.dueros.tob.deployment.proxy.ClickProxy;
import com.baidu.dueros.tob.deployment.utils.Console;
import com.baidu.dueros.tob.deployment.view.ResultView;
import com.baidu.sapi2.views.CustomAlertDialog;
import com.baidu.sapi2.views.ViewUtility;
import com.highbuilding.commonui.widget.LoadingDialog;
import com.highbuilding.commonui.widget.TitleBar;

public class ResultFragment extends MvpBaseFragment<ResultView,ResultPresenter> implements ResultView {

    private Button mAuthBtn;
    private TextView tvRetry;
    private ImageView ivResult;
    private TitleBar titleBar;
    private LinearLayout llResult;
    private TextView tvResultHint;
    private TextView tvResult;
    private TextView tvShowText;
    private TextView tvShowinfo;

    private String roomId;
    private String skillId;
    private String skillName;
    private String shopId;

    private LoadingDialog mLoadingDialog = null;
    /**
     * True once a final result code has arrived. It gates leaving the screen, and once it is set,
     * interim TEMP_CODE messages are ignored.
     */
    private boolean isFinished;
    /**
     * True when both authorizations failed. A retry then sends type 2 whatever reqType holds, and
     * retry code 4 chains a second retry of type 1.
     */
    private boolean isMul = false;
    /**
     * Request type used by a single-part retry. It starts at 1, becomes 2 after
     * SUCCESS_QQFAILED_CODE, and returns to 1 after SUCCESS_AUTHFAILED_CODE or retry code 2.
     */
    private int reqType = 1;
    private BackHandleInterface backHandleInterface;

    /**
     * The dialog is cancelable, so a back press also dismisses it, and that cancels the
     * presenter's outstanding tasks too.
     */
    private DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            presenter.removeAllTasks();
        }
    };

    /**
     * One listener serves the activate button, the title bar's left text and the retry link, and
     * routes each click by view id.
     */
    private ClickProxy clickProxy = new ClickProxy(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_activate:
                    if (isFinished) {
                        FragmentManager fragmentManager = getFragmentManager();
                        // Each popBackStack call queues one asynchronous pop, so three entries are
                        // removed once the queue runs.
                        for (int i = 0; i < 3; i++) {
                            fragmentManager.popBackStack();
                        }
                    } else {
                        // Until a final code arrives the user cannot leave this screen; only a
                        // toast is shown.
                        showToast("流程未结束");
                    }
                    break;
                case R.id.rl_skillid:
                    addFragment(new SkillListFragment());
                    break;
                // Same rule as the activate button: leaving pops three entries, but only once the
                // flow is finished.
                case R.id.tv_left_text:
                    if (isFinished) {
                        FragmentManager fragmentManager = getFragmentManager();
                        for (int i = 0; i < 3; i++) {
                            fragmentManager.popBackStack();
                        }
                    } else {
                        showToast("流程未结束");
                    }
                    break;

                case R.id.tv_retry:
                    // For example, after SUCCESS_QQANDAUTHFAILED_CODE isMul is true, so the retry
                    // sends type 2 even if reqType is still 1.
                    if (isMul) {
                        presenter.retryAuthorQQ(2, shopId, roomId, skillId);
                    } else {
                        presenter.retryAuthorQQ(reqType, shopId, roomId, skillId);
                    }
                    break;
                default:
                    break;
            }

        }
    });

    /**
     * Asks before leaving. It returns early when the fragment is not attached, because getString
     * and getActivity need an attached fragment. Only the positive button removes this fragment;
     * the negative one just closes the dialog.
     */
    private void showExitDialog() {
        if (!isAdded()) {
            return;
        }
        final CustomAlertDialog dialog = new CustomAlertDialog(context);
        dialog.setMessageText(getString(R.string.sure_exit_result));
        dialog.setPositiveBtn(getString(R.string.sapi_permission_ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtility.dismissDialog(getActivity(), dialog);
                removeCurrentFragment();
            }
        });
        dialog.setNegativeBtn(getString(R.string.sapi_permission_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtility.dismissDialog(getActivity(), dialog);
            }
        });
        dialog.show();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_result;
    }

    @Override
    protected void initView(View contentView) {
        titleBar = contentView.findViewById(R.id.tb_result);
        // The title bar's left text shares clickProxy, so it follows the same finished check as
        // the activate button.
        titleBar.getLeftBackTextTv().setOnClickListener(clickProxy);
        mAuthBtn = contentView.findViewById(R.id.btn_activate);
        mAuthBtn.setOnClickListener(clickProxy);
        tvShowinfo = contentView.findViewById(R.id.show_info);
        llResult = contentView.findViewById(R.id.result);
        ivResult = contentView.findViewById(R.id.imageview);
        tvResultHint = contentView.findViewById(R.id.tv_hint);
        tvResult = contentView.findViewById(R.id.tv_result);
        tvShowText = contentView.findViewById(R.id.show_text);
        tvRetry = contentView.findViewById(R.id.tv_retry);
        tvRetry.setOnClickListener(clickProxy);
        // setFlags replaces the paint's existing flags rather than adding to them, leaving only
        // the underline flag set.
        tvRetry.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        // Cancelable but not on an outside touch, so only a back press or an explicit dismiss
        // closes it while loading.
        mLoadingDialog = new LoadingDialog.Builder(context)
                .setMessage(getString(R.string.loading))
                .setCancelable(true)
                .setCancelOutside(false).create();
        mLoadingDialog.setOnDismissListener(onDismissListener);
    }

    @Override
    protected void initData(Bundle params) {
        // The host activity must implement BackHandleInterface or a ClassCastException is thrown.
        // This fragment registers itself through onSelectedFragment, and onDestroy clears that
        // registration.
        if (!(getBaseActivity() instanceof BackHandleInterface)) {
            throw new ClassCastException("Hosting Activity must be implement BackHandleInterface");
        } else {
            backHandleInterface = (BackHandleInterface) getBaseActivity();
            backHandleInterface.onSelectedFragment(this);
        }
        // Without arguments no result is requested and the ids stay null.
        if (params != null) {
            roomId = params.getString("ROOMID");
            shopId = params.getString("SHOPID");
            skillId = params.getString("SKILLID");
            skillName = params.getString("SKILLNAME");
            presenter.getResultInfo(shopId, roomId);
        }
        // The screen starts unfinished, so leaving stays blocked until a final code is set.
        isFinished = false;
    }

    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }

    @Override
    protected ResultPresenter createPresenter() {
        return newPresenter();
    }

    @Override
    public void onDestroy() {
        // Passes null to the host so it no longer keeps a reference to this destroyed fragment.
        if (backHandleInterface != null) {
            backHandleInterface.onSelectedFragment(null);
            backHandleInterface = null;
        }
        super.onDestroy();

    }

    @Override
    public void showLoginStatue() {

    }

    /**
     * Any value other than VISIBLE, such as GONE or INVISIBLE, dismisses the dialog.
     */
    @Override
    public void setProgressBarVisiblity(int visibility) {
        if (visibility == View.VISIBLE) {
            mLoadingDialog.show();
        } else {
            mLoadingDialog.dismiss();
        }
    }

    @Override
    public void setResult(ResultCode result) {
        Console.log.d("bug", result.getMsg());
        // Codes without a case fall out of the switch and change neither the view nor the state.
        switch (result.getCode()) {
            // Only logs, then shares the failure branch below: a failure icon, no retry link, and
            // the flow marked finished.
            case ResultCode.FAILED_ALL_CODE:
                Log.i("result", "FAILED_ALL_CODE");
                // falls through to the common failure handling
            case ResultCode.NETWORK_ERROR_CODE:
            case ResultCode.UNKNOWNERROR_CODE:
                updateView(false, false, result.getMsg(), false);
                isFinished = true;
                break;
            case ResultCode.SUCCESS_ALL_CODE:
                updateView(false, true, result.getMsg(), false);
                isFinished = true;
                break;
            // For example, SUCCESS_QQFAILED_CODE calls updateView(false, true, msg, true), so the
            // success icon, the message and the retry link appear, and the next single retry sends
            // type 2.
            case ResultCode.SUCCESS_QQFAILED_CODE:
                updateView(false, true, result.getMsg(), true);
                isMul = false;
                isFinished = true;
                reqType = 2;
                break;
            case ResultCode.SUCCESS_AUTHFAILED_CODE:
                updateView(false, true, result.getMsg(), true);
                isMul = false;
                isFinished = true;
                reqType = 1;
                break;
            case ResultCode.SUCCESS_QQANDAUTHFAILED_CODE:
                updateView(false, true, result.getMsg(), true);
                isMul = true;
                isFinished = true;
                break;
            // Interim progress text is shown only while the flow is still running.
            case ResultCode.TEMP_CODE:
                if (!isFinished) {
                    updateView(true, false, result.getMsg(), false);
                }
                break;
            // Shows the success icon but keeps the flow unfinished, so the user cannot leave while
            // authorization is in progress.
            case ResultCode.AUTHORQQING_CODE:
                updateView(false, true, result.getMsg(), false);
                isFinished = false;
                break;
        }

    }
    @Override
    public void setRetryResult(int code, String msg) {
        // Maps the outcome of a retryAuthorQQ call onto the view and state. Codes 0 to 4 are
        // handled, and any other code is ignored.
        switch (code) {
            // After this, reqType 1 makes the next retry request type 1 while the retry link stays
            // visible.
            case 2:
                updateView(false, true, "设备激活成功，客控授权失败", true);
                isMul = false;
                isFinished = true;
                reqType = 1;
                break;
            case 1:
                updateView(false, true, "设备已经配置完成", false);
                isMul = false;
                isFinished = true;
                break;
            case 0:
                isFinished = false;
                updateView(false, true, "授权中请稍后", false);
                Log.i("ResultFragment", "授权中");
                break;
            // The message depends on isMul, which is left unchanged, so a further retry keeps the
            // same request type.
            case 3:
                if (isMul) {
                    updateView(false, true, "设备激活成功，客控、QQ失败", true);
                } else {
                    updateView(false, true, "设备激活成功，QQ音乐失败", true);
                }
                isFinished = true;
                break;
            // With isMul set, a second retry of type 1 is sent instead of redrawing, and the flow
            // stays unfinished.
            case 4:
                if (isMul) {
                    presenter.retryAuthorQQ(1, shopId, roomId, skillId);
                    isFinished = false;
                } else {
                    updateView(false, true, "设备已经配置完成", false);
                    isFinished = true;
                }
                break;
        }
    }


    private void updateView(boolean isUpdate, boolean isUpdateResult, String resultMsg, boolean isShowRetryBtn) {
        // When isUpdate is true, the interim text is shown with the message and the result block is
        // hidden.
        // When it is false, the interim texts are hidden and the result block shows the success or
        // failure icon and title. The retry link is shown only when isShowRetryBtn is true.
        if (isUpdate) {
            llResult.setVisibility(View.GONE);
            tvShowinfo.setVisibility(View.VISIBLE);
            tvShowinfo.setText(resultMsg);
        } else {
            tvShowinfo.setVisibility(View.GONE);
            tvShowText.setVisibility(View.GONE);
            llResult.setVisibility(View.VISIBLE);
            // isUpdateResult picks between the success and failure icon and title. The hint line
            // below always carries resultMsg.
            if (isUpdateResult) {
                ivResult.setBackgroundResource(R.mipmap.ic_success);
                tvResult.setText("激活成功");
            } else {
                ivResult.setBackgroundResource(R.mipmap.ic_failed);
                tvResult.setText("激活失败");
            }
            tvResultHint.setText(resultMsg);
            tvShowText.setVisibility(View.GONE);
            tvShowinfo.setVisibility(View.GONE);
            if (isShowRetryBtn) {
                tvRetry.setVisibility(View.VISIBLE);
            } else {
                tvRetry.setVisibility(View.GONE);
            }


        }
    }

    /**
     * createPresenter delegates here, so a subclass can override this method to supply another
     * presenter built from the same context.
     */
    protected ResultPresenter newPresenter() {
        return new ResultPresenter(context);
    }
}
