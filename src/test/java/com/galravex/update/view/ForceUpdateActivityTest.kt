/*
 * Robolectric tests of the forced update screen, driven by an UpgradeResponse extra: the offer,
 * download progress, completion, install permission, failure and closing. The shadow
 * DownloadManager records requests. Tests change a request's status, send the completion broadcast
 * and advance the main looper so that polling and the receiver run. Log text is read back from the
 * file GMLogUtils writes.
 */
package com.galravex.update.view

import android.app.DownloadManager
import android.content.Intent
import android.os.Build
import android.os.Looper
import android.provider.Settings
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import com.galravex.lib.util.log.GMLogUtils
import com.galravex.update.R
import com.galravex.update.bean.UpgradeResponse

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ForceUpdateActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
    private lateinit var activity: ForceUpdateActivity

    private fun start(status: Int) {
        // Status 1 is the case with a cancel button, and 0 hides it, as the first test checks.
        val response = UpgradeResponse("2.0", "新功能", "https://example.com/app.apk", status)
        val intent = Intent(app, ForceUpdateActivity::class.java).putExtra("update_data", response)
        activity = Robolectric.buildActivity(ForceUpdateActivity::class.java, intent).setup().get()
    }

    private fun view(id: Int): TextView = activity.findViewById(id)

    private fun visibility(id: Int) = activity.findViewById<View>(id).visibility

    private fun progressText() = view(R.id.tv_progress).text.toString()

    /**
     * The !! throws if GMLogUtils.init never ran before this read.
     */
    private fun log() = GMLogUtils.logFile!!.readText()

    /**
     * Clicks the download button, then returns the shadow of the first enqueued request.
     */
    private fun download() = view(R.id.upgrade_tv_now).performClick().let { shadowOf(downloads.getRequest(0)) }

    private fun finishDownload(status: Int, id: Long = 0) {
        shadowOf(downloads.getRequest(0)).status = status
        // The id must match the request's id, taken here as 0 for the first request, or the
        // receiver ignores the broadcast.
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        // Delivers the broadcast queued on the main looper before any assertion runs.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun assertInstallerStarted() {
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // Expects the URI of download 0's file together with the package-archive type.
        assertEquals(app.getSystemService(DownloadManager::class.java).getUriForDownloadedFile(0), install.data)
    }

    @Test
    fun showsTheOfferWithCancelOnlyForStatusOne() {
        start(1)
        assertEquals("新功能", view(R.id.upgrade_tv_content).text.toString())
        assertTrue(view(R.id.upgrade_tv_content).movementMethod is ScrollingMovementMethod)
        assertEquals("新版本：2.0", view(R.id.upgrade_tv_version).text.toString())
        assertEquals(View.VISIBLE, visibility(R.id.upgrade_tv_cancel))
        assertEquals(View.GONE, visibility(R.id.upgrade_progress))
        assertTrue(log().contains("forceUpdate page status:1 show"))

        start(0)
        assertEquals(View.GONE, visibility(R.id.upgrade_tv_cancel))
    }

    @Test
    fun downloadShowsProgressFromZero() {
        start(1)
        val request = download()
        assertEquals("https://example.com/app.apk", request.uri.toString())
        assertEquals(View.INVISIBLE, visibility(R.id.upgrade_tv_now))
        assertEquals(View.GONE, visibility(R.id.upgrade_tv_cancel))
        assertEquals(View.VISIBLE, visibility(R.id.upgrade_progress))
        assertEquals("下载中 0%", progressText())

        request.totalSize = 200
        request.bytesSoFar = 90
        // One second covers the 500 ms polling interval, and 90 of 200 bytes gives 45%.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("下载中 45%", progressText())
        assertEquals(45, activity.findViewById<ProgressBar>(R.id.upgrade_progress).progress)
    }

    @Test
    fun completeDownloadInstallsAndInstallsAgainOnClick() {
        start(0)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        download()
        // A broadcast for another id (7) is ignored, so progress stays at 0%.
        finishDownload(DownloadManager.STATUS_SUCCESSFUL, id = 7)
        assertEquals("下载中 0%", progressText())

        finishDownload(DownloadManager.STATUS_SUCCESSFUL)
        assertEquals("下载中 100%", progressText())
        assertEquals("立即安装", view(R.id.upgrade_tv_now).text.toString())
        assertInstallerStarted()

        view(R.id.upgrade_tv_now).performClick()
        assertInstallerStarted()
    }

    @Test
    fun asksForInstallPermissionOnAndroid8To10() {
        start(0)
        download()
        // Makes the device report Android 10, where installing from unknown sources needs the
        // settings grant.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.Q)
        try {
            finishDownload(DownloadManager.STATUS_SUCCESSFUL)
        } finally {
            // Sets SDK_INT back to a fixed level even if the broadcast throws, so later tests
            // don't run as Android 10.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
        }
        val ask = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.action)
        assertEquals("package:com.galravex.update", ask.dataString)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Once the grant is given, coming back from settings goes straight on to the installer.
        shadowOf(activity).receiveResult(ask, 0, null)
        assertInstallerStarted()
    }

    @Test
    fun failedDownloadIsReportedAndLogged() {
        start(0)
        // The poll sees STATUS_FAILED first and reports the failure reason before any broadcast
        // arrives.
        download().status = DownloadManager.STATUS_FAILED
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(log().contains("download sdk:2.0 error:reason:"))

        finishDownload(DownloadManager.STATUS_FAILED)
        // STATUS_FAILED is 16, so the receiver's error reads status:16.
        assertTrue(log().contains("download sdk:2.0 error:status:16"))
        assertEquals(View.VISIBLE, visibility(R.id.upgrade_tv_now))
        assertEquals(View.GONE, visibility(R.id.upgrade_progress))
    }

    @Test
    fun cancelClosesAndBackDoesNothing() {
        start(1)
        // Back is ignored on this screen; only cancel closes it.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        view(R.id.upgrade_tv_cancel).performClick()
        assertTrue(activity.isFinishing)
    }
}
