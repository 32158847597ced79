/*
 * Adapts an array of hotels to a RecyclerView, optionally putting one tip row in front of them
 * when tipMode is 1. In tip mode, getItemCount adds one slot, getItemViewType gives position 0 the
 * tip type, and onBindViewHolder shifts the remaining positions back by one into hotels.
 * HotelViewHolder.bind fills a hotel row: its colours come from the enable flag, images load
 * through Glide while the Activity is not finishing, tags are fitted into a width budget, and the
 * distance is measured from the coordinates given to setSearchParams. The three comparators order
 * hotels by ready, by price, or by distance from those same adapter coordinates.
 */
package com.lorrelix.homeinn.adapter

import android.app.Activity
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
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.Hotel
import com.lorrelix.homeinn.model.Hotel.HotelTag as HotelTagWithColourModel
import com.lorrelix.homeinn.util.HotelUtils
import com.lorrelix.homeinn.util.LocalDataStore
import com.lorrelix.homeinn.view.RoundImageView

/**
 * bind casts context to Activity, so the context passed in has to be an Activity.
 */
class HotelAdapter(private val context: Context, private val displayMetrics: DisplayMetrics,
                   private val onItemClick: (hotel: Hotel) -> Unit) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val inflater = LayoutInflater.from(context)
    /**
     * Row positions index straight into this array, offset by one in tip mode.
     */
    var hotels = arrayOf<Hotel>()
    // When 1, a tip row is shown above the hotels
    var tipMode = 0

    private var tagMode = false
    /**
     * -1.0 means no location, and bind hides the distance unless both latitude and longitude
     * differ from it.
     */
    var latitude = -1.0
    var longitude = -1.0

    /**
     * Tag width budget in pixels: the screen width minus 180dp. For example, 1080px at density 3
     * gives 1080 - 540 = 540px.
     */
    private val tagMaxWidth = (displayMetrics.widthPixels - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180F, displayMetrics)).toInt()

    /**
     * tagMode picks which pair of distance format strings bind uses, and the coordinates feed both
     * bind and DistanceComparator.
     */
    fun setSearchParams(tagMode: Boolean, latitude: Double, longitude: Double) {
        this.tagMode = tagMode
        this.latitude = latitude
        this.longitude = longitude
    }

    override fun getItemViewType(position: Int): Int {
        return if (tipMode == 1 && position == 0) {
            viewTypeTip
        } else {
            viewTypeHotel
        }
    }

    /**
     * The tip row at position 0 is left unbound. Any other position p in tip mode shows hotels[p -
     * 1], so position 3 shows hotels[2].
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        val hvh = holder as HotelViewHolder?
        if (tipMode == 1) {
            if (position > 0) {
                hvh!!.bind(hotels[position - 1])
            }
        } else {
            hvh!!.bind(hotels[position])
        }
    }

    /**
     * Both view types use HotelViewHolder, which is why the cast in onBindViewHolder succeeds for
     * tip rows too. Any other viewType leaves holder null, and the !! then throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        var holder: HotelViewHolder? = null
        if (viewType == viewTypeTip) {
            val view = inflater.inflate(R.layout.item_hotel_rec_tip, null, false)
            holder = HotelViewHolder(view)
        } else if (viewType == viewTypeHotel) {
            val view = inflater.inflate(R.layout.item_hotel, null, false)
            holder = HotelViewHolder(view)
        }
        return holder!!
    }

    override fun getItemCount(): Int {

        return if (tipMode == 1) {
            hotels.size + 1
        } else {
            hotels.size
        }
    }

    private inner class HotelViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(hotel: Hotel) {
            // Rows are recycled, so both branches set every colour again. Otherwise a previous
            // hotel's colours would stay on the row.
            if (!hotel.enable) {
                itemView.setBackgroundResource(R.drawable.layout_btn_gray_bg)
                itemView.findViewById<TextView>(R.id.price_start).setTextColor(ResourcesCompat.getColor(context.resources, R.color.gray_text_color, context.theme))
                itemView.findViewById<TextView>(R.id.price_end).setTextColor(ResourcesCompat.getColor(context.resources, R.color.gray_text_color, context.theme))
                itemView.findViewById<TextView>(R.id.text_hotel_price).setTextColor(ResourcesCompat.getColor(context.resources, R.color.gray_text_color, context.theme))
            } else {
                itemView.setBackgroundResource(R.drawable.layout_btn_bg)
                itemView.findViewById<TextView>(R.id.price_start).setTextColor(ResourcesCompat.getColor(context.resources, R.color.price_text_color, context.theme))
                itemView.findViewById<TextView>(R.id.price_end).setTextColor(ResourcesCompat.getColor(context.resources, R.color.gray_text_color, context.theme))
                itemView.findViewById<TextView>(R.id.text_hotel_price).setTextColor(ResourcesCompat.getColor(context.resources, R.color.price_text_color, context.theme))
            }
            val roundPixelSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    4F, displayMetrics)
            // Passes zero for the first two radii and 4dp, converted to pixels, for the last two.
            itemView.findViewById<RoundImageView>(R.id.hotel_brand_icon).setCornerRadii(0F, 0F, roundPixelSize, roundPixelSize)
            val activity = context as Activity?
            if (activity != null && !activity.isFinishing) {
                Glide.with(activity).load(hotel.photo)
                        .error(R.drawable.default_homeinns_icon)
                        .placeholder(R.drawable.default_homeinns_icon)
                        .into(itemView.findViewById<RoundImageView>(R.id.hotel_icon))
                var brandInfo = LocalDataStore.findBrandByCode(context, hotel.brand)
                if (brandInfo != null && !brandInfo.index_icon.isNullOrEmpty()) {
                    Glide.with(activity).load(brandInfo.index_icon)
                            .into(itemView.findViewById<RoundImageView>(R.id.hotel_brand_icon))
                } else {
                    // Loading a null model replaces any earlier request on this view, so a
                    // recycled row does not keep another hotel's brand image.
                    Glide.with(activity).load(null as String?)
                            .into(itemView.findViewById<RoundImageView>(R.id.hotel_brand_icon))
                }
            }
            itemView.findViewById<View>(R.id.new_hotel_icon).visibility = if (hotel.hot) View.VISIBLE else View.GONE
            // Null and empty tag lists both hide the container with INVISIBLE, which keeps its
            // space in the layout.
            if (hotel.tags_with_colour == null) {
                itemView.findViewById<LinearLayout>(R.id.hotel_special_icon_cnt).visibility = View.INVISIBLE
            } else if (hotel.tags_with_colour!!.isEmpty()) {
                itemView.findViewById<LinearLayout>(R.id.hotel_special_icon_cnt).visibility = View.INVISIBLE
            } else {
                itemView.findViewById<LinearLayout>(R.id.hotel_special_icon_cnt).visibility = View.VISIBLE
                var layout = itemView.findViewById<LinearLayout>(R.id.hotel_special_icon_cnt)
                // Clears the tags left from the hotel this recycled row showed before.
                layout.removeAllViews()
                var remainingWidth = tagMaxWidth
                var tagsWithColour = hotel.tags_with_colour!!
                for (i in tagsWithColour.indices) {
                    val hotelTagWithColourModel: HotelTagWithColourModel = tagsWithColour.get(i)
                    // Each tag uses up its character count in dp (10 when the content is null),
                    // and a tag is added only while budget remains. With a 540px budget at density
                    // 3, a six-character tag costs 18px. The cost is never negative, so once the
                    // budget is spent, no later tag is added.
                    remainingWidth -= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            (hotelTagWithColourModel.content?.length ?: 10).toFloat(), displayMetrics).toInt()
                    if (remainingWidth > 0) {
                        var tagView = inflater.inflate(R.layout.item_special_icon, null, false)
                        // mutate gives this tag its own drawable state, so changing the stroke
                        // does not recolour other uses of tag_stroke_box.
                        var drawable = ResourcesCompat.getDrawable(((context as Activity).resources), R.drawable.tag_stroke_box, (context as Activity).theme)!!.mutate() as GradientDrawable
                        var colourStr: String
                        // A colour is used only when it has 7 or 9 characters and starts with '#'.
                        // Null, empty or other values fall back to the default blue.
                        if (hotelTagWithColourModel.colour.isNullOrEmpty()) {
                            colourStr = "#FF4B99EC"
                        } else {
                            if (hotelTagWithColourModel.colour?.length == 7 || hotelTagWithColourModel.colour?.length == 9) {
                                if (hotelTagWithColourModel.colour?.get(0) == '#') {
                                    colourStr = hotelTagWithColourModel.colour!!
                                } else {
                                    colourStr = "#FF4B99EC"
                                }
                            } else {
                                colourStr = "#FF4B99EC"
                            }
                        }
                        drawable.setStroke((context as Activity).resources.getDimensionPixelSize(R.dimen.tag_stroke_width), Color.parseColor(colourStr))
                        tagView.findViewById<View>(R.id.special_text).background = drawable
                        tagView.findViewById<TextView>(R.id.special_text).setTextColor(Color.parseColor(colourStr))
                        tagView.findViewById<TextView>(R.id.special_text).text = hotelTagWithColourModel.content
                                ?: ""
                        layout.addView(tagView)
                    }
                }
            }
            itemView.findViewById<TextView>(R.id.text_hotel_name).text = hotel.name
            itemView.findViewById<TextView>(R.id.text_hotel_region).text = hotel.business_area
            itemView.findViewById<TextView>(R.id.text_hotel_status).text = hotel.star_level

            var latlng = hotel.lat to hotel.lng
            // -1 marks an unknown distance, and the range checks below hide it.
            var distance: Float = if (this@HotelAdapter.latitude != -1.0 && this@HotelAdapter.longitude != -1.0) {
                HotelUtils.distanceKm(
                        this@HotelAdapter.latitude,
                        this@HotelAdapter.longitude,
                        latlng.first,
                        latlng.second).toFloat()
            } else {
                -1f
            }
            // Below 1 km the distance is shown in whole metres, so 0.4567 becomes 456. From 1 km
            // up to 50 km it is shown in km with two decimals, so 3.14159 becomes "3.14". Exactly
            // 1, zero or less, and 50 or more are hidden.
            if (distance < 1 && distance > 0) {
                // tagMode true selects hotel_distant_m_format and false selects
                // hotel_distant_tag_m_format. The km branch below follows the same pattern.
                if (tagMode) {
                    itemView.findViewById<TextView>(R.id.text_hotel_distance).text =
                        context.getString(R.string.hotel_distant_m_format, (distance * 1000).toInt().toString())
                } else {
                    itemView.findViewById<TextView>(R.id.text_hotel_distance).text =
                            context.getString(R.string.hotel_distant_tag_m_format, (distance * 1000).toInt().toString())
                }
                itemView.findViewById<TextView>(R.id.text_hotel_distance).visibility = View.VISIBLE
            } else if (distance > 1 && distance < 50) {
                if (tagMode) {
                    itemView.findViewById<TextView>(R.id.text_hotel_distance).text =
                            context.getString(R.string.hotel_distant_km_format, String.format("%.2f",distance))
                } else {
                    itemView.findViewById<TextView>(R.id.text_hotel_distance).text =
                            context.getString(R.string.hotel_distant_tag_km_format, String.format("%.2f",distance))
                }
                itemView.findViewById<TextView>(R.id.text_hotel_distance).visibility = View.VISIBLE
            } else {
                itemView.findViewById<TextView>(R.id.text_hotel_distance).text = ""
                itemView.findViewById<TextView>(R.id.text_hotel_distance).visibility = View.GONE
            }
            // Disabled hotels get the room-full label first. A negative price on an enabled hotel
            // shows the no-content label, and both hide the price_start and price_end text around
            // the price.
            if (!hotel.enable) {
                itemView.findViewById<TextView>(R.id.price_start).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.price_end).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.text_hotel_price).setText(R.string.label_room_full)
            } else  if (hotel.price < 0) {
                itemView.findViewById<TextView>(R.id.price_start).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.price_end).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.text_hotel_price).setText(R.string.label_no_content)
            } else {
                itemView.findViewById<TextView>(R.id.price_start).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.price_end).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.text_hotel_price).text = hotel.price.toString()
            }
            // A score of exactly 0 is shown as no content rather than as a score.
            if (hotel.sum_avg != 0.0F) {
                itemView.findViewById<TextView>(R.id.text_hotel_score).text =
                        context.getString(R.string.score_format, hotel.sum_avg.toString())
            } else {
                itemView.findViewById<TextView>(R.id.text_hotel_score).setText(R.string.label_no_content)
            }
            itemView.findViewById<TextView>(R.id.text_hotel_common).text =
                    context.getString(R.string.common_num_format, hotel.comments_num.toString())
            // The listener is set again on every bind, so a recycled row reports the hotel it
            // currently shows.
            itemView.setOnClickListener {
                onItemClick.invoke(hotel)
            }
        }
    }

    inner class DefaultComparator : Comparator<Hotel> {
        /**
         * Arguments are swapped, so hotels with a larger ready value sort first.
         */
        override fun compare(ad1: Hotel, ad2: Hotel): Int = ad2.ready.compareTo(ad1.ready)
    }

    inner class PriceComparator(private val filter: String) : Comparator<Hotel> {
        override fun compare(ad1: Hotel, ad2: Hotel): Int {
            val price = ad1.price
            val price2 = ad2.price
            // "price_up" sorts by ascending price, and any other filter string sorts descending.
            return if (filter == "price_up")
                price.compareTo(price2)
            else
                price2.compareTo(price)
        }
    }

    inner class DistanceComparator : Comparator<Hotel> {
        /**
         * Distances are recomputed on every comparison from the adapter's current coordinates,
         * giving nearest-first order.
         */
        override fun compare(ad1: Hotel, ad2: Hotel): Int {
            var latlng = ad1.lat to ad1.lng
            var distance1 = HotelUtils.distanceKm(
                    this@HotelAdapter.latitude,
                    this@HotelAdapter.longitude,
                    latlng.first,
                    latlng.second).toFloat()
            var latlng2 = ad2.lat to ad2.lng
            var distance2 = HotelUtils.distanceKm(
                    this@HotelAdapter.latitude,
                    this@HotelAdapter.longitude,
                    latlng2.first,
                    latlng2.second).toFloat()
            return distance1.compareTo(distance2)
        }
    }

    /**
     * Row type ids returned by getItemViewType and matched in onCreateViewHolder.
     */
    companion object {
        private val viewTypeTip = 0
        private var viewTypeHotel = 1
    }
}
