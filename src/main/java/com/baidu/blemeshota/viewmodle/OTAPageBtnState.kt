package com.baidu.blemeshota.viewmodle

/**
 * The OTA page's button states; GSON hides the button.
 */
enum class OTAPageBtnState {
    GSON, START_UPGRADE, LOAD_FIRMWARE, CONNECTING, CONNECTION_FAIL_RETRY, RETRY, FINISH
}
