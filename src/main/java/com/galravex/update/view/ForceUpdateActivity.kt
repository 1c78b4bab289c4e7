/*
 * Shows an upgrade prompt built from the UpgradeResponse in the "update_data" extra, then
 * downloads and installs the new APK. onCreate binds the views and fills in the content and
 * version. The cancel button appears only when status is 1, and back is ignored, so for any other
 * status the prompt cannot be dismissed. Tapping confirm sets a DownloadListener on the shared
 * DownloadUtil object, enqueues a DownloadManager request and posts the progress runnable; the
 * listener's callbacks drive the progress views and, on completion, turn confirm into an install
 * button. Installation waits on the unknown-sources permission, which is requested through
 * settings and checked again in onActivityResult.
 */
package com.galravex.update.view

import android.app.DownloadManager
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.Group

import com.galravex.lib.base.view.BaseActivity
import com.galravex.lib.util.ProxyUtils
import com.galravex.lib.util.log.GMLogUtils
import com.galravex.update.R
import com.galravex.update.bean.UpgradeResponse
import com.galravex.update.upgrade.DownloadUtil
import com.galravex.update.upgrade.listener.DownloadListener

class ForceUpdateActivity : BaseActivity() {
    var progressBar: ProgressBar? = null
    var progressText: TextView? = null
    var versionText: TextView? = null
    var contentText: TextView? = null
    var progressGroup: Group? = null
    var confirmButton: TextView? = null
    var cancelButton: TextView? = null

    var upgradeResponse: UpgradeResponse? = null
    /**
     * Set only by onComplete; together with the confirm label, it decides whether a tap installs
     * the file or starts a download.
     */
    var downloadFinished = false

    companion object {
        /**
         * Both settings intents use this code, so onActivityResult checks the permission again
         * whichever page was opened.
         */
        private const val REQUEST_CODE_UNKNOWN_APP = 1001
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ProxyUtils.getLayout(this, "activity_force_update"))

        contentText = findViewById(ProxyUtils.getControl(this, "upgrade_tv_content"))
        versionText = findViewById(ProxyUtils.getControl(this, "upgrade_tv_version"))
        confirmButton = findViewById(ProxyUtils.getControl(this, "upgrade_tv_now"))
        cancelButton = findViewById(ProxyUtils.getControl(this, "upgrade_tv_cancel"))

        progressGroup = findViewById(ProxyUtils.getControl(this, "gp_progress"))
        progressText = findViewById(ProxyUtils.getControl(this, "tv_progress"))
        progressBar = findViewById(ProxyUtils.getControl(this, "upgrade_progress"))

        // The non-null cast throws if the extra is missing or of another type, so callers must
        // always supply it.
        upgradeResponse = intent.getSerializableExtra("update_data") as UpgradeResponse
        upgradeResponse?.let { response ->
            // 设置更新内容
            response.updateContent?.let { content ->
                contentText?.text = content
                // 设置内容可滚动
                contentText?.movementMethod = ScrollingMovementMethod.getInstance()
            }
            
            // 设置版本信息
            response.version?.let { version ->
                versionText?.text = getString(ProxyUtils.getString(this, "xqhy_sdk_versionName"), version)
            }
            
            // 根据状态设置取消按钮显示
            cancelButton?.visibility = if (response.status == 1) View.VISIBLE else View.GONE
            // Initial state: confirm is shown and the progress group stays hidden until a download
            // starts.
            confirmButton?.visibility = View.VISIBLE
            progressGroup?.visibility = View.GONE
            
            GMLogUtils.i("GMUpdate", "forceUpdate page status:${response.status} show")
            GMLogUtils.writeLog("GMUpdate,forceUpdate page status:${response.status} show")
        }

