/*
 * Runs a firmware upgrade for one mesh device from an activity and reports each stage of it.
 * startOTA stores the activity weakly, checks Bluetooth permissions and copies the bundle into
 * otaInfoData. It then downloads the firmware file and, once that completes, builds an
 * IotXbuUpgrade that calls back into otaListener. Every stage change, failure included, goes out
 * twice with the same values: as an OTAStatusEvent on EventBus and as a JSON report posted by
 * reportOTAResult. otaInfoData and activityRef are shared by all of these paths and are replaced
 * by each new startOTA call.
 */
package com.baidu.blemeshota

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.baidu.blemeshota.bean.OTAIotDevicesInfoData
import com.baidu.blemeshota.listener.IotProgressListener
import com.baidu.blemeshota.utils.PermissionUtil
import com.baidu.blemeshota.xbu.IotXBUHelp
import com.baidu.blemeshota.xbu.IotXbuUpgrade
import com.baidu.blemeshota.xbu.LoadSmallFileListener
import com.baidu.dueros.tob.core.LocalDisplay
import com.baidu.dueros.tob.core.LogUtils
import com.baidu.dueros.tob.core.event.OTAStatusEvent
import com.baidu.dueros.tob.core.network.BaseRequest
import com.baidu.dueros.tob.core.network.CommonRequest
import com.baidu.dueros.tob.core.network.ICallback
import com.baidu.dueros.tob.core.network.NetworkHelper
import com.baidu.dueros.tob.core.network.Response
import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.lang.ref.WeakReference
import java.util.Locale

object OTAHelper {

    const val TAG = "OTAHelper"

    /**
     * Set only by startOTA, and only when permissions pass; the listener callbacks and
     * getCurrentOtaDeviceId read it when they run, so they see the data of the latest start.
     */
    private var otaInfoData: OTAIotDevicesInfoData? = null

    /**
     * Weak so this singleton does not keep the activity alive. Empty until the first startOTA.
     */
    private var activityRef = WeakReference<Activity>(null)
    /**
     * At most one upgrade object is held: checkActivityAndStartOta destroys the previous one
     * before creating the next.
     */
    private var iotXbuUpgrade: IotXbuUpgrade? = null
    /**
     * Bound to the main looper; startOTA uses it only to post the delayed permission failure.
     */
    private var handler: Handler = Handler(Looper.getMainLooper())

