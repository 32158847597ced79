/*
 * Turns a travel-schedule JSON payload into a RecyclerView timeline of hotel, train, plane and
 * agenda cards, each optionally followed by a service grid, recommended-scenic row and strategy
 * card. setData or appendSchedules stores the payload, then buildItems flattens it into three
 * position-keyed maps: view type, bound item and source schedule index. onCreateViewHolder picks a
 * holder per view type, and onBindViewHolder hands each holder its item and source index. Holders
 * parse their JsonObject with Gson at bind time and report taps through the public callback
 * properties, which the host assigns.
 */
package com.lorrelix.homeinn.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.MapActivity
import com.lorrelix.homeinn.activity.OrderPayActivity
import com.lorrelix.homeinn.activity.RoomListSelActivity
import com.lorrelix.homeinn.activity.WebViewActivity
import com.lorrelix.homeinn.dialog.TaxiDialog
import com.lorrelix.homeinn.model.AgendaTravel
import com.lorrelix.homeinn.model.HotelTravel
import com.lorrelix.homeinn.model.PlaneTravel
import com.lorrelix.homeinn.model.Scenic
import com.lorrelix.homeinn.model.TrainTravel
import com.lorrelix.homeinn.model.TravelScenic
import com.lorrelix.homeinn.model.TravelService
import com.lorrelix.homeinn.model.TravelStrategy
import com.lorrelix.homeinn.model.TravelWeather
import com.lorrelix.homeinn.view.RoundImageView
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.HashMap
import java.util.Locale

/**
 * The context is cast to Activity in init and in several binds, so a non-Activity context throws
 * ClassCastException.
 */
class TravelAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder; they are
     * compared only for equality, so the values just have to differ from each other and from -1.
     */
    companion object {
        private var viewTypeNoTravel = 0x100
        private var viewTypeService = 0x200
        private var viewTypeEnter = 0x01
        private var viewTypeHotel = 0x10
        private var viewTypeTrain = 0x11
        private var viewTypePlane = 0x12
        private var viewTypeAgenda = 0x13
        private var viewTypeServiceLine = 0x21
        private var viewTypeScenic = 0x22
        private var viewTypeStrategy = 0x23
        /**
         * This code has no branch of its own in onCreateViewHolder, so it reaches the else case
         * and gets a SpaceHolder, as does -1.
         */
        private var viewTypeSpace = 0x233
    }

    /**
     * Adapter position to view type; filled only by buildItems, in step with items and
     * sourceIndices.
     */
    private var viewTypes: HashMap<Int, Int>
    /**
     * Adapter position to the object handed to bind: a schedule JsonObject, a TravelService array,
     * TravelScenic, TravelStrategy, the city code, or null.
     */
    private var items: HashMap<Int, Any?>

    /**
     * Holds entries only for the four schedule card rows. It maps each to its index in the raw
     * schedules array, and bind receives -1 for every other row.
     */
    private var sourceIndices: HashMap<Int, Int>

    /**
     * Cached result of buildItems, so getItemCount does not recount the maps.
     */
    private var itemCount: Int = 0

    /**
     * Raw schedule array from the payload; appendSchedules adds to this same object.
     */
    private var schedules: JsonArray? = null
    /**
     * Top-level services, shown only when there are no schedules.
     */
    private var services: Array<TravelService>? = null
    /**
     * Read when the AI button is tapped, not when it is bound, so a click always sends the value
     * stored by the most recent setData.
     */
    private var cityCode: String? = null

    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Filled in init from the default display; used to convert the 15dp service-row margins into
     * pixels.
     */
    private val metrics = DisplayMetrics()

    /**
     * One LayoutParams object shared by every ServiceHolder; each bind sets both margins before
     * assigning it, so it never keeps the other style's margins.
     */
    private val itemLayoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
    )

    private val gson = Gson()
    private val taxiDialog = TaxiDialog(context)

    /**
     * Callbacks default to no-ops, so taps do nothing until the host assigns them.
     */
    var onServiceClick: (TravelService) -> Unit = {}
    var onRightClick: () -> Unit = {}
    var onLeftClick: () -> Unit = {}
    var onHotelClick: (HotelTravel) -> Unit = {}
    var onPlaneClick: (PlaneTravel) -> Unit = {}
    var onTrainClick: (TrainTravel) -> Unit = {}
    var onHotelControlClick: (HotelTravel) -> Unit = {}
    var onAgendaClick: (AgendaTravel, String) -> Unit = { _, _ -> }
    var onScenicClick: (Scenic) -> Unit = {}
    var onStrategyClick: (TravelStrategy) -> Unit = {}
    var onAiClick: (String?) -> Unit = {}
    var onWeatherClick: (String?) -> Unit = {}

    /**
     * The maps are created here because buildItems clears them and would fail on null.
     */
    init {
        viewTypes = HashMap()
        items = HashMap()
        sourceIndices = HashMap()
        (context as Activity).windowManager.defaultDisplay.getMetrics(metrics)
    }

    /**
     * Looks up the prebuilt item and source index for this position; rows without a source index
     * get -1, which the timeline holders treat as not being the first schedule.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        (holder as BaseHolder?)?.bind(items[position], context, sourceIndices[position] ?: -1)
    }

    /**
     * Each call inflates a new layout without attaching it to the parent; RecyclerView attaches it
     * itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            viewTypeNoTravel -> NoTravelHolder(inflater.inflate(R.layout.travel_item_no_travel, parent, false))
            // Stand-alone service list built with style 0; viewTypeServiceLine below uses the same
            // layout with style 1.
            viewTypeService -> ServiceHolder(inflater.inflate(R.layout.travel_item_service, parent, false), 0)
            viewTypeEnter -> AiHolder(inflater.inflate(R.layout.travel_item_enter, parent, false))
            viewTypeHotel -> HotelHolder(inflater.inflate(R.layout.travel_item_hotel, parent, false))
            viewTypeTrain -> TrainHolder(inflater.inflate(R.layout.travel_item_train, parent, false))
            viewTypePlane -> PlaneHolder(inflater.inflate(R.layout.travel_item_plane, parent, false))
            viewTypeAgenda -> AgendaHolder(inflater.inflate(R.layout.travel_item_agenda, parent, false))
            viewTypeServiceLine -> ServiceHolder(inflater.inflate(R.layout.travel_item_service, parent, false), 1)
            viewTypeScenic -> ScenicHolder(inflater.inflate(R.layout.travel_item_scenic, parent, false))
            viewTypeStrategy -> StrategyHolder(inflater.inflate(R.layout.travel_item_strategy, parent, false))
            else -> SpaceHolder(inflater.inflate(R.layout.submit_item_space, parent, false))
        }
    }

    /**
     * Replaces all three payload fields, so a key missing from the new JSON clears the old value.
     * A null json clears everything, and the list then shows only the no-travel row.
     */
    fun setData(json: JsonObject?) {
        // Becomes null when strategy_enter or its city_code key is missing.
        cityCode = json?.get("strategy_enter")?.asJsonObject?.let {
            if (it.has("city_code")) {
                it.get("city_code").asString
            } else {
                null
            }
        }
        schedules = if (json != null && json.has("schedules")) {
            json.getAsJsonArray("schedules")
        } else {
            null
        }
        services = if (json != null && json.has("services")) {
            // Gson maps the services JSON array straight onto an Array<TravelService>.
            gson.fromJson(json["services"], Array<TravelService>::class.java)
        } else {
            null
        }
        // The whole list is rebuilt and announced as one full change, so no per-item animations
        // run.
        itemCount = buildItems()
        notifyDataSetChanged()
    }

    /**
     * Adds only schedules, leaving cityCode and services untouched.
     */
    fun appendSchedules(json: JsonObject?) {
        val schedules = if (json != null && json.has("schedules")) {
            json.getAsJsonArray("schedules")
        } else {
            null
        }
        if (schedules != null) {
            // Adds in place through the safe call; if setData never stored a schedules array, the
            // new entries are not kept, though the list is still rebuilt.
            this.schedules?.addAll(schedules)
        }
        itemCount = buildItems()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return itemCount
    }

    /**
     * -1 only for positions outside the built range.
     */
    override fun getItemViewType(position: Int): Int {
        return viewTypes[position] ?: -1
    }

    /**
     * Clears and refills the three maps, using index as a running position counter that is
     * pre-incremented before each row. For example, schedules [train with services, hotel with
     * rec_scenics] give 0 Enter, 1 Train (source 0), 2 ServiceLine, 3 Hotel (source 1), 4 Scenic,
     * 5 Space, so 6 is returned.
     */
    private fun buildItems(): Int {
        var index = -1
        viewTypes.clear()
        items.clear()
        sourceIndices.clear()
        // With no schedules the list is the no-travel row plus an optional service row, so it
        // returns 1 or 2 and records no source indices.
        if (schedules == null || schedules!!.size() <= 0) {
            viewTypes[++index] = viewTypeNoTravel
            items[index] = null
            if (services?.isNotEmpty() == true) {
                viewTypes[++index] = viewTypeService
                items[index] = services
            }
        } else {
            // The AI entry row always comes first when schedules exist and carries the city code
            // as its item.
            viewTypes[++index] = viewTypeEnter
            items[index] = cityCode
            schedules!!.withIndex().forEach {
                // The source index counts the raw array, so a skipped entry still uses up its
                // number. If the first entry is skipped, no card gets source 0.
                val source = it.index
                val data = it.value.asJsonObject
                val kind = data["kind"].asString
                if (kind.isNotEmpty()) {
                    // Entries whose kind is empty or not one of these four add no rows at all,
                    // including their services and recommendations.
                    if (kind == "train" || kind == "plane" || kind == "hotel" || kind == "agenda") {
                        when (kind) {
                            "train" -> {
                                viewTypes[++index] = viewTypeTrain
                                items[index] = data
                                sourceIndices[index] = source
                            }
                            "plane" -> {
                                viewTypes[++index] = viewTypePlane
                                items[index] = data
                                sourceIndices[index] = source
                            }
                            "hotel" -> {
                                viewTypes[++index] = viewTypeHotel
                                items[index] = data
                                sourceIndices[index] = source
                            }
                            "agenda" -> {
                                viewTypes[++index] = viewTypeAgenda
                                items[index] = data
                                sourceIndices[index] = source
                            }
                            else -> {
                                viewTypes[++index] = viewTypeHotel
                                items[index] = data
                                sourceIndices[index] = source
                            }
                        }
                        // Extra rows attach right after their schedule card in a fixed order:
                        // services, then scenics, then strategy. An empty services array adds
                        // nothing.
                        if (data.has("services")) {
                            val scs = gson.fromJson(data["services"], Array<TravelService>::class.java)
                            if (scs != null && scs.isNotEmpty()) {
                                viewTypes[++index] = viewTypeServiceLine
                                items[index] = scs
                            }
                        }
                        // An empty JSON object for rec_scenics or rec_strategy is treated like a
                        // missing key.
                        if (data.has("rec_scenics") && !data["rec_scenics"].asJsonObject.keySet().isEmpty()) {
                            viewTypes[++index] = viewTypeScenic
                            items[index] = gson.fromJson(data["rec_scenics"], TravelScenic::class.java)
                        }
                        if (data.has("rec_strategy") && !data["rec_strategy"].asJsonObject.keySet().isEmpty()) {
                            viewTypes[++index] = viewTypeStrategy
                            items[index] = gson.fromJson(data["rec_strategy"], TravelStrategy::class.java)
                        }
                    }
                }
            }
            // A trailing spacer row closes the schedule list.
            viewTypes[++index] = viewTypeSpace
            items[index] = null
        }
        // index points at the last row, so the row count is one more.
        return ++index
    }

    /**
     * Rows that need no data, such as SpaceHolder, inherit this empty bind.
     */
    abstract class BaseHolder(view: View) : RecyclerView.ViewHolder(view) {

        open fun bind(item: Any?, context: Context, sourceIndex: Int) {

        }
    }

    /**
     * Rebinds its three click handlers each time it is bound; it ignores item and sourceIndex.
     */
    inner class NoTravelHolder(view: View) : BaseHolder(view) {
        override fun bind(item: Any?, context: Context, sourceIndex: Int) {
            itemView.findViewById<Button>(R.id.no_travel_ai_btn).setOnClickListener {
                onAiClick(cityCode)
            }
            itemView.findViewById<TextView>(R.id.travel_left_btn).setOnClickListener { onLeftClick() }
            itemView.findViewById<TextView>(R.id.travel_right_btn).setOnClickListener {
                onRightClick()
            }
        }
    }

    /**
     * Renders a hotel schedule card from the schedule JsonObject, whose bj object holds the
     * HotelTravel order.
     */
    inner class HotelHolder(view: View) : BaseHolder(view) {
        override fun bind(item: Any?, context: Context, sourceIndex: Int) {
            val data = item as JsonObject
            // Source index 0 is the first schedule in the timeline: its connector line above is
            // hidden and its dot gets the origin background. Every other card shows the line and a
            // gray dot.
            if (sourceIndex == 0) {
                itemView.findViewById<View>(R.id.hotel_top_line).visibility = View.GONE
                itemView.findViewById<View>(R.id.hotel_top_dot).setBackgroundResource(R.drawable.origin_notify_bg)
            } else {
                itemView.findViewById<View>(R.id.hotel_top_line).visibility = View.VISIBLE
                itemView.findViewById<View>(R.id.hotel_top_dot).setBackgroundResource(R.drawable.gray_notify_bg)
            }
            // The date arrives preformatted, and the weekday label is emptied.
            if (data.has("formated_trip_date")) {
                val date = data["formated_trip_date"].asString
                itemView.findViewById<TextView>(R.id.hotel_travel_date).text = date
                itemView.findViewById<TextView>(R.id.hotel_travel_week).text = ""
            }
            if (data.has("weather")) {
                // An empty weather object is treated like a missing one, so the weather texts are
                // left as they were.
                val tWeather = if (data["weather"].asJsonObject.keySet().isEmpty()) {
                    null
                } else {
                    gson.fromJson(data["weather"], TravelWeather::class.java)
                }
                if (tWeather != null) {
                    itemView.findViewById<TextView>(R.id.hotel_travel_weather_city).text = tWeather.city_name
                    itemView.findViewById<TextView>(R.id.hotel_travel_weather_value).text = tWeather.range
                    itemView.findViewById<TextView>(R.id.hotel_travel_weather_desc).text = tWeather.desp
                }
            }
            // An empty bj object yields no order, so only the date, weather and weather click are
            // bound.
            val hotel = if (data.has("bj") && !data["bj"].asJsonObject.keySet().isEmpty()) gson.fromJson(data["bj"], HotelTravel::class.java) else null

            // Set before the null check, so the weather tap works even without an order and then
            // passes a null city code.
            itemView.findViewById<LinearLayout>(R.id.travel_hotel_weather).setOnClickListener {
                onWeatherClick(hotel?.city_code)
            }
            if (hotel != null) {
                // R and W show 待支付 (awaiting payment) with a pay button that opens
                // OrderPayActivity for this order code. P shows 等待入住 (awaiting check-in), and any
                // other status shows 已入住 (checked in) with no pay button.
                if (hotel.order_status == "R" ||
                        hotel.order_status == "W") {
                    itemView.findViewById<TextView>(R.id.travel_order_status).setTextColor(ResourcesCompat.getColor(context.resources, R.color.special_text_color, context.theme))
                    itemView.findViewById<TextView>(R.id.travel_order_status).text = "待支付"
                    itemView.findViewById<TextView>(R.id.travel_pay_btn).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.travel_pay_btn).setOnClickListener {
                        val intent = Intent(context, OrderPayActivity::class.java)
                        intent.putExtra("is_new_order", true)
                        intent.putExtra("order_code", hotel.order_code)
                        context.startActivity(intent)
                    }
                } else if (hotel.order_status == "P") {
                    itemView.findViewById<TextView>(R.id.travel_order_status).setTextColor(ResourcesCompat.getColor(context.resources, R.color.forgive_text_color, context.theme))
                    itemView.findViewById<TextView>(R.id.travel_order_status).text = "等待入住"
                    itemView.findViewById<TextView>(R.id.travel_pay_btn).visibility = View.GONE
                } else {
                    itemView.findViewById<TextView>(R.id.travel_order_status).setTextColor(ResourcesCompat.getColor(context.resources, R.color.forgive_text_color, context.theme))
                    itemView.findViewById<TextView>(R.id.travel_order_status).text = "已入住"
                    itemView.findViewById<TextView>(R.id.travel_pay_btn).visibility = View.GONE
                }
                itemView.findViewById<TextView>(R.id.travel_hotel_name).text = hotel.hotel_name
                itemView.findViewById<TextView>(R.id.travel_order_date).text = "${hotel.start_date}-${hotel.end_date}"
                itemView.findViewById<TextView>(R.id.travel_room_name).text = hotel.room_name
                itemView.findViewById<TextView>(R.id.travel_room_amount).text = "(${hotel.amount}间)"

                // The prefix "您是 " is three characters, so the 1.5x size span from 3 to the end
                // enlarges only the rights name. For the name "VIP" the string is 6 long and the
                // span covers 3..6.
                val rankSp = SpannableString("您是 ${hotel.rights.name}")
                rankSp.setSpan(RelativeSizeSpan(1.5f), 3, rankSp.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                itemView.findViewById<TextView>(R.id.travel_order_level).text = rankSp

                itemView.findViewById<TextView>(R.id.travel_order_breakfast).text = hotel.rights.breakfast
                itemView.findViewById<TextView>(R.id.travel_order_check).text = hotel.rights.check_out_time
                itemView.findViewById<TextView>(R.id.travel_order_point).text = hotel.rights.score_speed

                // The navigation listener is attached only when both coordinates are positive, so
                // zero or negative values leave the button with no action.
                if (hotel.lat > 0 && hotel.lng > 0) {
                    itemView.findViewById<ImageButton>(R.id.travel_hotel_nav_btn).setOnClickListener {
                        val intent = Intent(context, MapActivity::class.java)
                        intent.putExtra("lat", hotel.lat)
                        intent.putExtra("lng", hotel.lng)
                        intent.putExtra("hotel_code", hotel.hotel_code)
                        intent.putExtra("hotel_name", hotel.hotel_name)
                        intent.putExtra("hotel_address", hotel.address)
                        context.startActivity(intent)
                    }
                } else {
                    // Clearing the listener matters because views are recycled; otherwise the
                    // button could still open the map for a previously bound hotel.
                    itemView.findViewById<ImageButton>(R.id.travel_hotel_nav_btn).setOnClickListener(null)
                }

                //点击详情
                itemView.findViewById<LinearLayout>(R.id.travel_hotel_content_layout).setOnClickListener {
                    onHotelClick(hotel)
                }

                //客控
                if (hotel.room_control.url != null && hotel.room_control.url?.android_url?.isNotEmpty()!!) {
                    itemView.findViewById<LinearLayout>(R.id.travel_control_layout).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.travel_control_btn).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.travel_control_btn).setOnClickListener {
                        onHotelControlClick(hotel)
                    }
                } else {
                    itemView.findViewById<TextView>(R.id.travel_control_btn).visibility = View.GONE
                }
                when (hotel.service_status) {
                    "I" -> {
                        itemView.findViewById<LinearLayout>(R.id.travel_control_layout).visibility = View.VISIBLE
                        itemView.findViewById<TextView>(R.id.travel_hint).visibility = View.VISIBLE
                        itemView.findViewById<TextView>(R.id.travel_leave_btn).visibility = View.VISIBLE
                        // Arrays.toString gives "[a, b]", and substring(1, length - 1) strips the
                        // brackets, leaving "a, b" for the formatted hint.
                        val codes = Arrays.toString(hotel.room_codes)
                        itemView.findViewById<TextView>(R.id.travel_leave_btn).text = context.getString(R.string.label_order_self_status_in)
                        itemView.findViewById<TextView>(R.id.travel_hint).text = context.getString(R.string.label_order_self_btn_quit, codes.substring(1, codes.length - 1))
                        // Without a check-out Android URL the button stays visible with the
                        // in-house label but is disabled; with one, it gets the check-out label
                        // and opens the web page.
                        if (hotel.check_out == null || hotel.check_out!!.android_url == null) {
                            itemView.findViewById<TextView>(R.id.travel_leave_btn).isEnabled = false
                        } else {
                            itemView.findViewById<TextView>(R.id.travel_leave_btn).text = context.getString(R.string.label_self_btn_quit)
                            itemView.findViewById<TextView>(R.id.travel_leave_btn).isEnabled = true
                            itemView.findViewById<TextView>(R.id.travel_leave_btn).setOnClickListener {
                                MobclickAgent.onEvent(context, "self_service_option", hashMapOf("extra_type" to "I"))
                                val intent = Intent(context, WebViewActivity::class.java)
                                intent.putExtra("web_title", context.getString(R.string.title_room_quit))
                                // A token is requested only when redirect_type is exactly
                                // "oauth2"; null or any other value sends false.
                                intent.putExtra("need_token", if (hotel.check_out!!.redirect_type == null) false else hotel.check_out!!.redirect_type == "oauth2")
                                intent.putExtra("show_more", false)
                                intent.putExtra("url_data", hotel.check_out!!.android_url)
                                context.startActivity(intent)
                            }
                        }
                    }
                    "S" -> {
                        itemView.findViewById<LinearLayout>(R.id.travel_control_layout).visibility = View.VISIBLE
                        itemView.findViewById<TextView>(R.id.travel_leave_btn).visibility = View.VISIBLE
                        // room_codes is asserted non-null here. With no rooms yet the button
                        // starts selection (sel_type 0), and with rooms it starts reselection
                        // (sel_type 1); each sends its own analytics tag.
                        if (hotel.room_codes!!.isEmpty()) {
                            itemView.findViewById<TextView>(R.id.travel_hint).visibility = View.GONE
                            itemView.findViewById<TextView>(R.id.travel_leave_btn).text = context.getString(R.string.label_order_self_btn_select)
                            itemView.findViewById<TextView>(R.id.travel_leave_btn).isEnabled = true
                            itemView.findViewById<TextView>(R.id.travel_leave_btn).setOnClickListener {
                                MobclickAgent.onEvent(context, "self_service_option", hashMapOf("extra_type" to "RS"))
                                val intent = Intent(context, RoomListSelActivity::class.java)
                                intent.putExtra("sel_type", 0)
                                intent.putExtra("order_code", hotel.order_code)
                                intent.putExtra("order_status", hotel.order_status)
                                intent.putExtra("sel_amount", hotel.amount)
                                context.startActivity(intent)
                            }
                        } else {
                            val codes = Arrays.toString(hotel.room_codes)
                            itemView.findViewById<TextView>(R.id.travel_leave_btn).text = context.getString(R.string.label_room_re_sel)
                            itemView.findViewById<TextView>(R.id.travel_hint).visibility = View.VISIBLE
                            itemView.findViewById<TextView>(R.id.travel_hint).text =
                                    context.getString(R.string.self_service_room_format, codes.substring(1, codes.length - 1))
                            itemView.findViewById<TextView>(R.id.travel_leave_btn).isEnabled = true
                            itemView.findViewById<TextView>(R.id.travel_leave_btn).setOnClickListener {
                                MobclickAgent.onEvent(context, "self_service_option", hashMapOf("extra_type" to "S"))
                                val intent = Intent(context, RoomListSelActivity::class.java)
                                intent.putExtra("sel_type", 1)
                                intent.putExtra("order_code", hotel.order_code)
                                intent.putExtra("order_status", hotel.order_status)
                                intent.putExtra("sel_amount", hotel.amount)
                                context.startActivity(intent)
                            }
                        }
                    }
                    "W" -> {
                        itemView.findViewById<LinearLayout>(R.id.travel_control_layout).visibility = View.VISIBLE
                        itemView.findViewById<TextView>(R.id.travel_hint).visibility = View.VISIBLE
                        itemView.findViewById<TextView>(R.id.travel_leave_btn).visibility = View.VISIBLE
                        // Both W branches disable the button and drop its listener; they differ
                        // only in hint and label, and a null room_codes is treated as empty.
                        if (hotel.room_codes == null || hotel.room_codes!!.isEmpty()) {
                            itemView.findViewById<TextView>(R.id.travel_hint).text = context.getString(R.string.label_order_self_status_sel_wait)
                            itemView.findViewById<TextView>(R.id.travel_leave_btn).text = context.getString(R.string.label_order_self_status_sel)
                            itemView.findViewById<TextView>(R.id.travel_leave_btn).isEnabled = false
                            itemView.findViewById<TextView>(R.id.travel_leave_btn).setOnClickListener(null)
                        } else {
                            val codes = Arrays.toString(hotel.room_codes)
                            itemView.findViewById<TextView>(R.id.travel_hint).text =
                                    context.getString(R.string.self_service_room_format, codes.substring(1, codes.length - 1))
                            itemView.findViewById<TextView>(R.id.travel_leave_btn).text = context.getString(R.string.label_room_re_sel)
                            itemView.findViewById<TextView>(R.id.travel_leave_btn).isEnabled = false
                            itemView.findViewById<TextView>(R.id.travel_leave_btn).setOnClickListener(null)
                        }
                    }
                    else -> {
                        // Hides the whole control area, including the room-control button made
                        // visible above.
                        itemView.findViewById<LinearLayout>(R.id.travel_control_layout).visibility = View.GONE
                    }
                }
            }
        }
    }

    /**
     * Same timeline header, date and weather handling as HotelHolder, applied to a plane schedule
     * whose bj object becomes a PlaneTravel.
     */
    inner class PlaneHolder(view: View) : BaseHolder(view) {

        override fun bind(item: Any?, context: Context, sourceIndex: Int) {
            val data = item as JsonObject
            if (sourceIndex == 0) {
                itemView.findViewById<View>(R.id.plane_top_line).visibility = View.GONE
                itemView.findViewById<View>(R.id.plane_top_dot).setBackgroundResource(R.drawable.origin_notify_bg)
            } else {
                itemView.findViewById<View>(R.id.plane_top_line).visibility = View.VISIBLE
                itemView.findViewById<View>(R.id.plane_top_dot).setBackgroundResource(R.drawable.gray_notify_bg)
            }
            if (data.has("formated_trip_date")) {
                val date = data["formated_trip_date"].asString
                itemView.findViewById<TextView>(R.id.plane_travel_date).text = date
                itemView.findViewById<TextView>(R.id.plane_travel_week).text = ""
            }
            if (data.has("weather")) {
                val tWeather = if (data["weather"].asJsonObject.keySet().isEmpty()) {
                    null
                } else {
                    gson.fromJson(data["weather"], TravelWeather::class.java)
                }
                if (tWeather != null) {
                    itemView.findViewById<TextView>(R.id.plane_travel_weather_city).text = tWeather.city_name
                    itemView.findViewById<TextView>(R.id.plane_travel_weather_value).text = tWeather.range
                    itemView.findViewById<TextView>(R.id.plane_travel_weather_desc).text = tWeather.desp
                }
            }
            val plane = if (data.has("bj") && !data["bj"].asJsonObject.keySet().isEmpty()) gson.fromJson(data["bj"], PlaneTravel::class.java) else null

            itemView.findViewById<LinearLayout>(R.id.travel_plane_weather).setOnClickListener {
                onWeatherClick(plane?.city_code)
            }
            if (plane != null) {
                // The schedule's own id is copied onto the parsed object so onPlaneClick receives
                // it with the flight.
                plane.id = data["id"].asString
                itemView.findViewById<TextView>(R.id.travel_plane_name).text = plane.title
                itemView.findViewById<TextView>(R.id.travel_plane_dur).text = plane.duration
                itemView.findViewById<TextView>(R.id.travel_plane_start_time).text = plane.start_time
                itemView.findViewById<TextView>(R.id.travel_plane_start_name).text = plane.departure_station
                itemView.findViewById<TextView>(R.id.travel_plane_end_time).text = plane.end_time
                itemView.findViewById<TextView>(R.id.travel_plane_end_name).text = plane.destination_station

                itemView.findViewById<LinearLayout>(R.id.travel_plane_content_layout).setOnClickListener {
                    onPlaneClick(plane)
                }
            }
        }
    }

    /**
     * Mirrors PlaneHolder for train schedules, using the train layout ids and TrainTravel.
     */
    inner class TrainHolder(view: View) : BaseHolder(view) {

        override fun bind(item: Any?, context: Context, sourceIndex: Int) {
            val data = item as JsonObject
            if (sourceIndex == 0) {
                itemView.findViewById<View>(R.id.train_top_line).visibility = View.GONE
                itemView.findViewById<View>(R.id.train_top_dot).setBackgroundResource(R.drawable.origin_notify_bg)
            } else {
                itemView.findViewById<View>(R.id.train_top_line).visibility = View.VISIBLE
                itemView.findViewById<View>(R.id.train_top_dot).setBackgroundResource(R.drawable.gray_notify_bg)
            }
            if (data.has("formated_trip_date")) {
                val date = data["formated_trip_date"].asString
                itemView.findViewById<TextView>(R.id.train_travel_date).text = date
                itemView.findViewById<TextView>(R.id.train_travel_week).text = ""
            }
            if (data.has("weather")) {
                val tWeather = if (data["weather"].asJsonObject.keySet().isEmpty()) {
                    null
                } else {
                    gson.fromJson(data["weather"], TravelWeather::class.java)
                }
                if (tWeather != null) {
                    itemView.findViewById<TextView>(R.id.train_travel_weather_city).text = tWeather.city_name
                    itemView.findViewById<TextView>(R.id.train_travel_weather_value).text = tWeather.range
                    itemView.findViewById<TextView>(R.id.train_travel_weather_desc).text = tWeather.desp
                }
            }
            val train = if (data.has("bj") && !data["bj"].asJsonObject.keySet().isEmpty()) gson.fromJson(data["bj"], TrainTravel::class.java) else null
            itemView.findViewById<LinearLayout>(R.id.travel_train_weather).setOnClickListener {
                onWeatherClick(train?.city_code)
            }
            if (train != null) {
                // Copies the schedule id onto the train object, as in PlaneHolder, before the
                // click callback can see it.
                train.id = data["id"].asString
                itemView.findViewById<TextView>(R.id.travel_train_name).text = train.title
                itemView.findViewById<TextView>(R.id.travel_train_dur).text = train.duration
                itemView.findViewById<TextView>(R.id.travel_train_start_time).text = train.start_time
                itemView.findViewById<TextView>(R.id.travel_train_start_name).text = train.departure_station
                itemView.findViewById<TextView>(R.id.travel_train_end_time).text = train.end_time
                itemView.findViewById<TextView>(R.id.travel_train_end_name).text = train.destination_station

                itemView.findViewById<LinearLayout>(R.id.travel_train_content_layout).setOnClickListener {
                    onTrainClick(train)
                }
            }
        }
    }

    /**
     * Agenda cards show a name, description and image; the schedule id is passed to the callback
     * separately rather than stored on the AgendaTravel.
     */
    inner class AgendaHolder(view: View) : BaseHolder(view) {
        override fun bind(item: Any?, context: Context, sourceIndex: Int) {
            val data = item as JsonObject
            if (sourceIndex == 0) {
                itemView.findViewById<View>(R.id.agenda_top_line).visibility = View.GONE
                itemView.findViewById<View>(R.id.agenda_top_dot).setBackgroundResource(R.drawable.origin_notify_bg)
            } else {
                itemView.findViewById<View>(R.id.agenda_top_line).visibility = View.VISIBLE
                itemView.findViewById<View>(R.id.agenda_top_dot).setBackgroundResource(R.drawable.gray_notify_bg)
            }
            if (data.has("formated_trip_date")) {
                val date = data["formated_trip_date"].asString
                itemView.findViewById<TextView>(R.id.agenda_travel_date).text = date
                itemView.findViewById<TextView>(R.id.agenda_travel_week).text = ""
            }
            if (data.has("weather")) {
                val tWeather = if (data["weather"].asJsonObject.keySet().isEmpty()) {
                    null
                } else {
                    gson.fromJson(data["weather"], TravelWeather::class.java)
                }
                if (tWeather != null) {
                    itemView.findViewById<TextView>(R.id.agenda_travel_weather_city).text = tWeather.city_name
                    itemView.findViewById<TextView>(R.id.agenda_travel_weather_value).text = tWeather.range
                    itemView.findViewById<TextView>(R.id.agenda_travel_weather_desc).text = tWeather.desp
                }
            }
            val agenda = if (data.has("bj") && !data["bj"].asJsonObject.keySet().isEmpty()) gson.fromJson(data["bj"], AgendaTravel::class.java) else null

            itemView.findViewById<LinearLayout>(R.id.travel_agenda_weather).setOnClickListener {
                onWeatherClick(agenda?.city_code)
            }
            if (agenda != null) {
                itemView.findViewById<TextView>(R.id.travel_agenda_name).text = agenda.name
                itemView.findViewById<TextView>(R.id.travel_agenda_desc).text = agenda.desp
                // The image load is skipped while the host activity is finishing, because
                // Glide.with rejects a destroyed activity.
                if (!(context as Activity).isFinishing) {
                    Glide.with(context).load(agenda.image).placeholder(R.drawable.default_homeinns_icon).into(itemView.findViewById<RoundImageView>(R.id.travel_agenda_icon))
                }
                itemView.findViewById<LinearLayout>(R.id.travel_agenda_content_layout).setOnClickListener {
                    // Read at tap time from the schedule JsonObject this holder captured at bind.
                    val agendaId = data["id"].asString
                    onAgendaClick(agenda, agendaId)
                }
            }
        }
    }

    /**
     * Hosts a horizontal nested RecyclerView of scenic items. Its adapter is created once per
     * holder and only gets new items on each bind.
     */
    inner class ScenicHolder(view: View) : BaseHolder(view) {

        /**
         * Forwards the tapped Scenic to the outer onScenicClick callback.
         */
        private val scenicAdapter = ScenicAdapter(context) {
            onScenicClick(it)
        }

        init {
            val layoutManager = LinearLayoutManager(context)
            layoutManager.orientation = LinearLayoutManager.HORIZONTAL
            itemView.findViewById<RecyclerView>(R.id.travel_scenic_rv).layoutManager = layoutManager
            itemView.findViewById<RecyclerView>(R.id.travel_scenic_rv).adapter = scenicAdapter
        }

        override fun bind(item: Any?, context: Context, sourceIndex: Int) {
            val scenic = item as TravelScenic
            itemView.findViewById<TextView>(R.id.travel_scenic_name).text = scenic.title
            if (scenic.scenics == null || scenic.scenics!!.isEmpty()) {
                // A null or empty list is replaced by two default-constructed Scenic objects, so
                // the nested list is never given an empty array.
                scenicAdapter.items = Array(2) { Scenic() }
            } else {
                scenicAdapter.items = scenic.scenics!!
            }
            scenicAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Binds the recommended strategy card; the whole row is the tap target.
     */
    inner class StrategyHolder(view: View) : BaseHolder(view) {

        override fun bind(item: Any?, context: Context, sourceIndex: Int) {
            val strategy = item as TravelStrategy
            itemView.findViewById<TextView>(R.id.travel_strategy_name).text = strategy.name
            itemView.findViewById<TextView>(R.id.travel_strategy_desc).text = strategy.desp
            // Same finishing-activity guard as the agenda image, but with the app icon as
            // placeholder.
            if (!(context as Activity).isFinishing) {
                Glide.with(context).load(strategy.image).placeholder(R.drawable.default_app_icon).into(itemView.findViewById<RoundImageView>(R.id.travel_strategy_icon))
            }

            itemView.setOnClickListener {
                onStrategyClick(strategy)
            }
        }
    }

    /**
     * Entry row shown above the schedules; its item, the city code, is not read, because the click
     * reads cityCode from the adapter.
     */
    inner class AiHolder(view: View) : BaseHolder(view) {
        override fun bind(item: Any?, context: Context, sourceIndex: Int) {
            itemView.findViewById<Button>(R.id.travel_ai_btn).setOnClickListener {
                onAiClick(cityCode)
            }
        }
    }

    // style 0: stand-alone service list, otherwise: service row inside the schedule timeline
    inner class ServiceHolder(view: View, private val style: Int) : BaseHolder(view) {

        /**
         * The nested grid adapter is created once per holder and forwards taps to onServiceClick.
         */
        private val serviceAdapter = ServiceAdapter2(context) {
            onServiceClick(it)
        }

        init {
            // Services are laid out two per row.
            val layoutManager = GridLayoutManager(context, 2)
            itemView.findViewById<RecyclerView>(R.id.service_rv).layoutManager = layoutManager
            itemView.findViewById<RecyclerView>(R.id.service_rv).adapter = serviceAdapter
        }

        override fun bind(item: Any?, context: Context, sourceIndex: Int) {
            val ss = item as Array<TravelService>
            // Style 0 removes the side margins and the timeline strip and uses the plain white
            // background. Otherwise the strip shows and the container is inset on both sides.
            if (style == 0) {
                itemLayoutParams.leftMargin = 0
                itemLayoutParams.rightMargin = 0
                itemView.findViewById<FrameLayout>(R.id.service_line_layout).visibility = View.GONE
                itemView.findViewById<LinearLayout>(R.id.service_container).layoutParams = itemLayoutParams
                itemView.findViewById<LinearLayout>(R.id.service_container).setBackgroundResource(R.drawable.bg_white)
            } else {
                itemView.findViewById<FrameLayout>(R.id.service_line_layout).visibility = View.VISIBLE
                // Converts 15dp with the display metrics; at density 3.0 that is 45px per side.
                itemLayoutParams.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, metrics).toInt()
                itemLayoutParams.rightMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, metrics).toInt()
                itemView.findViewById<LinearLayout>(R.id.service_container).layoutParams = itemLayoutParams
                itemView.findViewById<LinearLayout>(R.id.service_container).setBackgroundResource(R.drawable.welcome_dialog_bg)
            }
            "bind service = ${ss.size}"
            // Each bind replaces the whole array and redraws the grid.
            serviceAdapter.items = ss
            serviceAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Empty spacer row; it uses the base class's no-op bind.
     */
    inner class SpaceHolder(view: View) : BaseHolder(view)
}
