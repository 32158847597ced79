/*
 * Feeds a RecyclerView for a scenic spot detail page from two maps keyed by position: items holds
 * each row's data, viewTypes its type code, and itemCount sets how many rows are shown.
 * onCreateViewHolder inflates one of five holder kinds by type code, and onBindViewHolder passes
 * the row's data to that holder's bind, which casts it to the shape it expects. The content holder
 * writes the scenic spot's lat and lng into shared fields that the hotel holder reads to compute
 * distances, so hotel rows depend on a content row having been bound first. Positions missing from
 * viewTypes fall back to a spacer row.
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
import android.view.ViewTreeObserver
import android.widget.TextView

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.Hotel
import com.lorrelix.homeinn.util.HotelUtils
import kotlinx.android.synthetic.main.home_item_title.view.*
import kotlinx.android.synthetic.main.item_hotel.view.*
import kotlinx.android.synthetic.main.item_special_icon.view.*
import kotlinx.android.synthetic.main.scenic_detail_item_content.view.*
import kotlinx.android.synthetic.main.scenic_detail_item_header.view.*

class ScenicDetailAdapter(private val context: Context, private val display: DisplayMetrics) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    // Row data by adapter position; each entry must have the type its row's holder casts to, such
    // as a JsonObject for content rows, a Hotel for hotel rows or an ArrayList<String> for the
    // banner.
    var items = hashMapOf<Int, Any?>()
    // Type code by position, using the companion's codes; a position with no entry is shown as a
    // spacer with null data.
    var viewTypes = hashMapOf<Int, Int>()
    private val inflater = LayoutInflater.from(context)
    // Row count reported by getItemCount; callers keep it in step with the keys they put into
    // items and viewTypes.
    @JvmField
    var itemCount = 0
    // Pixel budget for hotel tags: screen width minus 180dp, computed in init. For example, 1080px
    // wide at density 3 gives 1080 - 540 = 540px.
    private val tagMaxWidth: Int

    // Written by ScenicContentHolder.bind and read by HotelHolder.bind; the distance is skipped
    // only when either coordinate equals -1.0.
    private var userLat = 0.0
    private var userLng = 0.0
    // 用于酒店列表的点击
    var hotels = emptyArray<Hotel>()
    // Called with the bound hotel when a hotel row is tapped; by default it does nothing.
    var onHotelClick: (Hotel) -> Unit = {}

    // Distinct type codes for the five row kinds, exposed through getters so callers can fill
    // viewTypes; spaceType is also the fallback in getItemViewType.
    companion object {
        private var headerType = 0x301
        private var contentType = 0x302
        private var hotelType = 0x303
        private var titleType = 0x304
        private var spaceType = 0x01
        fun getHeaderType() = headerType
        fun getContentType() = contentType
        fun getHotelType() = hotelType
        fun getTitleType() = titleType
        fun getSpaceType() = spaceType
    }

    var scenicInfo: JsonObject? = null

    val gson = Gson()

    init {
        tagMaxWidth = (display.widthPixels - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                180f,
                display)).toInt()
    }

    // Every holder built by onCreateViewHolder extends BaseHolder, so this cast holds; the data is
    // whatever items has for this position, or null.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val s = (holder as BaseHolder?)
        s?.bind(items[position], context)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: ScenicDetailAdapter.BaseHolder
        when (viewType) {
            headerType -> {
                val header = inflater.inflate(R.layout.scenic_detail_item_header, parent, false)
                holder = BannerHolder(header)
            }
            contentType -> {
                val content = inflater.inflate(R.layout.scenic_detail_item_content, parent, false)
                holder = ScenicContentHolder(content)
            }
            hotelType -> {
                val content = inflater.inflate(R.layout.item_hotel, parent, false)
                holder = HotelHolder(content)
            }
            titleType -> {
                val content = inflater.inflate(R.layout.home_item_title, parent, false)
                holder = TitleHolder(content)
            }
            else -> {
                val content = inflater.inflate(R.layout.submit_item_space, parent, false)
                holder = SpaceHolder(content)
            }
        }
        return holder
    }

    override fun getItemCount(): Int {
        return itemCount
    }

    override fun getItemViewType(position: Int): Int {
        return viewTypes[position] ?: spaceType
    }

    // Common base so onBindViewHolder can bind any row kind the same way; the default bind does
    // nothing.
    abstract class BaseHolder(view: View) : RecyclerView.ViewHolder(view) {
        open fun bind(data: Any?, context: Context) {
        }
    }

    inner class BannerHolder(view: View) : BaseHolder(view) {

        /**
         * Sets up scenic_banner once, when the holder is created, including a ScenicBannerAdapter
         * built from the adapter's context.
         */
        init {
            itemView.scenic_banner?.c()
            itemView.scenic_banner?.a(com.youth.banner.PageTransformers.defaultTransformer)
            itemView.scenic_banner?.b()
            itemView.scenic_banner?.a()
            itemView.scenic_banner?.a(ScenicBannerAdapter(context))
        }

        override fun bind(data: Any?, context: Context) {
            // The row's data must be an ArrayList<String>; any other data throws
            // ClassCastException.
            val list = data as ArrayList<String>
            itemView.scenic_banner?.a(list)?.d()
        }
    }


    inner class TitleHolder(view: View) : BaseHolder(view) {
        override fun bind(data: Any?, context: Context) {
            val titleText = itemView.home_item_title_text
            // Null data shows an empty title, and the 'more' link is always hidden on this page.
            val title = if (data != null) data.toString() else ""
            titleText.text = title
            itemView.home_item_more_text.visibility = View.GONE
        }
    }

    inner class HotelHolder(view: View) : BaseHolder(view) {
        override fun bind(data: Any?, context: Context) {
            val hotel = data as Hotel

            itemView.setBackgroundResource(R.drawable.layout_btn_bg)

            itemView.price_start.setTextColor(ResourcesCompat.getColor(context.resources, R.color.price_text_color, context.theme))
            itemView.price_end.setTextColor(ResourcesCompat.getColor(context.resources, R.color.gray_text_color, context.theme))
            itemView.text_hotel_price.setTextColor(ResourcesCompat.getColor(context.resources, R.color.price_text_color, context.theme))


            // context must be an Activity; image loading is skipped while that Activity is
            // finishing.
            if (!(context as Activity).isFinishing) {
                Glide.with(context).load(hotel.photo)
                        .placeholder(R.drawable.default_homeinns_icon)
                        .into(itemView.hotel_icon)
            }
            itemView.new_hotel_icon.visibility = if (hotel.hot) View.VISIBLE else View.GONE
            /// 以下为标签的添加
            val tagsWithColour = hotel.tags_with_colour

            if (tagsWithColour != null && tagsWithColour.size != 0) {
                itemView.hotel_special_icon_cnt.visibility = View.VISIBLE
                val linearLayout = itemView.hotel_special_icon_cnt as ViewGroup
                // Clears the tags left from the previous hotel, since holders are recycled.
                linearLayout.removeAllViews()
                var maxWidth = tagMaxWidth
                for (tag in tagsWithColour) {

                    val text = tag.content
                    // Each tag costs its text length in dp, or 10dp when its content is null; for
                    // example, a 4-character tag at density 3 takes 12px. The budget never grows
                    // back, so once it drops to zero or below, every later tag is skipped too.
                    maxWidth -= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            (text?.length ?: 10).toFloat(),
                            display).toInt()
                    if (maxWidth > 0) {
                        val item = inflater.inflate(R.layout.item_special_icon, null, false)
                        // mutate gives this tag its own drawable state, so setting its stroke
                        // colour does not change other views that use the same resource.
                        val shape = ResourcesCompat.getDrawable(context.resources, R.drawable.tag_stroke_box, context.theme)?.mutate() as GradientDrawable
                        var colour = tag.colour
                        // Only strings that start with '#' and are 7 or 9 characters long, as in
                        // #RRGGBB or #AARRGGBB, are used; anything else gets the default colour.
                        if (colour == null || colour!!.isEmpty() || (colour!!.length != 7 && colour!!.length != 9) || colour!![0] != '#') {
                            // 不符合规范的标签颜色,使用默认颜色替代
                            colour = "#FF4B99EC"
                        }
                        val tagStroketWidth = context.resources.getDimensionPixelSize(R.dimen.tag_stroke_width)
                        shape.setStroke(tagStroketWidth, Color.parseColor(colour))
                        item.special_text.background = shape
                        item.special_text.setTextColor(Color.parseColor(colour))
                        item.special_text.text = text ?: ""
                        linearLayout.addView(item)
                    }
                }
            } else {
                itemView.hotel_special_icon_cnt.visibility = View.INVISIBLE
            }
            /// 以上为标签的添加
            itemView.text_hotel_name.text = hotel.name
            itemView.text_hotel_region.text = hotel.region_name
            itemView.text_hotel_status.text = hotel.star_level

            val lat = hotel.lat
            val lng = hotel.lng
            var distance = -1f
            if (userLat != -1.0 && userLng != -1.0) {
                distance = HotelUtils.distanceKm(userLat, userLng, lat, lng)
            }

            // Under 1 km shows metres, e.g. 0.35 becomes 350; between 1 and 50 km shows two
            // decimals, e.g. 3.456 becomes 3.46. Exactly 1, 50 or more, and the -1 default all
            // hide the label.
            if (distance < 1 && distance > 0) {
                itemView.text_hotel_distance.text = context.getString(R.string.hotel_distant_tag_m_format, (distance * 1000).toInt().toString())
                itemView.text_hotel_distance.visibility = View.VISIBLE
            } else if (distance > 1 && distance < 50) {
                itemView.text_hotel_distance.text = context.getString(R.string.hotel_distant_tag_km_format, String.format("%.2f", distance))
                itemView.text_hotel_distance.visibility = View.VISIBLE
            } else {
                itemView.text_hotel_distance.text = ""
                itemView.text_hotel_distance.visibility = View.GONE
            }

            // A negative price means no price: the price_start and price_end labels are hidden and
            // a placeholder is shown instead.
            if (hotel.price < 0) {
                itemView.price_start.visibility = View.GONE
                itemView.price_end.visibility = View.GONE
                itemView.text_hotel_price.setText(R.string.label_no_content)
            } else {
                itemView.price_start.visibility = View.VISIBLE
                itemView.price_end.visibility = View.VISIBLE
                itemView.text_hotel_price.text = hotel.price.toString()
            }

            // A score of exactly 0 is shown as the placeholder rather than as a number.
            if (hotel.sum_avg != 0f) {
                itemView.text_hotel_score.text = context.getString(R.string.score_format, hotel.sum_avg.toString())
            } else {
                itemView.text_hotel_score.setText(R.string.label_no_content)
            }
            itemView.text_hotel_common.text = context.getString(R.string.common_num_format, hotel.comments_num.toString())
            itemView.setOnClickListener { onHotelClick(hotel) }
        }
    }

    // 景点简介
    inner class ScenicContentHolder(view: View) : BaseHolder(view) {
        /**
         * Collapses the description to four lines with the expand control shown, or shows every
         * line with the control hidden, depending on the laid-out line count.
         */
        inner class ExpandDrawListener(private val view: TextView, private val control: View) : ViewTreeObserver.OnPreDrawListener {
            /**
             * This listener measures only on its first pre-draw, when the text has been laid out
             * and lineCount is valid. It then removes itself, so a user expansion is not undone.
             */
            private var checked = false
            override fun onPreDraw(): Boolean {
                if (!checked) {
                    checked = true
                    view.viewTreeObserver.removeOnPreDrawListener(this)
                    if (view.lineCount > 4) {
                        view.maxLines = 4
                        control.visibility = View.VISIBLE
                    } else {
                        view.maxLines = Integer.MAX_VALUE
                        control.visibility = View.GONE
                    }
                }

                // Returning true lets the current frame draw.
                return true
            }
        }

        /**
         * Requires the name, desp, lat and lng keys. address, traffic and open_time are optional,
         * and their rows are hidden when the key is missing or its value is empty.
         */
        override fun bind(data: Any?, context: Context) {
            val info = data as JsonObject
            itemView.scenic_name_text.text = info.get("name").asString
            itemView.scenic_common_layout.visibility = View.GONE
            //地址
            if (info.has("address")) {
                val address = info.get("address").asString
                if (address == null || address.isEmpty()) {
                    itemView.detail_scenic_address_layout.visibility = View.GONE
                } else {
                    itemView.detail_scenic_address_layout.visibility = View.VISIBLE
                    itemView.detail_scenic_address.text = info.get("address").asString
                }
            } else {
                itemView.detail_scenic_address_layout.visibility = View.GONE
            }
            //交通
            if (info.has("traffic")) {
                val traffic = info.get("traffic").asString
                if (traffic == null || traffic.isEmpty()) {
                    itemView.detail_scenic_traffic_layout.visibility = View.GONE
                } else {
                    itemView.detail_scenic_traffic_layout.visibility = View.VISIBLE
                    itemView.detail_scenic_traffic.text = info.get("traffic").asString
                }
            } else {
                itemView.detail_scenic_traffic_layout.visibility = View.GONE
            }
            //开放时间
            if (info.has("open_time")) {
                val openTime = info.get("open_time").asString
                if (openTime == null || openTime.isEmpty()) {
                    itemView.detail_scenic_open_layout.visibility = View.GONE
                } else {
                    itemView.detail_scenic_open_layout.visibility = View.VISIBLE
                    itemView.detail_scenic_open.text = info.get("open_time").asString
                }
            } else {
                itemView.detail_scenic_open_layout.visibility = View.GONE
            }


            // The listener is registered before the text is set, so it runs at the next pre-draw,
            // after the new text has been laid out.
            val textTreeObserver = itemView.detail_scenic_des.viewTreeObserver
            textTreeObserver.addOnPreDrawListener(ExpandDrawListener(itemView.detail_scenic_des, itemView.detail_expand_layout))
            itemView.detail_scenic_des.text = info.get("desp").asString
            // Tapping the control shows every line and hides the control itself; the listener has
            // already run, so nothing collapses the text again.
            itemView.detail_expand_layout.setOnClickListener {
                itemView.detail_scenic_des.maxLines = Integer.MAX_VALUE
                it.visibility = View.GONE
            }
            // Stores the scenic spot's position in the shared fields that HotelHolder reads, so
            // hotel rows bound before this row use the previous values.
            userLat = info.get("lat").asDouble
            userLng = info.get("lng").asDouble
        }
    }

    inner class SpaceHolder(view: View) : BaseHolder(view) {
        override fun bind(data: Any?, context: Context) {
            val layoutParams = itemView.layoutParams
            // Every spacer row is set to 10dp tall; a row whose layout params are null keeps its
            // inflated height.
            layoutParams?.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    10f,
                    display).toInt()
        }
    }
}
