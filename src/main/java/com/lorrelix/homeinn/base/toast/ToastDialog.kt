/*
 * Shows a text message in a dialog that closes itself after a delay, 3000 ms by default. Each show
 * call sets the text, replaces any pending dismiss message, stores the callback and shows the
 * dialog; when the delayed message arrives, the handler dismisses the dialog if it is still
 * showing. The dismiss listener runs the stored callback and clears pending messages, so a
 * dismissal by outside touch leaves no stray delayed dismiss.
 */
package com.lorrelix.homeinn.base.toast

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Message
import android.widget.TextView

import com.lorrelix.homeinn.base.R

class ToastDialog(private val context: Context) : Dialog(context, R.style.AppDialog) {

    companion object {
        private var MSG_DISMISS = 0x30000
        private var DEFAULT_DURATION = 3000
    }

    fun showMessage(sequence: CharSequence?, duration: Int = DEFAULT_DURATION, unit: () -> Unit = {}) {
        findViewById<TextView>(R.id.toast_content).setText(sequence)
        // A dismiss message queued by an earlier call is dropped so this text gets its full duration.
        dismissHandler.removeMessages(MSG_DISMISS)
        dismissHandler.sendEmptyMessageDelayed(MSG_DISMISS, duration.toLong())
        // Only the latest callback is kept; one from an earlier call that was not yet dismissed is
        // replaced and never runs.
        dismissAction = unit
        show()
    }

    fun showMessageRes(message: Int, duration: Int = DEFAULT_DURATION, unit: () -> Unit = {}) {
        findViewById<TextView>(R.id.toast_content).setText(message)
        dismissHandler.removeMessages(MSG_DISMISS)
        dismissHandler.sendEmptyMessageDelayed(MSG_DISMISS, duration.toLong())
        dismissAction = unit
        show()
    }

    private var dismissAction: () -> Unit = {}

    /**
     * Handler() binds to the constructing thread's Looper, so the dialog must be built on a thread
     * that has one.
     */
    private val dismissHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                MSG_DISMISS -> {
                    if (isShowing) {
                        dismiss()
                    }
                }
            }
        }
    }

    init {
        setContentView(R.layout.dialog_toast)
        setCancelable(false)
        setCanceledOnTouchOutside(true)
        setOnDismissListener {
            dismissAction()
            dismissHandler.removeMessages(MSG_DISMISS)
        }
    }

    override fun show() {
        if (!(this.context as Activity).isFinishing) {
            super.show()
        }
    }
}
