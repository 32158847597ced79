/*
 * Plain Dialog for permission-reminder prompts, with a title, content text and up to two buttons,
 * set up through chained setters that return this. The constructor inflates the layout, caches the
 * views and turns off cancel-on-outside-touch by default. Each button setter shows its button,
 * sets the text and installs a listener that runs the optional callback and then dismisses, so
 * every button closes the dialog even when its listener is null. The second-button setters also
 * reveal the split view. Overloads take a CharSequence, a string resource id or a Spannable.
 */
package com.lorrelix.homeinn.dialog

import android.app.Dialog
import android.content.Context
import android.text.Spannable
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.lorrelix.homeinn.R

/**
 * 权限去设置提醒用弹窗
 * 注意： 这里没有做Dialog顶部去除
 */

class PermissionDialog(context: Context, theme: Int = R.style.AppDialog) : Dialog(context, theme) {

    /**
     * Each field is assigned once in init, before any setter can run.
     */
    var view: View
    var title: TextView
    var split: View
    var firstBtn: TextView
    var secBtn: TextView
    var content: TextView

    init {
        // Tapping outside does nothing until cancelOutside(true) is called.
        setCanceledOnTouchOutside(false)
        view = LayoutInflater.from(context).inflate(R.layout.dialog_permission, null, false)
        setContentView(view)

        title = view.findViewById<TextView>(R.id.alert_title)
        split = view.findViewById<View>(R.id.dialog_split)
        firstBtn = view.findViewById<TextView>(R.id.first_btn)
        secBtn = view.findViewById<TextView>(R.id.second_btn)
        content = view.findViewById<TextView>(R.id.alert_content)

    }

    /**
     * The callback runs before dismiss, so it sees the dialog still showing.
     */
    fun setFirstButton(charSequence: CharSequence, clickListener: View.OnClickListener?): PermissionDialog {
        firstBtn.text = charSequence
        firstBtn.visibility = View.VISIBLE
        firstBtn.setOnClickListener {
            clickListener?.onClick(it)
            dismiss()
        }
        return this
    }

    fun setFirstButton(resId: Int, clickListener: View.OnClickListener?): PermissionDialog {
        firstBtn.visibility = View.VISIBLE
        firstBtn.text = context.getString(resId)
        firstBtn.setOnClickListener {
            clickListener?.onClick(it)
            dismiss()
        }
        return this
    }

    /**
     * Spannable is a CharSequence, and Kotlin picks this more specific overload for Spannable
     * arguments; it behaves the same as the CharSequence version.
     */
    fun setFirstButton(charSequence: Spannable, clickListener: View.OnClickListener?): PermissionDialog {
        firstBtn.visibility = View.VISIBLE
        firstBtn.text = charSequence
        firstBtn.setOnClickListener {
            clickListener?.onClick(it)
            dismiss()
        }
        return this
    }


    fun setSecondButton(charSequence: CharSequence, clickListener: View.OnClickListener?): PermissionDialog {
        // The split view appears only with the second button, so a dialog with one button shows no
        // divider.
        split.visibility = View.VISIBLE
        secBtn.visibility = View.VISIBLE
        secBtn.text = charSequence
        secBtn.setOnClickListener {
            clickListener?.onClick(it)
            dismiss()
        }
        return this
    }

    fun setSecondButton(resId: Int, clickListener: View.OnClickListener?): PermissionDialog {
        split.visibility = View.VISIBLE
        secBtn.visibility = View.VISIBLE
        secBtn.text = context.getString(resId)
        secBtn.setOnClickListener {
            clickListener?.onClick(it)
            dismiss()
        }
        return this
    }

    fun setSecondButton(charSequence: Spannable, clickListener: View.OnClickListener?): PermissionDialog {
        split.visibility = View.VISIBLE
        secBtn.visibility = View.VISIBLE
        secBtn.text = charSequence
        secBtn.setOnClickListener {
            clickListener?.onClick(it)
            dismiss()
        }
        return this
    }

    /**
     * Uses Dialog.setCancelable, which covers the back key; touches outside are controlled
     * separately by cancelOutside.
     */
    fun cancelable(cancelable: Boolean): PermissionDialog {
        setCancelable(cancelable)
        return this
    }

    fun cancelOutside(cancelable: Boolean): PermissionDialog {
        setCanceledOnTouchOutside(cancelable)
        return this
    }

    /**
     * A null argument clears the content text.
     */
    fun setContent(charSequence: CharSequence?): PermissionDialog {
        content.text = charSequence
        return this
    }

    fun setContent(resId: Int): PermissionDialog {
        content.text = context.getString(resId)
        return this
    }

    /**
     * Unlike setTitles(resId), this leaves the title's visibility as it already was, so the title
     * shows only if the layout or an earlier call made it visible.
     */
    fun setTitles(charSequence: CharSequence?): PermissionDialog {
        title.text = charSequence
        return this
    }

    fun setTitles(resId: Int): PermissionDialog {
        title.text = context.getString(resId)
        title.visibility = View.VISIBLE
        return this
    }
}
