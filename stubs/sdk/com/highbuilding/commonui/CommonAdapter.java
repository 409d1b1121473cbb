// Stand-in for the list adapter of the com.highbuilding.commonui UI library (not served by any registry):
// one row layout per item, bound through a hook the screen overrides.
package com.highbuilding.commonui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.highbuilding.commonui.base.ViewHolder;

import java.util.List;

/**
 * The screens override the binding hook under the library's names of different versions (bindItem,
 * convert, a); each row runs all three, and the ones not overridden do nothing.
 */
public abstract class CommonAdapter<T> extends RecyclerView.Adapter<ViewHolder> {
    protected Context mContext;
    protected int mLayoutId;
    protected List<T> mDatas;

    public CommonAdapter(Context context, int layoutId, List<T> datas) {
        mContext = context;
        mLayoutId = layoutId;
        mDatas = datas;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(mLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        T item = mDatas.get(position);
        bindItem(holder, item, position);
        convert(holder, item, position);
        a(holder, item, position);
    }

    @Override
    public int getItemCount() {
        return mDatas == null ? 0 : mDatas.size();
    }

    protected void bindItem(ViewHolder holder, T item, int position) {
    }

    protected void convert(ViewHolder holder, T item, int position) {
    }

    protected void a(ViewHolder holder, T item, int position) {
    }
}
