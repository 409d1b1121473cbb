/*
 * Builds a horizontal top bar on RelativeLayout: side views are chained inward from the left and
 * right edges, an optional custom view sits in the middle, and a single-line title is created on
 * first use and kept centered. addLeftView and addRightView record each view in a per-side list
 * and remember the last id, so the next view on that side anchors to it. onMeasure sums the widths
 * of the visible side views to give the title an exact width that leaves equal room on both sides.
 * onLayout then recenters the title in the whole bar, replacing the position RelativeLayout gave
 * it.
 */
package com.baidu.dueros.tob.deployment.view.topbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.dueros.tob.core.LocalDisplay;
import com.baidu.dueros.tob.deployment.R;

import java.util.ArrayList;
import java.util.List;

public class TopBarView extends RelativeLayout {

    /**
     * Marks a side that has no views yet; the next view added to that side is aligned to the
     * parent edge instead of to a sibling.
     */
    private static final int DEFAULT_VIEW_ID = -1;

    private TextView titleView;

    private View centerView;

    private int titleTextColor;

    /**
     * Horizontal room reserved on each side of the title only when neither side has any visible
     * width; read from the TopBar style in init.
     */
    private int titleMarginHorWhenNoBtnAside;

    private List<View> leftViewList;
    private List<View> rightViewList;

    /**
     * Id of the view added last on each side, used as the anchor for the next one; reset by
     * removeAllLeftViews and removeAllRightViews.
     */
    private int leftLastViewId;
    private int rightLastViewId;

    public TopBarView(Context context) {
        this(context, null);
    }

    public TopBarView(Context context, AttributeSet attrs) {
        // Falls back to the TopBarStyle theme attribute, so a theme can supply the title color and
        // margin without XML attributes.
        this(context, attrs, R.attr.TopBarStyle);
    }

    public TopBarView(Context context, AttributeSet attrs,
                      int defStyle) {
        super(context, attrs, defStyle);
        // initVar runs first so the side lists and anchor ids exist before any add call; init only
        // reads style values.
        initVar();
        init(context, attrs, defStyle);
    }

