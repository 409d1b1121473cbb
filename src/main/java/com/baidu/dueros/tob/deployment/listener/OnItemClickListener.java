/*
 * Reports a click on a list row with its holder, item and position.
 */
package com.baidu.dueros.tob.deployment.listener;

import com.baidu.dueros.tob.deployment.holder.ViewHolder;

public interface OnItemClickListener<T> {
    void onItemClick(ViewHolder holder, T data, int position);
}
