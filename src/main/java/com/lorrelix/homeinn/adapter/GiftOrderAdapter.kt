/*
 * Lists gift-card orders. setOrders replaces the array and redraws every row. Each bind then picks
 * the status label, its colour, the row's enabled state, the visible action buttons and their
 * click targets from the order's status and use_status. The buttons open GiftOrderPayActivity or
 * GiftVerifyActivity with the order_no extra, and a tap on the layout_gift area goes to the
 * onItemClick callback given at construction. Holders are recycled, so every status branch sets
 * the text, colour, enabled flag and visibility of all three buttons; this keeps state from a
 * previously bound order from carrying over.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.content.Intent
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.GiftOrderPayActivity
import com.lorrelix.homeinn.activity.GiftVerifyActivity
import com.lorrelix.homeinn.model.Order
import kotlinx.android.synthetic.main.item_gift_order.view.*

class GiftOrderAdapter(val context: Context, private val onItemClick: (Order) -> Unit) : RecyclerView.Adapter<GiftOrderAdapter.GiftOrderViewHolder>() {
    // Starts empty, so getItemCount returns 0 until setOrders is called.
    private var orders: Array<Order> = arrayOf()

    fun setOrders(orders: Array<Order>?) {
        // A null argument becomes an empty array, clearing the list. notifyDataSetChanged then
        // rebinds all visible rows.
        this.orders = orders ?: arrayOf()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): GiftOrderViewHolder {
        // Inflates with the parent's context and attachToRoot false, because RecyclerView adds the
        // view itself.
        return GiftOrderViewHolder(LayoutInflater.from(parent?.context).inflate(R.layout.item_gift_order, parent, false))
    }

    override fun getItemCount(): Int = orders.size

    override fun onBindViewHolder(holder: GiftOrderViewHolder?, position: Int) {
        // A null holder is skipped and nothing is bound.
        if (holder == null) return
        orders[position].let { order ->
            holder.itemView.item_order_type.text = if (order.card_attr == "V") "电子卡${order.num}张" else "实体卡${order.num}张"
            holder.itemView.item_price_text.text = "${order.total_amt}"
            // Status "0" means awaiting payment. "2" and "F" are split further by use_status. "4"
            // and any unrecognised code are both shown as cancelled, greyed out and disabled.
            when(order.status) {
                "0" -> {
                    holder.itemView.item_order_status.text = context.getString(R.string.label_must_pay)
                    holder.itemView.item_order_status.setTextColor(ResourcesCompat.getColor(context.resources, R.color.special_text_color, context.theme))
                    // Logs the gift_order_list_pay analytics event before opening the payment
                    // screen for this order.
                    holder.itemView.pay_btn.setOnClickListener {
                        MobclickAgent.onEvent(context, "gift_order_list_pay")

                        context.startActivity(Intent(context, GiftOrderPayActivity::class.java)
                                .putExtra("order_no", order.order_no))
                    }
                    holder.itemView.isEnabled = true
                    holder.itemView.pay_btn.visibility = View.VISIBLE
                    holder.itemView.receive_btn.visibility = View.GONE
                    holder.itemView.look_pwd_btn.visibility = View.GONE
                }
                "2", "F" -> {
                    // Only use_status "N" shows the receive button next to look_pwd_btn. Any other
                    // value, including null, falls to the else branch, which shows only
                    // look_pwd_btn.
                    if (order.use_status == "N") {
                        holder.itemView.item_order_status.setTextColor(ResourcesCompat.getColor(context.resources, R.color.special_text_color, context.theme))
                        holder.itemView.item_order_status.text = context.getString(R.string.label_must_receive)
                        holder.itemView.pay_btn.visibility = View.GONE
                        holder.itemView.receive_btn.visibility = View.VISIBLE
                        holder.itemView.look_pwd_btn.visibility = View.VISIBLE
                        holder.itemView.isEnabled = true
                        // Both buttons open GiftVerifyActivity with the same order_no. The receive
                        // button passes type 0 and look_pwd_btn passes type 1.
                        holder.itemView.receive_btn.setOnClickListener {
                            MobclickAgent.onEvent(context, "gift_order_list_exchange")
                            context.startActivity(Intent(context, GiftVerifyActivity::class.java)
                                    .putExtra("type", 0)
                                    .putExtra("order_no", order.order_no))
                        }
                        holder.itemView.look_pwd_btn.setOnClickListener {
                            MobclickAgent.onEvent(context, "gift_order_list_check")
                            context.startActivity(Intent(context, GiftVerifyActivity::class.java)
                                    .putExtra("type", 1)
                                    .putExtra("order_no", order.order_no))
                        }
                    } else {
                        holder.itemView.item_order_status.setTextColor(ResourcesCompat.getColor(context.resources, R.color.normal_text_color, context.theme))
                        holder.itemView.item_order_status.text = context.getString(R.string.label_receive)
                        holder.itemView.pay_btn.visibility = View.GONE
                        holder.itemView.isEnabled = true
                        holder.itemView.look_pwd_btn.visibility = View.VISIBLE
                        holder.itemView.receive_btn.visibility = View.GONE
                        // Unlike the look_pwd_btn listener in the "N" branch, this one logs no
                        // analytics event before starting the activity.
                        holder.itemView.look_pwd_btn.setOnClickListener {
                            context.startActivity(Intent(context, GiftVerifyActivity::class.java)
                                    .putExtra("type", 1)
                                    .putExtra("order_no", order.order_no))
                        }
                    }
                }
                "4" -> {
                    holder.itemView.item_order_status.text = context.getString(R.string.label_canceled)
                    holder.itemView.item_order_status.setTextColor(ResourcesCompat.getColor(context.resources, R.color.gray_text_color, context.theme))
                    holder.itemView.pay_btn.visibility = View.GONE
                    holder.itemView.receive_btn.visibility = View.GONE
                    holder.itemView.look_pwd_btn.visibility = View.GONE
                    // The row is disabled only for cancelled or unknown statuses. The three
                    // listeners set by earlier binds stay attached, but their buttons are hidden.
                    holder.itemView.isEnabled = false
                }
                else -> {
                    // Any status other than "0", "2", "F" and "4" is rendered exactly like a
                    // cancelled order.
                    holder.itemView.item_order_status.text = context.getString(R.string.label_canceled)
                    holder.itemView.item_order_status.setTextColor(ResourcesCompat.getColor(context.resources, R.color.gray_text_color, context.theme))
                    holder.itemView.pay_btn.visibility = View.GONE
                    holder.itemView.receive_btn.visibility = View.GONE
                    holder.itemView.look_pwd_btn.visibility = View.GONE
                    holder.itemView.isEnabled = false
                }
            }
            // Set on every bind, whatever the status, so a recycled row always reports the order
            // at its current position.
            holder.itemView.layout_gift.setOnClickListener {
                onItemClick(order)
            }
        }
    }

    // A plain holder: the row's child views are reached through the synthetic view extensions on
    // itemView.
    inner class GiftOrderViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
