/*
 * Flutter host activity that attaches an AppPlugin to its engine and keeps it in a shared
 * companion field. onCreate sets edge-to-edge layout, splash-screen removal and a light status bar
 * before calling super. Push start goes through startPushWork. If both storage permissions are
 * already granted, push starts at once. Otherwise permissions are requested with code 7776, and
 * onRequestPermissionsResult starts push when the first result is granted. startPush does nothing
 * if push is already enabled.
 */
package com.baidu.dueros.tob.deployment

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import com.baidu.android.pushservice.PushManager
import com.baidu.dueros.tob.core.utils.StatusBarHelper
import com.baidu.dueros.tob.deployment.plugin.AppPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {

    private fun checkStoragePerms(): Boolean {
        // Both the read and write permissions must be granted for this to return true.
        var permissionWrite = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        var permissionRead =
            ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)

        if (permissionWrite != PackageManager.PERMISSION_GRANTED || permissionRead != PackageManager.PERMISSION_GRANTED) {
            // After requesting, it returns false, so the caller waits for
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), 7776)
        } else {
            return true
        }
        return false
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Each engine configuration replaces the shared companion reference.
        appPlugin = AppPlugin(this)
        flutterEngine.plugins.add(appPlugin!!)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        WindowCompat.setDecorFitsSystemWindows(window, false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // This applies only on API 31 and up; removing the splash view at once skips its exit
            // animation.
            splashScreen.setOnExitAnimationListener { view -> view.remove() }
        }

        StatusBarHelper.setStatusBarLightMode(this)
        super.onCreate(savedInstanceState)

    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // An empty result means the request was cancelled, so nothing is done.
        if (grantResults.isEmpty()) {
            return
        }
        if (requestCode == 7776) {

            // Only grantResults[0] is checked, which is READ_EXTERNAL_STORAGE as the first entry
            // in the request. Below API 23, push starts regardless.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "请先授予存储权限", Toast.LENGTH_SHORT).show()
            } else {
                startPush()
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

    }

    fun startPush() {
        // If push is already enabled, registration is not repeated.
        if (PushManager.isPushEnabled(this)) {
            return
        }
        PushManager.enableHuaweiProxy(this, true)
        PushManager.enableXiaomiProxy(this, true, "YOUR_XIAOMI_APP_ID", "YOUR_XIAOMI_APP_KEY")
        PushManager.startWork(this, 0, "YOUR_BAIDU_PUSH_API_KEY")
    }

    fun startPushWork() {
        if (checkStoragePerms()) {
            startPush()
        }
    }

    companion object {
        const val HOME_TAB = "home_tab"
        @JvmStatic
        fun startHomeActivity(context: Context, tab: String) {
            var intent = Intent(context, MainActivity::class.java)

            intent.putExtra(HOME_TAB, tab)
            // NEW_TASK allows starting from a context that is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent)
        }

        var appPlugin: AppPlugin? = null
    }
}
