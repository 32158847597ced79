/*
 * Bottom dialog that shows one ticket product's name and a multi-section description built from a
 * ScenicProductTicket. setData must be called after construction to fill the text and wire the
 * close button.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.view.View
import android.widget.TextView

import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.ScenicProductTicket
import com.lorrelix.homeinn.base.toast.BaseDialog

//套餐票说明
class ProductTicketDescDialog(context: Context, theme: Int = R.style.AppDialog_Trans) : BaseDialog(context, theme) {
    private val showView: View

    init {
        showView = inflater.inflate(R.layout.dialog_scenic_product_ticket_desc, null, false)
        setBottomStyle()
        setContentViews(showView)
    }

    fun setData(info: ScenicProductTicket) {
        findViewById<TextView>(R.id.txt_ticket_title).text = info.name
        findViewById<View>(R.id.img_ticket_close).setOnClickListener {
            this@ProductTicketDescDialog.dismiss()
        }
        // A blank enter_limit falls back to limit_time, and a blank important_point falls back to
        // important_notice, so each section still has text when one field is empty.
        val enterTimeTxt = if (info.notice.enter_limit.isNotBlank()) info.notice.enter_limit else info.notice.limit_time
        val enterNotesTxt = if (info.important_point.isNotBlank()) info.important_point else info.important_notice

        // Sections are joined with literal line breaks and shown as one plain string in a single
        // TextView.
        val descTxt = "费用包含: \n" +
                "${info.cost_include} \n\n" +
                "\n入园须知: " +
                "\n\n入园时间: ${enterTimeTxt} " +
                "\n入园地点: ${info.visit_address} " +
                "\n\n取票地点: ${info.notice.get_ticket_place} " +
                "\n\n入园方式: ${info.notice.ways} " +
                "\n\n\n有效期: ${info.notice.limit_time} " +
                "\n\n注意事项: ${"\n" + enterNotesTxt} " +
                "\n\n退票规则: ${info.refund_rule_notice}"
        findViewById<TextView>(R.id.txt_ticket_desc).text = descTxt
    }
}
