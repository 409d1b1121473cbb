/*
 * Runs Bluetooth LE scans and turns their results into maps for a caller's listener. Each public
 * startScan variant picks a builder filter (none, device-name prefix or service UUID) and passes
 * it to the private startScan. The private startScan stops any running scanner, builds a new one,
 * replaces the shared bluetoothDevices list and starts it. Results arrive as a map from each
 * device to a JSON string. Entries without a device, payload or localName are dropped, and the
 * rest become ordered maps with the name, version, bracket-free UUID and address. One lazily
 * created instance is shared by all callers.
 */
package com.baidu.dueros.tob.deployment.utils

import android.bluetooth.BluetoothDevice
import android.text.TextUtils
import com.baidu.dueros.libscan.BleScanner
import com.baidu.dueros.libscan.IScanner
import com.baidu.dueros.tob.core.JsonUtils
import com.baidu.dueros.tob.core.LocalDisplay
import com.baidu.dueros.tob.core.LogUtils
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap
import kotlin.LazyThreadSafetyMode
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

class BleScanManager private constructor() {
    private var mScanner: BleScanner? = null

    /**
     * Strips one pair only when both ends match; "[abc]" becomes "abc", "[]" becomes "", and
     * "[abc" stays as it is.
     */
    private fun deleteBrackets(str: String): String {
        var s = str
        // Strip surrounding square brackets
        if (s.startsWith("[") && s.endsWith("]")) {
            s = s.substring(1, s.length - 1)
        }
        return s
    }

    private fun startScan(builder: BleScanner.Builder, onScanResultListener: IOnScanResultListener?) {
        // Stopping first leaves only one scanner held in mScanner at a time.
        stopScan()
        mScanner = builder.build(LocalDisplay.getContext())
        // Replaced with a new empty list on each start, so it only holds devices seen since the
        // last start; stopScan leaves it as is.
        bluetoothDevices = ArrayList()
        LogUtils.i("BLE startScan")
        mScanner?.start(300, object : IScanner.Listener<BluetoothDevice?, String?> {
            override fun onStateChange(state: Int) {
                var text: String? = null
                // States 0 to 3 map to fixed text; any other value is logged as "illegal state".
                when (state) {
                    0 -> text = "Scanner started"
                    1 -> text = "Scanner failure"
                    2 -> text = "Scanner stopped"
                    3 -> text = "Scanner complete"
                    else -> text = "illegal state"
                }
                LogUtils.i(text)
            }

            override fun onScanResults(scanResults: HashMap<BluetoothDevice?, String?>?) {
                LogUtils.i("BLE onScanResults")
                // A null map is only logged, and the caller's listener is not called.
                if (scanResults == null) {
                    LogUtils.i("BLE onScanResults:scanResults is null")
                    return
                }
                // filter
                val scanList: MutableList<MutableMap<String, Any>> = ArrayList()
                for (device in scanResults.keys) {
                    if (device == null || TextUtils.isEmpty(scanResults[device])) {
                        continue
                    }
                    // A device is recorded once per scan, even if the localName check below later
                    // drops its entry.
                    if (bluetoothDevices?.contains(device) == false) {
                        bluetoothDevices?.add(device)
                    }
                    var jsonObject: JSONObject? = null
                    var uuid = ""
                    var version = ""
                    var localName = ""
                    var address = ""
                    // If decoding throws JSONException, all four fields stay empty, so the
                    // localName check drops the entry; a null decode result keeps the address but
                    // still fails that check.
                    try {
                        jsonObject = JsonUtils.decode(scanResults[device])

                        uuid = jsonObject?.optString("uuids") ?: ""
                        version = jsonObject?.optString("version") ?: ""
                        localName = jsonObject?.optString("localName") ?: ""
                        address = device.address
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    if (TextUtils.isEmpty(localName)) {
                        continue
                    }
                    // LinkedHashMap keeps keys in insertion order; "name" and
                    // "bluetoothDeviceName" both hold localName.
                    val scanResultMap: MutableMap<String, Any> = LinkedHashMap()
                    scanResultMap["name"] = localName
                    scanResultMap["bluetoothDeviceName"] = localName
                    scanResultMap["scannerVersion"] = version
                    scanResultMap["serviceUuid"] = deleteBrackets(uuid)
                    scanResultMap["address"] = address
                    scanList.add(scanResultMap)
                }
                // The listener is called only when at least one entry survives the filter.
                if (scanList.size > 0) {
                    onScanResultListener?.onScanResult(scanList)
                }
            }
        })
    }

    fun startScan(onScanResultListener: IOnScanResultListener?) {
        startScan(BleScanner.Builder(), onScanResultListener)
    }

    fun startScan(
        serviceUUID: String,
        isTrain: Boolean,
        prefixDeviceName: String?,
        onScanResultListener: IOnScanResultListener?
    ) {
        // If isTrain is true, a null or empty prefix means an unfiltered scan and any other prefix
        // filters by name. If isTrain is false, the scan filters by serviceUUID and the prefix is
        // ignored.
        if (isTrain) {
            if (prefixDeviceName == null || prefixDeviceName.isEmpty()) {
                startScan(onScanResultListener)
            } else {
                startScanWithPrefixName(prefixDeviceName, onScanResultListener)
            }
        } else {
            startScan(BleScanner.Builder().setServiceUUID(serviceUUID), onScanResultListener)
        }
    }

    fun startScanWithPrefixName(prefixDeviceName: String, onScanResultListener: IOnScanResultListener?) {
        startScan(BleScanner.Builder().setDevicePrefix(prefixDeviceName), onScanResultListener)
    }

    @Synchronized
    fun stopScan() {
        // Does nothing when no scanner is held; clearing the field lets the next start build a new
        // one.
        if (mScanner != null) {
            LogUtils.i("stop Scan")
            mScanner?.stop()
            mScanner = null
        }
    }

    companion object {
        private val TAG = BleScanManager::class.java.simpleName
        const val DUEROS_BLE_SERVICE_UUID = "00001111-0000-1000-8000-00805f9b34fb"

        /**
         * Visible to Java as a static field, and null until the first scan starts.
         */
        @JvmField
        var bluetoothDevices: MutableList<BluetoothDevice>? = null
        /**
         * Synchronized lazy creation gives one instance even when the first calls come from
         * several threads at once.
         */
        private val mInstance: BleScanManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { BleScanManager() }

        /**
         * 获取蓝牙设备扫描管理器的实例
         */
        @JvmStatic
        val instance: BleScanManager
            get() {
                return mInstance
            }
    }
}
