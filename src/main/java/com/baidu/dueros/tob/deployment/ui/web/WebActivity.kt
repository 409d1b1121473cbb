/*
 * Hosts an H5 page in a WebView and lets the page's script change the native top bar and
 * navigation through the JSBridgeCallback methods, because this activity is passed to a
 * WebJavascriptInterface registered under the name "android". startActivity puts the url, page
 * type, debug flag, device-detail flag and title into the Intent. onCreate reads them back,
 * records the activity in StackManager, styles the status bar and top bar by page type, and loads
 * the url. Top-bar buttons set by script call back into the page through callHandler with the
 * given action name. Between onStart and onStop, OTA status events from EventBus are passed to the
 * page as JSON, and onRestart asks the page to refresh.
 */
package com.baidu.dueros.tob.deployment.ui.web

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.baidu.dueros.tob.core.LocalDisplay
import com.baidu.dueros.tob.core.LogUtils
import com.baidu.dueros.tob.core.event.OTAStatusEvent
import com.baidu.dueros.tob.core.utils.StatusBarHelper
import com.baidu.dueros.tob.deployment.R
import com.baidu.dueros.tob.deployment.databinding.ActivityWebBinding
import com.baidu.dueros.tob.deployment.utils.AppUtils
import com.baidu.dueros.tob.deployment.utils.FileChooser
import com.bumptech.glide.Glide
import com.google.gson.Gson
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

/**
 * webview 页面
 *
 * h5 可以通过一系列的系统接口控制 webview 的状态、响应用户的点击等
 */
class WebActivity: AppCompatActivity(), JSBridgeCallback {

    /**
     * Set in onCreate before changeType and before any bridge callback can reach it; reading it
     * before onCreate throws UninitializedPropertyAccessException.
     */
    lateinit var viewBinding: ActivityWebBinding

    /**
     * Page style read from the Intent in onCreate, either TYPE_NORMAL or TYPE_FULL; any other
     * value matches neither branch of changeType, so no back control is added to the top bar.
     */
    var type = TYPE_NORMAL

    /**
     * Title supplied by the caller; when it is non-empty, onReceivedTitle shows it in place of the
     * title the page reports.
     */
    var webTitle = ""

    companion object {
        const val TAG = "WebActivity"
        // url key
        private const val KEY_URL = "url"
        // 页面类型 key
        private const val KEY_TYPE = "type"
        // 页面 title key
        private const val KEY_TITLE = "title"
        // 是否已经开启 h5 调试 key
        private const val KEY_H5_DEBUG = "h5Debug"
        // 是否是 device detail
        private const val KEY_H5_DEVICEDETAIL = "isDeviceDetail"

        // 普通类型的 web 页面
        const val TYPE_NORMAL = 0

        // 全屏样式的 web 页面
        const val TYPE_FULL = 1


        /**
         * A null title is stored as null and onCreate turns it into "", so the page's own title is
         * used; the default "" has the same effect.
         */
        @JvmStatic
        fun startActivity(context: Context, url: String, type: Int, h5Debug:Boolean,isDeviceDetail:Boolean = false, title:String? = "") {
            val intent = Intent(context, WebActivity::class.java)
            intent.putExtra(KEY_URL, url)
            intent.putExtra(KEY_TYPE, type)
            intent.putExtra(KEY_H5_DEBUG, h5Debug)
            intent.putExtra(KEY_H5_DEVICEDETAIL, isDeviceDetail)
            intent.putExtra(KEY_TITLE, title)
            context.startActivity(intent)
        }
    }

    private fun isFullPage(): Boolean {
        return type == TYPE_FULL
    }

    private fun isNormalPage(): Boolean {
        return type == TYPE_NORMAL
    }


    private fun setStatusBar() {
        if (isFullPage()) {
            StatusBarHelper.translucent(this)
        }
    }

    private fun isHttpLink(link: String): Boolean {
        return link.startsWith("http") || link.contains(".html")
    }

    /**
     * Branches on the field type, not on pageType. It runs after setContentView but before the
     * first layout pass, which is why editing the layout params in place without requesting a
     * layout still takes effect.
     */
    private fun changeType(pageType: Int) {
        if (isFullPage()) {
            // 修改 topBar marginTop
            val params =
                (viewBinding.topBar.getLayoutParams() as RelativeLayout.LayoutParams?)
            if (params != null) {
                // Full pages have a translucent status bar, so the top bar is pushed down by the
                // status bar height to stay visible below it.
                params.topMargin = StatusBarHelper.getStatusbarHeight(applicationContext)
            }
            viewBinding.topBar.setBackgroundAlpha(1)
            val img = ImageView(this)
            img.setImageResource(R.mipmap.toolbar_navigation_withbg)
            img.setPadding(LocalDisplay.dp2px(10f), 0, 0, 0)
            viewBinding.topBar.addLeftView(img, R.id.topbar_back)
                .setOnClickListener { finish() }

            // 修改 web view 的 margin top
            val params2 = viewBinding.webView.getLayoutParams() as RelativeLayout.LayoutParams?
            if (params2 != null) {
                params2.topMargin = 0
            }
        } else if (isNormalPage()) {
            viewBinding.topBar.setBackgroundColor(getResources().getColor(R.color.white))
            viewBinding.topBar.addBackButton().setOnClickListener { finish() }
        }
    }


