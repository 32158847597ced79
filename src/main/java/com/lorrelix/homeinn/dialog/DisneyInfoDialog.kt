/*
 * Shows a read-only ticket-order summary. setDisneyInfo copies fields of a TicketOrder into the
 * text views of the inflated layout and builds the ticket-type and holder lines through the two
 * private helpers. The done button dismisses the dialog.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.TicketOrder
import com.lorrelix.homeinn.util.HotelUtils
import com.lorrelix.homeinn.base.toast.BaseDialog

class DisneyInfoDialog constructor(context: Context, theme: Int = R.style.AppDialog_tans_Bottom) : BaseDialog(context, theme) {
    private val conView: View

    init {
        setBottomStyle()
        val layoutInflater = LayoutInflater.from(this.context)
        conView = layoutInflater.inflate(R.layout.dialog_disney_info, null, false)
        setContentViews(conView)
        conView.findViewById<View>(com.bthhotels.rulv.R.id.btn_done).setOnClickListener { dismiss() }
    }

    fun setDisneyInfo(info: TicketOrder): DisneyInfoDialog {
        conView.findViewById<TextView>(R.id.disney_type_text).text = getInfoType(info)
        conView.findViewById<TextView>(R.id.disney_ticket_text).text = info.tickets_type
        conView.findViewById<TextView>(R.id.disney_date_text).text = info.enter_date
        conView.findViewById<TextView>(R.id.disney_user_text).text = getInfoUser(info)
        conView.findViewById<TextView>(R.id.disney_header_text).text = info.title
        conView.findViewById<TextView>(R.id.disney_address_text).text = info.addr
        return this
    }

    private fun getInfoUser(u: TicketOrder): String {
        // The holder line is the name, a space, then the result of HotelUtils.maskRange applied to
        // the id with the arguments 3 and 15.
        return u.name + " " + HotelUtils.maskRange(3, 15, u.id)
    }

    private fun getInfoType(u: TicketOrder): String {
        // Only a day_type of exactly "2" picks the couple label; null, empty or any other value
        // picks the single label. Either way the count follows, so counts 2 gives the label plus "
        // 共2张".
        return if (u.day_type.isNullOrEmpty() || u.day_type != "2") {
            mContext.getString(R.string.label_single_ticket) + " 共" + u.counts + "张"
        } else {
            mContext.getString(R.string.label_couple_ticket) + " 共" + u.counts + "张"
        }
    }
}
