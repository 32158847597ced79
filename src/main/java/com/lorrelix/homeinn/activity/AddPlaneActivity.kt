/*
 * Lets the user pick a departure city, an arrival city and a date, lists matching trips page by
 * page, and submits the one selected trip. City picks come back through onActivityResult and the
 * date through the dialog's dismiss listener. Each stores its value and calls onRetry, which
 * searches only once all three are set. trafficCallback fills or extends the adapter and keeps
 * page in step with what actually loaded, while the adapter's selection listener shows the add
 * button. The add button posts the selected trip with the city code from the last search, and
 * submitCallback closes the activity on success.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.an.xrecyclerview.view.XRecyclerView
import com.google.gson.JsonObject
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.TrafficAdapter
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.api.TravelAPIService
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.ProgressDialog
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.dialog.SingleDateDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.util.AppPreferences
import java.util.HashMap
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Screen state lives in the fields below and is shared by the click handlers, the two callbacks
 * and onRetry, all on the main thread.
 */
class AddPlaneActivity : BaseActivity() {
    private lateinit var toast: ToastDialog
    private lateinit var dateDialog: SingleDateDialog
    private lateinit var progress: ProgressDialog
    private lateinit var travelApi: TravelAPIService
    private lateinit var adapter: TrafficAdapter

