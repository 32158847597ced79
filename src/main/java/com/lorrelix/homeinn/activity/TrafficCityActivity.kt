/*
 * Shows a list of cities for one kind and returns the chosen city's code and name to the caller.
 * Cities first come from the local KindDao store. The stored version is sent with every fetch, and
 * CityListCallback replaces the stored rows for the returned version and kind. It reloads the list
 * only if the list was empty. A search box swaps in matches from the local store, and a letter
 * side bar scrolls to the first row the adapter records for each letter. onRetry runs at the end
 * of onCreate and again on each onResume.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.view.View
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.CityAdapter
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.api.TravelAPIService
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.db.KindDao
import com.lorrelix.homeinn.db.KindSaveCallable
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.TrafficCity
import com.lorrelix.homeinn.util.AppPreferences as PreferenceManager
import com.lorrelix.homeinn.view.ListSideBar
import kotlinx.android.synthetic.main.activity_traffic_city.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 城市选择
 */
class TrafficCityActivity : BaseActivity() {

    /**
     * Sent to the API and used to filter stored rows; onCreate replaces it with the "kind" extra.
     */
    private var kind = "0"

    private lateinit var cityHelper: KindDao
    /**
     * Taken from the first stored row and sent with each fetch; empty when nothing is stored for
     * this kind.
     */
    private var version = ""
    /**
     * Full list for the current kind; while it is empty, onRetry shows the loading state and both
     * callbacks refill it from the store.
     */
    private var cities = emptyArray<TrafficCity>()
    private var filteredCities = emptyArray<TrafficCity>()
    private lateinit var adapter: CityAdapter
    private lateinit var travelApi: TravelAPIService
    private lateinit var toast: ToastDialog

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
        onRetry()
    }

    /**
     * The loading state appears only over an empty list, so refetching never hides cities already
     * shown.
     */
    override fun onRetry() {
        if (cities.isEmpty()) {
            showState(BaseActivity.STATE_LOADING)
        }
        travelApi.getTrafficCities(token = PreferenceManager.getAuthToken(), kind = kind, version = version)
                .enqueue(cityCallback)
    }

    /**
     * Kept as a field so the side bar listener can call scrollToPositionWithOffset with offset 0,
     * putting the letter's first row at the top.
     */
    private val layoutManager = LinearLayoutManager(this)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        toast = ToastDialog(this)
        val kind = intent.getStringExtra("kind")
        // A missing or empty kind shows a message and finishes once it is dismissed; the return
        // skips the layout and all later setup.
        if (kind.isNullOrEmpty()) {
            toast.showMessage("信息错误") {
                finish()
            }
            return
        }
        this.kind = kind
        cityHelper = KindDao(this)
        // Stored cities are shown at once, before any network answer arrives.
        this.cities = cityHelper.getByKind(kind).toTypedArray()
        version = if (cities.isNotEmpty()) cities[0].version else ""
        setContentView(R.layout.activity_traffic_city)
        travelApi = ServiceFactory.getTravelService()
        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)
        // Tapping a city puts its code and name in the result with RESULT_OK and closes the
        // screen.
        adapter = CityAdapter(this, dm) { cityData ->
            val data = Intent()
            data.putExtra("code", cityData.code)
            data.putExtra("name", cityData.name)
            setResult(android.app.Activity.RESULT_OK, data)
            finish()
        }
        // The side bar letters are rebuilt each time the adapter's list changes.
        adapter.onUpdated = {
            list_sider?.setSideTexts(adapter.letters)
        }
        city_rv?.setPullLoadMoreEnable(false)
        city_rv?.setPullRefreshEnable(false)
        city_rv.setLayoutManager(layoutManager)
        city_rv?.setAdapter(adapter)
        adapter.updateCities(cities)
        list_sider?.setOnTouchingLetterChangedListener(object : ListSideBar.OnTouchingLetterChangedListener {

            override fun onLetterChanged(s: String) {
                // A letter with no recorded position maps to -1 and does not scroll.
                var position: Int = adapter.letterPositions[s] ?: -1
                if (position != -1) {
                    layoutManager.scrollToPositionWithOffset(position, 0)
                }
            }
        })
        search_input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Non-empty text searches the store for this kind; clearing the text restores the
                // full list and the content state.
                if (s != null && s.isNotEmpty()) {
                    filteredCities = cityHelper.searchByKind(s.toString(), kind).toTypedArray()
                    if (filteredCities.isEmpty()) {
                        showState(STATE_EMPTY, R.drawable.no_data_icon, "没有找到城市", View.GONE)
                    } else {
                        showState(BaseActivity.STATE_CONTENT)
                        adapter.updateCities(filteredCities)
                    }
                } else {
                    showState(BaseActivity.STATE_CONTENT)
                    adapter.updateCities(cities)
                }
            }
        })
        onRetry()
    }

    private inner class CityListCallback : Callback<ApiResponse<JsonObject>> {

        /**
         * After a failure, the loading state is cleared and the list is refilled from the store
         * only if it is still empty.
         */
        override fun onFailure(call: Call<ApiResponse<JsonObject>>?, t: Throwable?) {
            showState(BaseActivity.STATE_CONTENT)
            if (cities.isEmpty()) {
                cities = cityHelper.getByKind(kind).toTypedArray()
                adapter.updateCities(cities)
            }
        }

        override fun onResponse(call: Call<ApiResponse<JsonObject>>?, response: Response<ApiResponse<JsonObject>>?) {
            if (response != null && response.isSuccessful) {
                val apiResponse = response.body()
                val data = apiResponse?.data
                // A body without "version" yields "", which skips every store change below.
                val version = if (data != null && data.has("version")) data["version"].asString else ""
                if (!version.isNullOrEmpty()) {
                    val mVersion = version
                    val mKind = kind
                    // Drop the rows already stored for this version and kind before saving the new list
                    if (cityHelper.helper.getDao(TrafficCity::class.java).queryBuilder().where()
                                    .eq("version", mVersion).and().eq("kind", mKind).countOf() > 0L) {
                        val builder = cityHelper.helper.getDao(TrafficCity::class.java).deleteBuilder()
                        builder.where().eq("version", mVersion).and().eq("kind", mKind)
                        builder.delete()
                    }
                    if (data != null && data.has("codes")) {
                        // An empty "codes" array saves nothing, so the rows deleted above stay
                        // gone.
                        val newCities = Gson().fromJson(data["codes"], Array<TrafficCity>::class.java)
                        if (newCities.isNotEmpty()){
                            // callBatchTasks runs KindSaveCallable as one batch of writes for this
                            // kind and version.
                            cityHelper.helper.getDao(TrafficCity::class.java).callBatchTasks(KindSaveCallable(cityHelper, newCities, kind, version))
                        }
                    }
                }
            }
            // Runs for every response, including unsuccessful ones. A list already on screen keeps
            // its old rows, so newly saved cities appear here only when the list was empty.
            if (cities.isEmpty()) {
                showState(BaseActivity.STATE_CONTENT)
                cities = cityHelper.getByKind(kind).toTypedArray()
                adapter.updateCities(cities)
            }
        }
    }

    /**
     * One callback instance is reused by every enqueue in onRetry.
     */
    private val cityCallback = CityListCallback()

}
