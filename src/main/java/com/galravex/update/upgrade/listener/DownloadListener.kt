/*
 * Callbacks for a download's start, percent progress, completion and error message.
 */
package com.galravex.update.upgrade.listener

interface DownloadListener {
    fun onStart()

    fun onProgress(progress: Int)

    fun onComplete()

    fun onError(msg: String)
}
