/*
 * Wraps the XBU SDK singleton for one IoT device. Each public entry first calls ensureXBUProduct
 * so the singleton is bound to the given product id and device id. It then checks for an update,
 * downloads the bin, reports an upgrade result or starts a custom upgrade. Check results reach
 * IotUpdateByXBUListener in one callback shape: a code, an optional has-update flag, info,
 * versions and a failure reason.
 */
package com.baidu.blemeshota.xbu

import android.text.TextUtils
import com.baidu.blemeshota.IotUpdateByXBUListener
import com.baidu.blemeshota.versionCompare
import com.baidu.commonlib.interfaces.IUpgradeInterface
import com.baidu.dueros.tob.core.LocalDisplay
import com.baidu.dueros.tob.core.LogUtils

object IotXBUHelp {
    const val TAG = "iot-xbu"

    /**
     * These result codes are public constants, and checkIotUpdateByXBU compares the SDK failure
     * code against CHECK_NO_UPDATE.
     */
    const val CHECK_VERSION_ERROR = -1
    const val CHECK_PARAM_ERROR = 1
    const val CHECK_NET_ERROR = 2
    const val CHECK_NO_UPDATE = 3

    @JvmStatic
    fun ensureXBUProduct(firmwareVersion: String, deviceId: String, xbuPid: String, xbuSecret: String) {
        val currentPid = XbuSdkHelper.getInstance().productId
        val currentDeviceId = XbuSdkHelper.getInstance().deviceId

        // The singleton is re-registered only when it has no product or device, or holds a
        // different one. A matching pair skips onDeviceConnected, so repeated calls for the same
        // device do not connect again.
        if (TextUtils.isEmpty(currentPid) || !TextUtils.equals(currentPid, xbuPid)
                || TextUtils.isEmpty(currentDeviceId) || !TextUtils.equals(currentDeviceId, deviceId)) {
            XbuSdkHelper.getInstance().onDeviceConnected(LocalDisplay.getContext(),
                    deviceId, firmwareVersion, xbuPid, xbuSecret, true)
        }
    }

    @JvmStatic
    fun checkIotUpdateByXBU(firmwareVersion: String, deviceId: String, xbuPid: String, xbuSecret: String
                            , listener: IotUpdateByXBUListener) {
        ensureXBUProduct(firmwareVersion, deviceId, xbuPid, xbuSecret)
        XbuSdkHelper.getInstance().checkUpdate(true, object : XbuSdkHelper.IXBUCheckUpdateListener {
            override fun onSuccess(version: String, detail: String?, info: String?, url: String?) {
                LogUtils.d(TAG, "onSuccess() version = $version, detail = $detail, info = $info")
                // Code 0 marks success. An update exists only when the server version is non-empty
                // and versionCompare puts it above the current firmware. For example, an empty
                // version yields false without calling versionCompare.
                listener.onCheckIotUpdateByXBUCallBack(
                        0,
                        if (version.isEmpty()) false else versionCompare(version, firmwareVersion) > 0,
                        info,
                        version,
                        firmwareVersion,
                        null)
            }

            override fun onFail(code: Int, reason: String?) {
                LogUtils.d(TAG, "onFail() called with: code = $code , reason = $reason")
                // The SDK failure code is passed through unchanged. The has-update flag is false
                // for CHECK_NO_UPDATE and null for every other failure, so callers can tell a
                // confirmed no-update from an error.
                listener.onCheckIotUpdateByXBUCallBack(
                        code,
                        if (code == CHECK_NO_UPDATE) false else null,
                        null,
                        null,
                        null,
                        reason)
            }
        })
    }

    @JvmStatic
    fun downloadIotUpdateBinByXBU(firmwareVersion: String, deviceId: String, xbuPid: String, xbuSecret: String, listener: LoadSmallFileListener?) {
        ensureXBUProduct(firmwareVersion, deviceId, xbuPid, xbuSecret)
        // The listener may be null. Speed is set to -1 on the parameters before the download call.
        XbuSdkHelper.getInstance().download(LocalDisplay.getContext(), listener, OperatorParams(xbuPid, firmwareVersion).apply {
            speed = -1
        })
    }

    @JvmStatic
    fun reportXBUUpgrade(initVersion: String, deviceId: String, xbuPid: String, xbuSecret: String, targetVersion: String, reportVersion: String) {
        LogUtils.i(TAG, "reportXBUUpgrade(deviceId = $deviceId , initVersion = $initVersion , targetVersion = $targetVersion , reportVersion = $reportVersion)")
        // The device is bound with initVersion as its firmware version, and reportVersion is the
        // value sent to the SDK.
        ensureXBUProduct(initVersion, deviceId, xbuPid, xbuSecret)
        XbuSdkHelper.getInstance().reportUpgrade("com.android.system", reportVersion)
    }

    @JvmStatic
    fun startXBUCustomUpgrade(firmwareVersion: String, deviceId: String, xbuPid: String, xbuSecret: String, upgrade: IUpgradeInterface) {
        ensureXBUProduct(firmwareVersion, deviceId, xbuPid, xbuSecret)
        XbuSdkHelper.getInstance().setCustomUpgrade(upgrade)
        XbuSdkHelper.getInstance().upgrade(object : IUpgradeCallback {
            override fun onSuccess() {

            }

            override fun onFail(reason: String) {

            }
        })
    }
}
