/*
 * Shows a browsing history of hotels as a list grouped by calendar day, with a date header row
 * before each day's hotel rows. updateHotels turns the array into two parallel lists: items holds
 * a date String or a HotelHistory, and itemTypes holds GROUP_TYPE or HOTEL_TYPE at the same index.
 * RecyclerView then asks getItemViewType, onCreateViewHolder and onBindViewHolder per position
 * using those lists. Binding a hotel row fills photo, tags, name, region, distance, price, score
 * and comment count. A click on a hotel row passes that hotel to the ch callback.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.HotelHistory
import com.lorrelix.homeinn.util.HotelUtils
import com.lorrelix.homeinn.view.RoundImageView

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale

class HotelHistoryAdapter(private val mContext: Context, private val dis: DisplayMetrics, private var ch: (hotel: HotelHistory) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    @JvmField
    var hotels = emptyArray<HotelHistory>()
    /**
     * -1.0 in either coordinate means the user's position is unknown, and onBindViewHolder then
     * hides the distance label.
     */
    private var userLatitude = -1.0
    private var userLongitude = -1.0
    private var isTagMode = false

    /**
     * Day key ("yyyy-MM-dd") to that day's hotels, in the order they appeared in the input array.
     */
    private var hotelsByDate = mapOf<String, List<HotelHistory>>()

    /**
     * Parallel to items: the entry at each index says how to read items at the same index.
     */
    var itemTypes = ArrayList<Int>()
    var items = ArrayList<Any>()

    /**
     * 设置酒店列表
     */
    fun updateHotels(hotels: Array<HotelHistory>) {
        this.hotels = hotels

        // mutableMapOf keeps insertion order, so groups appear in the order each day is first met
        // in the input.
        val dateTimesMap = mutableMapOf<String, MutableList<HotelHistory>>()
        for (hotel in hotels) {
            // The day comes from the hotel's timestamp formatted as "yyyy-MM-dd", so visits on the
            // same day share one key regardless of time.
            val date = SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE).format(hotel.timestamp)
            val dateTimes = dateTimesMap.getOrPut(date, { mutableListOf<HotelHistory>() })
            dateTimes.add(hotel)
        }
        hotelsByDate = dateTimesMap

        // Flattens the groups into header-then-rows order, e.g. three hotels over two days give
        // items [day1, h1, h2, day2, h3] and itemTypes [0, 1, 1, 0, 1].
        for (date in hotelsByDate.keys) {
            itemTypes.add(GROUP_TYPE)
            items.add(date)

            itemTypes.addAll(Array(hotelsByDate[date]?.size ?: 0) { HOTEL_TYPE })
            items.addAll(hotelsByDate[date]!!.toList())
        }

        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        // Positions outside itemTypes yield -1, which onCreateViewHolder rejects by throwing.
        return if (position in 0 until itemTypes.size) itemTypes[position] else -1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        val viewType = getItemViewType(position)

        if (viewType == GROUP_TYPE) {
            // Smart cast: GROUP_TYPE positions always get a HotelGroupHolder from
            // onCreateViewHolder, and items holds the date String there.
            holder as HotelGroupHolder
            val date = items[position] as String
            holder.itemView.findViewById<TextView>(R.id.txt_user_history_group_title).also {
                it.text = date
            }
        } else if (viewType == HOTEL_TYPE) {
            holder as HotelHolder
            val hotel: HotelHistory = items[position] as HotelHistory

            holder.itemView.setBackgroundResource(R.drawable.layout_btn_bg)

            holder.itemView.findViewById<TextView>(R.id.price_start).also {
                it.setTextColor(ResourcesCompat.getColor(mContext.resources, R.color.price_text_color, mContext.theme))
            }

            holder.itemView.findViewById<TextView>(R.id.price_end).also {
                it.setTextColor(ResourcesCompat.getColor(mContext.resources, R.color.gray_text_color, mContext.theme))
            }

            holder.itemView.findViewById<TextView>(R.id.text_hotel_price).also {
                it.setTextColor(ResourcesCompat.getColor(mContext.resources, R.color.price_text_color, mContext.theme))
            }

            // error and fallback both show the default icon, for a failed load or a null photo
            // respectively.
            val photo = Glide.with(mContext).load(hotel.photo).error(R.drawable.default_homeinns_icon).fallback(R.drawable.default_homeinns_icon)
            photo.into(holder.itemView.findViewById<RoundImageView>(R.id.hotel_icon) as ImageView)

            // The tag container is emptied and rebuilt on every bind, because recycled rows still
            // hold the previous hotel's tags.
            if (hotel.tags_with_colour != null && hotel.tags_with_colour.isNotEmpty()) {
                holder.itemView.findViewById<LinearLayout>(R.id.hotel_special_icon_cnt).visibility = View.VISIBLE

                val view = holder.itemView.findViewById<LinearLayout>(R.id.hotel_special_icon_cnt)

                view.removeAllViews()

                // The width budget is counted in pixels and each tag costs one dp per character,
                // or 10 dp when it has no text. Example: a 1080 px wide screen at density 3 gives
                // 1080 − 540 = 540 px, and a 4-character tag costs 12 px. Tags that don't fit are
                // still subtracted, so once one fails to fit, every later tag is skipped too.
                var available = availableTagWidth

                val specialTags = hotel.tags_with_colour
                for (special in specialTags) {
                    val textLength = special.content?.length ?: 10
                    val textwidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textLength.toFloat(), dis).toInt()

                    available -= textwidth

                    // only tags that still fit into the remaining width are shown
                    if (available > 0) {

                        val icon = inflater.inflate(R.layout.item_special_icon, null, false)
                        // mutate() gives this tag its own drawable state, so changing its stroke
                        // colour doesn't recolour other tags built from the same resource.
                        val drawable = ResourcesCompat.getDrawable(mContext.resources, R.drawable.tag_stroke_box,
                                mContext.theme)!!.mutate() as GradientDrawable
                        val hexColorText = special.colour
                        // Only "#RRGGBB" or "#AARRGGBB"-shaped strings are used; anything else,
                        // including null, falls back to the default colour.
                        val itemTextColor = if (null != hexColorText && (hexColorText.length == 7 || hexColorText.length == 9)
                                && hexColorText[0] == '#') hexColorText else "#FF4B99EC"
                        drawable.setStroke(mContext.resources.getDimensionPixelSize(R.dimen.tag_stroke_width),
                                Color.parseColor(itemTextColor))
                        icon.findViewById<View>(R.id.special_text).setBackgroundDrawable(drawable)
                        icon.findViewById<TextView>(R.id.special_text).setTextColor(Color.parseColor(itemTextColor))
                        icon.findViewById<TextView>(R.id.special_text).text = special.content?: ""

                        view.addView(icon)
                    }
                }
            } else {
                holder.itemView.findViewById<LinearLayout>(R.id.hotel_special_icon_cnt).visibility = View.INVISIBLE
            }

            holder.itemView.findViewById<TextView>(R.id.text_hotel_name).also {
                it.text = hotel.name
            }

            val region_name = hotel.region_name
            holder.itemView.findViewById<TextView>(R.id.text_hotel_region).also {
                it.text = region_name
            }

            holder.itemView.findViewById<TextView>(R.id.text_hotel_status).also {
                it.setText(hotel.star_level)
            }

            val hotelLatitude = hotel.lat
            val hotelLongitude = hotel.lng
            // HotelUtils.distanceKm returns kilometres; -1 marks a distance that can't be
            // computed.
            val distance: Float = if (userLatitude != -1.0 && userLongitude != -1.0) {
                HotelUtils.distanceKm(userLatitude, userLongitude, hotelLatitude, hotelLongitude)
            } else {
                -1.0f
            }
            // Between 0 and 1 km the distance is shown in metres, e.g. 0.35 km becomes "350".
            // Between 1 and 50 km it is shown in km with two decimals, e.g. 3.456 becomes "3.46".
            // Other values hide the label: 0, exactly 1, 50 or more, or -1.
            if (distance < 1 && distance > 0) {
                // 如果大于0-1km 显示单位为：m
                if (isTagMode) {
                    val distanceStr = (distance * 1000).toInt().toString()
                    holder.itemView.findViewById<TextView>(R.id.text_hotel_distance).also {
                        it.text = mContext.getString(R.string.hotel_distant_m_format, distanceStr)
                    }
                } else {
                    val distanceStr = (distance * 1000).toInt().toString()
                    holder.itemView.findViewById<TextView>(R.id.text_hotel_distance).also {
                        it.text = mContext.getString(R.string.hotel_distant_tag_m_format, distanceStr)
                    }

                }

                holder.itemView.findViewById<TextView>(R.id.text_hotel_distance).also {
                    it.visibility = View.VISIBLE
                }
            } else if (distance > 1 && distance < 50) {
                val distanceStr = String.format("%.2f", distance)
                holder.itemView.findViewById<TextView>(R.id.text_hotel_distance).also {
                    if (isTagMode) {
                        it.text = mContext.getString(R.string.hotel_distant_km_format, distanceStr)
                    } else {
                        it.text = mContext.getString(R.string.hotel_distant_tag_km_format, distanceStr)
                    }
                }
                holder.itemView.findViewById<TextView>(R.id.text_hotel_distance).also {
                    it.visibility = View.VISIBLE
                }
            } else {
                holder.itemView.findViewById<TextView>(R.id.text_hotel_distance).also {
                    it.text = ""
                }
                holder.itemView.findViewById<TextView>(R.id.text_hotel_distance).also {
                    it.visibility = View.GONE
                }
            }

            val price = hotel.price
            // A negative price means there is no price, so the labels around the number are hidden
            // and a no-content string replaces it.
            if (price < 0) {
                holder.itemView.findViewById<TextView>(R.id.price_start).also {
                    it.visibility = View.GONE
                }
                holder.itemView.findViewById<TextView>(R.id.price_end).also {
                    it.visibility = View.GONE
                }
                holder.itemView.findViewById<TextView>(R.id.text_hotel_price).also {
                    it.setText(R.string.label_no_content)
                }
            } else {
                holder.itemView.findViewById<TextView>(R.id.price_start).also {
                    it.visibility = View.VISIBLE
                }
                holder.itemView.findViewById<TextView>(R.id.price_end).also {
                    it.visibility = View.VISIBLE
                }
                holder.itemView.findViewById<TextView>(R.id.text_hotel_price).also {
                    it.text = price.toString()
                }
            }

            val score = hotel.sum_avg
            // A score of exactly 0 is treated as no rating.
            if (score == 0.0f) {
                holder.itemView.findViewById<TextView>(R.id.text_hotel_score).also {
                    it.setText(R.string.label_no_content)
                }
            } else {
                holder.itemView.findViewById<TextView>(R.id.text_hotel_score).also {
                    it.text = mContext.getString(R.string.score_format, score.toString())
                }
            }

            val common = hotel.comments_num
            holder.itemView.findViewById<TextView>(R.id.text_hotel_common).also {
                it.text = mContext.getString(R.string.common_num_format, common.toString())
            }

            // A new listener is created on each bind, holding this row's hotel, so a recycled view
            // reports the hotel it currently shows.
            holder.itemView.setOnClickListener(holder.HotelClickListener(hotel))
        }


    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        // The view type decides the layout and the holder class, and onBindViewHolder relies on
        // that pairing for its casts.
        when (viewType) {
            GROUP_TYPE -> {
                val view = inflater.inflate(R.layout.item_hotel_history_group_title, parent, false)
                return HotelGroupHolder(view)
            }
            HOTEL_TYPE -> {
                val view = inflater.inflate(R.layout.item_hotel, parent, false)
                return HotelHolder(view)
            }
            else -> {
                // Any type other than the two known ones, including -1 from getItemViewType,
                // throws here.
                throw KotlinNullPointerException()
            }
        }
    }

    inner class HotelGroupHolder(v: View) : RecyclerView.ViewHolder(v)

    inner class HotelHolder(view: View) : RecyclerView.ViewHolder(view) {
        inner class HotelClickListener(private val hotel: HotelHistory) : View.OnClickListener {
            override fun onClick(v: View?) {
                ch(hotel)
            }
        }
    }

    companion object {
        /**
         * The values 0 and 1 are only used to tell header rows from hotel rows in itemTypes.
         */
        private val GROUP_TYPE = 0
        private var HOTEL_TYPE = 1
    }

    /**
     * Both are set during construction, after the fields above. They are only read in
     * onCreateViewHolder and onBindViewHolder.
     */
    private val inflater = LayoutInflater.from(mContext)
    /**
     * Tag budget: screen width minus 180 dp, converted to pixels with the supplied DisplayMetrics.
     */
    private val availableTagWidth = (dis.widthPixels - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180f, dis)).toInt()

}
