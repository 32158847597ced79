/*
 * Shows a coupon's rule page in a WebView and keeps the base activity's state view in step with
 * the page load. The coupon comes from the "coupon_item" extra, and its type number plus the
 * stored auth token fill the rule URL template. onRetry does the first load at the end of onCreate
 * and is also the base class's retry hook. The WebViewClient callbacks switch between loading,
 * content and no-response states.
 */
package com.lorrelix.homeinn.activity

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.graphics.Bitmap
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.model.Ticket as Coupon
import com.lorrelix.homeinn.util.AppPreferences
import kotlinx.android.synthetic.main.activity_coupon_detail.*

class CouponDetailActivity : BaseActivity() {
    // Set only when the extra is present; onRetry reads its type_number, so it must be set before
    // any load runs.
    private lateinit var coupon: Coupon

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coupon_detail)
        val coupon = intent.getSerializableExtra("coupon_item") as Coupon?
        if (coupon != null) {
            this.coupon = coupon
        } else {
            onBackPressed()
        }
        back_btn.setOnClickListener { onBackPressed() }
        // The field stays nullable, so every later use goes through a safe call or a null check.
        webView = findViewById(R.id.detail_web) as WebView?
        webView?.requestFocusFromTouch()
        webView?.requestFocus()
        // Page callbacks drive the state view: loading when a page starts, content when it
        // finishes without an error, no-response on a load error.
        webView?.webViewClient = object : WebViewClient() {
            // Set by onReceivedError and cleared at each page start, so the onPageFinished that
            // follows an error leaves the no-response state showing.
            private var failed = false

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                if (failed) return
                this@CouponDetailActivity.showState(BaseActivity.STATE_CONTENT)
                (findViewById(R.id.detail_web) as WebView).visibility = View.VISIBLE
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                super.onPageFinished(view, url)
                failed = false
                this@CouponDetailActivity.showState(BaseActivity.STATE_LOADING)
            }

            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                failed = true
                this@CouponDetailActivity.showState(BaseActivity.STATE_NO_RESPONSE)
            }
        }
        // Runs after the client is installed, so the first load's start, finish and error
        // callbacks all reach it.
        onRetry()
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the web view after the base class has run its own teardown.
        webView?.destroy()
    }

    private var webView: WebView? = null

    override fun onRetry() {
        (findViewById(R.id.detail_web) as WebView).visibility = View.INVISIBLE
        showState(BaseActivity.STATE_LOADING)
        if (webView != null) {
            val uri = ServiceFactory.appBaseUrl + ruleUrlFormat
            // Fills %1$s with the token and %2$s with the type number, e.g. token "abc" and type
            // number 7 give ".../api/v3/coupons/rule?auth_token=abc&type_number=7".
            val url = String.format(uri, AppPreferences.getAuthToken(), coupon.type_number)
            webView?.loadUrl(url)
        }
    }

    companion object {

        // Coupon rule page path, filled with the auth token and the coupon's type number
        private var ruleUrlFormat = "api/v3/coupons/rule?auth_token=%1\$s&type_number=%2\$s"
    }

}
