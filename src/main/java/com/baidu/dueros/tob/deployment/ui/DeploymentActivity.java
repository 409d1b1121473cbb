package com.baidu.dueros.tob.deployment.ui;

import com.baidu.dueros.tob.deployment.ui.fragment.BaseFragment;
import com.baidu.dueros.tob.deployment.ui.fragment.MainFragment;

/**
 * The host of the native deployment screens; they start at MainFragment.
 */
public class DeploymentActivity extends MvpBaseActivity {

    @Override
    protected BaseFragment createFragment() {
        return MainFragment.newInstance();
    }
}
