/*
 * Robolectric tests of the payment web page activity. They check how it loads the page with a
 * Referer origin and how it routes each link the page opens: to the stub Alipay interceptor, to
 * the WeChat or Alipay apps, or back into the page. Links pass through the WebView's own client,
 * and app launches are read from the application's started-activity queue.
 */
package com.galravex.pay.wechat

import android.content.Intent
import android.content.pm.PackageInfo

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WechatPayWebActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val page = "https://pay.example.com/h5?order=42"
    private lateinit var activity: WechatPayWebActivity

    private fun start(referer: String? = null) {
        val intent = Intent(app, WechatPayWebActivity::class.java).putExtra("URL", page).putExtra("referer", referer)
        // setup takes the activity through create, start and resume, so the page is already loaded
        // before any assertion.
        activity = Robolectric.buildActivity(WechatPayWebActivity::class.java, intent).setup().get()
    }

    private fun web() = shadowOf(activity.webView)

    // 页面打开链接：经由页面自己的 WebViewClient
    private fun open(url: String) {
        // Each call starts a fresh activity, so several links in one test share no state.
        start()
        assertTrue(web().webViewClient.shouldOverrideUrlLoading(activity.webView, url))
    }

    private fun assertOpenedAndClosed(url: String) {
        // nextStartedActivity removes the intent it returns, so each check sees only the newest
        // launch.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(url, started.dataString)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun loadsThePageWithTheRefererOrigin() {
        start("https://shop.example.com/cart/checkout?id=9")
        assertEquals(page, web().lastLoadedUrl)
        // Only the referer's scheme and host are sent; its path and query are dropped.
        assertEquals("https://shop.example.com", web().lastAdditionalHttpHeaders["Referer"])
        assertNotNull(activity.webView.parent)

        start()
        assertEquals(page, web().lastLoadedUrl)
        assertTrue(web().lastAdditionalHttpHeaders.isNullOrEmpty())
    }

    @Test
    fun refererThatIsNotAUrlClosesWithToast() {
        start("not a url")
        assertTrue(activity.isFinishing)
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast())
        assertNull(web().lastLoadedUrl)
    }

    @Test
    fun routesAlipayPages() {
        // The stub PayTask takes this link because it has a query and answers not paid. The page
        // then closes without loading the link.
        open("https://mclient.alipay.com/cashier/mobilepay.htm?trade_no=1")
        assertTrue(activity.isFinishing)
        assertEquals(page, web().lastLoadedUrl)

        // This link has no query, so the stub declines it and it loads in the page.
        open("http://mclient.alipay.com/home")
        assertFalse(activity.isFinishing)
        assertEquals("http://mclient.alipay.com/home", web().lastLoadedUrl)
    }

    @Test
    fun routesWechatLinksToWechat() {
        open("weixin://wap/pay?prepayid=wx1")
        assertOpenedAndClosed("weixin://wap/pay?prepayid=wx1")

        open("weixin://dl/business/?t=abc")
        assertOpenedAndClosed("weixin://dl/business/?t=abc")
    }

    @Test
    fun routesAlipaysOnlyWhenAlipayIsInstalled() {
        open("alipays://platformapi/startapp?appId=1")
        // Without the Alipay package installed, nothing is launched and the page stays open.
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(activity.isFinishing)

        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.eg.android.AlipayGphone" })
        open("alipays://platformapi/startapp?appId=1")
        assertOpenedAndClosed("alipays://platformapi/startapp?appId=1")
    }

    @Test
    fun loadsAnyOtherLinkInThePage() {
        open("https://pay.example.com/result")
        assertEquals("https://pay.example.com/result", web().lastLoadedUrl)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun backGoesBackInHistoryOrCloses() {
        start()
        web().setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, web().goBackInvocations)
        assertFalse(activity.isFinishing)

        web().setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
