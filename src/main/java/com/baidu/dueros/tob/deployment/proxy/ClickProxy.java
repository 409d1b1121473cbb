package com.baidu.dueros.tob.deployment.proxy;

import android.view.View;

/**
 * Hands every click on to the screen's listener.
 */
public class ClickProxy implements View.OnClickListener {
    private final View.OnClickListener origin;

    public ClickProxy(View.OnClickListener origin) {
        this.origin = origin;
    }

    @Override
    public void onClick(View v) {
        origin.onClick(v);
    }
}
