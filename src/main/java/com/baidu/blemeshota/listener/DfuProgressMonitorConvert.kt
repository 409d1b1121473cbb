/*
 * Filters DFU callbacks from DfuServiceListenerHelper down to one MAC address and forwards them to
 * an IotProgressListener, translating error codes according to mode. register starts delivery and
 * unregister stops it; when enableLog is set, both also handle an OTALogListener. initVersion,
 * targetVersion and isNoNeedScanAfterReload must be set before completion, because onDfuCompleted
 * reads them to choose between success and a version-check error. Callbacks with empty bodies drop
 * their events.
 */
package com.baidu.blemeshota.listener

import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.baidu.dueros.tob.core.LocalDisplay
import com.baidu.iotdfu.DfuProgressListener
import com.baidu.iotdfu.DfuServiceListenerHelper

/**
 * 用于将指定mac设备的ota回调转换为IotProgressListener回调。
 */
class DfuProgressMonitorConvert(private val mac: String, private val enableLog: Boolean = true,private val versionCalibrator: UpgradeVersionCalibrator, val listener: IotProgressListener,val mode: String = "single") : DfuProgressListener {
    /**
     * Lazy, so it is only created when register or unregister runs with enableLog true.
     */
    private val otaLogListener: OTALogListener by lazy {
        OTALogListener()
    }
    /**
     * Version on the device before the upgrade, passed to the version calibrator.
     */
    var initVersion: String? = null
    var targetVersion: String? = null
    /**
     * 0 means the version reported after OTA is verified; any other value skips that check.
     */
    var isNoNeedScanAfterReload: Int = 0

    private fun checkMac(address: String?): Boolean {
        if (address.isNullOrEmpty()) {
            return false
        }
        // Exact, case-sensitive match against the MAC given to the constructor.
        return TextUtils.equals(mac, address)
    }

    override fun onDeviceConnected(deviceAddress: String) {
        if (checkMac(deviceAddress)) {
            listener.onDeviceConnected()
        }
    }

    override fun onDeviceConnecting(deviceAddress: String) {
    }

    override fun onDeviceDisconnected(deviceAddress: String) {
    }

    override fun onDeviceDisconnecting(deviceAddress: String?) {
    }

    override fun onDfuCompleted(deviceAddress: String, versionAfterOTA: String) {
        if (checkMac(deviceAddress)) {
            // Only in this branch is versionAfterOTA checked against initVersion and
            // targetVersion.
            if (isNoNeedScanAfterReload == 0) {
                if (versionCalibrator.checkVersion(initVersion, targetVersion, versionAfterOTA)) {
                    listener.onUpDataSuccess(versionAfterOTA)
                } else {
                    Log.i("OTALog", "ERROR_OTA_VERSION_CHECK_FAIL - currentVersion(${initVersion}) targetVersion(${targetVersion}) versionAfterOTA($versionAfterOTA)")
                    // "single" and "multi" use different code transformations; any other mode
                    // reports nothing.
                    if(mode == "single") listener.onError(ERROR_OTA_VERSION_CHECK_FAIL, parseErrorCode(LocalDisplay.getContext(), ERROR_OTA_VERSION_CHECK_FAIL)) else
                        if(mode == "multi") listener.onError(errorCodeTransformation2(ERROR_OTA_VERSION_CHECK_FAIL), parseErrorCode2(LocalDisplay.getContext(), ERROR_OTA_VERSION_CHECK_FAIL))
                }
            } else {
                // Reports targetVersion as the new version without checking; a null targetVersion
                // means no callback.
                targetVersion?.let { version ->
                    listener.onUpDataSuccess(version)
                }

            }
        }
    }

    override fun onDfuProcessStarted(deviceAddress: String) {
    }

    override fun onDfuProcessStarting(deviceAddress: String) {
        if (checkMac(deviceAddress)) {
            listener.onDfuProcessStarting()
        }
    }

    override fun onEnablingDfuMode(deviceAddress: String) {
    }

    override fun onError(
        deviceAddress: String,
        error: Int,
        errorType: Int,
        message: String?
    ) {
        if (checkMac(deviceAddress)) {
            when (error) {
                // 4118 goes to onRepeatUpgrade only when targetVersion is set; otherwise it is
                // dropped.
                4118 ->
                    targetVersion?.let {
                        listener.onRepeatUpgrade()
                    }
                // 4119 is always forwarded this way, whatever the mode.
                4119 -> listener.onDeviceNotSupportUpgrade()
                else -> {
                    // A mode other than "single" or "multi" drops the error silently.
                    when (mode) {
                        "single" -> listener.onError(errorCodeTransformation(error), parseErrorCode(LocalDisplay.getContext(), error))
                        "multi" -> listener.onError(errorCodeTransformation2(error), parseErrorCode2(LocalDisplay.getContext(), error))
                        else -> null
                    }

                }
            }
        }
    }

    override fun onFirmwareValidating(deviceAddress: String) {
    }

    override fun onProgressChanged(
        deviceAddress: String,
        percent: Int,
        speed: Float,
        avgSpeed: Float
    ) {
        if (checkMac(deviceAddress)) {
            listener.onProgressChanged(percent, speed, avgSpeed)
        }
    }

    /**
     * Must be called before the upgrade starts, or no callbacks reach this object.
     */
    fun register(context: Context) {
        DfuServiceListenerHelper.registerProgressListener(context, this, mac)
        if (enableLog) {
            // Log events are registered for the same MAC as progress events.
            DfuServiceListenerHelper.registerLogListener(context, otaLogListener, mac)
        }
    }

    /**
     * Call with the same flag state as register so both listeners are removed.
     */
    fun unregister(context: Context) {
        DfuServiceListenerHelper.unregisterProgressListener(context, this)
        if (enableLog) {
            DfuServiceListenerHelper.unregisterLogListener(context, otaLogListener)
        }
    }
}
