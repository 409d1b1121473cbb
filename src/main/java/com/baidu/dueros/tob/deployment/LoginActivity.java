package com.baidu.dueros.tob.deployment;

import android.widget.Toast;

import com.baidu.dueros.libaccount.Account;
import com.baidu.dueros.tob.deployment.ui.MvpBaseActivity;
import com.baidu.dueros.tob.deployment.ui.fragment.BaseFragment;
import com.baidu.dueros.tob.deployment.ui.fragment.LoginFragment;
import com.baidu.dueros.tob.deployment.utils.ToastUtil;
import com.baidu.sapi2.PassportSDK;
import com.baidu.sapi2.SapiAccount;
import com.baidu.sapi2.dto.WebLoginDTO;
import com.baidu.sapi2.shell.listener.WebAuthListener;
import com.baidu.sapi2.shell.result.WebAuthResult;

/**
 * Signs the user of the native screens in through the account SDK's login page and keeps the BDUSS
 * and name in Account; it closes once the login ends, with a toast when it failed.
 */
public class LoginActivity extends MvpBaseActivity {

    @Override
    protected BaseFragment createFragment() {
        return new LoginFragment();
    }

    @Override
    public void initData() {
        PassportSDK.getInstance().startLogin(this, new WebAuthListener() {
            @Override
            public void beforeSuccess(SapiAccount account) {
                Account.getInstance().setUserBduss(account.bduss, account.displayname);
            }

            @Override
            public void onSuccess(WebAuthResult result) {
                finish();
            }

            @Override
            public void onFailure(WebAuthResult result) {
                ToastUtil.getInstance().show(LoginActivity.this, result.getResultMsg(), Toast.LENGTH_SHORT);
                finish();
            }
        }, new WebLoginDTO());
    }
}
