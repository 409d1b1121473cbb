package com.baidu.blemeshota;

import org.jetbrains.annotations.Nullable;

/**
 * 检查更新返回结果监听器
 * @param errorNo 错误码
 * @param haveNewVer 是否有新版本
 * @param firmwareDescription 新版本说明
 * @param firmwareVersion 最新版本号
 * @param currentVersion 当前版本号
 * @param message 检查失败的原因
 */
public interface IotUpdateByXBUListener {
    /**
     * errorNo is always passed; every other argument may be null, so check haveNewVer before
     * unboxing it.
     */
    void onCheckIotUpdateByXBUCallBack(
            final int errorNo,
            @Nullable Boolean haveNewVer,
            @Nullable String firmwareDescription,
            @Nullable String firmwareVersion,
            @Nullable String currentVersion,
            @Nullable String message
    );
}
