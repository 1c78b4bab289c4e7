/*
 * Base activity that, whenever it is created, points the shared toast and log helpers at the
 * application context.
 */
package com.galravex.lib.base.view

import android.app.Activity
import android.os.Bundle

import com.galravex.lib.util.GMToastUtils
import com.galravex.lib.util.log.GMLogUtils

open class BaseActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        GMToastUtils.init(applicationContext)
        GMLogUtils.init(applicationContext)
    }
}
