/*
 * A centered two-button confirmation dialog. The title and description rows are hidden when their
 * text is empty, and button labels fall back to the layout's own text when none is given. A click
 * on OK or Cancel notifies the optional DialogListener and then dismisses the dialog.
 */
package com.baidu.blemeshota.dialog;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.blemeshota.R;

public class ConfirmDialog extends AbstractCustomDialog implements View.OnClickListener {

    private final Activity activity;
    private final String title;
    private final String desc;
    private final String okText;
    private final String cancelText;
    private final DialogListener mDialogListener;

    /**
     * Title only: the description and both button labels are null, so the description row is
     * hidden and the default button text is kept.
     */
    public ConfirmDialog(Activity activity, String title, DialogListener dialogListener) {
        this(activity, title, null, null, null, dialogListener);
    }

    public ConfirmDialog(Activity activity, String title, String desc, DialogListener dialogListener) {
        this(activity, title, desc, null, null, dialogListener);
    }

    public ConfirmDialog(Activity activity, String title, String desc, String okText, String cancelText, DialogListener dialogListener) {
        super(activity);
        this.activity = activity;
        this.title = title;
        this.desc = desc;
        this.okText = okText;
        this.cancelText = cancelText;
        this.mDialogListener = dialogListener;
    }

    /**
     * Null or empty text hides the view with GONE so it takes no space; otherwise the view is
     * shown with the text.
     */
    private void showOrGoneByText(TextView tv, String text) {
        if (TextUtils.isEmpty(text)) {
            tv.setVisibility(View.GONE);
        } else {
            tv.setVisibility(View.VISIBLE);
            tv.setText(text);
        }
    }

    @Override
    public View createContentView() {
        ViewGroup root = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.blemeshota_confirm_dialog_layout, null);
        TextView tvCancel = root.findViewById(R.id.tv_cancel);
        TextView tvOk = root.findViewById(R.id.tv_ok);
        TextView tvTitle = root.findViewById(R.id.tv_title);
        showOrGoneByText(tvTitle, title);
        TextView tvDesc = root.findViewById(R.id.tv_content);
        showOrGoneByText(tvDesc, desc);
        // Only a non-empty label replaces the button text; null or empty keeps whatever the layout
        // defines.
        if (!TextUtils.isEmpty(okText)) {
            tvOk.setText(okText);
        }
        if (!TextUtils.isEmpty(cancelText)) {
            tvCancel.setText(cancelText);
        }
        // Both buttons go to onClick below, which tells them apart by view id.
        tvOk.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
        return root;
    }

    @Override
    public void applyGravity() {
        // Overrides the base bottom placement to center the dialog on both axes.
        getWindow().setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_ok) {
            // The listener is optional; with none set, the click still dismisses the dialog.
            if (mDialogListener != null) {
                mDialogListener.onConfirm();
            }
        } else if (id == R.id.tv_cancel) {
            if (mDialogListener != null) {
                mDialogListener.onCancel();
            }
        } else {
            // 其他控件点击不关闭对话框
            return;
        }
        // This is reached only from OK or Cancel, because any other id returns early above.
        dismiss();
    }

    public interface DialogListener {
        /**
         * 取消
         */
        void onCancel();
        /**
         * 确认
         */
        void onConfirm();
    }
}
