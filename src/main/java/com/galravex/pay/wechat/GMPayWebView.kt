/*
 * A plain WebView subclass that adds no behaviour of its own.
 */
package com.galravex.pay.wechat

import android.content.Context
import android.webkit.WebView

class GMPayWebView(context: Context) : WebView(context)
