/*
 * Exposes native functions to a page hosted in a BridgeWebView. Each @JavascriptInterface method
 * takes a JSON string and a callbackId, and answers the page through mWebView.sendResponse.
 * Visible work goes through mWebView.post and is handed to JSBridgeCallback, which changes the
 * header, opens or closes pages and supplies the Activity. Firmware handling goes through
 * IotXBUHelp and OTAHelper: checkUpdate reports whether a device needs an update, startOTA checks
 * its parameters, replies and then starts the update, and abortOTA stops it. Several handlers only
 * log the call and reply with an empty object.
 */
package com.baidu.dueros.tob.deployment.ui.web

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.webkit.JavascriptInterface
import com.baidu.blemeshota.IotUpdateByXBUListener
import com.baidu.blemeshota.OTAActivity
import com.baidu.blemeshota.OTAHelper
import com.baidu.blemeshota.xbu.IotXBUHelp
import com.baidu.dueros.tob.core.LocalDisplay
import com.baidu.dueros.tob.core.LogUtils
import com.baidu.dueros.tob.core.ToastUtils
import com.baidu.dueros.tob.jsbridge.BridgeWebView
import com.baidu.dueros.tob.jsbridge.OnBridgeCallback
import org.json.JSONException
import org.json.JSONObject

/**
 * The callbacks map goes straight to the base class. mWebView serves two roles: it posts work to
 * the view's thread, and it routes every reply by callbackId.
 */
class WebJavascriptInterface(callbacks: Map<String, OnBridgeCallback>, private val mWebView: BridgeWebView, private val jsBridgeCallback: JSBridgeCallback) : BridgeWebView.BaseJavascriptInterface(callbacks) {