    /**
     * Each callback posts an event and then reports the same state, progress, error and times.
     * Failure paths use progress 0, spent 0 and remaining 120 s, with their own codes: 10 for not
     * supported and 11 for a repeated upgrade. Success uses 100 %, 120 s spent and 0 s remaining.
     */
    private val otaListener: IotProgressListener = object : IotProgressListener {
        override fun onDeviceConnected() {
            LogUtils.i(TAG, "onDeviceConnected")
            EventBus.getDefault().post(OTAStatusEvent(getCurrentOtaDeviceId(), "otaConnected", 0, 0, 120, 0, ""))
            reportOTAResult(otaInfoData?.initVersion, otaInfoData?.firmwareVersion, getCurrentOtaDeviceId(), 0, "otaConnected", 0, "", 0, 120)
        }

        override fun onDeviceNotSupportUpgrade() {
            LogUtils.i(TAG, "onDeviceNotSupportUpgrade")
            EventBus.getDefault().post(OTAStatusEvent(getCurrentOtaDeviceId(), "otaEnd", 0, 0, 120, 10, LocalDisplay.getContext().getString(R.string.blemeshota_error_not_support_upgrade)))
            reportOTAResult(otaInfoData?.initVersion, otaInfoData?.firmwareVersion, getCurrentOtaDeviceId(), 0, "otaEnd", 10, LocalDisplay.getContext().getString(R.string.blemeshota_error_not_support_upgrade), 0, 120)
        }

        override fun onDfuProcessStarting() {
            LogUtils.i(TAG, "onDfuProcessStarting")
            EventBus.getDefault().post(OTAStatusEvent(getCurrentOtaDeviceId(), "otaDataTransferring", 0, 0, 120, 0, ""))
            reportOTAResult(otaInfoData?.initVersion, otaInfoData?.firmwareVersion, getCurrentOtaDeviceId(), 0, "otaDataTransferring", 0, "", 0, 120)
        }

        // The library's error code and message are passed through unchanged to both the event and
        // the report.
        override fun onError(errorCode: Int, message: String) {
            LogUtils.i(TAG, "onError, error: $errorCode, message: $message")
            EventBus.getDefault().post(OTAStatusEvent(getCurrentOtaDeviceId(), "otaEnd", 0, 0, 120, errorCode, message))
            reportOTAResult(otaInfoData?.initVersion, otaInfoData?.firmwareVersion, getCurrentOtaDeviceId(), 0, "otaEnd", errorCode, message, 0, 120)
        }

        override fun onProgressChanged(percent: Int, speed: Float, avgSpeed: Float) {
            LogUtils.i(TAG, "onProgressChanged, percent: $percent")
            // remaining time
            val remainingPercent = 100 - percent
            // Worked example: percent 40 leaves 60, so 60 / 100 * 120 = 72 s remaining and 120 *
            // 0.4 = 48 s spent. A percent above 100 makes the difference negative, which is
            // clamped to 0 here.
            val remainingSeconds = if (remainingPercent >= 0) {
                (remainingPercent / 100F * 120).toInt()
            } else {
                0
            }
            // spent time estimated from percent of a fixed 120s total
            val spentTime = (120 * (percent / 100F)).toInt()
            val event = OTAStatusEvent(getCurrentOtaDeviceId(), "otaDataTransferring",
                    percent, spentTime, remainingSeconds, 0, "")
            EventBus.getDefault().post(event)
            reportOTAResult(otaInfoData?.initVersion, otaInfoData?.firmwareVersion, getCurrentOtaDeviceId(), percent,
                    "otaDataTransferring", 0, "", spentTime, remainingSeconds)
        }

        override fun onRepeatUpgrade() {
            LogUtils.i(TAG, "onRepeatUpgrade")
            EventBus.getDefault().post(OTAStatusEvent(getCurrentOtaDeviceId(), "otaEnd", 0, 0, 120, 11, LocalDisplay.getContext().getString(R.string.blemeshota_error_repeatupgrade)))
            reportOTAResult(otaInfoData?.initVersion, otaInfoData?.firmwareVersion, getCurrentOtaDeviceId(), 0, "otaEnd", 11, LocalDisplay.getContext().getString(R.string.blemeshota_error_repeatupgrade), 0, 120)
        }

        override fun onUpDataSuccess(versionAfterOTA: String) {
            LogUtils.i(TAG, "onUpDataSuccess")
            EventBus.getDefault().post(OTAStatusEvent(getCurrentOtaDeviceId(), "otaEnd", 100, 120, 0, 0, LocalDisplay.getContext().getString(R.string.blemeshota_success)))
            reportOTAResult(otaInfoData?.initVersion, otaInfoData?.firmwareVersion, getCurrentOtaDeviceId(), 100, "otaEnd", 0, LocalDisplay.getContext().getString(R.string.blemeshota_success), 120, 0)
        }
    }

    /**
     * Forms the id used in events and reports from lowercased productId plus mac with colons
     * dropped. For example, "P1" and "AA:BB:CC:DD:EE:FF" become "p1aabbccddeeff".
     */
    private fun getCurrentOtaDeviceId(): String {
        return (otaInfoData?.productId?.lowercase() + otaInfoData?.mac?.lowercase()).replace(":", "")
    }

    /**
     * Does nothing if the activity has been collected. Otherwise it stops OTADfuService through
     * that activity; otaInfoData and the upgrade object are left as they are.
     */
    fun abortOTA() {
        // stop service
        val activity = activityRef.get() ?: return
        val intent = Intent(activity, OTADfuService::class.java)
        activity.stopService(intent)
        LogUtils.i(TAG, "abortOTA")
    }

    /**
     * False when the activity is gone, finishing or destroyed, so a late download callback cannot
     * start an upgrade on a dead page.
     */
    private fun pageAvailable(): Boolean {
        val activity = activityRef.get() ?: return false
        return !activity.isFinishing && !activity.isDestroyed
    }

