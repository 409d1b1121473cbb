/*
 * Contract that a web page host implements so bridge calls can open pages, set the left or right
 * title button as text or an image with an action, close pages and supply the Activity.
 */
package com.baidu.dueros.tob.deployment.ui.web

import android.app.Activity

interface JSBridgeCallback {

    fun openPage(url: String?, type: Int, forShare: Boolean = false)

    fun setRightBtn(text: String?, color: String?, action: String?)

    fun setRightImage(imageUrl: String?, action: String?)

    fun setLeftBtn(text: String?, color: String?, action: String?)

    fun setLeftImage(imageUrl: String?, action: String?)

    fun closePage(closeCount: Int? = 1)

    fun getActivity(): Activity
}
