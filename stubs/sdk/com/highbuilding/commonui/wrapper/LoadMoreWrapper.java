// Stand-in for the load-more wrapper of the com.highbuilding.commonui UI library (not served by any
// registry): shows another adapter's rows with an empty view, a loading footer or a "no more data"
// footer.
package com.highbuilding.commonui.wrapper;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * With no rows the empty view shows. Otherwise, once the list is marked as having no more data, the
 * "no more data" footer follows the rows; while a listener is set, the loading footer follows them and
 * asks the listener for more each time it comes into view.
 */
public class LoadMoreWrapper<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_EMPTY = Integer.MAX_VALUE - 1;
    private static final int TYPE_LOAD_MORE = Integer.MAX_VALUE - 2;
    private static final int TYPE_NO_DATA = Integer.MAX_VALUE - 3;

    private final RecyclerView.Adapter mInnerAdapter;
    private int mEmptyLayoutId;
    private int mLoadMoreLayoutId;
    private int mNoDataLayoutId;
    private boolean mNoData;
    private OnLoadMoreListener mOnLoadMoreListener;

    public LoadMoreWrapper(RecyclerView.Adapter adapter) {
        mInnerAdapter = adapter;
    }

    public interface OnLoadMoreListener {
        void onLoadMoreRequested();
    }

    public void setEmptyView(int layoutId) {
        mEmptyLayoutId = layoutId;
    }

    public void setLoadMoreView(int layoutId) {
        mLoadMoreLayoutId = layoutId;
    }

    public void setNoDataView(int layoutId) {
        mNoDataLayoutId = layoutId;
    }

    public void setNoDataStatus(boolean noData) {
        mNoData = noData;
        notifyDataSetChanged();
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        mOnLoadMoreListener = listener;
    }

    public void cancelOnLoadMoreListener() {
        mOnLoadMoreListener = null;
    }

    private int footerType() {
        if (mNoData) {
            return mNoDataLayoutId != 0 ? TYPE_NO_DATA : 0;
        }
        return mOnLoadMoreListener != null && mLoadMoreLayoutId != 0 ? TYPE_LOAD_MORE : 0;
    }

    @Override
    public int getItemCount() {
        int rows = mInnerAdapter.getItemCount();
        if (rows == 0) {
            return mEmptyLayoutId != 0 ? 1 : 0;
        }
        return rows + (footerType() != 0 ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        int rows = mInnerAdapter.getItemCount();
        if (rows == 0) {
            return TYPE_EMPTY;
        }
        return position < rows ? mInnerAdapter.getItemViewType(position) : footerType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutId = viewType == TYPE_EMPTY ? mEmptyLayoutId
                : viewType == TYPE_LOAD_MORE ? mLoadMoreLayoutId
                : viewType == TYPE_NO_DATA ? mNoDataLayoutId : 0;
        if (layoutId == 0) {
            return mInnerAdapter.onCreateViewHolder(parent, viewType);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type == TYPE_LOAD_MORE) {
            mOnLoadMoreListener.onLoadMoreRequested();
        } else if (type != TYPE_EMPTY && type != TYPE_NO_DATA) {
            mInnerAdapter.onBindViewHolder(holder, position);
        }
    }
}
