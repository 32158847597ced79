/*
 * Lets the user pick a city from a sectioned list, by typing or by voice, and hands the chosen
 * code back to the caller as an activity result. onCreate sets up the speech dialog, side index
 * and search box. It then either loads every stored city or first fetches a restricted code list
 * (brand, hour or limit mode), whose callback sets brandCodes before CityLoadTask fills the
 * adapter. On each resume, once location permission is held, a one-shot AMap fix is sent to the
 * server, and the returned code becomes locCity and triggers another CityLoadTask.
 */
package com.lorrelix.homeinn.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.view.View

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.google.gson.Gson
import com.iflytek.cloud.InitListener
import com.iflytek.cloud.RecognizerResult
import com.iflytek.cloud.SpeechError
import com.iflytek.cloud.SpeechUtility
import com.iflytek.cloud.ui.RecognizerDialog
import com.iflytek.cloud.ui.RecognizerDialogListener
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.CityListAdapter
import com.lorrelix.homeinn.api.InitAPIService
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.constant.WindowFlags
import com.lorrelix.homeinn.db.CityDao
import com.lorrelix.homeinn.dialog.PermissionDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.City2
import com.lorrelix.homeinn.model.ServiceInfo
import com.lorrelix.homeinn.util.AppPreferences
import com.lorrelix.homeinn.util.HotelUtils
import com.lorrelix.homeinn.util.LocalDataStore
import com.lorrelix.homeinn.model2.PoiInfo
import com.lorrelix.homeinn.view.ListSideBar

