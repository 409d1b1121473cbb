/*
 * Translates OTA error codes between three forms: raw codes in the 0x1000 range, the small local
 * ERROR_* codes declared here, and user-facing text from string resources. errorCodeTransformation
 * and errorCodeTransformation2 each turn a raw code into a different small numbering. The two
 * parseErrorCode functions turn a code into text through Context.getString. parseErrorCode accepts
 * both local and raw codes, while parseErrorCode2 matches only raw codes plus
 * ERROR_OTA_VERSION_CHECK_FAIL. Every function is stateless, so they can be called in any order.
 */
package com.baidu.blemeshota.listener

import android.content.Context
import com.baidu.blemeshota.R

/**
 * 设备连接失败包括OTA过程中设备断开
 */
const val ERROR_DEVICE_CONN_FAIL = 1
/**
 * OTA确认失败
 */
const val ERROR_CONFIRMATION_FAILED = 2
/**
 * 发送OTA设置命令后,发送Bin文件超时
 */
const val ERROR_WRITE_OPCODE_TIMEOUT = 3

/**
 * OTA升级部分CRC校验错误包括 ERROR_CRC_ERROR_RELOAD,ERROR_CRC_ERROR_WHOLE
 */
const val ERROR_CRC_ERROR = 4
/**
 * 整包CRC校验失败
 */
const val ERROR_CRC_ERROR_WHOLE = 5

/**
 * CRC校验失败，需要重发数据报文
 */
const val ERROR_CRC_ERROR_RELOAD = 6

/**
 * OTA完成后,断开连接,设备重新扫描,查询版本信息超时
 */
const val ERROR_GET_VERSION_AFTER_OTA_TIMEOUT = 7

/**
 * OTA过程中传输断开的错误
 */
const val ERROR_TRANSMISSION_INTERRUPTION = 8

/**
 *  需升级的Bin文件资源异常
 */
const val ERROR_BIN_FILE_ERR = 9

/**
 * 响应格式不匹配
 */
const val ERROR_INVALID_RESPONSE = 10

/**
 * 下载升级包失败
 */
const val ERROR_DOWNLOAD_FILE_FAIL = 100
/**
 * 读取Bin文件失败
 */
const val ERROR_READ_BIN_FILE_FAIL = 101

/**
 * OTA升级时版本号异常
 */
const val ERROR_OTA_VERSION_CHECK_FAIL = 102
/**
 * 未知错误
 */
const val ERROR_UNKNOWN = 1000

const val TAG = "OTALog"

/**
 * 错误码转化
 */
fun errorCodeTransformation(errorCode: Int): Int {
    // Raw codes with the same meaning share a branch, so two raw codes can give one local code.
    // Any code not listed falls to ERROR_UNKNOWN, including 0x1016 and 0x1017, which
    // parseErrorCode does name. Example: 0x1014 gives ERROR_CRC_ERROR_RELOAD (6). Every result
    // except ERROR_UNKNOWN has its own branch in parseErrorCode.
    return when (errorCode) {
        0x1000, 0x1012 -> {
            // 未连接设备()	OTA操作失败(请检查设备版本)
            ERROR_DEVICE_CONN_FAIL
        }
        0x1001, 0x1004 -> {
            // 读取OTA升级包失败
            ERROR_READ_BIN_FILE_FAIL
        }
        0x1002, 0x100C -> {
            //设置的OTA升级bin文件错误	升级包数据异常
            ERROR_BIN_FILE_ERR
        }
        0x1007 -> {
            // OTA接收端确认失败
            ERROR_CONFIRMATION_FAILED
        }
        0x1008 -> {
            // 响应数据格式不匹配
            ERROR_INVALID_RESPONSE
        }
        0x100D -> {
            // OTA升级部分CRC校验失败
            ERROR_CRC_ERROR
        }
        0x100F -> {
            // OTA完成后重新扫描查询版本超时
            ERROR_GET_VERSION_AFTER_OTA_TIMEOUT
        }
        0x1011 -> {
            // 发送OTA设置命令后,发送Bin文件超时
            ERROR_WRITE_OPCODE_TIMEOUT
        }
        0x1013 -> {
            // OTA升级整包CRC校验失败
            ERROR_CRC_ERROR_WHOLE
        }
        0x1014 -> {
            // OTA升级部分CRC校验错误需要重发
            ERROR_CRC_ERROR_RELOAD
        }
        0x1015 -> {
            // OTA过程中传输断开
            ERROR_TRANSMISSION_INTERRUPTION
        }
        else -> {
            // 未知错误
            ERROR_UNKNOWN
        }
    }
}

