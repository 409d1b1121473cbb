/*
 * Binds ActivationBean rows for a selectable list on top of CommonBaseAdapter, which receives the
 * context, the data list and the load-more option. Tapping a row flips that bean's own selected
 * flag and asks for the row to be rebound. Binding then picks the row background from the flag, so
 * the selection state lives in the beans themselves.
 */
package com.baidu.dueros.tob.deployment.adapter;

import android.content.Context;
import android.view.View;

import com.baidu.dueros.tob.deployment.R;
import com.baidu.dueros.tob.deployment.bean.ActivationBean;
import com.baidu.dueros.tob.deployment.holder.ViewHolder;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class InvitationAdapter extends CommonBaseAdapter<ActivationBean> {

    private Set<Integer> selectedList = new HashSet<>();

    public InvitationAdapter(Context context, List<ActivationBean> data, boolean isOpenLoadMore) {
        super(context, data, isOpenLoadMore);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.devicesimpleinfo_item;
    }

    @Override
    protected void convert(ViewHolder holder, final ActivationBean bean, final int position) {
        // Room number and activation account are each inserted into a format string from
        // resources, so the resource text decides where the value appears.
        holder.setText(R.id.tv_room_number, String.format(mContext.getString(R.string.room_name), bean.getRoomNumber()));
        holder.setText(R.id.tv_serial_number, bean.getSerialNumber());
        holder.setText(R.id.tv_invitation_account, String.format(mContext.getString(R.string.invitation_account), bean.getActivationAccount()));
        holder.setOnClickListener(R.id.rl_layout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener captures the bean and position of this bind. notifyItemChanged
                // makes convert run again, so the background set below follows the new flag.
                bean.setSelected(!bean.isSelected());
                notifyItemChanged(position);
            }
        });
        // Only deviceType 1 shows the type label. INVISIBLE rather than GONE keeps the label's
        // space, so rows keep the same layout, and both branches are needed because holders are
        // recycled.
        if (bean.getDeviceType() == 1) {
            holder.getConvertView().findViewById(R.id.tv_device_type).setVisibility(View.VISIBLE);
        } else {
            holder.getConvertView().findViewById(R.id.tv_device_type).setVisibility(View.INVISIBLE);
        }
        if (bean.isSelected()) {
            holder.setBK(R.id.rl_layout, true);
        } else {
            holder.setBK(R.id.rl_layout, false);
        }
    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the item id, so ids follow positions rather than the
        // beans.
        return position;
    }

}
