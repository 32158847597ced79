/*
 * Provides a generic alert dialog with a title, hint text, a number input, a progress bar and up
 * to two buttons, all set up through chained setters. The first button runs an optional click
 * listener and then always dismisses the dialog. The second button never dismisses: it trims the
 * input text and passes it to an OnDialogClickListener, which is left to validate it and close the
 * dialog. setOnDialogClickListener returns nothing, so it must be called as a separate statement,
 * not inside the chain.
 */
package com.lorrelix.homeinn.dialog

import android.app.Dialog
import android.content.Context
import android.text.Spannable
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import com.lorrelix.homeinn.R

class EventAlertDialog constructor(context: Context, theme: Int = R.style.AppDialog) : Dialog(context, theme) {
    /**
     * The views are public and bound once in init, so callers can also change them directly.
     */
    var view: View
    var title: TextView
    var split: View
    var firstBtn: TextView
    var secBtn: TextView
    var number: EditText
    var hint: TextView
    var progress: ProgressBar
    private var mListener: OnDialogClickListener? = null

    init {
        // By default an outside touch does not cancel the dialog; cancelOutside can change that.
        setCanceledOnTouchOutside(false)
        view = LayoutInflater.from(context).inflate(R.layout.dialog_event_alert, null, false)
        setContentView(view)
        title = view.findViewById(R.id.alert_title)
        split = view.findViewById(R.id.dialog_split)
        firstBtn = view.findViewById(R.id.first_btn)
        secBtn = view.findViewById(R.id.second_btn)
        number = view.findViewById(R.id.edit_number)
        hint = view.findViewById(R.id.text_hint)
        progress = view.findViewById(R.id.pbNormal)
    }

    fun setFirstButton(charSequence: CharSequence, listener: View.OnClickListener?): EventAlertDialog {
        firstBtn.text = charSequence
        firstBtn.visibility = View.VISIBLE
        // The listener is optional; with null, the button only dismisses. The listener runs before
        // dismiss, so it runs while the dialog is still showing.
        firstBtn.setOnClickListener {
            listener?.onClick(it)
            dismiss()
        }
        return this
    }

    fun setFirstButton(charSequence: Int, listener: View.OnClickListener?): EventAlertDialog {
        firstBtn.visibility = View.VISIBLE
        firstBtn.text = context.getString(charSequence)
        firstBtn.setOnClickListener {
            listener?.onClick(it)
            dismiss()
        }
        return this
    }

    fun setFirstButton(charSequence: Spannable, listener: View.OnClickListener?): EventAlertDialog {
        firstBtn.visibility = View.VISIBLE
        firstBtn.text = charSequence
        firstBtn.setOnClickListener {
            listener?.onClick(it)
            dismiss()
        }
        return this
    }

    fun setSecondButton(charSequence: CharSequence): EventAlertDialog {
        split.visibility = View.VISIBLE
        secBtn.visibility = View.VISIBLE
        secBtn.text = charSequence
        // mListener is read at click time, so the listener may be set before or after this call;
        // with none set, a tap does nothing.
        secBtn.setOnClickListener {
            // The text is trimmed, so input of "  12 " reaches the listener as "12", and input of
            // only spaces arrives as an empty string.
            val value = number.text.toString().trim()
            if (mListener != null) {
                mListener?.onInputLegitimacy(value)
            }
        }
        return this
    }

    fun setSecondButton(charSequence: Int): EventAlertDialog {
        split.visibility = View.VISIBLE
        secBtn.visibility = View.VISIBLE
        secBtn.text = context.getString(charSequence)
        secBtn.setOnClickListener {
            val value = number.text.toString().trim()
            if (mListener != null) {
                mListener?.onInputLegitimacy(value)
            }
        }
        return this
    }

    fun setSecondButton(charSequence: Spannable): EventAlertDialog {
        split.visibility = View.VISIBLE
        secBtn.visibility = View.VISIBLE
        secBtn.text = charSequence
        secBtn.setOnClickListener {
            val value = number.text.toString().trim()
            if (mListener != null) {
                mListener?.onInputLegitimacy(value)
            }
        }
        return this
    }

    fun cancelable(cancelable: Boolean): EventAlertDialog {
        setCancelable(cancelable)
        return this
    }

    fun cancelOutside(cancelable: Boolean): EventAlertDialog {
        setCanceledOnTouchOutside(cancelable)
        return this
    }

    fun setHint(charSequence: CharSequence?): EventAlertDialog {
        hint.text = charSequence
        return this
    }

    fun setHint(charSequence: Int): EventAlertDialog {
        hint.text = context.getString(charSequence)
        return this
    }

    /**
     * true shows the progress bar; false removes it from the layout with GONE.
     */
    fun cancelProgress(isProgress: Boolean): EventAlertDialog {
        if (isProgress) {
            progress.visibility = View.VISIBLE
        } else {
            progress.visibility = View.GONE
        }
        return this
    }

    fun setTitles(charSequence: CharSequence?): EventAlertDialog {
        title.text = charSequence
        return this
    }

    fun setTitles(charSequence: Int): EventAlertDialog {
        title.text = context.getString(charSequence)
        // This Int overload also makes the title visible; the CharSequence overload changes only
        // the text.
        title.visibility = View.VISIBLE
        return this
    }

    fun setOnDialogClickListener(listener: OnDialogClickListener) {
        mListener = listener
    }

    /**
     * Receives the trimmed input when the second button is tapped; the dialog stays open until the
     * callback or the caller dismisses it.
     */
    interface OnDialogClickListener {
        fun onInputLegitimacy(inputString: String)
    }
}
