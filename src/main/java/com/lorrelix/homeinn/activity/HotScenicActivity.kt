/*
 * Shows a paged list of popular scenic spots for a city code from the launching intent, fetched
 * through the travel service and drawn by HotItemAdapter in a pull-to-refresh list. onCreate
 * checks the code, wires the click and refresh handlers, then calls onRetry, which requests the
 * current cityCode and page. The shared ResponseCallback handles every reply. Refreshing or
 * picking a new city resets page to 0 so the reply replaces the list, while load-more raises page
 * so the reply is appended.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.util.DisplayMetrics
import android.view.Menu
import android.view.MenuItem
import com.an.xrecyclerview.view.XRecyclerView
import com.google.gson.JsonObject
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.HotItemAdapter
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.api.TravelAPIService
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.Scenic
import kotlinx.android.synthetic.main.activity_hot_scenic.*
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HotScenicActivity : BaseActivity() {

    private lateinit var travelApi: TravelAPIService
    private lateinit var adapter: HotItemAdapter
    private lateinit var toast: ToastDialog
    /**
     * Read when a reply arrives: 0 means the reply replaces header and items, any higher value
     * means its scenics are appended.
     */
    private var page = 0
    private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.CHINA)
    private var cityCode = ""
    /**
     * One instance serves every request, so replies are told apart only by the page value current
     * when they arrive.
     */
    private val callback = ResponseCallback()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        toast = ToastDialog(this)
        val cod = intent.getStringExtra("city_code")
        // A missing or empty code shows a message and finishes once it is dismissed. Returning
        // here skips the layout, adapter and request setup entirely.
        if (cod.isNullOrEmpty()) {
            toast.showMessage("信息错误") { finish() }
            return
        } else {
            cityCode = cod
        }
        setContentView(R.layout.activity_hot_scenic)
        setTitleText("")
        travelApi = ServiceFactory.getTravelService()
        val metrics = DisplayMetrics()
        window.windowManager.defaultDisplay.getMetrics(metrics)
        // The adapter receives the screen metrics read just above.
        adapter = HotItemAdapter(this, metrics)
        adapter.onScenicClick = { id ->
            startActivity(Intent(this, ScenicDetailActivity::class.java).putExtra("id", id))
        }
        adapter.onCityClick = { id ->
            startActivity(Intent(this, StrategyListActivity::class.java).putExtra("city_code", id))
        }
        hot_rv.layoutManager = LinearLayoutManager(this)
        hot_rv.setPullRefreshListener(object : XRecyclerView.PullRefreshListener {
            // onRefresh() starts over from page 0; onLoadMore() moves to the next page before
            // requesting it.
            override fun onRefresh() {
                page = 0
                onRetry()
            }
            override fun onLoadMore() {
                page ++
                onRetry()
            }
        })
        hot_rv.adapter = adapter
        showState(STATE_LOADING)
        onRetry()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_change_city, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        R.id.change_city -> {
            // 114 is the request code for picking another city
            startActivityForResult(Intent(this, ScenicCityActivity::class.java), 114)
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // A canceled result, missing data or empty code leaves the current city and list
            // untouched.
            114 -> if (resultCode == Activity.RESULT_OK && data != null) {
                val cod = data.getStringExtra("city_code")
                if (cod.isNullOrEmpty()) return
                cityCode = cod
                page = 0
                showState(STATE_LOADING)
                onRetry()
            }
        }
    }

    /**
     * Each call issues a new request for cityCode at page, so a retry or refresh never reuses an
     * earlier call object.
     */
    override fun onRetry() {
        travelApi.getHotScenic(cityCode, page).enqueue(callback)
    }

    private inner class ResponseCallback : Callback<ApiResponse<JsonObject>> {

        /**
         * Both handlers first stop the refresh and load-more indicators and stamp the current time
         * as HH:mm:ss. hot_rv is reached through ?. on every use.
         */
        override fun onFailure(call: Call<ApiResponse<JsonObject>>, t: Throwable) {
            hot_rv?.stopRefresh()
            hot_rv?.stopLoadMore()
            hot_rv?.setRefreshTime(timeFormat.format(Date()))
            showState(STATE_NO_RESPONSE)
        }

        override fun onResponse(call: Call<ApiResponse<JsonObject>>, response: Response<ApiResponse<JsonObject>>) {
            hot_rv?.stopRefresh()
            hot_rv?.stopLoadMore()
            hot_rv?.setRefreshTime(timeFormat.format(Date()))
            // Content is shown first and then replaced by the no-response or empty state when the
            // reply is unusable.
            showState(STATE_CONTENT)
            when {
                response == null || !response.isSuccessful -> showState(STATE_NO_RESPONSE)
                else -> {
                    val r = response.body()
                    val pageData = r?.data
                    // For example, 10 scenics enable load-more, while exactly 9 or a non-array
                    // value disable it.
                    if (pageData != null && pageData.has("scenics")) {
                        // loading more is only offered when more than 9 scenics came back
                        hot_rv?.setPullLoadMoreEnable(pageData["scenics"]?.isJsonArray == true
                                && (pageData["scenics"]?.asJsonArray?.size() ?: 0) > 9)
                    }
                    // A result_code of 0 counts as success. Any other code shows the server's
                    // result text, or an empty string, with the no-data icon.
                    if (r != null && r.result_code == 0) {
                        if (page == 0) {
                            val data = response.body()?.data
                            if (data != null && data.has("strategy_enter")) {
                                // An empty strategy_enter object clears the header. When the key
                                // is absent, the previous header is kept.
                                adapter.header = if (!data["strategy_enter"].asJsonObject.keySet().isEmpty())
                                    data["strategy_enter"].asJsonObject else null
                            }
                            adapter.items = if (data != null && data.has("scenics"))
                                // When scenics is missing, the list is cleared with an empty array
                                // rather than keeping the old items.
                                adapter.parser.fromJson(data["scenics"], Array<Scenic>::class.java) else arrayOf<Scenic>()
                            adapter.notifyDataSetChanged()
                            if (data?.has("title") == true) {
                                setTitleText(data["title"].asString)
                            }
                        } else {
                            val data = response.body()?.data
                            val sc = if (data != null && data.has("scenics"))
                                adapter.parser.fromJson(data["scenics"], Array<Scenic>::class.java) else arrayOf<Scenic>()
                            // New scenics are concatenated onto the existing array. For example,
                            // 10 shown plus 10 received gives 20.
                            adapter.items = adapter.items + sc
                            adapter.notifyDataSetChanged()
                        }
                    } else {
                        showState(STATE_EMPTY_CUSTOM, R.drawable.no_data_icon, r?.result.orEmpty(), 8)
                    }
                }
            }
        }

    }

}