    /**
     * On API 23 and above, every permission in the list from PermissionUtil must be granted. Below
     * API 23 the result is true whenever the activity is still reachable.
     */
    private fun verifyPermission(): Boolean {
        val activity = activityRef.get() ?: return false
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permissions = PermissionUtil.getBluetoothPermissions(true)
            val allHave = PermissionUtil.isAllPermissionGranted(activity, permissions)
            if (!allHave) {
                return false
            }
            true
        } else {
            true
        }
    }

    /**
     * Only a non-blank string of exactly 12 characters is reformatted. Null, blank or any other
     * length is returned as given.
     */
    internal fun convertMac(mac: String?): String? {
        var realMac = mac
        if (!(realMac.isNullOrBlank()) && realMac.length == 12) {
            var tempMac = ""
            var i = 0
            // i takes the values 0, 2, …, 10 and each pass appends one pair. The colon is skipped
            // after the last pair, so "aabbccddeeff" becomes "aa:bb:cc:dd:ee:ff".
            while (i < 12) {
                tempMac += realMac.substring(i, i + 2)
                if (i != 10) {
                    tempMac += ':'
                }
                i += 2
            }
            realMac = tempMac
        }
        return realMac
    }

    /**
     * Reached after the firmware download completes. It starts only if the page is still usable
     * and startOTA has filled otaInfoData.
     */
    private fun checkActivityAndStartOta() {
        if (activityRef.get() == null) {
            return
        }
        if (pageAvailable() && otaInfoData != null) {
            iotXbuUpgrade?.destroy()
            iotXbuUpgrade = IotXbuUpgrade(activityRef.get()!!, otaInfoData!!, otaListener, true, "multi")
            LogUtils.i(TAG, "startXBUCustomUpgrade")
            // Passes the same version, device id and XBU credentials that were used for the
            // download, with the new upgrade object as the receiver of progress.
            IotXBUHelp.startXBUCustomUpgrade(otaInfoData!!.initVersion, otaInfoData!!.deviceId,
                    otaInfoData!!.xbuPid, otaInfoData!!.xbuSecret, iotXbuUpgrade!!)
        }
    }

    /**
     * Reports code 2 with the download-failure text, using the same zero progress and 120 s
     * remaining as the other failure paths.
     */
    private fun downLoadBinFail() {
        LogUtils.i(TAG, "downLoadBinFail")
        EventBus.getDefault().post(OTAStatusEvent(getCurrentOtaDeviceId(), "otaEnd", 0, 0, 120, 2, LocalDisplay.getContext().getString(R.string.blemeshota_error_bin_download_failed)))
        reportOTAResult(otaInfoData?.initVersion, otaInfoData?.firmwareVersion, getCurrentOtaDeviceId(), 0, "otaEnd", 2, LocalDisplay.getContext().getString(R.string.blemeshota_error_bin_download_failed), 0, 120)
    }

    /**
     * Wraps one device's state in a header and a payload whose otaResultInfo is a one-element
     * array marked "SINGLE". The request is posted through NetworkHelper, and its outcome is only
     * logged, with no retry. Null version, id or message arguments are passed to put as they are.
     */
    fun reportOTAResult(
        currentVersion: String?,
        targetVersion: String?,
        deviceId: String?,
        progress: Int,
        otaState: String?,
        errorCode: Int,
        errorMessage: String?,
        otaSpendTime: Int?,
        otaRemainingTime: Int?
    ) {
        val jsonObject = JSONObject()
        try {
            val header = JSONObject()
            val payload = JSONObject()
            val otaResultInfo = JSONObject()
            val otaArray = JSONArray()
            header.put("namespace", "DuerOS.ConnectedHome.Discover")
            header.put("name", "BatchOTAResultRequest")
            header.put("payloadVersion", 1)
            otaResultInfo.put("deviceId", deviceId)
            otaResultInfo.put("currentVersion", currentVersion)
            otaResultInfo.put("targetVersion", targetVersion)
            otaResultInfo.put("otaProgress", progress)
            otaResultInfo.put("otaState", otaState)
            otaResultInfo.put("errorCode", errorCode)
            otaResultInfo.put("errorMessage", errorMessage)
            otaResultInfo.put("otaSpendTime", otaSpendTime)
            otaResultInfo.put("otaRemainingTime", otaRemainingTime)
            otaArray.put(otaResultInfo)
            jsonObject.put("header", header)
            payload.put("type", "BleMesh")
            payload.put("reportType", "SINGLE")
            payload.put("from", "FromApp")
            payload.put("token", "")
            payload.put("otaResultInfo", otaArray)
            jsonObject.put("payload", payload)
            LogUtils.i(TAG, "reportOTAResult request json: $jsonObject")
        } catch (e: JSONException) {
            e.printStackTrace()
            LogUtils.e(TAG, "get exception here")
        }
        val request: BaseRequest =
            CommonRequest(String::class.java, "https://ota.example/saiya/smarthome/blemeshota", object : ICallback<String> {
                override fun onFail(responseCode: Int, throwable: Throwable?) {
                    LogUtils.i(TAG, "reportOTAResult onFail, $throwable, code: $responseCode")
                }

                override fun onSuccess(response: Response<String>) {
                    LogUtils.i(TAG, "reportOTAResult onSuccess, ${response.entity}")
                }
            })
        request.setBodyJson(jsonObject.toString())
        NetworkHelper.getInstance().post(request)
    }

    /**
     * Precondition: the bundle must hold initVersion, deviceId, random, authValue, mac,
     * firmwareVersion, xbuPid, xbuSecret and productId. Without any of them the `!!` below throws
     * NullPointerException. The integer flags default to 0 when absent.
     */
    fun startOTA(paramsBundle: Bundle, activity: Activity) {
        // Replaced on every call, so abortOTA and the later start act on the activity passed most
        // recently.
        activityRef = WeakReference(activity)
        if (verifyPermission()) {
            val initVersion = paramsBundle.getString("initVersion")
            val deviceId = paramsBundle.getString("deviceId")
            val random = paramsBundle.getString("random")
            val authValue = paramsBundle.getString("authValue")
            val mac = convertMac(paramsBundle.getString("mac"))
            val guideUrl = paramsBundle.getString("guideUrl")
            val guideContent = paramsBundle.getString("guideContent")
            var firmwareDescription = paramsBundle.getString("firmwareDescription")
            val firmwareVersion = paramsBundle.getString("firmwareVersion")
            val currentVersion = paramsBundle.getString("currentVersion")
            val xbuPid = paramsBundle.getString("xbuPid")
            val xbuSecret = paramsBundle.getString("xbuSecret")
            val isNeedDoubleCheck = paramsBundle.getInt("isNeedDoubleCheck", 0)
            val overwriteDelay = paramsBundle.getInt("overwriteDelay", 0)
            val productId = paramsBundle.getString("productId")
            val isNoNeedScanAfterReload = paramsBundle.getInt("isNoNeedScanAfterReload", 0)
            // The MAC is colon-formatted by convertMac first and then uppercased, so
            // "aabbccddeeff" is stored as "AA:BB:CC:DD:EE:FF". A missing firmwareDescription falls
            // back to the default string resource.
            otaInfoData = OTAIotDevicesInfoData(initVersion!!, deviceId!!, random!!, authValue!!, mac!!.uppercase(Locale.getDefault()), guideUrl, guideContent,
                    if (firmwareDescription == null) {
                        activity.getString(R.string.blemeshota_default_firmware_description) ?: ""
                    } else {
                        firmwareDescription
                    }, firmwareVersion!!, currentVersion, xbuPid!!, xbuSecret!!, isNeedDoubleCheck, overwriteDelay, isNoNeedScanAfterReload, productId!!)
            // The upgrade starts only from onCompleted. The downloaded File is not used here;
            // checkActivityAndStartOta builds the upgrade from otaInfoData, and any download error
            // ends the run through downLoadBinFail.
            IotXBUHelp.downloadIotUpdateBinByXBU(initVersion, deviceId, xbuPid, xbuSecret, object : LoadSmallFileListener() {
                override fun onCompleted(file: File?) {
                    LogUtils.i(TAG, "download complete")
                    checkActivityAndStartOta()
                }

                override fun onError(throwable: Throwable) {
                    downLoadBinFail()
                }
            })
        } else {
            // With permissions missing, the end is posted and reported for the device asked for
            // (its id formed as in getCurrentOtaDeviceId), after 3000 ms on the main looper.
            val deviceId = (paramsBundle.getString("productId")?.lowercase() + paramsBundle.getString("mac")?.lowercase()).replace(":", "")
            handler.postDelayed({
                // Code 99 with the Bluetooth-not-ready text. Versions are read from the bundle
                // because otaInfoData is not set on this path.
                EventBus.getDefault().post(OTAStatusEvent(deviceId, "otaEnd", 0, 0, 120, 99, LocalDisplay.getContext().getString(R.string.blemeshota_error_bluetooth_not_ready)))
                reportOTAResult(paramsBundle.getString("initVersion"), paramsBundle.getString("firmwareVersion"), deviceId, 0,
                        "otaEnd", 99, LocalDisplay.getContext().getString(R.string.blemeshota_error_bluetooth_not_ready),
                        0, 120)
            }, 3000)
        }
    }
}
