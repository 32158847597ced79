/*
 * Shows a bottom-styled dialog offering two guarantee card types. Picking either option passes its
 * localized label string to the callback set through changeType and then dismisses the dialog. The
 * back button only dismisses and does not call the callback.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.view.View
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.base.toast.BaseDialog

class GuaranteeTypeSelDialog constructor(context: Context, theme: Int = R.style.AppDialog_White_Bottom) : BaseDialog(context, theme) {

    /**
     * A no-op default, so picking an option without a registered callback only closes the dialog.
     */
    private var notifyChange: (type: String) -> Unit = {
    }

    /**
     * Returns the dialog itself so that registration can be chained with further calls.
     */
    fun changeType(lis: (type: String) -> Unit): GuaranteeTypeSelDialog {
        notifyChange = lis
        return this
    }

    init {
        setBottomStyle()
        val view = inflater.inflate(R.layout.dialog_card_type_sel, null, false)

        view.findViewById<View>(R.id.card_type_m)
                .setOnClickListener {
                    notifyChange.invoke(mContext.getString(R.string.label_guarantee_card_type_m))
                    dismiss()
                }
        view.findViewById<View>(R.id.card_type_v)
                .setOnClickListener {
                    notifyChange.invoke(mContext.getString(R.string.label_guarantee_card_type_v))
                    dismiss()
                }
        view.findViewById<View>(com.bthhotels.rulv.R.id.back_btn)
                .setOnClickListener {
                    dismiss()
                }
        setContentViews(view)
    }

}
