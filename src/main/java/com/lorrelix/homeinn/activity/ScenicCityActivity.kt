/*
 * Shows a paged list of cities and hands the chosen one back to the caller as an activity result.
 * Every resume goes through onRetry, which clears the held cities and requests page 0. Pulling up
 * for more raises page and requests that page. Both kinds of request share one callback, which
 * reads the page field to tell a first load from a load-more. It also undoes the page increment
 * whenever a load-more brings nothing new.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.util.DisplayMetrics
import android.view.View
import com.an.xrecyclerview.view.XRecyclerView
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.StrategyCityAdapter
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.api.TravelAPIService
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.City
import kotlinx.android.synthetic.main.activity_strategy_city.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ScenicCityActivity : BaseActivity() {
    // Handles the first page (page == 0) as well as load-more pages (page > 0)
    private val callback = object : Callback<ApiResponse<Array<City>>> {
        // Both branches stop the refresh and load-more indicators, so the list never stays stuck
        // in a loading state.
        override fun onFailure(call: Call<ApiResponse<Array<City>>>, t: Throwable) {
            strategy_rv?.visibility = View.GONE
            val layoutManager = strategy_rv?.layoutManager
            layoutManager?.apply {
                this.scrollToPosition(0)
            }
            showState(STATE_CONTENT)
            strategy_rv?.stopRefresh()
            strategy_rv?.stopLoadMore()
            // For page 0, cities already held are shown again; with none, the no-response state
            // replaces the list and load-more stays off.
            if (page == 0) {
                if (cities.isNotEmpty()) {
                    strategy_rv?.setPullLoadMoreEnable(true)
                    cityAdapter.setStrategyCities(cities)
                    strategy_rv?.visibility = View.VISIBLE
                } else {
                    showState(STATE_NO_RESPONSE)
                    strategy_rv?.setPullLoadMoreEnable(false)
                }
            } else if(page > 0) {
                strategy_rv?.visibility = View.VISIBLE
                toast.showMessageRes(R.string.label_api_no_response)
                // Rolls back the increment made in onLoadMore, so the next pull-up asks for the
                // same page again.
                page --
            } else {
                showState(STATE_NO_RESPONSE)
            }

        }

        // Successful HTTP replies are further split by result_code; a non-zero code is treated
        // like an empty page.
        override fun onResponse(call: Call<ApiResponse<Array<City>>>, response: Response<ApiResponse<Array<City>>>?) {
            strategy_rv?.visibility = View.GONE
            showState(STATE_CONTENT)
            if (response != null && response.isSuccessful) {
                if (page == 0) {
                    if (response.body()!!.result_code == 0) {
                        // This local shadows the cities field, so the field is reached through
                        // this@ScenicCityActivity below.
                        val cities = response.body()!!.data!!
                        if (cities.size == 0) {
                            if (this@ScenicCityActivity.cities.isNotEmpty()) {
                                // Here the local array is empty (size 0), so this check always
                                // turns load-more off.
                                strategy_rv?.setPullLoadMoreEnable(cities.size >= 10)
                                cityAdapter.setStrategyCities(this@ScenicCityActivity.cities)
                                strategy_rv?.visibility = View.VISIBLE
                            } else {
                                strategy_rv?.visibility = View.GONE
                                showState(STATE_EMPTY_CUSTOM, R.drawable.no_data_icon, getString(R.string.label_no_strategy_city))
                                strategy_rv?.setPullLoadMoreEnable(false)
                                cityAdapter.setStrategyCities(null)

                            }
                        } else {
                            // A full page turns load-more on. For example, 10 returned cities
                            // enable it, while 7 mean the last page has been reached.
                            strategy_rv?.setPullLoadMoreEnable(cities.size >= 10)
                            // plus builds a new array, so the field is replaced rather than grown
                            // in place.
                            this@ScenicCityActivity.cities = this@ScenicCityActivity.cities.plus(response.body()?.data!!)
                            cityAdapter.setStrategyCities(this@ScenicCityActivity.cities)
                            strategy_rv?.visibility = View.VISIBLE
                        }
                    } else {
                        if (this@ScenicCityActivity.cities.isNotEmpty()) {
                            // Elvis binds tighter than >=, so a null data array counts as size 0
                            // and leaves load-more off.
                            strategy_rv?.setPullLoadMoreEnable(response.body()?.data?.size ?: 0 >= 10)
                            cityAdapter.setStrategyCities(this@ScenicCityActivity.cities)
                            strategy_rv?.visibility = View.VISIBLE
                        } else {
                            strategy_rv?.visibility = View.GONE
                            showState(STATE_EMPTY_CUSTOM, R.drawable.no_data_icon, getString(R.string.label_no_strategy_city))
                            strategy_rv?.setPullLoadMoreEnable(false)
                            cityAdapter.setStrategyCities(null)
                        }
                    }
                } else if (page > 0){
                    strategy_rv.visibility = View.VISIBLE
                    // A missing body or a non-zero result_code rolls page back and shows the
                    // server's result text.
                    if (response.body() == null || response.body()!!.result_code != 0) {
                        page --
                        toast.showMessage(response.body()?.result)
                    } else {
                        // An empty page means nothing remains, so the increment is undone and
                        // further pull-ups are blocked.
                        if (response.body()?.data?.size == 0) {
                            page --
                            strategy_rv?.setPullLoadMoreEnable(false)
                        } else {
                            cities = cities.plus(response.body()!!.data!!)
                            cityAdapter.setStrategyCities(cities)
                        }
                    }
                } else {
                    showState(STATE_NO_RESPONSE)
                }
            } else {
                // On an unsuccessful HTTP status, a first load with nothing held shows
                // no-response. A load-more only rolls back the page, without a message.
                if (page == 0) {
                    if (cities.isNotEmpty()) {
                        cityAdapter.setStrategyCities(cities)
                        strategy_rv?.visibility = View.VISIBLE
                    } else {
                        showState(STATE_NO_RESPONSE)
                        strategy_rv?.setPullRefreshEnable(false)
                        cityAdapter.setStrategyCities(null)
                    }
                } else if (page > 0){
                    strategy_rv.visibility = View.VISIBLE
                    page --
                } else {
                    showState(STATE_NO_RESPONSE)
                }
            }

            strategy_rv?.stopRefresh()
            strategy_rv?.stopLoadMore()
        }

    }
    private lateinit var travelApi: TravelAPIService
    /**
     * Holds every page received since the last onRetry, in arrival order.
     */
    private var cities = arrayOf<City>()
    private lateinit var toast: ToastDialog
    private lateinit var cityAdapter: StrategyCityAdapter
    /**
     * Index of the most recently requested page; it is raised before each load-more request and
     * lowered when that request brings nothing new.
     */
    private var page = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_strategy_city)
        travelApi = ServiceFactory.getTravelService()
        toast = ToastDialog(this)

        val metric = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metric)
        // The adapter gets the screen width in pixels. Tapping a city returns its code and name
        // with RESULT_OK and closes the screen.
        cityAdapter = StrategyCityAdapter(this, metric.widthPixels) { city ->
            val data = Intent()
            data.putExtra("city_code", city.code)
            data.putExtra("city_name", city.name)
            setResult(Activity.RESULT_OK, data)
            onBackPressed()
        }

        // Both pull gestures start disabled; the callback turns load-more on once a full first
        // page arrives.
        strategy_rv?.setPullLoadMoreEnable(false)
        strategy_rv?.setPullRefreshEnable(false)
        strategy_rv.layoutManager = LinearLayoutManager(this)
        strategy_rv?.adapter = cityAdapter
        strategy_rv.setPullRefreshListener(object:XRecyclerView.PullRefreshListener{

            // Left empty, so a pull-to-refresh, if ever enabled, sends no request.
            override fun onRefresh() {
            }

            override fun onLoadMore() {
                page ++
                travelApi.getScenicCities(page).enqueue(callback)
            }

        })
    }

    /**
     * Clearing cities and page first means the callback sees page 0 with no held data, so a failed
     * first load shows the no-response state.
     */
    override fun onRetry() {
        showState(STATE_LOADING)
        strategy_rv.visibility = View.GONE
        // The request for the first page runs with the held cities cleared.
        cities = arrayOf()
        page = 0
        travelApi.getScenicCities(page).enqueue(callback)
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
        // Reloads from page 0 on every resume, including the first one after onCreate.
        onRetry()
    }

    override fun onPause() {
        super.onPause()
        // Paired with the MobclickAgent.onResume call so the analytics session covers only the
        // time this screen is visible.
        MobclickAgent.onPause(this)
    }
}
