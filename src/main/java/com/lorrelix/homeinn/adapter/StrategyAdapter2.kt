/*
 * Renders an itinerary as a RecyclerView of mixed rows: a header, time-of-day labels, timed stops,
 * places, a hotel title and hotels. The adapter builds no rows itself; the caller fills count,
 * typeByPosition and itemsByPosition, then notifies the adapter. getItemViewType reads the type
 * map, onCreateViewHolder turns that type into a layout and holder, and onBindViewHolder hands the
 * item at that position to the holder. Each holder then casts the item to the class it expects.
 * Taps are forwarded through three replaceable callbacks, which by default do nothing.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.AgendasDetail
import com.lorrelix.homeinn.view.RoundImageView

class StrategyAdapter2(private val context: Context): RecyclerView.Adapter<RecyclerView.ViewHolder>(){
    /**
     * Count must not exceed the positions filled in both maps. A position missing from
     * itemsByPosition binds null, and the holder's cast then throws.
     */
    var count = 0
    var agendasDetail: AgendasDetail? = null
    var showHeader = false
    var showDay = false
    var showTime = false
    var showHotel = false

    /**
     * Each position's type and item must match: header takes AgendasDetail, day takes String, time
     * takes AgendasContent, poi takes Content and hotel takes Hotel. A mismatch throws in bind.
     */
    var typeByPosition = hashMapOf<Int,Int?>()
    var itemsByPosition = hashMapOf<Int,Any?>()

    private var layoutInflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * These are fixed view type ids, all distinct, and none equals -1, the value used for unmapped
     * positions.
     */
    companion object {
        var headerType: Int = 0x77
            private set
        var dayType: Int = 0x76
            private set
        var timeType: Int = 0x75
            private set
        var poiType: Int = 0x74
            private set
        var hotelTitleType: Int = 0x73
            private set
        var hotelType: Int = 0x72
            private set

    }


    /**
     * The callbacks are read when a row is tapped, not when it is bound, so replacing them later
     * also affects rows already on screen.
     */
    var onPoiClick: (AgendasDetail.Content) ->Unit =PoiClickAction

    var onAgendaClick: (AgendasDetail) ->Unit = AgendaClickAction

    var onHotelClick: (AgendasDetail.Hotel) ->Unit= HotelClickAction

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        (holder as StrategyHolder?)?.bind(itemsByPosition[position],context)
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {

        return when (viewType) {
            headerType -> {
                val view = layoutInflater.inflate(R.layout.agendas_item_header, parent, false)
                AgendaHolder(view)
            }
            dayType -> {
                val view = layoutInflater.inflate(R.layout.item_strategy_day, parent, false)
                DayHolder(view)
            }
            timeType -> {
                val view = layoutInflater.inflate(R.layout.agendas_item_time, parent, false)
                TimeHolder(view)
            }
            poiType -> {
                val view = layoutInflater.inflate(R.layout.agendas_item_poi, parent, false)
                PoiHolder(view)
            }
            hotelTitleType -> {
                val view = layoutInflater.inflate(R.layout.item_strategy_hotel_title, parent, false)
                HotelTitleHolder(view)
            }
            hotelType -> {
                val view = layoutInflater.inflate(R.layout.item_strategy_hotel, parent, false)
                HotelHolder(view)
            }
            else -> {
                val view = layoutInflater.inflate(R.layout.item_strategy_hotel_title, parent, false)
                HotelTitleHolder(view)
            }
        }
    }

    override fun getItemCount(): Int {
        return count
    }

    override fun getItemViewType(position: Int): Int {
        // Positions with no entry in the map get -1.
        return typeByPosition[position]?:-1
    }


    abstract class StrategyHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The default bind ignores its item, and the hotel title row relies on this.
         */
        open fun bind(o: Any?, context: Context) {}
    }

    inner class AgendaHolder(view: View) : StrategyHolder(view) {
        override fun bind(o: Any?, context: Context) {
            o as AgendasDetail
            Glide.with(context).load(o.image).placeholder(R.drawable.default_homeinns_icon)
                    .into(itemView.findViewById<com.lorrelix.homeinn.view.RoundImageView>(R.id.agendas_imge))
            itemView.findViewById<TextView>(R.id.agendas_title).text = o.name
            itemView.findViewById<TextView>(R.id.agendas_date).text = o.agend_name
            itemView.findViewById<TextView>(R.id.agendas_create_time).text = o.created_at

            itemView.setOnClickListener {
                onAgendaClick(o)
            }
        }
    }

    inner class DayHolder(view: View) : StrategyHolder(view) {
        override fun bind(o: Any?, context: Context) {
            o as String
            var label = ""
            // The string must parse as an integer, or toInt throws. Hours 0-6, 7-12, 13-18 and
            // 19-21 each pick a label; for example, "15" gives the afternoon text. Any other
            // value, such as 22 or 23, leaves the label empty.
            when (o.toInt()) {
                in 0..6 -> {
                    label = context.getString(R.string.label_small_hour)
                }
                in 7..12 -> {
                    label =context.getString(R.string.label_morn)
                }
                in 13..18 -> {
                    label =context.getString(R.string.label_afternoon)
                }
                in 19..21 -> {
                    label =context.getString(R.string.label_night)
                }
            }
            itemView.findViewById<TextView>(R.id.strategy_title_day).text = label
        }
    }

    inner class TimeHolder(view: View) : StrategyHolder(view) {
        override fun bind(o: Any?, context: Context) {
            o as AgendasDetail.AgendasContent
            itemView.findViewById<TextView>(R.id.agendas_time).text = o.time
            itemView.findViewById<TextView>(R.id.agendas_place).text = o.name
            itemView.findViewById<TextView>(R.id.agendas_play_time).text = o.duration
            // The duration must be non-null. An empty duration hides the whole play-time row
            // instead of showing a blank value.
            if (o.duration!!.isEmpty()) {
                itemView.findViewById<LinearLayout>(R.id.layout_play_time).visibility = View.GONE
            } else {
                itemView.findViewById<LinearLayout>(R.id.layout_play_time).visibility = View.VISIBLE
            }
        }
    }

    inner class PoiHolder(view: View) : StrategyHolder(view) {
        override fun bind(o: Any?, context: Context) {
            o as AgendasDetail.Content
            itemView.findViewById<TextView>(R.id.agendas_poi_name).text = o.content
            // bj must be non-null, both here and in the type lookup below.
            itemView.findViewById<TextView>(R.id.agendas_poi_address).text = o.bj!!.address

            // Unknown types get the same grey icon as "common".
            var drawable = when (o.bj!!.type) {
                "shopping" -> {
                    context.resources.getDrawable(R.drawable.shoping)
                }
                "scenic" -> {
                    context.resources.getDrawable(R.drawable.icon_scenic)
                }
                "dining" -> {
                    context.resources.getDrawable(R.drawable.restaurant)
                }
                "common" -> {
                    context.resources.getDrawable(R.drawable.icon_distance_gray)
                }
                else -> {
                    context.resources.getDrawable(R.drawable.icon_distance_gray)
                }
            }

            // setCompoundDrawables draws with the drawable's existing bounds, so they are set to
            // its minimum size first; with empty bounds the icon would not appear.
            drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
            itemView.findViewById<TextView>(R.id.agendas_poi_name).setCompoundDrawables(drawable, null, null, null)


            itemView.findViewById<LinearLayout>(R.id.agendas_layout).setOnClickListener {
                onPoiClick(o)
            }

        }
    }

    inner class HotelTitleHolder(view: View) : StrategyHolder(view) {
    }

    inner class HotelHolder(view: View) : StrategyHolder(view) {
        override fun bind(o: Any?, context: Context) {
            o as AgendasDetail.Hotel
            // fallback covers a null photo, error covers a failed load, and placeholder shows
            // while loading. All three use the default icon.
            Glide.with(context).load(o.photo)
                    .fallback(R.drawable.default_homeinns_icon)
                    .error(R.drawable.default_homeinns_icon)
                    .placeholder(R.drawable.default_homeinns_icon)
                    .into(itemView.findViewById<RoundImageView>(R.id.strategy_hotel_image))
            itemView.findViewById<TextView>(R.id.strategy_hotel_text).text = o.reason
            itemView.findViewById<TextView>(R.id.strategy_hotel_price).text = o.price
            itemView.findViewById<LinearLayout>(R.id.strategy_hotel_detail).setOnClickListener{
                onHotelClick(o)
            }

        }
    }

    /**
     * These default callbacks do nothing, so taps have no effect until the caller assigns its own
     * handlers.
     */
    object PoiClickAction: (AgendasDetail.Content) ->Unit{
        override fun invoke(it: AgendasDetail.Content) {

        }
    }

    object AgendaClickAction: (AgendasDetail) ->Unit {
        override fun invoke(it:AgendasDetail) {

        }
    }

    object HotelClickAction: (AgendasDetail.Hotel) ->Unit{
        override fun invoke(it:AgendasDetail.Hotel) {

        }
    }
}
