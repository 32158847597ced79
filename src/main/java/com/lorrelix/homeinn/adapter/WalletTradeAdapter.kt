/*
 * Lists wallet bill records, one item_user_wallet row each. setTradeItems replaces the records and
 * dataType together, and then redraws the list. When dataType is "add", every row shows its title
 * in green along with the invoice button and the tag image; for any other type, both of those are
 * hidden. The invoice button carries its row's record in its view tag. The click listener reads
 * that tag, logs a "wallet_invoice" analytics event and opens WalletInvoiceActivity with the
 * record under "trade_item".
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.BillRecord
import com.lorrelix.homeinn.activity.WalletInvoiceActivity

class WalletTradeAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * One type for the whole list, not per record; it is only set by setTradeItems.
     */
    private var dataType = ""
    private var context = context
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private var tradeItems: Array<BillRecord> = arrayOf()

    override fun onCreateViewHolder(group: ViewGroup?, i: Int): RecyclerView.ViewHolder {
        val cardView = inflater.inflate(R.layout.item_user_wallet, group,false)
        return WalletTradeViewHolder(cardView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        val viewHolder = holder as WalletTradeViewHolder?
        if (viewHolder != null) {
            val tradeData = tradeItems[position]
            val currActivity = context
            val type = dataType
            viewHolder.itemView.findViewById<TextView>(R.id.content_date).text = tradeData.date
            // Exact, case-sensitive match; any other value, including the empty default, takes the
            // else branch.
            if (type == "add") {
                viewHolder.itemView.findViewById<TextView>(R.id.content_title).setTextColor(ResourcesCompat.getColor(currActivity.resources, R.color.green_text_color, currActivity.theme))
                viewHolder.itemView.findViewById<TextView>(R.id.content_title).text = tradeData.title
                viewHolder.itemView.findViewById<TextView>(R.id.content_desp).text = tradeData.name
                // Once an invoice is issued (invoice_flag true), the button is disabled, greyed
                // and relabelled below.
                viewHolder.itemView.findViewById<TextView>(R.id.wallet_invoice_btn).isEnabled = !tradeData.invoice_flag
                viewHolder.itemView.findViewById<TextView>(R.id.wallet_invoice_btn).setTextColor(if (tradeData.invoice_flag) {
                    ResourcesCompat.getColor(currActivity.resources, R.color.gray_text_color, currActivity.theme)
                } else {
                    ResourcesCompat.getColor(currActivity.resources, R.color.special_text_btn, currActivity.theme)
                })
                viewHolder.itemView.findViewById<TextView>(R.id.wallet_invoice_btn).visibility = if (tradeData.can_invoice) View.VISIBLE else View.GONE
                viewHolder.itemView.findViewById<TextView>(R.id.wallet_invoice_btn).setText(if (tradeData.invoice_flag) R.string.invoice_getted_text else R.string.invoice_get_text)
                // The tag is reset on every bind because holders are recycled; the listener reads
                // the record from the tag at click time, so it always gets the row's current
                // record.
                viewHolder.itemView.findViewById<TextView>(R.id.wallet_invoice_btn).tag = tradeData
                // A fresh listener is attached on each bind; it keeps only the context, not the
                // record.
                viewHolder.itemView.findViewById<TextView>(R.id.wallet_invoice_btn).setOnClickListener(
                        WalletTradeViewHolder.InvoiceClickListener(
                                currActivity
                        )
                )
                // The tag image shows only when an invoice is possible and not yet issued:
                // can_invoice=true, invoice_flag=false gives VISIBLE; invoice_flag=true or
                // can_invoice=false gives GONE.
                viewHolder.itemView.findViewById<ImageView>(R.id.wallet_tag).visibility = if (tradeData.invoice_flag || !tradeData.can_invoice) View.GONE else View.VISIBLE
            } else {
                // The title colour is set in both branches so a recycled view never keeps the
                // other branch's colour.
                viewHolder.itemView.findViewById<TextView>(R.id.content_title).setTextColor(ResourcesCompat.getColor(currActivity.resources, R.color.special_text_color, currActivity.theme))
                viewHolder.itemView.findViewById<TextView>(R.id.content_title).text = tradeData.title
                viewHolder.itemView.findViewById<TextView>(R.id.content_desp).text = tradeData.name
                viewHolder.itemView.findViewById<TextView>(R.id.wallet_invoice_btn).visibility = View.GONE
                viewHolder.itemView.findViewById<ImageView>(R.id.wallet_tag).visibility = View.GONE
            }
        }
    }

    override fun getItemCount(): Int {
        return tradeItems.size
    }

    class WalletTradeViewHolder(view: View): RecyclerView.ViewHolder(view) {
        internal class InvoiceClickListener(context: Context) : View.OnClickListener {
            private val activity = context
            override fun onClick(view: View) {
                // The nullable cast means a button without a tag is ignored after the analytics
                // event, which is logged either way.
                val item = view.tag as BillRecord?
                MobclickAgent.onEvent(activity, "wallet_invoice")
                if (item != null) {
                    val intent = Intent(activity, WalletInvoiceActivity::class.java)
                    val bundle = Bundle()
                    // The record is passed as a Serializable extra, so BillRecord must be
                    // serializable.
                    bundle.putSerializable("trade_item", item)
                    intent.putExtras(bundle)
                    activity.startActivity(intent)
                }
            }
        }
    }

    /**
     * A null array clears the list, and type decides how every row is drawn until the next call.
     */
    fun setTradeItems(cas: Array<BillRecord>?, type: String) {
        this.tradeItems = cas ?: arrayOf()
        dataType = type
        notifyDataSetChanged()
    }

}
