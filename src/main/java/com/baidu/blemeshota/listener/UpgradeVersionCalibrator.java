package com.baidu.blemeshota.listener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * description: ota升级版本对比接口</br>
 */
public interface UpgradeVersionCalibrator {

    /**
     * 校验是否可升级
     * @param currVer 当前版本
     * @param newVer 升级包版本
     * @param productId 产品id
     */
    boolean checkVersion(@Nullable String currVer, @Nullable String newVer, @NotNull String productId);

}
