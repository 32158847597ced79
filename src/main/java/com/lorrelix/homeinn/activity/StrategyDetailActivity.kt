/*
 * Shows one travel strategy, fetched by the id passed in the launching intent, and lets the user
 * add it to their trips on a chosen date. onCreate sets up the views, the adapter and the dialogs,
 * then calls onRetry, which sends the detail request. DetailCallback turns the strategy's days,
 * groups, content items and recommended hotels into a flat list, filling the adapter's
 * viewTypeMap, itemsByPosition and count together, so those three must stay in step. The add
 * button opens a date dialog, and its done action posts the strategy with that date.
 * AddTravelCallback opens the success screen and closes this one when the result code is 0.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.util.DisplayMetrics
import android.view.View
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.StrategyAdapter
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.api.TravelAPIService
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.ProgressDialog
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.dialog.SingleDateDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.RecommendationGroup
import com.lorrelix.homeinn.model.Tour
import com.lorrelix.homeinn.util.AppPreferences
import kotlinx.android.synthetic.main.activity_strategy_detail.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.Serializable

class StrategyDetailActivity : BaseActivity() {
    private lateinit var travelApi: TravelAPIService
    private lateinit var toast: ToastDialog
    private lateinit var progressDialog: ProgressDialog
    private lateinit var adapter: StrategyAdapter
    private lateinit var dateChoiceDialog: SingleDateDialog
    /**
     * Holds an empty Tour until a detail response arrives; AddTravelCallback reads its name when
     * it builds the success intent.
     */
    private var strategyDetail: Tour = Tour()
    /**
     * Stays empty when the intent carries no usable id.
     */
    private var strategyId = ""
    private val detailCallback = DetailCallback()
    private val addTravelCallback = AddTravelCallback()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_strategy_detail)
        travelApi = ServiceFactory.getTravelService()
        progressDialog = ProgressDialog(this)
        toast = ToastDialog(this)

        val idn = intent.getStringExtra("id")
        // A null or empty "id" extra shows an error message whose unit callback goes back; the
        // setup below still runs either way.
        if (idn.isNullOrEmpty()) toast.showMessage("信息错误", unit = { onBackPressed() })
        else this.strategyId = idn

        back_btn.setOnClickListener { onBackPressed() }
        val metric = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metric)
        // The adapter receives the default display's metrics, read just above.
        adapter = StrategyAdapter(this, metric)
        // Hotel rows open the room screen keyed by the hotel's code and name.
        adapter.hotelClick = { hotel ->
            val intent = Intent(this, HotelRoomActivity::class.java)
            intent.putExtra("hotel_code", hotel.code)
            intent.putExtra("hotel_name", hotel.name)
            startActivity(intent)
        }
        // Content rows open the map with the coordinates, name and address from the item's bj
        // field.
        adapter.contentClick = { content ->
            val intent = Intent(this, MapActivity::class.java)
            intent.putExtra("lat", content.bj.lat)
            intent.putExtra("lng", content.bj.lng)
            intent.putExtra("hotel_name", content.bj.name)
            intent.putExtra("hotel_address", content.bj.address)
            startActivity(intent)
        }
        // Pull-refresh and load-more are off because the detail comes from a single request;
        // reloading happens only through onRetry.
        strategy_rv.setPullRefreshEnable(false)
        strategy_rv.setPullLoadMoreEnable(false)
        strategy_rv.setLayoutManager(LinearLayoutManager(this))
        strategy_rv.setAdapter(adapter)

        // Runs after the adapter is attached, because DetailCallback writes straight into adapter.
        onRetry()

        dateChoiceDialog = SingleDateDialog(this)
        dateChoiceDialog.setDateTitle(R.string.label_strategy_date_choice)
        add_travel_btn.setOnClickListener { dateChoiceDialog.show() }
        // The date is read from the dialog after it is dismissed, and the value 1 is passed as
        // given. The progress dialog shown here is dismissed in every branch of AddTravelCallback.
        dateChoiceDialog.setDoneButton { _ ->
            progressDialog.show()
            dateChoiceDialog.dismiss()
            travelApi.postStrategies(AppPreferences.getAuthToken(), 1, dateChoiceDialog.date, strategyId)
                    .enqueue(addTravelCallback)
        }
    }

    /**
     * This is also the base class's retry hook. It hides the list, shows the loading state and
     * enqueues the same detailCallback object again.
     */
    override fun onRetry() {
        showState(BaseActivity.STATE_LOADING)
        strategy_rv.visibility = View.GONE
        travelApi.getStrategyDetail(strategyId).enqueue(detailCallback)
    }

    private inner class DetailCallback : Callback<ApiResponse<Tour>> {
        override fun onFailure(call: Call<ApiResponse<Tour>>?, t: Throwable?) {
            strategy_rv.visibility = View.GONE
            showState(BaseActivity.STATE_NO_RESPONSE)
        }

        /**
         * The content state is shown first and then replaced by the no-response state when the
         * response is null or unsuccessful.
         */
        override fun onResponse(call: Call<ApiResponse<Tour>>?, response: Response<ApiResponse<Tour>>?) {
            showState(BaseActivity.STATE_CONTENT)
            strategy_rv.visibility = View.VISIBLE
            if (response == null || !response.isSuccessful) {
                showState(BaseActivity.STATE_NO_RESPONSE)
                return
            }

            val body = response.body()!!
            // A nonzero result_code shows the custom empty state instead of the list.
            if (body.result_code == 0) {//成功
                strategyDetail = body.data!!
                adapter.strategy = strategyDetail
                // Both maps are cleared so that a retry rebuilds the positions from zero instead
                // of mixing in old rows.
                adapter.viewTypeMap.clear()
                adapter.itemsByPosition.clear()

                // position starts at -1 and is pre-incremented before each put, so the first row
                // is 0. For a header plus one day holding one group with two items and no hotels,
                // the rows are: header 0, day 1, group 2, items 3 and 4, which gives a count of 5.
                var position = -1
                if (adapter.strategy != null) {//标题部分
                    adapter.viewTypeMap.put(++position, StrategyAdapter.typeHeader)
                    adapter.itemsByPosition.put(position, adapter.strategy)

                    //内容部分
                    if (adapter.strategy!!.agendas!!.isNotEmpty()) {
                        for (day in adapter.strategy!!.agendas!!) {
                            adapter.viewTypeMap.put(++position, StrategyAdapter.typeDay)
                            adapter.itemsByPosition.put(position, day)

                            if (day.data!!.isNotEmpty()) for (data in day.data!!) {//分组部分
                                adapter.viewTypeMap.put(++position, StrategyAdapter.typeDate)
                                adapter.itemsByPosition.put(position, data)
                                // extraCount counts group rows across all days and is shown in
                                // poi_text.
                                ++adapter.extraCount

                                if (data.content!!.isNotEmpty()) for (item in data.content!!) {//内容部分
                                    // Any type other than "poi" or "img" is rendered as a text
                                    // row.
                                    when (item.type) {
                                        "text" -> adapter.viewTypeMap.put(++position, StrategyAdapter.typeText)
                                        "poi" -> adapter.viewTypeMap.put(++position, StrategyAdapter.typePoi)
                                        "img" -> adapter.viewTypeMap.put(++position, StrategyAdapter.typeImg)
                                        else -> adapter.viewTypeMap.put(++position, StrategyAdapter.typeText)
                                    }
                                    adapter.itemsByPosition.put(position, item)
                                }
                            }

                            //酒店部分
                            if (day.rec_hotels!!.isNotEmpty()) {
                                // Each day that has hotels gets one title row, followed by one row
                                // per hotel. The title row stores null because it has no item of
                                // its own.
                                adapter.viewTypeMap.put(++position, StrategyAdapter.typeHotelTitle)
                                adapter.itemsByPosition.put(position, null)

                                for (hotel in day.rec_hotels!!) {
                                    adapter.viewTypeMap.put(++position, StrategyAdapter.typeHotel)
                                    adapter.itemsByPosition.put(position, hotel)
                                }
                            }
                        }
                    }
                }
                // Gives 0 when nothing was added; otherwise the last index plus one.
                adapter.count = if (position < 0) 0 else position + 1
                adapter.notifyDataSetChanged()
                poi_text.text = "${adapter.extraCount}个"
                date_text.text = "${strategyDetail.days}天"
            } else showState(BaseActivity.STATE_EMPTY_CUSTOM, R.drawable.no_data_icon, getString(R.string.label_no_strategy), 0)
        }
    }

    /**
     * Handles the response to the add-to-trip post sent by the date dialog's done button.
     */
    private inner class AddTravelCallback : Callback<ApiResponse<RecommendationGroup>> {
        override fun onFailure(call: Call<ApiResponse<RecommendationGroup>>?, t: Throwable?) {
            progressDialog.dismiss()
            toast.showMessageRes(R.string.label_api_no_response)
        }

        override fun onResponse(call: Call<ApiResponse<RecommendationGroup>>?, response: Response<ApiResponse<RecommendationGroup>>?) {
            progressDialog.dismiss()
            if (response == null || !response.isSuccessful) {
                toast.showMessageRes(R.string.label_api_no_response)
                return
            }

            val body = response.body()!!
            // On success, the chosen date, the strategy name and the returned data are passed on,
            // and finish removes this screen from the back stack. Any other code shows the
            // server's result text.
            if (body.result_code == 0) {
                val intent = Intent(this@StrategyDetailActivity, AddTravelSuccessActivity::class.java)
                intent.putExtra("startDate", dateChoiceDialog.date)
                intent.putExtra("name", strategyDetail.name)
                intent.putExtra("addTravel", body.data as Serializable?)
                startActivity(intent)
                finish()
            } else toast.showMessage(body.result)
        }
    }
}
