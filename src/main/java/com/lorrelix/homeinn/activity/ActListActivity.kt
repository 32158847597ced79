/*
 * Shows the list of promotional events in a RecyclerView-based list and opens ActDetailActivity
 * for a tapped event, passing only its code. onCreate builds the adapter with the display metrics
 * and a click handler, turns off pull to refresh and load more, then loads through onRetry.
 * eventListCallback fills the adapter on success and clears it with null on every failure or empty
 * result, so no stale list remains behind an error state.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.util.DisplayMetrics
import android.view.View

import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.Banner2
import com.lorrelix.homeinn.adapter.EventAdapter
import com.lorrelix.homeinn.api.EventAPIService
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.ToastDialog

import kotlinx.android.synthetic.main.activity_act_list.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ActListActivity : BaseActivity() {

    private lateinit var eventApi: EventAPIService
    private lateinit var adapter: EventAdapter
    private lateinit var loader: ToastDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        eventApi = ServiceFactory.getEventService()
        loader = ToastDialog(this)

        setContentView(R.layout.activity_act_list)

        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)
        // The detail screen receives no city extras from here, so it falls back to the history
        // city stored in preferences.
        adapter = EventAdapter(this, dm) { event ->
            startActivity(Intent(this, ActDetailActivity::class.java).putExtra("event_code", event.code))
        }
        act_rv?.adapter = adapter
        act_rv?.layoutManager = LinearLayoutManager(this)
        // With pull gestures disabled the list changes only when onRetry runs again.
        act_rv?.setPullLoadMoreEnable(false)
        act_rv?.setPullRefreshEnable(false)

        onRetry()
    }

    /**
     * Hides the list and shows the loading state before each request, so a retry starts from a
     * clean screen.
     */
    override fun onRetry() {
        act_rv?.visibility = View.GONE
        showState(STATE_LOADING)
        eventApi.getEventList().enqueue(eventListCallback)
    }

    private val eventListCallback = object : Callback<ApiResponse<Array<Banner2>>> {
        // A network failure leaves the list hidden, shows the no-response state and empties the
        // adapter.
        override fun onFailure(call: Call<ApiResponse<Array<Banner2>>>?, t: Throwable?) {
            act_rv.visibility = View.INVISIBLE
            showState(STATE_NO_RESPONSE)
            adapter.setEvents(null)
        }

        override fun onResponse(call: Call<ApiResponse<Array<Banner2>>>?, response: Response<ApiResponse<Array<Banner2>>>?) {
            act_rv.visibility = View.INVISIBLE
            showState(STATE_CONTENT)
            if(response != null && response.isSuccessful){
                // A zero result_code with a null or empty array counts as an empty result, shown
                // with the server message or an empty string.
                if (response.body()?.result_code == 0){
                    if (response.body()?.data.isNullOrEmpty()){
                        showState(STATE_EMPTY, R.drawable.no_data_icon, response.body()?.result ?: "")
                        adapter.setEvents(null)
                    } else {
                        act_rv.visibility = View.VISIBLE
                        // The !! holds because the empty check just above ruled out null data.
                        adapter.setEvents(response.body()?.data!!)
                    }
                } else {
                    // A non-zero result_code shows the server's message in the custom empty state,
                    // falling back to an empty string.
                    showState(STATE_EMPTY_CUSTOM, R.drawable.no_data_icon, response.body()?.result ?: "")
                    adapter.setEvents(null)
                }
            } else {
                showState(STATE_NO_RESPONSE)
                adapter.setEvents(null)
            }
        }
    }

    /**
     * Analytics resume and pause are paired so the time on this screen is recorded.
     */
    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

}
