/*
 * Shows bank cards in a RecyclerView, one item_union_card row per entry of unionInfos.
 * setUnionInfos swaps in a new array, turning null into an empty one, and asks the list to redraw.
 * unionInfos is also a public field through @JvmField, so assigning it directly skips that redraw.
 * Each bind fills the bank name and card number, tints its own copy of the card background, and
 * loads the logo with Glide. The context must be an Activity, since binding casts it.
 */
package com.lorrelix.homeinn.adapter

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.BankCard

class UnionCardAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var context = context
    @JvmField
    var unionInfos: Array<BankCard> = arrayOf()

    override fun onCreateViewHolder(group: ViewGroup?, i: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(context)
        val cardView = inflater.inflate(R.layout.item_union_card, group,false)
        return UnionCardViewHolder(cardView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        val viewHolder = holder as UnionCardViewHolder?
        if (viewHolder != null) {
            // position indexes unionInfos directly; getItemCount reports the same array's size,
            // which keeps positions in range.
            val unionInfo = unionInfos[position]
            viewHolder.itemView.findViewById<TextView>(R.id.union_bank_name).text = unionInfo.BankName
            viewHolder.itemView.findViewById<TextView>(R.id.union_card_num).text = unionInfo.BankNo
            // mutate() gives this row its own drawable state, so setColor does not recolour other
            // rows built from the same resource; the cast expects the resource to be a
            // GradientDrawable.
            val back = ResourcesCompat.getDrawable(context.resources, R.drawable.coupon_red_bg, context.theme)?.mutate() as GradientDrawable
            // Use the card's colour only when it is a "#RRGGBB" or "#AARRGGBB" value
            back.setColor(Color.parseColor(if ((!unionInfo.color.isNullOrEmpty() && (unionInfo.color.length == 7 || unionInfo.color.length == 9) && unionInfo.color[0] == '#') ) unionInfo.color else  "#FFcd9b54"))
            viewHolder.itemView.findViewById<FrameLayout>(R.id.union_card_bg).background = back
            // Glide is not started for an Activity that is finishing.
            if (!(context as Activity).isFinishing) {
                // error() and fallback() both use default_union_icon, so a failed load or a
                // missing model shows that icon in place of a logo.
                Glide.with(context as Activity).load(if (unionInfo.icon.isNullOrEmpty()) "" else unionInfo.icon).error(R.drawable.default_union_icon).fallback(R.drawable.default_union_icon).into(viewHolder.itemView.findViewById<ImageView>(R.id.union_card_logo))
            }
        }
    }

    override fun getItemCount(): Int {
        return unionInfos.size
    }

    /**
     * Accepts null as "no cards".
     */
    fun setUnionInfos(cjs: Array<BankCard>?) {
        this.unionInfos = cjs ?: arrayOf()
        notifyDataSetChanged()
    }

    class UnionCardViewHolder(view: View): RecyclerView.ViewHolder(view)

}
