// Stand-in for the sign-in SDK's CustomAlertDialog (com.baidu.sapi2.views, a sign-in service not rebuilt here): a
// message with a negative and a positive button, each shown once it is set. The views carry the framework ids
// android.R.id.message, button2 (negative) and button1 (positive).
package com.baidu.sapi2.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CustomAlertDialog extends Dialog {
    private final TextView message;
    private final Button negative;
    private final Button positive;

    public CustomAlertDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        message = new TextView(context);
        message.setId(android.R.id.message);
        root.addView(message);
        LinearLayout buttons = new LinearLayout(context);
        negative = button(buttons, android.R.id.button2);
        positive = button(buttons, android.R.id.button1);
        root.addView(buttons);
        setContentView(root);
    }

    private static Button button(LinearLayout row, int id) {
        Button button = new Button(row.getContext());
        button.setId(id);
        button.setVisibility(View.GONE);
        row.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    public void setMessageText(String text) {
        message.setText(text);
    }

    public void setPositiveBtn(String text, View.OnClickListener listener) {
        set(positive, text, listener);
    }

    public void setNegativeBtn(String text, View.OnClickListener listener) {
        set(negative, text, listener);
    }

    private static void set(Button button, String text, View.OnClickListener listener) {
        button.setText(text);
        button.setOnClickListener(listener);
        button.setVisibility(View.VISIBLE);
    }
}
