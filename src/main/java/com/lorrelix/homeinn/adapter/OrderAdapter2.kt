/*
 * Shows a list of orders as cards, each listing its products, an item count, a price line and an
 * express-fee row. setOrders replaces the whole array and refreshes the list, and getItemCount and
 * onBindViewHolder both read that same array. Each bind rebuilds the product rows inside
 * layout_store from scratch, then points the card's click at itemClick with the bound order.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.Order4
import com.lorrelix.homeinn.view.RoundImageView

class OrderAdapter2(private val context: Context, private val itemClick: (order: Order4) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val inflater = LayoutInflater.from(context)
    /**
     * Starts empty, so getItemCount is 0 until setOrders is called; it is only ever replaced as a
     * whole.
     */
    private var orders: Array<Order4> = arrayOf()

    inner class OrderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        // Keeps the order it was created with; every bind sets a new listener, so a recycled card
        // always reports the order it now shows.
        inner class OrderItemClickListener(private val order: Order4) : View.OnClickListener {
            override fun onClick(view: View?) {
                itemClick(order)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        // A null holder fails at !!, and a holder not made by onCreateViewHolder fails the cast.
        val orderViewHolder = (holder as OrderViewHolder?)!!
        val order: Order4 = orders[position]
        val storeCount = order.products.size
        // clear rows left over from a recycled holder before listing the products
        orderViewHolder.itemView.findViewById<LinearLayout>(R.id.layout_store).removeAllViews()
        // One item_store row per product, freshly inflated, so each row's split line starts from
        // the layout's default visibility.
        var i: Int = 0
        while (i < storeCount) {
            val view = inflater.inflate(R.layout.item_store, null)

            Glide.with(context).load(order.products[i].pic).error(R.drawable.default_homeinns_icon).fallback(R.drawable.default_homeinns_icon).into(view.findViewById<View>(R.id.store_icon) as RoundImageView)
            (view.findViewById<View>(R.id.store_title) as TextView).text = order.products[i].title
            (view.findViewById<View>(R.id.store_feature) as TextView).text = order.products[i].feature
            (view.findViewById<View>(R.id.store_status) as TextView).text = order.products[i].status
            // Both branches set a color, so the text color depends only on whether the status
            // equals this literal.
            if (order.products[i].status == "已取消") {
                (view.findViewById<View>(R.id.store_status) as TextView).setTextColor(ResourcesCompat.getColor(context.resources, R.color.gray_text_color, context.theme))
            } else {
                (view.findViewById<View>(R.id.store_status) as TextView).setTextColor(ResourcesCompat.getColor(context.resources, R.color.special_text_color, context.theme))
            }
            // A single product leaves the split line at its layout default; with two or more,
            // every row shows it, the last one included.
            if (order.products.size > 1) {
                view.findViewById<View>(R.id.store_split).visibility = View.VISIBLE
            }
            orderViewHolder.itemView.findViewById<LinearLayout>(R.id.layout_store).addView(view)
            i += 1
        }
        (orderViewHolder.itemView.findViewById<View>(R.id.store_amount) as TextView).text = "共" + order.amount.toString() + "件商品"
        // A zero score shows only the price and its unit; any other score is put in front, so
        // score 200 and price 58 show 200, the score unit, then 58.
        when (order.total_score) {
            0 -> (orderViewHolder.itemView.findViewById<View>(R.id.store_total_price) as TextView).text = order.total_price.toString() + "元"
            else -> (orderViewHolder.itemView.findViewById<View>(R.id.store_total_price) as TextView).text = order.total_score.toString() + "积分+" + order.total_price.toString() + "元"
        }
        // Visibility is set in both cases because a recycled card may come from an order whose fee
        // was different.
        when (order.express_fee) {
            0 -> orderViewHolder.itemView.findViewById<View>(R.id.store_express_fee).visibility = View.GONE
            else -> orderViewHolder.itemView.findViewById<View>(R.id.store_express_fee).visibility = View.VISIBLE
        }
        orderViewHolder.itemView.tag = order
        orderViewHolder.itemView.setOnClickListener(orderViewHolder.OrderItemClickListener(order))
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        val view = inflater.inflate(R.layout.item_store_order, parent, false)
        return OrderViewHolder(view)
    }

    fun setOrders(newOrders: Array<Order4>?) {
        // A null array becomes an empty one, so the list is cleared rather than left as it was.
        this.orders = newOrders ?: arrayOf()
        this.notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return orders.size
    }
}
