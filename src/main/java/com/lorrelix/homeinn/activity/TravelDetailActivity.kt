/*
 * Shows one trip, a hotel, plane or train booking, whose id and kind come from the launching
 * Intent; it loads the schedule and fills a list, and for non-hotel trips it can delete the
 * booking. onCreate checks the extras, builds the dialogs and adapter, then calls onRetry to start
 * the load. scheduleCallback turns the returned JSON into adapter rows and then calls
 * initRecyclerView, which shows the list and wires each row action to another screen. Deletion
 * goes through a confirm dialog to deleteCallback. travelId and travelKind are shared by all of
 * these and are set once, before any request.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.google.gson.JsonObject
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.HotelDetailAdapter
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.api.TravelAPIService
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.ProgressDialog
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.dialog.HomeInnAlertDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.HotelTravel
import com.lorrelix.homeinn.model.Schedule
import com.lorrelix.homeinn.model.TvService
import com.lorrelix.homeinn.util.AppPreferences as PreferenceManager
import kotlinx.android.synthetic.main.activity_travel_detail.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TravelDetailActivity: BaseActivity() {
    /**
     * Non-null once onCreate passes its check, so the later `!!` uses rely on onCreate finishing
     * early for a missing id.
     */
    private var travelId: String? = null
    private var travelKind: String? = null

    private lateinit var toast: ToastDialog
    private lateinit var progress: ProgressDialog

    private lateinit var travelApi: TravelAPIService
    private lateinit var travelAdapter: HotelDetailAdapter
    private lateinit var delDialog: HomeInnAlertDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_travel_detail)

        travelApi = ServiceFactory.getTravelService()
        toast = ToastDialog(this)
        progress = ProgressDialog(this)
        delDialog = HomeInnAlertDialog(this)

        // Both extras must be present: the id must be non-empty and the kind must be exactly
        // "hotel", "plane" or "train", or the screen closes before any view or request is set up.
        val id = intent.getStringExtra("id")
        val kind = intent.getStringExtra("kind")

        if (id.isNullOrEmpty()
                || (kind != "hotel" && kind != "plane" && kind != "train") ) {
            finish()
            return
        }

        travelId = id
        travelKind = kind

        // Built only after the check, so the kind passed in is one of the three accepted values.
        travelAdapter = HotelDetailAdapter(this, travelKind!!)

        // The load is queued here, so the click listeners below are already set by the time its
        // callback runs.
        onRetry()
        back_btn.setOnClickListener {
            onBackPressed()
        }
        del_btn.setOnClickListener {
            // Only the second button deletes; the first has a null listener and just closes the
            // dialog.
            delDialog.cancelable(true).cancelOutside(true)
                    .setContent(R.string.label_warning_delete_travel)
                    .setSecondButton(R.string.label_yes, View.OnClickListener {
                        progress.show()
                        travelApi.postDeleteAgendas(PreferenceManager.getAuthToken(), travelId!!)
                                .enqueue(deleteCallback)
                    })
                    .setFirstButton(R.string.label_cancel, null)
                    .show()
        }
        order_detail_btn.setOnClickListener {
            val intent = Intent(this, OrderDetailActivity::class.java)
            intent.putExtra("order_code", travelId)
            // Request code 789 is matched in onActivityResult so a finished order also closes this
            // screen.
            startActivityForResult(intent, 789)
        }
        txt_title.text = getString(R.string.label_travel_detail)
    }

    /**
     * Hides the list and shows the loading state, then picks a request by kind: a hotel shows the
     * order-detail button and calls getScheduleOrder, while plane and train show the delete button
     * and call getSchedule. The two calls take the id and token in the same order, and both report
     * to scheduleCallback.
     */
    override fun onRetry() {
        travel_rv.visibility = View.GONE
        showState(STATE_LOADING)
        if (travelKind == "hotel") {
            del_btn.visibility = View.GONE
            order_detail_btn.visibility = View.VISIBLE
            travelApi.getScheduleOrder(travelId!!, PreferenceManager.getAuthToken())
                    .enqueue(scheduleCallback)
        } else {
            order_detail_btn.visibility = View.GONE
            del_btn.visibility = View.VISIBLE
            travelApi.getSchedule(travelId!!, PreferenceManager.getAuthToken())
                    .enqueue(scheduleCallback)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other request code or a cancelled result leaves this screen open.
        if (requestCode == 789 && resultCode == Activity.RESULT_OK)
            finish()
    }

    /**
     * Runs after every successful load, so the listeners and the adapter are set again each time.
     * Pull refresh and load more are off because one request supplies all rows.
     */
    private fun initRecyclerView() {
        travel_rv.visibility = View.VISIBLE
        travel_rv.setPullLoadMoreEnable(false)
        travel_rv.setPullRefreshEnable(false)
        travel_rv.layoutManager = LinearLayoutManager(this)
        with (travel_rv) {
            with (travelAdapter) {
                // Logs the service's desc and name as an analytics event; the web page opens only
                // when android_url is non-empty, and need_token is added only for the "oauth2"
                // redirect type.
                onServiceClick = {
                    val map = HashMap<String, String>().apply {
                        put("extra_code", it.desc)
                        put("extra_name", it.name)
                    }
                    MobclickAgent.onEvent(this@TravelDetailActivity, "self_service_extra_option", map)

                    if (!it.android_url.isNullOrEmpty()) {
                        val intent = Intent(this@TravelDetailActivity, WebViewActivity::class.java)
                        intent.putExtra("url_data", it.android_url)
                        intent.putExtra("web_title", it.name)
                        if (it.redirect_type == "oauth2") {
                            intent.putExtra("need_token", true)
                        }
                        startActivity(intent)
                    }
                }

                onNaviClick = {
                    val intent = Intent(this@TravelDetailActivity, MapActivity::class.java)
                    intent.putExtra("lat", it.lat)
                    intent.putExtra("lng", it.lng)
                    intent.putExtra("hotel_code", it.hotel_code)
                    intent.putExtra("hotel_name", it.hotel_name)
                    intent.putExtra("hotel_address", it.address)
                    startActivity(intent)
                }

                // The second argument is forwarded unchanged as sel_type, next to the order's
                // code, status and amount.
                onSelfNextClick = {hotelTravel, type ->
                    val intent = Intent(this@TravelDetailActivity, RoomListSelActivity::class.java)
                    intent.putExtra("sel_type", type)
                    intent.putExtra("order_code", hotelTravel.order_code)
                    intent.putExtra("order_status", hotelTravel.order_status)
                    intent.putExtra("sel_amount", hotelTravel.amount)
                    startActivity(intent)
                }

                // check_out must be non-null here or the `!!` throws. need_token is true only when
                // its redirect_type is exactly "oauth2", and show_more is turned off for this
                // page.
                onCheckOutClick = {
                    val map = HashMap<String, String>().apply {
                        put("extra_type", "I")
                    }
                    MobclickAgent.onEvent(this@TravelDetailActivity, "self_service_option", map)

                    val intent = Intent(this@TravelDetailActivity, WebViewActivity::class.java)
                    intent.putExtra("web_title", getString(R.string.title_room_quit))
                    val ch = it.check_out!!
                    intent.putExtra("need_token", ch.redirect_type != null && ch.redirect_type == "oauth2")
                    intent.putExtra("show_more", false)
                    intent.putExtra("url_data", ch.android_url)
                    startActivity(intent)
                }

                // need_token is true only when room_control.redirect_type is "oauth2"; an empty or
                // null type leaves it false.
                onRoomClick = {
                    val intent = Intent(this@TravelDetailActivity, WebViewActivity::class.java)
                    intent.putExtra("need_token", !it.room_control.redirect_type.isNullOrEmpty() && it.room_control.redirect_type == "oauth2")
                    intent.putExtra("url_data", it.room_control.android_url)
                    intent.putExtra("web_title", getString(R.string.label_trip_ai))
                    startActivity(intent)
                }

                // Inside `with (travelAdapter)`, `this` is the adapter, so the adapter just set up
                // is attached to the list.
                travel_rv.adapter = this
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes every dialog so none outlives this window.
        toast.dismiss()
        progress.dismiss()
        delDialog.dismiss()
    }

    /**
     * Shows content first, then replaces it with the empty or no-response state when the reply
     * cannot be used.
     */
    private val scheduleCallback = object : Callback<ApiResponse<JsonObject>> {
        override fun onResponse(call: Call<ApiResponse<JsonObject>>?, response: Response<ApiResponse<JsonObject>>?) {
            showState(STATE_CONTENT)
            if (response != null && response.isSuccessful) {
                // The list is rebuilt only when result_code is 0 and data is present; otherwise
                // the empty state shows the server's result text.
                if (response.body()?.result_code == 0 && response.body()?.data != null) {
                    travelAdapter.apply {
                        json = response.body()?.data
                        // Cleared before filling so a retry does not keep rows from an earlier
                        // load.
                        viewTypes.clear()
                        items.clear()
                        // Index holds the last filled row; -1 means no rows. For a hotel with two
                        // services, rows 0–1 are the hotel and rows 2–5 are the services, so index
                        // ends at 5 and count is 6.
                        var index = -1
                        json?.let {
                            // Any value other than "hotel" or "plane" builds a train row; a hotel
                            // uses two rows, both backed by the same object.
                            when(kind) {
                                "hotel" -> {
                                    //hotel
                                    val hotel = gson.fromJson(it["schedule"], HotelTravel::class.java)
                                    viewTypes[0] = HotelDetailAdapter.typeHotelTop
                                    items[0] = hotel

                                    viewTypes[1] = HotelDetailAdapter.typeHotelCenter
                                    items[1] = hotel
                                    index = 1
                                }
                                "plane" -> {
                                    val extra = gson.fromJson(it["schedule"], Schedule::class.java)
                                    viewTypes[0] = HotelDetailAdapter.typePlane
                                    items[0] = extra
                                    index = 0
                                }
                                else -> {
                                    val extra = gson.fromJson(it["schedule"], Schedule::class.java)
                                    viewTypes[0] = HotelDetailAdapter.typeTrain
                                    items[0] = extra
                                    index = 0
                                }
                            }
                            // "services" is optional. Each service adds two rows, a typeSchedule
                            // row followed by a typeHotelLast row, both holding the same service
                            // object.
                            if (it.has("services")) {
                                val services = gson.fromJson(it["services"], Array<TvService>::class.java)
                                services.forEach { s ->
                                    viewTypes[++index] = HotelDetailAdapter.typeSchedule
                                    items[index] = s

                                    viewTypes[++index] = HotelDetailAdapter.typeHotelLast
                                    items[index] = s
                                }
                            }
                        }
                        // Example: a plane with one service sets index to 0, then 1 and 2, so
                        // count is 3; if nothing is filled, index stays -1 and count is 0.
                        count = if (index >= 0) index + 1 else 0
                        notifyDataSetChanged()
                        // The list is made visible only after the rows and count are set.
                        initRecyclerView()
                    }
                } else {
                    travel_rv.visibility = View.GONE
                    showState(STATE_EMPTY_CUSTOM, R.drawable.no_data_icon, response.body()?.result, 0)
                }
            } else {
                // An HTTP error or a missing response hides the list behind the no-response state,
                // which matches onFailure.
                travel_rv.visibility = View.GONE
                showState(STATE_NO_RESPONSE)
            }
        }

        override fun onFailure(call: Call<ApiResponse<JsonObject>>?, t: Throwable?) {
            travel_rv.visibility = View.GONE
            showState(STATE_NO_RESPONSE)
        }
    }

    /**
     * Every path closes the progress dialog first, so the spinner shown on confirm is always
     * removed.
     */
    private val deleteCallback = object : Callback<ApiResponse<Any>> {
        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
            progress.dismiss()
            toast.showMessageRes(R.string.label_api_no_response)
        }

        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            progress.dismiss()
            if (response != null && response.isSuccessful) {
                // On result_code 0 the server's message is shown and the screen is left through
                // onBackPressed; any other code shows the message and stays.
                if (response.body()!!.result_code == 0) {
                    toast.showMessage(response.body()!!.result)
                    onBackPressed()
                } else {
                    toast.showMessage(response.body()!!.result)
                }
            } else {
                // An HTTP error or a missing response shows the generic no-response message.
                toast.showMessageRes(R.string.label_api_no_response)
            }
        }
    }
}
