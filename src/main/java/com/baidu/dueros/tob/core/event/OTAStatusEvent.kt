package com.baidu.dueros.tob.core.event

import androidx.annotation.Keep

/**
Description: OTA Event

 */
@Keep
data class OTAStatusEvent(
    val deviceId: String?, // 目标设备的id
    val otaState: String?,//主动升级的状态
    val otaProgress: Int?,//主动升级的百分比进度
    val otaSpendTime: Int?,//主动升级消耗的时间
    val otaRemainingTime: Int?,//主动升级预计剩余的时间
    val errorCode: Int?,//主动升级错误的错误码
    val errorMessage: String?//主动升级错误的error message
)
