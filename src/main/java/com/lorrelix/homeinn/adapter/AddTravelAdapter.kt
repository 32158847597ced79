/*
 * Drives a RecyclerView that shows a travel plan as one title row, date rows and rows of
 * recommended hotels. The caller fills viewTypes and items keyed by adapter position and sets
 * itemCount; none of these is derived from the others. getItemViewType reads viewTypes,
 * onCreateViewHolder picks a layout and holder for that type, and onBindViewHolder hands
 * items[position] to the holder's bind. Title rows read the adapter's date and travelName, while
 * date and hotel rows cast their item to RecommendationGroup.DailyHotels. Tapping a title row's
 * button reopens MainActivity on the travel tab, and tapping a hotel opens HotelRoomActivity for
 * that hotel.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.content.Intent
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
import com.lorrelix.homeinn.activity.HotelRoomActivity
import com.lorrelix.homeinn.activity.MainActivity
import com.lorrelix.homeinn.model.RecommendationGroup
import com.lorrelix.homeinn.view.RoundImageView

/**
 * The context is used for inflation, Glide loads and starting activities from the click listeners,
 * so it must be able to start activities.
 */
class AddTravelAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Maps a position to one of the type codes in the companion object; a position with no entry
     * is treated as a title row.
     */
    var viewTypes = HashMap<Int, Int>()
    /**
     * Maps a position to its bound object; date and hotel positions need a non-null
     * RecommendationGroup.DailyHotels here, or the non-null cast in their bind throws.
     */
    var items = HashMap<Int, Any?>()

    // Row count is set by the caller, independent of the maps above
    @JvmField
    var itemCount = 0

    var date = ""
    var travelName = ""
    var data: RecommendationGroup? = null

    /**
     * All branches make the same bind call; what is shown depends on which holder subclass
     * onCreateViewHolder built for the row.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        // A null holder turns each bind call into a no-op through the safe call.
        val baseHolder = holder as BaseHolder?
        val type = getItemViewType(position)
        if (type == titleType) {
            baseHolder?.bind(items[position], context)
            return
        }
        if (type == dateType) {
            baseHolder?.bind(items[position], context)
            return
        }
        if (type == layoutType) {
            baseHolder?.bind(items[position], context)
            return
        }

        baseHolder?.bind(items[position], context)
    }

    override fun onCreateViewHolder(group: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        val holder: BaseHolder
        // An unknown view type falls back to a title row, matching the default in getItemViewType.
        if (viewType == titleType) {
            // Passing the parent with attachToRoot false keeps the XML layout params without
            // adding the view to the parent.
            val view = inflater.inflate(R.layout.item_add_travel_title, group, false)
            holder = TitleHolder(view)
        } else if (viewType == dateType) {
            val view = inflater.inflate(R.layout.item_add_travel_date, group, false)
            holder = DateHolder(view)
        } else if (viewType == layoutType) {
            val view = inflater.inflate(R.layout.item_add_travel_layout, group, false)
            holder = HotelsHolder(view)
        } else {
            val view = inflater.inflate(R.layout.item_add_travel_title, group, false)
            holder = TitleHolder(view)
        }
        return holder
    }

    override fun getItemCount(): Int {
        return itemCount
    }

    /**
     * Example: with viewTypes {0: 51, 1: 52, 2: 53}, position 2 gives 53 (hotels) and position 3
     * has no entry, so it gives titleType (51).
     */
    override fun getItemViewType(position: Int): Int {
        val type = viewTypes[position]
        return type ?: titleType
    }

    abstract class BaseHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The base bind does nothing, so a holder that does not override it shows its layout
         * unchanged.
         */
        open fun bind(data: Any?, context: Context) {

        }
    }

    inner class TitleHolder(itemView: View) : BaseHolder(itemView) {

        override fun bind(data: Any?, context: Context) {
            // The data argument is ignored here, since title rows read the adapter's own fields.
            // date needs at least three dash-separated parts or the indexing throws; "a-b-c"
            // is shown as "a年b月c日".
            val times = date.split("-")
            (itemView.findViewById(R.id.start_date) as TextView).text = (times[0] + "年" + times[1] + "月" + times[2] + "日")
            (itemView.findViewById(R.id.play_name) as TextView).text = travelName
            (itemView.findViewById(R.id.show_btn) as TextView).setOnClickListener(TravelTabClickListener(context))
        }

        private inner class TravelTabClickListener(private val context: Context) : View.OnClickListener {

            @Instrumented
            override fun onClick(v: View) {
                VdsAgent.onClick(this, v)
                // The frag_type extra carries the travel tab id, and FLAG_ACTIVITY_CLEAR_TOP
                // brings an existing MainActivity in the task to the top and finishes the
                // activities above it instead of stacking a new one.
                val intent = Intent(context, MainActivity::class.java)
                intent.putExtra("frag_type", com.bthhotels.rulv.R.id.main_tab_travel)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                context.startActivity(intent)
            }
        }
    }

    inner class DateHolder(itemView: View) : BaseHolder(itemView) {

        override fun bind(data: Any?, context: Context) {
            val hotelDate = data as RecommendationGroup.DailyHotels
            (itemView.findViewById(R.id.date_text) as TextView).text = hotelDate.date
        }

    }

    inner class HotelsHolder(itemView: View) : BaseHolder(itemView) {

        override fun bind(data: Any?, context: Context) {
            val dailyHotels = data as RecommendationGroup.DailyHotels
            val travelLayout = itemView.findViewById(R.id.travel_layout) as LinearLayout
            // Holders are recycled, so hotel views from an earlier bind must be removed first;
            // otherwise they would pile up each time the row is rebound.
            travelLayout.removeAllViews()
            if (dailyHotels.hotels != null) {
                val hotels = dailyHotels.hotels
                if (hotels == null || hotels.isEmpty()) {
                    return
                }
                for (hotel in hotels) {
                    val view: View
                    // With a null parent the item root's XML layout params are dropped, and
                    // travelLayout gives it default ones in addView.
                    view = inflater.inflate(R.layout.item_add_travel_hotel, null, false)

                    val hotelImage = view.findViewById(com.bthhotels.rulv.R.id.strategy_hotel_image) as RoundImageView
                    val hotelName = view.findViewById(com.bthhotels.rulv.R.id.strategy_hotel_name) as TextView
                    val hotelText = view.findViewById(com.bthhotels.rulv.R.id.strategy_hotel_text) as TextView
                    val hotelPrice = view.findViewById(com.bthhotels.rulv.R.id.strategy_hotel_price) as TextView

                    // The placeholder stays in place until the hotel photo has loaded.
                    Glide.with(context).load(hotel.photo).placeholder(R.drawable.default_homeinns_icon).into(hotelImage)

                    hotelName.text = hotel.name
                    hotelText.text = hotel.reason
                    hotelPrice.text = hotel.price.toString()

                    // Each hotel view gets its own listener that captures that hotel, so a tap
                    // opens the matching hotel.
                    view.setOnClickListener(HotelClickListener(context, hotel))
                    travelLayout.addView(view)
                }
            }
        }

        private inner class HotelClickListener(private val context: Context, private val hotel: RecommendationGroup.RecommendedHotel) : View.OnClickListener {

            @Instrumented
            override fun onClick(v: View) {
                VdsAgent.onClick(this, v)
                val intent = Intent(context, HotelRoomActivity::class.java)
                // The hotel's code and name go to HotelRoomActivity as the extras hotel_code and
                // hotel_name.
                intent.putExtra("hotel_code", hotel.code)
                intent.putExtra("hotel_name", hotel.name)
                context.startActivity(intent)
            }
        }
    }

    /**
     * Type codes are shared by every adapter instance; the values placed in viewTypes must match
     * them, and each must differ from the others for the branches above to tell rows apart.
     */
    companion object {
        var titleType = 51

        var dateType = 52

        var layoutType = 53
    }
}