    /**
     * Zero-based index of the last requested page; onRetry resets it to 0, onLoadMore raises it
     * before the request, and the callbacks lower it again when that page did not load.
     */
    private var page = 0
    private var arrivalCode = ""
    private var departureCode = ""
    private var date = ""
    /**
     * Filled from the "city" field of a successful search response and sent with the submitted
     * trip, so it reflects the last search that returned trips.
     */
    private var cityCode = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_add_plane)

        toast = ToastDialog(this)
        dateDialog = SingleDateDialog(this)
        progress = ProgressDialog(this)
        travelApi = ServiceFactory.getTravelService()
        // The add button is visible only while the adapter reports a selection; onRetry also hides
        // it, since a new search replaces the list.
        adapter = TrafficAdapter(this, "1").setSelectionListener {
            findViewById<TextView>(R.id.add_plane_btn)?.visibility = if(it)View.VISIBLE else View.GONE
        }

        dateDialog.setDateTitle(R.string.label_strategy_date_choice)
        dateDialog.setDoneButton(View.OnClickListener {
            dateDialog.dismiss()
        })

        findViewById<XRecyclerView>(R.id.plane_rv)?.setPullLoadMoreEnable(false)
        findViewById<XRecyclerView>(R.id.plane_rv)?.setPullRefreshEnable(false)
        findViewById<XRecyclerView>(R.id.plane_rv).layoutManager = LinearLayoutManager(this)
        findViewById<XRecyclerView>(R.id.plane_rv)?.adapter = adapter
        findViewById<XRecyclerView>(R.id.plane_rv)?.setPullRefreshListener(object :
                XRecyclerView.PullRefreshListener {
            override fun onRefresh() {

            }

            // loads the next page
            override fun onLoadMore() {
                page += 1
                travelApi.getTraffics(AppPreferences.getAuthToken(), departureCode, arrivalCode, date, "1", page)
                        .enqueue(trafficCallback)
            }
        })

        val startCityListener = View.OnClickListener {
            // The request code tells onActivityResult which city field and code to fill; both
            // pickers open the same activity with the same extra.
            startActivityForResult(
                    Intent(
                            this,
                            TrafficCityActivity::class.java
                    ).putExtra("kind", "1"),
                    113
            )
        }

        val endCityListener = View.OnClickListener {
            startActivityForResult(
                    Intent(
                            this,
                            TrafficCityActivity::class.java
                    ).putExtra("kind", "1"),
                    114
            )
        }

        findViewById<TextView>(R.id.plane_start_city)?.setOnClickListener(startCityListener)
        findViewById<TextView>(R.id.plane_end_city)?.setOnClickListener(endCityListener)

        findViewById<LinearLayout>(R.id.plane_date_layout)?.setOnClickListener {
            dateDialog.show()
        }

        findViewById<TextView>(R.id.add_plane_btn)?.setOnClickListener {
            // getSelected returning null leaves the click with no effect. Otherwise the selected
            // trip's JSON fields are copied under the keys the post request takes.
            val json = adapter.getSelected()
            json?.apply {
                val params = HashMap<String, String>()
                params["title"] = json["code"].asString
                params["start_time"] = json["start_time"].asString
                params["end_time"] = json["arrive_time"].asString
                params["departure_station"] = json["start_station"].asString
                params["destination_station"] = json["end_station"].asString
                params["duration"] = json["run_time"].asString
                params["city_code"] = cityCode
                progress.show()
                // The date travels as its own argument beside the map, and the progress dialog
                // stays up until submitCallback dismisses it.
                travelApi.postTraffic(AppPreferences.getAuthToken(), 3, date, params)
                        .enqueue(submitCallback)
            }
        }

        // Fires on every dismissal, including the one from onDestroy when the dialog is still
        // open; the isDestroyed check keeps that case from starting a search. Otherwise the picked
        // date is shown and the search reruns.
        dateDialog!!.setOnDismissListener { dialog ->
            if (isDestroyed) return@setOnDismissListener
            date = dateDialog!!.date
            findViewById<TextView>(R.id.plane_date).text = date
            onRetry()
        }
    }

    override fun onRetry() {
        // Choosing a city before the date, or one city only, just stores the value; the search
        // starts when the last missing value arrives.
        if (departureCode.isEmpty() || arrivalCode.isEmpty() || date.isEmpty()) return
        showState(STATE_LOADING)
        page = 0
        findViewById<TextView>(R.id.add_plane_btn)?.visibility = View.GONE
        travelApi.getTraffics(AppPreferences.getAuthToken(), departureCode, arrivalCode, date, "1", page)
                .enqueue(trafficCallback)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && data != null) {
            // 113: departure city, 114: arrival city
            if (requestCode == 113) {
                findViewById<TextView>(R.id.plane_start_city)?.text = data.getStringExtra("name")
                departureCode = data.getStringExtra("code")
            } else if (requestCode == 114) {
                findViewById<TextView>(R.id.plane_end_city)?.text = data.getStringExtra("name")
                arrivalCode = data.getStringExtra("code")
            }
            // The old list is cleared at once, so trips for the previous city are not shown while
            // the new search loads.
            adapter.setItems(null)
            onRetry()
        }
    }

    private val trafficCallback = object : Callback<ApiResponse<JsonObject>> {
        override fun onResponse(call: Call<ApiResponse<JsonObject>>, response: Response<ApiResponse<JsonObject>>?) {
            if (response != null && response.isSuccessful && response.body()?.result_code == 0) {
                showState(BaseActivity.STATE_CONTENT)
                if (response.body()?.data?.has("trips") == true &&
                        response.body()?.data?.get("trips")!=null &&
                        response.body()?.data?.get("trips")?.isJsonArray == true &&
                        (response.body()?.data?.get("trips")?.asJsonArray?.size() ?: 0) > 0) {
                    cityCode = response.body()?.data?.get("city")?.asString ?: ""
                    // Load-more is offered only when a page returned at least 10 trips. For
                    // example, 10 trips enables it and 7 trips disables it.
                    findViewById<XRecyclerView>(R.id.plane_rv)?.setPullLoadMoreEnable(
                            (response.body()?.data?.get("trips")?.asJsonArray?.size() ?: 0) >= 10
                    )
                    // Page 0 replaces the list and later pages are appended, so onRetry's reset to
                    // 0 always starts a fresh list.
                    if (page == 0) {
                        adapter.setItems(response.body()?.data?.get("trips")?.asJsonArray)
                    } else {
                        adapter.addItems(response.body()?.data?.get("trips")?.asJsonArray)
                    }
                } else {
                    // A failed or empty next-page load steps page back so the next pull asks for
                    // the same page again. For example, page 2 fails, page goes back to 1, and the
                    // next pull requests 2. The clamp keeps a failed first load at 0.
                    // An empty later page keeps the trips already shown and ends load-more.
                    val loadingMore = page > 0
                    page -= 1
                    if (page < 0) page = 0
                    if (loadingMore) findViewById<XRecyclerView>(R.id.plane_rv)?.setPullLoadMoreEnable(false)
                    else showState(BaseActivity.STATE_EMPTY_CUSTOM, R.drawable.no_data_icon,
                            getString(R.string.label_no_result), 8)
                }
            } else {
                // A rejected request or a nonzero result code rolls page back like an empty page,
                // and shows the server's result text in the empty state, or no text when there is
                // none.
                page -= 1
                if (page < 0) page = 0
                showState(BaseActivity.STATE_EMPTY_CUSTOM, R.drawable.no_data_icon, response?.body()?.result ?: "", 0)
            }
        }

        // A network or parsing failure also rolls page back, so the next pull asks for the same
        // page again.
        override fun onFailure(call: Call<ApiResponse<JsonObject>>, t: Throwable) {
            showState(BaseActivity.STATE_NO_RESPONSE)
            page -= 1
            if (page < 0) page = 0
        }
    }

    private val submitCallback = object : Callback<ApiResponse<JsonObject>> {
        override fun onResponse(call: Call<ApiResponse<JsonObject>>, response: Response<ApiResponse<JsonObject>>?) {
            // A reply that arrives after the activity is gone is ignored, so no dialog is touched
            // on a destroyed window.
            if (isDestroyed) return
            progress.dismiss()
            if (response != null && response.isSuccessful && response.body()?.result_code == 0) {
                // On success the server's message is shown and the activity finishes from the
                // toast's callback, after the message.
                toast.showMessage(response.body()?.result) { finish() }
            } else {
                // On failure the activity stays open with the selection kept, so the user can tap
                // the add button again.
                toast.showMessage(response?.body()?.result ?: "添加行程失败")
            }
        }

        override fun onFailure(call: Call<ApiResponse<JsonObject>>, t: Throwable) {
            if (isDestroyed) return
            progress.dismiss()
            toast.showMessage("添加行程失败")
        }
    }

    override fun onResume() {
        super.onResume()
        // The analytics onResume and onPause calls are paired with the activity's own lifecycle
        // callbacks.
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The dialogs are dismissed here, so one still open when the activity is destroyed does
        // not outlive it.
        toast.dismiss()
        // progress may still be showing if a submit was pending; submitCallback's isDestroyed
        // check skips its later dismiss.
        progress.dismiss()
        dateDialog.dismiss()
    }

}
