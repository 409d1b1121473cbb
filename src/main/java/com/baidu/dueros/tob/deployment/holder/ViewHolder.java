/*
 * Holds one list row; each setter finds the child view by id on every call and returns the holder,
 * so calls chain as holder.setText(...).setOnClickListener(...).
 */
package com.baidu.dueros.tob.deployment.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.baidu.dueros.tob.deployment.R;

/**
 * A row of CommonBaseAdapter.
 */
public class ViewHolder extends RecyclerView.ViewHolder {

    public ViewHolder(View itemView) {
        super(itemView);
    }

    public View getConvertView() {
        return itemView;
    }

    /**
     * The view with viewId must be a TextView, or the cast fails.
     */
    public ViewHolder setText(int viewId, String text) {
        ((TextView) itemView.findViewById(viewId)).setText(text);
        return this;
    }

    public ViewHolder setOnClickListener(int viewId, View.OnClickListener listener) {
        itemView.findViewById(viewId).setOnClickListener(listener);
        return this;
    }

    /** Gives the view the selected or the plain card background. */
    public ViewHolder setBK(int viewId, boolean selected) {
        // true gives the selected border-shadow drawable, false the plain one.
        itemView.findViewById(viewId).setBackgroundResource(
                selected ? R.drawable.invitation_borderselect_shadow : R.drawable.invitation_border_shadow);
        return this;
    }
}
