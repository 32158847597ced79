/*
 * Loads one agenda by id and shows it as a single list mixing header, hour-range, agenda,
 * point-of-interest and hotel rows, and lets the user delete it. onCreate builds the adapter and
 * its click handlers, then calls onRetry, which hides the list, shows the loading state and
 * requests the detail. DetailCallback flattens the response into the adapter's typeByPosition and
 * itemsByPosition maps and sets the count, or switches to an empty or no-response state. Deletion
 * asks for confirmation, posts with the auth token and a separate "del_id" extra, and
 * DeleteCallback closes the screen when the server answers result_code 0.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.support.v7.widget.LinearLayoutManager
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.StrategyAdapter2
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.api.TravelAPIService
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.ProgressDialog
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.dialog.HomeInnAlertDialog
import com.lorrelix.homeinn.model.AgendasDetail as Agenda
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.util.AppPreferences as PreferenceManager
import kotlinx.android.synthetic.main.activity_agendas_detail.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AgendasDetailActivity : BaseActivity() {

    private lateinit var travelApi: TravelAPIService
    private lateinit var adapter: StrategyAdapter2
    private lateinit var toast: ToastDialog
    private lateinit var progress: ProgressDialog
    private lateinit var delDialog: HomeInnAlertDialog
    /**
     * Sent to getAgendasDetail on every retry; it stays empty unless the "id" extra is non-empty.
     */
    private var agendaId:String = ""
    /**
     * Each callback is created once and reused, so retries and repeated deletes share it.
     */
    private val listCallback = DetailCallback()
    private val deleteCallback = DeleteCallback()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agendas_detail)
        travelApi = ServiceFactory.getTravelService()
        toast = ToastDialog(this)
        delDialog = HomeInnAlertDialog(this@AgendasDetailActivity)
        progress = ProgressDialog(this)
        val id = intent.getStringExtra("id")
        // Used only for the delete request, apart from the id used to load the detail.
        val delId = intent.getStringExtra("del_id")
        if (id.isNullOrEmpty()) {
            toast.showMessage("信息错误") {
                onBackPressed()
            }
        }else{
            agendaId = id
        }
        agendas_rv.layoutManager = LinearLayoutManager(this)
        adapter = StrategyAdapter2(this)
        // Opens the map for a point of interest; its bj must be non-null, or the handler throws.
        adapter.onPoiClick = {
            val intent = Intent(this, MapActivity::class.java)
            val bj = it.bj!!
            intent.putExtra("lat", bj.lat)
            intent.putExtra("lng", bj.lng)
            intent.putExtra("hotel_name", bj.name)
            intent.putExtra("hotel_address", bj.address)
            startActivity(intent)
        }
        adapter.onAgendaClick = {
            startActivity(Intent(this@AgendasDetailActivity, StrategyDetailActivity::class.java).putExtra("id", it.id))
        }
        adapter.onHotelClick = {
            val intent1 = Intent(this@AgendasDetailActivity, HotelRoomActivity::class.java)
            intent1.putExtra("hotel_code", it.code)
            intent1.putExtra("hotel_name", it.name)
            startActivity(intent1)
        }
        agendas_rv.setPullLoadMoreEnable(false)
        agendas_rv.setPullRefreshEnable(false)
        agendas_rv.adapter = adapter
        // Starts the first load; BaseActivity may call onRetry again from its retry state.
        onRetry()

        txt_title.text = getString(R.string.label_agendas_detail)
        back_btn.setOnClickListener { onBackPressed() }
        del_btn.setOnClickListener {
            delDialog.cancelable(true)
                    .cancelOutside(true)
                    .setContent(R.string.label_warning_delete_travel)
                    .setSecondButton(R.string.label_yes, View.OnClickListener {
                        progress.show()
                        // The progress dialog stays up until DeleteCallback answers or fails.
                        travelApi.postDeleteAgendas(PreferenceManager.getAuthToken(), delId).enqueue(deleteCallback)
                    })
                    .setFirstButton(R.string.label_cancel,null)
                    .show()
        }
    }

    /**
     * Dismisses both dialogs so none outlives the activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        toast.dismiss()
        progress.dismiss()
    }

    /**
     * Hides the list first so the loading state is shown alone until a callback sets the final
     * state.
     */
    override fun onRetry() {
        agendas_rv.visibility = View.GONE
        showState(STATE_LOADING)
        travelApi.getAgendasDetail(agendaId).enqueue(listCallback)
    }

    private inner class DetailCallback : Callback<ApiResponse<Agenda>> {
        override fun onFailure(call: Call<ApiResponse<Agenda>>?, t: Throwable?) {
            agendas_rv.visibility = View.GONE
            showState(STATE_NO_RESPONSE)
        }

        override fun onResponse(call: Call<ApiResponse<Agenda>>?, response: Response<ApiResponse<Agenda>>?) {
            // Shows content before the checks; a failed check below then replaces it with an empty
            // or no-response state.
            showState(STATE_CONTENT)
            agendas_rv.visibility = View.VISIBLE
            if (response != null && response.isSuccessful) {
                if (response.body()?.result_code == 0 && response.body()?.data != null) {
                    val agenda = response.body()!!.data!!
                    adapter.agendasDetail = agenda
                    // Rows: header, an hour-range row the first time each range appears,
                    // each agenda with its points of interest, then the recommended hotels
                    adapter.let {
                        it.typeByPosition.apply {
                            clear()
                            // Becomes 0 once the header is placed, and each later row
                            // pre-increments it, so it always holds the last filled position.
                            var listPos = -1
                            it.itemsByPosition.clear()
                            if (it.agendasDetail != null) {
                                it.typeByPosition.put(0, StrategyAdapter2.headerType)
                                it.itemsByPosition.put(0, it.agendasDetail)
                                listPos = 0
                                val list = it.agendasDetail!!.content!!
                                if (!list.isNullOrEmpty()) {
                                    list.forEach { item ->
                                        val strings = item.time!!.split(":")
                                        // Each of the four flags adds one hour-range row the first
                                        // time an agenda falls in its range (0–6, 7–12, 13–18,
                                        // 19–21). Hours of 22 or more get no range row. The flags
                                        // are read from the adapter and are not cleared here.
                                        // Example: agendas at 08:00 and 09:30 with two points each
                                        // give a range row at 1, then agenda 2 with points 3 and
                                        // 4, then agenda 5 with points 6 and 7.
                                        if (strings[0].toInt() in 0..6 && !it.showHeader) {
                                            it.showHeader = true
                                            it.typeByPosition.put(++listPos, StrategyAdapter2.dayType)
                                            it.itemsByPosition.put(listPos, strings[0])
                                        }
                                        if (strings[0].toInt() in 7..12 && !it.showDay) {
                                            it.showDay = true
                                            it.typeByPosition.put(++listPos, StrategyAdapter2.dayType)
                                            it.itemsByPosition.put(listPos, strings[0])
                                        }
                                        if (strings[0].toInt() in 13..18 && !it.showHotel) {
                                            it.showHotel = true
                                            it.typeByPosition.put(++listPos, StrategyAdapter2.dayType)
                                            it.itemsByPosition.put(listPos, strings[0])
                                        }
                                        if (strings[0].toInt() in 19..21 && !it.showTime) {
                                            it.showTime = true
                                            it.typeByPosition.put(++listPos, StrategyAdapter2.dayType)
                                            it.itemsByPosition.put(listPos, strings[0])
                                        }
                                        it.typeByPosition.put(++listPos, StrategyAdapter2.timeType)
                                        it.itemsByPosition.put(listPos, item)
                                        // Throws if an agenda's content is null; an empty list
                                        // adds no point rows.
                                        val list2 = item.content!!
                                        if (!list2.isNullOrEmpty()) {
                                            list2.forEach { poi ->
                                                it.typeByPosition.put(++listPos, StrategyAdapter2.poiType)
                                                it.itemsByPosition.put(listPos, poi)
                                            }
                                        }
                                    }
                                }
                                // Must be non-null. Continuing the example, two hotels add a title
                                // row at 8 and hotel rows at 9 and 10.
                                val recHotels = it.agendasDetail!!.rec_hotels!!
                                if (!recHotels.isNullOrEmpty()) {
                                    it.typeByPosition.put(++listPos, StrategyAdapter2.hotelTitleType)
                                    it.itemsByPosition.put(listPos, null)
                                    recHotels.forEach { hotel ->
                                        it.typeByPosition.put(++listPos, StrategyAdapter2.hotelType)
                                        it.itemsByPosition.put(listPos, hotel)
                                    }
                                }
                            }
                            // In the example the last position is 10, so the count is 11.
                            adapter.count = if (listPos < 0) 0 else listPos + 1
                            adapter.notifyDataSetChanged()
                        }
                    }
                } else{
                    // Reached when result_code is not 0 or data is null; the server's result text
                    // is shown with the no-data icon.
                    agendas_rv.visibility = View.GONE
                    showState(STATE_EMPTY_CUSTOM, R.drawable.no_data_icon, response.body()?.result, 0)
                }
            } else {
                agendas_rv.visibility = View.GONE
                showState(STATE_NO_RESPONSE)
            }
        }

    }

    /**
     * On a successful HTTP response, shows the server's result text whether the code is 0 or not.
     * It leaves the screen only when the code is 0. Any other HTTP answer or a failed call gives
     * the generic no-response message.
     */
    private inner class DeleteCallback : Callback<ApiResponse<Any>> {
        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            // Dismissed before any branch, so the dialog closes on every outcome.
            progress.dismiss()
            if (response != null && response.isSuccessful) {
                // A successful response must have a body, or this throws.
                val body = response.body()!!
                if (body.result_code == 0) {
                    toast.showMessage(body.result)
                    onBackPressed()
                }else{
                    toast.showMessage(body.result)
                }
            }else{
                toast.showMessageRes(R.string.label_api_no_response)
            }

        }

        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
            progress.dismiss()
            toast.showMessageRes(R.string.label_api_no_response)
        }

    }
}
