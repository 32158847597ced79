/*
 * Shows a weather panel for one city, sized from the screen metrics, with a header and a
 * RecyclerView list. city() sends an asynchronous request with the stored auth token, and
 * weatherCallBack passes the response's data object to setupWeather. setupWeather fills the header
 * from "weather" and the adapter from "weathers". A failed request or HTTP error passes null,
 * which changes nothing, so the views keep their earlier content.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.WeatherAdapter
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.api.TravelAPIService
import com.lorrelix.homeinn.base.toast.BaseDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.Channel
import com.lorrelix.homeinn.model.Weather as WeatherInfo
import com.lorrelix.homeinn.util.AppPreferences as PreferenceManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WeatherDialog(context: Context, theme: Int = R.style.AppDialog_Trans,
                    private
                 val itemClick: (Channel) -> Unit = {}) : BaseDialog(context,theme) {

    // Inflated in a property initializer, which runs before the init block that uses it.
    private var view: View = inflater.inflate(R.layout.dialog_weather, null,false)
    // 35/67 of the screen height in float math. For 1340 px this is 700.
    private val contentHeight = metrics.heightPixels * 35 / 67f

    private val parser = Gson()
    private var adapter = WeatherAdapter(context)

    private val travel: TravelAPIService = ServiceFactory.getTravelService()

    init {
        setContentViews(view)
        // For a 1080×1340 screen, the width is 1080·14/19 ≈ 795.8, which toInt truncates to 795.
        // The bottom margin is 1340·3/67 = 60.
        val slidWidth = metrics.widthPixels * 14 / 19f
        val slidMargin = metrics.heightPixels * 3 / 67f
        val slidParams = LinearLayout.LayoutParams(slidWidth.toInt(), contentHeight.toInt())
        slidParams.setMargins(0, 0, 0, slidMargin.toInt())
        view.findViewById<View>(R.id.weather_content_layout).layoutParams = slidParams

        val rv = view.findViewById<RecyclerView>(R.id.weather_rv)
        rv.layoutManager = LinearLayoutManager(context)
        rv.adapter = adapter
        view.findViewById<View>(R.id.back_btn).setOnClickListener {
            dismiss()
        }
    }

    // This returns before any data arrives, and the views fill in later inside the callback.
    // Repeated calls each queue a new request, and whichever response arrives last sets the views.
    fun city(city:String): WeatherDialog {
        travel.getWeathers(city, PreferenceManager.getAuthToken())
                .enqueue(weatherCallBack)
        return this;
    }

    private fun setupWeather(data: JsonObject?){
        if (data != null) {
            // An empty "weather" object is skipped, so the header keeps its previous text.
            // asJsonObject throws if "weather" is not a JSON object.
            if (data.has("weather")
                    && !data["weather"].asJsonObject.keySet().isEmpty()) {
                val weatherItem = parser.fromJson(data["weather"], WeatherInfo::class.java)
                view.findViewById<TextView>(R.id.dialog_weather_city).text = weatherItem.city
                view.findViewById<TextView>(R.id.dialog_weather_desp).text = weatherItem.desp
                view.findViewById<TextView>(R.id.dialog_weather_temp).text = weatherItem.temp
            }
            if (data.has("weathers")) {
                val weatherItemList = parser.fromJson(data["weathers"], Array<WeatherInfo>::class.java)
                // If "weathers" is JSON null, Gson returns null. That case and an empty array both
                // give the adapter an empty array, never null.
                adapter.weatherItems = if (weatherItemList.isNullOrEmpty()) arrayOf() else weatherItemList
                adapter.notifyDataSetChanged()
            }
        }
    }

    private val weatherCallBack = object : Callback<ApiResponse<JsonObject>> {
        override fun onResponse(call: Call<ApiResponse<JsonObject>>?, response: Response<ApiResponse<JsonObject>>?) {
            if (response != null && response.isSuccessful) {
                // Both branches apply the data whatever result_code says. Only an unsuccessful
                // HTTP status or a missing response passes null.
                if (response.body()?.result_code == 0) {
                    setupWeather(response.body()?.data)
                } else {
                    setupWeather(response.body()?.data)
                }
            } else {
                setupWeather(null)
            }
        }

        // Network errors leave the dialog unchanged and show no message.
        override fun onFailure(call: Call<ApiResponse<JsonObject>>?, t: Throwable?) {
            setupWeather(null)
        }
    }

}
