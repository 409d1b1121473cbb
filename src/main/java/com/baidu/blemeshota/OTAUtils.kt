/*
 * Helpers for the BLE mesh OTA flow: Bluetooth checks, file name and Uri helpers, hex parsing and
 * firmware version handling. versionCompare splits dotted versions, pads a three-part version with
 * a leading 0 when the other has four, and passes equal-length arrays to the private overload for
 * numeric part-by-part comparison. Bad input gives 0 rather than an exception, except in that
 * overload, which returns -1.
 */
@file:JvmName("OTAUtils")

package com.baidu.blemeshota

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import com.baidu.dueros.tob.core.LogUtils
import java.io.File

/**
 * Part counts versionCompare accepts; any other count gives 0 (treated as equal).
 */
const val FIRMWARE_VERSION_BYTE_COUNT_3 = 3
const val FIRMWARE_VERSION_BYTE_COUNT_4 = 4

/**
 * 仅在 Android N 以下返回文件 Uri，其余情况返回 null
 */
fun fileToUri(context: Context, file: File): Uri? {
    return try {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) Uri.fromFile(file) else null
    } catch (e: Exception) {
        // Any failure building the Uri is reported as null, the same result as on N and above.
        null
    }
}

fun getFileNameByUrlPath(url: String): String? {
    var point = url.lastIndexOf("/")
    if (point < 0) {
        point = url.lastIndexOf("\\")
    }
    if (point < 0) {
        point = url.lastIndexOf("\\/")
    }
    // The result keeps the separator, e.g. "a/b.bin" gives "/b.bin"; a separator only at index 0,
    // or none, gives null.
    return if (point > 0) url.substring(point) else null
}

/**
 * 判断系统是否开启蓝牙
 */
fun isBLEEnabled(): Boolean {
    val adapter = BluetoothAdapter.getDefaultAdapter()
    // No default adapter (no Bluetooth hardware) counts as disabled.
    return adapter?.isEnabled ?: false
}

/**
 * 判断设备是否支持 BLE
 */
fun isBLESupported(context: Context): Boolean {
    return context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)

}


/**
 * Parses base 16, e.g. "1A" gives 26; null, empty or unparsable input gives 0.
 */
fun strToHex(value: String?): Int {
    if (value.isNullOrEmpty()) return 0
    return try {
        Integer.parseInt(value, 16)
    } catch (e: Exception) {
        0
    }
}

/**
 * 比较版本号的大小
 * @param version1 当前版本
 * @param version2 升级版本
 * @return 如果当前版本等于升级版本返回0，如果当前版本低于升级版本则返回-1，如果当前版本高于升级版本则返回1
 */
fun versionCompare(version1: String?, version2: String?): Int {
    LogUtils.d("verionCompare:v1=${version1},v2=${version2}")

    // TextUtils.isEmpty treats null like "", so null and "" compare equal here.
    if (TextUtils.isEmpty(version1) && TextUtils.isEmpty(version2)) {
        return 0
    }
    if (version1 == version2) {
        return 0
    }
    val v1 = version1?.split(Regex("\\."))?.toTypedArray()
    val v2 = version2?.split(Regex("\\."))?.toTypedArray()
    if (!TextUtils.isEmpty(version1) && !TextUtils.isEmpty(version2)) {
        if (v1 != null && v1.size == FIRMWARE_VERSION_BYTE_COUNT_3 && v2 != null && v2.size == FIRMWARE_VERSION_BYTE_COUNT_3) {
            return versionCompare(v1, v2, FIRMWARE_VERSION_BYTE_COUNT_3)
        } else if (v1 != null && v1.size == FIRMWARE_VERSION_BYTE_COUNT_3 && v2 != null && v2.size == FIRMWARE_VERSION_BYTE_COUNT_4) {
            val newVer1 = "0.$version1".split(Regex("\\.")).toTypedArray()
            return versionCompare(newVer1, v2, FIRMWARE_VERSION_BYTE_COUNT_4)
        } else if (v1 != null && v1.size == FIRMWARE_VERSION_BYTE_COUNT_4 && v2 != null && v2.size == FIRMWARE_VERSION_BYTE_COUNT_3) {
            val newVer2 = "0.$version2".split(Regex("\\.")).toTypedArray()
            return versionCompare(v1, newVer2, FIRMWARE_VERSION_BYTE_COUNT_4)
        } else if (v1 != null && v1.size == FIRMWARE_VERSION_BYTE_COUNT_4 && v2 != null && v2.size == FIRMWARE_VERSION_BYTE_COUNT_4) {
            return versionCompare(v1, v2, FIRMWARE_VERSION_BYTE_COUNT_4)
        }
    } else {
        // A missing or empty version sorts below any present one.
        if (TextUtils.isEmpty(version1) && !TextUtils.isEmpty(version2)) {
            return -1
        } else if (TextUtils.isEmpty(version2) && !TextUtils.isEmpty(version1)) {
            return 1
        }
    }
    // Reached when the part counts are not 3 or 4, or do not match any padding case.
    return 0
}

private fun versionCompare(v1: Array<String>?, v2: Array<String>?, length: Int): Int {
    try {
        if (v1 != null && v2 != null) {
            if (length > 0 && v1.size == length && v2.size == length) {
                for (i in 0 until length) {
                    // Parts compare as numbers, so "1.02.3" equals "1.2.3"; a non-numeric part
                    // throws and ends in the catch.
                    val b1 = v1[i].toInt()
                    val b2 = v2[i].toInt()
                    if (b1 > b2) {
                        return 1
                    } else if (b1 < b2) {
                        return -1
                    }
                }
            }
        }
    } catch (t: Throwable) {
        // An unparsable part makes the current version count as lower.
        return -1
    }
    return 0
}

/**
 * 字符串格式的版本号（33.257.15）转换为int
 */
fun versionToHex(version: String?): Int {
    if (version.isNullOrEmpty()) return 0
    return try {
        var res = 0
        version.split('.').run {
            // Keeps 2 bits of the first part, 2 of the second and 4 of the third: "33.257.15"
            // gives (1 shl 12) or (1 shl 8) or 15 = 0x110F.
            res = ((get(0).toInt() and 3) shl 12) or ((get(1).toInt() and 3) shl 8) or (get(2).toInt() and 15)
        }
        res
    } catch (e: Exception) {
        // Fewer than three parts or a non-numeric part gives 0.
        0
    }
}