    /**
     * Lets StackManager pop its top activity with the given next value when it holds any;
     * otherwise only this page closes.
     */
    override fun closePage(next: Int?) {
        if (StackManager.instance.hasActivity()) {
            StackManager.instance.popTopActivity(next)
        } else {
            finish()
        }
    }



    /**
     * Opens another WebActivity of the given type with debugging off, device detail off and the
     * default title; a null url does nothing.
     */
    override fun openPage(url: String?, type: Int, forShare: Boolean) {
        url?.let {
            startActivity(this, it, type,false)
        }
    }

    /**
     * Removing all left views also removes the back control added by changeType. A colour such as
     * "#FF0000" parses; an unparsable one throws IllegalArgumentException, which is caught, and
     * the default text colour stays.
     */
    override fun setLeftBtn(text: String?, color: String?, action: String?) {
        viewBinding.topBar.removeAllLeftViews()
        val leftBtn = TextView(this)
        leftBtn.text = text
        leftBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
        if (!TextUtils.isEmpty(color)) {
            try {
                val c = Color.parseColor(color)
                leftBtn.setTextColor(c)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        leftBtn.setGravity(Gravity.CENTER)
        leftBtn.setPadding(LocalDisplay.dp2px(10f), 0, LocalDisplay.dp2px(10f), 0)
        // A click calls the page handler named by action with no data; when action is empty the
        // button does nothing.
        viewBinding.topBar.addLeftView(leftBtn, R.id.topbar_left_bt)
            .setOnClickListener {
                if (!TextUtils.isEmpty(action)) {
                    viewBinding.webView.callHandler(action, null, null);
                }
            }
    }

    /**
     * The left views are cleared even when imageUrl is empty, so an empty url removes the left
     * side of the bar, back control included.
     */
    override fun setLeftImage(imageUrl: String?, action: String?) {
        viewBinding.topBar.removeAllLeftViews()
        if (!TextUtils.isEmpty(imageUrl)) {
            val leftImgView = ImageView(this)
            val params =
                RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
            params.addRule(RelativeLayout.CENTER_VERTICAL)
            leftImgView.scaleType = ImageView.ScaleType.CENTER_INSIDE
            leftImgView.setPadding(LocalDisplay.dp2px(10f), 0, LocalDisplay.dp2px(10f), 0)
            Glide.with(this)
                .load(imageUrl)
                .into(leftImgView)
            viewBinding.topBar.addLeftView(leftImgView, R.id.topbar_left_image,
                params).setOnClickListener {
                    if (!TextUtils.isEmpty(action)) {
                        viewBinding.webView.callHandler(action, null, null);
                    }
                }
        }

    }

    /**
     * Works like setLeftBtn on the right side, except that a colour parse failure is dropped
     * without logging.
     */
    override fun setRightBtn(text: String?, color: String?, action: String?) {
        viewBinding.topBar.removeAllRightViews()
        val rightBtn = TextView(this)
        rightBtn.text = text
        rightBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
        if (!TextUtils.isEmpty(color)) {
            try {
                val c = Color.parseColor(color)
                rightBtn.setTextColor(c)
            } catch (ignored: Exception) {
            }
        }
        rightBtn.setGravity(Gravity.CENTER)
        rightBtn.setPadding(LocalDisplay.dp2px(10f), 0, LocalDisplay.dp2px(10f), 0)
        viewBinding.topBar.addRightView(rightBtn, R.id.topbar_right_bt)
            .setOnClickListener {
                if (!TextUtils.isEmpty(action)) {
                    viewBinding.webView.callHandler(action, null, null);
                }
            }
    }

    override fun setRightImage(imageUrl: String?, action: String?) {
        viewBinding.topBar.removeAllRightViews()
        // The literal "shareBtnImg" is treated like an empty url: the right side is cleared and no
        // image is added.
        if (!TextUtils.isEmpty(imageUrl) && imageUrl != "shareBtnImg") {
            val rightImgView = ImageView(this)
            val params =
                RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
            params.addRule(RelativeLayout.CENTER_VERTICAL)
            rightImgView.scaleType = ImageView.ScaleType.CENTER_INSIDE
            rightImgView.setPadding(LocalDisplay.dp2px(10f), 0, LocalDisplay.dp2px(10f), 0)
            Glide.with(this)
                .load(imageUrl)
                .into(rightImgView)
            viewBinding.topBar.addRightView(rightImgView, R.id.topbar_right_image,
                params).setOnClickListener {
                    if (!TextUtils.isEmpty(action)) {
                        viewBinding.webView.callHandler(action, null, null);
                    }
                }
        }

    }

    override fun getActivity(): Activity {
        return this
    }

    override fun onBackPressed() {
        // Back first walks the WebView's history and only leaves the activity when there is no
        // earlier page.
        if (viewBinding != null && viewBinding.webView != null && viewBinding.webView.canGoBack()) {
            viewBinding.webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Pushed before anything else so StackManager can see this page; onDestroy removes it
        // again.
        StackManager.instance.pushActivity(this);
        val url = intent.extras?.getString(KEY_URL)
        val h5Debug = intent.extras?.getBoolean(KEY_H5_DEBUG,false)?:false
        val isDeviceDetail = intent.extras?.getBoolean(KEY_H5_DEVICEDETAIL,false)?:false
        val title = intent.extras?.getString(KEY_TITLE)?:""
        webTitle = title

        Log.d(TAG, "h5Debug: $h5Debug")
        Log.d(TAG, "isDeviceDetail: $isDeviceDetail")

        // Extras must be present here. The type has to be read before setStatusBar and changeType,
        // which both branch on it.
        type = intent.extras!!.getInt(KEY_TYPE, TYPE_NORMAL)
        setStatusBar()
        StatusBarHelper.setStatusBarLightMode(this)
        viewBinding = ActivityWebBinding.inflate(layoutInflater)
        setContentView(viewBinding.root)

        changeType(type)

        viewBinding.webView.webChromeClient = object : WebChromeClient() {

            // A fixed webTitle always wins. Otherwise a page title is shown only on normal pages
            // or on device-detail pages, so a full page without device detail shows no page title.
            // On a full device-detail page the title text turns white.
            override fun onReceivedTitle(view: WebView?, title: String?) {
                // 获取标题
                if (!TextUtils.isEmpty(webTitle)) {
                    viewBinding.topBar.setTitle(webTitle)
                    return
                }
                if (title != null && !isHttpLink(title) && (!isFullPage() || isDeviceDetail)) {
                    viewBinding.topBar.post {
                        if (isDeviceDetail && isFullPage()) {
                            viewBinding.topBar.setTitleColor(getResources().getColor(R.color.white))
                        }
                        viewBinding.topBar.setTitle(title)
                    }
                }
            }

            // Returning true tells WebView that this activity owns filePathCallback, so
            // FileChooser has to deliver a result, or null, for later file inputs to work.
            override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri?>?>?, fileChooserParams: FileChooserParams?): Boolean {
                FileChooser.openFileChooser(this@WebActivity, fileChooserParams, filePathCallback);
                return true;
            }
        }

        viewBinding.webView.setH5Debug(h5Debug)
        viewBinding.webView.setGson(Gson())
        // Page script reaches this bridge as window.android; the bridge gets the WebView's
        // callbacks, the WebView and this activity for the JSBridgeCallback methods.
        viewBinding.webView.addJavascriptInterface(WebJavascriptInterface(viewBinding.webView.callbacks, viewBinding.webView, this), "android");
        // Appends an app marker, the app's version name and an sdk marker to the default user
        // agent, so the server or page script can tell the page is loaded inside the app.
        viewBinding.webView.settings.setUserAgentString(viewBinding.webView.settings.userAgentString + " FromApp/XiaoDuApp oneapp/" + AppUtils.getVersionName(this) + " sdk/0.7.0")

        url?.let {
            viewBinding.webView.loadUrl(it)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        StackManager.instance.popActivity(this)
    }

    /**
     * Delivered on the main thread because it touches the WebView, and only while the activity is
     * registered, that is between onStart and onStop. The page handler notifyOTAStatus gets a JSON
     * string with deviceId, otaState, otaProgress, otaSpendTime, otaRemainingTime, errorCode and
     * errorMessage.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onOTAStatusNotify(event: OTAStatusEvent?) {
        if (event != null && viewBinding.webView != null) {
            try {
                val dataToH5 = JSONObject()
                dataToH5.put("deviceId", event.deviceId)
                dataToH5.put("otaState", event.otaState)
                dataToH5.put("otaProgress", event.otaProgress)
                dataToH5.put("otaSpendTime", event.otaSpendTime)
                dataToH5.put("otaRemainingTime", event.otaRemainingTime)
                dataToH5.put("errorCode", event.errorCode)
                dataToH5.put("errorMessage", event.errorMessage)
                LogUtils.i(TAG, "onOTAStatusNotify: $dataToH5")
                viewBinding.webView.callHandler("notifyOTAStatus", dataToH5.toString(), null)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Runs when the activity becomes visible again after being stopped, for example on return from
     * a page opened through openPage, and asks the page to refresh itself through its refreshUI
     * handler.
     */
    override fun onRestart() {
        super.onRestart()
        if (viewBinding.webView != null) {
            viewBinding.webView.callHandler("refreshUI", null, null)
        }
    }

    override fun onStart() {
        super.onStart()
        // Registration is paired with unregister in onStop, so events sent while the page is not
        // visible are not delivered to it.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }
}
