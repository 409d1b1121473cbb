/*
 * Shows which room was just activated, then binds the device's QQ Music account through a chain of
 * presenter calls. getBindDeviceInfo leads to setDeviceInfo, which calls getQQMusicLoginState.
 * That reply goes either to setAccountSuccess or to setAccountUnbind, which calls loginQQMusic and
 * ends in setLoginQQMusicSuccess. Each failure callback retries its own step while httpCount is
 * above 0; once it reaches 0, the error text and a retry link appear. Back and the confirm button
 * ask for confirmation until binding succeeds, and destroying the fragment while still unbound
 * reports the failure. The host activity must implement BackHandleInterface.
 */
package com.baidu.dueros.tob.deployment.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.dueros.tob.deployment.R;
import com.baidu.dueros.tob.deployment.bean.DeviceInfoBean;
import com.baidu.dueros.tob.deployment.listener.BackHandleInterface;
import com.baidu.dueros.tob.deployment.presenter.ActivationSuccessPresenter;
import com.baidu.dueros.tob.deployment.utils.Console;
import com.baidu.dueros.tob.deployment.utils.SharedPreferencesUtil;
import com.baidu.dueros.tob.deployment.view.ActivationSuccessView;
import com.baidu.sapi2.views.CustomAlertDialog;
import com.baidu.sapi2.views.ViewUtility;
import com.highbuilding.commonui.widget.LoadingDialog;
import com.highbuilding.commonui.widget.TitleBar;

