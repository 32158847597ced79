/*
 * Shows a page in a WebView inside a bottom-sheet dialog that has a title, a done button and a
 * retry button. Callers chain title and then url or load. url only stores the address, which
 * onStart loads each time the dialog starts, while load stores it and begins loading at once. A
 * WebViewClient switches between the WebView, the progress layout and the no-data layout as the
 * page starts, finishes or fails, and retry reloads the stored address.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.base.toast.BaseDialog

class WebViewDialog(context: Context, theme: Int = R.style.AppDialog_tans_Bottom) : BaseDialog(context, theme) {
    /**
     * Starts empty, so onStart and retry load an empty address until url or load has been called.
     */
    private var url: String = ""
    private lateinit var webView: WebView
    private lateinit var view: View

    init {
        setBottomStyle()
        view = LayoutInflater.from(context).inflate(R.layout.dialog_webview, null, false)
        setCanceledOnTouchOutside(true)
        setContentViews(view)
        webView = view.findViewById(com.bthhotels.rulv.R.id.web_view)
        webView.requestFocusFromTouch()
        webView.requestFocus()
        // The overlays follow the page state. While loading, only the progress layout shows. When
        // finished without an error, only the WebView shows. After an error, only the no-data
        // layout shows.
        webView.webViewClient = object : WebViewClient() {
            // Set by onReceivedError, which can arrive before onPageFinished for the same load;
            // without the flag, onPageFinished would hide the no-data layout and show the failed
            // page. onPageStarted clears it, so a retry starts fresh.
            private var failed = false

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                if (failed) return
                webView.visibility = View.VISIBLE
                this@WebViewDialog.view.findViewById<View>(R.id.progress_layout).visibility = View.GONE
                this@WebViewDialog.view.findViewById<View>(R.id.no_data_layout).visibility = View.GONE
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                failed = false
                // INVISIBLE rather than GONE keeps the WebView's space in the layout while it is
                // hidden.
                webView.visibility = View.INVISIBLE
                this@WebViewDialog.view.findViewById<View>(R.id.progress_layout).visibility = View.VISIBLE
                this@WebViewDialog.view.findViewById<View>(R.id.no_data_layout).visibility = View.GONE
            }

            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                failed = true
                webView.visibility = View.INVISIBLE
                this@WebViewDialog.view.findViewById<View>(R.id.progress_layout).visibility = View.GONE
                this@WebViewDialog.view.findViewById<View>(R.id.no_data_layout).visibility = View.VISIBLE
            }
        }
        view.findViewById<View>(com.bthhotels.rulv.R.id.retry_btn).setOnClickListener(object : View.OnClickListener {
            @Instrumented
            override fun onClick(view: View) {
                VdsAgent.onClick(this, view)
                webView.loadUrl(url)
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        view.findViewById<View>(com.bthhotels.rulv.R.id.btn_done).setOnClickListener(object : View.OnClickListener {
            @Instrumented
            override fun onClick(view: View) {
                VdsAgent.onClick(this, view)
                dismiss()
            }

        })
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so reopening the dialog reloads the stored address.
        webView.loadUrl(url)
    }


    fun title(ti: String): WebViewDialog {
        view.findViewById<TextView>(R.id.dialog_title).text = ti
        return this
    }

    fun url(su: String): WebViewDialog {
        url = su
        return this
    }

    /**
     * Unlike url, this loads immediately and also stores the address for retry and onStart; a call
     * made before the dialog is shown is therefore followed by a second load in onStart.
     */
    fun load(su: String): WebViewDialog {
        url = su
        webView.loadUrl(su)
        return this
    }
}
