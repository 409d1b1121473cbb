/*
 * Application subclass that sets up process-wide SDKs. On attach it installs MultiDex and
 * initialises the OTA SDK, but the OTA step runs only when the current process is the main one. On
 * create it initialises display metrics, turns off core debug logging, applies a privacy-control
 * config and initialises AppManager. The main-process check looks up the running process whose pid
 * matches this one and compares its name with the package name. A login-SDK path builds its
 * configuration from Constants and first registers a global callback that only logs login, logout
 * and init-needed events.
 */
package com.baidu.dueros.tob.deployment

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Process
import android.util.Log
import androidx.multidex.MultiDex
import com.baidu.blemeshota.xbu.XbuSdkHelper
import com.baidu.dueros.tob.core.LocalDisplay
import com.baidu.dueros.tob.deployment.utils.AppManager
import com.baidu.dueros.tob.deployment.utils.Constants
import com.baidu.sapi2.SapiAccount
import com.baidu.sapi2.SapiAccountManager
import com.baidu.sapi2.SapiConfiguration
import com.baidu.sapi2.callback.GlobalCallback
import com.baidu.sapi2.utils.enums.Domain
import com.baidu.sapi2.utils.enums.Switch
import com.baidu.sofire.xclient.privacycontrol.PrivacyControlConfig
import com.baidu.sofire.xclient.privacycontrol.PrvDataManager

class App : Application() {
    private val TAG = "App"

    private fun initDoubleListConfig() {
        // The privacy config is built with caching off and debug mode off before it is handed to
        // PrvDataManager.
        val builder = PrivacyControlConfig.Builder()
        builder.cacheSwitch = false
        builder.isDebugModel = false
        builder.isDebugModel = false
        PrvDataManager.setPrivacyControlConfig(builder.build())
    }

    private fun initPassSdk(context: Context) {
        // The callback is registered before the account manager is initialised, so it is in place
        // when init runs.
        registerPassGlobalListeners()


        // The five switches are positional, and only the first is OFF.
        val smsLoginConfig = SapiConfiguration.SmsLoginConfig(
                Switch.OFF, Switch.ON, Switch.ON, Switch.ON, Switch.ON)

        // Uses the online domain with HTTPS forced, a custom action bar, and sharing and face
        // login turned off.
        val sapiConfiguration = SapiConfiguration.Builder(context).setProductLineInfo(
                    Constants.tpl,
                    Constants.appId,
                Constants.appSignKey
                ).setRuntimeEnvironment(Domain.DOMAIN_ONLINE.forceHttps(true))
                .smsLoginConfig(smsLoginConfig)
                .sofireSdkConfig(Constants.sofireAppKey, Constants.sofireSecKey, Constants.sofireHostID)
                .customActionBar(true)
                .enableShare(false)
                .setSupportFaceLogin(false)
                .build()
        SapiAccountManager.getInstance().init(sapiConfiguration)
    }

    private fun registerPassGlobalListeners() {
        //监听登录登出事件监听器
        SapiAccountManager.setGlobalCallback(object : GlobalCallback() {
            override fun onNeedInitPassSdk() {
                Log.i(TAG, "onNeedInitPassSdk")
            }

            override fun onLoginStatusChange() {
                Log.e(TAG, "login status change")
            }

            override fun onLogoutSuccess(account: SapiAccount?) {
                super.onLogoutSuccess(account)
                Log.i(TAG, "logout out success")
            }
        })
    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // MultiDex must be installed in attachBaseContext, before classes from secondary dex files
        // load, which is why it precedes the OTA init.
        MultiDex.install(this)

        // A null base makes isMainProcess return false, so OTA init is skipped.
        if (isMainProcess(base)) {
            //初始化OTA sdk
            XbuSdkHelper.getInstance().initOtaSdk(base)
        }


    }

    /**
     * Returns an empty string for a null context or when no running process has this pid.
     */
    fun getCurrentProcessName(cxt: Context?): String {
        var processName = ""
        if (cxt == null) {
            return ""
        }

        val pid = Process.myPid()
        var runningApps = (cxt
            .getSystemService(ACTIVITY_SERVICE) as ActivityManager).runningAppProcesses

        for (procInfo in runningApps) {
            if (procInfo.pid == pid) {
                processName = procInfo.processName
            }
        }
        return processName
    }

    fun isMainProcess(cxt: Context?): Boolean {
        if (cxt == null) {
            return false
        }
        // For package "com.x", the main process is named "com.x" and matches, while a process
        // named "com.x:push" does not.
        return cxt.packageName == getCurrentProcessName(cxt)
    }

    override fun onCreate() {
        super.onCreate()
        LocalDisplay.init(this)
        // Core debug logging is switched off once LocalDisplay is initialised.
        com.baidu.dueros.tob.core.LogUtils.isDebug = false
        initDoubleListConfig()

        AppManager.init()
    }
}
