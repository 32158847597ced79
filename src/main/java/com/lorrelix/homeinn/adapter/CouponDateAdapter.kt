/*
 * Lists dates and shows for each one whether a coupon is already chosen for it, coupons are still
 * usable, or none are. setData supplies the dates and three maps held by reference: date to ticket
 * ids, id to Ticket, and date to selected id. Binding picks each row's colours and status text
 * from these maps. Tapping a date that still has usable coupons starts CouponUseActivity for a
 * result, with the tapped string and all three maps in the extras; the context is cast to Activity
 * to launch it.
 */
package com.lorrelix.homeinn.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.CouponUseActivity
import com.lorrelix.homeinn.model.Ticket

import java.util.HashMap

class CouponDateAdapter(private val context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val dateList: MutableList<String> = mutableListOf()

    private var dateItems: Array<String> = arrayOf()

    internal var ticketsByDate: HashMap<String, Array<String>> = hashMapOf()

    internal var couponsById: HashMap<String, Ticket> = hashMapOf()

    internal var selectedIds: HashMap<String, String> = hashMapOf()

    private val inflater = LayoutInflater.from(context)

    fun setData(
        dates: Array<String>?, ticket: HashMap<String, Array<String>>,
        coupon: HashMap<String, Ticket>, sel: HashMap<String, String>
    ) {
        // Null dates become an empty array, so getItemCount returns 0.
        dateItems = dates ?: arrayOf()

        ticketsByDate = ticket

        couponsById = coupon

        selectedIds = sel

        // The maps are stored without copying, so later changes the caller makes to them show on
        // the next bind.
        notifyDataSetChanged()

    }

    // A date has usable coupons if its selected coupon or any coupon not yet selected elsewhere exists.
    private fun hasAvailableCoupons(date: String): Boolean {
        // Returns false early when either map is empty or the date has no ids or an empty id
        // array.
        if (ticketsByDate.size <= 0 || couponsById.size <= 0 ||
            ticketsByDate[date] == null || ticketsByDate[date]!!.isEmpty()
        ) {
            return false
        }
        val itemList = mutableListOf<Ticket>()
        for (id in ticketsByDate[date]!!.iterator()) {
            // An id counts if it is the one selected for this date, or if its coupon's isSel flag
            // is false. With ids [a, b], a selected and b.isSel true, only a counts, so the result
            // is true; with nothing selected and both flags true, the result is false.
            if (selectedIds[date] == null || id != selectedIds[date]) {
                // Every id listed under a date must be a key in couponsById, or the non-null
                // assertion throws.
                if (!couponsById[id]!!.isSel) {
                    itemList.add(couponsById[id]!!)
                }
            } else {
                itemList.add(couponsById[id]!!)
            }
        }
        return itemList.size > 0
    }

    override fun getItemCount(): Int {
        return dateItems.size
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        val view = inflater.inflate(R.layout.item_coupon_sel_date, parent, false)
        return DateViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        // Every holder here is a DateViewHolder, which extends BaseDateViewHolder.
        val h = holder as BaseDateViewHolder?
        h?.bind(dateItems[position], context)
    }

    inner class DateViewHolder(itemView: View) : BaseDateViewHolder(itemView) {

        override fun bind(content: String, context: Context) {
            val date = itemView.findViewById<TextView>(R.id.date_text)

            // Shows the string without its first five characters; a string shorter than five
            // characters makes substring throw.
            val text = content.substring(5, content.length)
            date.text = text

            // The full string is stored so the click handler looks up the maps with the same key
            // used at bind time.
            itemView.tag = content

            itemView.setOnClickListener { v ->
                if (v.tag == null) return@setOnClickListener
                val t = v.tag as String
                // Dates with no usable coupons ignore taps.
                if (hasAvailableCoupons(t)) {
                    val intent = Intent(context, CouponUseActivity::class.java)
                    intent.putExtra("time", t)
                    val bundle = Bundle()
                    bundle.putSerializable("date_ticket", ticketsByDate)
                    bundle.putSerializable("coupon_item", couponsById)
                    bundle.putSerializable("sel_ticket", selectedIds)
                    intent.putExtras(bundle)
                    (context as Activity?)?.startActivityForResult(intent, 120)
                }
            }

            when {
                // This branch comes first, so a date with a selection shows the selected ticket's
                // price whatever else is usable. The selected id must be a key in couponsById, or
                // the non-null assertion throws.
                selectedIds[content] != null -> {
                    itemView.findViewById<TextView>(R.id.date_text).setTextColor(
                        ResourcesCompat.getColor(
                            context.resources,
                            R.color.normal_text_color,
                            context.theme
                        )
                    )
                    itemView.findViewById<TextView>(R.id.date_coupon_status_text).setTextColor(
                        ResourcesCompat.getColor(
                            context.resources,
                            R.color.special_text_color,
                            context.theme
                        )
                    )
                    val ticket = couponsById[selectedIds[content]!!]!!
                    itemView.findViewById<TextView>(R.id.date_coupon_status_text).text =
                        context.getString(R.string.coupon_use_format, ticket.price)
                }
                // Nothing is selected yet, but usable coupons remain: the date keeps normal colour
                // and the status reads in grey.
                hasAvailableCoupons(content) -> {
                    itemView.findViewById<TextView>(R.id.date_text).setTextColor(
                        ResourcesCompat.getColor(
                            context.resources,
                            R.color.normal_text_color,
                            context.theme
                        )
                    )
                    itemView.findViewById<TextView>(R.id.date_coupon_status_text).setTextColor(
                        ResourcesCompat.getColor(
                            context.resources,
                            R.color.gray_text_color,
                            context.theme
                        )
                    )
                    itemView.findViewById<TextView>(R.id.date_coupon_status_text).text =
                        context.getString(R.string.label_no_coupon_use)
                }
                else -> {
                    itemView.findViewById<TextView>(R.id.date_text).setTextColor(
                        ResourcesCompat.getColor(
                            context.resources,
                            R.color.gray_text_color,
                            context.theme
                        )
                    )
                    itemView.findViewById<TextView>(R.id.date_coupon_status_text).setTextColor(
                        ResourcesCompat.getColor(
                            context.resources,
                            R.color.gray_text_color,
                            context.theme
                        )
                    )
                    itemView.findViewById<TextView>(R.id.date_coupon_status_text).text =
                        context.getString(R.string.label_no_coupon)
                }
            }
        }
    }

    /**
     * Lets onBindViewHolder call bind without knowing the concrete holder type.
     */
    abstract class BaseDateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        DateBinder

    interface DateBinder {
        fun bind(content: String, context: Context)
    }
}
