/*
 * Shows the self-service screen for one hotel order, identified by the order_code intent extra.
 * onCreate sizes the weather panel from the screen width, then onRetry requests service info
 * through the hotel API. OrderInfoCallback either stores the returned Order3 in orderInfo and
 * calls refreshOrderView, or switches the base activity's state view to an empty or no-response
 * state. refreshOrderView reads orderInfo to fill in the room-control tip, the status line and
 * main action button, the date line, a three-day weather panel and a grid of service tiles. Taps
 * on tiles and the action button open a web page, room selection, a map or the taxi dialog, and
 * each tap is logged as an analytics event. orderInfo is only set after a successful load, and
 * several of these handlers read it.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.HotelAPIService
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.dialog.TaxiDialog
import com.lorrelix.homeinn.dialog.TellDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.Order3
import com.lorrelix.homeinn.util.AppPreferences
import com.lorrelix.homeinn.util.HotelUtils

import java.util.Arrays

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Relies on BaseActivity for showState and the STATE_ constants, which switch between the loading,
 * content, empty and no-response views; onRetry overrides the base class's retry hook.
 */
class SelfServiceActivity : BaseActivity() {

    /**
     * Order identifier taken from the launching intent. It is sent with every service-info request
     * and copied into the loaded Order3 and into the room-selection intents.
     */
    private var orderCode: String? = null
    private lateinit var tellDialog: TellDialog
    private lateinit var inflater: LayoutInflater
    private lateinit var hotelApi: HotelAPIService
    /**
     * Last successfully loaded order. It stays null until OrderInfoCallback gets a reply with
     * result_code 0 and non-null data, and refreshOrderView returns early while it is null.
     */
    private var orderInfo: Order3? = null
    private lateinit var taxiDialog: TaxiDialog
    /**
     * A single callback instance is reused for every request, so every retry lands in the same
     * handler.
     */
    private val orderInfoCallback = OrderInfoCallback()
    /**
     * Shared by every service tile; each tile's tag, set in refreshOrderView, carries the
     * OrderService it stands for. A non-empty android_url takes priority and opens the service in
     * WebViewActivity, with need_token set only when redirect_type is oauth2. A native action is
     * chosen only when there is no URL and redirect_type is special; any other code does nothing
     * beyond the analytics event.
     */
    private val serviceClickListener = View.OnClickListener {
        val service = it.tag as Order3.OrderService
        val map = HashMap<String, String?>()
        map["extra_code"] = service.code
        map["extra_name"] = service.name
        // The tap is logged with the service code and name before any navigation, so it is
        // recorded even when no action follows.
        MobclickAgent.onEvent(this@SelfServiceActivity, "self_service_extra_option", map)
        if (service.android_url != null && service.android_url != "") {
            val intent = Intent(this@SelfServiceActivity, WebViewActivity::class.java)
            intent.putExtra("url_data", service.android_url)
            intent.putExtra("web_title", service.name)
            if (service.redirect_type != null && service.redirect_type == "oauth2") {
                intent.putExtra("need_token", true)
            }
            startActivity(intent)
        } else if (service.redirect_type != null && service.redirect_type == "special") {
            when (service.code) {
                "S01"//打车
                -> taxiDialog.show()
                "S05"//地图
                -> {
                    val intent = Intent(this@SelfServiceActivity, MapActivity::class.java)
                    // orderInfo is non-null here because the tiles are only built after a
                    // successful load.
                    intent.putExtra("lat", orderInfo!!.lat)
                    intent.putExtra("lng", orderInfo!!.lng)
                    intent.putExtra("hotel_code", orderInfo!!.hotel_code)
                    intent.putExtra("hotel_name", orderInfo!!.hotel_name)
                    intent.putExtra("hotel_address", orderInfo!!.address)
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * Turns each service-info reply into one of three outcomes: the content, a custom empty state,
     * or a no-response state.
     */
    private inner class OrderInfoCallback : Callback<ApiResponse<Order3>> {
        override fun onResponse(call: Call<ApiResponse<Order3>>?, response: Response<ApiResponse<Order3>>?) {
            // The content state is shown first and is replaced if the body turns out to be
            // unusable, so every reply leaves the loading state.
            showState(STATE_CONTENT)
            if (response != null && response.isSuccessful) {
                // A successful HTTP reply still counts as empty when the body is missing,
                // result_code is not 0 or data is null. In that case the server's result text is
                // shown as the message.
                if (response.body() == null || response.body()!!.result_code != 0 || response.body()!!.data == null) {
                    findViewById<ScrollView>(R.id.main_content).visibility = View.GONE
                    showState(STATE_EMPTY_CUSTOM, R.drawable.no_data_icon, response.body()?.result, 0)
                    return
                }
                orderInfo = response.body()?.data
                // Stamps the requested order code onto the loaded data so the order carries it
                // along with its other fields.
                orderInfo!!.order_code = orderCode
                refreshOrderView()
            } else {
                // HTTP error statuses, and the transport failures in onFailure below, end in the
                // same no-response state with the content hidden.
                findViewById<ScrollView>(R.id.main_content).visibility = View.GONE
                showState(STATE_NO_RESPONSE)
            }
        }

        override fun onFailure(call: Call<ApiResponse<Order3>>?, t: Throwable?) {
            findViewById<ScrollView>(R.id.main_content).visibility = View.GONE
            showState(STATE_NO_RESPONSE)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        orderCode = intent.getStringExtra("order_code")
        if (orderCode == null) finish()
        setContentView(R.layout.activity_sel_service)
        taxiDialog = TaxiDialog(this)
        tellDialog = TellDialog(this)
        inflater = LayoutInflater.from(this)
        hotelApi = ServiceFactory.getHotelService()
        // The loaded hotel's phone number is passed into the dialog on each tap, because it is
        // only known after the order has been loaded.
        findViewById<ImageButton>(R.id.self_tell_btn).setOnClickListener {
            tellDialog.setHotelTell(orderInfo!!.tel)
            tellDialog.show()
        }
        // The weather panel is sized from the screen width: height = width × 32 / 75 in whole
        // pixels, and every font size and padding below is derived from it. For a 1080 px wide
        // screen, height is 460, the city text is 57.5 px, the temperature is 115 px, the smaller
        // labels are 460 × 0.35 / 4 = 40.25 px, temp_padding is 28.75 and rang_padding is 23.0.
        val dm = DisplayMetrics()
        window.windowManager.defaultDisplay.getMetrics(dm)
        val height = dm.widthPixels * 32 / 75
        val temp_padding = (height * 5 / 80.0).toFloat()
        val rang_padding = (height / 20.0).toFloat()
        val wparam = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
        findViewById<FrameLayout>(R.id.weather_layout).layoutParams = wparam
        findViewById<TextView>(R.id.weather_city).setTextSize(TypedValue.COMPLEX_UNIT_PX, (height / 8.0).toFloat())
        findViewById<TextView>(R.id.weather_temp).setTextSize(TypedValue.COMPLEX_UNIT_PX, (height / 4.0).toFloat())
        findViewById<TextView>(R.id.weather_status).setTextSize(TypedValue.COMPLEX_UNIT_PX, (height * 0.35 / 4.0).toFloat())
        findViewById<TextView>(R.id.day_first).setTextSize(TypedValue.COMPLEX_UNIT_PX, (height * 0.35 / 4.0).toFloat())
        findViewById<TextView>(R.id.date_first).setTextSize(TypedValue.COMPLEX_UNIT_PX, (height * 0.35 / 4.0).toFloat())
        findViewById<TextView>(R.id.status_first).setTextSize(TypedValue.COMPLEX_UNIT_PX, (height * 0.35 / 4.0).toFloat())
        findViewById<TextView>(R.id.rang_first).setTextSize(TypedValue.COMPLEX_UNIT_PX, (height * 0.35 / 4.0).toFloat())
        findViewById<TextView>(R.id.day_mid).setTextSize(TypedValue.COMPLEX_UNIT_PX, (height * 0.35 / 4.0).toFloat())
        findViewById<TextView>(R.id.date_mid).setTextSize(TypedValue.COMPLEX_UNIT_PX, (height * 0.35 / 4.0).toFloat())
        findViewById<TextView>(R.id.status_mid).setTextSize(TypedValue.COMPLEX_UNIT_PX, (height * 0.35 / 4.0).toFloat())
        findViewById<TextView>(R.id.rang_mid).setTextSize(TypedValue.COMPLEX_UNIT_PX, (height * 0.35 / 4.0).toFloat())
        findViewById<TextView>(R.id.day_last).setTextSize(TypedValue.COMPLEX_UNIT_PX, (height * 0.35 / 4.0).toFloat())
        findViewById<TextView>(R.id.date_last).setTextSize(TypedValue.COMPLEX_UNIT_PX, (height * 0.35 / 4.0).toFloat())
        findViewById<TextView>(R.id.status_last).setTextSize(TypedValue.COMPLEX_UNIT_PX, (height * 0.35 / 4.0).toFloat())
        findViewById<TextView>(R.id.rang_last).setTextSize(TypedValue.COMPLEX_UNIT_PX, (height * 0.35 / 4.0).toFloat())
        findViewById<TextView>(R.id.weather_temp).setPadding(0, 0, 0, temp_padding.toInt())
        // Each range label gets half of rang_padding above and below. With rang_padding at 23.0,
        // that is 11 px on each side after truncation.
        findViewById<TextView>(R.id.rang_first).setPadding(0, (rang_padding / 2.0f).toInt(), 0, (rang_padding / 2.0f).toInt())
        findViewById<TextView>(R.id.rang_mid).setPadding(0, (rang_padding / 2.0f).toInt(), 0, (rang_padding / 2.0f).toInt())
        findViewById<TextView>(R.id.rang_last).setPadding(0, (rang_padding / 2.0f).toInt(), 0, (rang_padding / 2.0f).toInt())
        // The first load goes through the same path as a retry.
        onRetry()
    }

    /**
     * Hides the content and the weather panel and shows the loading state before the request, so
     * data from an earlier load is not visible while waiting. A null order code is sent as an
     * empty string.
     */
    override fun onRetry() {
        findViewById<ScrollView>(R.id.main_content).visibility = View.GONE
        findViewById<FrameLayout>(R.id.weather_layout).visibility = View.GONE
        showState(STATE_LOADING)
        hotelApi.getServiceInfo(orderCode ?: "", AppPreferences.getAuthToken()).enqueue(orderInfoCallback)
    }

    /**
     * Rebuilds all order-dependent views from orderInfo, and is called after each successful load.
     */
    private fun refreshOrderView() {
        if (orderInfo == null)  return
        findViewById<ScrollView>(R.id.main_content).visibility = View.VISIBLE
        if (orderInfo!!.show_room_control) {
            findViewById<TextView>(R.id.control_tip).visibility = View.VISIBLE
            if (orderInfo!!.order_status == "P" || orderInfo!!.order_status == "I") {
                if (orderInfo!!.room_codes != null && orderInfo!!.room_codes!!.isNotEmpty())
                    findViewById<TextView>(R.id.control_tip).text = getString(R.string.label_order_control_tip_p_s)
                else findViewById<TextView>(R.id.control_tip).text = getString(R.string.label_order_control_tip_p)
            } else {
                if (orderInfo!!.room_codes != null && !orderInfo!!.room_codes!!.isEmpty())
                    findViewById<TextView>(R.id.control_tip).text = getString(R.string.label_order_control_tip_s)
                else findViewById<TextView>(R.id.control_tip).text = getString(R.string.label_order_control_tip)

            }

        } else findViewById<TextView>(R.id.control_tip).visibility = View.INVISIBLE
        if (orderInfo!!.service_status != null && orderInfo!!.service_status == "W") {
            if (orderInfo!!.room_codes != null && !orderInfo!!.room_codes!!.isEmpty()) {
                // Arrays.toString gives a form like [101, 102]; the substring drops the brackets,
                // leaving 101, 102 for the format.
                val roomStr = Arrays.toString(orderInfo!!.room_codes)
                findViewById<TextView>(R.id.self_hotel_status).text = getString(R.string.self_service_room_format,roomStr.substring(1, roomStr.length - 1))
                findViewById<TextView>(R.id.self_next_btn).text = getString(R.string.label_room_re_sel)
                findViewById<TextView>(R.id.self_next_btn).setOnClickListener(null)
                findViewById<TextView>(R.id.self_next_btn).isEnabled = false
            } else {
                findViewById<TextView>(R.id.self_hotel_status).text = getString(R.string.label_order_self_status_sel_wait)
                findViewById<TextView>(R.id.self_next_btn).text = getString(R.string.title_room_sel)
                findViewById<TextView>(R.id.self_next_btn).setOnClickListener(null)
                findViewById<TextView>(R.id.self_next_btn).isEnabled = false
            }
        } else if (orderInfo!!.service_status != null && orderInfo!!.service_status == "S") {
            if (orderInfo!!.room_codes != null && !orderInfo!!.room_codes!!.isEmpty()) {
                val roomStr = Arrays.toString(orderInfo!!.room_codes)
                findViewById<TextView>(R.id.self_hotel_status).text = getString(R.string.self_service_room_format,roomStr.substring(1, roomStr.length - 1))
                findViewById<TextView>(R.id.self_next_btn).text = getString(R.string.label_room_re_sel)
                // Reselection passes sel_type 1 through RoomSelectClickListener, while first
                // selection below passes sel_type 0.
                findViewById<TextView>(R.id.self_next_btn).setOnClickListener(RoomSelectClickListener(this))
                findViewById<TextView>(R.id.self_next_btn).isEnabled = true
            }else {
                findViewById<TextView>(R.id.self_hotel_status).text = getString(R.string.label_order_self_status_sel)
                findViewById<TextView>(R.id.self_next_btn).text = getString(R.string.title_room_sel)
                findViewById<TextView>(R.id.self_next_btn).setOnClickListener(ServiceSelectClickListener(this))
            }
        } else if (orderInfo!!.service_status != null && orderInfo!!.service_status == "I") {
            findViewById<TextView>(R.id.self_hotel_status).text = getString(R.string.label_order_self_status_in)
            // The check-out button is enabled only when a check-out entry with an android_url
            // exists. Otherwise it shows the same label but is disabled.
            if (orderInfo!!.check_out != null) {
                if (orderInfo!!.check_out!!.android_url != null) {
                    findViewById<TextView>(R.id.self_next_btn).text = getString(R.string.label_self_btn_quit)
                    findViewById<TextView>(R.id.self_next_btn).setOnClickListener(CheckOutClickListener(this))
                } else {
                    findViewById<TextView>(R.id.self_next_btn).text = getString(R.string.label_self_btn_quit)
                    findViewById<TextView>(R.id.self_next_btn).isEnabled = false
                }
            } else {
                findViewById<TextView>(R.id.self_next_btn).text = getString(R.string.label_self_btn_quit)
                findViewById<TextView>(R.id.self_next_btn).isEnabled = false
            }
        } else {
            findViewById<TextView>(R.id.self_hotel_status).visibility = View.GONE
            findViewById<TextView>(R.id.self_next_btn).visibility = View.GONE
        }
        findViewById<TextView>(R.id.self_hotel_name).text = orderInfo!!.hotel_name
        findViewById<TextView>(R.id.self_hotel_address).text = orderInfo!!.address
        val dateText = findViewById<TextView>(R.id.self_hotel_date)
        // The formatted date line contains the start date, the end date and the night count from
        // HotelUtils.dayCountFromSafe. Each of these pieces is then found with indexOf and colored
        // gray.
        val s_dateStr = getString(R.string.service_room_date, orderInfo!!.start_date,
                orderInfo!!.end_date, HotelUtils.dayCountFromSafe(orderInfo!!.start_date, orderInfo!!.end_date))
        val start_dateStr = orderInfo!!.start_date!!
        val end_dateStr = orderInfo!!.end_date!!
        val day = HotelUtils.dayCountFromSafe(orderInfo!!.start_date, orderInfo!!.end_date)
        val sp = SpannableString(s_dateStr)
        // indexOf returns -1 when the formatted text does not contain the piece verbatim, and the
        // span is then skipped rather than set at a bad range.
        val start = s_dateStr.indexOf(start_dateStr)
        if (start >= 0) {
            sp.setSpan(ForegroundColorSpan(ResourcesCompat.getColor(resources, R.color.gray_text_color, theme)),
                    start, start + start_dateStr.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        val end = s_dateStr.indexOf(end_dateStr)
        if (end >= 0) {
            sp.setSpan(ForegroundColorSpan(ResourcesCompat.getColor(resources, R.color.gray_text_color, theme)),
                    end, end + end_dateStr.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // Rebuilds the night-count fragment in the form it is expected to take inside the
        // formatted string, so it can be found and colored like the dates.
        val s = "共${day}晚"
        val index1 = s_dateStr.indexOf(s)
        if (index1 >= 0) {
            sp.setSpan(ForegroundColorSpan(ResourcesCompat.getColor(resources, R.color.gray_text_color, theme)),
                    index1, index1 + s.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        dateText.text = sp
        // The weather panel is shown only when there is current weather plus at least three
        // forecast entries. Only indices 0, 1 and 2 are used, and any further entries are ignored.
        if (orderInfo!!.weather != null && orderInfo!!.weathers != null && orderInfo!!.weathers!!.size >= 3) {
            findViewById<TextView>(R.id.weather_city).text = orderInfo!!.weather!!.city
            findViewById<TextView>(R.id.weather_status).text = orderInfo!!.weather!!.desp
            findViewById<TextView>(R.id.weather_temp).text = getString(R.string.weather_temp_format, orderInfo!!.weather!!.temp.toString())
            findViewById<TextView>(R.id.day_first).text = orderInfo!!.weathers!![0].day
            findViewById<TextView>(R.id.date_first).text = orderInfo!!.weathers!![0].date
            findViewById<TextView>(R.id.status_first).text = orderInfo!!.weathers!![0].desp
            findViewById<TextView>(R.id.rang_first).text = orderInfo!!.weathers!![0].range
            findViewById<TextView>(R.id.day_mid).text = orderInfo!!.weathers!![1].day
            findViewById<TextView>(R.id.date_mid).text = orderInfo!!.weathers!![1].date
            findViewById<TextView>(R.id.status_mid).text = orderInfo!!.weathers!![1].desp
            findViewById<TextView>(R.id.rang_mid).text = orderInfo!!.weathers!![1].range
            findViewById<TextView>(R.id.day_last).text = orderInfo!!.weathers!![2].day
            findViewById<TextView>(R.id.date_last).text = orderInfo!!.weathers!![2].date
            findViewById<TextView>(R.id.status_last).text = orderInfo!!.weathers!![2].desp
            findViewById<TextView>(R.id.rang_last).text = orderInfo!!.weathers!![2].range
            findViewById<FrameLayout>(R.id.weather_layout).visibility = View.VISIBLE
        } else findViewById<FrameLayout>(R.id.weather_layout).visibility = View.GONE
        // Service tiles are laid out four per inflated row. With 9 services, row = 9 / 4 + 1 = 3;
        // the last row shows index 8 and hides the slots for 9, 10 and 11.
        if (orderInfo!!.services.isNotEmpty()) {
            val serviceList = orderInfo!!.services
            val count = serviceList.size
            // four service items per row
            val row = if (count % 4 == 0) count / 4 else count / 4 + 1
            var item: View
            var subView: View
            var itemData: Order3.OrderService
            val container = findViewById<LinearLayout>(R.id.service_container)
            val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen.self_service_height))
            // Removes rows from an earlier load so that a retry does not append a second grid.
            container.removeAllViews()
            for (i in 0..row - 1) {
                item = inflater.inflate(R.layout.item_self_service, null, false)
                // Each inflated item_self_service row is read as having four children, one per
                // slot.
                for (j in 0..3) {
                    subView = (item as ViewGroup).getChildAt(j)
                    if (i * 4 + j < count) {
                        subView.visibility = View.VISIBLE
                        itemData = serviceList[i * 4 + j]
                        subView.tag = itemData
                        subView.setOnClickListener(serviceClickListener)
                        // Icons are not loaded once the activity is finishing or destroyed. The
                        // response can arrive after the user has left or the screen was rotated,
                        // and Glide rejects loads tied to a destroyed activity.
                        if (!isFinishing && !isDestroyed)
                            Glide.with(this).load(itemData.icon).into(subView.findViewById<View>(R.id.service_icon) as ImageView)
                        (subView.findViewById<View>(R.id.service_name) as TextView).text = itemData.name
                    } else {
                        // INVISIBLE, unlike GONE, keeps the empty slot's space in the row.
                        subView.visibility = View.INVISIBLE
                    }
                    // The row is added to the container once, after its fourth slot has been
                    // filled.
                    if (j == 3) {
                        container.addView(item, lp)
                    }
                }
            }
        }
    }

    /**
     * A nested class rather than an inner one, so it holds the activity explicitly; it can still
     * read the private orderCode and orderInfo. It opens room selection for a first choice and
     * logs extra_type S.
     */
    private class ServiceSelectClickListener(private val activity: SelfServiceActivity) : View.OnClickListener {

        override fun onClick(v: View) {
            val map = HashMap<String, String>()
            map["extra_type"] = "S"
            MobclickAgent.onEvent(activity, "self_service_option", map)
            val intent = Intent(activity, RoomListSelActivity::class.java)
            intent.putExtra("sel_type", 0)
            intent.putExtra("order_code", activity.orderCode)
            // Falls back to an empty status and an amount of 0 when no order is loaded.
            intent.putExtra("order_status", activity.orderInfo?.let { it.order_status } ?: "")
            intent.putExtra("sel_amount", activity.orderInfo?.let { it.amount } ?: 0)
            activity.startActivity(intent)
        }
    }

    /**
     * Same as ServiceSelectClickListener except for extra_type RS and sel_type 1, which mark a
     * reselection.
     */
    private class RoomSelectClickListener(private val activity: SelfServiceActivity) : View.OnClickListener {

        override fun onClick(v: View) {
            val map = HashMap<String, String>()
            map["extra_type"] = "RS"
            MobclickAgent.onEvent(activity, "self_service_option", map)
            val intent = Intent(activity, RoomListSelActivity::class.java)
            intent.putExtra("sel_type", 1)
            intent.putExtra("order_code", activity.orderCode)
            intent.putExtra("order_status", activity.orderInfo?.let { it.order_status } ?: "")
            intent.putExtra("sel_amount", activity.orderInfo?.let { it.amount } ?: 0)
            activity.startActivity(intent)
        }
    }

    /**
     * Attached only when check_out and its android_url are non-null, which the !! calls below rely
     * on.
     */
    private class CheckOutClickListener(private val activity: SelfServiceActivity) : View.OnClickListener {
        override fun onClick(v: View?) {
            val map = HashMap<String, String>()
            map["extra_type"] = "I"
            MobclickAgent.onEvent(activity, "self_service_option", map)
            val intent = Intent(activity, WebViewActivity::class.java)
            intent.putExtra("web_title", activity.getString(R.string.title_room_quit))
            // need_token is true only when redirect_type equals oauth2; a null redirect_type gives
            // false.
            intent.putExtra("need_token", if (activity.orderInfo!!.check_out!!.redirect_type != null)
                (activity.orderInfo!!.check_out!!.redirect_type == "oauth2") else false)
            intent.putExtra("show_more", false)
            intent.putExtra("url_data", activity.orderInfo!!.check_out!!.android_url)
            activity.startActivity(intent)
        }
    }
}
