/*
 * Drives one BLE OTA upgrade for an IoT device as a DefaultUpgradeImpl. installSystem validates
 * the bin file, builds the OTA parameters from iotInfoData, registers a DfuProgressMonitorConvert
 * receiver and starts OTADfuService. The converter is given this object as its listeners. The
 * progress methods below forward events both to progressListener and to the SDK listener looked up
 * by pkg. pkg must be set by installSystem before any callback reads it. finished is set by
 * onError, onRepeatUpgrade and onUpDataSuccess so that destroy does not report a second, failed
 * outcome.
 */
package com.baidu.blemeshota.xbu

import android.app.Activity
import android.text.TextUtils
import com.baidu.blemeshota.OTADfuService
import com.baidu.blemeshota.fileToUri
import com.baidu.blemeshota.bean.OTAIotDevicesInfoData
import com.baidu.blemeshota.listener.DfuProgressMonitorConvert
import com.baidu.blemeshota.listener.IotProgressListener
import com.baidu.blemeshota.listener.UpgradeVersionCalibrator
import com.baidu.blemeshota.listener.ERROR_BIN_FILE_ERR
import com.baidu.blemeshota.listener.ERROR_OTA_VERSION_CHECK_FAIL
import com.baidu.blemeshota.listener.ERROR_READ_BIN_FILE_FAIL
import com.baidu.blemeshota.listener.ERROR_TRANSMISSION_INTERRUPTION
import com.baidu.blemeshota.listener.errorCodeTransformation2
import com.baidu.blemeshota.listener.parseErrorCode
import com.baidu.blemeshota.listener.parseErrorCode2
import com.baidu.blemeshota.strToHex
import com.baidu.blemeshota.versionToHex
import com.baidu.dueros.tob.core.LocalDisplay
import com.baidu.dueros.tob.core.LogUtils
import com.baidu.iotdfu.DfuServiceInitiator
import com.baidu.iotdfu.internal.BleDeviceOTAInfo
import com.baidu.iotdfu.util.Utils
import com.baidu.otasdk.ota.DefaultUpgradeImpl
import java.io.File

/**
 * activity must stay alive, because installSystem refuses to start once it is finishing or
 * destroyed. mode picks the error encoding in onUpDataSuccess and is either "single" or "multi".
 */
