/*
 * Shows a firmware upgrade screen for one device described by intent extras and drives every view
 * from an OTAViewModel. onCreate builds an OTAIotDevicesInfoData from the extras and passes it to
 * init, which looks up the views, gets the view model through OTAViewModelFactory, and subscribes
 * to its data, pageState and btnState LiveData. Each page state switches which sections are
 * visible, the button state sets the action button's text and spinner, and button clicks go
 * straight to the view model. Back presses during a download, connection or upgrade open a confirm
 * dialog, and confirming aborts the update and closes the screen.
 */
package com.baidu.blemeshota

import android.app.Activity
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.baidu.blemeshota.bean.OTAIotDevicesInfoData
import com.baidu.blemeshota.dialog.ConfirmDialog
import com.baidu.blemeshota.viewmodle.OTAPageBtnState
import com.baidu.blemeshota.viewmodle.OTAPageState
import com.baidu.blemeshota.viewmodle.OTAViewModel
import com.baidu.blemeshota.viewmodle.OTAViewModelFactory
import com.baidu.dueros.tob.core.utils.StatusBarHelper
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import java.io.File
import java.util.Locale

class OTAActivity : AppCompatActivity(), OtaCallback {

    /**
     * Assigned only in init; if onCreate fails before init runs, it stays unassigned and the
     * activity finishes.
     */
    lateinit var mViewModel: OTAViewModel

    /**
     * Sections that setUserOperatingState, setUpdateProgressState and setResultState show or hide
     * to make up each page state.
     */
    private lateinit var mUpgradeLayout: View
    private lateinit var mOperatingDescriptionLayout: View
    private lateinit var mUpgradeProgressLayout: View
    private lateinit var mResultLayout: View
    private lateinit var mBtnLayout: View
    private lateinit var mBtnLoading: ProgressBar
    private lateinit var mBtnText: TextView
    private lateinit var mVersionsLayout: View
    private lateinit var mInstructions: View
    private lateinit var mInstructionsNew: View

    /**
     * Created on first access, and setResultState's isShowing check counts as an access.
     * Confirming aborts the update in the view model before finishing, so the upgrade is stopped
     * rather than left running.
     */
    private val confirmDialog: ConfirmDialog by lazy {
        ConfirmDialog(this, getString(R.string.blemeshota_exit_confirm_title), object :
            ConfirmDialog.DialogListener {
            override fun onConfirm() {
                mViewModel.abortUpdate()
                finish()
            }

            override fun onCancel() {
            }
        })
    }

    /**
     * The views must be found and the view model created before initObserver runs, because every
     * observer callback touches these lateinit fields. ViewModelProvider returns the existing
     * OTAViewModel when one is already held for this activity, so the factory only matters the
     * first time.
     */
    private fun init(data: OTAIotDevicesInfoData) {
        mUpgradeLayout = findViewById(R.id.ota_upgrade_layout)
        mOperatingDescriptionLayout = findViewById(R.id.ota_operating_description_layout)
        mUpgradeProgressLayout = findViewById(R.id.ota_upgrade_progress_layout)
        mResultLayout = findViewById(R.id.ota_result_layout)

        mViewModel = ViewModelProvider(this, OTAViewModelFactory(this, data)).get(
            OTAViewModel::class.java
        )
        mBtnLayout = findViewById(R.id.ota_state_btn_layout)
        // The view model itself is the click listener, so it decides what a tap does in each
        // button state.
        mBtnLayout.setOnClickListener(mViewModel)
        mBtnLoading = mBtnLayout.findViewById(R.id.ota_loading)
        mBtnText = mBtnLayout.findViewById(R.id.ota_state_btn_text)

        mVersionsLayout = findViewById(R.id.ota_operating_versions)
        mInstructions = findViewById(R.id.blemeshota_update_instructions)
        mInstructionsNew = findViewById(R.id.blemeshota_update_instructions_new)

        findViewById<View>(R.id.fl_back).setOnClickListener { onBackPressed() }
        // Subscribing last ensures no LiveData delivery reaches a view that is not assigned yet.
        initObserver()
    }

