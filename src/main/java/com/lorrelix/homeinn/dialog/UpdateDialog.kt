/*
 * Builds a dialog with a title, a content text and up to two buttons from the dialog_update
 * layout, configured through chained setters that each return the same instance. The constructor
 * inflates the layout, hands it to setContentViews and looks up every view, so all setters can be
 * called right after construction. Each button setter shows its button, sets the label, and
 * installs a click handler that runs the caller's listener and then dismisses. Setting the second
 * button also reveals split.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.text.Spannable
import android.view.View
import android.widget.TextView
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.base.toast.BaseDialog

class UpdateDialog (context: Context, theme: Int = R.style.AppDialog_Trans) :
        BaseDialog(context, theme) {

    /**
     * Root of dialog_update; it is passed to setContentViews before the child lookups, and the
     * lookups all search this view.
     */
    var view: View
    var title: TextView
    /**
     * Made visible only by the setSecondButton overloads; this class never hides it again.
     */
    var split: View
    private var firstBtn: TextView
    private var secBtn: TextView
    var content: TextView

    init {
        view = inflater.inflate(R.layout.dialog_update,null,false)
        setContentViews(view)

        title = view.findViewById(R.id.top_title)
        split = view.findViewById(R.id.dialog_split)
        firstBtn = view.findViewById(R.id.first_btn)
        secBtn = view.findViewById(R.id.second_btn)
        content = view.findViewById(R.id.content_text)
    }

    /**
     * A null listener still yields a button that dismisses the dialog. Calling this again replaces
     * the earlier handler, because a view keeps one click listener.
     */
    fun setFirstButton(charSequence:CharSequence, listener: View.OnClickListener?) :UpdateDialog {
        firstBtn.text = charSequence
        firstBtn.visibility = View.VISIBLE
        firstBtn.setOnClickListener {
            listener?.onClick(it)
            dismiss()
        }
        return this
    }
    /**
     * The Int is a string resource id resolved through context.getString, and an id that is not a
     * string resource throws Resources.NotFoundException.
     */
    fun setFirstButton(charSequence:Int, listener: View.OnClickListener?) :UpdateDialog {
        firstBtn.visibility = View.VISIBLE
        firstBtn.text = this.context.getString(charSequence)

        firstBtn.setOnClickListener {
            listener?.onClick(it)
            dismiss()
        }
        return this
    }

    /**
     * A Spannable argument selects this overload over the CharSequence one because it is the more
     * specific type, and it behaves the same way.
     */
    fun setFirstButton(charSequence: Spannable, listener: View.OnClickListener?) : UpdateDialog{
        firstBtn.visibility = View.VISIBLE
        firstBtn.text = charSequence

        firstBtn.setOnClickListener {
            listener?.onClick(it)
            dismiss()
        }
        return this
    }

    /**
     * split is shown together with the second button, so a dialog with one button keeps split as
     * the layout defines it.
     */
    fun setSecondButton(charSequence:CharSequence, listener: View.OnClickListener?) :UpdateDialog {
        split.visibility = View.VISIBLE
        secBtn.visibility = View.VISIBLE
        secBtn.text = charSequence

        secBtn.setOnClickListener {
            listener?.onClick(it)
            dismiss()
        }
        return this
    }
    fun setSecondButton(charSequence:Int, listener: View.OnClickListener?) :UpdateDialog {
        split.visibility = View.VISIBLE
        secBtn.visibility = View.VISIBLE
        secBtn.text = this.context.getString(charSequence)

        secBtn.setOnClickListener {
            listener?.onClick(it)
            dismiss()
        }
        return this
    }

    fun setSecondButton(charSequence: Spannable, listener: View.OnClickListener?) : UpdateDialog{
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
     * With false, the back key no longer cancels the dialog, so a button must close it.
     */
    fun cancelable(cancelable:Boolean) :UpdateDialog {
        setCancelable(cancelable)
        return this
    }

    fun cancelOutside(cancelable: Boolean) :UpdateDialog {
        setCanceledOnTouchOutside(cancelable)
        return this
    }


    /**
     * A null value leaves the content text empty.
     */
    fun setContent(charSequence:CharSequence?) :UpdateDialog {
        content.text = charSequence
        return this
    }
    fun setContent(charSequence:Int) :UpdateDialog {
        content.text = this.context.getString(charSequence)
        return this
    }

    fun setTitles(charSequence:CharSequence?) :UpdateDialog {
        title.text = charSequence
        return this
    }
    fun setTitles(charSequence:Int) :UpdateDialog {
        title.text = this.context.getString(charSequence)
        return this
    }

}
