package com.baidu.blemeshota.listener;

import org.jetbrains.annotations.NotNull;

/**
 * description: ota升级进度监听器</br>
 */
public interface IotProgressListener {

    /**
     * 升级出错回调
     * @param errorNo 错误码
     */
    void onError(int errorNo, @NotNull String info);

    /**
     * 设备已连接，进入OTA模式
     */
    void onDeviceConnected();

    /**
     * 设备不支持升级
     */
    void onDeviceNotSupportUpgrade();

    /**
     * dfu模式已启动
     */
    void onDfuProcessStarting();

    /**
     * 升级进度回调
     * @param value 百分比
     * @param speed 传输速度
     */
    void onProgressChanged(int value, float speed, float avgSpeed);

    /**
     * 升级成功
     * @param version 升级后版本号
     */
    void onUpDataSuccess(@NotNull String version);

    /**
     * 已是最新版本
     */
    void onRepeatUpgrade();

}
