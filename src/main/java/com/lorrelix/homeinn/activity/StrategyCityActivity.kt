/*
 * Shows a paged list of strategy cities fetched through TravelAPIService and lets the user pick
 * one. onResume calls onRetry, which empties the cached array, resets page to 0 and enqueues the
 * first request. Pulling to load more raises page and enqueues the next request, and both requests
 * share one callback. That callback reads page and the outcome to choose between the list, an
 * empty state or a no-response state, and it steps page back when a later page fails or comes back
 * empty. Tapping a city either returns its code and name to the caller or opens
 * StrategyListActivity, depending on the "type" extra.
 */
package com.lorrelix.homeinn.activity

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

class StrategyCityActivity : BaseActivity() {
    /**
     * Read from the "type" intent extra, defaulting to 0; 0 sends the picked city back as a
     * result, and any other value opens StrategyListActivity instead.
     */
    private var type = 0
    /**
     * Index of the page last requested; 0 is the first page, and the callback decrements it after
     * a failed or empty later page so the next load-more asks for the same page again.
     */
    private var page = 0

    /**
     * Cities gathered across all loaded pages; onRetry resets it to empty before reloading.
     */
    private var cities = arrayOf<City>()

    private lateinit var travelApi: TravelAPIService
    private lateinit var cityAdapter: StrategyCityAdapter
    private lateinit var toast: ToastDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        type = intent.getIntExtra("type", 0)
        setContentView(R.layout.activity_strategy_city)
        travelApi = ServiceFactory.getTravelService()
        toast = ToastDialog(this)
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        // The adapter gets the screen width in pixels and a click lambda whose parameter is the
        // tapped City.
        cityAdapter = StrategyCityAdapter(this, metrics.widthPixels) {
            if (type == 0) {
                val intent = Intent()
                intent.putExtra("city_code", it.code)
                intent.putExtra("city_name", it.name)
                // -1 is the value of Activity.RESULT_OK, so the caller receives city_code and
                // city_name as a successful result.
                setResult(-1, intent)
                onBackPressed()
            } else {
                val intent = Intent(this, StrategyListActivity::class.java)
                intent.putExtra("city_code", it.code)
                startActivity(intent)
                onBackPressed()
            }
        }
        // Both gestures start off; the callback turns load-more on only when a page brings at
        // least 10 cities.
        strategy_rv?.isPullLoadMoreEnable = false
        strategy_rv?.isPullRefreshEnable = false
        strategy_rv.layoutManager = LinearLayoutManager(this)
        strategy_rv?.adapter = cityAdapter
        strategy_rv.setPullRefreshListener(object : XRecyclerView.PullRefreshListener {
            override fun onRefresh() {

            }

            override fun onLoadMore() {
                // Incremented before the request so the callback sees page > 0 and appends instead
                // of taking the first-page path.
                ++page
                travelApi.getStrategyCities(page).enqueue(callback)
            }
        })
    }


    /**
     * Shared by the first load and load-more; it reads page when the response arrives, so a change
     * to page while a request is in flight changes which branch runs.
     */
    private val callback = object : Callback<ApiResponse<Array<City>>> {
        override fun onResponse(call: Call<ApiResponse<Array<City>>>, response: Response<ApiResponse<Array<City>>>?) {
            // The list is hidden first, and each branch below shows it again or switches to an
            // empty or no-response state.
            strategy_rv?.visibility = View.GONE
            showState(BaseActivity.STATE_CONTENT)
            if (response != null && response.isSuccessful) {
                if (page == 0) {
                    if (response.body()!!.result_code == 0) {
                        // An empty first page keeps cities still held from earlier, if any;
                        // otherwise it shows the custom empty state.
                        if (response.body()!!.data!!.size == 0) {
                            //没有更多
                            if (cities.size != 0) {
                                //还有数据,保持之前的数据
                                strategy_rv?.isPullLoadMoreEnable = response.body()?.data!!.size >= 10
                                cityAdapter.setStrategyCities(cities)
                                strategy_rv?.visibility = View.VISIBLE
                            } else {
                                //没有数据了
                                strategy_rv?.visibility = View.GONE
                                showState(BaseActivity.STATE_EMPTY_CUSTOM, R.drawable.no_data_icon, getString(R.string.label_no_strategy_city), View.GONE)
                                strategy_rv?.isPullLoadMoreEnable = false
                                cityAdapter.setStrategyCities(null)
                            }
                        } else {
                            // Ten is taken as a full page: 12 cities keep load-more on, while 7
                            // turn it off.
                            strategy_rv?.isPullLoadMoreEnable = response.body()?.data!!.size >= 10
                            // Appends, but onRetry has already emptied cities, so after a
                            // first-page load the array holds exactly that page.
                            cities += response.body()?.data!!
                            cityAdapter.setStrategyCities(cities)
                            strategy_rv?.visibility = View.VISIBLE
                        }
                    } else {
                        //没有数据，保持当前数据
                        if (cities.size != 0) {
                            // With a non-zero result_code the flag still depends on any data
                            // returned, and null data counts as 0.
                            strategy_rv?.isPullLoadMoreEnable = (response.body()?.data?.size ?: 0) >= 10
                            cityAdapter.setStrategyCities(cities)
                            strategy_rv?.visibility = View.VISIBLE
                        } else {
                            //没有数据
                            strategy_rv?.visibility = View.GONE
                            showState(BaseActivity.STATE_EMPTY_CUSTOM, R.drawable.no_data_icon, getString(R.string.label_no_strategy_city), View.GONE)
                            strategy_rv?.isPullLoadMoreEnable = false
                            cityAdapter.setStrategyCities(null)
                        }
                    }
                } else if (page > 0) {
                    strategy_rv.visibility = View.VISIBLE
                    if (response.body()?.result_code == 0) {
                        // Null or empty data on a later page rolls page back and turns load-more
                        // off, because no further pages are expected.
                        if (response.body()?.data != null && response.body()!!.data != null && response.body()!!.data!!.size != 0) {
                            cities += response.body()?.data!!
                            cityAdapter.setStrategyCities(cities)
                        } else {
                            --page
                            strategy_rv?.isPullLoadMoreEnable = false
                        }
                    } else {
                        // A non-zero result_code on a later page rolls page back and shows the
                        // server's result text as a toast.
                        --page
                        toast.showMessage(response.body()?.result)
                    }
                } else {
                    showState(BaseActivity.STATE_NO_RESPONSE)
                }
            } else {
                // Reached when the response is null or has an unsuccessful HTTP status.
                if (page == 0) {
                    if (cities.size != 0) {
                        //数据有缓存，显示旧数据
                        cityAdapter.setStrategyCities(cities)
                        strategy_rv?.visibility = View.VISIBLE

                    } else {
                        showState(BaseActivity.STATE_NO_RESPONSE)
                        strategy_rv?.isPullRefreshEnable = false
                        cityAdapter.setStrategyCities(null)
                    }
                } else if (page > 0) {
                    strategy_rv.visibility = View.VISIBLE
                    // Rolling back lets the next load-more retry the same page number.
                    --page
                } else {
                    showState(BaseActivity.STATE_NO_RESPONSE)
                }
            }
            // Stopped after every branch so that neither indicator keeps spinning.
            strategy_rv?.stopRefresh()
            strategy_rv?.stopLoadMore()
        }

        // Called when the request could not complete; the list is scrolled back to the top before
        // the state is chosen.
        override fun onFailure(call: Call<ApiResponse<Array<City>>>, t: Throwable) {
            strategy_rv?.visibility = View.GONE
            strategy_rv?.layoutManager?.scrollToPosition(0)
            showState(BaseActivity.STATE_CONTENT)
            strategy_rv?.stopRefresh()
            strategy_rv?.stopLoadMore()
            if (page == 0) {
                if (cities.size != 0) {
                    // Unlike the response path, load-more is turned on here without the 10-city
                    // check.
                    strategy_rv?.isPullLoadMoreEnable = true
                    cityAdapter.setStrategyCities(cities)
                    strategy_rv?.visibility = View.VISIBLE

                } else {
                    showState(BaseActivity.STATE_NO_RESPONSE)
                    strategy_rv?.isPullLoadMoreEnable = false
                }
            } else if (page > 0) {
                strategy_rv?.visibility = View.VISIBLE
                toast.showMessageRes(R.string.label_api_no_response)
                // Page 3 failing leaves page at 2, so the next pull requests page 3 again.
                --page
            } else {
                showState(BaseActivity.STATE_NO_RESPONSE)
            }
        }

    }

    override fun onRetry() {
        showState(BaseActivity.STATE_LOADING)
        strategy_rv.visibility = View.GONE
        // Clearing the cache here is what makes the first-page append in the callback replace old
        // content.
        cities = arrayOf()
        // Starts again from the first page, so the result replaces what was shown.
        page = 0
        travelApi.getStrategyCities(page).enqueue(callback)
    }

    override fun onResume() {
        super.onResume()
        // Analytics session tracking, paired with MobclickAgent.onPause below.
        MobclickAgent.onResume(this)
        // Every resume reloads from the first page, dropping any extra pages appended before.
        onRetry()
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }
}
