/*
 * Shows a city's hotels as price-tag markers on an AMap 2D map, with a three-tab drop-down menu
 * (sort, brand, filter) whose choices rerun the search. Intent extras seed the city, the located
 * city, brands, filters, sort and an optional first hotel list; onResume calls updateDateText,
 * which copies the stay dates and calls searchHotels when no hotels are held and nothing is
 * loading. hotelCallback stores the answer in hotels and passes it to renderHotels, which redraws
 * the markers and moves the camera. Dragging the map shows a search tip; tapping it
 * reverse-geocodes the center under a countdown, and only an address inside the city moves the
 * center and searches again. The loading flag, hotels, the center point, mapLoaded and
 * ignoreCameraChange are shared by these paths, and renderHotels moves the camera only after
 * MapLoadedListener has set mapLoaded.
 */
package com.lorrelix.homeinn.activity

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.content.res.ResourcesCompat
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioGroup
import android.widget.TextView
import com.amap.api.maps2d.AMap
import com.amap.api.maps2d.CameraUpdateFactory
import com.amap.api.maps2d.MapView
import com.amap.api.maps2d.model.BitmapDescriptorFactory
import com.amap.api.maps2d.model.CameraPosition
import com.amap.api.maps2d.model.LatLng
import com.amap.api.maps2d.model.LatLngBounds
import com.amap.api.maps2d.model.Marker
import com.amap.api.maps2d.model.MarkerOptions
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeQuery
import com.amap.api.services.geocoder.RegeocodeResult
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.HotelAPIService
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.constant.WindowFlags
import com.lorrelix.homeinn.base.constant.WindowFlags.Flags
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.dialog.DateChoiceDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.BrandInfo
import com.lorrelix.homeinn.model.City2 as City
import com.lorrelix.homeinn.model.FilterItem as Filter
import com.lorrelix.homeinn.model.Hotel
import com.lorrelix.homeinn.model.HotelList
import com.lorrelix.homeinn.model.HotelSearchResult
import com.lorrelix.homeinn.util.AppPreferences
import com.lorrelix.homeinn.util.DateRange
import com.lorrelix.homeinn.util.HotelUtils
import com.lorrelix.homeinn.util.LocalDataStore
import com.lorrelix.homeinn.view.DropDownMenu
import kotlinx.android.synthetic.main.activity_hotel_map.*
import java.util.ArrayList
import java.util.Calendar
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HotelMapActivity : BaseActivity(), WindowFlags {

    companion object {
        private const val TAG3 = "HotelMapActivity"
        /**
         * Message code for the reverse-geocoding countdown; the handler reacts to this value only.
         */
        private const val TIMEOUT_MSG_ID = -1879048191
        private const val ANIM_DURATION = 1000L
        /**
         * Maps a sort key to its tab label; an unknown key gets the recommended-sort label.
         */
        private fun getSortLabelRes(type: String): Int {
            return when (type) {
                "rec" -> R.string.label_sort_rec
                "vas" -> R.string.label_sort_vas
                "dis" -> R.string.label_sort_dis
                "price_up" -> R.string.label_sort_price_asc
                "price_down" -> R.string.label_sort_price_dsc
                "score" -> R.string.label_sort_score
                else -> R.string.label_sort_rec
            }
        }
        /**
         * Ticks for the reverse-geocoding wait: the first tick is sent at once and each later one
         * after 1000 ms, so starting from 20 the timeout lands about 20 seconds after regeocodeAt.
         */
        private const val COUNTDOWN_START = 20
    }

    private lateinit var aMap: AMap
    private lateinit var toast: ToastDialog
    private lateinit var hotelApi: HotelAPIService
    private lateinit var rootView: View
    private lateinit var inflater: LayoutInflater
    /**
     * Tab titles, in the same order as the panels added to pageViews: sort, brand, filter.
     */
    private val menuTitles = listOf<String>("推荐排序", "酒店品牌", "筛选")
    private val pageViews = ArrayList<View>()
    private lateinit var dateChoiceDialog: DateChoiceDialog
    private lateinit var hotelMap: MapView
    /**
     * Copy of the stay dates made by updateDateText; the date dialog's dismiss listener compares
     * the new range with it.
     */
    private var dates: Array<Calendar>? = null
    /**
     * Set only by MapLoadedListener; until then renderHotels adds markers but leaves the camera
     * alone and waits for the load.
     */
    private var mapLoaded = false
    /**
     * True while a camera move started by the code is under way; the first onCameraChangeFinish
     * clears it and stores that target in pendingLatLng, so only later moves away from it show the
     * search tip.
     */
    private var ignoreCameraChange = true
    private var pendingLatLng: LatLng? = null
    /**
     * When true, updateLocationMarker draws nothing, renderHotels draws a marker at the center,
     * and onCreate keeps the distance sort visible.
     */
    private var locationChanged = false
    /**
     * Like locationChanged, makes renderHotels draw the center marker and include the center in
     * the camera bounds.
     */
    private var searchPending = false

    /**
     * True from searchHotels until hotelCallback answers; marker taps, the location button and the
     * search tip do nothing meanwhile.
     */
    private var loading = false
    /**
     * Runs the countdown on the thread that built the activity: each message lowers countdown and
     * posts the next one a second later, and at zero it stops, restores the idle UI, reports that
     * no hotel was found and rearms the count.
     */
    private val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                TIMEOUT_MSG_ID -> {
                    if (countdown > 0) {
                        countdown--
                        sendEmptyMessageDelayed(TIMEOUT_MSG_ID, 1000)
                    } else {
                        removeMessages(TIMEOUT_MSG_ID)
                        setSearchingUi(false)
                        toast.showMessageRes(R.string.warning_search_no_hotel)
                        countdown = COUNTDOWN_START
                    }
                }
            }
        }
    }
    /**
     * Receives the reverse-geocoding result started by regeocodeAt; an answer of any kind stops
     * the countdown first.
     */
    private val geocodeListener = object : GeocodeSearch.OnGeocodeSearchListener {
        override fun onRegeocodeSearched(regi: RegeocodeResult, erroCode: Int) {
            handler.removeMessages(TIMEOUT_MSG_ID)
            countdown = COUNTDOWN_START
            // Only result code 1000 with a formatted address counts; any other outcome ends the
            // search with a failure toast.
            if (erroCode == 1000 && regi.regeocodeAddress != null && regi.regeocodeAddress.formatAddress != null) {
                val selCity = regi.regeocodeAddress.formatAddress

                // The city name is cut at the first ASCII or full-width opening parenthesis, e.g.
                // "Abc(Def)" becomes "Abc", and the address must contain that part; only then does
                // the geocoded point become the new center for searchHotels.
                if (selCity!!.contains(city!!.name.split("\\(|（".toRegex())[0])) {
                    centerLat = searchLat
                    centerLng = searchLng
                    setSearchingUi(true)
                    searchHotels()
                } else {
                    setSearchingUi(false)
                    toast.showMessage(getString(R.string.warning_touch_out_city, city!!.name))
                }
            } else {
                setSearchingUi(false)
                toast.showMessageRes(R.string.warning_touch_search_failed)
            }
        }

        override fun onGeocodeSearched(result: GeocodeResult, code: Int) {
        }
    }
    /**
     * Turns a hotel-list answer into hotels and redraws; a failure, an unsuccessful response or a
     * non-zero result_code shows an empty map.
     */
    private val hotelCallback = object : Callback<ApiResponse<HotelSearchResult>> {
        // Clears the held hotels so the map is emptied and the no-hotel toast appears;
        // renderHotels also leaves the searching UI.
        override fun onFailure(call: Call<ApiResponse<HotelSearchResult>>?, error: Throwable?) {
            hotels = arrayOf<Hotel>()
            renderHotels(hotels)
            loading = false
            setSearchingUi(false)
        }

        override fun onResponse(call: Call<ApiResponse<HotelSearchResult>>?, response: Response<ApiResponse<HotelSearchResult>>?) {
            if (response != null && response.isSuccessful) {
                if (response.body() != null && response.body()?.result_code == 0) {
                    val result = response.body()?.data
                    // Prefers hotels and falls back to rec_hotels, e.g. an empty hotels array with
                    // two rec_hotels draws those two.
                    if (result != null && !result.hotels.isNullOrEmpty()) {
                        hotels = result.hotels!!
                    } else if (result != null && !result.rec_hotels.isNullOrEmpty()) {
                        hotels = result.rec_hotels!!
                    } else {
                        hotels = arrayOf()
                    }
                } else {
                    hotels = arrayOf()
                }
            } else {
                hotels = arrayOf()
            }
            // Cleared before renderHotels, so the markers it draws answer taps at once.
            loading = false
            renderHotels(hotels)
        }
    }

    private var countdown = COUNTDOWN_START
    /**
     * -1.0 until onCreate takes the located or the chosen city's point; a successful reverse
     * geocode later moves it.
     */
    private var centerLat = -1.0
    private var centerLng = -1.0
    /**
     * User location, set only when the located city matches the shown one; the location button
     * needs both values above zero.
     */
    private var locLat = -1.0
    private var locLng = -1.0
    /**
     * Reset to 0 before each new search; searchHotels always sends page "0".
     */
    private var page = 0
    /**
     * Point last sent to the geocoder, copied to the center only when its address lies in the
     * city.
     */
    private var searchLat = 0.0
    private var searchLng = 0.0

    private var city: City? = null
    private var locCity: City? = null
    /**
     * Brands applied to the search, keyed by brand code; the brand panel works on brandPicks and
     * copies it here when done.
     */
    private var selectedBrands = HashMap<String, BrandInfo>()
    /**
     * Filters keyed by parameter; filter taps change this map at once, while the search runs only
     * on confirm or reset.
     */
    private var selectedFilters = HashMap<String, Filter>()
    private var hotels = arrayOf<Hotel>()
    private var locationMarker: Marker? = null
    private var touchMarker: Marker? = null
    /**
     * Rebuilt on every render from the hotel markers and, when used, the center point.
     */
    private var boundsBuilder = LatLngBounds.Builder()
    /**
     * Points included in boundsBuilder; zero means the camera pans to the center instead of
     * fitting bounds.
     */
    private var markerCount = 0

    /**
     * Matched against Flags.FLAG_NONE, FLAG_MASK_HIGH and FLAG_MASK_LOW for marker taps and the
     * date text.
     */
    private var hotelType = 0
    private var sortType = "dis"
    /**
     * Sort the tab compares against: matching it shows the normal text color, any other sort the
     * highlight color.
     */
    private var defaultSort = "dis"
    /**
     * "all" or brand codes joined by commas; sent as the brand parameter.
     */
    private var brandType = "all"
    /**
     * Filter parameters joined by commas, or empty when none is chosen.
     */
    private var filterType = ""
    private var brandSelection = "all"

    private lateinit var filters: List<Filter>
    /**
     * Filter to its inflated row; lookups in updateFilterChecks depend on Filter's equals and
     * hashCode, since selected entries can come from the intent rather than from filters.
     */
    private var filterViews = HashMap<Filter, View>()
    private lateinit var sortGroup: RadioGroup

    /**
     * Category name to its brands, loaded once in onCreate.
     */
    private lateinit var categoryBrands: HashMap<String, List<BrandInfo>>
    private lateinit var categories: List<BrandInfo>
    private var brands: List<BrandInfo>? = null
    /**
     * Category whose brands the brand list shows.
     */
    private lateinit var selectedCategory: String
    private lateinit var categoryAdapter: CategoryAdapter
    private lateinit var brandAdapter: BrandAdapter
    /**
     * Category to one picked brand; an entry only marks that the category has picks, for its tag
     * in CategoryAdapter.
     */
    private lateinit var selectedBrandByCategory: HashMap<String, BrandInfo>
    /**
     * Working brand selection in the panel, keyed by code; it starts empty and reaches
     * selectedBrands only through the done button.
     */
    private val brandPicks = HashMap<String, BrandInfo>()
    /**
     * Category to whether its all-brands row is checked.
     */
    private lateinit var categoryChecked: HashMap<String, Boolean>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // hotel_item is optional, while city_item on the next line is cast to non-null City and
        // throws when absent.
        val params = intent.getSerializableExtra("hotel_item") as HotelList?
        this.city = intent.getSerializableExtra("city_item") as City
        // A null locCity hides the location button and marker and the distance sort.
        this.locCity = intent.getSerializableExtra("loc_city_item") as City?
        this.hotelType = intent.getIntExtra("hotel_type", Flags.FLAG_NONE)
        // Unchecked cast; an absent extra gives an empty map and so brandType "all".
        selectedBrands = intent.getSerializableExtra("sel_brand") as HashMap<String, BrandInfo>?
                ?: HashMap<String, BrandInfo>()
        // E.g. keys "a" and "b" give "a,b", in HashMap order.
        brandType = if (selectedBrands.isEmpty()) "all" else selectedBrands.keys.joinToString(",")

        selectedFilters = intent.getSerializableExtra("sel_filter") as HashMap<String, Filter>?
                ?: HashMap<String, Filter>()
        filterType = selectedFilters.keys.joinToString(",")
        // An absent or empty sort extra both become "dis".
        this.sortType = intent.getStringExtra("sort") ?: "dis"
        if (this.sortType.isNullOrEmpty()) {
            this.sortType = "dis"
        }
        // The default sort falls back to the chosen sort when absent or empty.
        this.defaultSort = intent.getStringExtra("default_sort") ?: this.sortType
        if (this.defaultSort.isNullOrEmpty()) {
            this.defaultSort = this.sortType
        }
        if (params != null && !params.hotel.isNullOrEmpty()) {
            hotels = params.hotel
        }

        setContentView(R.layout.activity_hotel_map)
        hotelApi = ServiceFactory.getHotelService()
        toast = ToastDialog(this)
        inflater = LayoutInflater.from(this)
        // The map lives in a separately inflated view that setTabs later hands to downMenu as its
        // content, so map views are looked up in rootView rather than in the activity.
        rootView = inflater.inflate(R.layout.item_hotel_map, null)
        hotelMap = rootView.findViewById(com.bthhotels.rulv.R.id.map_view) as MapView
        // MapView needs the activity's lifecycle calls; onCreate, onResume, onPause,
        // onSaveInstanceState and onDestroy below forward them.
        hotelMap.onCreate(savedInstanceState)
        aMap = hotelMap.map
        aMap.uiSettings.isZoomControlsEnabled = false
        aMap.uiSettings.isZoomGesturesEnabled = true
        // Only hotel markers carry a title and a numeric snippet, which renderHotels sets to the
        // hotel's index in hotels; the location and center markers have neither and are ignored.
        aMap.setOnMarkerClickListener(object : AMap.OnMarkerClickListener {
            override fun onMarkerClick(marker: Marker?): Boolean {
                if (!loading && marker!!.title != null && marker.snippet != null) {
                    var pos = -1
                    try {
                        pos = Integer.parseInt(marker.snippet)
                    } catch (e: NumberFormatException) {
                        // an unparsable snippet leaves pos at -1
                    }
                    // The index must fall inside the current hotels, e.g. snippet "3" with two
                    // hotels does nothing.
                    if (pos >= 0 && hotels.size > pos) {
                        // FLAG_NONE opens rooms with no sale_type, FLAG_MASK_HIGH adds sale_type 1
                        // and FLAG_MASK_LOW sale_type 2; any other type ignores the tap.
                        if (hotelType == Flags.FLAG_NONE) {
                            val intent = Intent(this@HotelMapActivity, HotelRoomActivity::class.java)
                            intent.putExtra("hotel_code", hotels[pos].hotel_code)
                            intent.putExtra("hotel_name", hotels[pos].name)
                            startActivity(intent)
                        } else if (hotelType == Flags.FLAG_MASK_HIGH) {
                            val intent = Intent(this@HotelMapActivity, HotelRoomActivity::class.java)
                            intent.putExtra("hotel_code", hotels[pos].hotel_code)
                            intent.putExtra("hotel_name", hotels[pos].name)
                            intent.putExtra("sale_type", 1)
                            startActivity(intent)
                        } else if (hotelType == Flags.FLAG_MASK_LOW) {
                            val intent = Intent(this@HotelMapActivity, HotelRoomActivity::class.java)
                            intent.putExtra("hotel_code", hotels[pos].hotel_code)
                            intent.putExtra("hotel_name", hotels[pos].name)
                            intent.putExtra("sale_type", 2)
                            startActivity(intent)
                        }
                    }
                }
                // Returns true in every case, so the map's own marker handling never runs.
                return true
            }
        })
        aMap.setOnCameraChangeListener(object : AMap.OnCameraChangeListener {
            override fun onCameraChange(cameraPosition: CameraPosition) {
                // The tip appears only once ignoreCameraChange is cleared and the target differs
                // from pendingLatLng, and is not set again while already visible.
                if (!ignoreCameraChange && hasCameraMoved(cameraPosition) && rootView.findViewById<View>(R.id.map_search_tip).visibility != View.VISIBLE) {
                    rootView.findViewById<View>(R.id.map_search_tip).visibility = View.VISIBLE
                }
            }

            // Only the first finish after a programmatic move is recorded.
            override fun onCameraChangeFinish(cameraPosition: CameraPosition) {
                if (ignoreCameraChange) {
                    ignoreCameraChange = false
                    pendingLatLng = cameraPosition.target
                }
            }
        })
        rootView.findViewById<View>(R.id.map_location_btn).setOnClickListener {
            MobclickAgent.onEvent(this@HotelMapActivity, "book_hotel_map_location")
            // Works only in the located city, while idle and with a positive location; it redraws
            // the location marker and pans to it.
            if (locCity != null && HotelUtils.isSameHotel(locCity, city) && !loading && locLat > 0 && locLng > 0) {
                updateLocationMarker()
                val update = CameraUpdateFactory.changeLatLng(LatLng(locLat, locLng))
                aMap.animateCamera(update, ANIM_DURATION, null)
            }
        }
        // Reverse-geocodes the current camera target; the searching UI stays on until the
        // geocoder, the countdown or the hotel answer turns it off.
        rootView.findViewById<View>(R.id.map_search_tip).setOnClickListener {
            if (!loading) {
                MobclickAgent.onEvent(this@HotelMapActivity, "book_hotel_map_search")
                setSearchingUi(true)
                val center = aMap.cameraPosition.target
                regeocodeAt(center)
            }
        }

        val sortChoiceDialog = inflater.inflate(R.layout.dialog_sort_choice, null, false)
        sortGroup = sortChoiceDialog.findViewById(R.id.sort_group) as RadioGroup
        // Each choice sets sortType, logs it, retitles the tab, closes the menu and searches again
        // from page 0.
        sortGroup.setOnCheckedChangeListener { group, checkedId ->
            when (checkedId) {
                R.id.search_tab_recommend -> this@HotelMapActivity.sortType = "rec"
                R.id.search_tab_vas -> this@HotelMapActivity.sortType = "vas"
                R.id.search_tab_distance -> this@HotelMapActivity.sortType = "dis"
                R.id.search_tab_price_asc -> this@HotelMapActivity.sortType = "price_up"
                R.id.search_tab_price_dsc -> this@HotelMapActivity.sortType = "price_down"
                R.id.search_tab_score -> this@HotelMapActivity.sortType = "score"
            }
            var map = HashMap<String, String>()
            map.put("sort_type", sortType)
            MobclickAgent.onEvent(this@HotelMapActivity, "book_hotel_list_sort_choice", map)
            downMenu.setTabText(getSortLabelRes(sortType))
            if (sortType == defaultSort) {
                downMenu.setTabTextColor(ResourcesCompat.getColor(resources, R.color.normal_text_color, theme))
            } else {
                downMenu.setTabTextColor(ResourcesCompat.getColor(resources, R.color.origin_text_color, theme))
            }
            downMenu.closeMenu()
            page = 0
            setSearchingUi(true)
            searchHotels()
        }
        // The listener is already attached, so RadioGroup.check here can run it, with its tab
        // update and search, while onCreate is still running; an unknown sortType checks nothing.
        when (sortType) {
            "price_up" -> sortGroup.check(R.id.search_tab_price_asc)
            "price_down" -> sortGroup.check(R.id.search_tab_price_dsc)
            "rec" -> sortGroup.check(R.id.search_tab_recommend)
            "vas" -> sortGroup.check(R.id.search_tab_vas)
            "dis" -> sortGroup.check(R.id.search_tab_distance)
            "score" -> sortGroup.check(R.id.search_tab_score)
        }


        // Each filter row keeps its Filter under tag_first; a tap flips its shown check.
        val filterDialog = inflater.inflate(R.layout.item_filters_layout, null)
        this.filterViews = HashMap<Filter, View>()
        filters = LocalDataStore.getFilters(this)
        val filterGroup = filterDialog.findViewById(R.id.filter_group) as ViewGroup
        val retryButton = filterDialog.findViewById(R.id.check_btn_retry) as TextView
        val yesButton = filterDialog.findViewById(R.id.check_btn_yes) as TextView
        filterGroup.removeAllViews()
        filterViews.clear()
        filterGroup.removeAllViews()

        // tag_second mirrors the row's checked state, while check_tag's selected flag is what a
        // tap reads and flips.
        if (filters.isNotEmpty()) {
            for (item in filters) {
                val b = inflater.inflate(R.layout.item_checker, null, false)
                val view = b.findViewById<View>(com.bthhotels.rulv.R.id.check_layout)
                view.setTag(R.id.tag_first, item)
                view.setTag(R.id.tag_second, false)
                val text = view.findViewById(R.id.check_text) as TextView
                text.text = item.name
                view.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        val item = v!!.getTag(R.id.tag_first) as Filter
                        // Toggles from the shown state: checking adds the filter under its
                        // parameter, unchecking removes it.
                        var selected = b.findViewById<View>(R.id.check_tag).isSelected
                        selected = !selected
                        if (selected) {
                            this@HotelMapActivity.selectedFilters.put(item.parameter, item)
                        } else {
                            this@HotelMapActivity.selectedFilters.remove(item.parameter)
                        }
                        b.findViewById<View>(R.id.check_tag).isSelected = selected
                        v.setTag(R.id.tag_second, selected)
                    }
                })
                // The whole inflated row is stored, so updateFilterChecks can find check_tag in
                // it.
                filterViews.put(item, b)
                filterGroup.addView(b)
            }
        }

        // Joins selected parameters and names with commas in one loop and drops the trailing
        // comma, e.g. p1 and p2 named N1 and N2 give filterType "p1,p2" and tab text "N1,N2", in
        // matching order.
        yesButton.setOnClickListener({
            var filter = ""
            var f = ""
            if (selectedFilters.size > 0) {
                val filterSet = selectedFilters.keys
                val builder = StringBuilder()
                val names = StringBuilder()
                for (filterCode in filterSet) {
                    names.append(selectedFilters[filterCode]?.name + ",")
                    builder.append(filterCode + ",")
                }
                filter = builder.substring(0, builder.length - 1)
                f = names.toString()
            }
            filterType = filter
            // An empty selection restores the default label and the normal color.
            if (filterType.length > 0) {
                downMenu.setTabText(f.substring(0, f.length - 1))
                downMenu.setTabTextColor(ResourcesCompat.getColor(resources, R.color.origin_text_color, theme))
            } else {
                downMenu.setTabText(R.string.label_filter)
                downMenu.setTabTextColor(ResourcesCompat.getColor(resources, R.color.normal_text_color, theme))
            }
            downMenu.closeMenu()

            var map = HashMap<String, String>()
            map.put("filter_type", filterType)
            MobclickAgent.onEvent(this@HotelMapActivity, "book_hotel_list_filter_choice", map)
            setSearchingUi(true)
            page = 0
            searchHotels()
        })
        // Clears every filter and its check marks, then searches without filters.
        retryButton.setOnClickListener({
            selectedFilters.clear()
            filterType = ""
            updateFilterChecks(selectedFilters)
            downMenu.setTabText(R.string.label_filter)
            downMenu.setTabTextColor(ResourcesCompat.getColor(resources, R.color.normal_text_color, theme))
            downMenu.closeMenu()
            var map = HashMap<String, String>()
            map.put("filter_type", filterType)
            MobclickAgent.onEvent(this@HotelMapActivity, "book_hotel_list_filter_choice", map)
            setSearchingUi(true)
            page = 0
            searchHotels()
        })
        val brandSelDialog = inflater.inflate(R.layout.dialog_brand_sel, null, false)
        selectedBrandByCategory = HashMap<String, BrandInfo>()
        categoryChecked = HashMap<String, Boolean>()
        categoryBrands = HashMap<String, List<BrandInfo>>()
        // Categories and each category's brands come from LocalDataStore once; every category
        // starts with its all-brands row unchecked.
        categories = LocalDataStore.queryBrandCategories(this, 0)

        for (category in categories) {
            categoryBrands.put(category.category, LocalDataStore.queryBrands(this, category.category, 0))
            categoryChecked.put(category.category, false)
        }
        // The first category is shown at start, or "" when there are none; an absent list becomes
        // empty so BrandAdapter shows no rows.
        this.selectedCategory = if (categories.isNotEmpty()) categories[0].category else ""
        this.brands = this.categoryBrands.get(this.selectedCategory)
        if (this.brands == null) this.brands = arrayListOf<BrandInfo>()
        categoryAdapter = CategoryAdapter()
        brandAdapter = BrandAdapter()
        (brandSelDialog.findViewById(R.id.category_list) as ListView).adapter = categoryAdapter
        (brandSelDialog.findViewById(com.bthhotels.rulv.R.id.brand_list) as ListView).adapter = brandAdapter
        // Replaces selectedBrands with brandPicks; since brandPicks starts empty, brands from the
        // intent stay only if picked again here. brandType becomes the codes joined by commas, or
        // "all".
        brandSelDialog.findViewById<View>(com.bthhotels.rulv.R.id.btn_done).setOnClickListener {
            selectedBrands.clear()
            selectedBrands.putAll(brandPicks)
            if (selectedBrands.size > 0) {
                downMenu.setTabTextColor(ResourcesCompat.getColor(resources, R.color.origin_text_color, theme))
            } else {
                downMenu.setTabTextColor(ResourcesCompat.getColor(resources, R.color.normal_text_color, theme))
            }
            downMenu.closeMenu()
            if (brandPicks.size > 0) {
                val brandCodes = brandPicks.keys
                val buffer = StringBuilder()
                for (code in brandCodes) {
                    buffer.append(code + ",")
                }
                brandType = buffer.substring(0, buffer.length - 1)
            } else {
                brandType = "all"
            }
            var map = HashMap<String, String>()
            map.put("brand_type", brandType)
            MobclickAgent.onEvent(this@HotelMapActivity, "book_hotel_list_brand_choice", map)
            setSearchingUi(true)
            brandSelection = brandType
            page = 0
            searchHotels()
        }
        // Drops every pick and category mark and searches with all brands; the analytics event is
        // sent before brandType is reset, so it carries the previous codes.
        brandSelDialog.findViewById<View>(R.id.btn_clear).setOnClickListener {
            selectedBrandByCategory.clear()
            brandPicks.clear()
            categoryChecked.clear()
            selectedBrands.clear()
            selectedBrands.putAll(brandPicks)
            if (selectedBrands.size > 0) {
                downMenu.setTabTextColor(ResourcesCompat.getColor(resources, R.color.origin_text_color, theme))
            } else {
                downMenu.setTabTextColor(ResourcesCompat.getColor(resources, R.color.normal_text_color, theme))
            }
            downMenu.closeMenu()
            categoryAdapter.notifyDataSetChanged()
            brandAdapter.notifyDataSetChanged()
            var map = HashMap<String, String>()
            map.put("brand_type", brandType)
            MobclickAgent.onEvent(this@HotelMapActivity, "book_hotel_list_brand_choice", map)
            setSearchingUi(true)
            brandType = "all"
            brandSelection = brandType
            page = 0
            searchHotels()
        }
        // Panel order must match menuTitles.
        pageViews.add(sortChoiceDialog)
        pageViews.add(brandSelDialog)
        pageViews.add(filterDialog)
        downMenu.setTabs(this.menuTitles, this.pageViews, rootView)
        // The distance sort is offered only in the located city or after a location change.
        if (HotelUtils.isSameHotel(locCity, city) || locationChanged) {
            setDistanceTabVisible(true)
        } else {
            setDistanceTabVisible(false)
        }
        downMenu.setFirstTabText(getSortLabelRes(sortType))

        dateChoiceDialog = DateChoiceDialog(this)
        // If the range chosen in the dialog differs from the copy in dates, the held hotels are
        // dropped so updateDateText searches again.
        dateChoiceDialog.setOnDismissListener(DialogInterface.OnDismissListener {
            val range = DateRange.getRange()
            if (!HotelUtils.sameDates(range, dates)) {
                dates = null
                hotels = arrayOf<Hotel>()
                updateDateText()
            }
        })

        // In the located city the search and camera start at the user's location and the location
        // button shows; elsewhere they start at the city's point and the button is hidden.
        if (locCity != null && HotelUtils.isSameHotel(locCity, city)) {
            rootView.findViewById<View>(R.id.map_location_btn).setVisibility(View.VISIBLE)
            locLat = locCity!!.gaode_lat
            locLng = locCity!!.gaode_lng
            centerLat = locCity!!.gaode_lat
            centerLng = locCity!!.gaode_lng
            updateLocationMarker()
        } else {
            if (city != null) {
                centerLat = city!!.gaode_lat
                centerLng = city!!.gaode_lng
            }
            rootView.findViewById<View>(R.id.map_location_btn).setVisibility(View.GONE)
        }
        // On creation mapLoaded is false, so the first render waits for MapLoadedListener.
        if (!mapLoaded) {
            aMap.setOnMapLoadedListener(MapLoadedListener(this))
        } else {
            renderHotels(hotels)
        }
        val backBtn = findViewById<ImageView>(R.id.back_btn)
        // The back button may be absent from the layout, hence ?. on the listener.
        backBtn?.setOnClickListener { onBackPressed() }
    }

    private fun setDistanceTabVisible(visible: Boolean) {
        // The divider is shown and hidden together with the distance tab.
        sortGroup.findViewById<View>(R.id.search_tab_distance).visibility = if (visible) View.VISIBLE else View.GONE
        sortGroup.findViewById<View>(R.id.distance_split).visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Forwarded so MapView can save its own state.
        hotelMap.onSaveInstanceState(outState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Removes the previous location marker and re-adds it only in the located city, with positive
     * coordinates and no location change.
     */
    private fun updateLocationMarker() {
        if (locationMarker != null) {
            locationMarker!!.remove()
        }
        if (locCity != null && HotelUtils.isSameHotel(locCity, city) && !locationChanged) {
            if (locCity!!.gaode_lat > 0 && locCity!!.gaode_lng > 0) {
                val options = MarkerOptions()
                options.draggable(false)
                options.position(LatLng(locCity!!.gaode_lat, locCity!!.gaode_lng))
                options.icon(BitmapDescriptorFactory.fromResource(R.drawable.my_location_icon))
                // Anchor (0.5, 1) puts the bottom center of the icon on the point.
                options.anchor(0.5f, 1f)
                locationMarker = aMap.addMarker(options)
            }
        }
    }

    private fun renderHotels(ads: Array<Hotel>?) {
        // An empty or null list still clears the map and recenters, after the no-hotel toast.
        if (ads.isNullOrEmpty()) {
            toast.showMessageRes(R.string.label_no_hotel)
        }
        setSearchingUi(false)
        val points = ads ?: arrayOf<Hotel>()
        // clear removes every marker, including the location and center markers, which is why both
        // are added again below.
        aMap.clear()
        boundsBuilder = LatLngBounds.Builder()

        // The location marker is re-added but not counted, since its position is not included in
        // boundsBuilder; with no other marker the camera recenters instead.
        updateLocationMarker()
        markerCount = 0
        if (!points.isNullOrEmpty()) {
            for (pos in 0..points.size - 1) {
                val ad = points[pos]
                // Only points with both values positive and latitude below longitude become
                // markers, e.g. lat 31, lng 121 is drawn while the same pair swapped is skipped;
                // skipped hotels keep their index, so snippets still match hotels.
                if (ad.lat > 0 && ad.lng > 0 && ad.lat < ad.lng) {
                    val options = MarkerOptions()
                    options.draggable(false)
                    // The snippet is the index read back by the marker click listener.
                    options.snippet(pos.toString())
                    options.title(ad.name);
                    options.position(LatLng(ad.lat, ad.lng))
                    options.anchor(0.5f, 1.0f)
                    val color = LocalDataStore.getBrandColor(this, ad.brand)
                    // The icon is a price-tag bitmap in the brand's color, built from price and
                    // the enable flag.
                    options.icon(BitmapDescriptorFactory.fromBitmap(HotelUtils.createPriceTag(this, color, ad.price, ad.enable)))
                    aMap.addMarker(options)
                    boundsBuilder.include(LatLng(ad.lat, ad.lng))
                    markerCount++
                }
            }
        }
        if (locationChanged || searchPending) {
            val curLat = centerLat
            val curLng = centerLng
            // The previous center marker is taken off before a new one is drawn.
            if (touchMarker != null) {
                touchMarker!!.remove()
            }
            var addMarker = true
            // No center marker when it would sit exactly on the location marker.
            if (locationMarker != null && curLat == locCity!!.gaode_lat && curLng == locCity!!.gaode_lng) {
                addMarker = false
            }
            if (addMarker) {
                val options = MarkerOptions()
                options.draggable(false)
                options.position(LatLng(curLat, curLng))
                options.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_location_icon))
                options.anchor(0.5f, 1f)
                options.position(LatLng(curLat, curLng))
                touchMarker = aMap.addMarker(options)
            }
            // The center joins the bounds even when its marker is skipped.
            boundsBuilder.include(LatLng(centerLat, centerLng))
            markerCount++
        }
        // Set before the camera moves so the move it triggers is not taken for a user drag.
        ignoreCameraChange = true
        // Before the map has loaded, the camera move is left to MapLoadedListener, which renders
        // again; after that the listener is removed and the camera fits all counted points with no
        // padding, or just pans to the center when there are none.
        if (!mapLoaded) {
            aMap.setOnMapLoadedListener(MapLoadedListener(this))
        } else {
            aMap.setOnMapLoadedListener(null)
            if (markerCount > 0) {
                aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 0), ANIM_DURATION, null)
            } else {
                aMap.animateCamera(CameraUpdateFactory.changeLatLng(LatLng(centerLat, centerLng)), ANIM_DURATION, null)
            }
            markerCount = 0
        }
    }

    private fun setSearchingUi(searching: Boolean) {
        // Searching locks gestures and the location button and turns the tip into a progress row;
        // idle hides the tip and restores its text.
        if (searching) {
            aMap.uiSettings.setAllGesturesEnabled(false)
            rootView.findViewById<View>(R.id.map_location_btn).isEnabled = false
            (rootView.findViewById(R.id.map_search_text) as TextView).text = getString(R.string.label_map_search_loading)
            rootView.findViewById<View>(R.id.map_search_tag).visibility = View.GONE
            rootView.findViewById<View>(R.id.map_search_progress).visibility = View.VISIBLE
            rootView.findViewById<View>(R.id.map_search_tip).visibility = View.VISIBLE
        } else {
            aMap.uiSettings.setAllGesturesEnabled(true)
            rootView.findViewById<View>(R.id.map_location_btn).isEnabled = true
            rootView.findViewById<View>(R.id.map_search_tip).visibility = View.GONE
            (rootView.findViewById(R.id.map_search_text) as TextView).text = getString(R.string.label_map_searth_tip)
            rootView.findViewById<View>(R.id.map_search_tag).visibility = View.VISIBLE
            rootView.findViewById<View>(R.id.map_search_progress).visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
        hotelMap.onResume()
        updateDateText()
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
        hotelMap.onPause()
    }

    override fun onDestroy() {
        // Pending countdown messages are dropped first so no tick reaches the activity after it is
        // destroyed.
        handler.removeMessages(TIMEOUT_MSG_ID)
        hotelMap.onDestroy()
        toast.dismiss()
        super.onDestroy()
    }

    /**
     * Copies each Calendar so later changes inside DateRange do not alter dates. Entries 1 and 2
     * are read as start and end, as in searchHotels, so the range needs at least three
     * entries.
     */
    private fun updateDateText() {
        // When DateRange.refresh() returns true, page and hotels are reset, so the check at the
        // end searches again.
        if (DateRange.refresh()) {
            page = 0
            hotels = arrayOf<Hotel>()
        }
        val range = DateRange.getRange()
        val list = arrayListOf<Calendar>()
        for (i in 0 until range.size) {
            val tmp = Calendar.getInstance()
            tmp.time = range[i].time
            list.add(tmp)
        }
        dates = list.toTypedArray()
        // FLAG_NONE shows start and end dates and opens the date dialog on tap; other types show
        // only the start date from buildRange, hide the tag and set no click listener.
        if (hotelType == WindowFlags.Flags.FLAG_NONE) {
            val range = dates!!
            val dateText = findViewById<TextView>(R.id.date_text)
            if (dateText != null) {
                dateText.text = getString(R.string.hotel_map_date_nor_format, HotelUtils.formatDate(range[1], "MM月dd日"), HotelUtils.formatDate(range[2], "MM月dd日"))
            }
            val dateTag = findViewById<ImageView>(R.id.date_tag)
            dateTag?.visibility = View.VISIBLE
            val dateLayout = findViewById<LinearLayout>(R.id.date_layout)
            dateLayout?.setOnClickListener(ShowDialogClickListener(this))
        } else {
            val range = DateRange.buildRange()
            val dateText = findViewById<TextView>(R.id.date_text)
            if (dateText != null) {
                val dateStr = HotelUtils.formatDate(range[1], "MM月dd日")
                val sourceStr = getString(R.string.hotel_map_date_spc_format, dateStr)
                val str = SpannableString(sourceStr)
                // Colors everything after the date, e.g. a 6-character date string leaves
                // characters 0 to 5 plain; the format string has to start with the date for the
                // span to line up.
                str.setSpan(ForegroundColorSpan(ResourcesCompat.getColor(resources, R.color.special_text_color, theme)), dateStr.length, sourceStr.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                dateText.text = str
            }
            val dateTag = findViewById<ImageView>(R.id.date_tag)
            dateTag?.visibility = View.GONE
        }
        // While a search runs the searching UI is restored; otherwise an empty hotels list starts
        // a search.
        if (loading) {
            setSearchingUi(true)
        } else if (hotels.isNullOrEmpty()) {
            searchHotels()
        }
    }

    fun searchHotels() {
        // Sets loading before the request; hotelCallback clears it on both outcomes.
        loading = true
        val range = DateRange.getRange()
        val token = AppPreferences.getAuthToken()
        val params = HashMap<String, String>()
        // No city sends an empty code; brand is "all" unless the brand panel chose codes.
        params.put("city_code", if (this.city != null) this.city!!.code else "")
        params.put("auth_token", token)
        params.put("lat", centerLat.toString())
        params.put("lng", centerLng.toString())
        params.put("brand", if (this.brandType.isNullOrEmpty()) "" else this.brandType)
        params.put("page", "0")
        params.put("sort", sortType)
        params.put("filter", filterType)
        // Start and end dates are entries 1 and 2 of DateRange, formatted yyyy-MM-dd.
        params.put("start_date", HotelUtils.formatDate(range[1], "yyyy-MM-dd"))
        params.put("end_date", HotelUtils.formatDate(range[2], "yyyy-MM-dd"))
        hotelApi.getHotelList(params).enqueue(hotelCallback)
    }

    /**
     * True when nothing is recorded yet or the target differs in either coordinate by exact
     * comparison.
     */
    private fun hasCameraMoved(position: CameraPosition): Boolean {
        val lastPos = pendingLatLng
        if (lastPos != null) {
            if (position.target.latitude == lastPos.latitude && position.target.longitude == lastPos.longitude) {
                return false
            }
        }

        return true
    }

    private fun updateFilterChecks(selected: HashMap<String, Filter>) {
        // Unchecks every row, then checks the rows of the selected filters that have one.
        for (view in filterViews.values) {
            (view.findViewById(R.id.check_tag) as ImageView).isSelected = false
        }
        val items = ArrayList<Filter>()
        for (item in selected.values) {
            if (filterViews[item] != null) {
                items.add(item)
            }
        }
        for (item in items) {
            filterViews[item]!!.findViewById<View>(R.id.check_tag).isSelected = true
        }
    }

    /**
     * Lists categories: the side tag shows when the category has picks, and the current category
     * is highlighted and marked.
     */
    inner class CategoryAdapter : BaseAdapter() {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Reused rows are rebound fully, text, tags, colors and listener, on each call.
            val v = convertView ?: inflater.inflate(R.layout.item_sel_brand_category, null, false)!!
            val info = categories[position]
            (v.findViewById(R.id.category_name) as TextView).setText(info.category)
            if (selectedBrandByCategory.get(info.category) != null) {
                v.findViewById<View>(R.id.category_sel_tag).visibility = View.VISIBLE
            } else {
                v.findViewById<View>(R.id.category_sel_tag).visibility = View.GONE
            }
            if (info.category == selectedCategory) {
                v.findViewById<View>(R.id.sel_tag).visibility = View.VISIBLE
                v.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.white_bg_color, theme));
            } else {
                v.findViewById<View>(R.id.sel_tag).visibility = View.GONE
                v.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.gray_bg_color, theme));
            }
            v.tag = info
            // A tap switches the brand list to that category and refreshes both lists.
            v.setOnClickListener {
                val category = it.tag as BrandInfo?
                if (category != null) {
                    selectedCategory = category.category
                    brands = categoryBrands.get(selectedCategory)
                    brandAdapter.notifyDataSetChanged()
                    notifyDataSetChanged()
                }
            }
            return v
        }

        override fun getItem(position: Int): Any {
            return categories[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return categories.size
        }
    }

    /**
     * Row 0 is the "all brands" row for the current category, so row p shows brands[p - 1] and the
     * count is one more than the list, or zero when the list is empty.
     */
    inner class BrandAdapter : BaseAdapter() {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val v = convertView ?: inflater.inflate(R.layout.item_brand_checker, null, false)!!
            if (position == 0) {
                (v.findViewById(R.id.brand_name_text) as TextView).text = "全部品牌"
                // Row 0 carries brands[0] only for its category.
                val info = brands!![0]
                val category = info.category
                val sel = categoryChecked.get(category)
                v.findViewById<View>(R.id.checker).isSelected = sel != null && sel

                v.tag = info
                v.setOnClickListener {
                    val brand = it.tag as BrandInfo?
                    if (brand != null) {
                        val category = brand.category
                        var sel = categoryChecked.get(category)
                        // Flips the all-brands state; an absent entry counts as unchecked, so the
                        // first tap checks it.
                        sel = sel == null || !sel
                        categoryChecked.put(category, sel)
                        if (sel) {
                            // Checking picks every brand of the category; unchecking drops them
                            // all.
                            selectedBrandByCategory.put(category, brands!![0])
                            selectCategoryBrands(brand.category)
                        } else {
                            selectedBrandByCategory.remove(category)
                            unselectCategoryBrands(brand.category)
                        }
                        categoryAdapter.notifyDataSetChanged()
                        notifyDataSetChanged()
                    }
                }
            } else {
                val info = brands!![position - 1]
                (v.findViewById(R.id.brand_name_text) as TextView).text = info.name
                val sel = brandPicks.get(info.code)
                v.findViewById<View>(R.id.checker).isSelected = sel != null

                v.tag = info
                v.setOnClickListener {
                    val brand = it.tag as BrandInfo?
                    if (brand != null) {
                        val sel = brandPicks.get(brand.code)
                        // Unpicking a brand always unchecks the all-brands row; picking checks it
                        // only when every brand of the category is now picked, e.g. the third of
                        // three.
                        if (sel != null) {
                            brandPicks.remove(sel.code)
                            categoryChecked.set(brand.category, false)
                        } else {
                            brandPicks.set(brand.code, brand)
                            categoryChecked.set(brand.category, isCategoryFullySelected(brand.category))
                        }
                        // The category tag follows whether any brand of the category remains
                        // picked.
                        if (hasSelectedBrand(brand.category)) {
                            selectedBrandByCategory.put(brand.category, brand)
                        } else {
                            selectedBrandByCategory.remove(brand.category)
                        }
                        categoryAdapter.notifyDataSetChanged()
                        notifyDataSetChanged()
                    }
                }
            }

            return v
        }

        override fun getItem(position: Int): Any? {
            return null
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return if (brands!!.isEmpty()) 0 else brands!!.size + 1
        }
    }

    /**
     * Adds every brand of the category to brandPicks; a brand already picked is overwritten under
     * the same code.
     */
    private fun selectCategoryBrands(category: String) {
        val brands = categoryBrands.get(category)
        if (brands != null && brands.isNotEmpty()) {
            for (brand in brands) {
                this.brandPicks.put(brand.code, brand)
            }
        }
    }

    private fun unselectCategoryBrands(category: String) {
        val brands = categoryBrands.get(category)
        if (brands != null && brands.isNotEmpty()) {
            for (brand in brands) {
                this.brandPicks.remove(brand.code)
            }
        }
    }

    /**
     * Counts the category's brands found in brandPicks; true only when all are there, and false
     * for an unknown or empty category.
     */
    private fun isCategoryFullySelected(category: String): Boolean {
        val brands = categoryBrands.get(category)
        if (brands != null && brands.isNotEmpty()) {
            var selected = 0
            for (brand in brands) {
                if (this.brandPicks.get(brand.code) != null) {
                    selected++
                }
            }
            if (selected == brands.size) {
                return true
            }
        }
        return false
    }

    /**
     * True when at least one brand of the category is in brandPicks; false for an unknown or empty
     * category.
     */
    private fun hasSelectedBrand(category: String): Boolean {
        val brands = categoryBrands.get(category)
        if (brands != null && brands.isNotEmpty()) {
            var selected = 0
            for (brand in brands) {
                if (this.brandPicks.get(brand.code) != null) {
                    selected++
                }
            }
            if (selected > 0) {
                return true
            }
        }
        return false
    }

    private inner class ShowDialogClickListener(private val activity: HotelMapActivity) : View.OnClickListener {
        override fun onClick(view: View?) {
            // Opens the date dialog; its dismiss listener in onCreate decides whether to search
            // again.
            activity.dateChoiceDialog.show()
        }
    }

    private inner class MapLoadedListener(private val activity: HotelMapActivity) : AMap.OnMapLoadedListener {
        /**
         * Marks the map loaded and renders again, which now moves the camera and removes this
         * listener.
         */
        override fun onMapLoaded() {
            activity.mapLoaded = true
            activity.renderHotels(activity.hotels)
        }
    }

    private fun regeocodeAt(lat: LatLng) {
        // Restarts the countdown: pending ticks are dropped, the count is reset and the first tick
        // runs at once.
        handler.removeMessages(TIMEOUT_MSG_ID)
        countdown = COUNTDOWN_START
        handler.sendEmptyMessage(TIMEOUT_MSG_ID)
        // A new GeocodeSearch is built per call, each reporting to geocodeListener.
        val geocodeSearch = GeocodeSearch(this)
        geocodeSearch.setOnGeocodeSearchListener(geocodeListener)
        // The point is kept so a successful answer can make it the center.
        searchLat = lat.latitude
        searchLng = lat.longitude
        // Asks for the address around the point with radius 200 in AMAP coordinates; the answer
        // arrives on geocodeListener.
        val query = RegeocodeQuery(LatLonPoint(lat.latitude, lat.longitude), 200f, GeocodeSearch.AMAP)
        geocodeSearch.getFromLocationAsyn(query)
    }
}
