package com.baidu.blemeshota.viewmodle

/**
 * The OTA page's states. RESULT carries the outcome: code 0 is success, any other code a failure
 * whose text is message.
 */
enum class OTAPageState {
    DATA_PREPARATION, OPERATING, UPGRADE, RESULT;

    var code: Int = 0
    var message: String? = null
}
