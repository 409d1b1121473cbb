/*
 * Shows the signed-in account name and lets the user log out or go back. The logout button and the
 * title bar's back text share one ClickProxy, whose listener dispatches by view id. initView binds
 * the views and listeners. initData then reads the user name and, when there is none, opens
 * LoginActivity and removes this fragment instead of showing a name.
 */
package com.baidu.dueros.tob.deployment.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.dueros.libaccount.Account;
import com.baidu.dueros.tob.deployment.LoginActivity;
import com.baidu.dueros.tob.deployment.R;
import com.baidu.dueros.tob.deployment.proxy.ClickProxy;
import com.baidu.dueros.tob.deployment.utils.Console;
import com.highbuilding.commonui.widget.TitleBar;

public class AccountInfoFragment extends BaseFragment {
    public static final String KEY_EXTRA_ACCOUNT = "extra_account";
    private TitleBar accountInfoTb;
    private TextView accountNameTv;
    private Button logoutBtn;

    private ClickProxy clickProxy = new ClickProxy(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.btn_logout:
                    logout();
                    break;
                case R.id.tv_left_text:
                    removeCurrentFragment();
                    break;
                // Clicks from any other view are ignored.
                default:
            }
        }
    });


    private void logout() {
        //调用Account API清除User信息
        Account.getInstance().clearUserBduss();
        // After the stored credentials are cleared, a success toast is shown and this fragment is
        // removed, so the cleared account's name no longer stays on screen.
        showToast(getString(R.string.account_cancellation_success));
        removeCurrentFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_account_info;
    }

    @Override
    protected void initView(View view) {
        accountInfoTb = (TitleBar) view.findViewById(R.id.tb_account_info);
        accountNameTv = (TextView) view.findViewById(R.id.tv_account_name);
        logoutBtn = (Button) view.findViewById(R.id.btn_logout);

        logoutBtn.setOnClickListener(clickProxy);
        accountInfoTb.getLeftBackTextTv().setOnClickListener(clickProxy);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        String accountName = Account.getInstance().getUserName();
        // A null user name is taken to mean that no user is signed in.
        if (accountName == null) {
            Intent intent = new Intent(getContext(), LoginActivity.class);
            getContext().startActivity(intent);
            removeCurrentFragment();
        } else {
            // The account_name string serves as a format pattern, with the user name as its single
            // argument.
            accountNameTv.setText(String.format(getString(R.string.account_name), accountName));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Console.log.i("AccountInfoFragment", "onDestroy: ");
    }
}
