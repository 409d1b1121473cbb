/*
 * Keeps its own copy of the rows plus at most one footer slot after them. mFooter picks which
 * footer layout fills that slot, and mLoading stops the same page from being asked for twice.
 * Subclasses give the row layout and fill each row in convert. Callers report each page's outcome
 * through setLoadMoreData, loadFailed, loadEnd or clearLoadView, and each of these clears
 * mLoading.
 */
package com.baidu.dueros.tob.deployment.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.dueros.tob.deployment.holder.ViewHolder;
import com.baidu.dueros.tob.deployment.listener.OnItemClickListener;
import com.baidu.dueros.tob.deployment.listener.OnItemLongClickListener;
import com.baidu.dueros.tob.deployment.listener.OnLoadMoreListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter with paging: with load more open, a footer follows the rows. The loading footer asks
 * the listener for the next page when it comes into view (once until the page arrives or fails); the
 * failed footer asks again when tapped; the end footer asks for nothing.
 */
public abstract class CommonBaseAdapter<T> extends RecyclerView.Adapter<ViewHolder> {
    /**
     * Footer view types are large numbers so they cannot clash with the row type 0; TYPE_ROW also
     * means no footer in mFooter.
     */
    private static final int TYPE_ROW = 0;
    private static final int TYPE_LOADING = 100001;
    private static final int TYPE_FAILED = 100002;
    private static final int TYPE_END = 100003;

    protected Context mContext;
    /**
     * A private copy, so later changes to the list passed in do not reach the adapter.
     */
    private final List<T> mDatas = new ArrayList<>();
    /**
     * Fixed at construction; when false no footer is ever counted, so onLoadMore is never called.
     */
    private final boolean mOpenLoadMore;
    private int mLoadingViewId;
    private int mLoadFailedViewId;
    private int mLoadEndViewId;
    /** The footer shown, one of the TYPE_ footers, or TYPE_ROW for none. */
    private int mFooter = TYPE_LOADING;
    /**
     * True from the moment a page is asked for until setLoadMoreData, a footer change or reset; it
     * stops each rebind of the loading footer from asking again.
     */
    private boolean mLoading;
    private OnLoadMoreListener mOnLoadMoreListener;
    private OnItemClickListener<T> mOnItemClickListener;
    private OnItemLongClickListener<T> mOnItemLongClickListener;

    public CommonBaseAdapter(Context context, List<T> datas, boolean isOpenLoadMore) {
        mContext = context;
        if (datas != null) {
            mDatas.addAll(datas);
        }
        mOpenLoadMore = isOpenLoadMore;
    }

    protected abstract int getLayoutId();

    protected abstract void convert(ViewHolder holder, T data, int position);

    public void setLoadingView(int layoutId) {
        mLoadingViewId = layoutId;
    }

    public void setLoadFailedView(int layoutId) {
        mLoadFailedViewId = layoutId;
    }

    public void setLoadEndView(int layoutId) {
        mLoadEndViewId = layoutId;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        mOnLoadMoreListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener<T> listener) {
        mOnItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener<T> listener) {
        mOnItemLongClickListener = listener;
    }

    /** Shows the loading footer again, ready for the next page. */
    public void reset() {
        mLoading = false;
        // Does not notify, so the footer change shows at the next refresh, such as setNewData.
        mFooter = TYPE_LOADING;
    }

    /** Replaces the rows with a copy of data. */
    public void setNewData(List<T> data) {
        mDatas.clear();
        if (data != null) {
            mDatas.addAll(data);
        }
        notifyDataSetChanged();
    }

    /** Appends the rows of a further page. */
    public void setLoadMoreData(List<T> data) {
        mLoading = false;
        int start = mDatas.size();
        mDatas.addAll(data);
        // Only the new rows are announced and the footer moves down with them; e.g. with 10 rows
        // and 5 added, positions 10 to 14 are inserted and the footer goes from 10 to 15. Unlike
        // setNewData, data must not be null here.
        notifyItemRangeInserted(start, data.size());
    }

    public void loadEnd() {
        showFooter(TYPE_END);
    }

    public void loadFailed() {
        showFooter(TYPE_FAILED);
    }

    public void clearLoadView() {
        showFooter(TYPE_ROW);
    }

    private void showFooter(int footer) {
        mLoading = false;
        mFooter = footer;
        notifyDataSetChanged();
    }

    private boolean hasFooter() {
        // No footer when load more is off, when none is chosen, or when there are no rows, so an
        // empty list shows no footer and asks for no page.
        return mOpenLoadMore && mFooter != TYPE_ROW && !mDatas.isEmpty();
    }

    @Override
    public int getItemCount() {
        return mDatas.size() + (hasFooter() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Any position past the rows can only be the footer, since getItemCount adds at most one
        // slot.
        return position < mDatas.size() ? TYPE_ROW : mFooter;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A footer's layout id must be set before that footer shows; an unset id stays 0.
        int layoutId = viewType == TYPE_LOADING ? mLoadingViewId
                : viewType == TYPE_FAILED ? mLoadFailedViewId
                : viewType == TYPE_END ? mLoadEndViewId : getLayoutId();
        return new ViewHolder(LayoutInflater.from(mContext).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type == TYPE_LOADING) {
            // Binding the loading footer is what marks it as in view: the first bind asks for a
            // page, passing false, and later binds wait until mLoading is cleared.
            if (!mLoading && mOnLoadMoreListener != null) {
                mLoading = true;
                mOnLoadMoreListener.onLoadMore(false);
            }
        } else if (type == TYPE_FAILED) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tap switches the footer back to loading and marks a request as in flight
                    // before rebinding it, so the rebind does not ask a second time; the footer
                    // sits at position mDatas.size(), and this request passes true.
                    mFooter = TYPE_LOADING;
                    mLoading = true;
                    notifyItemChanged(mDatas.size());
                    mOnLoadMoreListener.onLoadMore(true);
                }
            });
        } else if (type == TYPE_ROW) {
            convert(holder, mDatas.get(position), position);
            // Set after convert, so a row listener wins over one convert sets on the row itself.
            if (mOnItemClickListener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at tap time, because rows inserted or removed after
                        // binding shift it.
                        int at = holder.getAdapterPosition();
                        mOnItemClickListener.onItemClick(holder, mDatas.get(at), at);
                    }
                });
            }
            if (mOnItemLongClickListener != null) {
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        int at = holder.getAdapterPosition();
                        mOnItemLongClickListener.onItemLongClick(holder, mDatas.get(at), at);
                        // Returning true consumes the long press, so no click follows it.
                        return true;
                    }
                });
            }
        }
    }
}
