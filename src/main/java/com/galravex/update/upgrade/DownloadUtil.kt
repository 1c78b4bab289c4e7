/*
 * Tracks one DownloadManager download for the update flow and reports it to a single listener. A
 * caller must set downloadManager, downloadId and isDownloading before posting progressRunnable,
 * which polls the download's row every 500 ms on the main looper. The completion receiver, once
 * registered, stops that polling and reports success or failure. installApk then hands the
 * downloaded file to the package installer.
 */
package com.galravex.update.upgrade

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.os.Handler
import android.os.Looper

import com.galravex.update.upgrade.listener.DownloadListener

object DownloadUtil {
    var listener: DownloadListener? = null
    lateinit var downloadManager: DownloadManager
    var downloadId = -1L
    var isDownloading = false
    val handler = Handler(Looper.getMainLooper())

    // 轮询下载进度
    val progressRunnable: Runnable = object : Runnable {
        override fun run() {
            // This returns without reposting, so clearing isDownloading ends the polling.
            if (!isDownloading) return
            queryDownload { cursor ->
                if (cursor.getInt(cursor.index(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED) {
                    isDownloading = false
                    listener?.onError("reason:${cursor.getInt(cursor.index(DownloadManager.COLUMN_REASON))}")
                    // queryDownload is inline, so this return leaves run itself and skips the
                    // repost below: polling stops after a failure.
                    return
                }
                val total = cursor.getLong(cursor.index(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                if (total > 0) {
                    // For example, 90 of 200 bytes gives 90*100/200 = 45. An unknown size (not
                    // above 0) reports nothing.
                    listener?.onProgress((cursor.getLong(cursor.index(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)) * 100 / total).toInt())
                }
            }
            handler.postDelayed(this, 500)
        }
    }

    // 下载完成广播
    val downloadCompleteReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Completions of other downloads are ignored.
            if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) return
            isDownloading = false
            handler.removeCallbacks(progressRunnable)
            // status is null when the row is gone, and that case is reported as an error.
            val status = queryDownload { it.getInt(it.index(DownloadManager.COLUMN_STATUS)) }
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                listener?.onComplete()
            } else {
                listener?.onError("status:$status")
            }
        }
    }

    fun installApk(context: Context) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(downloadManager.getUriForDownloadedFile(downloadId), "application/vnd.android.package-archive")
        // NEW_TASK lets a non-activity context start the installer, and the grant lets the
        // installer read the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(intent)
    }

    private inline fun <T> queryDownload(read: (Cursor) -> T): T? {
        return downloadManager.query(DownloadManager.Query().setFilterById(downloadId))?.use {
            // use closes the cursor. No matching row gives null.
            if (it.moveToFirst()) read(it) else null
        }
    }

    private fun Cursor.index(column: String) = getColumnIndexOrThrow(column)
}
