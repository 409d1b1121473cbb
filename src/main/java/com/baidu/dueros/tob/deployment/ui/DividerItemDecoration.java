package com.baidu.dueros.tob.deployment.ui;

import android.content.Context;

/**
 * A line between list rows: the support library's divider, under the name the screens use.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {
    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
