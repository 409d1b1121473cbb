/*
 * Device and firmware details for one OTA upgrade, including the MAC, versions, credentials and
 * the flags for confirmation and rescanning.
 */
package com.baidu.blemeshota.bean

import androidx.annotation.Keep

@Keep
class OTAIotDevicesInfoData (
    val initVersion:String,
    val deviceId:String,
    val random : String,
    val authValue : String,
    val mac : String,
    val guideUrl :String?,
    val guideContent:String?,
    val firmwareDescription:String,
    val firmwareVersion:String,
    val currentVersion:String?,
    val xbuPid:String,
    val xbuSecret:String,
    //true 表示需要二次确认升级
    val isNeedDoubleCheck: Int,
    //存储还未下发升级文件到ota通道超时时的延时时长
    val overwriteDelay: Int,
    //重新加载農功能中在DFU 升级完成后是否需要再次扫描广播的能力(0表示需要再扫描 1表示不需要重新扫描)
    val isNoNeedScanAfterReload: Int,
    val productId: String,
    ) {

}