    /**
     * Runs on each non-null data emission and rewrites every text, so a later emission fully
     * replaces the earlier content. The same firmware description fills both instruction views
     * because only one of them is visible in any page state.
     */
    private fun initData(data: OTAIotDevicesInfoData) {
        loadImage(data)
        mUpgradeLayout.findViewById<TextView>(R.id.tv_versions_new).text =
            getString(R.string.blemeshota_upgrade_new_version) + data.firmwareVersion
        mUpgradeLayout.findViewById<TextView>(R.id.tv_versions_old).text =
            getString(R.string.blemeshota_upgrade_old_version) + data.initVersion
        mUpgradeLayout.findViewById<TextView>(R.id.ota_operating_description).text =
            data.guideContent
        mUpgradeLayout.findViewById<TextView>(R.id.ota_version_instructions).text =
            data.firmwareDescription
        mUpgradeLayout.findViewById<TextView>(R.id.ota_version_instructions_new).text =
            data.firmwareDescription
    }

    private fun initObserver() {
        mViewModel.data.observe(this) {
            if (it != null) {
                initData(it)
            }
        }
        // DATA_PREPARATION hides the whole upgrade layout. RESULT passes the state itself on,
        // since its code and message decide the result page.
        mViewModel.pageState.observe(this) {
            when (it) {
                OTAPageState.DATA_PREPARATION -> {
                    mUpgradeLayout.visibility = View.GONE
                }
                OTAPageState.OPERATING -> {
                    setUserOperatingState()
                }
                OTAPageState.UPGRADE -> {
                    setUpdateProgressState()
                }
                OTAPageState.RESULT -> {
                    setResultState(it)
                }
                else -> {}
            }
        }
        mViewModel.btnState.observe(this) {
            // Each known state maps to a spinner visibility and a label resource. A null or
            // unlisted state yields null, and the whole button is hidden.
            val pair: Pair<Int, Int>? = when (it) {
                OTAPageBtnState.START_UPGRADE -> ProgressBar.GONE to R.string.blemeshota_to_upgrade
                OTAPageBtnState.LOAD_FIRMWARE -> ProgressBar.VISIBLE to R.string.blemeshota_download_firmware
                OTAPageBtnState.CONNECTING -> ProgressBar.VISIBLE to R.string.blemeshota_device_connected
                OTAPageBtnState.CONNECTION_FAIL_RETRY -> ProgressBar.GONE to R.string.blemeshota_conn_failed_please_try_again
                OTAPageBtnState.RETRY -> ProgressBar.GONE to R.string.blemeshota_restart_the_upgrade
                OTAPageBtnState.FINISH -> ProgressBar.GONE to R.string.blemeshota_finish
                else -> null
            }
            if (pair == null) {
                mBtnLayout.visibility = View.GONE
            } else {
                mBtnLayout.visibility = View.VISIBLE
                mBtnLoading.visibility = pair.first
                mBtnText.text = getString(pair.second)
            }
        }
    }

    /**
     * Loads the guide image in two passes. It first downloads the file to read its size, then
     * loads it into the view at a width no wider than the screen minus a 30dp margin.
     */
    private fun loadImage(data: OTAIotDevicesInfoData) {
        val imageView = mUpgradeLayout.findViewById<ImageView>(R.id.ota_operating_image)
        val margin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 30.0f,
            resources.displayMetrics
        ).toInt()
        val activity: Activity = this
        Glide.with(this).download(data.guideUrl)
            .addListener(object : RequestListener<File> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<File>?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning true marks the failure as handled by this listener, so the image
                    // view is left unchanged.
                    return true
                }