    /**
     * Creates the title on first use and reads titleTextColor only at that moment; later calls
     * return the same view until removeCenterViewAndTitleView drops it.
     */
    private TextView getTitleView() {
        if (titleView == null) {
            titleView = new TextView(getContext());
            titleView.setGravity(Gravity.CENTER);
            titleView.setSingleLine(true);
            titleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            titleView.setTextColor(titleTextColor);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            LayoutParams params = (LayoutParams) titleView.getLayoutParams();
            if (params == null) {
                params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            }
            // CENTER_IN_PARENT gives RelativeLayout a starting position; onLayout overrides it
            // with its own centering.
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            addView(titleView, params);
        }
        return titleView;
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // XML attributes take precedence over the defStyle theme attribute; a missing color falls
        // back to black and a missing margin to 0. The TypedArray must be recycled after reading.
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.TopBar, defStyle, 0);
        titleTextColor = ta.getColor(R.styleable.TopBar_topBarTitleColor, context.getResources().getColor(R.color.black));
        titleMarginHorWhenNoBtnAside = ta.getDimensionPixelSize(R.styleable.TopBar_topBarTitleMarginHor, 0);
        ta.recycle();
    }

    private void initVar() {
        leftLastViewId = DEFAULT_VIEW_ID;
        rightLastViewId = DEFAULT_VIEW_ID;
        leftViewList = new ArrayList<>();
        rightViewList = new ArrayList<>();
    }

    public View addBackButton() {
        // Looks up the back button by its fixed id, so repeated calls return the view already
        // there instead of adding another.
        if (findViewById(R.id.topbar_back) == null) {
            ImageView imageView = new ImageView(getContext());
            // 30dp wide and full bar height, 10dp in from the left edge or from the previous left
            // view.
            RelativeLayout.LayoutParams layoutParams = new LayoutParams(LocalDisplay.dp2px(30), LayoutParams.MATCH_PARENT);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setImageResource(R.mipmap.common_ui_icon_titlebar_back);
            layoutParams.leftMargin = LocalDisplay.dp2px(10);
            layoutParams.addRule(CENTER_VERTICAL);
            addLeftView(imageView, R.id.topbar_back, layoutParams);
            return imageView;
        } else {
            return findViewById(R.id.topbar_back);
        }
    }

    public View addLeftView(View v, int viewId) {
        ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
        LayoutParams lp;
        // Existing RelativeLayout params are reused so the caller's margins survive; anything else
        // is replaced by wrap-width, full-height params.
        if (layoutParams != null && layoutParams instanceof LayoutParams) {
            lp = (LayoutParams) layoutParams;
        } else {
            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        }
        return addLeftView(v, viewId, lp);
    }


    public View addLeftView(View v, int viewId, LayoutParams lp) {
        // The first left view pins to the parent's left edge; each later one goes RIGHT_OF the
        // previous id, so views line up left to right in call order.
        if (leftLastViewId == DEFAULT_VIEW_ID) {
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        } else {
            lp.addRule(RelativeLayout.RIGHT_OF, leftLastViewId);
        }
        // If the anchor view is GONE, RelativeLayout aligns this view to the parent edge instead
        // of leaving it without a position.
        lp.alignWithParent = true;

        // The caller's id becomes the view's id and the anchor for the next left view, so it
        // should differ from the other children's ids.
        leftLastViewId = viewId;
        v.setId(viewId);
        leftViewList.add(v);
        addView(v, lp);

        return v;
    }

    public View addRightView(View v, int viewId) {
        ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
        LayoutParams lp;
        if (layoutParams != null && layoutParams instanceof LayoutParams) {
            lp = (LayoutParams) layoutParams;
        } else {
            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        }

        return addRightView(v, viewId, lp);
    }

    public View addRightView(View v, int viewId, LayoutParams lp) {
        // Mirrors the left side: the first view pins to the right edge and later ones stack
        // LEFT_OF the previous, filling in from right to left.
        if (rightLastViewId == DEFAULT_VIEW_ID) {
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
            lp.addRule(RelativeLayout.LEFT_OF, rightLastViewId);
        }
        lp.alignWithParent = true;

        rightLastViewId = viewId;
        v.setId(viewId);
        rightViewList.add(v);
        addView(v, lp);

        return v;
    }

    public View getCenterView() {
        return centerView;
    }


    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Runs after super so it overrides the title's position, using the width onMeasure gave
        // it. Example: a 1080×150 bar and a 680×60 title give left 200 and top 45.
        if (titleView != null) {
            int w = titleView.getMeasuredWidth();
            int h = titleView.getMeasuredHeight();
            int top = (b - t - titleView.getMeasuredHeight()) / 2;
            int left = (r - l - titleView.getMeasuredWidth()) / 2;
            titleView.layout(left, top, w + left, h + top);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (titleView != null) {
            // Only views added through addLeftView or addRightView count, margins included; GONE
            // views are skipped.
            int sumLeftWidth = 0;
            int sumRightWidth = 0;
            for (int i = 0; i < leftViewList.size(); i++) {
                View view = leftViewList.get(i);
                if (view.getVisibility() != GONE) {
                    LayoutParams lp = (LayoutParams) view.getLayoutParams();
                    sumLeftWidth += view.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
                }
            }
            for (int i = 0; i < rightViewList.size(); i++) {
                View view = rightViewList.get(i);
                if (view.getVisibility() != GONE) {
                    LayoutParams lp = (LayoutParams) view.getLayoutParams();
                    sumRightWidth += view.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
                }
            }

            // With no visible side views, the configured margin stands in on both sides.
            if (sumLeftWidth == 0 && sumRightWidth == 0) {
                sumLeftWidth += titleMarginHorWhenNoBtnAside;
                sumRightWidth += titleMarginHorWhenNoBtnAside;
            }

            // Reserve the wider side on both sides so the title stays centered
            int widthMode = MeasureSpec.EXACTLY;
            // Example: a 1080px spec, left sum 100, right sum 200 and no padding give 1080 - 2×200
            // = 680 as the title's exact width.
            int width = MeasureSpec.getSize(widthMeasureSpec) - 2 * Math.max(sumLeftWidth, sumRightWidth) - getPaddingLeft() - getPaddingRight();

            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, widthMode);
            titleView.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }


    /**
     * Removes only views added via addLeftView, then resets the anchor so the next left view pins
     * to the parent edge again.
     */
    public void removeAllLeftViews() {
        for (View view : leftViewList) {
            this.removeView(view);
        }
        leftLastViewId = DEFAULT_VIEW_ID;
        leftViewList.clear();
    }

    public void removeAllRightViews() {
        for (View view : rightViewList) {
            this.removeView(view);
        }
        rightLastViewId = DEFAULT_VIEW_ID;
        rightViewList.clear();
    }

    public void removeCenterView() {
        if (centerView != null) {
            // The view is detached only if it is still a child here; the reference is cleared
            // either way.
            if (centerView.getParent() == this) {
                removeView(centerView);
            }
            centerView = null;
        }
    }


    public void removeCenterViewAndTitleView(){
        if (centerView != null) {
            if (centerView.getParent() == this) {
                removeView(centerView);
            }
            centerView = null;
        }
        // Dropping titleView makes onMeasure and onLayout skip title handling, and the next
        // setTitle builds a new title view.
        if (titleView != null) {
            if (titleView.getParent() == this) {
                removeView(titleView);
            }
            titleView = null;
        }
    }


    public void setBackgroundAlpha(int alpha) {
        // Needs a background drawable; alpha uses the Drawable range 0 to 255.
        this.getBackground().setAlpha(alpha);
    }

    public void setCenterView(View view) {
        // Setting the view that is already attached here does nothing.
        if (view == centerView && centerView.getParent() == this) {
            return;
        }
        if (centerView != null && centerView.getParent() == this) {
            removeView(centerView);
        }

        centerView = view;
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Existing RelativeLayout params are kept as given, with no centering rule added; only the
        // new default params get CENTER_IN_PARENT.
        if (layoutParams == null || !(layoutParams instanceof RelativeLayout.LayoutParams)) {
            layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            ((LayoutParams) layoutParams).addRule(RelativeLayout.CENTER_IN_PARENT);
        }

        addView(view, layoutParams);
    }

    public TextView setTitle(int resid) {
        return setTitle(getContext().getString(resid));
    }

    public TextView setTitle(String title) {
        TextView titleTextView = getTitleView();
        titleTextView.setText(title);
        // Null or empty text hides the title with GONE; any other text shows it.
        titleTextView.setVisibility(TextUtils.isEmpty(title) ? GONE : VISIBLE);
        return titleTextView;
    }

    public void setTitleColor(int color) {
        // Only stored; getTitleView applies it when it creates the title.
        titleTextColor = color;
    }


    public void showTitleView(boolean isShow) {
        // Does nothing until setTitle has created the title.
        if (titleView != null) {
            titleView.setVisibility(isShow ? View.VISIBLE : View.GONE);
        }
    }

}