        setupClickListeners()
    }

    fun setupClickListeners() {
        // 点击"立即更新"按钮
        confirmButton?.setOnClickListener {
            // Without a downloadUrl, a tap does nothing.
            upgradeResponse?.downloadUrl?.let { downloadUrl ->
                // 如果下载完成，则尝试安装APK
                if (downloadFinished && confirmButton?.text.toString() == getString(R.string.xqhy_install_now)) {
                    // 检查安装权限
                    if (canInstallPackages()) {
                        DownloadUtil.installApk(this)
                    } else {
                        // 请求安装权限
                        requestInstallPermission()
                    }
                    // Returning here keeps a finished download from being enqueued a second time.
                    return@setOnClickListener
                }

                // 隐藏确认按钮，显示进度条组
                confirmButton?.visibility = View.INVISIBLE
                // Cancel is hidden for the whole download, so even an optional update cannot be
                // dismissed until it completes or fails.
                cancelButton?.visibility = View.GONE
                progressGroup?.visibility = View.VISIBLE

                // 设置下载监听
                DownloadUtil.listener = object : DownloadListener {
                    override fun onProgress(progress: Int) {
                        progressBar?.progress = progress
                        // The value is formatted with a percent sign, so 42 becomes "42%", inside
                        // the string resolved by ProxyUtils.
                        progressText?.text = getString(ProxyUtils.getString(this@ForceUpdateActivity, "xqhy_upgrade_progress"), "$progress%")
                    }

                    override fun onComplete() {
                        GMLogUtils.i("GMUpdate", "download sdk:${upgradeResponse?.version} onComplete")
                        GMLogUtils.writeLog("GMUpdate,download sdk:${upgradeResponse?.version} onComplete")
                        // The bar is set to 100 so the final label reads 100% whatever value was
                        // last reported.
                        progressBar?.progress = 100
                        progressText?.text = getString(ProxyUtils.getString(this@ForceUpdateActivity, "xqhy_upgrade_progress"), "${progressBar?.progress}%")
                        downloadFinished = true
                        
                        // 下载完成后隐藏进度条组，显示确认按钮
                        progressGroup?.visibility = View.GONE
                        confirmButton?.visibility = View.VISIBLE
                        // The confirm handler compares against this label to recognise install
                        // mode on the next tap.
                        confirmButton?.text = getString(ProxyUtils.getString(this@ForceUpdateActivity, "xqhy_install_now"))
                        
                        // 检查安装权限并尝试安装
                        if (canInstallPackages()) {
                            DownloadUtil.installApk(this@ForceUpdateActivity)
                        } else {
                            requestInstallPermission()
                        }
                    }

                    override fun onStart() {
                        GMLogUtils.i("GMUpdate", "download sdk:${upgradeResponse?.version} onStart")
                        GMLogUtils.writeLog("GMUpdate,download sdk:${upgradeResponse?.version} onStart")
                        progressText?.text = getString(ProxyUtils.getString(this@ForceUpdateActivity, "xqhy_upgrade_progress"), "0%")
                    }

                    // On failure the prompt returns to its opening layout with confirm still on
                    // its download label, so another tap enqueues a fresh download.
                    override fun onError(msg: String) {
                        GMLogUtils.e("GMUpdate", "download sdk:${upgradeResponse?.version} error:$msg")
                        GMLogUtils.writeLog("GMUpdate,download sdk:${upgradeResponse?.version} error:$msg")
                        progressGroup?.visibility = View.GONE
                        confirmButton?.visibility = View.VISIBLE
                        // The same status rule as in onCreate applies: cancel comes back only when
                        // status is 1.
                        cancelButton?.visibility = if (upgradeResponse?.status == 1) View.VISIBLE else View.GONE
                    }
                }

                // 开始下载
                DownloadUtil.downloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                // The completion receiver is registered before enqueueing, so it is already
                // listening when the download finishes.
                registerReceiver(DownloadUtil.downloadCompleteReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
                // The file is saved under a fixed name in the app-specific external downloads
                // directory and may download over metered and roaming networks.
                val request = DownloadManager.Request(Uri.parse(downloadUrl))
                    .setTitle("\u5e94\u7528\u66f4\u65b0")
                    .setDescription("\u6b63\u5728\u4e0b\u8f7d\u65b0\u7248\u672c...")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                    .setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, "app_download.apk")
                    .setAllowedOverMetered(true)
                    .setAllowedOverRoaming(true)
                // The manager, id and isDownloading flag are all written to DownloadUtil before
                // progressRunnable is posted, so that shared state is complete when the runnable
                // is queued.
                DownloadUtil.downloadId = DownloadUtil.downloadManager.enqueue(request)
                DownloadUtil.isDownloading = true
                DownloadUtil.handler.post(DownloadUtil.progressRunnable)
                // onStart is called directly so the label shows 0% right away.
                DownloadUtil.listener?.onStart()
            }
        }

        // 点击"取消"按钮
        cancelButton?.setOnClickListener {
            // 直接关闭Activity
            finish()
        }
    }



    /**
     * On API 26 to 29 the per-app unknown-sources settings page is opened, with the app details
     * page as a fallback if that intent cannot be started. On all other versions installApk is
     * called straight away.
     */
    fun requestInstallPermission() {
        GMLogUtils.i("GMUpdate", "open install permission setting")
        GMLogUtils.writeLog("GMUpdate,open install permission setting")
        
        // 对于Android O到Android Q (26-29)，直接跳转到安装权限设置页面
        if (Build.VERSION.SDK_INT in Build.VERSION_CODES.O..Build.VERSION_CODES.Q) {
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
            intent.data = Uri.parse("package:$packageName")
            try {
                startActivityForResult(intent, REQUEST_CODE_UNKNOWN_APP)
            } catch (e: Exception) {
                GMLogUtils.e("GMUpdate", "open install permission setting error:$e")
                GMLogUtils.writeLog("GMUpdate,open install permission setting error:$e")
                // 备选方案：尝试打开应用详情页面
                val settingsIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                settingsIntent.data = Uri.parse("package:$packageName")
                startActivityForResult(settingsIntent, REQUEST_CODE_UNKNOWN_APP)
            }
        } else {
            // 其他版本，尝试直接安装
            DownloadUtil.installApk(this)
        }
    }

    /**
     * Left empty so the back key cannot close the prompt.
     */
    override fun onBackPressed() {
        // 不允许返回
    }

    /**
     * Returning from either settings page installs the file only if canInstallPackages now reports
     * true; otherwise nothing happens until the next confirm tap.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_UNKNOWN_APP) {
            // 检查是否有安装权限
            if (canInstallPackages()) {
                DownloadUtil.installApk(this)
            }
        }
    }
    
    /**
     * Before API 26 there is no per-app install permission, so true is returned; from API 26 on,
     * the package manager decides.
     */
    fun canInstallPackages(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            packageManager.canRequestPackageInstalls()
        } else {
            true
        }
    }
}
