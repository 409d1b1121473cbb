/*
 * On creation, asks the subclass for its first fragment and adds it only when the fragment manager
 * holds none. This keeps a fragment restored after recreation from being added twice. A null
 * result adds nothing.
 */
package com.baidu.dueros.tob.deployment.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.baidu.dueros.tob.deployment.ui.fragment.BaseFragment;

public abstract class MvpBaseActivity extends BaseActivity {

    protected abstract BaseFragment createFragment();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportFragmentManager().getFragments() == null || getSupportFragmentManager().getFragments().size() == 0) {
            BaseFragment fragment = createFragment();
            if (fragment != null) {
                addFragment(fragment);
            }
        }
    }

    @Override
    public void initData() {
    }

    @Override
    public void initView() {
    }
}
