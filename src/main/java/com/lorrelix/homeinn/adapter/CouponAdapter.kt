/*
 * Shows a list of coupon products, one fixed-layout card per entry of the products array. The
 * caller assigns products and must refresh the adapter itself, since the setter does not notify
 * the list. Every card is built by CouponItemHolder, which fills the price, code, name and end
 * date.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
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
import com.lorrelix.homeinn.model.CouponProduct

class CouponAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Replacing this array does not refresh the list; the caller has to call a notify method
     * afterwards.
     */
    var products = arrayOf<CouponProduct>()

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        (holder as CouponViewHolder?)!!.bindProduct(products[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.item_coupon, parent, false)
        return CouponItemHolder(view)
    }

    override fun getItemCount() = products.size

    interface ProductBindable {
        fun bindProduct(product: CouponProduct)
    }

    abstract class CouponViewHolder(view: View) : RecyclerView.ViewHolder(view), ProductBindable
    /**
     * Each bind hides the tag icon and sets a fixed background, so a recycled card looks the same
     * for every product.
     */
    inner class CouponItemHolder(view: View) : CouponViewHolder(view) {
        override fun bindProduct(product: CouponProduct) {
            itemView.findViewById<ImageView>(R.id.coupon_tag).visibility = View.GONE
            itemView.findViewById<LinearLayout>(R.id.coupon_num_layout).setBackgroundResource(R.drawable.breakfast_left_bg)
            // The price goes into a string resource as a format argument; the resulting text is
            // then styled by character position.
            val statement = context.getString(R.string.symbol_price_format, product.price)
            val spanText = SpannableString(statement)
            // The span runs from the second character to the end, enlarging everything after the
            // first character to 2.5 times its size.
            spanText.setSpan(RelativeSizeSpan(2.5f), 1, statement?.length ?: 0, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            itemView.findViewById<TextView>(R.id.coupon_value).text = spanText
            itemView.findViewById<TextView>(R.id.coupon_number).text = product.code
            itemView.findViewById<TextView>(R.id.coupon_title).text = product.name
            itemView.findViewById<TextView>(R.id.coupon_date).text = product.end_date
        }

    }
}
