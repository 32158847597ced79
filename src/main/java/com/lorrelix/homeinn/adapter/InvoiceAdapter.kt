/*
 * Shows invoice headers as cards in a RecyclerView, in a selection mode or a modify mode chosen by
 * the selectable flag. setInvoices swaps null for an empty array and refreshes the list.
 * onCreateViewHolder inflates a card, and onBindViewHolder fills it from the invoice at that
 * position and sends taps to itemClick.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.InvoiceInfo

class InvoiceAdapter(private val context: Context, private val selectable: Boolean, private val itemClick: (InvoiceInfo) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>(){


    /**
     * Public and nullable, yet getItemCount and onBindViewHolder dereference it with !!, so it
     * must be non-null whenever the list is laid out; setInvoices keeps that rule.
     */
    @JvmField
    var invoices:Array<InvoiceInfo>? = arrayOf()


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as InvoiceViewHolder
        val item = invoices!![position]
        val selectable = selectable
        val modify = selectable.not()
        // Rows in modify mode get true as their tag and rows in selection mode get null, so a
        // recycled view never keeps an old tag.
        viewHolder.itemView.tag = if (modify) true else null
        viewHolder.itemView.findViewById<TextView>(R.id.text_invoice_head).text = item.invoice_head
        if (item.tax_code.isNullOrEmpty().not()) {
            viewHolder.itemView.findViewById<TextView>(R.id.text_invoice_tax).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<TextView>(R.id.text_invoice_tax).text = "公司税号: " + item.tax_code
        } else {
            viewHolder.itemView.findViewById<TextView>(R.id.text_invoice_tax).visibility = View.GONE
        }
        // && binds tighter than ||, so type 0 is always special, type 1 is special only with a tax
        // code and normal without one, and any other type leaves the label as it was.
        if (item.type == 0 || item.type == 1 && item.tax_code.isNotEmpty()) {
            viewHolder.itemView.findViewById<TextView>(R.id.text_invoice_type).text = context.getString(R.string.label_invoice_special)
        } else if (item.type == 1 && item.tax_code.isEmpty()) {
            viewHolder.itemView.findViewById<TextView>(R.id.text_invoice_type).text = context.getString(R.string.label_invoice_normal)
        }
        viewHolder.itemView.findViewById<ImageView>(R.id.right_tag).visibility = if (selectable) View.GONE else View.VISIBLE
        // Rebinding replaces the listener, so a recycled card always reports the invoice it now
        // shows.
        viewHolder.itemView.setOnClickListener({
            viewHolder.itemClick(item)
        })
    }

    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_invoice_card, group, false)
        return InvoiceViewHolder(view, itemClick)
    }

    fun setInvoices(invoices: Array<InvoiceInfo>?) {
        this.invoices = invoices ?: arrayOf()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return invoices!!.size
    }

    class InvoiceViewHolder(view:View,val itemClick: (InvoiceInfo)->Unit):RecyclerView.ViewHolder(view){

    }
}
