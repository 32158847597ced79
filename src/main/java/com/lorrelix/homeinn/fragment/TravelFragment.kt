/*
 * Shows the signed-in user's trips in a pull-to-refresh list, or a welcome screen that leads
 * either to login or to starting the list. The fragment never fetches trips itself: it sets
 * loading and page and calls MainActivity.requestTrip, and the result arrives through
 * showTravelData. That method clears loading, stops the list animations and replaces or appends
 * adapter data depending on page. The refresh, load-more, resume and post-add triggers check
 * loading and do nothing while it is set. Adding a hotel order goes through eventDialog and
 * orderApi, and the callback reloads page 0 on success.
 */
package com.lorrelix.homeinn.fragment

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.an.xrecyclerview.view.XRecyclerView
import com.google.gson.JsonObject
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.AddPlaneActivity
import com.lorrelix.homeinn.activity.AddTrainActivity
import com.lorrelix.homeinn.activity.AgendasDetailActivity
import com.lorrelix.homeinn.activity.LoginActivity
import com.lorrelix.homeinn.activity.MainActivity
import com.lorrelix.homeinn.activity.ScenicDetailActivity
import com.lorrelix.homeinn.activity.StrategyCityActivity
import com.lorrelix.homeinn.activity.StrategyDetailActivity
import com.lorrelix.homeinn.activity.StrategyListActivity
import com.lorrelix.homeinn.activity.TravelDetailActivity
import com.lorrelix.homeinn.activity.WebViewActivity
import com.lorrelix.homeinn.adapter.TravelAdapter
import com.lorrelix.homeinn.api.OrderAPIService
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.base.BaseFragment
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.dialog.AddTravelDialog
import com.lorrelix.homeinn.dialog.EventAlertDialog
import com.lorrelix.homeinn.dialog.WeatherDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.MemberInfo
import com.lorrelix.homeinn.model.UserPrefs
import com.lorrelix.homeinn.util.AppPreferences

import kotlinx.android.synthetic.main.fragment_travel.*

