/*
 * Drives the firmware-upgrade screen for one device: each tap on the page button is routed by the
 * current button state to start, retry or finish. Starting checks network, BLE support, BLE
 * enabled state and runtime permissions. It then downloads the firmware through IotXBUHelp and, if
 * the activity is still alive, launches an IotXbuUpgrade. That upgrade's progress listener feeds
 * the pageState, btnState and progress LiveData that the view observes. The button state doubles
 * as the control state, because values such as LOAD_FIRMWARE, CONNECTING and GSON make taps do
 * nothing until a callback moves it on.
 */
package com.baidu.blemeshota.viewmodle

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.WindowManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.baidu.blemeshota.OTADfuService
import com.baidu.blemeshota.isBLEEnabled
import com.baidu.blemeshota.isBLESupported
import com.baidu.blemeshota.OtaCallback
import com.baidu.blemeshota.R
import com.baidu.blemeshota.bean.OTAIotDevicesInfoData
import com.baidu.blemeshota.listener.ERROR_DEVICE_CONN_FAIL
import com.baidu.blemeshota.listener.IotProgressListener
import com.baidu.blemeshota.utils.PermissionUtil
import com.baidu.blemeshota.xbu.IotXBUHelp
import com.baidu.blemeshota.xbu.IotXbuUpgrade
import com.baidu.blemeshota.xbu.LoadSmallFileListener
import com.baidu.dueros.tob.core.LocalDisplay
import com.baidu.dueros.tob.core.ToastUtils
import com.baidu.dueros.tob.core.utils.SystemUtils
import java.io.File

