/*
 * Shows a list of City cards, binding each card's image, name and pinyin from strategyCities. Each
 * card's height is derived from the wh argument. setStrategyCities replaces the array and redraws
 * the list. A tap on a card passes its City to the onClick callback through ItemClickListener.
 */
package com.lorrelix.homeinn.adapter

import android.app.Activity
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.bumptech.glide.Glide
import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.City
import kotlinx.android.synthetic.main.item_strategy_city.view.*

class StrategyCityAdapter(
        private val mContext: Context,
        wh: Int,
        private val onClick: (City) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Size template shared by all cards: full width, and a height of one third of wh minus the
    // act_padings dimension using integer division, so wh 1000 with 40 px padding gives 320 px.
    private val itemLayoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            (wh - mContext.resources.getDimensionPixelSize(R.dimen.act_padings))/3)
    private var strategyCities = arrayOf<City>()

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder?, position: Int) {
        val holder = viewHolder as StrategyViewHolder? ?: return
        val city = strategyCities[position]
        // Each item gets its own params so the margins of one row don't leak into the others
        val layoutParams = FrameLayout.LayoutParams(itemLayoutParams.width, itemLayoutParams.height)
        // Margins are in pixels. Only the first row gets a top margin, so each later card is
        // spaced by the 20 px bottom margin of the card above it.
        if (position == 0) {
            layoutParams.setMargins(20, 20, 20, 20)
        } else {
            layoutParams.setMargins(20, 0, 20, 20)
        }
        holder.itemView.city_content.layoutParams = layoutParams
        val activity : Activity? = mContext as Activity?
        if (activity !=null && !activity.isFinishing) {
            Glide.with(activity)
                    .load(city.image).error(R.drawable.default_homeinns_icon)
                    .placeholder(R.drawable.default_homeinns_icon).into(holder.itemView.strategy_logo)
        }
        holder.itemView.strategy_name.text = city.name
        holder.itemView.strategy_pinyin.text = city.pinyin
        // A new listener on each bind ties the tap to the city at this position.
        holder.itemView.setOnClickListener(holder.ItemClickListener(city))
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.item_strategy_city, parent, false)
        return StrategyViewHolder(view)
    }

    fun setStrategyCities(cities: Array<City>?) {
        // The screens pass null when a load fails or finds no city, which empties the grid.
        strategyCities = cities ?: arrayOf()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return strategyCities.size
    }

    inner class StrategyViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        inner class ItemClickListener(private val city: City) : View.OnClickListener {

            @Instrumented
            override fun onClick(v: View?) {
                VdsAgent.onClick(this, v)
                // With a City argument this reaches the adapter's constructor callback, since the
                // listener's own onClick takes a View.
                onClick(city)
            }
        }

    }
}
