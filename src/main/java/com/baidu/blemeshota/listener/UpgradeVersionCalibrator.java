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
     * @param versionAfterOTA 升级后版本号
     */
    boolean checkVersion(@Nullable String currVer, @Nullable String newVer, @NotNull String versionAfterOTA);

}