public class ActivationSuccessFragment extends MvpBaseFragment<ActivationSuccessView, ActivationSuccessPresenter> implements View
        .OnClickListener, ActivationSuccessView {
    public static final String TAG = "ActivationSuccessFragment";
    /**
     * Wait in milliseconds before the first device-info request.
     */
    private static final int DELAY_TIME = 3000;
    /**
     * Delay in milliseconds between device-info retries. The other two steps retry at once.
     */
    private static final int INTERVAL_TIME = 1200;
    private TitleBar activationSuccessTb;
    private Button sureBtn;
    private LoadingDialog mLoadingDialog;
    private TextView activationSuccessTv;
    private TextView qqMusicBindTv;
    private TextView retryBindTv;
    private LoadingDialog.Builder loadBuilder;
    private String clientId;
    private String uname;
    private String invitationCode;
    private int shopId;
    private String bduss;
    /**
     * Retries left for the current step. Each step resets it to 4 or 5, and each failure lowers it
     * until 0 stops the retries.
     */
    private int httpCount = 5;
    private Handler mHandler = new Handler();
    private BackHandleInterface backHandleInterface;
    /**
     * Becomes true once the account is bound. It decides how back and the confirm button behave,
     * and whether onDestroy reports a failure.
     */
    private Boolean isQQMusicBindSuccess = false;
    private String cuid;
    /**
     * Last error shown to the user, sent along with the failure report in onDestroy.
     */
    private String errorMessage;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_activation_success;
    }

    @Override
    protected void initView(View view) {
        activationSuccessTb = (TitleBar) view.findViewById(R.id.tb_activation_success);
        sureBtn = (Button) view.findViewById(R.id.btn_sure);
        activationSuccessTv = (TextView) view.findViewById(R.id.tv_activation_success);
        qqMusicBindTv = (TextView) view.findViewById(R.id.tv_qq_music_bind);
        retryBindTv = (TextView) view.findViewById(R.id.tv_retry_bind);
        sureBtn.setOnClickListener(this);
        retryBindTv.setOnClickListener(this);
        loadBuilder = new LoadingDialog.Builder(context)
                .setMessage(getString(R.string.qq_music_bind))
                .setCancelable(false)
                .setCancelOutside(false);
        mLoadingDialog = loadBuilder.create();
        // The loading dialog, which cannot be cancelled, is shown as soon as the views are set up.
        presenter.setProgressBarVisiblity(View.VISIBLE);
    }

    @Override
    protected ActivationSuccessPresenter createPresenter() {
        return new ActivationSuccessPresenter(context);
    }

    @Override
    protected void initData(Bundle bundle) {
        // Throws if the host cannot route back presses. Otherwise this fragment registers with the
        // host so onBackPressed calls reach it.
        if (!(getBaseActivity() instanceof BackHandleInterface)) {
            throw new ClassCastException("Hosting Activity must be implement BackHandleInterface");
        } else {
            this.backHandleInterface = (BackHandleInterface) getBaseActivity();
            // 选择当前的Fragment
            this.backHandleInterface.onSelectedFragment(this);
        }
        String room = bundle.getString("BIND_ROOM");
        SpannableString activationString = new SpannableString(String.format(getString(R.string
                .activation_success_room), room));
        // Colors characters 2 to 2 + room length, which is the room name only if the formatted
        // string places it at index 2. For example, room A101 colors indices 2 to 6. A null room
        // would throw.
        activationString.setSpan(new ForegroundColorSpan(Color.parseColor("#fd8084")), 2, 2 + room.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        activationSuccessTv.setText(activationString);
        clientId = SharedPreferencesUtil.getString(context, "CLIENT_ID");
        uname = bundle.getString("ACCOUNT_UNAME");
        invitationCode = bundle.getString("ACTIVATION_CODE");
        shopId = bundle.getInt("ACTIVATION_SHOPID");
        bduss = bundle.getString("ACCOUNT_BDUSS");
        // The first request waits DELAY_TIME and uses up one of the 5 attempts, leaving 4 retries.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                httpCount--;
                presenter.getBindDeviceInfo(uname, invitationCode, shopId, bduss);
            }
        }, DELAY_TIME);
    }

    @Override
    public boolean onBackPressed() {
        // Consumes back and asks for confirmation until binding succeeds. After that, the base
        // behaviour applies.
        if (!isQQMusicBindSuccess) {
            showExitDialog();
            return true;
        } else {
            return super.onBackPressed();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_sure:
                if (!isQQMusicBindSuccess) {
                    showExitDialog();
                } else {
                    removeCurrentFragment();
                }
                break;
            case R.id.tv_retry_bind:
                presenter.setProgressBarVisiblity(View.VISIBLE);
                retryBindTv.setVisibility(View.GONE);
                // A manual retry restarts the chain at device info, with 4 retries allowed.
                httpCount = 4;
                presenter.getBindDeviceInfo(uname, invitationCode, shopId, bduss);
                break;
        }

    }

    @Override
    public void setErrorMessage(int errorCode, String errorMessage) {
        // The message is kept for the failure report, shown in a toast and in the status line, and
        // the retry link is made visible.
        this.errorMessage = errorMessage;
        showToast(errorMessage);
        qqMusicBindTv.setText(errorMessage);
        retryBindTv.setVisibility(View.VISIBLE);
    }

    @Override
    public void setDeviceInfo(DeviceInfoBean bean) {
        cuid = bean.getData().getCuid();
        // Moving on to the login-state check gives that step a fresh allowance of 4 retries.
        httpCount = 4;
        presenter.getQQMusicLoginState(cuid);
    }

    @Override
    public void setAccountUnbind() {
        Console.log.i(TAG, "setAccountUnbind: ");
        // The account is not yet logged in, so the login step gets 5 retries.
        httpCount = 5;
        presenter.loginQQMusic(cuid, clientId);
    }

    @Override
    public void setAccountSuccess() {
        // The account is already bound, so the chain ends here.
        presenter.setProgressBarVisiblity(View.GONE);
        qqMusicBindTv.setText(getString(R.string.qq_bind_success));
        isQQMusicBindSuccess = true;
        Console.log.i(TAG, "setAccountSuccess: ");
    }

    @Override
    public void setLoginQQMusicSuccess() {
        presenter.setProgressBarVisiblity(View.GONE);
        qqMusicBindTv.setText(getString(R.string.qq_bind_success));
        isQQMusicBindSuccess = true;
    }

    @Override
    public void setDeviceInfoFail(int errorCode, String errorMessage) {
        // Retries after INTERVAL_TIME while any allowance remains. For example, with httpCount at
        // 4 after the first attempt, four more tries run before the error is shown.
        if (httpCount > 0) {
            httpCount--;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    presenter.getBindDeviceInfo(uname, invitationCode, shopId, bduss);
                }
            }, INTERVAL_TIME);
        } else {
            presenter.setProgressBarVisiblity(View.GONE);
            setErrorMessage(errorCode, errorMessage);
        }

    }

    @Override
    public void setAccountFail(int errorCode, String errorMessage) {
        if (httpCount > 0) {
            httpCount--;
            // Retries the login-state check right away, with no delay.
            presenter.getQQMusicLoginState(cuid);
        } else {
            presenter.setProgressBarVisiblity(View.GONE);
            setErrorMessage(errorCode, errorMessage);
        }

    }

    @Override
    public void setLoginQQMusicFail(int errorCode, String errorMessage) {
        if (httpCount > 0) {
            httpCount--;
            // Retries the login right away, with the same cuid and clientId.
            presenter.loginQQMusic(cuid, clientId);
        } else {
            presenter.setProgressBarVisiblity(View.GONE);
            setErrorMessage(errorCode, errorMessage);
        }
    }


    @Override
    public void showLoginStatue() {

    }

    @Override
    public void setProgressBarVisiblity(int value) {
        // Uses the dialog built in initView.
        if (value == View.VISIBLE) {
            mLoadingDialog.show();
        } else {
            mLoadingDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters from the host so back presses no longer reach this fragment.
        if (backHandleInterface != null) {
            backHandleInterface.onSelectedFragment(null);
            backHandleInterface = null;
        }
        if (mHandler != null) {
            // Drops any pending delayed request so no retry fires after the fragment is gone.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        // The loading dialog's window goes with the screen.
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }
        // Leaving without a bind reports the failure together with the last error message, which
        // is still null if no error was ever shown.
        if (!isQQMusicBindSuccess) {
            presenter.reportQQMusicActivationFail(uname, invitationCode, shopId, cuid, bduss, errorMessage);
        }
        super.onDestroy();
    }


    /**
     * Asks before the user leaves while still unbound. The positive button restarts binding from
     * device info with 4 retries, and the negative button removes the fragment.
     */
    private void showExitDialog() {
        final CustomAlertDialog dialog = new CustomAlertDialog(context);
        dialog.setMessageText(getString(R.string.sure_exit_success));
        dialog.setPositiveBtn(getString(R.string.retry_authorization), new View
                .OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtility.dismissDialog(getActivity(), dialog);
                presenter.setProgressBarVisiblity(View.VISIBLE);
                retryBindTv.setVisibility(View.GONE);
                httpCount = 4;
                presenter.getBindDeviceInfo(uname, invitationCode, shopId, bduss);
            }
        });
        dialog.setNegativeBtn(getString(R.string.exit_activation_success), new View
                .OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtility.dismissDialog(getActivity(), dialog);
                removeCurrentFragment();
            }
        });
        dialog.show();
    }

}
