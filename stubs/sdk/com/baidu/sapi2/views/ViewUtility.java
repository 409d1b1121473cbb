// Stand-in for the sign-in SDK's ViewUtility (com.baidu.sapi2.views, a sign-in service not rebuilt here).
package com.baidu.sapi2.views;

import android.app.Activity;
import android.app.Dialog;

public class ViewUtility {
    /** Dismisses dialog if it shows and its activity is still alive. */
    public static void dismissDialog(Activity activity, Dialog dialog) {
        if (activity != null && !activity.isFinishing() && dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