    /**
     * Configures the header's left button. A non-empty leftLabelName wins over leftImage, and if
     * both are empty nothing changes. The reply "{}" is sent in every case, including empty data
     * and JSON that fails to parse, which is only printed.
     */
    @JavascriptInterface
    fun setHeaderLeftBtn(data: String, callbackId: String) {
        LogUtils.i("setHeaderLeftBtn data" + data + ", callbackId: " + callbackId + " " + Thread.currentThread().name)
        if (!TextUtils.isEmpty(data)) {
            try {
                val jsonObject = JSONObject(data)
                val leftLabelName = jsonObject.optString("leftLabelName")
                val leftLabelColor = jsonObject.optString("leftLabelColor")
                val leftImage = jsonObject.optString("leftImage")
                val leftBtnEvent = jsonObject.optJSONObject("leftBtnEvent")
                // name stays null when leftBtnEvent is absent. It becomes "" when the object is
                // present but has no "name" key, because optString defaults to the empty string.
                var name: String? = null
                if (leftBtnEvent != null) {
                    name = leftBtnEvent.optString("name")
                }
                // The JSON is parsed on the calling thread, and only the header change is posted.
                // As a result, the reply below may reach the page before the button is updated.
                mWebView.post {
                    if (!TextUtils.isEmpty(leftLabelName)) {
                        jsBridgeCallback.setLeftBtn(leftLabelName, leftLabelColor, name)
                    } else if (!TextUtils.isEmpty(leftImage)) {
                        jsBridgeCallback.setLeftImage(leftImage, name)
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
        mWebView.sendResponse("{}", callbackId)
    }

    /**
     * Mirrors setHeaderLeftBtn for the right side, with the same rules. rightLabelName takes
     * priority over rightImage, name is null without rightBtnEvent, and a reply is always sent.
     */
    @JavascriptInterface
    fun setHeaderRightBtn(data: String, callbackId: String) {
        LogUtils.i("setHeaderRightBtn data" + data + ", callbackId: " + callbackId + " " + Thread.currentThread().name)
        if (!TextUtils.isEmpty(data)) {
            try {
                val jsonObject = JSONObject(data)
                val rightLabelName = jsonObject.optString("rightLabelName")
                val rightLabelColor = jsonObject.optString("rightLabelColor")
                val rightImage = jsonObject.optString("rightImage")
                val rightBtnEvent = jsonObject.optJSONObject("rightBtnEvent")
                var name: String? = null
                if (rightBtnEvent != null) {
                    name = rightBtnEvent.optString("name")
                }
                mWebView.post {
                    if (!TextUtils.isEmpty(rightLabelName)) {
                        jsBridgeCallback.setRightBtn(rightLabelName, rightLabelColor, name)
                    } else if (!TextUtils.isEmpty(rightImage)) {
                        jsBridgeCallback.setRightImage(rightImage, name)
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
        mWebView.sendResponse("{}", callbackId)
    }

    /**
     * Ignores data and returns an empty object.
     */
    @JavascriptInterface
    fun getUserInfo(data: String, callbackId: String) {
        LogUtils.i("getUserInfo data" + data + ", callbackId: " + callbackId + " " + Thread.currentThread().name)
        mWebView.sendResponse("{}", callbackId)
    }

    @JavascriptInterface
    fun nativeToast(data: String, callbackId: String) {
        LogUtils.i("nativeToast data" + data + ", callbackId: " + callbackId + " " + Thread.currentThread().name)
        // The page gets its reply before data is parsed, so a malformed toast request still looks
        // successful to it.
        mWebView.sendResponse("{}", callbackId)
        try {
            val jsonObject = JSONObject(data)
            val toastMessage = jsonObject.optString("toastMessage")
            // An empty or missing toastMessage shows no toast.
            if (!TextUtils.isEmpty(toastMessage)) {
                mWebView.post { ToastUtils.show(LocalDisplay.getContext(), toastMessage) }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    /**
     * Replies first, then closes the page with the value of "back". optInt returns 0 when the key
     * is missing or not numeric, so "{}" gives closePage(0). Data that is not JSON at all, such as
     * "x", falls into the catch and gives closePage(1).
     */
    @JavascriptInterface
    fun closeWebView(data: String, callbackId: String) {
        LogUtils.i("closeWebView data" + data + ", callbackId: " + callbackId + " " + Thread.currentThread().name)
        mWebView.sendResponse("{}", callbackId)
        try {
            val jsonObject = JSONObject(data)
            val backType = jsonObject.optInt("back")
            mWebView.post { jsBridgeCallback.closePage(backType) }
        } catch (e: JSONException) {
            mWebView.post { jsBridgeCallback.closePage(1) }
        }

    }

    /**
     * Opens the given url through JSBridgeCallback.openPage, always with true as the third
     * argument. Without a "url" key nothing is opened. Every exception is swallowed silently, and
     * the reply is still sent afterwards.
     */
    @JavascriptInterface
    fun openWebView(data: String, callbackId: String) {
        LogUtils.i("openWebView data" + data + ", callbackId: " + callbackId + " " + Thread.currentThread().name)
        try {
            val jsonObject = JSONObject(data)
            if (jsonObject.has("url")) {
                val url = jsonObject.optString("url")
                val type = jsonObject.optInt("type", 0)
                // type is narrowed to 0 or 1. Only 1 is passed through, so 2, -1 or a missing
                // value all become 0.
                val t = if (type == 1) 1 else 0
                mWebView.post {
                    jsBridgeCallback.openPage(url, t, true)
                }
            }
        } catch (e: Exception) {
        }

        mWebView.sendResponse("{}", callbackId)
    }

    /**
     * Acknowledges the page's load notification with an empty object and takes no other action.
     */
    @JavascriptInterface
    fun loadFinished(data: String, callbackId: String) {
        LogUtils.i("loadFinished data" + data + ", callbackId: " + callbackId + " " + Thread.currentThread().name)
        mWebView.sendResponse("{}", callbackId)
    }

    /**
     * Like loadFinished, this only logs and acknowledges.
     */
    @JavascriptInterface
    fun pageFinished(data: String, callbackId: String) {
        LogUtils.i("loadFinished data" + data + ", callbackId: " + callbackId + " " + Thread.currentThread().name)
        mWebView.sendResponse("{}", callbackId)
    }

    /**
     * Event hooks and info queries from here down to getSmartHomeAppInfo only log and reply "{}".
     * Their data is not read.
     */
    @JavascriptInterface
    fun onEvent(data: String, callbackId: String) {
        LogUtils.i("onEvent data" + data + ", callbackId: " + callbackId + " " + Thread.currentThread().name)
        mWebView.sendResponse("{}", callbackId)
    }

    @JavascriptInterface
    fun onFlowEvent(data: String, callbackId: String) {
        LogUtils.i("onFlowEvent data" + data + ", callbackId: " + callbackId + " " + Thread.currentThread().name)
        mWebView.sendResponse("{}", callbackId)
    }

    @JavascriptInterface
    fun h5BaiduMobState(data: String, callbackId: String) {
        LogUtils.i("h5BaiduMobState data" + data + ", callbackId: " + callbackId + " " + Thread.currentThread().name)
        mWebView.sendResponse("{}", callbackId)
    }

    @JavascriptInterface
    fun getSmartHomeAppInfo(data: String, callbackId: String) {
        LogUtils.i("getSmartHomeAppInfo data" + data + ", callbackId: " + callbackId + " " + Thread.currentThread().name)
        mWebView.sendResponse("{}", callbackId)
    }

    /**
     * Returns "{}" synchronously for any input and only logs the data.
     */
    override fun send(data: String): String {
        LogUtils.i("send data$data, ${Thread.currentThread().name}")
        return "{}"
    }

    /**
     * Replies with a status code. Status 2 means missing parameters or an exception, 0 means the
     * check succeeded, and 1 means the check returned an error code. The reply is sent immediately
     * on status 2, and later from the listener otherwise.
     */
    @JavascriptInterface
    fun checkUpdate(data: String, callbackId: String) {
        try {
            val jsonObject = JSONObject(data)
            val initVersion = jsonObject.optString("initVersion")
            val deviceId = jsonObject.optString("deviceId")
            val xbuPid = jsonObject.optString("xbuPid")
            val xbuSecret = jsonObject.optString("xbuSecret")
            // All four values must be non-empty, because the XBU check needs each of them.
            if (TextUtils.isEmpty(initVersion) || TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(xbuPid) || TextUtils.isEmpty(xbuSecret)) {
                val result = HashMap<String, Any>()
                result["status"] = 2
                result["msg"] = "Parameter error"
                // The cast to Map<*, *> selects the JSONObject constructor that takes a map, so
                // the reply reads like {"status":2,"msg":"Parameter error"}.
                mWebView.sendResponse(JSONObject(result as Map<*, *>).toString(), callbackId)
                return
            }
            IotXBUHelp.checkIotUpdateByXBU(initVersion, deviceId, xbuPid, xbuSecret, object : IotUpdateByXBUListener {
                override fun onCheckIotUpdateByXBUCallBack(errorCode: Int, isNeedOTA: Boolean?, firmwareDescription: String?, firmwareVersion: String?, currentVersion: String?, msg: String?) {
                    // The listener may fire on another thread, so the reply is built and sent from
                    // a post. A null isNeedOTA is reported as false. For example, errorCode 5 with
                    // msg "timeout" gives status 1, msg "timeout" and isNeedOTA false.
                    mWebView.post {
                        val result = HashMap<String, Any?>(2)
                        result["isNeedOTA"] = isNeedOTA ?: false
                        result["firmwareDescription"] = firmwareDescription
                        result["firmwareVersion"] = firmwareVersion
                        result["currentVersion"] = currentVersion
                        result["status"] = if (errorCode == 0) 0 else 1
                        result["msg"] = if (errorCode == 0) "ok" else msg
                        mWebView.sendResponse(JSONObject(result as Map<*, *>).toString(), callbackId)
                    }
                }
            })
        } catch (e: Exception) {
            // This also catches exceptions thrown synchronously by checkIotUpdateByXBU, not only
            // JSON parse failures.
            val result = HashMap<String, Any>()
            result["status"] = 2
            result["msg"] = "Parameter Resolution Exception"
            mWebView.sendResponse(JSONObject(result as Map<*, *>).toString(), callbackId)
            return
        }

    }

    /**
     * Reads the OTA parameters and replies with status 1 if any required one is missing, or status
     * 0 once they pass. It then starts the update in one of two ways. The booleans are stored as 1
     * or 0 ints in the Bundle. isNoNeedScanAfterReload defaults to true and isNeedDoubleCheck to
     * false, so "{}" would yield 1 and 0 before validation rejects it.
     */
    @JavascriptInterface
    fun startOTA(data: String, callbackId: String) {
        LogUtils.i("startOta, callbackId: " + callbackId + " " + Thread.currentThread().name)
        try {
            val jsonObject = JSONObject(data)
            val from = jsonObject.optString("from")
            val initVersion = jsonObject.optString("initVersion")
            val mac = jsonObject.optString("mac")
            val deviceId = jsonObject.optString("deviceId")
            var xbuPid = jsonObject.optString("xbuPid")
            val xbuSecret = jsonObject.optString("xbuSecret")
            val random = jsonObject.optString("random")
            val authValue = jsonObject.optString("authValue")
            val guideUrl = jsonObject.optString("guideUrl")
            val guideContent = jsonObject.optString("guideContent")
            val firmwareDescription = jsonObject.optString("firmwareDescription")
            val firmwareVersion = jsonObject.optString("firmwareVersion")
            val isNeedDoubleCheck = if (jsonObject.optBoolean("isNeedDoubleCheck", false)) 1 else 0
            val isNoNeedScanAfterReload = if (jsonObject.optBoolean("isNoNeedScanAfterReload", true)) 1 else 0

            val overwriteDelay = jsonObject.optInt("overwriteDelay")
            val productId = jsonObject.optString("productId")
            // A value of -1 means xbuPid was missing or could not be read as a number. The
            // fallback below uses it only when the string read came back empty.
            val xbuPid1 = jsonObject.optInt("xbuPid", -1)
            // xbuPid may arrive as a number instead of a string
            if (TextUtils.isEmpty(xbuPid) && xbuPid1 != -1) {
                xbuPid = "" + xbuPid1
                LogUtils.i("startOta data use xbuPid1")
            }
            // from, firmwareDescription and overwriteDelay are optional, and every other field
            // must be non-empty. When any required field is missing, the reply is {"status":1} and
            // nothing starts.
            if (TextUtils.isEmpty(initVersion)
                || TextUtils.isEmpty(deviceId)
                || TextUtils.isEmpty(xbuPid)
                || TextUtils.isEmpty(xbuSecret)
                || TextUtils.isEmpty(random)
                || TextUtils.isEmpty(authValue)
                || TextUtils.isEmpty(guideUrl)
                || TextUtils.isEmpty(guideContent)
                || TextUtils.isEmpty(firmwareVersion)
                || TextUtils.isEmpty(productId)
                || TextUtils.isEmpty(mac)
            ) {
                val userInfoResult = JSONObject()
                userInfoResult.put("status", 1)
                mWebView.sendResponse(userInfoResult.toString(), callbackId)
                return
            }
            val extra = Bundle()
            extra.putString("initVersion", initVersion)
            extra.putString("mac", mac)
            extra.putString("deviceId", deviceId)
            extra.putString("xbuPid", xbuPid)
            extra.putString("xbuSecret", xbuSecret)
            extra.putString("random", random)
            extra.putString("authValue", authValue)
            extra.putString("guideUrl", guideUrl)
            extra.putString("guideContent", guideContent)
            extra.putString("firmwareDescription", firmwareDescription)
            extra.putString("firmwareVersion", firmwareVersion)
            extra.putInt("isNeedDoubleCheck", isNeedDoubleCheck)
            extra.putInt("overwriteDelay", overwriteDelay)
            extra.putString("productId", productId)
            extra.putInt("isNoNeedScanAfterReload", isNoNeedScanAfterReload)
            // Status 0 is sent before any update begins, so it only means the parameters were
            // accepted. An exception anywhere in this try is only logged, so a failure before this
            // point leaves the page with no reply.
            run {
                val userInfoResult = JSONObject()
                userInfoResult.put("status", 0)
                mWebView.sendResponse(userInfoResult.toString(), callbackId)
            }
            // TextUtils.equals tolerates empty values. Only from equal to "multi" takes the
            // re-check path, and any other value, including a missing one, launches OTAActivity.
            if (TextUtils.equals("multi", from)) {
                IotXBUHelp.checkIotUpdateByXBU(initVersion, deviceId, xbuPid, xbuSecret, object : IotUpdateByXBUListener {
                    override fun onCheckIotUpdateByXBUCallBack(errorCode: Int, isNeedOTA: Boolean?, firmwareDescription1: String?, firmwareVersion1: String?, currentVersion: String?, msg: String?) {
                        LogUtils.i("isNeedOTA: $isNeedOTA version:$firmwareVersion1 currentVersion: $currentVersion")
                        if (isNeedOTA == true) {
                            // The captured extra Bundle is updated in place. Its firmwareVersion
                            // from the page is replaced by the version the fresh check returned,
                            // and then the update starts.
                            extra.putString("firmwareVersion", firmwareVersion1)
                            OTAHelper.startOTA(extra, jsBridgeCallback.getActivity());
                        } else {
                            // When no update is needed, the result is reported after a 3000 ms
                            // delay. A null isNeedOTA means the check failed, so its errorCode and
                            // msg are forwarded. A false value reports code 1 with a fixed message
                            // instead.
                            mWebView.postDelayed({
                                OTAHelper.reportOTAResult(
                                    initVersion,
                                    firmwareVersion1,
                                    deviceId,
                                    0,
                                    "otaEnd",
                                    if (isNeedOTA == null) errorCode else 1,
                                    if (isNeedOTA == null) msg else "XBU检测当前设备不需要OTA",
                                    0,
                                    120
                                )
                            }, 3000)
                        }
                    }
                })
            } else {
                // The whole Bundle is copied into the Intent's extras, and the Intent is started
                // from the Activity supplied by jsBridgeCallback.
                val intent = Intent(jsBridgeCallback.getActivity(), OTAActivity::class.java)
                intent.putExtras(extra)
                jsBridgeCallback.getActivity().startActivity(intent)
            }

        } catch (e: Exception) {
            e.printStackTrace()
            LogUtils.e("startOTA error")
        }
    }

    /**
     * Ignores data, asks OTAHelper to abort, then replies "{}" regardless of whether an update was
     * running.
     */
    @JavascriptInterface
    fun abortOTA(data: String, callbackId: String) {
        OTAHelper.abortOTA()
        mWebView.sendResponse("{}", callbackId)
    }
}
