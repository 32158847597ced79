/*
 * Shows ticket groups as tappable headers in a RecyclerView, with each expanded group's tickets
 * listed as rows beneath it. buildItems flattens the groups into three maps keyed by adapter
 * position (view type, bound item, group index), and getItemCount reads only rowCount, so the
 * caller must store buildItems' result there before notifying. onBindViewHolder passes each holder
 * its item and group index. Tapping a header flips its expanded flag, rebuilds the maps and
 * refreshes the list; tapping a ticket opens CouponDetailActivity with the ticket in the intent
 * extras.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.CouponDetailActivity
import com.lorrelix.homeinn.model.Ticket
import com.lorrelix.homeinn.model.TicketGroup

class CouponAdapter3 private constructor(private val context: Context, private val listener: (Ticket) -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Uses a listener that does nothing.
     */
    constructor(context: Context) : this(context, {})

    var packages: Array<TicketGroup> = arrayOf()

    /**
     * Read by group index, in step with packages, so it must hold at least as many entries as
     * packages before buildItems runs.
     */
    var expanded: BooleanArray = booleanArrayOf()

    private val inflater = LayoutInflater.from(context)

    /**
     * Header positions map to their index in packages; coupon rows have no entry and are bound
     * with -1.
     */
    private val packageIndexes = hashMapOf<Int, Int>()

    private val viewTypes = hashMapOf<Int, Int>()

    private val items = hashMapOf<Int, Any>()

    /**
     * Not kept in step by itself: set it from buildItems' result, as the header click handler
     * does.
     */
    var rowCount = 0

    companion object {
        private const val TYPE_PACKAGE = 0x10

        private const val TYPE_COUPON = 0x20

        /**
         * Enlarges every character after the first to 2.5 times its size; for "X120" the "X" stays
         * normal and "120" is enlarged. Null text gives an end of 0.
         */
        fun makeEnlargedSpan(text: String?): Spannable {
            val spannable = SpannableString(text)
            spannable.setSpan(
                RelativeSizeSpan(2.5f), 1,
                text?.length ?: 0, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            return spannable
        }
    }

    // Flattens the packages, and the coupons of expanded packages, into adapter positions; returns the count.
    fun buildItems(): Int {
        viewTypes.clear()
        items.clear()
        // Starting at -1 lets the pre-increment give the first row position 0. Two groups with the
        // first expanded over 3 tickets give header 0, coupons 1 to 3 and header 4, so 5 is
        // returned.
        var pos = -1
        packages.forEachIndexed { index, p ->
            viewTypes[++pos] = TYPE_PACKAGE
            items[pos] = p
            packageIndexes[pos] = index

            if (expanded[index]) {
                p.items.forEach { item ->
                    viewTypes[++pos] = TYPE_COUPON
                    items[pos] = item
                }
            }
        }
        // pos is the last position used, so the count is pos + 1; with no packages this returns 0.
        return if (pos < 0) 0 else pos + 1
    }

    override fun getItemCount(): Int {
        return rowCount
    }

    override fun getItemViewType(position: Int): Int {
        // A position missing from the map gives 0, which matches neither type, so
        // onCreateViewHolder's else branch builds a coupon row.
        return viewTypes[position] ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_PACKAGE -> {
                val v = inflater.inflate(R.layout.item_coupon_package, parent, false)
                PackageViewHolder(v)
            }
            TYPE_COUPON -> {
                val v = inflater.inflate(R.layout.item_coupon, parent, false)
                CouponViewHolder(v)
            }
            else -> {
                val v = inflater.inflate(R.layout.item_coupon, parent, false)
                CouponViewHolder(v)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        // Both holder classes extend BaseViewHolder, so the cast holds for any holder this adapter
        // creates.
        val h = holder as BaseViewHolder?
        h?.bind(items[position], context, packageIndexes[position] ?: -1)
    }


    abstract class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        ItemBinder

    interface ItemBinder {
        fun bind(item: Any?, context: Context, position: Int)
    }

    inner class PackageViewHolder(itemView: View
    ) : BaseViewHolder(itemView) {
        override fun bind(item: Any?, context: Context, position: Int) {
            val p = item as TicketGroup

            itemView.findViewById<TextView>(R.id.package_name).text =
                    context.getString(R.string.coupon_package_name_format, p.value)

            itemView.findViewById<TextView>(R.id.package_num).text =
                context.getString(R.string.coupon_format, p.items.size.toString())

            // The group index sits in the tag so the click handler reads the index from the view's
            // latest binding, since holders are recycled.
            itemView.findViewById<LinearLayout>(R.id.coupon_package_layout).tag = position

            itemView.findViewById<LinearLayout>(R.id.coupon_package_layout).setOnClickListener { v ->
                val pos = v.tag as Int
                expanded[pos] = !expanded[pos]
                // The maps are rebuilt before the refresh so the new row count and view types are
                // in place when rows are rebound.
                rowCount = buildItems()
                notifyDataSetChanged()
            }

            // The divider is shown only while the group is collapsed.
            itemView.findViewById<View>(R.id.coupon_split).visibility = if (expanded[position]) View.GONE else View.VISIBLE
        }
    }

    inner class CouponViewHolder(itemView: View) : BaseViewHolder(
        itemView
    ) {
        override fun bind(item: Any?, context: Context, position: Int) {
            val c = item as Ticket

            // Taps read the ticket back from the tag, which always holds the item of the latest
            // binding.
            itemView.tag = item
            itemView.setOnClickListener { v ->
                val ticket1 = v.tag as Ticket
                val intent = Intent(context, CouponDetailActivity::class.java)
                val bundle = Bundle()
                bundle.putSerializable("coupon_item", ticket1)
                intent.putExtras(bundle)
                context.startActivity(intent)
            }

            itemView.findViewById<ImageView>(R.id.coupon_tag).visibility = View.GONE

            itemView.findViewById<ImageView>(R.id.coupon_sel_tag).visibility = View.GONE

            itemView.findViewById<LinearLayout>(R.id.coupon_num_layout).setBackgroundResource(R.drawable.coupon_left_bg)

            if (c.end_date.isNullOrEmpty()) {
                itemView.findViewById<TextView>(R.id.coupon_date).text = ""
            } else {
                itemView.findViewById<TextView>(R.id.coupon_date).text =
                        context.getString(R.string.coupon_date_format, c.end_date)
            }

            // Falls back to ticket_name when name is null or empty.
            val name = if (c.name.isNullOrEmpty()) c.ticket_name else c.name

            itemView.findViewById<TextView>(R.id.coupon_title).text = name

            itemView.findViewById<TextView>(R.id.coupon_value).text =
                    makeEnlargedSpan(context.getString(R.string.symbol_price_format, c.price))

            itemView.findViewById<TextView>(R.id.coupon_number).text =
                    context.getString(R.string.coupon_number_format, c.ticket_no)
        }
    }
}
