/*
 * Shows a tour as a list of mixed rows: a header, day titles, time entries, places, text, photos,
 * hotels and hotel titles. The adapter builds no rows itself: the caller fills count, viewTypeMap
 * and itemsByPosition, all keyed by position, and then asks for a refresh. getItemViewType reads
 * the type for a position, and onCreateViewHolder inflates the matching layout. onBindViewHolder
 * passes the item stored at that position to the holder's bind, which casts it to the model it
 * expects. The stored item must therefore match its position's type. Place, photo, hotel and
 * header rows cast the context to an Activity.
 */
package com.lorrelix.homeinn.adapter

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.Tour
import com.lorrelix.homeinn.view.RoundImageView

class StrategyAdapter(private val context: Context, private val wh: DisplayMetrics) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    lateinit var strategy: Tour
    /**
     * Returned as the item count; every position below it needs an item in itemsByPosition,
     * because a missing one reaches bind as null and fails the cast.
     */
    var count: Int = 0
    var extraCount: Int = 0
    /**
     * Maps a position to one of the type values below; a position with no entry is shown as a day
     * row.
     */
    var viewTypeMap: HashMap<Int, Int> = HashMap()
    /**
     * Holds the model for each position: a Tour for the header, a TourAgenda for a day, an
     * AgendaItem for a time entry, an AgendaContent for place, text and photo rows, and an
     * AgendaHotel for a hotel.
     */
    var itemsByPosition: HashMap<Int, Any?> = HashMap()

    companion object {
        // Read-only getters for the private values set in init; other code can use them to fill
        // viewTypeMap.
        val typeHeader: Int
            get() = TYPE_HEADER

        val typeDay: Int
            get() = TYPE_DAY

        val typeDate: Int
            get() = TYPE_DATE

        val typePoi: Int
            get() = TYPE_POI

        val typeImg: Int
            get() = TYPE_IMG

        val typeText: Int
            get() = TYPE_TEXT

        val typeHotel: Int
            get() = TYPE_HOTEL

        val typeHotelTitle: Int
            get() = TYPE_HOTEL_TITLE

        private var TYPE_HEADER = 0
        private var TYPE_DAY = 0
        private var TYPE_DATE = 0
        private var TYPE_POI = 0
        private var TYPE_IMG = 0
        private var TYPE_TEXT = 0
        private var TYPE_HOTEL = 0
        private var TYPE_HOTEL_TITLE = 0

        // The values only need to be distinct from one another so that each row kind gets its own
        // layout and holder.
        init {
            TYPE_HEADER = 2184
            TYPE_DAY = 2183
            TYPE_DATE = 2182
            TYPE_POI = 2181
            TYPE_IMG = 2180
            TYPE_TEXT = 2179
            TYPE_HOTEL = 2178
            TYPE_HOTEL_TITLE = 2177
        }
    }

    private val photoLayoutParams: FrameLayout.LayoutParams
    private val inflater: LayoutInflater

    /**
     * Both callbacks start as no-ops, so taps do nothing until the caller assigns them.
     */
    var contentClick: (content: Tour.AgendaContent) -> Unit = {}
    var hotelClick: (hotel: Tour.AgendaHotel) -> Unit = {}

    init {
        inflater = LayoutInflater.from(context)
        // The header photo is as tall as the screen is wide, so on a 1080-pixel-wide screen it is
        // 1080 by 1080.
        photoLayoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, wh.widthPixels)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder?, position: Int) {
        var viewHolder = viewHolder
        // Every holder from onCreateViewHolder is a BaseViewHolder, so this cast holds for those
        // holders.
        viewHolder = viewHolder as BaseViewHolder?
        val viewType = getItemViewType(position)
        // Every branch makes the same call; the real choice is made by the bind that each holder
        // class overrides.
        if (viewType == typeHeader) {
            viewHolder?.bind(itemsByPosition.get(position), context)
        } else if (viewType == typeHotel) {
            viewHolder?.bind(itemsByPosition.get(position), context)
        } else if (viewType == typeImg) {
            viewHolder?.bind(itemsByPosition.get(position), context)
        } else if (viewType == typePoi) {
            viewHolder?.bind(itemsByPosition.get(position), context)
        } else if (viewType == typeText) {
            viewHolder?.bind(itemsByPosition.get(position), context)
        } else if (viewType == typeDate) {
            viewHolder?.bind(itemsByPosition.get(position), context)
        } else if (viewType == typeDay) {
            viewHolder?.bind(itemsByPosition.get(position), context)
        } else if (viewType == typeHotelTitle) {
            viewHolder?.bind(itemsByPosition.get(position), context)
        } else {
            viewHolder?.bind(itemsByPosition.get(position), context)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        val holder: BaseViewHolder
        // Each known type gets its own layout and holder; any other value falls back to a day row,
        // as getItemViewType does.
        if (viewType == typeDay) {
            val view = inflater.inflate(R.layout.item_strategy_day, parent, false)
            holder = DayViewHolder(view)
        } else if (viewType == typeDate) {
            val view = inflater.inflate(R.layout.item_strategy_date, parent, false)
            holder = DateViewHolder(view)
        } else if (viewType == typePoi) {
            val view = inflater.inflate(R.layout.item_strategy_poi, parent, false)
            holder = PoiViewHolder(view)
        } else if (viewType == typeText) {
            val view = inflater.inflate(R.layout.item_strategy_text, parent, false)
            holder = TextViewHolder(view)
        } else if (viewType == typeImg) {
            val view = inflater.inflate(R.layout.item_strategy_img, parent, false)
            holder = ImageViewHolder(view)
        } else if (viewType == typeHeader) {
            val view = inflater.inflate(R.layout.item_strategy_header, parent, false)
            holder = HeaderViewHolder(view)
        } else if (viewType == typeHotel) {
            val view = inflater.inflate(R.layout.item_strategy_hotel, parent, false)
            holder = HotelViewHolder(view)
        } else if (viewType == typeHotelTitle) {
            val view = inflater.inflate(R.layout.item_strategy_hotel_title, parent, false)
            holder = HotelTitleViewHolder(view)
        } else {
            val view = inflater.inflate(R.layout.item_strategy_day, parent, false)
            holder = DayViewHolder(view)
        }
        return holder
    }

    override fun getItemCount(): Int {
        return count
    }

    override fun getItemViewType(position: Int): Int {
        // Positions missing from the map fall back to the day type.
        return viewTypeMap.get(position) ?: typeDay
    }


    internal inner class DayViewHolder(view: View) : BaseViewHolder(view) {
        override fun bind(o: Any?, context: Context) {
            val item = o as Tour.TourAgenda
            val tv_day = itemView.findViewById<TextView>(R.id.strategy_title_day)
            tv_day.text = item.name
        }
    }

    internal inner class DateViewHolder(view: View) : BaseViewHolder(view) {
        override fun bind(o: Any?, context: Context) {
            // Copies the entry's time, name and duration into the row's three text fields.
            val dateItem = o as Tour.AgendaItem
            val tv_date = itemView.findViewById<TextView>(R.id.strategy_date_time)
            val tv_date_name = itemView.findViewById<TextView>(R.id.strategy_date_name)
            val tv_date_duration = itemView.findViewById<TextView>(R.id.strategy_date_duration)
            tv_date.setText(dateItem.time)
            tv_date_name.setText(dateItem.name)
            tv_date_duration.setText(dateItem.duration)
        }
    }

    internal inner class PoiViewHolder(view: View) : BaseViewHolder(view) {
        override fun bind(o: Any?, context: Context) {
            val content = o as Tour.AgendaContent
            val tv_date_name = itemView.findViewById<TextView>(R.id.strategy_poi_name)
            val tv_address = itemView.findViewById<TextView>(R.id.strategy_poi_address)
            tv_date_name.setText(content.bj.name)
            tv_address.setText(content.bj.address)
            val type = content.bj.type
            // "common" and any unknown type share the gray distance icon; only scenic, dining and
            // shopping have their own icons.
            val drawable: Drawable?
            when (type) {
                "scenic" -> drawable = (context as Activity).getResources().getDrawable(R.drawable.icon_scenic)
                "dining" -> drawable = (context as Activity).getResources().getDrawable(R.drawable.restaurant)
                "shopping" -> drawable = (context as Activity).getResources().getDrawable(R.drawable.shoping)
                "common" -> drawable = (context as Activity).getResources().getDrawable(R.drawable.icon_distance_gray)
                else -> drawable = (context as Activity).getResources().getDrawable(R.drawable.icon_distance_gray)
            }
            // setCompoundDrawables draws with the drawable's current bounds, so they are set to
            // its minimum size first; otherwise the icon could show with empty bounds.
            drawable!!.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
            tv_date_name.setCompoundDrawables(drawable, null, null, null)
            val fl_poi = itemView.findViewById<FrameLayout>(R.id.strategy_layout)

            // A new listener on each bind keeps a recycled row tied to the content it now shows.
            fl_poi.setOnClickListener { contentClick(content) }
        }
    }

    internal inner class TextViewHolder(view: View) : BaseViewHolder(view) {
        override fun bind(o: Any?, context: Context) {
            val content = o as Tour.AgendaContent
            val tv_date_name = itemView.findViewById<TextView>(R.id.strategy_text_desp)
            tv_date_name.setText(content.content)
        }
    }

    internal inner class ImageViewHolder(view: View) : BaseViewHolder(view) {
        override fun bind(o: Any?, context: Context) {
            val content = o as Tour.AgendaContent
            val activity = context as Activity
            val width = content.bj.width
            val height = content.bj.height
            // scale the photo to the screen width, keeping its aspect ratio
            val photoHeight = height * wh.widthPixels / width
            val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, photoHeight)
            itemView.findViewById<ImageView>(R.id.strategy_img_photo).layoutParams = layoutParams
            // Converts 10 dp to pixels with the screen's metrics, so a density of 3 gives 30
            // pixels on every side.
            val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, wh).toInt()
            itemView.findViewById<View>(R.id.strategy_img_photo).setPadding(padding, padding, padding, padding)
            // Once the activity is finishing the load is skipped, and the image view keeps
            // whatever it showed before.
            if (!activity.isFinishing) {
                Glide.with(activity).load(content.content).error(R.drawable.bg_default_icon).into(itemView.findViewById<View>(R.id.strategy_img_photo) as ImageView)
            }
        }
    }

    internal inner class HotelViewHolder(view: View) : BaseViewHolder(view) {
        override fun bind(o: Any?, context: Context) {
            val hotel1 = o as Tour.AgendaHotel
            val tv_hotel = itemView.findViewById<TextView>(R.id.strategy_hotel_name)
            tv_hotel.text = hotel1.name
            val activity = context as Activity
            if (!activity.isFinishing) {
                // The placeholder shows until the photo loads; this call sets no error image.
                Glide.with(activity).load(hotel1.photo).placeholder(R.drawable.default_homeinns_icon).into(itemView.findViewById<View>(R.id.strategy_hotel_image) as RoundImageView)
            }
            itemView.findViewById<TextView>(R.id.strategy_hotel_text).text = hotel1.reason
            itemView.findViewById<TextView>(R.id.strategy_hotel_price).text = hotel1.price

            val hotel_layout = itemView.findViewById<LinearLayout>(R.id.strategy_hotel_detail)

            // Only the detail area is clickable, and it passes the hotel bound here to hotelClick.
            val listener = View.OnClickListener { hotelClick(hotel1) }
            hotel_layout.setOnClickListener(listener)
        }
    }

    internal inner class HeaderViewHolder(view: View) : BaseViewHolder(view) {
        override fun bind(o: Any?, context: Context) {
            val tour = o as Tour
            itemView.findViewById<TextView>(R.id.strategy_name).text = tour.name
            itemView.findViewById<TextView>(R.id.strategy_date).text = tour.created_at
            itemView.findViewById<TextView>(R.id.strategy_desp).text = tour.desp
            // The photo is given four zero corner radii and the shared square layout params set up
            // in init.
            itemView.findViewById<RoundImageView>(R.id.detail_photo).setCornerRadii(0f, 0f, 0f, 0f)
            itemView.findViewById<RoundImageView>(R.id.detail_photo).layoutParams = photoLayoutParams
            val activity = context as Activity
            if (!activity.isFinishing) {
                Glide.with(activity).load(tour.image).placeholder(R.drawable.default_homeinns_icon).into(itemView.findViewById<View>(R.id.detail_photo) as RoundImageView)
            }
        }
    }

    internal inner class HotelTitleViewHolder(view: View) : BaseViewHolder(view) {
        /**
         * Binds nothing; this row shows only what its inflated layout already contains.
         */
        override fun bind(o: Any?, context: Context) {

        }
    }

    /**
     * The base bind does nothing; each row kind overrides it to cast the item and fill its own
     * views.
     */
    internal abstract class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        open fun bind(o: Any?, context: Context) {}
    }
}
