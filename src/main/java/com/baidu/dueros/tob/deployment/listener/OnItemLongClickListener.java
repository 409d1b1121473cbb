/*
 * Reports a long click on a row with its holder, item and position.
 */
package com.baidu.dueros.tob.deployment.listener;

import com.baidu.dueros.tob.deployment.holder.ViewHolder;

public interface OnItemLongClickListener<T> {
    void onItemLongClick(ViewHolder holder, T data, int position);
}
