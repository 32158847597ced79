/*
 * Shows a hotel stay's detail screen as one RecyclerView of mixed rows: hotel header, plane and
 * train legs, section titles, a self-service status card and a grid of services. The owner fills
 * `items` and `viewTypes` by position and sets `count`. After that, getItemViewType reads the type
 * id, onCreateViewHolder inflates the matching layout and holder, and onBindViewHolder passes
 * `items[position]` to that holder's bindData, which casts it to the model it expects. Taps are
 * passed out through the on...Click lambda properties, which the owning screen assigns.
 */
package com.lorrelix.homeinn.adapter

import android.app.Activity
import android.content.Context
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.HotelTravel
import com.lorrelix.homeinn.model.Schedule
import com.lorrelix.homeinn.model.TravelService
import com.lorrelix.homeinn.model.TvService

import org.jetbrains.anko.find

import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Calendar
import java.util.HashMap
import java.util.Locale

/**
 * `context` must be an Activity, because init casts it to read the display metrics; any other
 * Context throws ClassCastException when the adapter is built.
 */
class HotelDetailAdapter(private val context: Context, val kind: String) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Returned as is by getItemCount and never derived from the maps, so every position below it
     * needs an entry in both `items` and `viewTypes`.
     */
    var count: Int = 0
    var json: JsonObject? = null
    /**
     * Parses `trip_date` strings of the form year-month-day for the plane and train holders, which
     * share this one formatter.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
    /**
     * Position to type id; a position with no entry reports -1 from getItemViewType.
     */
    var viewTypes = HashMap<Int, Int>()
    /**
     * Position to model: HotelTravel for the top and center rows, Schedule for plane and train
     * rows, TvService for title and service rows.
     */
    var items = HashMap<Int, Any>()
    private val metrics = DisplayMetrics()

    private val inflater = LayoutInflater.from(context)
    private var onMessage: (String) -> Unit = {}
    /**
     * Each callback defaults to an empty body. The holders read the property when the tap happens,
     * so a handler assigned after binding still runs.
     */
    var onServiceClick: (TravelService) -> Unit = {}
    val gson = Gson()
    var onNaviClick: (HotelTravel)->Unit = {}
    /**
     * The Int is 1 when the order in status "S" already has room codes and 0 when it has none.
     */
    var onSelfNextClick:(HotelTravel, Int)->Unit = { _, _ -> }
    var onCheckOutClick: (HotelTravel)->Unit = {}
    var onRoomClick: (HotelTravel)->Unit = {}
    init {
        (context as Activity).windowManager.defaultDisplay.getMetrics(metrics)
    }

    /**
     * A position missing from `items` passes null, and the holder's cast of that null throws.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        val bh = holder as BaseViewHolder?
        bh?.bindData(items[position], context)
    }

    /**
     * The ids are read-only, so code outside can read them but cannot reassign them. They must
     * stay distinct from each other and from -1, which getItemViewType returns for unmapped
     * positions.
     */
    companion object {
        /**
         * These get-prefixed properties return the same values as the plain type* properties
         * below.
         */
        val getTypeHotelTop: Int
            get() = typeHotelTop
        val getTypePlane: Int
            get() = typePlane
        val getTypeTrain: Int
            get() = typeTrain
        val getTypeHotelCenter: Int
            get() = typeHotelCenter
        val getTypeHotelLast: Int
            get() = typeHotelLast
        val getTypeSchedule: Int
            get() = typeSchedule
        /**
         * onCreateViewHolder compares viewType against these values to pick a layout.
         */
        val typeHotelTop = 921
        val typePlane = 1024
        val typeTrain = 1025
        val typeHotelCenter = 920
        val typeHotelLast = 919
        val typeSchedule = 917
    }


    /**
     * The default bindData does nothing; each row kind overrides it.
     */
    abstract class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        open fun bindData(data: Any?, context: Context) {

        }
    }

    inner class HotelTopViewHolder(view: View) : BaseViewHolder(view) {


        override fun bindData(data: Any?, context: Context) {
            val hotelTravel = data as HotelTravel
            // Stores the model on the row view so that other code can read it back from the tag.
            itemView.tag = hotelTravel
            val name = itemView.find<TextView>(R.id.travel_hotel_name)
            name.text = hotelTravel.hotel_name
            val time = itemView.find<TextView>(R.id.travel_hotel_text)
            time.text = hotelTravel.formated_time
            val roomName = itemView.find<TextView>(R.id.travel_room_name)
            roomName.text = hotelTravel.room_name
            // The navigation tap is wired only when both coordinates are positive: lat 31.2 with
            // lng 121.4 attaches it, while lat 0.0 skips it.
            if (hotelTravel.lat > 0.0 && hotelTravel.lng > 0.0) {
                val naviBtn = itemView.find<ImageView>(R.id.travel_navi_btn)
                naviBtn.setOnClickListener {
                    onNaviClick(hotelTravel)
                }
            }
            // The member level, breakfast, check-out time and score-speed texts all come from the
            // order's `rights` object.
            itemView.find<TextView>(R.id.user_member).text = hotelTravel.rights.name
            itemView.find<TextView>(R.id.breakfast_text).text = hotelTravel.rights.breakfast
            itemView.find<TextView>(R.id.check_out_time_text).text = hotelTravel.rights.check_out_time
            itemView.find<TextView>(R.id.score_speed_text).text = hotelTravel.rights.score_speed
        }
    }
    inner class PlaneViewHolder(view: View): BaseViewHolder(view) {
        override fun bindData(data: Any?, context: Context) {
            val schedule = data as Schedule
            val name = itemView.find<TextView>(R.id.travel_plane_name)
            name.text = schedule.bj.title
            val dur = itemView.find<TextView>(R.id.travel_plane_dur)
            dur.text = schedule.bj.duration
            val startTime = itemView.find<TextView>(R.id.travel_plane_start_time)
            startTime.text = schedule.bj.start_time
            val startName = itemView.find<TextView>(R.id.travel_plane_start_name)
            startName.text = schedule.bj.departure_station
            val endName = itemView.find<TextView>(R.id.travel_plane_end_name)
            endName.text = schedule.bj.destination_station
            val endTime = itemView.find<TextView>(R.id.travel_plane_end_time)
            endTime.text = schedule.bj.end_time
            // Turns the trip date into a weekday. The label shows the preformatted
            // `formated_trip_date`, and the raw string is used only to find the day.
            val date = dateFormat.parse(schedule.trip_date)
            val calendar = Calendar.getInstance()
            calendar.time = date
            val w = calendar.get(Calendar.DAY_OF_WEEK)
            val tripDateText = itemView.find<TextView>(R.id.plane_travel_date)
            tripDateText.text = schedule.formated_trip_date
            // DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7, so the else branch cannot be
            // reached. For example, a Wednesday gives 4, maps to 三 and is shown as 周三.
            val weekDay =when (w) {
                Calendar.MONDAY -> { "一" }
                Calendar.TUESDAY -> { "二" }
                Calendar.WEDNESDAY -> { "三" }
                Calendar.THURSDAY -> {"四" }
                Calendar.FRIDAY -> { "五" }
                Calendar.SATURDAY -> { "六" }
                Calendar.SUNDAY -> { "日" }
                else -> "六"
            }
            val weekPlane = itemView.find<TextView>(R.id.plane_travel_week)
            weekPlane.text = "周"+weekDay
        }
    }
    /**
     * Same binding as PlaneViewHolder, but against the train layout's view ids.
     */
    inner class TrainViewHolder(view: View) :BaseViewHolder(view) {
        override fun bindData(data: Any?, context: Context) {
            val schedule = data as Schedule
            val name = itemView.find<TextView>(R.id.travel_train_name)
            name.text = schedule.bj.title
            val dur = itemView.find<TextView>(R.id.travel_train_dur)
            dur.text = schedule.bj.duration
            val startTime = itemView.find<TextView>(R.id.travel_train_start_time)
            startTime.text = schedule.bj.start_time
            val startName = itemView.find<TextView>(R.id.travel_train_start_name)
            startName.text = schedule.bj.departure_station
            val endName = itemView.find<TextView>(R.id.travel_train_end_name)
            endName.text = schedule.bj.destination_station
            val endTime = itemView.find<TextView>(R.id.travel_train_end_time)
            endTime.text = schedule.bj.end_time
            val date = dateFormat.parse(schedule.trip_date)
            val calendar = Calendar.getInstance()
            calendar.time = date
            val w = calendar.get(Calendar.DAY_OF_WEEK)
            // DAY_OF_WEEK does not depend on firstDayOfWeek, and `w` was read before this line, so
            // the weekday label is unchanged by it.
            calendar.firstDayOfWeek = Calendar.MONDAY
            val tripDateText = itemView.find<TextView>(R.id.train_travel_date)
            tripDateText.text = schedule.formated_trip_date
            val weekDay = when (w) {
                Calendar.MONDAY ->{ "一" }
                Calendar.TUESDAY ->{ "二" }
                Calendar.WEDNESDAY ->{ "三" }
                Calendar.THURSDAY ->{ "四" }
                Calendar.FRIDAY ->{ "五" }
                Calendar.SATURDAY ->{ "六" }
                Calendar.SUNDAY ->{ "日" }
                else -> {
                    "六"
                }
            }
            val weekPlane = itemView.find<TextView>(R.id.train_travel_week)
            weekPlane.text = "周"+weekDay
        }
    }

    /**
     * Used for schedule section titles and also for any unknown view type; it shows only the
     * TvService title.
     */
    inner class TitleViewHolder(view: View) : BaseViewHolder(view) {
        override fun bindData(data: Any?, context: Context) {
            val tv = data as TvService
            itemView.find<TextView>(R.id.title_text).text = tv.title
        }
    }

    inner class HotelCenterViewHolder(view: View) : BaseViewHolder(view) {

        override fun bindData(data: Any?, context: Context) {
            val hotel = data as HotelTravel

            // Branches on `service_status`: "W" shows either the chosen rooms or a waiting tip;
            // "S" wires the next-step tap with the room flag; "I" offers check-out; any other
            // value, or null, hides the next-step row.
            if (hotel.service_status != null && hotel.service_status == "W") {
                if (hotel.room_codes != null && hotel.room_codes!!.isNotEmpty()) {
                    // Arrays.toString wraps the codes in brackets, and the substring removes them:
                    // ["801","802"] gives "[801, 802]", which becomes "801, 802".
                    val room = Arrays.toString(hotel.room_codes)
                    itemView.find<TextView>(R.id.text_tips).text = context.getString(R.string.self_service_room_format, room.substring(1, room.length - 1))
                    itemView.find<TextView>(R.id.order_status_text).text = context.getString(R.string.label_order_service_selected)
                } else {
                    itemView.find<TextView>(R.id.text_tips).text = context.getString(R.string.label_order_self_status_sel_wait)
                    itemView.find<TextView>(R.id.order_status_text).text = context.getString(R.string.label_order_self_status_sel)
                }
            } else if (hotel.service_status != null && hotel.service_status == "S") {
                if (hotel.room_codes != null && hotel.room_codes!!.isNotEmpty()) {
                    val room = Arrays.toString(hotel.room_codes)
                    itemView.find<TextView>(R.id.order_status_text).text = context.getString(R.string.label_order_service_selected)
                    itemView.find<TextView>(R.id.text_tips).text = context.getString(R.string.self_service_room_format, room.substring(1, room.length - 1))
                    itemView.find<LinearLayout>(R.id.layout_self_next).setOnClickListener {
                        onSelfNextClick(hotel, 1)
                    }
                } else {
                    itemView.find<TextView>(R.id.order_status_text).text = context.getString(R.string.label_order_self_status_sel)
                    itemView.find<TextView>(R.id.text_tips).text = context.getString(R.string.label_order_self_btn_select)
                    itemView.find<LinearLayout>(R.id.layout_self_next).setOnClickListener {
                        onSelfNextClick(hotel, 0)
                    }
                }
            } else if (hotel.service_status != null && hotel.service_status == "I") {
                // Arrays.toString(null) returns the text "null". The format call below passes an
                // empty string instead when room_codes is null, so "null" is never shown.
                val room = Arrays.toString(hotel.room_codes)
                itemView.find<TextView>(R.id.order_status_text).text = context.getString(R.string.label_order_self_status_in)
                itemView.find<TextView>(R.id.text_tips).text = context.getString(R.string.label_order_self_btn_quit, if (hotel.room_codes != null) room.substring(1, room.length - 1) else "")
                // The check-out tap is wired only when a check-out object with an android_url
                // exists; otherwise the tip is replaced and the row is disabled.
                if (hotel.check_out != null && hotel.check_out!!.android_url != null) {
                    itemView.find<LinearLayout>(R.id.layout_self_next).setOnClickListener {
                        onCheckOutClick(hotel)
                    }
                } else {
                    itemView.find<TextView>(R.id.text_tips).text = context.getString(R.string.label_self_btn_quit)
                    itemView.find<LinearLayout>(R.id.layout_self_next).isEnabled = false
                }
            } else {
                itemView.find<LinearLayout>(R.id.layout_self_next).visibility = View.GONE
            }
            // The room-control row and its divider are shown or hidden together, and only when the
            // flag is set and a room_control object is present.
            if (hotel.show_room_control && hotel.room_control != null) {
                itemView.find<LinearLayout>(R.id.layout_room).visibility = View.VISIBLE
                itemView.find<View>(R.id.split).visibility = View.VISIBLE
                itemView.find<LinearLayout>(R.id.layout_room).setOnClickListener { onRoomClick(hotel) }
            } else {
                itemView.find<LinearLayout>(R.id.layout_room).visibility = View.GONE
                itemView.find<View>(R.id.split).visibility = View.GONE
            }


        }

    }

    /**
     * Holds a nested two-column grid of services. The inner adapter is created once per holder,
     * and each bind only swaps its list.
     */
    inner class ServiceViewHolder(view: View) : BaseViewHolder(view) {
        /**
         * Service taps are forwarded to this adapter's onServiceClick, which is read at tap time.
         */
        private val serviceAdapter = ServiceAdapter(context,
                { onServiceClick(it) }
        )

        init {
            val layoutManager = GridLayoutManager(context, 2)
            itemView.find<RecyclerView>(R.id.service_rv).layoutManager = layoutManager
            itemView.find<RecyclerView>(R.id.service_rv).adapter = serviceAdapter
        }

        override fun bindData(data: Any?, context: Context) {
            val tv = data as TvService
            serviceAdapter.services = tv.data
            // Needed so that a recycled holder redraws the grid with the new TvService's data.
            serviceAdapter.notifyDataSetChanged()
        }
    }


    /**
     * Any type that is not listed, including the -1 for an unmapped position, gets a title row,
     * whose bind then expects a TvService.
     */
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        val holder: BaseViewHolder = when {
            viewType == typeHotelTop -> HotelTopViewHolder(inflater.inflate(R.layout.item_hotel_detail_top, parent, false))
            viewType == typePlane -> PlaneViewHolder(inflater.inflate(R.layout.travel_plane, parent, false))
            viewType == typeTrain -> TrainViewHolder(inflater.inflate(R.layout.travel_train,parent, false))
            viewType == typeHotelCenter -> HotelCenterViewHolder(inflater.inflate(R.layout.item_hotel_detail_center, parent, false))
            viewType == typeHotelLast -> ServiceViewHolder(inflater.inflate(R.layout.item_hotel_detail_last, parent, false))
            viewType == typeSchedule -> TitleViewHolder(inflater.inflate(R.layout.item_schedule_title, parent, false))
            else -> TitleViewHolder(inflater.inflate(R.layout.item_schedule_title, parent, false))
        }
        return holder
    }

    override fun getItemCount(): Int = count

    /**
     * Looks up the id the owner stored for this position, falling back to -1 when there is none.
     */
    override fun getItemViewType(position: Int): Int {
        return viewTypes[position] ?: -1
    }
}