                override fun onResourceReady(
                    resource: File?,
                    model: Any?,
                    target: Target<File>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    if (resource != null && resource.exists()) {
                        val options = BitmapFactory.Options()
                        // Only the dimensions are read and no bitmap is allocated. If decoding
                        // fails, outWidth is -1, so the scaling branch below is skipped.
                        options.inJustDecodeBounds = true
                        BitmapFactory.decodeFile(resource.path, options)
                        val maxWidth = activity.resources.displayMetrics.widthPixels - margin
                        // Int.MIN_VALUE is Glide's Target.SIZE_ORIGINAL, so an image that already
                        // fits is loaded at its own size. For example, at density 3 the margin is
                        // 90px; a 1080px screen then gives maxWidth 990, and a 2000x1000 image
                        // becomes 990x495.
                        var width = Int.MIN_VALUE
                        var height = Int.MIN_VALUE
                        // Scale down to the available width, keeping the aspect ratio
                        if (options.outWidth > maxWidth) {
                            width = maxWidth
                            height = options.outHeight * maxWidth / options.outWidth
                        }
                        // Posting defers the second load to the view's queue. The finishing and
                        // destroyed check is needed because Glide.with rejects a destroyed
                        // activity.
                        imageView.post {
                            if (!activity.isFinishing && !activity.isDestroyed) {
                                Glide.with(activity).load(data.guideUrl).override(width, height).into(imageView)
                            }
                        }
                    }
                    return true
                }
            }).submit()
    }

    /**
     * Any open exit dialog is cancelled first, since the upgrade is already over and confirming
     * would abort nothing.
     */
    private fun setResultState(state: OTAPageState) {
        if (confirmDialog.isShowing) {
            confirmDialog.cancel()
        }
        mUpgradeLayout.visibility = View.GONE
        mResultLayout.visibility = View.VISIBLE
        // Code 0 is success and shows the state's message as the title. Any other code shows a
        // failure title with the message in the subtitle.
        if (state.code == 0) {
            mResultLayout.findViewById<ImageView>(R.id.ota_result_imag)
                .setImageResource(R.mipmap.blemeshota_add_mesh_success)
            mResultLayout.findViewById<TextView>(R.id.ota_result_title).text = state.message
            mResultLayout.findViewById<TextView>(R.id.ota_result_subtitle).text =
                mViewModel.data.value?.firmwareDescription
            mResultLayout.findViewById<TextView>(R.id.ota_result_retry_tip).visibility =
                View.GONE
        } else {
            mResultLayout.findViewById<ImageView>(R.id.ota_result_imag)
                .setImageResource(R.mipmap.blemeshota_add_mesh_fail)
            mResultLayout.findViewById<TextView>(R.id.ota_result_title)
                .setText(R.string.blemeshota_upgrade_fail)
            mResultLayout.findViewById<TextView>(R.id.ota_result_subtitle).text =
                getString(R.string.blemeshota_error_message_x, state.message)
            mResultLayout.findViewById<TextView>(R.id.ota_result_retry_tip).visibility =
                if (state.code == Int.MAX_VALUE) View.GONE else View.VISIBLE
        }
    }

    /**
     * 设置界面为升级中状态
     */
    private fun setUpdateProgressState() {
        mUpgradeLayout.visibility = View.VISIBLE
        mOperatingDescriptionLayout.visibility = View.GONE
        mUpgradeProgressLayout.visibility = View.VISIBLE
        mResultLayout.visibility = View.GONE
        mVersionsLayout.visibility = View.GONE
        mInstructions.visibility = View.VISIBLE
        mInstructionsNew.visibility = View.GONE
        val progress: ProgressBar =
            mUpgradeProgressLayout.findViewById(R.id.ota_upgrade_progress)
        val progressInfo: TextView =
            mUpgradeProgressLayout.findViewById(R.id.ota_upgrade_progress_info)
        // This method runs every time UPGRADE is emitted, so the guard stops a second progress
        // observer from being added. Values of 100 or more show the completed text instead of the
        // percentage.
        if (!mViewModel.progress.hasObservers()) {
            mViewModel.progress.observe(this) {
                progress.progress = it
                progressInfo.text = if (it >= 100) getString(R.string.blemeshota_be_updating_100)
                else getString(R.string.blemeshota_be_updating_x, it)
            }
        }
    }

    /**
     * 设置界面为用户操作状态
     */
    private fun setUserOperatingState() {
        mUpgradeLayout.visibility = View.VISIBLE
        mOperatingDescriptionLayout.visibility = View.VISIBLE
        mUpgradeProgressLayout.visibility = View.GONE
        mResultLayout.visibility = View.GONE
        mInstructions.visibility = View.GONE
        mInstructionsNew.visibility = View.VISIBLE
        mVersionsLayout.visibility = View.VISIBLE
    }

    /**
     * 显示退出提示弹窗
     */
    private fun showDialog() {
        // The isShowing check keeps repeated back presses from stacking the same dialog.
        if (!confirmDialog.isShowing) {
            confirmDialog.show()
        }
    }

    /**
     * Gives OtaCallback users this activity as their context.
     */
    override fun getActivity(): Activity {
        return this
    }

    /**
     * The toolbar back view also calls this, so both ways out share one rule. The dialog appears
     * during the UPGRADE page or while the button shows CONNECTING or LOAD_FIRMWARE, and otherwise
     * the screen closes at once.
     */
    override fun onBackPressed() {
        val value = mViewModel.btnState.value
        if (mViewModel.pageState.value == OTAPageState.UPGRADE || value == OTAPageBtnState.CONNECTING || value == OTAPageBtnState.LOAD_FIRMWARE) {
            showDialog()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarHelper.setStatusBarLightMode(this)
        setContentView(R.layout.blemeshota_activity_dfu)

        // guideUrl, guideContent and currentVersion may be null. The three int extras default to 0
        // when absent.
        val initVersion = intent.getStringExtra("initVersion")
        val deviceId = intent.getStringExtra("deviceId")
        val random = intent.getStringExtra("random")
        val authValue = intent.getStringExtra("authValue")
        val mac = intent.getStringExtra("mac")
        val guideUrl = intent.getStringExtra("guideUrl")
        val guideContent = intent.getStringExtra("guideContent")
        var firmwareDescription = intent.getStringExtra("firmwareDescription")
        val firmwareVersion = intent.getStringExtra("firmwareVersion")
        val currentVersion = intent.getStringExtra("currentVersion")
        val xbuPid = intent.getStringExtra("xbuPid")
        val xbuSecret = intent.getStringExtra("xbuSecret")
        val isNeedDoubleCheck = intent.getIntExtra("isNeedDoubleCheck", 0)
        val overwriteDelay = intent.getIntExtra("overwriteDelay", 0)
        val productId = intent.getStringExtra("productId")
        val isNoNeedScanAfterReload = intent.getIntExtra("isNoNeedScanAfterReload", 0)
        // Any other missing string extra, or a null from OTAHelper.convertMac, throws at its !!
        // inside this try. The activity then finishes instead of showing a half-built screen. Any
        // exception thrown from init is also caught here.
        try {
            if (firmwareDescription == null) {
                firmwareDescription = getString(R.string.blemeshota_default_firmware_description)
            }
            init(
                OTAIotDevicesInfoData(
                    initVersion!!, deviceId!!, random!!,
                    authValue!!, OTAHelper.convertMac(mac)!!.uppercase(Locale.getDefault()), guideUrl, guideContent,
                    firmwareDescription!!, firmwareVersion!!, currentVersion, xbuPid!!, xbuSecret!!,
                    isNeedDoubleCheck, overwriteDelay, isNoNeedScanAfterReload, productId!!
                )
            )
        } catch (e: Exception) {
            finish()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun requestPermission(permissions: Array<String>?) {
        // Runtime permission requests exist only from API 23 (M). Below that nothing is requested,
        // and a null array is ignored too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissions?.let {
                requestPermissions(
                    it, REQUEST_CODE_PERMISSION
                )
            }
        }
    }

    companion object {
        private const val REQUEST_CODE_PERMISSION_STORAGE = 100
        private const val REQUEST_CODE_PERMISSION = 101
    }
}
