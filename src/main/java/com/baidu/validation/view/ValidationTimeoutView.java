/*
 * Shows the screen displayed when loading times out. Construction inflates a layout into this
 * FrameLayout and caches four child views, a click on the retry button is forwarded to whichever
 * RetryClickListener is set, and setDarkMode swaps colors and drawables between a dark and a light
 * theme. The cached views are assigned in the constructor, so setDarkMode works any time after
 * construction.
 */
package com.baidu.validation.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.passport.valudation.R;

public class ValidationTimeoutView extends FrameLayout {
    private LinearLayout layout;
    private TextView retryButton;
    private ImageView timeoutIcon;
    private TextView timeoutText;
    private RetryClickListener retryListener;
    /**
     * Kept alongside getContext() and read only to load the retry button's text color list in
     * setDarkMode.
     */
    private final Context context;

    /**
     * Implemented by the host to react to retry clicks; install it with setOnRetryClickListener.
     */
    public interface RetryClickListener {
        void onRetry();
    }

    public ValidationTimeoutView(Context context) {
        this(context, null);
    }

    public ValidationTimeoutView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ValidationTimeoutView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    private void initViews() {
        // attachToRoot is true, so the inflated tree becomes a child of this view and the
        // findViewById calls below search it.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_view_loading_timeout, this, true);
        layout = findViewById(R.id.validation_ll_timeout_view);
        retryButton = findViewById(R.id.validation_btn_retry);
        timeoutIcon = findViewById(R.id.validation_loading_timeout_iv);
        timeoutText = findViewById(R.id.validation_loading_timeout_tv);

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks before a listener is set, or after it is reset to null, are ignored.
                if (retryListener != null) {
                    retryListener.onRetry();
                }
            }
        });
    }

    /**
     * Both branches make the same four changes with theme-specific resources. The retry text color
     * is applied last, so if the Context has no Resources, the method returns with only that color
     * left unchanged.
     */
    public void setDarkMode(boolean darkMode) {
        if (darkMode) {
            timeoutText.setTextColor(Color.parseColor("#A6FFFFFF"));
            layout.setBackground(getContext().getResources().getDrawable(R.drawable.drawable_validation_bg_dark));
            timeoutIcon.setImageResource(R.drawable.icon_connection_failed_dark);
            retryButton.setBackgroundResource(R.drawable.drawable_btn_bg_dark);
            ColorStateList colorList = null;
            Resources resources = context.getResources();
            if (resources != null) {
                colorList = resources.getColorStateList(R.color.color_text_white);
            } else {
                return;
            }
            retryButton.setTextColor(colorList);
        } else {
            timeoutText.setTextColor(Color.parseColor("#FF666666"));
            layout.setBackground(getContext().getResources().getDrawable(R.drawable.drawable_validation_bg));
            timeoutIcon.setImageResource(R.drawable.icon_connection_failed);
            retryButton.setBackgroundResource(R.drawable.drawable_btn_bg);
            ColorStateList colorList = null;
            Resources resources = context.getResources();
            if (resources != null) {
                colorList = resources.getColorStateList(R.color.color_text_gray);
            } else {
                return;
            }
            retryButton.setTextColor(colorList);
        }
    }

    /**
     * Replaces any earlier listener; only one is held at a time.
     */
    public void setOnRetryClickListener(RetryClickListener listener) {
        retryListener = listener;
    }
}
