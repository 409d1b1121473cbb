package com.baidu.dueros.tob.deployment.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.baidu.dueros.tob.deployment.listener.BackHandleInterface;
import com.baidu.dueros.tob.deployment.ui.fragment.BaseFragment;

/**
 * Host of the native screens. Each screen added covers the one before on a back stack; removing a
 * screen, or the back key the registered screen does not take, shows the one before, and the last one
 * closes the activity.
 */
public abstract class BaseActivity extends FragmentActivity implements BackHandleInterface {
    private BaseFragment selectedFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initData();
    }

    public abstract void initView();

    public abstract void initData();

    public void addFragment(BaseFragment fragment) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment top = manager.findFragmentById(android.R.id.content);
        if (top != null) {
            transaction.hide(top);
        }
        String tag = fragment.getClass().getSimpleName();
        transaction.add(android.R.id.content, fragment, tag).addToBackStack(tag).commitAllowingStateLoss();
    }

    public void removeFragment() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    @Override
    public void onSelectedFragment(BaseFragment selectedFragment) {
        this.selectedFragment = selectedFragment;
    }

    @Override
    public void onBackPressed() {
        if (selectedFragment == null || !selectedFragment.onBackPressed()) {
            removeFragment();
        }
    }
}
