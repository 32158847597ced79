/*
 * Requests a credit payment URL for an order from the order service, then shows that page in a
 * WebView whose title, progress bar and link handling are managed here. onCreate reads the order
 * code, caption and price from the intent and sets up the WebView. Only when the order code and a
 * positive price are present does it post the request. OrderCreditCallback then either reveals the
 * web layout and loads the returned URL, or shows an error state from which onRetry sends the same
 * request again. Pages can close the screen through the JavaScript object registered as "client".
 */
package com.lorrelix.homeinn.alicredit

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.OrderAPIService
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.dialog.HomeInnAlertDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.util.AppPreferences

import kotlinx.android.synthetic.main.activity_ali_web.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AliCreditWebActivity :BaseActivity(){
    private lateinit var webView:WebView
    private var pageTitle:String?=null
    private var currentTitle:String?=null
    private lateinit var progressBar:ProgressBar
    private var pageFinished:Boolean = false

    private val orderCallback:OrderCreditCallback = OrderCreditCallback()
    private lateinit var orderApi:OrderAPIService
    private var orderCode:String?=null
    /**
     * Order amount from the intent extra, defaulting to 0 when absent; a value of zero or less
     * means no request is sent.
     */
    private var price:Int = 0
    private lateinit var toast: ToastDialog

    @SuppressLint("JavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ali_web)
        back_btn.setOnClickListener{onBackPressed()}
        more_btn.visibility = View.INVISIBLE
        more_btn.isEnabled = false

        toast = ToastDialog(this)
        orderApi = ServiceFactory.getOrderService()
        orderCode = intent.getStringExtra("order_code")
        pageTitle = intent.getStringExtra("web_title")
        price = intent.getIntExtra("price",0)
        progressBar = findViewById(R.id.progress_show) as ProgressBar

        webView = findViewById(com.bthhotels.rulv.R.id.web_view) as WebView
        val settings = webView.settings
        settings.pluginState = WebSettings.PluginState.ON
        settings.javaScriptEnabled = true
        settings.supportMultipleWindows()
        settings.javaScriptCanOpenWindowsAutomatically = true

        settings.setDatabaseEnabled(true)
        val cacheDirPath = applicationContext.getDir("database", Context.MODE_PRIVATE).path
        settings.setGeolocationEnabled(true)
        settings.setGeolocationDatabasePath(cacheDirPath)
        settings.domStorageEnabled = true
        settings.savePassword = false
        // Appends the app marker to the existing agent after a semicolon, or uses the marker alone
        // when the default agent is null or empty.
        settings.userAgentString = settings.userAgentString.let {
            if(it==null || it == ""){
                "Homeinns-App-Android-version-7.0.0"
            }else "$it;Homeinns-App-Android-version-7.0.0"
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }
        if (pageTitle != null) {
            pageTitle?.let {
                val text = txt_title
                text?.text = it
            }
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
        webView.requestFocusFromTouch()
        webView.requestFocus()
        // Exposes JsInterface to page scripts as window.client, so a page can call
        // client.closeWebView(...) to finish this screen.
        webView.addJavascriptInterface(JsInterface(), "client")
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                progressBar.visibility = View.GONE

                // If the loaded URL contains the reported title, as when the title is just the URL
                // itself, the caption from the intent is kept; otherwise the page's own title is
                // shown. With no URL or title, the caption is used too.
                if (webView.url != null && webView.title != null) {
                    if (webView.url.contains(webView.title)) {
                        currentTitle = pageTitle
                        txt_title.text = pageTitle
                    } else {
                        currentTitle = webView.title
                        txt_title.text = webView.title
                    }
                } else {
                    currentTitle = pageTitle
                    txt_title.text = pageTitle
                }
                this@AliCreditWebActivity.pageFinished = true
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                progressBar.visibility = View.VISIBLE
            }

            // Dial links and external app schemes are handed to the system instead of the web view
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return when {
                    url.startsWith("tel://") -> {
                        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(url)))
                        true
                    }
                    url.startsWith("intent://") ||url.startsWith("alipays://") -> {
                        try {
                            // The URI is parsed and limited to browsable activities, and its
                            // component and selector are cleared so the page cannot name an
                            // explicit target. The activity finishes after the hand-off. If
                            // parsing or launching throws, returning false lets the WebView load
                            // the URL itself.
                            val intent = Intent.parseUri(url, 0)
                            intent.addCategory(Intent.CATEGORY_BROWSABLE)
                            intent.component = null
                            intent.selector = null
                            startActivity(intent)
                            finish()
                        } catch (e: Exception) {
                            return false
                        }
                        true
                    }
                    else -> false
                }
            }

        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
                // Grants location to every origin without asking; the final false means the grant
                // is not remembered.
                callback.invoke(origin, true, false)
                super.onGeolocationPermissionsShowPrompt(origin, callback)
            }

            // Replaces the default alert with the app dialog. Returning true tells the WebView the
            // alert is handled, and the script waits until the yes button confirms the JsResult.
            override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
                val tempDialog = HomeInnAlertDialog(this@AliCreditWebActivity)
                tempDialog.setContent(message)
                tempDialog.setFirstButton(R.string.label_yes, JsResultClickListener(result)).show()
                return true
            }

            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                progressBar.progress = newProgress
            }

        }
        // With no order code, or with a price of zero or less, a failure toast is shown and the
        // activity finishes through the toast's callback.
        orderCode?.let {
            price.let {price->
                if(price>0){
                    showState(STATE_LOADING)
                    // The web layout stays hidden until the callback receives result_code 0, so
                    // the loading state is what the user sees meanwhile.
                    web_view_layout.visibility = View.GONE
                    // The request carries an app-scheme return address, the order code, the price,
                    // the stored auth token and the platform name.
                    orderApi.postAliCredit("homeinns://alicredit",it,price,AppPreferences.getAuthToken(),"android").enqueue(orderCallback)
                }else{
                    toast.showMessageRes(R.string.warning_ali_credit_failed,unit = {finish()})
                }
            }
        }?:toast.showMessageRes(R.string.warning_ali_credit_failed,unit = {finish()})
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    /**
     * Back leaves the screen directly; WebView history is never walked back.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The toast is dismissed here too, so its window does not outlive the activity.
        webView.destroy()
        toast.dismiss()
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    /**
     * Sends the same request as onCreate, but does nothing when the order code or price is
     * unusable.
     */
    override fun onRetry() {
        orderCode?.let {
            price.let {price->
                if(price>0){
                    showState(STATE_LOADING)
                    web_view_layout.visibility = View.GONE
                    orderApi.postAliCredit("homeinns://alicredit",it,price,AppPreferences.getAuthToken(),"android").enqueue(orderCallback)
                }
            }
        }
    }


    /**
     * WebView calls closeWebView on a background thread, not the UI thread. The err argument is
     * ignored, so any call closes the activity.
     */
    inner class JsInterface {
        @JavascriptInterface
        fun closeWebView(err:String) {
            finish()
        }
    }

    /**
     * If HTTP succeeds with result_code 0, result is the URL to load. Any other code shows result
     * as the message of a custom empty state. HTTP errors and network failures show the
     * no-response state.
     */
    private inner class OrderCreditCallback : Callback<ApiResponse<Any>>{
        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            // The loading state is cleared first, so each branch below starts from the content
            // state.
            showState(STATE_CONTENT)
            when {
                response?.isSuccessful == true -> {
                    when(response.body()?.result_code){
                        0-> {
                            web_view_layout.visibility = View.VISIBLE
                            webView.loadUrl(response.body()?.result)
                        }
                        else->{
                            showState(STATE_EMPTY_CUSTOM,R.drawable.no_data_icon,response.body()?.result,0)
                        }
                    }
                }
                else->showState(STATE_NO_RESPONSE)
            }
        }

        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
            showState(STATE_NO_RESPONSE)
        }

    }

}
