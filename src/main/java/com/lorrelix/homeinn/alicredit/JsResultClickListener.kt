/*
 * Confirms a WebView JavaScript alert when its dialog button is clicked, so the waiting page
 * continues.
 */
package com.lorrelix.homeinn.alicredit

import android.view.View
import android.webkit.JsResult

internal class JsResultClickListener(private val result: JsResult) : View.OnClickListener {
    override fun onClick(v: View) {
        result.confirm()
    }
}
