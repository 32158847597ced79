/*
 * Loads one scenic spot's details by the id passed in the intent and shows them as a single list
 * of rows. onCreate checks the id, builds the list and adapter, and then calls onRetry. onRetry
 * shows the loading state and sends the request. DetailCallback turns the JSON reply into two
 * position-keyed maps on the adapter: a view type and an item for each row, in the order header
 * images, scenic content, spacer, title, then one row per hotel. It then sets the row count. A bad
 * reply or a failed request hides the list and shows an empty or no-response state instead.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.util.DisplayMetrics
import android.view.View
import com.google.gson.JsonObject
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.ScenicDetailAdapter
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.api.TravelAPIService
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.Hotel
import kotlinx.android.synthetic.main.activity_scenic_detail.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ScenicDetailActivity : BaseActivity() {

    private lateinit var toast: ToastDialog
    /**
     * Stays empty unless the intent carries a non-empty id; onRetry sends it as the request key.
     */
    private var scenicId: String = ""
    private lateinit var travelService: TravelAPIService
    private lateinit var adapter: ScenicDetailAdapter
    /**
     * A single callback instance is reused for every retry; as an inner class it reaches this
     * activity's adapter, views and showState.
     */
    private val callback = DetailCallback()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        toast = ToastDialog(this)
        val id = intent.getStringExtra("id")
        // On this path the layout, travelService and adapter are never set, so onRetry (which uses
        // travelService) is only called from the else branch.
        if (id == null || id.isEmpty()) {
            toast.showMessage("信息错误", unit = {
                onBackPressed()
            })
        } else {
            scenicId = id
            travelService = ServiceFactory.getTravelService()
            setContentView(R.layout.activity_scenic_detail)
            back_btn.setOnClickListener{ onBackPressed() }
            val outMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(outMetrics)
            adapter = ScenicDetailAdapter(this, outMetrics)
            // A hotel row click opens HotelRoomActivity with the clicked Hotel's hotel_code and
            // name.
            adapter.onHotelClick = {
                val map = hashMapOf<String, String?>()
                map.put("brand_code", it.brand)
                map.put("hotel_code", it.code)
                map.put("hotel_name", it.name)
                val intent = Intent(this, HotelRoomActivity::class.java)
                intent.putExtra("hotel_code", it.hotel_code)
                intent.putExtra("hotel_name", it.name)
                startActivity(intent)
            }
            // Pull-to-refresh and load-more are turned off, so the whole page comes from the one
            // response.
            detail_rv?.setPullLoadMoreEnable(false)
            detail_rv?.setPullRefreshEnable(false)
            detail_rv?.layoutManager = LinearLayoutManager(this)
            detail_rv?.adapter = adapter
            onRetry()
        }
    }

    override fun onRetry() {
        showState(STATE_LOADING)
        travelService.getScenicDetail(scenicId).enqueue(callback)
    }

    private inner class DetailCallback : Callback<ApiResponse<JsonObject>> {
        override fun onResponse(call: Call<ApiResponse<JsonObject>>?, response: Response<ApiResponse<JsonObject>>?) {
            // The content state is set first, and the failing branches below replace it with an
            // empty or no-response state.
            showState(STATE_CONTENT)
            if (response != null && response.isSuccessful) {
                // Only result_code 0 with non-null data counts as success; anything else shows the
                // empty state with the server's result text.
                if (response.body()?.result_code == 0 && response.body()?.data != null) {
                    detail_rv?.visibility = View.VISIBLE
                    val item = response.body()!!.data!!
                    // A scenic object with no keys counts as absent, so no header or content rows
                    // are made for it.
                    adapter.scenicInfo =  if (item.has("scenic") && !item["scenic"].asJsonObject.keySet().isEmpty()) {
                        item["scenic"].asJsonObject
                    } else {
                        null
                    }
                    adapter.hotels = if (item.has("rec_hotels")) {
                        adapter.gson.fromJson(item["rec_hotels"], Array<Hotel>::class.java)
                    } else {
                        arrayOf()
                    }
                    // Both maps are cleared before rebuilding so that rows from an earlier load do
                    // not remain.
                    adapter.viewTypes.clear()
                    adapter.items.clear()
                    // Starts at -1 and is pre-incremented, so rows start at 0 and position ends on
                    // the last index. For example, scenic data with 2 hotels gives header 0,
                    // content 1, space 2, title 3, hotels 4 and 5, so itemCount is 6.
                    var position = -1
                    if (adapter.scenicInfo != null) {
                        val images = arrayListOf<String>()
                        if (adapter.scenicInfo!!.has("images")) {
                            images.addAll(adapter.gson.fromJson(adapter.scenicInfo!!["images"], Array<String>::class.java))
                        }
                        // An empty-string placeholder makes sure the header row always has at
                        // least one image entry.
                        if (images.isEmpty()) {
                            images.add("")
                        }
                        adapter.viewTypes.put(++position, ScenicDetailAdapter.getHeaderType())
                        adapter.items.put(position, images)
                        adapter.viewTypes.put(++position, ScenicDetailAdapter.getContentType())
                        adapter.items.put(position, adapter.scenicInfo!!)
                    }
                    if (adapter.hotels.isNotEmpty()) {
                        adapter.viewTypes.put(++position, ScenicDetailAdapter.getSpaceType())
                        adapter.items.put(position, null)
                        adapter.viewTypes.put(++position, ScenicDetailAdapter.getTitleType())
                        adapter.items.put(position, "周边酒店推荐")
                        adapter.hotels.forEach {
                            adapter.viewTypes.put(++position, ScenicDetailAdapter.getHotelType())
                            adapter.items.put(position, it)
                        }
                    }
                    // If there is neither scenic data nor hotels, position is still -1 and the
                    // list gets 0 rows.
                    adapter.itemCount = if (position >= 0) position + 1 else 0
                    adapter.notifyDataSetChanged()
                } else {
                    detail_rv?.visibility = View.GONE
                    showState(STATE_EMPTY_CUSTOM, R.drawable.no_data_icon, response.body()?.result, 0)
                }
            } else {
                detail_rv?.visibility = View.GONE
                showState(STATE_NO_RESPONSE)
            }
        }

        override fun onFailure(call: Call<ApiResponse<JsonObject>>?, t: Throwable?) {
            detail_rv?.visibility = View.GONE
            showState(STATE_NO_RESPONSE)
        }
    }
}