import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TravelFragment : BaseFragment() {

    /**
     * Null means no signed-in user. It is read in onCreate and again in every onResume, and it
     * chooses between the login welcome, the start welcome and the trip list.
     */
    private var userInfo: MemberInfo? = null
    private var userSession: UserPrefs? = null
    /**
     * Set to true before each requestTrip call and cleared only in showTravelData.
     */
    private var loading: Boolean = false
    private lateinit var adapter: TravelAdapter
    /**
     * Zero-based page of the last request. showTravelData replaces the data when page is 0 or less
     * and appends otherwise. For example, onLoadMore from page 0 sets it to 1, so the next result
     * is appended.
     */
    private var page = 0
    /**
     * Formats the list's last-refresh time label.
     */
    private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.CHINA)
    private val dateTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
    /**
     * True until the first showTravelData call. While it is true, view setup and onResume show the
     * loading state with the list hidden. After that, onResume restores cached data and reloads.
     */
    private var firstLoad = true
    private lateinit var orderApi: OrderAPIService
    private lateinit var eventDialog: EventAlertDialog
    private lateinit var toast: ToastDialog
    private lateinit var addDialog: AddTravelDialog
    private lateinit var weatherDialog: WeatherDialog
    /**
     * Handles the add-order request sent from eventDialog. A result_code of 0 counts as success:
     * the dialog closes, the message is shown, and then the list reloads. Any other code, or no
     * usable response, keeps the dialog open with a hint so the input can be sent again.
     */
    private var callback: Callback<ApiResponse<Any>> = object : Callback<ApiResponse<Any>> {
        override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>?) {
            // Called with false in every branch, matching the cancelProgress(true) made when the
            // request was sent.
            eventDialog.cancelProgress(false)
            if (response != null && response.isSuccessful) {
                if (0 == response.body()!!.result_code) {
                    eventDialog.dismiss()
                    toast.showMessage(response.body()?.result) {
                        // Runs after the toast and reloads from page 0 unless a request is
                        // already pending.
                        val mainActivity = activity as MainActivity?
                        if (!loading) {
                            loading = true
                            page = 0
                            act_list?.refresh()
                            mainActivity!!.requestTrip(page)
                        }
                    }
                } else {
                    // The server rejected the input, so its message becomes the hint in the
                    // still-open dialog.
                    eventDialog.setHint(response.body()?.result)
                            .cancelProgress(false)
                }
            } else {
                // Covers an HTTP error status and a null response.
                eventDialog.setHint(R.string.label_api_no_response)
                        .cancelProgress(false)
            }
        }

        // A network error or other exception shows the same hint as an unsuccessful HTTP status.
        override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
            eventDialog.setHint(R.string.label_api_no_response)
                    .cancelProgress(false)
        }
    }

    /**
     * Builds the adapter callbacks and all dialogs once. Every activity!! here throws if the
     * fragment is not attached.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        orderApi = ServiceFactory.getOrderService()
        toast = ToastDialog(activity!!)

        val metrics = DisplayMetrics()
        activity!!.windowManager.defaultDisplay.getMetrics(metrics)
        userInfo = AppPreferences.getUserData()
        userSession = AppPreferences.getUserTagForToken(userInfo?.auth_token)
        adapter = TravelAdapter(activity!!).apply {
            // Switches MainActivity to the hotel tab.
            onRightClick = {
                val mainActivity = activity as MainActivity?
                mainActivity?.selectTab(R.id.main_tab_hotel)
            }
            // addDialog is assigned later in this method. This works because the lambda only runs
            // on a click, after onCreate has finished.
            onLeftClick = { addDialog.show() }
            // Logs an analytics event and opens the room-control page in a web view. need_token is
            // true only when redirect_type equals "oauth2". A null redirect_type or any other
            // value gives false.
            onHotelControlClick = {
                val map = HashMap<String, String>()
                map.put("extra_type", "I")
                MobclickAgent.onEvent(context, "self_service_option", map)
                val intent = Intent(context, WebViewActivity::class.java)
                intent.putExtra("web_title", requireContext().getString(R.string.label_service_ai_hotel))
                intent.putExtra("need_token", if (it.room_control.url!!.redirect_type != null) {
                    it.room_control.url!!.redirect_type == "oauth2"
                } else {
                    false
                })
                intent.putExtra("show_more", false)
                intent.putExtra("url_data", it.room_control.url!!.android_url)
                requireContext().startActivity(intent)
            }
            // Logs the service code and name, then opens a web view only when android_url is
            // non-empty. need_token is added only for "oauth2"; otherwise the extra is absent.
            onServiceClick = {
                val map = HashMap<String, String>()
                map.put("extra_code", it.code)
                map.put("extra_name", it.name)
                MobclickAgent.onEvent(activity, "self_service_extra_option", map)
                if (!it.android_url.isNullOrEmpty()) {
                    val intent = Intent(activity!!, WebViewActivity::class.java)
                    intent.putExtra("url_data", it.android_url)
                    intent.putExtra("web_title", it.name)
                    if (it.redirect_type == "oauth2") {
                        intent.putExtra("need_token", true)
                    }
                    startActivity(intent)
                }
            }
            onStrategyClick = {
                startActivity(Intent(activity!!, StrategyDetailActivity::class.java)
                        .putExtra("id", it.id))
            }
            onScenicClick = {
                startActivity(Intent(activity!!, ScenicDetailActivity::class.java)
                        .putExtra("id", it.id))
            }
            // Hotel entries pass order_code as id, while plane and train pass their own id. The
            // kind extra tells TravelDetailActivity which one it received.
            onHotelClick = {
                startActivity(Intent(activity!!, TravelDetailActivity::class.java)
                        .putExtra("id", it.order_code).putExtra("kind", "hotel"))
            }
            onPlaneClick = {
                startActivity(Intent(activity!!, TravelDetailActivity::class.java)
                        .putExtra("id", it.id).putExtra("kind", "plane"))
            }
            onTrainClick = {
                startActivity(Intent(activity!!, TravelDetailActivity::class.java)
                        .putExtra("id", it.id).putExtra("kind", "train"))
            }
            // Passes the item id and the callback's second argument as del_id.
            onAgendaClick = { item, id ->
                startActivity(Intent(activity!!, AgendasDetailActivity::class.java)
                        .putExtra("id", item.id).putExtra("del_id", id))
            }
            // A null or empty city opens nothing.
            onWeatherClick = {
                if (!it.isNullOrEmpty()) {
                    weatherDialog.city(it ?: "").show()
                }
            }
            // With no city code, opens the city picker with type 2. Otherwise opens the strategy
            // list for that city.
            onAiClick = {
                if (it.isNullOrEmpty()) {
                    startActivity(Intent(activity, StrategyCityActivity::class.java).putExtra("type", 2))
                } else {
                    startActivity(Intent(activity, StrategyListActivity::class.java).putExtra("city_code", it))
                }
            }
        }
        // The cancel button closes the dialog with no action. The confirm button passes the typed
        // text to onInputLegitimacy.
        eventDialog = EventAlertDialog(activity!!)
        eventDialog.setFirstButton(R.string.cancel, null)
                .setSecondButton(R.string.label_yes)
                .setOnDialogClickListener(object : EventAlertDialog.OnDialogClickListener {
                    override fun onInputLegitimacy(inputString: String) {
                        MobclickAgent.onEvent(activity, "travel_add_confirm")
                        // Shows progress while the request runs. Every callback branch calls
                        // cancelProgress(false).
                        eventDialog.cancelProgress(true)
                        // The token is read at confirm time rather than cached in onCreate, so it
                        // follows the current login.
                        val userToken = AppPreferences.getAuthToken()
                        orderApi.addOrders(userToken, inputString).enqueue(callback)
                    }
                })
        weatherDialog = WeatherDialog(activity!!)
        // Hotel opens eventDialog to type an order. Plane and train open their own add screens.
        addDialog = AddTravelDialog(activity!!)
                .hotel { eventDialog.show() }
                .plane {
                    startActivity(Intent(activity, AddPlaneActivity::class.java))
                }
                .train {
                    startActivity(Intent(activity, AddTrainActivity::class.java))
                }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_travel, container, false)
    }

    /**
     * Builds the content for the current login state once the view exists.
     */
    override fun onViewReady() {
        updateContentView()
    }

    /**
     * Picks one of three states: no user (login prompt), user not yet past the welcome, or the
     * trip list. It is called from onViewReady and again from showTravelData after the first
     * result. On that second call firstLoad is false, so it reapplies listeners and the adapter
     * without sending a request.
     */
    private fun updateContentView() {
        if (null != userInfo) {
            // When isFirstTravel() returns true, the list is shown. Otherwise the welcome screen's
            // button calls markFirstTravel() and starts loading.
            if (AppPreferences.isFirstTravel()) {
                welcome_layout.visibility = View.GONE
                content_layout.visibility = View.VISIBLE
                act_list?.layoutManager = LinearLayoutManager(context)
                act_list?.setPullRefreshEnable(true)
                act_list?.setSwipeEnable(false)
                // Load-more stays off until showTravelData sees a page with more than four
                // schedules.
                act_list?.setPullLoadMoreEnable(false)
                // onRefresh() restarts from page 0 and onLoadMore() advances to the next page. Both
                // do nothing while a request is pending.
                act_list?.setPullRefreshListener(object : XRecyclerView.PullRefreshListener {
                    override fun onRefresh() {
                        val mainActivity = activity as MainActivity?
                        if (!loading) {
                            loading = true
                            page = 0
                            mainActivity?.requestTrip(page)
                        }
                    }

                    override fun onLoadMore() {
                        val mainActivity = activity as MainActivity?
                        if (!loading) {
                            loading = true
                            page++
                            mainActivity?.requestTrip(page)
                        }
                    }

                })
                act_list?.setAdapter(adapter)
                act_list?.setRefreshTime(timeFormat.format(Date()))
                // The list stays hidden behind the loading state until showTravelData runs.
                if (firstLoad) {
                    loading = true
                    act_list?.visibility = View.GONE
                    showState(STATE_LOADING)
                    val mainActivity = activity as MainActivity?
                    mainActivity?.requestTrip(page)
                }

                add_travel_btn?.setOnClickListener {
                    addDialog.show()
                }
            } else {
                welcome_layout.visibility = View.VISIBLE
                content_layout.visibility = View.GONE
                // Button text for a signed-in user who has not passed the welcome.
                travel_next_btn.text = "开启全新旅程"
                travel_next_btn.setOnClickListener {
                    welcome_layout.visibility = View.GONE
                    content_layout.visibility = View.VISIBLE
                    loading = true
                    // After this, later updateContentView and onResume calls take the list branch.
                    AppPreferences.markFirstTravel()
                    page = 0
                    act_list?.visibility = View.GONE
                    showState(STATE_LOADING)
                    val mainActivity = activity as MainActivity?
                    mainActivity?.requestTrip(page)
                }
            }
        } else {
            welcome_layout.visibility = View.VISIBLE
            content_layout.visibility = View.GONE
            // Button text for a visitor with no user data. The button opens login.
            travel_next_btn.text = "注册/登录后开启全新行程"
            travel_next_btn.setOnClickListener {
                startActivity(Intent(activity, LoginActivity::class.java))
            }
        }
    }

    /**
     * Re-reads the user because login may have happened in another activity, then repeats the
     * visibility choice of updateContentView. Safe calls on the views mean nothing happens to them
     * when they are not present.
     */
    override fun onResume() {
        super.onResume()
        MobclickAgent.onPageStart(pageName)
        userInfo = AppPreferences.getUserData()
        if (null != userInfo) {
            if (AppPreferences.isFirstTravel()) {
                welcome_layout?.visibility = View.GONE
                content_layout?.visibility = View.VISIBLE
                if (firstLoad) {
                    loading = true
                    act_list?.visibility = View.GONE
                    showState(STATE_LOADING)
                    val mainActivity = activity as MainActivity?
                    mainActivity?.requestTrip(page)
                }
            } else {
                welcome_layout?.visibility = View.VISIBLE
                content_layout?.visibility = View.GONE
                travel_next_btn?.text = "开启全新旅程"
                travel_next_btn?.setOnClickListener {
                    welcome_layout?.visibility = View.GONE
                    content_layout?.visibility = View.VISIBLE
                    loading = true
                    AppPreferences.markFirstTravel()
                    page = 0
                    act_list?.visibility = View.GONE
                    showState(STATE_LOADING)
                    val mainActivity = activity as MainActivity?
                    mainActivity?.requestTrip(page)
                }
            }
        } else {
            welcome_layout?.visibility = View.VISIBLE
            content_layout?.visibility = View.GONE
            travel_next_btn?.text = "注册/登录后开启全新行程"
            travel_next_btn?.setOnClickListener {
                startActivity(Intent(activity, LoginActivity::class.java))
            }
        }
        // After the first load, the list is first restored from the activity's cached tripData and
        // then refreshed from page 0.
        val mainActivity = activity as MainActivity?
        if (mainActivity != null && !firstLoad) {
            if (mainActivity.tripData != null) {
                // Shows the activity's cached trips at once, before the network reload replaces
                // them.
                adapter.setData(mainActivity.tripData)
            }
            if (!loading) {
                loading = true
                page = 0
                act_list?.refresh()
                mainActivity.requestTrip(page)
            }
        }
    }

    /**
     * Ends the analytics page started in onResume.
     */
    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd(pageName)
    }


    /**
     * Receives a trip result. A null result disables load-more and is passed as-is to setData or
     * appendSchedules.
     */
    fun showTravelData(travelData: JsonObject?) {
        val mainActivity = activity as MainActivity?
        mainActivity?.setTravelNotify(false)
        if (firstLoad) {
            showState(STATE_CONTENT)
            firstLoad = false
            act_list?.visibility = View.VISIBLE
            // Rebuilds the content now that firstLoad is false, so no further request is sent.
            updateContentView()
        }
        // A page with more than four schedules may be followed by another one
        val canLoadMore = if (null != travelData && travelData.has("schedules")
                && travelData["schedules"].isJsonArray) {
            val schedulesJsonArray = travelData["schedules"].asJsonArray

            (schedulesJsonArray?.size() ?: 0) > 4
        } else {
            false
        }

        // Runs for every trigger, so both the refresh and load-more animations stop whichever one
        // started the request.
        loading = false
        act_list?.stopRefresh()
        act_list?.stopLoadMore()
        act_list?.setRefreshTime(timeFormat.format(Date()))
        act_list?.setPullLoadMoreEnable(canLoadMore)
        // Page 0 replaces the whole list. A later page adds its schedules to the existing ones.
        if (page <= 0) {
            adapter.setData(travelData)
        } else {
            adapter.appendSchedules(travelData)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Page name passed to the analytics page start and end calls.
         */
        private var pageName: String = "ActFragment"
    }
}
