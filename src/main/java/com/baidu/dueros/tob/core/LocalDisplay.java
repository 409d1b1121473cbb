package com.baidu.dueros.tob.core;

import android.content.Context;

/**
 * The application context and the screen density, set once at start.
 */
public class LocalDisplay {
    private static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static int dp2px(float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
