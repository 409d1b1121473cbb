package com.baidu.dueros.tob.deployment.ui.web

import android.app.Activity

interface JSBridgeCallback {

    fun openPage(url: String?, type: Int, forShare: Boolean = false)

    fun setRightBtn(bText: String?, oriText: String?, hcText: String?)

    fun setRightImage(bImage: String?, oriImage: String?)

    fun setLeftBtn(bText: String?, oriText: String?, hcText: String?)

    fun setLeftImage(bImage: String?, oriImage: String?)

    /**
     * The number of pages to close defaults to 1 and may be null.
     */
    fun closePage(closeCount: Int? = 1)

    fun getActivity(): Activity
}
