/*
 * Builds a reusable alert dialog from a layout that holds a title, a content text, two buttons and
 * a divider between the buttons. Construction inflates the layout and looks up each view. The
 * chainable setters then fill in text and reveal the parts that are used. Every button click runs
 * the given listener, if there is one, and then dismisses the dialog.
 */
package com.lorrelix.homeinn.dialog

import android.app.Dialog
import android.content.Context
import android.support.annotation.StringRes
import android.text.Spannable
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.lorrelix.homeinn.R

/**
 *
 * ### 弹出框 ###
 */
class HomeInnAlertDialog constructor(context: Context,
                                     theme: Int = R.style.AppDialog,
                                     layout: Int = R.layout.dialog_homeinn_alert)
    : Dialog(context, theme) {

    /**
     * The root inflated from the layout passed to the constructor; the five views below are looked
     * up in it by id during init.
     */
    var view: View
    var title: TextView
    var split: View
    var firstBtn: TextView
    var secBtn: TextView
    var content: TextView

    init {
        // Touches outside the dialog are ignored by default; cancelOutside can re-enable them.
        setCanceledOnTouchOutside(false)
        // Inflated without a parent, so the root's own layout params from the XML are not applied.
        view = LayoutInflater.from(context).inflate(layout, null, false)
        setContentView(view)
        title = view.findViewById(R.id.alert_title)
        split = view.findViewById(R.id.dialog_split)
        firstBtn = view.findViewById(R.id.first_btn)
        secBtn = view.findViewById(R.id.second_btn)
        content = view.findViewById(R.id.alert_content)
    }

    /**
     * Shows the first button with text from a resource. The click wrapper calls the listener first
     * and then dismisses, so a null listener turns it into a plain close button.
     */
    fun setFirstButton(@StringRes charSequence: Int, listener: View.OnClickListener?): HomeInnAlertDialog {
        firstBtn.visibility = View.VISIBLE
        firstBtn.text = context.getString(charSequence)
        firstBtn.setOnClickListener {
            listener?.onClick(it)
            dismiss()
        }
        return this
    }

    fun setFirstButton(charSequence: CharSequence, listener: View.OnClickListener?): HomeInnAlertDialog {
        firstBtn.text = charSequence
        firstBtn.visibility = View.VISIBLE
        firstBtn.setOnClickListener {
            listener?.onClick(it)
            dismiss()
        }
        return this
    }

    /**
     * Spannable is a CharSequence; this overload behaves the same as the CharSequence one above.
     */
    fun setFirstButton(charSequence: Spannable, listener: View.OnClickListener?): HomeInnAlertDialog {
        firstBtn.visibility = View.VISIBLE
        firstBtn.text = charSequence
        firstBtn.setOnClickListener {
            listener?.onClick(it)
            dismiss()
        }
        return this
    }

    fun setSecondButton(@StringRes charSequence: Int, listener: View.OnClickListener?): HomeInnAlertDialog {
        // The divider is revealed only together with the second button, so a dialog with one
        // button shows no split line.
        split.visibility = View.VISIBLE
        secBtn.visibility = View.VISIBLE
        secBtn.text = context.getString(charSequence)
        secBtn.setOnClickListener {
            listener?.onClick(it)
            dismiss()
        }
        return this
    }

    fun setSecondButton(charSequence: CharSequence, listener: View.OnClickListener?): HomeInnAlertDialog {
        split.visibility = View.VISIBLE
        secBtn.visibility = View.VISIBLE
        secBtn.text = charSequence
        secBtn.setOnClickListener {
            listener?.onClick(it)
            dismiss()
        }
        return this
    }

    fun setSecondButton(charSequence: Spannable, listener: View.OnClickListener?): HomeInnAlertDialog {
        split.visibility = View.VISIBLE
        secBtn.visibility = View.VISIBLE
        secBtn.text = charSequence
        secBtn.setOnClickListener {
            listener?.onClick(it)
            dismiss()
        }
        return this
    }

    /**
     * Controls whether the back key may cancel the dialog; like every setter here, it returns this
     * for chaining.
     */
    fun cancelable(cancelable: Boolean): HomeInnAlertDialog {
        setCancelable(cancelable)
        return this
    }

    fun cancelOutside(cancelable: Boolean): HomeInnAlertDialog {
        setCanceledOnTouchOutside(cancelable)
        return this
    }

    fun setContent(@StringRes charSequence: Int): HomeInnAlertDialog {
        content.text = context.getString(charSequence)
        return this
    }

    fun setContent(charSequence: CharSequence?): HomeInnAlertDialog {
        content.text = charSequence
        return this
    }

    /**
     * Only this resource overload makes the title visible; the CharSequence overload below sets
     * the text without changing visibility.
     */
    fun setTitles(@StringRes charSequence: Int): HomeInnAlertDialog {
        title.text = context.getString(charSequence)
        title.visibility = View.VISIBLE
        return this
    }

    fun setTitles(charSequence: CharSequence?): HomeInnAlertDialog {
        title.text = charSequence
        return this
    }

}
