package com.galravex.pay.wechat

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.webkit.WebSettings
import android.webkit.WebView

import com.alipay.sdk.app.PayTask
import com.galravex.lib.base.view.BaseActivity
import com.galravex.lib.util.GMToastUtils
import com.galravex.lib.util.ProxyUtils

import java.net.URL
import java.util.HashMap

import sdkcore.web.view.client.PayWebViewClient
import sdkcore.alipay.h5.model.PayInterceptResult

class WechatPayWebActivity : BaseActivity() {
    lateinit var webView: WebView

    /**
     * Back moves through the page history first; the activity itself closes only when there is no
     * history left.
     */
    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = GMPayWebView(this)
        val wSet = webView.settings
        wSet.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        wSet.allowFileAccess = true
        wSet.domStorageEnabled = true
        wSet.loadsImagesAutomatically = true
        wSet.javaScriptEnabled = true
        webView.webViewClient = PayWebViewClient(this)
        val url = intent.getStringExtra("URL")
        val refererUrl = intent.getStringExtra("referer")
        if (!TextUtils.isEmpty(refererUrl)) {
            var referer: String? = null
            try {
                // Path and query are dropped and only scheme and host are kept; a malformed value
                // throws here and is handled by the catch below.
                URL(refererUrl).let {
                    referer = "${it.protocol}://${it.host}"
                }
            } catch (e: Exception) {
                finish()
                GMToastUtils.show(getString(ProxyUtils.getString(this, "xqhy_pay_fail")))
                e.printStackTrace()
            }
            // If parsing threw, referer is still null, so nothing is loaded in this branch.
            if (!TextUtils.isEmpty(referer)) {
                val additionalHttpHeaders = HashMap<String, String?>()
                additionalHttpHeaders["Referer"] = referer
                webView.loadUrl(url, additionalHttpHeaders)
                setContentView(webView)
            }
        } else {
            webView.loadUrl(url)
            setContentView(webView)
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    fun handleUrl(view: WebView, url: String) {
        if (url.startsWith("http://mclient.alipay.com") || url.startsWith("https://mclient.alipay.com")) {
            val alipay = PayTask(this)
            // A false return falls back to loading the URL in the WebView; otherwise the outcome
            // is delivered to onPayResult.
            val result = alipay.payInterceptorWithUrl(url, true) { onPayResult(it) }
            if (!result) {
                view.loadUrl(url)
            }
        } else if (url.startsWith("weixin://wap/pay?") || url.startsWith("weixin://dl/business/?")) {
            // 打开微信支付
            Log.d("WechatPayWebActivity", "urlLoading,2")
            // The scheme URL is handed to whichever installed app handles ACTION_VIEW for it, and
            // this activity finishes right after.
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.parse(url)
            startActivity(intent)
            finish()
        } else if (url.startsWith("alipays:")) {
            var installed = true
            try {
                // getPackageInfo throws NameNotFoundException when the package is absent, and that
                // exception is how installation is detected.
                packageManager.getPackageInfo("com.eg.android.AlipayGphone", 0)
            } catch (e: PackageManager.NameNotFoundException) {
                installed = false
            }

            if (installed) {
                val intent = Intent()
                intent.action = Intent.ACTION_VIEW
                intent.data = Uri.parse(url)
                startActivity(intent)
                finish()
            }
        } else {
            Log.d("WechatPayWebActivity", "urlLoading,4")
            view.loadUrl(url)
        }
    }

    /**
     * Every intercept result, success or not, closes the activity; the result is not inspected.
     */
    private fun onPayResult(result: PayInterceptResult) {
        finish()
    }

    companion object {
        const val STATUS_NONE = 0
    }
}
