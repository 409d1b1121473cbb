package com.baidu.dueros.tob.deployment.listener;

import com.baidu.dueros.tob.deployment.ui.fragment.BaseFragment;

/**
 * Implemented by the host activity: a screen registers itself (or null) to be asked first about the
 * back key.
 */
public interface BackHandleInterface {
    void onSelectedFragment(BaseFragment selectedFragment);
}
