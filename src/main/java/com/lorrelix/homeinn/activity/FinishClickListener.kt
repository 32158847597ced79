/*
 * Reports the click via VdsAgent, then finishes the held activity.
 */
package com.lorrelix.homeinn.activity

import android.view.View

import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented

/**
 * Click listener that closes the OrderSubmitActivity.
 */
internal class FinishClickListener(private val activity: OrderSubmitActivity) : View.OnClickListener {
    @Instrumented
    override fun onClick(v: View?) {
        // Runs before finish so the click is recorded before the screen closes.
        VdsAgent.onClick(this, v)
        activity.finish()
    }
}
