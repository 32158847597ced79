/*
 * Shows a paged list of travel strategies for one city, loaded through travelApi, with a header
 * image and the city name as title. onCreate reads the city code, builds the adapter and calls
 * onRetry, which clears the list and requests the current page. The shared callback fills the
 * header through setupViews and appends each page to strategies, which the adapter reads directly.
 * Load-more raises page and reuses the same callback. Tapping the title opens a city picker with
 * request code 114; its result resets page to 0 and reloads.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.an.xrecyclerview.view.XRecyclerView
import com.bumptech.glide.Glide
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.api.TravelAPIService
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.Destination
import com.lorrelix.homeinn.view.RoundImageView

import kotlinx.android.synthetic.main.activity_travel_strategy.*

import retrofit2.Call
import retrofit2.Response

class StrategyListActivity : BaseActivity() {


    private lateinit var strategyAdapter: StrategyAdapter

    private lateinit var toast: ToastDialog
    private var destination: Destination? = null

    private lateinit var travelApi: TravelAPIService
    /**
     * Page index sent to getStrategies: 0 at start, raised by load-more, stepped back after a
     * failed load-more, and set back to 0 when the city changes.
     */
    private var page = 0
    private var cityCode = ""
    /**
     * Backing data for StrategyAdapter; appending builds a new array, so the adapter must be
     * notified after every change.
     */
    private var strategies: Array<Destination.Strategy> = arrayOf()
    /**
     * setupViews runs on every successful response, so this flag keeps the RecyclerView setup to
     * one time and stops the adapter and listener from being attached again.
     */
    private var listReady = false

    /**
     * One callback serves both the first load and each load-more, so it appends pages rather than
     * replacing the list.
     */
    private val callback = object : retrofit2.Callback<ApiResponse<Destination>> {
        override fun onResponse(call: Call<ApiResponse<Destination>>?, response: Response<ApiResponse<Destination>>?) {
            showState(STATE_CONTENT)
            if (response != null && response.isSuccessful) {
                if (response.body()!!.result_code == 0) {
                    destination = response.body()!!.data
                    // Reached only when result_code is 0, just after destination was set, so the
                    // destination!! reads in setupViews hold. Its load-more setting runs before the
                    // ones below.
                    setupViews()
                    if (page >= 0) {
                        val newStrategies = response.body()?.data!!.strategies!!
                        if (newStrategies.isNotEmpty()) {
                            // A full page of ten items allows loading the next page.
                            strategy_rv?.setPullLoadMoreEnable(newStrategies.size >= 10)
                            // The adapter reads the strategies property on every bind and count,
                            // so it sees the new array once notified.
                            strategies += newStrategies
                            strategyAdapter.notifyDataSetChanged()
                            strategy_rv?.visibility = View.VISIBLE
                        } else {

                            // Example: an empty page after 20 loaded items only shows the no-more
                            // toast, but an empty first page shows the empty-state screen.
                            if (strategies.isNotEmpty()) {
                                toast.showMessageRes(R.string.label_no_more_strategy)
                            } else {
                                showState(STATE_EMPTY_CUSTOM, R.drawable.no_data_icon, getString(R.string.label_no_strategy), 0)
                            }
                            strategy_rv?.setPullLoadMoreEnable(false)
                        }
                    } else {
                        strategy_rv.visibility = View.GONE
                        strategy_rv?.setPullLoadMoreEnable(false)
                        showState(STATE_EMPTY_CUSTOM, R.drawable.no_data_icon, getString(R.string.label_no_strategy), 0)
                    }
                } else {
                    strategy_rv.visibility = View.GONE
                    strategy_rv?.setPullLoadMoreEnable(false)
                    showState(STATE_EMPTY_CUSTOM, R.drawable.no_data_icon, getString(R.string.label_no_strategy), 0)
                }
            } else {
                strategy_rv.visibility = View.GONE
                strategy_rv?.setPullLoadMoreEnable(false)
                showState(STATE_NO_RESPONSE)
            }
            // Both indicators are stopped whatever the branch was, so a pull never stays spinning.
            strategy_rv?.stopRefresh()
            strategy_rv?.stopLoadMore()
        }

        override fun onFailure(call: Call<ApiResponse<Destination>>?, t: Throwable?) {
            strategy_rv.visibility = View.GONE
            strategy_rv?.setPullLoadMoreEnable(false)
            strategy_rv?.stopRefresh()
            strategy_rv?.stopLoadMore()
            // When items are already shown, a failed request leaves them visible and allows
            // pulling again for the same page. The error screen is kept for an empty list.
            if (strategies.isNotEmpty() && page >= 0) {
                // Example: loading page 2 fails, page goes back to 1, and the next pull asks for
                // page 2 again.
                if (page > 0) page--
                strategy_rv?.setPullLoadMoreEnable(true)
                strategy_rv?.visibility = View.VISIBLE
                toast.showMessageRes(R.string.label_api_no_response)
            } else {
                showState(STATE_NO_RESPONSE)
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_travel_strategy)

        travelApi = ServiceFactory.getTravelService()

        toast = ToastDialog(this)

        // A missing or empty extra keeps cityCode as its initial empty string.
        val cityCode = intent.getStringExtra("city_code")
        if (!cityCode.isNullOrEmpty()) {
            this.cityCode = cityCode
        }

        // Each tapped item opens the detail screen, passing only the strategy id.
        strategyAdapter = StrategyAdapter({
            startActivity(Intent(this, StrategyDetailActivity::class.java)
                    .putExtra("id", it.id))
        })
        // The first load goes through the same path as a retry.
        onRetry()

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 114 matches the request code used when the title is tapped in setupViews.
        if (requestCode == 114 && resultCode == Activity.RESULT_OK) {
            if (data != null) {

                val cityCode = data.getStringExtra("city_code")
                if (!cityCode.isNullOrEmpty()) {
                    this.cityCode = cityCode
                    // Page is reset before onRetry, because onRetry requests whatever page is
                    // current.
                    this.page = 0
                    showState(STATE_LOADING)
                    onRetry()
                }

            }
        }
    }

    /**
     * Clears the shown items and scrolls to the top before the request, so the response starts a
     * fresh list for the current page.
     */
    override fun onRetry() {
        showState(STATE_LOADING)
        strategy_rv.visibility = View.GONE
        strategies = arrayOf()
        strategy_rv.layoutManager?.scrollToPosition(0)
        travelApi.getStrategies(cityCode, page).enqueue(callback)
    }

    private fun setupViews() {
        this.detail_title.text = destination!!.name
        val newLP: ViewGroup.LayoutParams
        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)
        // The header height is half the screen width, so a 1080 px wide screen gives a 540 px tall
        // image.
        newLP = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (dm.widthPixels / 2.0f).toInt()
        )

        this.detail_photo.setCornerRadii(0.0f, 0.0f, 0.0f, 0.0f)
        this.detail_photo.layoutParams = newLP
        // Skips starting an image load once the activity is finishing or destroyed.
        if (!this.isFinishing && !this.isDestroyed) {
            Glide.with(this).load(this.destination!!.image)
                    .error(R.drawable.default_homeinns_icon)
                    .placeholder(R.drawable.default_homeinns_icon)
                    .into(this.detail_photo)
        }




        this.back_btn.setOnClickListener { this.onBackPressed() }

        this.detail_title.setOnClickListener {
            startActivityForResult(Intent(this, StrategyCityActivity::class.java)
                    .putExtra("type", 0), 114)
        }


        // Only the list wiring is guarded; the title, image and click handlers above are set again
        // on each response so they follow the latest destination.
        if (!listReady) {
            listReady = true
            strategy_rv.setPullRefreshEnable(false)
            strategy_rv.setPullLoadMoreEnable(true)
            strategy_rv.layoutManager = LinearLayoutManager(this)
            strategy_rv.setAdapter(strategyAdapter)
            strategy_rv.setPullRefreshListener(object : XRecyclerView.PullRefreshListener {
                // Pull-to-refresh is disabled just above, so this handler is left empty.
                override fun onRefresh() { // pull refresh
                }

                override fun onLoadMore() { // load more
                    // Page is raised before the request is sent; the failure callback steps it
                    // back when items are already shown.
                    page++
                    travelApi.getStrategies(cityCode, page).enqueue(callback)
                }
            })
        }

    }


    /**
     * Inner class so it can read the activity's strategies array and use the activity as the Glide
     * context.
     */
    inner class StrategyAdapter(private val onClick: (Destination.Strategy) -> Unit) : RecyclerView.Adapter<StrategyAdapter.StrategyViewHolder>() {

        override fun onBindViewHolder(holder: StrategyViewHolder?, position: Int) {
            if (holder != null) {
                // Position indexes strategies directly, which holds because getItemCount returns
                // the size of the same array.
                val strategy = strategies[position]

                Glide.with(this@StrategyListActivity).load(strategy.image)
                        .into(holder.itemView.findViewById(R.id.strategy_image) as RoundImageView)
                (holder.itemView.findViewById(R.id.strategy_desc) as TextView).text = strategy.desp
                (holder.itemView.findViewById(R.id.strategy_name) as TextView).text = strategy.name
                (holder.itemView.findViewById(R.id.strategy_info_layout) as LinearLayout)
                        .setOnClickListener {
                            onClick(strategy)
                        }
            }

        }

        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): StrategyViewHolder {
            // attachToRoot is false because RecyclerView attaches the row itself.
            val itemView = this@StrategyListActivity.layoutInflater.inflate(R.layout.item_strategy, parent, false)

            return StrategyViewHolder(itemView)
        }

        override fun getItemCount(): Int = strategies.count()

        inner class StrategyViewHolder(view: View) : RecyclerView.ViewHolder(view)

    }


}