import kotlinx.android.synthetic.main.activity_city_choice.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CityChoiceActivity : BaseActivity() {

    private lateinit var cityAdapter: CityListAdapter
    private lateinit var cityHelper: CityDao
    private lateinit var sideBar: ListSideBar
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var recognizerDialog: RecognizerDialog
    private lateinit var gson: Gson
    private lateinit var initApi: InitAPIService
    /**
     * Stays null until the first CityLoadTask finishes, and clearing the search box passes it to
     * the adapter as it stands at that moment.
     */
    private var cities: Array<City2>? = null
    /**
     * Starts from the "loc_city_item" extra and is replaced only when cityCallback resolves the
     * server's code to a known city.
     */
    private var locCity: City2? = null
    private val codeList = ArrayList<String>()
    /**
     * Read from the "dialog_open" extra; onBackPressed attaches the back_off result only when it
     * is true.
     */
    private var dialogOpen: Boolean = false
    private var locationClient: AMapLocationClient? = null
    private var location: AMapLocation? = null
    /**
     * Handles the single fix requested by startLocating; a null location or a non-zero errorCode
     * sends nothing to the server.
     */
    private val locationListener = AMapLocationListener { location ->
        if (null != location) {
            if (location.errorCode == 0) {
                this@CityChoiceActivity.location = location

                val city1 = PoiInfo()

                city1.name = this@CityChoiceActivity.location!!.city
                city1.address = this@CityChoiceActivity.location!!.district
                city1.phone = this@CityChoiceActivity.location!!.street
                city1.latitude = this@CityChoiceActivity.location!!.latitude
                city1.longitude = this@CityChoiceActivity.location!!.longitude
                city1.city = this@CityChoiceActivity.location!!.address
                // Province and city each fall back to the other when null, so both arguments are
                // non-null whenever either field is set.
                val city = if (location.province == null) location.city else location.province
                val city2 = if (location.city == null) location.province else location.city
                val district = location.district
                // The server turns the coordinates into a city code, and cityCallback handles the
                // reply.
                initApi.getLocation(city, city2, district,
                        location.latitude, location.longitude).enqueue(cityCallback)

            }
        }
        // Stops the request started in startLocating, so each resume asks for at most one
        // located city.
        locationClient!!.stopLocation()
    }

    private val cityCallback = object : Callback<ApiResponse<ApiResponse.Greeting>> {
        override fun onResponse(call: Call<ApiResponse<ApiResponse.Greeting>>?, response: Response<ApiResponse<ApiResponse.Greeting>>?) {
            // Only a successful HTTP response whose body carries result_code 0 and non-null data
            // can change locCity.
            if (response != null && response.isSuccessful && response.body()?.result_code == 0) {
                val data = response.body()?.data
                if (data != null) {
                    // A code that the local store cannot match is ignored, leaving locCity and the
                    // list as they were.
                    val m1 = LocalDataStore.findCity(this@CityChoiceActivity, data.code, false)
                    if (m1 != null) {
                        locCity = m1
                        cityHelper.updateCity(m1)
                        // Reloads the list so the adapter receives the new locCity.
                        CityLoadTask().execute()
                        // A missing history value counts as "", so the first resolved code is
                        // always stored and later identical codes are not rewritten.
                        val lastLocCode = AppPreferences.getHistoryLocation() ?: ""
                        if (lastLocCode != m1.code) {
                            AppPreferences.setHistoryLocation(m1.code)
                        }
                    }
                }
            }
            // Runs for every response, including failed ones, so a reply without data stores a
            // null current location.
            AppPreferences.setCurrentLocation(response?.body()?.data?.code)
        }

        override fun onFailure(call: Call<ApiResponse<ApiResponse.Greeting>>?, t: Throwable?) {
        }

    }
    private val recognizerListener = object : RecognizerDialogListener {

        // Collects text across partial recognizer results until a result with ls set arrives.
        private var resultText: String = ""
        override fun onResult(results: RecognizerResult?, isLast: Boolean) {
            if (results != null && !results.resultString.isNullOrEmpty()) {
                val serviceInfo = gson.fromJson(results.resultString, ServiceInfo::class.java)
                if (serviceInfo != null) {
                    // Each result keeps the first candidate of every ws entry that has a non-empty
                    // w. For example, a partial "Shang" followed by a final "hai" fills the box
                    // with "Shanghai", puts the cursor at index 8 and resets the buffer for the
                    // next utterance.
                    if (serviceInfo.ls) {
                        resultText += serviceInfo.ws.filter { !it.cw.isNullOrEmpty() }
                                .map { it.cw[0] }
                                .filter { !it.w.isNullOrEmpty() }
                                .joinToString("") { it.w.orEmpty() }
                        city_input.setText(resultText)
                        city_input.setSelection(resultText.length)
                        resultText = ""
                    } else {
                        resultText += serviceInfo.ws.filter { !it.cw.isNullOrEmpty() }
                                .map { it.cw[0] }
                                .filter { !it.w.isNullOrEmpty() }
                                .joinToString("") { it.w.orEmpty() }
                    }
                }
            }
        }

        // Clears both the box and the buffer, so no partial text carries over into the next
        // attempt.
        override fun onError(speechError: SpeechError) {
            city_input.setText("")
            resultText = ""
        }
    }
    /**
     * Null or empty means no restriction: the full city table is shown, search covers all cities,
     * and the current-city row is enabled.
     */
    private var brandCodes: ArrayList<String>? = null
    private val tag = "CityChoiceActivity"

    private val cityListCallback = object : Callback<ApiResponse<Array<ApiResponse.CodeInfo>>> {
        override fun onResponse(call: Call<ApiResponse<Array<ApiResponse.CodeInfo>>>?, response: Response<ApiResponse<Array<ApiResponse.CodeInfo>>>?) {
            val codes = if (response != null && response.isSuccessful) response.body()?.data else null
            // An empty or missing code array is stored as null rather than an empty list, so every
            // later check treats it as unrestricted.
            brandCodes = if (codes != null && codes.isNotEmpty()) ArrayList(codes.map { it.code }) else null
            CityLoadTask().execute()
        }

        override fun onFailure(call: Call<ApiResponse<Array<ApiResponse.CodeInfo>>>?, t: Throwable?) {
            brandCodes = null
            // A failed request still loads the list, falling back to all cities.
            CityLoadTask().execute()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_city_choice)
        initApi = ServiceFactory.initService
        gson = Gson()
        val startIntent = intent
        dialogOpen = startIntent.getBooleanExtra("dialog_open", false)
        locCity = startIntent.getSerializableExtra("loc_city_item") as City2?
        val hourRoom = startIntent.getIntExtra("hotel_type", WindowFlags.Flags.FLAG_NONE)
        SpeechUtility.createUtility(this, "appid=" + HotelUtils.getMetaData(this, "XUNFEI_KEY"))
        recognizerDialog = RecognizerDialog(this, NoOpInitListener())
        recognizerDialog.setParameter("language", "zh_cn")
        recognizerDialog.setParameter("accent", "mandarin")
        //识别结果不带标点
        recognizerDialog.setParameter("asr_ptt", "0")
        recognizerDialog.setListener(recognizerListener)
        layoutManager = LinearLayoutManager(this)
        //侧边栏
        sideBar = findViewById<View>(com.bthhotels.rulv.R.id.list_sider) as ListSideBar
        sideBar.setOnTouchingLetterChangedListener(object : ListSideBar.OnTouchingLetterChangedListener {
            override fun onLetterChanged(s: String) {
                // Looks up the adapter's starting position for the touched letter; a letter with
                // no section maps to -1 and does not scroll.
                val idx = cityAdapter.sectionIndexes[s] ?: -1
                if (idx != -1) {
                    layoutManager!!.scrollToPositionWithOffset(idx, 0)
                }
            }
        })
        cityHelper = CityDao.getInstance(this)
        city_rv.layoutManager = layoutManager
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL)
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        // Taps on items of type 3 or 5 are ignored. Any other tap returns city_code with RESULT_OK
        // and closes the screen.
        cityAdapter = CityListAdapter(this, displayMetrics) {
            if (it.type != 3 && it.type != 5) {
                val intent = Intent()
                intent.putExtra("city_code", it.code)
                setResult(Activity.RESULT_OK, intent)
                // The type is reset to 0 before the row is persisted through updateCity.
                it.type = 0
                cityHelper.updateCity(it)
                finish()
            }
        }
        // Keeps the side-bar letters in step with whatever section titles the adapter currently
        // holds.
        cityAdapter.onItemsUpdated = {
            sideBar.setSideTexts(cityAdapter.sectionTitles)
        }
        city_rv.adapter = cityAdapter
        city_del.setImageResource(R.drawable.speech_icon)
        city_del.setOnClickListener {
            // ensurePermission returns false while the request dialog is shown; a later grant
            // opens the recognizer from onRequestPermissionsResult.
            if (ensurePermission(Manifest.permission.RECORD_AUDIO)) {
                recognizerDialog.show()
            }
        }
        city_input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Non-empty text switches to search mode. The side bar is hidden, because its
                // letters index the full list and not the results.
                if (s.isNotEmpty()) {
                    sideBar.visibility = View.GONE
                    if (brandCodes == null || brandCodes!!.size == 0) {
                        // Trimming drops leading and trailing characters up to and including
                        // space, so "  Bei " is searched as "Bei".
                        val results = cityHelper.searchCities(s.toString().trim { it <= ' ' })
                        cityAdapter.setSearchResults(results.toTypedArray())
                    } else {
                        // With a restriction in place, search is limited to the allowed codes.
                        val results = cityHelper.searchCitiesInCodes(s.toString().trim { it <= ' ' }, brandCodes!!.toTypedArray())
                        cityAdapter.setSearchResults(results.toTypedArray())
                    }
                    city_del.setImageResource(R.drawable.del_btn)
                    // While text is present, the button clears the box, which re-enters this
                    // method with empty text and restores the list.
                    city_del.setOnClickListener { city_input.setText("") }
                } else {
                    sideBar.visibility = View.VISIBLE
                    // Rebuilds the sectioned list from the DAO's current recent and hot lists plus
                    // the cached cities and locCity.
                    cityAdapter.setCities(cities, cityHelper.recentCities.toTypedArray(), cityHelper.hotCities.toTypedArray(), locCity)
                    city_del.setImageResource(R.drawable.speech_icon)
                    city_del.setOnClickListener {
                        if (ensurePermission(Manifest.permission.RECORD_AUDIO)) {
                            recognizerDialog.show()
                        }
                    }
                }
            }

        })
        val brandSearch = intent.getStringExtra("brand_search")
        // Chooses the data source by mode. FLAG_NONE without a brand loads all cities directly,
        // FLAG_NONE with a brand fetches brand codes, FLAG_MASK_HIGH fetches hour cities,
        // FLAG_MASK_LOW fetches limit cities, and any other value loads all cities.
        if (hourRoom == WindowFlags.Flags.FLAG_NONE) {
            if (brandSearch.isNullOrEmpty()) {
                CityLoadTask().execute()
            } else {
                ServiceFactory.initService.getBrandCities(brandSearch).enqueue(cityListCallback)
            }
        } else if (hourRoom == WindowFlags.Flags.FLAG_MASK_HIGH) {
            ServiceFactory.initService.getHourCities().enqueue(cityListCallback)
        } else if (hourRoom == WindowFlags.Flags.FLAG_MASK_LOW) {
            ServiceFactory.initService.getLimitCities().enqueue(cityListCallback)
        } else {
            CityLoadTask().execute()
        }
    }

    override fun onBackPressed() {
        // Clearing the box first puts the list back in its non-search state before the screen
        // closes.
        city_input.setText("")
        if (dialogOpen) {
            val intent = Intent()
            intent.putExtra("back_off", true)
            setResult(Activity.RESULT_CANCELED, intent)
        }
        super.onBackPressed()
    }

    /**
     * Runs a new instance after each code-list or location reply; it reads brandCodes and writes
     * cities.
     */
    private inner class CityLoadTask : AsyncTask<Void, Void, Boolean>() {
        private val recentCities: List<City2>
        private val allCities: List<City2>
        private val popularCities: List<City2>

        /**
         * The DAO lists are read on the calling thread when the task is created. The DAO's recent
         * list reaches the adapter second and the hot list third, the same order used when the
         * search box is cleared.
         */
        init {
            this.recentCities = cityHelper.hotCities
            this.allCities = cityHelper.allCities
            this.popularCities = cityHelper.recentCities
        }

        /**
         * Picks the full table or only the cities matching brandCodes; the result is always true
         * and onPostExecute does not read it.
         */
        override fun doInBackground(vararg voids: Void): Boolean? {
            if (brandCodes == null || brandCodes!!.size == 0) {
                cities = cityHelper.allCities.toTypedArray()
            } else {
                cities = LocalDataStore.findCities(this@CityChoiceActivity, brandCodes!!)
            }
            return true
        }

        override fun onPostExecute(result: Boolean?) {
            super.onPostExecute(result)
            // The current-city row is shown only when the list is unrestricted.
            cityAdapter.showCurrentCity = brandCodes == null || brandCodes!!.size == 0
            cityAdapter.setCities(cities, popularCities.toTypedArray(), recentCities.toTypedArray(), locCity)
        }
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
        if (ensurePermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            startLocating()
        }
    }


    private fun startLocating() {
        // Destroys any client from an earlier resume, so only one client is active at a time.
        locationClient?.onDestroy()
        locationClient = AMapLocationClient(applicationContext)
        val locationOption = AMapLocationClientOption()
        //设置定位模式为高精度模式
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy)
        //设置是否返回地址信息
        locationOption.setNeedAddress(true)
        //设置是否只定位一次
        locationOption.setOnceLocation(true)
        //设置是否强制刷新WIFI
        locationOption.setWifiActiveScan(true)
        //设置是否允许模拟位置
        locationOption.setMockEnable(false)
        // Sets a 2000 ms interval on the option, alongside the single-fix setting above.
        locationOption.setInterval(2000L)
        // The listener stops the client after its first callback.
        locationClient?.setLocationListener(locationListener)
        locationClient?.setLocationOption(locationOption)
        locationClient?.startLocation()
    }

    private class NoOpInitListener : InitListener {
        override fun onInit(code: Int) {

        }
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    /**
     * Returns true only when the permission is already granted. Otherwise it shows an explanation
     * dialog, whose button starts the system request, and returns false. Both rationale branches
     * build the same dialog.
     */
    private fun ensurePermission(permission: String): Boolean {
        when (permission) {
            Manifest.permission.RECORD_AUDIO -> {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                        val dialog = PermissionDialog(this)
                        dialog.cancelOutside(true)
                        dialog.setTitles(R.string.label_permission_record_audio_title)
                        dialog.setContent(R.string.label_permission_record_audio_rationale)
                        dialog.setFirstButton(R.string.label_request_permission, View.OnClickListener {
                            ActivityCompat.requestPermissions(this@CityChoiceActivity,
                                    arrayOf(Manifest.permission.RECORD_AUDIO),
                                    BaseActivity.CODE_SECOND)
                        })
                        dialog.setSecondButton(R.string.label_request_permission_cancel, View.OnClickListener {
                            dialog.dismiss()
                        })
                        dialog.show()
                    } else {
                        val dialog = PermissionDialog(this)
                        dialog.cancelOutside(true)
                        dialog.setTitles(R.string.label_permission_record_audio_title)
                        dialog.setContent(R.string.label_permission_record_audio_rationale)
                        dialog.setFirstButton(R.string.label_request_permission, View.OnClickListener {
                            ActivityCompat.requestPermissions(this@CityChoiceActivity,
                                    arrayOf(Manifest.permission.RECORD_AUDIO),
                                    BaseActivity.CODE_SECOND)
                        })
                        dialog.setSecondButton(R.string.label_request_permission_cancel, View.OnClickListener {
                            dialog.dismiss()
                        })
                        dialog.show()
                    }
                } else {
                    return true
                }
            }
            // The location request uses CODE_FIRST, which onRequestPermissionsResult maps back to
            // startLocating.
            Manifest.permission.ACCESS_FINE_LOCATION -> {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                        val dialog = PermissionDialog(this)
                        dialog.cancelOutside(true)
                        dialog.setTitles(R.string.label_permission_location_title)
                        dialog.setContent(R.string.label_permission_location_rationale)
                        dialog.setFirstButton(R.string.label_request_permission, View.OnClickListener {
                            ActivityCompat.requestPermissions(this@CityChoiceActivity,
                                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                                    BaseActivity.CODE_FIRST)
                        })
                        dialog.setSecondButton(R.string.label_request_permission_cancel, View.OnClickListener {
                            dialog.dismiss()
                        })
                        dialog.show()
                    } else {
                        val dialog = PermissionDialog(this)
                        dialog.cancelOutside(true)
                        dialog.setTitles(R.string.label_permission_location_title)
                        dialog.setContent(R.string.label_permission_location_rationale)
                        dialog.setFirstButton(R.string.label_request_permission, View.OnClickListener {
                            ActivityCompat.requestPermissions(this@CityChoiceActivity,
                                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                                    BaseActivity.CODE_FIRST)
                        })
                        dialog.setSecondButton(R.string.label_request_permission_cancel, View.OnClickListener {
                            dialog.dismiss()
                        })
                        dialog.show()
                    }
                } else {
                    return true
                }
            }
        }
        // Reached on every path that showed a dialog, and for any permission other than the two
        // handled above.
        return false
    }

    /**
     * Resumes the action that was blocked by the missing permission once the first result is
     * granted; any other request code goes to the base class.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            BaseActivity.CODE_SECOND -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    recognizerDialog.show()
                }
            }
            BaseActivity.CODE_FIRST -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startLocating()
                }
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}
