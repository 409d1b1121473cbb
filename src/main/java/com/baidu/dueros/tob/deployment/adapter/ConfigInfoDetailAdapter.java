/*
 * Shows a list of StateInfoBean entries in a RecyclerView, one row per entry, using the
 * item_configdetailinfo layout. The constructor keeps the given list reference without copying it.
 * As a result, getItemCount and onBindViewHolder read whatever that list holds when they run, and
 * the owner of the list must notify the adapter after changing it. Each row's text comes from the
 * bean's hint message, and its indicator background is chosen from the bean's status.
 */
package com.baidu.dueros.tob.deployment.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.dueros.tob.deployment.R;
import com.baidu.dueros.tob.deployment.bean.StateInfoBean;

import java.util.List;

/**
 * description：配置信息详情的Adapter
 */
public class ConfigInfoDetailAdapter extends RecyclerView.Adapter<ConfigInfoDetailAdapter.ViewHolder> implements View.OnClickListener, View.OnLongClickListener {

    private Context context;
    private List<StateInfoBean> mList;

    //构造函数
    public ConfigInfoDetailAdapter(Context context, List<StateInfoBean> mList) {
        this.context = context;
        this.mList = mList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false gives the row layout params from the
        // RecyclerView. It leaves attaching the row to the RecyclerView itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_configdetailinfo, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        StateInfoBean stateInfoBean = mList.get(position);
        String stateMsg = stateInfoBean.getHintMsg();
        // Stores the adapter position as the row view's tag, so code that holds only the view can
        // read back which entry it shows. The tag is only refreshed when the row is bound again.
        holder.itemView.setTag(position);
        holder.tvConfigDetailInfo.setText(stateMsg);
        // status 1 marks a failed configuration step
        if (stateInfoBean.getStatus() == 1) {
            holder.indicator.setBackgroundResource(R.drawable.circle_indicater_error);
        } else {
            // Any status other than 1, including the int default 0, gets the normal indicator.
            // Both branches are needed because a recycled holder keeps the background from the row
            // it showed before.
            holder.indicator.setBackgroundResource(R.drawable.circle_indicater_normal);
        }

    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false leaves the long press unconsumed, so the view may still go on to handle
        // it as a normal click.
        return false;
    }

    @Override
    public void onClick(View v) {
        //监听器
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvConfigDetailInfo;
        public View indicator;

        public ViewHolder(View itemView) {
            super(itemView);
            // Both child views are looked up once per holder, so binding does not search the view
            // tree again. The ids must exist in the inflated layout, or these fields are null when
            // binding uses them.
            tvConfigDetailInfo = (TextView) itemView.findViewById(R.id.tv_detailinfo);
            indicator = itemView.findViewById(R.id.indict);
        }
    }
}
