/*
 * A base dialog that wraps a content view built by the subclass in a full-width RelativeLayout. It
 * drops the title bar, makes the window background transparent and puts the window at the bottom
 * unless applyGravity is overridden. onCreate calls createContentView once, then applyGravity, and
 * only then sets the content.
 */
package com.baidu.blemeshota.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import com.baidu.blemeshota.R;

public abstract class AbstractCustomDialog extends Dialog {

    /**
     * The default theme used by the one-argument constructor.
     */
    private static int thisTheme = R.style.DialogNoTitle;

    public AbstractCustomDialog(Context context) {
        this(context, thisTheme);
    }

    public AbstractCustomDialog(Context context, int theme) {
        super(context, theme);
    }

    public abstract View createContentView();

    public void applyGravity() {
        getWindow().setGravity(Gravity.BOTTOM);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before setContentView below, because Android rejects window feature
        // requests once content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);

        RelativeLayout root = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Width matches the parent and height wraps the content, so the subclass view spans the
        // full window width.
        root.addView(createContentView(), params);

        applyGravity();
        getWindow().setBackgroundDrawable(new ColorDrawable(getContext().getResources().getColor(android.R.color.transparent)));

        setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void show() {
        // Any exception thrown while showing is swallowed, so a failed show leaves the dialog
        // hidden and raises no error.
        try {
            super.show();
        } catch (Exception e) {
        }
    }
}
