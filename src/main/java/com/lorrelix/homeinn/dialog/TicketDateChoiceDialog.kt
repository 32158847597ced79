/*
 * Bottom-styled dialog that shows the ticket date choice layout; setData and setMonths accept a
 * ticket and a set of month strings without changing the view.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.base.toast.BaseDialog
import com.lorrelix.homeinn.model.ScenicProductTicket

class TicketDateChoiceDialog(context: Context, theme: Int = R.style.AppDialog_Trans): BaseDialog(context,theme) {

    private var showView = inflater.inflate(R.layout.dialog_product_ticket_data_choice, null, false)

    init {
        setBottomStyle()
        setContentViews(showView)
    }

    fun setData(info: ScenicProductTicket){
    }

    fun setMonths(month_set: Set<String>){
    }
}
