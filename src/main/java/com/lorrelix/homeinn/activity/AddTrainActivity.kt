/*
 * Lets the user pick a start city, an end city and a date, fetches matching train trips page by
 * page, and posts one selected trip. Each city pick arrives through onActivityResult and the date
 * through the date dialog's dismiss listener. Each of these clears the list and calls onRetry,
 * which requests page 0 only once startCode, endCode and date are all non-empty. trainListCallback
 * serves both first loads and load-more pages, using the shared page counter to choose between
 * replacing and appending and to roll back when a page fails. The add button posts the selected
 * trip with the city taken from the last non-empty list response, and addTrainCallback finishes
 * the activity on success.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.DialogInterface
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
import com.lorrelix.homeinn.util.AppPreferences as PreferenceManager
import java.util.HashMap
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AddTrainActivity : BaseActivity() {

    private lateinit var toast: ToastDialog
    private lateinit var dateDialog: SingleDateDialog
    private lateinit var progress: ProgressDialog
    private lateinit var travelApi: TravelAPIService
    private lateinit var adapter: TrafficAdapter

    /**
     * Zero-based index of the last requested page. onLoadMore raises it before sending, and the
     * callback lowers it when a page is empty or fails, so it ends up at the last page actually
     * shown.
     */
    private var page = 0
    private var endCode = ""
    private var startCode = ""
    private var date = ""
    /**
     * Set from the list response's city field and sent as city_code when a trip is added. It keeps
     * its earlier value until a response with at least one trip replaces it.
     */
    private var city = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_train)

        toast = ToastDialog(this)
        dateDialog = SingleDateDialog(this)
        progress = ProgressDialog(this)
        travelApi = ServiceFactory.getTravelService()
        // The selection listener shows the add button when the adapter reports a selection and
        // hides it otherwise.
        adapter = TrafficAdapter(this, "0").setSelectionListener { hasSelected ->
            findViewById<TextView>(R.id.add_train_btn)?.visibility = if (hasSelected) View.VISIBLE else View.GONE
        }

        dateDialog.setDateTitle(R.string.label_strategy_date_choice)
        // The done button only dismisses the dialog. The chosen date is read in the dismiss
        // listener set below, so any dismissal applies the dialog's current date.
        dateDialog.setDoneButton(View.OnClickListener {
            dateDialog.dismiss()
        })

        // Both pull gestures start disabled. Load-more is switched on only after a page with at
        // least 10 trips arrives.
        findViewById<XRecyclerView>(R.id.train_rv)?.setPullLoadMoreEnable(false)
        findViewById<XRecyclerView>(R.id.train_rv)?.setPullRefreshEnable(false)
        findViewById<XRecyclerView>(R.id.train_rv).setLayoutManager(LinearLayoutManager(this))
        findViewById<XRecyclerView>(R.id.train_rv)?.adapter = adapter
        findViewById<XRecyclerView>(R.id.train_rv)?.setPullRefreshListener(object : XRecyclerView.PullRefreshListener {
            override fun onRefresh() = Unit

            // Raising page before the request makes trainListCallback see page > 0, so it appends
            // the results instead of replacing them.
            override fun onLoadMore() {
                page++
                travelApi.getTraffics(PreferenceManager.getAuthToken(),
                        startCode,
                        endCode,
                        date,
                        "0", page)
                        .enqueue(trainListCallback)
            }

        })

        findViewById<TextView>(R.id.train_start_city).setOnClickListener {
            // Both city pickers open the same screen. The request codes 113 and 114 tell
            // onActivityResult which field the returned name and code belong to.
            startActivityForResult(Intent(this, TrafficCityActivity::class.java).putExtra("kind", "0"), 113)
        }

        findViewById<TextView>(R.id.train_end_city).setOnClickListener {
            startActivityForResult(Intent(this, TrafficCityActivity::class.java).putExtra("kind", "0"), 114)
        }

        findViewById<LinearLayout>(R.id.train_date_layout).setOnClickListener {
            dateDialog.show()
        }

        findViewById<TextView>(R.id.add_train_btn)?.setOnClickListener {
            val selected = adapter.getSelected()
            if (selected != null) {
                val trip = HashMap<String, String>()
                // Copies the selected trip's JSON fields under the names sent to postTraffic, for
                // example arrive_time becomes end_time and run_time becomes duration.
                trip["title"] = selected["code"].asString
                trip["start_time"] = selected["start_time"].asString
                trip["end_time"] = selected["arrive_time"].asString
                trip["departure_station"] = selected["start_station"].asString
                trip["destination_station"] = selected["end_station"].asString
                trip["duration"] = selected["run_time"].asString
                trip["city_code"] = city

                progress.show()
                travelApi.postTraffic(PreferenceManager.getAuthToken(),
                        2,
                        date,
                        trip)
                        .enqueue(addTrainCallback)
            }
        }

        dateDialog.setOnDismissListener(DialogInterface.OnDismissListener {
            // The listener may run when onDestroy dismisses a dialog that is still showing, so it
            // must not touch the views of a destroyed activity.
            if (isDestroyed) return@OnDismissListener
            date = dateDialog.date
            findViewById<TextView>(R.id.train_date).text = date
            // Clears the old trips before refetching, so results for an earlier date do not stay
            // on screen even when onRetry does nothing because a city is still missing.
            adapter.setItems(null)
            onRetry()
        })
    }

    override fun onRetry() {
        // Does nothing until both cities and the date are set. Otherwise it restarts at page 0 and
        // hides the add button, because the list is about to be replaced.
        if (startCode.isNotEmpty() && endCode.isNotEmpty() && date.isNotEmpty()) {
            showState(STATE_LOADING)
            page = 0
            findViewById<TextView>(R.id.add_train_btn)?.visibility = View.GONE
            travelApi.getTraffics(PreferenceManager.getAuthToken(),
                    startCode,
                    endCode,
                    date,
                    "0", page)
                    .enqueue(trainListCallback)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker, or one that returns no data, leaves both codes and the list
        // unchanged.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == 113) {
                findViewById<TextView>(R.id.train_start_city)?.text = data.getStringExtra("name")
                startCode = data.getStringExtra("code")
            } else if (requestCode == 114) {
                findViewById<TextView>(R.id.train_end_city)?.text = data.getStringExtra("name")
                endCode = data.getStringExtra("code")
            }

            adapter.setItems(null)
            onRetry()
        }
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dialogs still showing when the activity is destroyed would leak their windows.
        toast.dismiss()
        progress.dismiss()
        dateDialog.dismiss()
    }

    private val trainListCallback = object : Callback<ApiResponse<JsonObject>> {

        override fun onResponse(call: Call<ApiResponse<JsonObject>>?, response: Response<ApiResponse<JsonObject>>?) {
            // Both onRetry and onLoadMore send their requests here, and this check drops responses
            // that arrive after the activity is destroyed.
            if (isDestroyed) return
            // Success needs an HTTP success and result_code 0. Anything else falls through to the
            // error state at the end.
            if (response != null && response.isSuccessful
                    && response.body()?.result_code == 0) {
                showState(STATE_CONTENT)

                if (response.body()?.data?.has("trips") == true
                        && response.body()?.data?.get("trips")?.isJsonArray == true) {

                    if ((response.body()?.data?.get("trips")?.asJsonArray?.size() ?: 0) > 0) {
                        city = response.body()?.data?.get("city")?.asString ?: ""
                        // Load-more stays enabled only when this page held at least 10 trips. With
                        // 7 trips, for example, it is disabled and the page is treated as the
                        // last.
                        findViewById<XRecyclerView>(R.id.train_rv)?.setPullLoadMoreEnable((response.body()?.data?.get("trips")?.asJsonArray?.size() ?: 0) >= 10)
                        // Page 0 replaces the list on a first load, and later pages are appended.
                        if (page == 0) {
                            adapter.setItems(response.body()?.data?.get("trips")?.asJsonArray)
                        } else {
                            adapter.addItems(response.body()?.data?.get("trips")?.asJsonArray)
                        }
                        return
                    }
                }

                // The trips list is empty or missing, so the page bump is rolled back. A load-more
                // just ends pagination; a first load shows the no-result state.
                if (page > 0) {
                    page--
                    findViewById<XRecyclerView>(R.id.train_rv)?.setPullLoadMoreEnable(false)
                    return
                }
                // On this path page is 0, so the decrement goes to -1 and the clamp brings it back
                // to 0 before the no-result state is shown.
                page--
                if (page < 0) page = 0
                showState(STATE_EMPTY_CUSTOM, R.drawable.no_data_icon, getString(R.string.label_no_result), View.GONE)
                return
            }

            // Error path: the decrement undoes a load-more's increment, and the clamp keeps a
            // failed first load at 0. The server's result text is shown with View.VISIBLE, where
            // the empty-result case passes View.GONE.
            page--
            if (page < 0) page = 0
            showState(STATE_EMPTY_CUSTOM, R.drawable.no_data_icon, response?.body()?.result ?: "", View.VISIBLE)
        }

        override fun onFailure(call: Call<ApiResponse<JsonObject>>?, t: Throwable?) {
            if (isDestroyed) return
            // A network failure shows the no-response state even when only a load-more page
            // failed, and page is rolled back the same way.
            showState(STATE_NO_RESPONSE)
            page--
            if (page < 0) page = 0
        }
    }

    private val addTrainCallback = object : Callback<ApiResponse<JsonObject>> {

        override fun onResponse(call: Call<ApiResponse<JsonObject>>?, response: Response<ApiResponse<JsonObject>>?) {
            if (isDestroyed) return
            // Closes the progress dialog that the add button opened, before either message is
            // shown.
            progress.dismiss()
            if (response != null && response.isSuccessful
                    && response.body()?.result_code == 0) {
                // On success, finish is passed to the toast as its unit callback instead of being
                // called directly.
                toast.showMessage(response.body()?.result, unit = {
                    finish()
                })
                return
            }

            // Uses a fixed failure message when the body has no result text.
            toast.showMessage(response?.body()?.result ?: "添加行程失败")
        }

        override fun onFailure(call: Call<ApiResponse<JsonObject>>?, t: Throwable?) {
            if (isDestroyed) return
            progress.dismiss()
            toast.showMessage("添加行程失败")
        }
    }
}
