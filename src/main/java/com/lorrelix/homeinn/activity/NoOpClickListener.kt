package com.lorrelix.homeinn.activity

import android.view.View

import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented

/**
 * Click listener that only reports the click and does nothing else.
 */
internal object NoOpClickListener : View.OnClickListener {
    @Instrumented
    override fun onClick(v: View?) {
        // Reporting the click is the whole effect; nothing in the activity changes.
        VdsAgent.onClick(this, v)
    }
}
