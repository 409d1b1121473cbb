/*
 * Shows a toast through one shared, stateless instance that getInstance always returns.
 */
package com.baidu.dueros.tob.deployment.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
    private static final ToastUtil INSTANCE = new ToastUtil();

    public static ToastUtil getInstance() {
        return INSTANCE;
    }

    /** duration is Toast.LENGTH_SHORT or Toast.LENGTH_LONG. */
    public void show(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }
}