class OTAViewModel(
    val callback: OtaCallback,
    payload: OTAIotDevicesInfoData
) : ViewModel(), View.OnClickListener {

    /**
     * Besides driving the button, its current value is what onClick dispatches on, so every
     * transition here also decides which taps are honoured.
     */
    val btnState = MutableLiveData<OTAPageBtnState>()
    val pageState = MutableLiveData<OTAPageState>()
    val progress = MutableLiveData<Int>()
    val data = MutableLiveData<OTAIotDevicesInfoData>()

    /**
     * Monotonic elapsed-realtime mark, including deep sleep, of the moment the device connected.
     */
    private var startUpdateTime = 0L

    /**
     * At most one upgrade session is held: startOtaByVersion destroys the previous one before
     * replacing it, and onCleared destroys the last one.
     */
    private var iotXbuUpgrade: IotXbuUpgrade? = null

    /**
     * Callbacks here use postValue, so they may run on any thread, and LiveData applies the values
     * later on the main thread.
     */
    private val otaListener = object : IotProgressListener {
        override fun onDeviceConnected() {
            startUpdateTime = SystemClock.elapsedRealtime()
        }

        override fun onDfuProcessStarting() {
            pageState.postValue(OTAPageState.UPGRADE)
            btnState.postValue(OTAPageBtnState.GSON)
            // Keeps the screen awake once the DFU transfer begins.
            callback.activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            progress.postValue(0)
        }

        override fun onProgressChanged(percent: Int, speed: Float, avgSpeed: Float) {
            progress.postValue(percent)
        }

        override fun onUpDataSuccess(versionAfterOTA: String) {
            Log.d("OTALog", "OTA Success versionAfterOTA: $versionAfterOTA")
            val otaPageState = OTAPageState.RESULT
            otaPageState.code = BluetoothGatt.GATT_SUCCESS
            otaPageState.message = callback.activity.getString(R.string.blemeshota_upgrade_success)
            progress.postValue(100)
            pageState.postValue(otaPageState)
            btnState.postValue(OTAPageBtnState.FINISH)
        }

        override fun onError(errorCode: Int, message: String) {
            Log.d("OTALog", "OTA Fail errorCode: $errorCode , message: $message")
            // A connection failure while the page is still OPERATING, before onDfuProcessStarting
            // switched it to UPGRADE, only offers a reconnect button and keeps the page. Any other
            // error, including a failure during the transfer, shows the RESULT page with the given
            // code and message.
            if (errorCode == ERROR_DEVICE_CONN_FAIL && pageState.value == OTAPageState.OPERATING) {
                btnState.postValue(OTAPageBtnState.CONNECTION_FAIL_RETRY)
            } else {
                val otaPageState = OTAPageState.RESULT
                otaPageState.code = errorCode
                otaPageState.message = message
                pageState.postValue(otaPageState)
                btnState.postValue(OTAPageBtnState.RETRY)
            }
        }

        override fun onDeviceNotSupportUpgrade() {
            val otaPageState = OTAPageState.RESULT
            otaPageState.code = Integer.MAX_VALUE
            otaPageState.message = callback.activity.getString(R.string.blemeshota_error_device_not_supported)
            pageState.postValue(otaPageState)
            btnState.postValue(OTAPageBtnState.FINISH)
        }

        // Reported when the device needs no upgrade, and shown as a successful result rather than
        // an error.
        override fun onRepeatUpgrade() {
            repeatUpgrade()
        }
    }

    init {
        // The setValue calls give observers an initial state at once. The postValue calls after
        // them are applied later on the main thread, so the page then moves to OPERATING with a
        // START_UPGRADE button.
        pageState.value = OTAPageState.DATA_PREPARATION
        btnState.value = OTAPageBtnState.GSON
        pageState.postValue(OTAPageState.OPERATING)
        btnState.postValue(OTAPageBtnState.START_UPGRADE)
        data.value = payload
    }

    // 下载固件，然后开始固件升级
    private fun start() {
        // A false result comes after a toast, an enable-Bluetooth dialog or a permission request,
        // and leaves the button at START_UPGRADE so the user taps again.
        if (ensureEnvironmentAndPermission()) {
            // onClick ignores LOAD_FIRMWARE, so repeated taps do nothing during the download.
            btnState.value = OTAPageBtnState.LOAD_FIRMWARE
            data.value?.also { data ->
                IotXBUHelp.downloadIotUpdateBinByXBU(
                    data.initVersion,
                    data.deviceId,
                    data.xbuPid,
                    data.xbuSecret,
                    object : LoadSmallFileListener() {
                        // The downloaded file is not passed on; startOtaByVersion starts the
                        // upgrade from the same version, device id and credentials.
                        override fun onCompleted(file: File?) {
                            checkActivityAndStartOta()
                        }

                        override fun onError(throwable: Throwable) {
                            downLoadBinFail()
                        }
                    },
                )
            }
        }
    }

    private fun repeatUpgrade() {
        val otaPageState = OTAPageState.RESULT
        otaPageState.code = BluetoothGatt.GATT_SUCCESS
        otaPageState.message = callback.activity.getString(R.string.blemeshota_this_is_the_latest_version)
        pageState.postValue(otaPageState)
        // GSON leaves the button inert, so this result page offers no further action through
        // onClick.
        btnState.postValue(OTAPageBtnState.GSON)
    }

    private fun downLoadBinFail() {
        // 显示错误提示并把按钮恢复为开始升级
        runOnUiThread {
            ToastUtils.show(callback.activity, R.string.blemeshota_firmware_failed_load_try_again)
        }
        // Returning the button to START_UPGRADE makes the next tap rerun the environment checks
        // and the download from the beginning.
        btnState.postValue(OTAPageBtnState.START_UPGRADE)
    }

    private fun checkActivityAndStartOta() {
        runOnUiThread {
            // If the activity is finishing or destroyed, nothing starts and the button stays at
            // LOAD_FIRMWARE.
            if (pageAvailable()) {
                if (pageState.value != OTAPageState.OPERATING) {
                    pageState.value = OTAPageState.OPERATING
                }
                btnState.value = OTAPageBtnState.CONNECTING
                startOtaByVersion()
            }
        }
    }

    private fun finish() {
        callback.activity.finish()
    }

    private fun ensureEnvironmentAndPermission(): Boolean {
        // The checks run in the order network, BLE support, BLE enabled, permissions, and only the
        // final branch can return true.
        if (!SystemUtils.isConnected(callback.activity)) {
            ToastUtils.show(callback.activity, R.string.blemeshota_network_fail)
        } else if (!isBLESupported(callback.activity)) {
            ToastUtils.show(callback.activity, R.string.blemeshota_no_ble)
        } else if (!isBLEEnabled()) {
            // When the dialog cannot be shown because BLUETOOTH_CONNECT is missing, the permission
            // request is made instead; this attempt returns false either way.
            if (!showBLEDialog()) {
                verifyPermission()
            }
        } else {
            return verifyPermission()
        }
        return false
    }

    private fun showBLEDialog(): Boolean {
        // BLUETOOTH_CONNECT exists from Android 12 on; before it the dialog needs no permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(
                callback.activity,
                Manifest.permission.BLUETOOTH_CONNECT
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
        val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        callback.activity.startActivityForResult(enableBtIntent, 0)
        return true
    }

    private fun verifyPermission(): Boolean {
        // Below Android 6 permissions are granted at install time, so this returns true without
        // checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permissions = PermissionUtil.getBluetoothPermissions(true)
            if (!PermissionUtil.isAllPermissionGranted(
                    callback.activity,
                    permissions
                )
            ) {
                // Only the denied subset is requested, and the grant is not awaited, so the user
                // must tap start again afterwards.
                callback.requestPermission(
                    PermissionUtil.getDeniedPermissions(
                        LocalDisplay.getContext(),
                        permissions
                    )
                )
                return false
            }
        }
        return true
    }

    private fun startOtaByVersion() {
        data.value?.also {
            iotXbuUpgrade?.destroy()
            iotXbuUpgrade = IotXbuUpgrade(callback.activity, it, otaListener, true, "single")
            // The non-null assertion holds because the field was assigned on the line above.
            IotXBUHelp.startXBUCustomUpgrade(
                it.initVersion,
                it.deviceId,
                it.xbuPid,
                it.xbuSecret,
                iotXbuUpgrade!!
            )
        }
    }

    override fun onClick(p0: View?) {
        // GSON, LOAD_FIRMWARE, CONNECTING and a null value fall into the empty branch, so taps are
        // ignored while work is in progress.
        when (btnState.value) {
            OTAPageBtnState.START_UPGRADE -> {
                start()
            }
            OTAPageBtnState.CONNECTION_FAIL_RETRY,
            OTAPageBtnState.RETRY -> {
                retryStart()
            }
            OTAPageBtnState.FINISH -> finish()
            else -> {
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Releases the upgrade session once the ViewModel's owner is gone for good.
        iotXbuUpgrade?.destroy()
    }

    private fun pageAvailable(): Boolean {
        return !callback.activity.isFinishing && !callback.activity.isDestroyed
    }

    private fun runOnUiThread(action: Runnable) {
        callback.activity.runOnUiThread(action)
    }

    private fun retryStart() {
        // 停止已存在的 DFU 服务（若有），然后重新下载 / 升级
        abortUpdate()
        // start is posted to the UI thread because it calls setValue, which must run on the main
        // thread.
        runOnUiThread {
            start()
        }
    }

    /**
     * Stops the DFU service.
     */
    fun abortUpdate() {
        // An explicit intent naming OTADfuService; stopService returns false and does nothing if
        // the service is not running.
        val intent = Intent()
        intent.setClass(callback.activity, OTADfuService::class.java)
        callback.activity.stopService(intent)
    }
}
