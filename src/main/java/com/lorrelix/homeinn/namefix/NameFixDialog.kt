/*
 * Shows a dialog for entering a name: the confirm button passes the trimmed text to the fix
 * callback without closing the dialog, and the other button dismisses it. The caller sets
 * isLoading while its work runs, which shows a progress view and disables the input and both
 * buttons.
 */
package com.lorrelix.homeinn.namefix

import android.content.Context
import android.view.View
import android.widget.EditText
import com.bthhotels.rulv.R
import com.lorrelix.homeinn.base.toast.BaseDialog

class NameFixDialog(context: Context, fix: (name: String) -> Unit) :
    BaseDialog(context, R.style.AppDialog) {
    private val rootView: View = inflater.inflate(R.layout.dialog_name_fix, null, false)

    init {
        setContentViews(rootView)

        rootView.findViewById<View>(R.id.second_btn).setOnClickListener {
            val name = rootView.findViewById<EditText>(R.id.name_input).text.trim().toString()
            // Blank or whitespace-only input is ignored, so fix is never called with an empty
            // string.
            if (name.isNotEmpty()) {
                fix.invoke(name)
            }
        }
        rootView.findViewById<View>(R.id.first_btn).setOnClickListener {
            dismiss()
        }
    }

    val inputText: String
        get() = rootView.findViewById<EditText>(R.id.name_input).text.trim().toString()

    var isLoading = false
        set(loading) {
            field = loading
            if (loading) {
                rootView.findViewById<View>(R.id.fix_progress).visibility = View.VISIBLE
            } else {
                rootView.findViewById<View>(R.id.fix_progress).visibility = View.GONE
            }
            rootView.findViewById<View>(R.id.name_input).isEnabled = !loading
            rootView.findViewById<View>(R.id.first_btn).isEnabled = !loading
            rootView.findViewById<View>(R.id.second_btn).isEnabled = !loading
        }
}
