/*
 * Touch listener that consumes every touch event and does nothing else.
 */
package com.lorrelix.homeinn.activity

import android.view.MotionEvent
import android.view.View

internal object TouchNoOp : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        return true
    }
}
