package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.SearchHistoryAdapter
import com.lorrelix.homeinn.adapter.SearchResultAdapter
import com.lorrelix.homeinn.api.HotelAPIService
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.constant.WindowFlags
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.City2
import com.lorrelix.homeinn.model.HotelResult
import com.lorrelix.homeinn.model.POIResult
import com.lorrelix.homeinn.model.SearchArea
import com.lorrelix.homeinn.util.AppPreferences
import com.lorrelix.homeinn.util.LocalDataStore
import kotlinx.android.synthetic.main.activity_search_filter.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Hotel search of one city: with no keyword it shows the search history and the city's areas,
 * subway stations and landmarks; a keyword searches hotels, then places. A hotel opens its rooms;
 * a place, an area or "more hotels" is handed back to the hotel list (search_type, search_key,
 * is_poi_search, search_lat, search_lng), or, when the home screen opened this screen, the hotel
 * tab is opened with it.
 */
class SearchFilterActivity : BaseActivity() {

    private var cityItem: City2? = null
    private var keyword = ""
    private lateinit var hotelApi: HotelAPIService
    private lateinit var historyAdapter: SearchHistoryAdapter
    private lateinit var resultAdapter: SearchResultAdapter
    private var hotelCall: Call<ApiResponse<Array<HotelResult>>>? = null
    private var poiCall: Call<ApiResponse<Array<POIResult>>>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_filter)
        hotelApi = ServiceFactory.getHotelService()
        cityItem = intent.getSerializableExtra("city_item") as City2?
                ?: LocalDataStore.findCity(this, AppPreferences.getHistoryCityCode(), true)

        historyAdapter = SearchHistoryAdapter(LocalDataStore.getSearchKeywords(this), { search_input.setText(it) }) {
            LocalDataStore.clearSearchKeywords(this)
            historyAdapter.history = LocalDataStore.getSearchKeywords(this)
            historyAdapter.notifyDataSetChanged()
        }
        history_list.layoutManager = LinearLayoutManager(this)
        history_list.adapter = historyAdapter

        resultAdapter = SearchResultAdapter(this, { hotel ->
            LocalDataStore.recordSearchKeyword(this, keyword)
            startActivity(Intent(this, HotelRoomActivity::class.java)
                    .putExtra("hotel_code", hotel.hotel_code).putExtra("hotel_name", hotel.name))
        }, { poi -> choose(WindowFlags.Flags.FLAG_FIRST, poi.name, true, poi.lat, poi.lng) },
                { key -> choose(WindowFlags.Flags.FLAG_FOURTH, key, false, 0.0, 0.0) })
        result_list.layoutManager = LinearLayoutManager(this)
        result_list.adapter = resultAdapter

        search_cancel_btn.setOnClickListener { finish() }
        search_input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                search(s.toString().trim())
            }
        })
        search_input.setText(intent.getStringExtra("key") ?: "")

        cityItem?.let { ServiceFactory.initService.getArea(it.code).enqueue(areaCallback) }
    }

    /**
     * An empty keyword shows the history and the areas; any other starts a new search, dropping
     * the replies of the one before.
     */
    private fun search(key: String) {
        hotelCall?.cancel()
        poiCall?.cancel()
        keyword = key
        if (key.isEmpty()) {
            result_list.visibility = View.GONE
            search_default_layout.visibility = View.VISIBLE
            return
        }
        search_default_layout.visibility = View.GONE
        result_list.visibility = View.VISIBLE
        resultAdapter.keyword = key
        hotelCall = hotelApi.getHotelSearch(key, cityItem?.name ?: "")
        hotelCall!!.enqueue(hotelCallback)
    }

    private fun choose(type: Int, key: String, isPoi: Boolean, lat: Double, lng: Double) {
        if (keyword.isNotEmpty()) {
            LocalDataStore.recordSearchKeyword(this, keyword)
        }
        if (callingActivity != null) {
            setResult(Activity.RESULT_OK, Intent().putExtra("search_type", type).putExtra("search_key", key)
                    .putExtra("is_poi_search", isPoi).putExtra("search_lat", lat).putExtra("search_lng", lng))
        } else {
            startActivity(Intent(this, MainActivity::class.java).putExtra("frag_type", R.id.main_tab_hotel)
                    .putExtra("search_type", type).putExtra("search_key", key)
                    .putExtra("is_poi_search", isPoi).putExtra("lat", lat).putExtra("lng", lng))
        }
        finish()
    }

    // Hotels come first: the places are asked for once the hotel block is in the list.
    private val hotelCallback = object : Callback<ApiResponse<Array<HotelResult>>> {
        override fun onFailure(call: Call<ApiResponse<Array<HotelResult>>>, t: Throwable) {
            if (!call.isCanceled) showHotels(null)
        }

        override fun onResponse(call: Call<ApiResponse<Array<HotelResult>>>, response: Response<ApiResponse<Array<HotelResult>>>) {
            showHotels(response.body()?.data)
        }
    }

    private fun showHotels(hotels: Array<HotelResult>?) {
        resultAdapter.setHotels(hotels ?: arrayOf())
        poiCall = hotelApi.getPoiSearch(keyword, cityItem?.name ?: "")
        poiCall!!.enqueue(poiCallback)
    }

    private val poiCallback = object : Callback<ApiResponse<Array<POIResult>>> {
        override fun onFailure(call: Call<ApiResponse<Array<POIResult>>>, t: Throwable) {
            if (!call.isCanceled) {
                resultAdapter.setPois(arrayOf())
                resultAdapter.notifyDataSetChanged()
            }
        }

        override fun onResponse(call: Call<ApiResponse<Array<POIResult>>>, response: Response<ApiResponse<Array<POIResult>>>) {
            resultAdapter.setPois(response.body()?.data ?: arrayOf())
            resultAdapter.notifyDataSetChanged()
        }
    }

    // Areas search by region, subway stations and landmarks by landmark.
    private val areaCallback = object : Callback<ApiResponse<SearchArea>> {
        override fun onFailure(call: Call<ApiResponse<SearchArea>>, t: Throwable) {
        }

        override fun onResponse(call: Call<ApiResponse<SearchArea>>, response: Response<ApiResponse<SearchArea>>) {
            val area = response.body()?.data ?: return
            addPlaces("区域", area.regions, WindowFlags.Flags.FLAG_SECOND)
            addPlaces("地铁", area.subways, WindowFlags.Flags.FLAG_THIRD)
            addPlaces("地标", area.landmarks, WindowFlags.Flags.FLAG_FOURTH)
        }
    }

    private fun addPlaces(title: String, places: Array<SearchArea.Place>?, type: Int) {
        if (places == null || places.isEmpty()) return
        val titleView = layoutInflater.inflate(R.layout.item_search_result_group, area_container, false) as TextView
        titleView.text = title
        area_container.addView(titleView)
        places.forEach { place ->
            val placeView = layoutInflater.inflate(R.layout.item_search_history_title, area_container, false) as TextView
            placeView.text = place.name
            placeView.setOnClickListener { choose(type, place.name, false, 0.0, 0.0) }
            area_container.addView(placeView)
        }
    }
}
