/*
 * i and e forward to Logcat, while writeLog appends timestamped lines to gm_log.txt in app storage
 * once init has set the file.
 */
package com.galravex.lib.util.log

import android.content.Context
import android.util.Log

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object GMLogUtils {
    var logFile: File? = null
        private set

    fun init(context: Context) {
        logFile = File(context.filesDir, "gm_log.txt")
    }

    fun i(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun e(tag: String, message: String) {
        Log.e(tag, message)
    }

    fun writeLog(message: String) {
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        // Before init, logFile is null and the line is dropped. Each call opens the file again to
        // append one line.
        logFile?.appendText("$time $message\n")
    }
}
