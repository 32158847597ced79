/*
 * Click handler that confirms a pending JavaScript alert result from the page, letting the page
 * script continue.
 */
package com.lorrelix.homeinn.activity

import android.view.View
import android.webkit.JsResult

class JsResultConfirmListener(
        private val result: JsResult
) : View.OnClickListener {

    override fun onClick(v: View) {
        result.confirm()
    }
}