/**
 * 错误码转化
 */
fun errorCodeTransformation2(errorCode: Int): Int {
    // Raw codes are grouped as in errorCodeTransformation, but the results are a separate
    // numbering that does not line up with the ERROR_* constants. For example, 0x1013 gives 0x11
    // here but ERROR_CRC_ERROR_WHOLE (5) there. The local code ERROR_OTA_VERSION_CHECK_FAIL (102)
    // is also accepted and becomes 0x13; other local codes reach the else branch.
    return when (errorCode) {
        0x1000, 0x1012 -> {
            // 未连接设备()	OTA操作失败(请检查设备版本)
            0x07
        }
        0x1001, 0x1004 -> {
            // 读取OTA升级包失败
            0x03
        }
        0x1002, 0x100C -> {
            //设置的OTA升级bin文件错误	升级包数据异常
            0x04
        }
        0x1007 -> {
            // OTA接收端确认失败
            0x08
        }
        0x1008 -> {
            // 响应数据格式不匹配
            0x0c
        }
        0x100D -> {
            // OTA升级部分CRC校验失败
            0x10
        }
        0x100F -> {
            // OTA完成后重新扫描查询版本超时
            0x14
        }
        0x1011 -> {
            // 发送OTA设置命令后,发送Bin文件超时
            0x09
        }
        0x1013 -> {
            // OTA升级整包CRC校验失败
            0x11
        }
        0x1014 -> {
            // OTA升级部分CRC校验错误需要重发
            0x12
        }
        0x1015 -> {
            // OTA过程中传输断开
            0x0f
        }
        ERROR_OTA_VERSION_CHECK_FAIL -> {
            // 版本号异常
            0x13
        }
        else -> {
            // 未知错误
            0x64
        }
    }
}

/**
 * 错误码转为提示文案，未知错误码原样返回
 */
