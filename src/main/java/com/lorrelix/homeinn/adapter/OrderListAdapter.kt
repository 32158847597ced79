/*
 * Shows Order2 records as RecyclerView rows: hotel and room text, a status label chosen from
 * order_status or from certain pay methods, booking dates, and either points or total price
 * depending on flag. The list is replaced through setOrders or shortened through removeOrder, and
 * each change triggers a full refresh. A row tap goes to the itemClick callback given to the
 * constructor. The leave, again and pay buttons read their bound order from their view tag and
 * pass it to listeners set through the setters; while a listener is unset, its button does
 * nothing.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.Order2 as Order
import com.lorrelix.homeinn.util.HotelUtils
import kotlinx.android.synthetic.main.item_order.view.*

class OrderListAdapter(private val context: Context, private val itemClick: (Order) -> Unit) : RecyclerView.Adapter<OrderListAdapter.OrderViewHolder>() {

    private val comparator = OrderComparator()
    // Starts empty, so getItemCount is 0 until setOrders supplies data.
    private var orders: Array<Order> = emptyArray<Order>()
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun onBindViewHolder(holder: OrderViewHolder?, i: Int) {
        if (holder == null) return
        val at = orders[i]
        val ctx = context
        holder.itemView.tag = at
        holder.itemView.setOnClickListener {
            holder.itemClick(at)
        }

        holder.itemView.item_hotel_name.text = at.hotel_name
        holder.itemView.item_hotel_des.text = ctx.getString(R.string.order_room_des_format, at.room_name, at.amount)
        // order status
        if ((at.order_status == "P" && at.pay_method != null) && (at.pay_method == "App阿里旅行信用住" || at.pay_method == "官网阿里旅行信用住"))
            holder.itemView.item_order_status.setText(R.string.label_ali_credit)
        else {
            // order_status must be non-null or this throws. "W" and "B" share the must-pay label,
            // and any code not listed falls to the canceled label.
            holder.itemView.item_order_status.setText(
                    when (at.order_status!!) {
                        "W" -> R.string.label_must_pay
                        "D" -> R.string.label_guarantee
                        "B" -> R.string.label_must_pay
                        "O" -> R.string.label_check_out
                        "I" -> R.string.label_check_in
                        "R" -> R.string.label_book
                        "A" -> R.string.label_must_review
                        "F" -> R.string.label_cancel_failed
                        "P" -> R.string.label_pay
                        "Q" -> R.string.label_cancel_wait
                        else -> R.string.label_canceled
                    })

            // Only "A" and "F" are shown in red; every other status uses the special text color.
            when (at.order_status) { //可以根据order_status,设置数据
                "A" -> holder.itemView.item_order_status.setTextColor(Color.RED)
                "F" -> holder.itemView.item_order_status.setTextColor(Color.RED)
                else -> holder.itemView.item_order_status.setTextColor(ContextCompat.getColor(ctx, R.color.special_text_color))
            }
        }
        // time
        if (at.flag == 2) {
            // substring keeps the first ten characters, so start_date (and end_date in the other
            // branch) must be non-null and at least ten characters long, or binding throws. flag 2
            // shows only the start day with the hourly label.
            holder.itemView.item_book_date.text = at.start_date!!.substring(0, 10)
            holder.itemView.item_book_night.setText(R.string.label_order_hour)

        } else {
            holder.itemView.item_book_date.text = ctx.getString(R.string.text_two_line_date, at.start_date!!.substring(0, 10),
                    at.end_date!!.substring(0, 10))
            // The day count from HotelUtils is turned into a string and placed into the
            // date_format resource.
            holder.itemView.item_book_night.text = ctx.getString(R.string.date_format,
                    HotelUtils.dayCountFromSafe(at.start_date, at.end_date).toString())
        }

        // total price
        if (at.flag == 4) {
            holder.itemView.item_price_tag_text.visibility = View.GONE
            holder.itemView.item_score_tag_text.visibility = View.VISIBLE
            holder.itemView.item_price_text.text = if (at.score >= 0) at.score.toString() else ""
        } else {
            holder.itemView.item_score_tag_text.visibility = View.GONE
            holder.itemView.item_price_tag_text.visibility = View.VISIBLE
            holder.itemView.item_price_text.setText(at.total_price.toString())
        }

        // Leave shows only for status "O" with a non-empty left_url.android_url; pay shows only
        // for "R", "W" and "B".
        holder.itemView.leave_btn.visibility = if (at.order_status == "O" && at.left_url != null && !at.left_url!!.android_url.isNullOrEmpty()) View.VISIBLE else View.GONE
        holder.itemView.pay_btn.visibility = if (at.order_status == "R" || at.order_status == "W" || at.order_status == "B") View.VISIBLE else View.GONE
        // Each button's tag holds the order bound at this point, so a click on a reused view
        // reports the order it currently shows.
        holder.itemView.leave_btn.tag = at
        holder.itemView.leave_btn.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                val order = p0?.tag as Order
                selectListener?.onSelect(order)
            }
        })
        holder.itemView.again_btn.tag = at
        holder.itemView.again_btn.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                val order = p0?.tag as Order
                deleteListener?.onDelete(order)
            }
        })
        holder.itemView.pay_btn.tag = at
        holder.itemView.pay_btn.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                val order = p0?.tag as Order
                payListener?.onPay(order)
            }

        })
    }

    override fun onCreateViewHolder(group: ViewGroup?, i: Int): OrderViewHolder {
        val view = inflater.inflate(R.layout.item_order, group, false)
        return OrderViewHolder(view, itemClick)
    }

    inner class OrderViewHolder(view: View, val itemClick: (Order) -> Unit) : RecyclerView.ViewHolder(view)

    fun setOrders(ats: Array<Order>?) {
        if (ats == null)
            /**
             * null clears the list instead of keeping the old orders.
             */
            orders = emptyArray<Order>()
        else
            orders = ats
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return orders.size
    }

    override fun getItemId(position: Int): Long {
        // Ids equal positions, so after removeOrder the same order gets a different id.
        return position.toLong()
    }

    fun getOrder(i: Int): Order? {
        // An out-of-range index returns null instead of throwing.
        if (i < orders.size && i >= 0) {
            return orders[i]
        }
        return null
    }

    fun removeOrder(i: Int) {
        if (i < orders.size && i >= 0) {
            // Arrays have a fixed size, so the order is removed through a mutable copy; an
            // out-of-range index leaves the list unchanged.
            val list = orders.toMutableList()
            list.removeAt(i)
            orders = list.toTypedArray()
            notifyDataSetChanged()
        }
    }

    private class OrderComparator : Comparator<Order> {
        override fun compare(at1: Order, at2: Order): Int {
            val l = if (at1.order_status == "R" || at1.order_status == "P"
                    || at1.order_status == "W" || at1.order_status == "D"
                    || at1.order_status == "I" || at1.order_status == "B")
                1
            else
                2
            val r = if (at2.order_status == "R" || at2.order_status == "P"
                    || (at2.order_status == "W" ) || at2.order_status == "D" ||
                    (at2.order_status == "I" ) || at2.order_status == "B") 1 else
                        2
            return Integer.compare(l, r)
        }
    }

    interface DeleteListener {
        fun onDelete(order: Order)
    }

    interface SelectListener {
        fun onSelect(order: Order)
    }

    interface PayListener {
        fun onPay(order: Order)
    }

    // All three are null until their setters run, and the safe calls in the button handlers then
    // skip the callback.
    private var deleteListener: DeleteListener? = null
    private var selectListener: SelectListener? = null
    private var payListener: PayListener? = null

    fun setDeleteListener(deleteListener: DeleteListener) {
        this.deleteListener = deleteListener
    }

    fun setSelectListener(selectListener: SelectListener) {
        this.selectListener = selectListener
    }

    fun setPayListener(payListener: PayListener) {
        this.payListener = payListener
    }


}
