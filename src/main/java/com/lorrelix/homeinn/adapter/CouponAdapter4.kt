/*
 * Shows coupon products in a RecyclerView. Each row is inflated from item_coupon into a
 * CouponViewHolder, and onBindViewHolder passes the product at that position to the holder's
 * bindProduct, which fills in the row's views. The public coupons array is read directly by
 * getItemCount and by binding. Assigning it does not notify the adapter, so the caller must
 * refresh the list after replacing it.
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
import com.lorrelix.homeinn.model.CouponProduct

/**
 * 礼券商品列表 adapter
 */
class CouponAdapter4(val context: Context) : RecyclerView.Adapter<CouponAdapter4.BaseCouponViewHolder>() {
    var coupons: Array<CouponProduct> = arrayOf()

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): BaseCouponViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_coupon, parent, false)
        return CouponViewHolder(view)
    }

    override fun onBindViewHolder(holder: BaseCouponViewHolder?, position: Int) {
        holder?.bindProduct(coupons[position])
    }

    override fun getItemCount(): Int = coupons.size

    interface ProductBinder {
        fun bindProduct(product: CouponProduct)
    }

    /**
     * Joins ViewHolder with ProductBinder so the adapter can bind any subclass through bindProduct
     * alone.
     */
    abstract class BaseCouponViewHolder(view: View): ProductBinder, RecyclerView.ViewHolder(view)

    inner class CouponViewHolder(view: View): BaseCouponViewHolder(view) {
        override fun bindProduct(product: CouponProduct) {
            // The tag is hidden and the background is set on every bind, so a recycled row always
            // ends up in the same state.
            itemView.findViewById<ImageView>(R.id.coupon_tag).visibility = View.GONE
            itemView.findViewById<LinearLayout>(R.id.coupon_num_layout).setBackgroundResource(R.drawable.goods_left_bg)
            val couponValue = itemView.findViewById<TextView>(R.id.coupon_value)
            val str = context.getString(R.string.symbol_price_format, product.price)
            val span = SpannableString(str).apply {
                // The span runs from index 1 to the end, so the first character stays at normal
                // size and everything after it is drawn 2.5 times larger.
                setSpan(RelativeSizeSpan(2.5f), 1, str?.length ?: 0, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            couponValue.text = span
            itemView.findViewById<TextView>(R.id.coupon_number).text = product.code
            itemView.findViewById<TextView>(R.id.coupon_title).text = product.name
            itemView.findViewById<TextView>(R.id.coupon_date).text = product.end_date
        }
    }
}