fun parseErrorCode(context: Context, errorCode: Int): String {
    // Local ERROR_* codes and raw codes written in decimal share this one when, so both forms give
    // the same text; for example, 4111 is 0x100F and lands with
    // ERROR_GET_VERSION_AFTER_OTA_TIMEOUT. Local codes (1 to 10, 100 to 102) cannot collide with
    // the raw codes listed, the smallest of which is 4096.
    when (errorCode) {
        ERROR_BIN_FILE_ERR -> {
            return context.getString(R.string.blemeshota_error_firmware_package_exception)
        }

        ERROR_DOWNLOAD_FILE_FAIL -> {
            return context.getString(R.string.blemeshota_error_upgrade_package_download_failed)
        }

        ERROR_READ_BIN_FILE_FAIL -> {
            return context.getString(R.string.blemeshota_error_firmware_package_read_failed)
        }

        ERROR_OTA_VERSION_CHECK_FAIL -> {
            return context.getString(R.string.blemeshota_error_upgrade_version_exception)
        }

        // Partial and whole-package CRC failures share one message, and raw 4115 and 4109 further
        // down reuse it as well.
        ERROR_CRC_ERROR, ERROR_CRC_ERROR_WHOLE -> {
            return context.getString(R.string.blemeshota_error_crc_check_failed)
        }

        ERROR_GET_VERSION_AFTER_OTA_TIMEOUT, 4111 -> {
            return context.getString(R.string.blemeshota_error_restart_scan_to_get_version_failed)
        }

        ERROR_TRANSMISSION_INTERRUPTION, 4117 -> {
            return context.getString(R.string.blemeshota_error_disconnect_during_transfer)
        }

        ERROR_DEVICE_CONN_FAIL, 4114, 4096 -> {
            return context.getString(R.string.blemeshota_error_scan_connection_failed)
        }

        ERROR_CONFIRMATION_FAILED, 4103 -> {
            return context.getString(R.string.blemeshota_error_authentication_failed)
        }

        ERROR_INVALID_RESPONSE, 4104 -> {
            return context.getString(R.string.blemeshota_error_data_format_does_not_match)
        }

        ERROR_WRITE_OPCODE_TIMEOUT, 4113 -> {
            return context.getString(R.string.blemeshota_error_transmission_timeout)
        }

        4115 -> {
            return context.getString(R.string.blemeshota_error_crc_check_failed)
        }

        ERROR_CRC_ERROR_RELOAD, 4116 -> {
            return context.getString(R.string.blemeshota_error_restart_failed)
        }

        4108, 4098 -> {
            return context.getString(R.string.blemeshota_error_firmware_package_exception)
        }

        // 4118 and 4119 have no branch in either transformation function or in parseErrorCode2, so
        // this is the only place they get specific text.
        4118 -> {
            return context.getString(R.string.blemeshota_error_repeat_upgrade)
        }

        4119 -> {
            return context.getString(R.string.blemeshota_error_device_not_supported)
        }

        4109 -> {
            return context.getString(R.string.blemeshota_error_crc_check_failed)
        }

        4100, 4097 -> {
            return context.getString(R.string.blemeshota_error_firmware_package_read_failed)
        }

    }
    // No branch matched, so the code itself comes back as decimal text; ERROR_UNKNOWN has no
    // branch and therefore yields "1000".
    return errorCode.toString()
}

/**
 * 错误码转为提示文案，未知错误码返回未知错误提示
 */
fun parseErrorCode2(context: Context, errorCode: Int): String {
    // Local codes such as ERROR_CRC_ERROR (4), which covers every result of
    // errorCodeTransformation, have no branch here and end at the generic unknown text. Some raw
    // codes map to different resources than in parseErrorCode; for example, 4115 gives
    // blemeshota_error_crc_whole here.
    when (errorCode) {
        ERROR_OTA_VERSION_CHECK_FAIL -> {
            return context.getString(R.string.blemeshota_error_version_check_failed)
        }

        4111 -> {
            return context.getString(R.string.blemeshota_error_get_version_after_ota_timeout)
        }

        4117 -> {
            return context.getString(R.string.blemeshota_error_transmission_interruption)
        }

        4114, 4096 -> {
            return context.getString(R.string.blemeshota_error_connect_failed_4)
        }

        4103 -> {
            return context.getString(R.string.blemeshota_error_auth_failed)
        }

        4104 -> {
            return context.getString(R.string.blemeshota_error_invalid_response)
        }

        4113 -> {
            return context.getString(R.string.blemeshota_error_opcode_timeout)
        }

        4115 -> {
            return context.getString(R.string.blemeshota_error_crc_whole)
        }

        4116 -> {
            return context.getString(R.string.blemeshota_error_reload)
        }

        4108,4098 -> {
            return context.getString(R.string.blemeshota_error_bin_size_invalid)
        }

        4109 -> {
            return context.getString(R.string.blemeshota_error_crc)
        }

        4100, 4097 -> {
            return context.getString(R.string.blemeshota_error_bin_read_failed)
        }

    }
    // Unlike parseErrorCode, an unmatched code never appears in the output and is replaced by the
    // fixed unknown-error resource.
    return context.getString(R.string.blemeshota_error_unkown)
}
