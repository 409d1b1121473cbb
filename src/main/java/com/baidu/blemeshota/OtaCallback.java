/*
 * Lets OTA code get the host Activity, which must not be null, and ask the host to request
 * permissions.
 */
package com.baidu.blemeshota;

import android.app.Activity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface OtaCallback {
    /**
     * 获取当前上下文
     */
    @NotNull
    Activity getActivity();

    /**
     * 动态请求权限
     */
    void requestPermission(@Nullable String[] permission);
}
