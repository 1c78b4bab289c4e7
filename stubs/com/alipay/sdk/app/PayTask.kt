// Stand-in for Alipay's PayTask: Alipay's SDK is not served by any registry, and payment is a
// billing service. It never pays: a link carrying an order (a query) is taken and answered at
// once as not paid; any other link is not taken.
package com.alipay.sdk.app

import android.app.Activity
import android.net.Uri

import sdkcore.alipay.h5.model.PayInterceptResult

class PayTask(private val activity: Activity) {
    fun payInterceptorWithUrl(url: String, showLoading: Boolean, callback: (PayInterceptResult) -> Unit): Boolean {
        if (Uri.parse(url).query.isNullOrEmpty()) return false
        callback(PayInterceptResult(PayInterceptResult.NOT_PAID))
        return true
    }
}
