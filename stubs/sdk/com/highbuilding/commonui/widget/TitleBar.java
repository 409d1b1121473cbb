// Stand-in for the title bar of the com.highbuilding.commonui UI library (not served by any registry):
// a back text at the left, the title, and a text and an icon at the right.
package com.highbuilding.commonui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The title comes from android:text and the right icon from android:src (hidden without one). The back
 * text and the right icon carry the app's ids tv_left_text and iv_right_image, which click handlers test.
 */
public class TitleBar extends LinearLayout {
    private final TextView leftBackTextTv;
    private final TextView titleTv;
    private final TextView rightTextTv;
    private final ImageView rightImageIv;

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.src, android.R.attr.text});
        leftBackTextTv = add(new TextView(context), "tv_left_text", 0);
        leftBackTextTv.setText("返回");
        titleTv = add(new TextView(context), null, 1);
        titleTv.setGravity(Gravity.CENTER);
        titleTv.setText(a.getText(1));
        rightTextTv = add(new TextView(context), null, 0);
        rightImageIv = add(new ImageView(context), "iv_right_image", 0);
        rightImageIv.setImageDrawable(a.getDrawable(0));
        rightImageIv.setVisibility(rightImageIv.getDrawable() == null ? View.GONE : View.VISIBLE);
        a.recycle();
    }

    private <T extends View> T add(T view, String idName, float weight) {
        if (idName != null) {
            view.setId(getResources().getIdentifier(idName, "id", getContext().getPackageName()));
        }
        view.setPadding(16, 16, 16, 16);
        addView(view, new LayoutParams(weight > 0 ? 0 : LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, weight));
        return view;
    }

    public TextView getLeftBackTextTv() {
        return leftBackTextTv;
    }

    public TextView getTitleTv() {
        return titleTv;
    }

    public TextView getRightTextTv() {
        return rightTextTv;
    }

    public ImageView getRightImageIv() {
        return rightImageIv;
    }
}
