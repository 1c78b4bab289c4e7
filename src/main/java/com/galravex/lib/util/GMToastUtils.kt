/*
 * Keeps one application Context set by init and shows short toasts with it; calling show before
 * init throws.
 */
package com.galravex.lib.util

import android.content.Context
import android.widget.Toast

object GMToastUtils {
    private lateinit var context: Context

    fun init(context: Context) {
        this.context = context
    }

    fun show(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
