/*
 * Shows a list of hotels, each with a photo loaded through Glide, name, address, star level, a
 * score and a row of coloured tags. setHotels replaces the array and refreshes the list, and
 * getHotel gives callers bounds-checked access. Binding rebuilds the tag row for each hotel.
 * Tapping a row's layout_favorite area passes that hotel to the itemClick callback.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.Hotel
import com.lorrelix.homeinn.view.RoundImageView

class HotelAdapter2(val context: Context, val itemClick: (model: Hotel) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var hotels = arrayOf<Hotel>()

    fun setHotels(value: Array<Hotel>?) {
        // A null array is stored as empty, so getItemCount and getHotel never see null.
        hotels = value ?: arrayOf()
        notifyDataSetChanged()
    }

    fun getHotel(position: Int): Hotel? {
        // Out-of-range positions such as -1 or hotels.size return null instead of throwing.
        if (!(position < hotels.size && position >= 0)) return null
        return hotels[position]
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as HotelViewHolder
        val hotel = hotels[position]
        // The default icon shows while the photo loads and also if the load fails.
        Glide.with(context).load(hotel.photo)
                .error(R.drawable.default_homeinns_icon)
                .placeholder(R.drawable.default_homeinns_icon)
                .into(viewHolder.itemView.findViewById<RoundImageView>(R.id.hotel_icon))
        viewHolder.itemView.findViewById<TextView>(R.id.text_hotel_name).text = hotel.name
        viewHolder.itemView.findViewById<TextView>(R.id.text_hotel_address).text = hotel.address
        viewHolder.itemView.findViewById<TextView>(R.id.text_hotel_star).text = hotel.star_level

        val tags = hotel.tags_with_colour
        if (tags?.isNotEmpty() == true) {
            val tagLayout = viewHolder.itemView.findViewById<LinearLayout>(R.id.hotel_special_icon_cnt)
            tagLayout.visibility = View.VISIBLE
            // Old tag views are cleared first because the holder may have been used for another
            // hotel.
            tagLayout.removeAllViews()
            for (item in tags) {
                // The view is inflated with no parent, so the tag root's own layout attributes are
                // not applied, and addView below uses the container's default params.
                val view = LayoutInflater.from(context).inflate(R.layout.item_special_icon, null, false)
                // mutate gives this tag its own drawable state, so setting its stroke colour does
                // not change other drawables from the same resource.
                val drawable = ResourcesCompat.getDrawable(context.resources, R.drawable.tag_stroke_box, context.theme)?.mutate() as GradientDrawable
                var colour = item.colour
                // only "#RRGGBB" or "#AARRGGBB" values are used, anything else falls back to the default colour
                if (colour?.isNotEmpty() != true || !(colour?.length == 7 || colour?.length == 9) || colour?.get(0) != '#') {
                    // For example, "#1A2B3C" (7 characters) and "#801A2B3C" (9 characters) are
                    // kept, while "1A2B3C", "#FFF" or null become the default.
                    colour = "#FF4B99EC"
                }
                drawable.setStroke(context.resources.getDimensionPixelSize(R.dimen.tag_stroke_width), Color.parseColor(colour))
                view.findViewById<TextView>(R.id.special_text).background = drawable
                view.findViewById<TextView>(R.id.special_text).setTextColor(Color.parseColor(colour))
                view.findViewById<TextView>(R.id.special_text).text = item.content ?: ""
                viewHolder.itemView.findViewById<LinearLayout>(R.id.hotel_special_icon_cnt).addView(view)
            }
        } else {
            // INVISIBLE rather than GONE keeps the row's space. The old tag views are not removed
            // here, but they stay hidden.
            viewHolder.itemView.findViewById<LinearLayout>(R.id.hotel_special_icon_cnt).visibility = View.INVISIBLE
        }
        // A sum_avg of 0 or below shows the no-content label instead of a number.
        if (hotel.sum_avg > 0) {
            viewHolder.itemView.findViewById<TextView>(R.id.text_hotel_score).text = context.getString(R.string.score_format, hotel.sum_avg.toString())
        } else {
            viewHolder.itemView.findViewById<TextView>(R.id.text_hotel_score).text = context.getString(R.string.label_no_content)
        }

        // The listener is rebuilt on each bind so it captures the hotel now at this position.
        viewHolder.itemView.findViewById<LinearLayout>(R.id.layout_favorite).setOnClickListener(viewHolder.HotelClickListener(hotel))
    }

    override fun onCreateViewHolder(group: ViewGroup, i: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(group.context).inflate(R.layout.item_favorite, group, false)
        return HotelViewHolder(view)
    }

    override fun getItemCount(): Int {
        return hotels.size
    }

    inner class HotelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        inner class HotelClickListener(val hotel: Hotel) : View.OnClickListener {
            @Instrumented
            override fun onClick(v: View) {
                VdsAgent.onClick(this, v)
                itemClick.invoke(hotel)
            }
        }
    }
}
