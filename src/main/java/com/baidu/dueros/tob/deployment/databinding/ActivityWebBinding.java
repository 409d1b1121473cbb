/*
 * Inflates layout activity_web and looks up its top bar and web view once, in the constructor, so
 * callers reach them as fields; getRoot gives the inflated root to set as content.
 */
package com.baidu.dueros.tob.deployment.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.baidu.dueros.tob.deployment.R;
import com.baidu.dueros.tob.deployment.view.topbar.TopBarView;
import com.baidu.dueros.tob.jsbridge.BridgeWebView;

/**
 * The views of layout activity_web.
 */
public final class ActivityWebBinding {
    private final RelativeLayout rootView;

    public final TopBarView topBar;

    public final BridgeWebView webView;

    private ActivityWebBinding(RelativeLayout rootView) {
        this.rootView = rootView;
        this.topBar = rootView.findViewById(R.id.topBar);
        this.webView = rootView.findViewById(R.id.webView);
    }

    public RelativeLayout getRoot() {
        return rootView;
    }

    public static ActivityWebBinding inflate(LayoutInflater inflater) {
        // Inflated with no parent and not attached; the cast on the next line needs the layout's
        // root to be a RelativeLayout.
        View root = inflater.inflate(R.layout.activity_web, null, false);
        return new ActivityWebBinding((RelativeLayout) root);
    }
}
