/*
 * Shows a bottom sheet with a title and a description text, filled by chained title and desc calls
 * before show. back_btn dismisses it.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.base.toast.BaseDialog

class DescDialog(context: Context, theme: Int = R.style.AppDialog_tans_Bottom): BaseDialog(context, theme) {
    private var conView: View
    init {
        setBottomStyle()

        conView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_bottom_desp, null, false)
        setContentViews(conView)

        conView.findViewById<View>(com.bthhotels.rulv.R.id.back_btn).setOnClickListener { dismiss() }
    }

    /**
     * Each setter returns this, for example DescDialog(ctx).title(t).desc(d).show().
     */
    fun title(str: String): DescDialog {
        (conView.findViewById<View>(com.bthhotels.rulv.R.id.top_title) as TextView).text = str
        return this
    }

    fun desc(str: String): DescDialog {
        (conView.findViewById<View>(com.bthhotels.rulv.R.id.desp_text) as TextView).text = str
        return this
    }

    /**
     * This Spanned overload keeps the text's style spans, which the String overload does not
     * carry.
     */
    fun desc(str: Spanned): DescDialog {
        (conView.findViewById<View>(com.bthhotels.rulv.R.id.desp_text) as TextView).text = str
        return this
    }
}
