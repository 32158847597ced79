/*
 * Shows a list of Ticket coupons in one layout, drawn in one of two styles picked by type.
 * setCoupons replaces the array and refreshes the list. onBindViewHolder delegates to the holder's
 * bind, which sets the tag and click listener, chooses the title, date line and background for the
 * style, then writes the price with an enlarged span and the coupon number. Type 0 shows the use
 * date and never shows the selection mark; any other type shows the end date and shows the mark
 * when isSel is true.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.Ticket

class CouponAdapter2(private val context: Context, val type: Int = 0, val listener: (Ticket) -> Unit = {}) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var coupons = arrayOf<Ticket>()
    private val inflater = LayoutInflater.from(context)


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        val viewHolder = holder as BaseCouponViewHolder?
        if (viewHolder != null) {
            val bean = coupons[position]
            viewHolder.bind(bean, context)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        val view = inflater.inflate(R.layout.item_coupon, parent, false)
        return CouponItemViewHolder(view)
    }

    fun setCoupons(rs: Array<Ticket>?) {
        coupons = rs ?: arrayOf()
        notifyDataSetChanged();
    }

    override fun getItemCount(): Int {
        return coupons.size
    }

    // Binding goes through this interface so onBindViewHolder can cast to the abstract base holder
    // and only call bind.
    interface CouponBinder {
        fun bind(content: Ticket, context: Context)
    }

    abstract class BaseCouponViewHolder(view: View) : RecyclerView.ViewHolder(view), CouponBinder {
    }

    inner class CouponItemViewHolder(view: View) : BaseCouponViewHolder(view) {

        override fun bind(content: Ticket, context: Context) {
            itemView.tag = content
            itemView.setOnClickListener(object : View.OnClickListener {

                override fun onClick(p0: View?) {
                    val tag = p0!!.tag as Ticket
                    listener(tag)
                }
            })
            // The coupon_tag image is hidden for every coupon in both styles.
            itemView.findViewById<ImageView>(R.id.coupon_tag).visibility = View.GONE
            // Falls back to ticket_name when name is null or empty; for example, name "" with
            // ticket_name "A" gives "A".
            var ticket_name = if (!content.name.isNullOrEmpty()) {
                content.name
            } else {
                content.ticket_name
            }
            if (type == 0) {
                itemView.findViewById<LinearLayout>(R.id.coupon_num_layout)
                        .setBackgroundResource(R.drawable.coupon_used_left_bg)
                itemView.findViewById<ImageView>(R.id.coupon_sel_tag).visibility = View.GONE
                // With no use date the text is cleared, since a reused row could still show a
                // previous coupon's date.
                if (!content.use_date.isNullOrEmpty()) {
                    itemView.findViewById<TextView>(R.id.coupon_date).text = context.getString(R.string.coupon_user_date_format, content.use_date);
                } else
                    itemView.findViewById<TextView>(R.id.coupon_date).text = ""
                itemView.findViewById<TextView>(R.id.coupon_title).text = ticket_name
            } else {
                // Visibility is set in both branches so a reused row drops a mark left over from
                // an earlier selected coupon.
                if (content.isSel)
                    itemView.findViewById<ImageView>(R.id.coupon_sel_tag).visibility = View.VISIBLE
                else
                    itemView.findViewById<ImageView>(R.id.coupon_sel_tag).visibility = View.GONE
                itemView.findViewById<LinearLayout>(R.id.coupon_num_layout)
                        .setBackgroundResource(R.drawable.coupon_left_bg)
                if (!content.end_date.isNullOrEmpty()) {
                    itemView.findViewById<TextView>(R.id.coupon_date).text = context.getString(R.string.coupon_date_format, content.end_date);
                } else
                    itemView.findViewById<TextView>(R.id.coupon_date).text = ""
                itemView.findViewById<TextView>(R.id.coupon_title).text = ticket_name
            }
            val textView = itemView.findViewById<TextView>(R.id.coupon_value)
            val formatStr = context.getString(R.string.symbol_price_format, content.price)
            val spannable = SpannableString(formatStr)
            // The span starts at index 1, so the first character of the formatted price keeps its
            // normal size and the rest is drawn 2.5 times larger. A 4-character result gets the
            // span on characters 1 to 3.
            spannable.setSpan(RelativeSizeSpan(2.5f), 1, formatStr?.length ?: 0, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            textView.text = spannable
            itemView.findViewById<TextView>(R.id.coupon_number).text = context.getString(R.string.coupon_number_format, content.ticket_no)
        }
    }
}
