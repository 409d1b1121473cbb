/*
 * Shows the login layout and nothing more; no views are wired and no data is loaded.
 */
package com.baidu.dueros.tob.deployment.ui.fragment;

import android.os.Bundle;
import android.view.View;

import com.baidu.dueros.tob.deployment.R;

public class LoginFragment extends BaseFragment{

    @Override
    protected void initView(View view) {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_login;
    }

    @Override
    protected void initData(Bundle bundle) {
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
