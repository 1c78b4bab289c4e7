/*
 * WebView client that leaves every link decision to WechatPayWebActivity.
 */
package sdkcore.web.view.client

import android.webkit.WebView
import android.webkit.WebViewClient

import com.galravex.pay.wechat.WechatPayWebActivity

class PayWebViewClient(private val activity: WechatPayWebActivity) : WebViewClient() {
    // 页面打开的每个链接都交给 handleUrl 处理
    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        activity.handleUrl(view, url)
        // Returning true stops the WebView from loading the link itself, so only handleUrl decides
        // what happens.
        return true
    }
}
