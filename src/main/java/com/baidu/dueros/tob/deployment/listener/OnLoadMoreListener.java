package com.baidu.dueros.tob.deployment.listener;

public interface OnLoadMoreListener {
    /** isReload is true when the user asks again after a failed page. */
    void onLoadMore(boolean isReload);
}
