/*
 * Runs the app's one-time startup, with three checks before it does anything: the privacy flag in
 * the preferences file must be true, the work must not have run yet in this process, and the
 * process name must equal the package name. Once these pass, it sets up the network helper with a
 * JSON decoder, a cookie jar and a logging interceptor. It then sets up the account SDK, the xbu
 * helper and the statistics service, in that order. Every step gets its context from
 * LocalDisplay.getContext(), so that context must exist before init is called.
 */
package com.baidu.dueros.tob.deployment.utils

import android.app.ActivityManager
import android.content.Context
import android.os.Process
import android.util.Log
import com.baidu.blemeshota.xbu.XbuSdkHelper
import com.baidu.dueros.tob.core.JsonUtils
import com.baidu.dueros.tob.core.LocalDisplay
import com.baidu.dueros.tob.core.network.HttpLogger
import com.baidu.dueros.tob.core.network.NetworkDecoder
import com.baidu.dueros.tob.core.network.NetworkHelper
import com.baidu.mobstat.StatService
import com.baidu.sapi2.SapiAccount
import com.baidu.sapi2.SapiAccountManager
import com.baidu.sapi2.SapiConfiguration
import com.baidu.sapi2.callback.GlobalCallback
import com.baidu.sapi2.utils.enums.Domain
import com.baidu.sapi2.utils.enums.Language
import com.baidu.sapi2.utils.enums.Switch
import java.util.Locale

/**
 * APP manager
 */

object AppManager {
    private val TAG = "AppManager"
    /**
     * Never reset, so once set every later init call in this process returns at the second check.
     */
    private var isInit = false
    private val sharedPreferenceName = "FlutterSharedPreferences" //shared preference
    private val confirmPrivacyKey = "flutter.confirmPrivacy" //同意隐私协议标志位

    /**
     * 获取当前进程的名字
     *
     * @param context 上下文
     * @return 进程名
     */
    private fun getCurrentProcessName(context: Context?): String {
        // A null context gives an empty name, and an empty name never equals a package name.
        if (context == null) {
            return ""
        }
        var currentProcessName = ""
        val pid = Process.myPid()
        val manager =
            context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Checks every running process against our pid; if none matches, the result stays empty.
        for (process in manager.runningAppProcesses) {
            if (process.pid == pid) {
                currentProcessName = process.processName
            }
        }
        return currentProcessName
    }

    /**
     * init pass sdk
     */
    private fun initPassSdk(context: Context) {
        // The global callback is registered before the SDK is initialized with the config below.
        registerPassGlobalListeners()
        // Only a default locale whose language is "zh" gets Chinese; "zh" with any region gives
        // CHINESE, while "en" or "fr" gives ENGLISH.
        val languageType: Language = if (Locale.getDefault().language == "zh") {
            Language.CHINESE
        } else {
            Language.ENGLISH
        }

        // The first SMS-login switch is OFF and the other four all get this ON value.
        val homePageSwitch = Switch.ON
        val config = SapiConfiguration.Builder(context)
            .setProductLineInfo(Constants.tpl, Constants.appId, Constants.appSignKey)
            .setRuntimeEnvironment(Domain.DOMAIN_ONLINE.forceHttps(true))
            .smsLoginConfig(
                SapiConfiguration.SmsLoginConfig(
                    Switch.OFF,
                    homePageSwitch,
                    homePageSwitch,
                    homePageSwitch,
                    homePageSwitch
                )
            )
            .sofireSdkConfig(
                Constants.sofireAppKey, Constants.sofireSecKey,
                Constants.sofireHostID
            ).customActionBar(true).enableShare(false).setSupportFaceLogin(false)
            .setLanguage(languageType).build()
        SapiAccountManager.getInstance().init(config)
    }

    /**
     * 是否在主进程
     */
    private fun isMainProcess(context: Context?): Boolean {
        // True only on an exact match; a process named "pkg:remote" does not equal package "pkg",
        // so it returns false.
        return if (context == null) {
            false
        } else context.packageName == getCurrentProcessName(
            context
        )
    }

    private fun registerPassGlobalListeners() {
        // Each override only logs; none of them changes state in this object.
        SapiAccountManager.setGlobalCallback(object : GlobalCallback() {
            override fun onLoginStatusChange() {
                Log.e(TAG, "login status change")
            }

            override fun onLogoutSuccess(account: SapiAccount?) {
                super.onLogoutSuccess(account)
                Log.i(TAG, "logout out success")
            }

            override fun onNeedInitPassSdk() {
                Log.i(TAG, "onNeedInitPassSdk")
            }
        })

    }

    /**
     * Application 初始化方法
     */
    fun init() {
        val preferences = LocalDisplay.getContext().getSharedPreferences(
            sharedPreferenceName,
            Context.MODE_PRIVATE
        )
        // A missing key reads as false, so init does nothing until the flag has been stored as
        // true.
        if (!preferences.getBoolean(confirmPrivacyKey, false)) {
            return
        }

        if (isInit) {
            return
        }

        // isMainProcess
        if (!isMainProcess(LocalDisplay.getContext())) {
            return
        }
        // The checks run in this order: privacy, already done, then main process.
        Log.i(TAG, "init")
        // Set before any SDK call, so a later init returns early even if a step below throws.
        isInit = true

        // Responses are decoded through JsonUtils into the requested class; the cookie jar and
        // interceptor are attached before build().
        NetworkHelper.getInstance()
            .init(object : NetworkDecoder {
                override fun <T> decode(body: String?, valueClass: Class<T>): T? {
                    return JsonUtils.decode(body, valueClass)
                }
            })
            .cookieJar(CommonCookieJar())
            .networkInterceptor(HttpLogger())
            .build()

        // init pass sdk
        val context: Context = LocalDisplay.getContext()
        initPassSdk(context)

        // init xbu
        XbuSdkHelper.getInstance().onCreate()

        // init baidu statistic SDK
        StatService.setAppKey("YOUR_STAT_APP_KEY")
        StatService.start(LocalDisplay.getContext())
    }

}
