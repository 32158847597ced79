/*
 * Shows a bottom sheet with four fixed choices. Tapping one reports a fixed code and its display
 * label to onChanged, then dismisses the dialog.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.view.View
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.base.toast.BaseDialog

/**
 * onChanged is required at construction and is not stored; only the four click listeners capture
 * it.
 */
class CredentialsTypeSelDialog(context: Context, theme: Int = R.style.AppDialog_White_Bottom, onChanged: (String, String) -> Unit) : BaseDialog(context, theme) {
    init {
        setBottomStyle()
        val view = inflater.inflate(R.layout.dialog_credentials_type_sel, null, false)
        view.findViewById<View>(R.id.txt_credentials_type_id_card).setOnClickListener {
            // The code goes first and the label second. Each row passes its own pair, and
            // onChanged runs once per tap before dismiss.
            onChanged.invoke("ID_CARD", "身份证")
            dismiss()
        }
        view.findViewById<View>(R.id.txt_credentials_type_huzhao).setOnClickListener {
            onChanged.invoke("HUZHAO", "护照")
            dismiss()
        }
        view.findViewById<View>(R.id.txt_credentials_type_gangao).setOnClickListener {
            onChanged.invoke("GANGAO", "港澳通行证")
            dismiss()
        }
        view.findViewById<View>(R.id.txt_credentials_type_taibao).setOnClickListener {
            onChanged.invoke("TAIBAO", "台湾通行证")
            dismiss()
        }
        setContentViews(view)
    }
}
