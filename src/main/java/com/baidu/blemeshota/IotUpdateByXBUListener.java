package com.baidu.blemeshota;

import org.jetbrains.annotations.Nullable;

/**
 * 检查更新返回结果监听器
 * @param errorNo 错误码
 * @param haveNewVer 是否有新版本
 * @param productId 产品id
 * @param currVer 当前版本号
 * @param newVer 最新版本号
 * @param usc_url 软件更新地址
 */
public interface IotUpdateByXBUListener {
    /**
     * errorNo is always passed; every other argument may be null, so check haveNewVer before
     * unboxing it.
     */
    void onCheckIotUpdateByXBUCallBack(
            final int errorNo,
            @Nullable Boolean haveNewVer,
            @Nullable String productId,
            @Nullable String currVer,
            @Nullable String newVer,
            @Nullable String usc_url
    );
}