class IotXbuUpgrade(val activity: Activity, //升级操作上下文,不可为空
                    val iotInfoData: OTAIotDevicesInfoData,
                    val progressListener: IotProgressListener, val enableLog: Boolean = true, val mode: String = "single")
    : DefaultUpgradeImpl(activity, iotInfoData.xbuPid),
        UpgradeVersionCalibrator, IotProgressListener {
    val TAG = "IotXbuUpgrade"
    /**
     * This receiver is registered in installSystem and unregistered on every outcome and in
     * destroy. This object is passed for both of its callback parameters.
     */
    private val iotXbuUpgradeListener = DfuProgressMonitorConvert(iotInfoData.mac, enableLog, this, this, mode)

    lateinit var pkg: String

    // Set once the upgrade has reported its outcome, so destroy() reports no failure after it.
    private var finished = false

    private fun checkActivityInvalid(): Boolean {
        return activity.isFinishing || activity.isDestroyed
    }

    private fun checkFixXBUVersion(version: String): String {
        var count = 0
        var updateVersion = version
        var index = -1
        updateVersion.forEachIndexed { i, c ->
            if (c == '.') {
                count++
                if (index == -1) {
                    index = i
                }
            }
        }
        if (count > 2) {
            updateVersion = updateVersion.substring(index + 1)
        }
        return updateVersion
    }

    /**
     * Returns null for a usable file. It returns a read error code when the file is null, missing
     * or not a regular file, and a bin error code when the file is empty.
     */
    private fun checkOTAFileCode(file: File?): Int? {
        var errorCode: Int? = null
        if (file == null || !file.exists() || !file.isFile) {
            errorCode = ERROR_READ_BIN_FILE_FAIL
        } else if (file.length() <= 0) {
            errorCode = ERROR_BIN_FILE_ERR
        }
        return errorCode
    }

    private fun logd(msg: String) {
        if (enableLog) {
            LogUtils.i(TAG, msg)
        }
    }

    /**
     * Reports versionAfterOTA, falling back to initVersion when it is null. The XBU registration
     * uses initVersion as well.
     */
    private fun reportVersion(versionAfterOTA: String?) {
        IotXBUHelp.reportXBUUpgrade(iotInfoData.initVersion, iotInfoData.deviceId, iotInfoData.xbuPid, iotInfoData.xbuSecret,
                iotInfoData.firmwareVersion,
                versionAfterOTA ?: iotInfoData.initVersion)
    }

    /**
     * Reports failure code 8 only if installSystem got far enough to set pkg and no outcome was
     * reported yet. The progress receiver is unregistered in every case.
     */
    fun destroy() {
        if (::pkg.isInitialized && !finished) {
            getListener(pkg)?.let {
                it.onFailed(pkg, ERROR_TRANSMISSION_INTERRUPTION, parseErrorCode(context, ERROR_TRANSMISSION_INTERRUPTION))
            }
        }
        iotXbuUpgradeListener.unregister(context)
    }

    /**
     * Accepts every version pair, so this check never stops the upgrade.
     */
    override fun checkVersion(oldVersion: String?, newVersion: String?, versionAfterOTA: String): Boolean {
        return true
    }

    /**
     * Returns a message string right away: error text when the activity or file check fails,
     * otherwise "upgrade_pending" once the DFU service is started. The real result arrives later
     * through the callbacks below.
     */
    override fun installSystem(pkg: String, file: File, silent: Boolean): String {
        logd("installSystem(pkg: $pkg , file: ${file.absoluteFile} , silence: $silent)")
        if (checkActivityInvalid()) {
            return "activity isFinishing or isDestroyed"
        }

        val code = checkOTAFileCode(file)
        if (code != null) {
            // 返回错误码
            return parseErrorCode(context, code)
        }
        // pkg is set only after the checks pass. Later callbacks and destroy rely on it.
        this@IotXbuUpgrade.pkg = pkg
        // checkFixXBUVersion normalizes the target, and onUpDataSuccess compares this value with
        // versionAfterOTA.
        val targetVersion = checkFixXBUVersion(iotInfoData.firmwareVersion)

        val mac = iotInfoData.mac
        val confirmRandom = strToHex(iotInfoData.random)
        val authValue = iotInfoData.authValue
        val otaVersion = versionToHex(targetVersion)
        logd("OTA Config(mac: $mac , random: ${Integer.toHexString(confirmRandom)} , authValue: $authValue , otaVersion: ${Integer.toHexString(otaVersion)})")
        // The image check value is the CRC32 of the bin file, and the breakpoint random is fixed
        // at 0.
        val bleDeviceOTAInfo = BleDeviceOTAInfo.Builder()
                .setConfirmRandom(confirmRandom)
                .setAuthValue(authValue)
                .setMac(mac)
                .setCheckValueOfImage(Utils.getFileCRC32(file.absolutePath))
                .setOtaVersion(otaVersion)
                .setBreakpointRandom(0)
                .setIsNeedDoubleCheck(iotInfoData.isNeedDoubleCheck)
                .setOverwriteDelay(iotInfoData.overwriteDelay)
                .setProductId(iotInfoData.productId)
                .setIsNoNeedScanAfterReload(iotInfoData.isNoNeedScanAfterReload)
                .build()


        // Retries are set to three, the service runs in the foreground without a notification, and
        // the bond is not kept.
        val starter = DfuServiceInitiator(mac)
                .setDisableNotification(true)
                .setKeepBond(false)
                .setNumberOfRetries(3)
                .setForeground(true)
                .setBleDeviceOTAInfo(bleDeviceOTAInfo)
                .setBinOrHex(4, fileToUri(context, file), file.absolutePath)

        // The versions and the scan flag are set on the converter before register, so the receiver
        // already holds them when the first event arrives.
        this@IotXbuUpgrade.iotXbuUpgradeListener.targetVersion = targetVersion
        // 设备可能包含了小版本号,这里需要特殊处理一下
        this@IotXbuUpgrade.iotXbuUpgradeListener.initVersion = checkFixXBUVersion(iotInfoData.initVersion)
        this@IotXbuUpgrade.iotXbuUpgradeListener.isNoNeedScanAfterReload = iotInfoData.isNoNeedScanAfterReload

        this@IotXbuUpgrade.iotXbuUpgradeListener.register(context)

        starter.start(context, OTADfuService::class.java)
        return "upgrade_pending"
    }


    // /////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // IotProgressListener
    //
    // /////////////////////////////////////////////////////////////////////////////////////////////////
    override fun onDeviceConnected() {
        progressListener.onDeviceConnected()
    }

    /**
     * Marks the outcome as final and stops listening. It then notifies both listeners and reports
     * the version the device is still on.
     */
    override fun onError(error: Int, message: String) {
        logd("onError() called with: error = $error, message = $message")
        finished = true
        iotXbuUpgradeListener.unregister(context)
        progressListener.onError(error, message)

        val iotUpgradeListener = getListener(pkg)
        iotUpgradeListener?.onFailed(pkg, error, message)

        reportVersion(iotInfoData.currentVersion)
    }

    override fun onDeviceNotSupportUpgrade() {
        progressListener.onDeviceNotSupportUpgrade()
    }

    override fun onProgressChanged(progress: Int, speed: Float, avgSpeed: Float) {
        logd("onProgressChanged() called with: percent = $progress, speed = $speed, avgSpeed = $avgSpeed")

        // Each update reaches the SDK listener as an "install" step and also reaches
        // progressListener. At 100 percent or more the SDK listener also gets onWriteDone, and
        // this repeats for every such update.
        val iotUpgradeListener = getListener(pkg)
        iotUpgradeListener?.onProgress(pkg, "install", progress)

        progressListener.onProgressChanged(progress, speed, avgSpeed)

        if (progress >= 100) {
            val upgradeListener = super.getListener(pkg)
            upgradeListener?.onWriteDone(pkg)
        }
    }

    override fun onDfuProcessStarting() {
        progressListener.onDfuProcessStarting()
    }

    /**
     * A repeat upgrade counts as success for the SDK listener and closes the session like the
     * other outcomes.
     */
    override fun onRepeatUpgrade() {
        logd("onRepeatUpgrade() called")
        finished = true
        progressListener.onRepeatUpgrade()

        val upgradeListener = super.getListener(pkg)
        upgradeListener?.onSuccess(pkg)

        iotXbuUpgradeListener.unregister(context)
    }

    override fun onUpDataSuccess(versionAfterOTA: String) {
        logd("onUpDataSuccess() called with: versionAfterOTA = $versionAfterOTA , targetVersion = ${iotXbuUpgradeListener.targetVersion}")
        finished = true
        iotXbuUpgradeListener.unregister(context)
        // The version is reported before the check below, whatever its result.
        reportVersion(versionAfterOTA)
        // When isNoNeedScanAfterReload is 0 and the device reports a version other than the
        // target, the upgrade fails with a version check error. That error is encoded by mode, and
        // any other mode reports nothing.
        if (iotInfoData.isNoNeedScanAfterReload == 0 && !TextUtils.equals(iotXbuUpgradeListener.targetVersion, versionAfterOTA)) {
            // 异常升级
            if (mode == "single") {
                progressListener.onError(ERROR_OTA_VERSION_CHECK_FAIL, parseErrorCode(context, ERROR_OTA_VERSION_CHECK_FAIL))
            } else if (mode == "multi"){
                progressListener.onError(errorCodeTransformation2(ERROR_OTA_VERSION_CHECK_FAIL), parseErrorCode2(LocalDisplay.getContext(), ERROR_OTA_VERSION_CHECK_FAIL))
            }
        } else {
            progressListener.onUpDataSuccess(versionAfterOTA)
        }
    }
}
