/*
 * Lists gift-card records. setCards swaps in a new array, with null becoming empty, and redraws
 * all rows. Each bind shows the card type label, the value in 元, the card number and the date. A
 * tap anywhere on the row passes that CardInfo to the callback given at construction.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.CardInfo
import kotlinx.android.synthetic.main.item_gift_record.view.*

/**
 * 礼品卡记录列表 adapter
 */
class GiftRecordAdapter(val context: Context, private val onItemClick: (CardInfo) -> Unit) : RecyclerView.Adapter<GiftRecordAdapter.GiftRecordViewHolder>() {
    private var cards: Array<CardInfo> = arrayOf()

    fun setCards(cards: Array<CardInfo>?) {
        this.cards = cards ?: arrayOf()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): GiftRecordViewHolder {
        return GiftRecordViewHolder(LayoutInflater.from(parent?.context).inflate(R.layout.item_gift_record, parent, false))
    }

    override fun getItemCount(): Int = cards.size

    override fun onBindViewHolder(holder: GiftRecordViewHolder?, position: Int) {
        if (holder == null) return
        cards[position].let { card ->
            if (card.card_attr == "V") {
                holder.itemView.card_type.text = context.getString(R.string.label_e_card)
            } else {
                holder.itemView.card_type.text = context.getString(R.string.label_card)
            }
            // The value is printed with 元 appended, so a value of 100 shows as "100元".
            holder.itemView.card_value.text = "${card.value}元"
            holder.itemView.card_no.text = card.card_no
            holder.itemView.use_date.text = card.date
            // The listener is replaced on every bind so that a recycled row passes its current
            // card, not one bound earlier.
            holder.itemView.setOnClickListener {
                onItemClick(card)
            }
        }
    }

    inner class GiftRecordViewHolder(view: View): RecyclerView.ViewHolder(view)
}
