/*
 * Builds the WebView for the human-verification page, configured once at construction and drawn
 * with optional rounded corners. initAttributes reads four corner radii from layout attributes and
 * sets up JavaScript, storage, file access and the user agent. It also turns on remote debugging
 * only for debuggable apps. onMeasure records the view size, and onDraw uses that size with the
 * current scroll offset to clip the canvas to a rounded rectangle before the content paints.
 */
package com.baidu.validation.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.baidu.passport.valudation.R;
import com.baidu.validation.utils.ValidationLog;
import com.baidu.validation.utils.UserAgentBuilder;

import java.lang.reflect.Method;

/**
 * 人机验证页面的WebView.
 */
public class ValidationWebView extends WebView {
    private float topLeftRadius = 0f;
    private float topRightRadius = 0f;
    private float bottomLeftRadius = 0f;
    private float bottomRightRadius = 0f;
    /**
     * Holds eight values in the x/y pair order Path.addRoundRect expects: top-left, top-right,
     * bottom-right, bottom-left. All zeros give square corners.
     */
    private float[] cornerRadii = {0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f};

    private Paint clipPaint, drawPaint;   // 抗锯齿

    private int measuredWidth, measuredHeight;
    private int scrollX, scrollY;

    public ValidationWebView(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public ValidationWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public ValidationWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        clipPaint = new Paint();
        clipPaint.setColor(Color.WHITE);
        clipPaint.setAntiAlias(true);
        clipPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        drawPaint = new Paint();
        drawPaint.setXfermode(null);

        // Without XML attributes, as when built from code, every radius stays 0 until
        // setCornerRadii is called.
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ValidationWebView);
            topLeftRadius = ta.getDimension(R.styleable.ValidationWebView_top_left, 0);
            topRightRadius = ta.getDimension(R.styleable.ValidationWebView_top_right, 0);
            bottomLeftRadius = ta.getDimension(R.styleable.ValidationWebView_bottom_left, 0);
            bottomRightRadius = ta.getDimension(R.styleable.ValidationWebView_bottom_right, 0);
            ta.recycle();
            // Arguments are passed in clockwise order to match setCornerRadii's parameters, not
            // the field declaration order.
            setCornerRadii(topLeftRadius, topRightRadius, bottomRightRadius, bottomLeftRadius);
        }

        setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // 获得WebSettings
        final WebSettings webSettings = this.getSettings();

        // 设置文字尺寸
        webSettings.setTextSize(WebSettings.TextSize.NORMAL);

        // 启用Js
        webSettings.setJavaScriptEnabled(true);

        //设置支持缩放
        webSettings.setSupportZoom(true);

        // 关闭密码保存
        webSettings.setSavePassword(false);

        // 关闭后不能加载file://
        webSettings.setAllowFileAccess(false);

        // 打开/关闭 DOM StorageAPI
        webSettings.setDomStorageEnabled(true);

        webSettings.setAllowContentAccess(false);

        // 自定义UA
        webSettings.setUserAgentString(UserAgentBuilder.buildUserAgent(context, webSettings.getUserAgentString()));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // 关闭夜间模式
            webSettings.setForceDark(WebSettings.FORCE_DARK_OFF);
        }

        // Compatibility mode lets an HTTPS page load some HTTP subresources, as a modern browser
        // would, while blocking others.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        try {
            // FLAG_DEBUGGABLE is set only for debuggable builds, so remote debugging of the page
            // is enabled there and disabled otherwise.
            boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            // setWebContentsDebuggingEnabled is static, hence the null receiver in invoke; a
            // reflective failure is only logged and leaves the setting unchanged.
            Class clazz = Class.forName("android.webkit.WebView");
            Method method = clazz.getMethod("setWebContentsDebuggingEnabled", Boolean.TYPE);
            method.setAccessible(true);
            method.invoke(null, debuggable);
        } catch (final Exception ex) {
            ValidationLog.e(ex.getMessage());
        }
        setFocusable(true);
        setDrawingCacheEnabled(true);
    }

    /**
     * Each radius fills both the x and y slot of its corner, giving circular arcs. The new radii
     * take effect on the next draw, since this method does not request one.
     */
    public void setCornerRadii(float topLeftRadius, float topRightRadius, float bottomRightRadius, float bottomLeftRadius) {
        cornerRadii[0] = topLeftRadius;
        cornerRadii[1] = topLeftRadius;
        cornerRadii[2] = topRightRadius;
        cornerRadii[3] = topRightRadius;
        cornerRadii[4] = bottomRightRadius;
        cornerRadii[5] = bottomRightRadius;
        cornerRadii[6] = bottomLeftRadius;
        cornerRadii[7] = bottomLeftRadius;
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(Canvas canvas) {
        // The scroll offsets move the clip rectangle with the visible area, so the corners stay on
        // screen while scrolling; with scrollY 300 and height 500, the clip spans y 300 to 800.
        scrollX = this.getScrollX();
        scrollY = this.getScrollY();

        Path path = new Path();
        path.addRoundRect((new RectF(0.0F, (float) scrollY, (float) (scrollX + measuredWidth), (float) (scrollY + measuredHeight))), cornerRadii, Path.Direction.CW);
        // Clipping before super.onDraw confines everything the WebView paints to the rounded path.
        // If onMeasure has not run, the height is 0 and nothing shows.
        canvas.clipPath(path);

        super.onDraw(canvas);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        measuredWidth = this.getMeasuredWidth();
        measuredHeight = this.getMeasuredHeight();
    }
}
