/*
 * Lists hotels for one city and lets the user re-sort, filter by brand, filter by facility and
 * toggle service tags, with paged loading. onCreate gathers the starting city, coordinates,
 * keyword, search type and brands from the host MainActivity, the launch intent or a deep-link
 * URI. onViewReady fixes the coordinates, and initViews builds the three drop-down panels (sort,
 * brand, filter) and the service-tag row. Every panel action resets page, isRec and needsScrollTop
 * and then calls requestHotelList, which enqueues a query answered by hotelListCallback. The
 * callback replaces or appends currentHotel and always finishes in showHotels, which copies, sorts
 * and renders the list. isListReady is false from the start of a request until showHotels runs,
 * and several handlers do nothing while it is false.
 */
package com.lorrelix.homeinn.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.annotation.StringRes
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.LinearLayoutManager
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioGroup
import android.widget.TextView
import com.an.xrecyclerview.view.XRecyclerView
import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.CityChoiceActivity
import com.lorrelix.homeinn.activity.HotelMapActivity
import com.lorrelix.homeinn.activity.HotelRoomActivity
import com.lorrelix.homeinn.activity.MainActivity
import com.lorrelix.homeinn.activity.SearchFilterActivity
import com.lorrelix.homeinn.adapter.HotelAdapter
import com.lorrelix.homeinn.api.HotelAPIService
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.base.BaseFragment
import com.lorrelix.homeinn.base.constant.WindowFlags
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.dialog.DateChoiceDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.BrandInfo
import com.lorrelix.homeinn.model.City2
import com.lorrelix.homeinn.model.FilterItem as Filter
import com.lorrelix.homeinn.model.Hotel
import com.lorrelix.homeinn.model.toHistory
import com.lorrelix.homeinn.model.HotelList
import com.lorrelix.homeinn.model.HotelSearchResult
import com.lorrelix.homeinn.util.DateRange
import com.lorrelix.homeinn.util.LocalDataStore
import com.lorrelix.homeinn.util.AppPreferences as PreferenceManager
import com.lorrelix.homeinn.util.HotelUtils as Utils
import kotlinx.android.synthetic.main.fragment_hotel_list.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Arrays
import java.util.Calendar
import java.util.HashMap
import java.util.Locale

class HotelListFragment : BaseFragment() {

    /**
     * Compared with sortKey in the sort listener: a match paints the first tab in the normal
     * colour, any other key in the highlight colour. Taken from the "fav_sort" extra, or "dis"
     * when that extra is absent.
     */
    private var defaultSort = "rec"//默认的排序,用来判断是否选择了推荐标签，"dis"附近的酒店的默认值
    /**
     * Sent as the "sort" query value and passed to showHotels, which sorts locally only for "dis"
     * (when the adapter has positive coordinates) and for keys containing "price".
     */
    private var sortKey = "rec"//排序的类型
    /**
     * Comma-joined brand codes sent as "brand"; "all" when no brand is chosen.
     */
    private var brandFilter = "all" // 酒店品牌过滤属性
    /**
     * Comma-joined filter parameters built by the filter panel's Done button; empty when nothing
     * is ticked.
     */
    private var filterType = "" // 筛选属性,由filter组成
    private var lastBrandType = "all" // 最近一次提交的品牌过滤属性
    /**
     * Start from the "lat"/"lng" extras (0.0 when absent). onViewReady replaces them with city
     * coordinates unless this is a POI search, and a positive "search_lat" from a result screen
     * replaces them again.
     */
    private var latitude: Double = 0.0
    private var longitude: Double = 0.0
    private var keyword: String? = null
    private var addressText: String? = null
    /**
     * False from the moment requestHotelList starts until showHotels runs. While false, the area
     * and map buttons ignore taps, and updateDateDisplay and onSearchChanged only show the loading
     * state instead of sending a second request.
     */
    private var isListReady = true
    private var isPoiSearch = false
    private var isNearby = false//用来判断是不是在附近的城市界面

    /**
     * Zero-based page sent with each request. Load-more increments it first; a failed later page
     * decrements it so the next load-more asks for the same page again. Page 0 means the response
     * replaces the list instead of extending it.
     */
    private var page = 0
    /**
     * Copied from the response's is_rec and sent back as "is_rec" on the next page. Also given to
     * the adapter as tipMode. Every restart of the list sets it back to 0.
     */
    private var isRec = 0

    /**
     * Chooses the query shape in requestHotelList: FLAG_FIRST sends no place text, FLAG_SECOND
     * adds "region", and FLAG_THIRD or FLAG_FOURTH add "landmark". Any other value sends no
     * request.
     */
    private var redirectType = 0//请求类型
    /**
     * Only FLAG_NONE gets the date picker, the service tags and any request at all. FLAG_MASK_HIGH
     * and FLAG_MASK_LOW make a hotel tap pass sale_type 1 or 2.
     */
    private var hotelType = 0 // 酒店类型
    // 默认显示的城市
    private var cityItem: City2? = null
    /**
     * Taken from the host activity's selectedCity. Utils.isSameHotel(locCityItem, cityItem)
     * decides the nearby mode, the distance sort and which coordinates are used.
     */
    private var locCityItem: City2? = null

    private lateinit var toast: ToastDialog
    private lateinit var dateChoiceDialog: DateChoiceDialog
    private lateinit var inflater: LayoutInflater
    private lateinit var hotelApi: HotelAPIService

    /**
     * Private copy of the date range last shown. updateDateDisplay compares the current DateRange
     * with it to decide whether the loaded list must be dropped. The date dialog's dismiss
     * listener clears it.
     */
    private var dates: Array<Calendar>? = null
    /**
     * Set by any action that restarts the list. showHotels scrolls to the top once and then clears
     * it, so load-more pages keep the user's scroll position.
     */
    private var needsScrollTop = false

    /**
     * Shared by every list request, so the same page and currentHotel fields decide how each
     * outcome lands.
     */
    private val hotelListCallback = object : Callback<ApiResponse<HotelSearchResult>> {
        override fun onFailure(call: Call<ApiResponse<HotelSearchResult>>?, t: Throwable?) {
            // A failed first page leaves currentHotel null, which showHotels shows as the
            // no-response state. A failed later page keeps the loaded hotels, shows a toast and
            // steps page back so the next load-more retries it.
            if (page == 0) {
                currentHotel = null
            } else {
                toast.showMessageRes(R.string.label_api_no_response)
                page--
            }
            showHotels(currentHotel, sortKey, "")
        }

        override fun onResponse(call: Call<ApiResponse<HotelSearchResult>>?, response: Response<ApiResponse<HotelSearchResult>>?) {
            // Server message used as the empty-state text; it is filled only when a first page
            // comes back with an error code or without data.
            var result = ""

            if (response != null && response.isSuccessful) {
                if (response.body()?.result_code == 0) {
                    if (response.body()?.data != null) {
                        // Kept so the next page request echoes it back and showHotels hands it to
                        // the adapter.
                        isRec = response.body()?.data?.is_rec ?: 0
                        // Falls back to rec_hotels when hotels is missing or empty. When both are
                        // empty, null is used, so a first page shows the no-response state and
                        // appendHotels ignores a later page.
                        var hotels = response.body()?.data?.hotels
                        if (hotels == null || hotels.isEmpty()) {
                            hotels = response.body()?.data?.rec_hotels
                            if (hotels == null || hotels.isEmpty()) {
                                hotels = null
                            }
                        }
                        // Page 0 (or below) replaces the list; any later page is concatenated onto
                        // currentHotel.
                        if (page <= 0) {
                            currentHotel = hotels
                        } else {
                            appendHotels(hotels)
                        }
                    } else if (page > 0) {
                        page--
                        toast.showMessage(response.body()?.result!!)
                    } else {
                        result = response.body()?.result!!
                        currentHotel = arrayOf()
                    }
                } else if (page > 0) {
                    page--
                    toast.showMessage(response.body()?.result!!)
                } else {
                    result = response.body()?.result!!
                    currentHotel = arrayOf()
                }
            } else if (page <= 0) {
                currentHotel = null
            } else {
                toast.showMessageRes(R.string.label_api_no_response)
                page--
            }
            // Always called, even after an error, so the load-more footer stops and isListReady
            // becomes true again.
            showHotels(currentHotel, sortKey, result)
        }
    }

    /**
     * Null means not loaded yet or no response; an empty array means the server answered with no
     * hotels. Handlers set it to null to make the next updateDateDisplay or onSearchChanged
     * request a fresh first page.
     */
    private var currentHotel: Array<Hotel>? = null

    private lateinit var hotelList: XRecyclerView
    private lateinit var hotelItemAdapter: HotelAdapter
    private lateinit var hotelListView: View
    private lateinit var sortGroup: RadioGroup

    /**
     * Filter definitions read from LocalDataStore in initViews; each one becomes a row in the
     * filter panel.
     */
    private var filterList: List<Filter>? = null
    private var categoryList: List<BrandInfo>? = null
    private var brandList: List<BrandInfo>? = null
    /**
     * Category whose brands the brand panel's right-hand list is showing; it starts as the first
     * category, or "" when there are none.
     */
    private var selectedCategory: String? = null// 当前展示的品牌类型
    /**
     * Brands of each category, read once in initViews and used for the select-all and all-selected
     * checks.
     */
    private var brandsByCategory: HashMap<String, List<BrandInfo>>? = null
    /**
     * Brands that are applied to the query. The brand panel's Done button replaces its contents
     * with selectedBrandCodeMap; Clear empties it.
     */
    private var selectedBrands: HashMap<String, BrandInfo> = HashMap() // 已选的品牌
    /**
     * Categories that have at least one ticked brand; CategoryAdapter shows a marker for these.
     */
    private var selectedCategoryMap: HashMap<String, BrandInfo>? = null
    /**
     * Brand codes ticked in the panel but not yet applied; Done copies them into selectedBrands.
     */
    private var selectedBrandCodeMap: HashMap<String, BrandInfo> = HashMap()
    /**
     * Per category, whether its "全部品牌" row shows as checked.
     */
    private var categoryCheckedMap: HashMap<String, Boolean>? = null
    /**
     * Ticked filters keyed by parameter, so two filters with the same parameter share one entry.
     */
    private var selectedFilterMap = HashMap<String, Filter>()
    private lateinit var categoryAdapter: CategoryAdapter
    private lateinit var brandAdapter: BrandAdapter

    /**
     * Service tags switched on, keyed by parameter; requestHotelList joins their keys into
     * "services".
     */
    private val selectedServiceMap = HashMap<String, Filter>()

    /**
     * Row view for each Filter object; refreshFilterChecks finds rows by the Filter instance, not
     * by parameter.
     */
    private var filterViewMap = HashMap<Filter, View>()

    /**
     * Order must match the panels added to filterViews before downMenu.setTabs: sort, brand,
     * filter.
     */
    private val tabTitles = listOf("推荐排序", "酒店品牌", "筛选")

    private val filterViews: ArrayList<View> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Safe casts, so a host that is not a MainActivity gives null here; the later unchecked
        // casts at the search-intent check would throw instead.
        locCityItem = (activity as MainActivity?)?.selectedCity
        cityItem = (activity as MainActivity?)?.currentCity ?: LocalDataStore.findCity(activity,
                PreferenceManager.getHistoryCityCode(), false)
        inflater = LayoutInflater.from(activity)
        // defaultSort keeps the extra's value (or "dis"). sortKey is then recomputed: "dis" when
        // the located city matches the shown city, otherwise "rec".
        sortKey = activity.intent.getStringExtra("fav_sort") ?: "dis"
        defaultSort = sortKey
        sortKey = if (Utils.isSameHotel(locCityItem, cityItem)) "dis" else "rec"
        addressText = activity.intent.getStringExtra("address_text") ?: ""
        isPoiSearch = activity.intent.getBooleanExtra("is_poi_search", false)
        latitude = activity.intent.getDoubleExtra("lat", 0.0)
        longitude = activity.intent.getDoubleExtra("lng", 0.0)
        keyword = activity.intent.getStringExtra("key")
        redirectType = activity.intent.getIntExtra("redirect_type", WindowFlags.Flags
                .FLAG_FIRST)
        hotelType = activity.intent.getIntExtra("hotel_type", WindowFlags.Flags.FLAG_NONE)
        // A pending search in the host activity overrides the intent values and forces distance
        // sort. The flag is cleared so the search is applied only once.
        if ((activity as MainActivity).fromSearchIntent) {
            (activity as MainActivity).fromSearchIntent = false
            keyword = (activity as MainActivity).searchKey
            latitude = (activity as MainActivity).searchLat
            longitude = (activity as MainActivity).searchLng
            isPoiSearch = (activity as MainActivity).poiSearch
            redirectType = (activity as MainActivity).searchType
            sortKey = "dis"
        }
        // Local values shadow the fields; the field is written through this.cityItem.
        val cityItem = activity.intent.getSerializableExtra("city_item") as City2?
        val selBrands = activity.intent.getSerializableExtra("sel_brand") as HashMap<String, BrandInfo>?
        val uri = activity.intent.data
        // Deep-link launch: city, brands and dates come from query parameters instead of the
        // intent extras.
        if (uri != null) {
            val code = uri.getQueryParameter("city_code")
            // An empty code or unknown city falls back to the stored history city code.
            this.cityItem = LocalDataStore.findCity(activity, code, true)
            if (code.isEmpty() || this.cityItem == null) {
                this.cityItem = LocalDataStore.findCity(activity, PreferenceManager.getHistoryCityCode(), true)
            }
            // 处理品牌信息
            val brandCodes = uri.getQueryParameter("brand")
            // Codes are comma-separated. Codes with no local brand are skipped, and a repeated
            // code overwrites the same map key.
            if (!brandCodes.isNullOrEmpty()) {
                val codes = brandCodes.split(",")
                if (codes.isNotEmpty()) {
                    codes.forEach {
                        val brandInfo = LocalDataStore.findBrandByCode(activity, it)
                        if (brandInfo != null) {
                            selectedBrands[it] = brandInfo
                        }
                    }
                }
            }
            // 处理日期信息
            val format = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
            val startDateStr = uri.getQueryParameter("start_date")
            val endDateStr = uri.getQueryParameter("end_date")
            if (!startDateStr.isNullOrEmpty() && !endDateStr.isNullOrEmpty()) {
                val startDate = format.parse(startDateStr)
                val endDate = format.parse(endDateStr)
                // Applied only when the start is strictly before the end and after element 0 of
                // DateRange.buildRange(); for example, start_date equal to end_date leaves the
                // range as it was.
                if (startDate.time < endDate.time && startDate.time > DateRange.buildRange()[0].time.time) {
                    val stc = Calendar.getInstance()
                    val dtc = Calendar.getInstance()
                    stc.time = startDate
                    dtc.time = endDate
                    DateRange.setRange(stc, dtc)
                }
            }
        } else {
            // Normal launch: the intent's city_item wins, then the history city. Brands come from
            // the "sel_brand" extra or start empty.
            this.cityItem = cityItem
                    ?: LocalDataStore.findCity(activity, PreferenceManager.getHistoryCityCode(), true)
            selectedBrands = selBrands ?: HashMap()
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?)
            : View? {
        return inflater?.inflate(R.layout.fragment_hotel_list, container, false)
    }

    override fun onViewReady() {
        super.onViewReady()
        // Joins the codes and drops the trailing comma, for example keys b1 and b2 give "b1,b2".
        // With no brands the query sends "all".
        brandFilter = if (selectedBrands.size > 0) {
            val sb = StringBuilder()
            selectedBrands.keys.forEach { brandKey ->
                sb.append(brandKey).append(",")
            }
            sb.substring(0, sb.length - 1)
        } else {
            "all"
        }
        isNearby = Utils.isSameHotel(locCityItem, cityItem)
        hotelApi = ServiceFactory.getHotelService()
        toast = ToastDialog(activity)
        // POI searches keep the coordinates they came with. Otherwise the located city's
        // coordinates are used when it is the shown city, else the shown city's own, and the
        // current values stay when the city is null.
        if (!isPoiSearch) {
            if (locCityItem != null && Utils.isSameHotel(locCityItem, cityItem)) {
                latitude = locCityItem!!.gaode_lat
                longitude = locCityItem!!.gaode_lng
            } else {
                latitude = cityItem?.gaode_lat ?: latitude
                longitude = cityItem?.gaode_lng ?: longitude
            }
        }
        dateChoiceDialog = DateChoiceDialog(activity)
        // Closing the date dialog always resets paging and drops the list, so updateDateDisplay
        // sends a new first-page request if no request is running.
        dateChoiceDialog.setOnDismissListener {
            page = 0
            isRec = 0
            needsScrollTop = true
            dates = null
            currentHotel = null
            updateDateDisplay()
        }

        initViews()
    }

    private fun initViews() {
        city_text.text = cityItem?.name ?: ""
        city_text.setOnClickListener {
            val intent = Intent(activity, CityChoiceActivity::class.java)
            startActivityForResult(intent, CITY_REQUEST_CODE)
        }

        // The list lives in its own inflated view, handed to downMenu.setTabs later as the content
        // under the tabs.
        hotelListView = inflater.inflate(R.layout.item_hotel_list, null)
        hotelList = hotelListView.findViewById(R.id.hotel_item_list) as XRecyclerView
        // Opens the area/keyword search; its result comes back in onActivityResult under
        // SEARCH_REQUEST_CODE.
        type_layout.setOnClickListener {
            if (!isListReady)
                return@setOnClickListener

            MobclickAgent.onEvent(activity, "book_hotel_list_area")
            val intent = Intent(activity, SearchFilterActivity::class.java)
            val bundle = Bundle()
            bundle.putSerializable("city_item", cityItem)
            intent.putExtras(bundle)
            intent.putExtra("key", keyword)
            intent.putExtra("hotel_type", hotelType)
            startActivityForResult(intent, SEARCH_REQUEST_CODE)
        }

        // Needs a finished, non-empty list. Arrays.copyOf copies only the array, so the map screen
        // gets the same Hotel objects in a separate array.
        hotelListView.findViewById<View>(R.id.btn_hotel_map).setOnClickListener {
            if (!isListReady || currentHotel == null || currentHotel!!.isEmpty())
                return@setOnClickListener

            MobclickAgent.onEvent(activity, "book_hotel_list_map")
            val intent = Intent(activity, HotelMapActivity::class.java)
            val bundle = Bundle()

            val hotelParam = HotelList()
            hotelParam.hotel = Arrays.copyOf(currentHotel!!, currentHotel!!.size)

            bundle.putSerializable("hotel_item", hotelParam)
            bundle.putSerializable("city_item", cityItem)
            bundle.putSerializable("loc_city_item", locCityItem)
            bundle.putSerializable("sel_brand", selectedBrands)
            bundle.putSerializable("sel_filter", selectedFilterMap)
            intent.putExtras(bundle)
            intent.putExtra("lat", latitude)
            intent.putExtra("lng", longitude)
            intent.putExtra("sort", sortKey)
            intent.putExtra("default_sort", defaultSort)
            intent.putExtra("hotel_type", hotelType)
            startActivity(intent)
        }

        val displayMetrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
        // Each tapped hotel is saved to local history before the room screen opens. A hotelType
        // other than the three handled flags saves the history entry but opens nothing.
        hotelItemAdapter = HotelAdapter(activity, displayMetrics) { hotel ->
            val brand = hotel.brand
            val map = HashMap<String, String>().apply {
                put("brand_code", brand)
                put("hotel_code", hotel.hotel_code)
                put("hotel_name", hotel.name)
            }
            MobclickAgent.onEvent(activity, "book_hotel_list_item")

            LocalDataStore.saveHotel(activity, toHistory(hotel))

            when (hotelType) {
                WindowFlags.Flags.FLAG_NONE -> {
                    val intent = Intent(activity, HotelRoomActivity::class.java)
                    intent.putExtra("hotel_code", hotel.hotel_code)
                    intent.putExtra("hotel_name", hotel.name)
                    startActivity(intent)
                }
                WindowFlags.Flags.FLAG_MASK_HIGH -> {
                    val intent = Intent(activity, HotelRoomActivity::class.java)
                    intent.putExtra("hotel_code", hotel.hotel_code)
                    intent.putExtra("hotel_name", hotel.name)
                    intent.putExtra("sale_type", 1)
                    startActivity(intent)
                }
                WindowFlags.Flags.FLAG_MASK_LOW -> {
                    val intent = Intent(activity, HotelRoomActivity::class.java)
                    intent.putExtra("hotel_code", hotel.hotel_code)
                    intent.putExtra("hotel_name", hotel.name)
                    intent.putExtra("sale_type", 2)
                    startActivity(intent)
                }
            }
        }

        val sortView = inflater.inflate(R.layout.dialog_sort_choice, null, false)
        sortGroup = sortView.findViewById(R.id.sort_group) as RadioGroup
        // Any change of checked button re-sorts from page 0. sortGroup.check calls in
        // checkSortOption also reach this listener when they change the checked button, so they
        // can start a request too.
        sortGroup.setOnCheckedChangeListener { radioGroup, checkedId ->
            when (checkedId) {
                R.id.search_tab_distance -> {
                    sortKey = "dis" // 距离排序
                }
                R.id.search_tab_recommend -> {
                    sortKey = "rec" // 推荐排序
                }
                R.id.search_tab_price_asc -> {
                    sortKey = "price_up" // 价格升序排序
                }
                R.id.search_tab_price_dsc -> {
                    sortKey = "price_down" // 价格降序排序
                }
                R.id.search_tab_score -> {
                    sortKey = "score" // 点评排序
                }
                R.id.search_tab_vas -> {
                    sortKey = "vas" // vas排序
                }
            }
            val map = HashMap<String, String>()
            map["sort_type"] = sortKey
            MobclickAgent.onEvent(context, "book_hotel_list_sort_choice", map)
            // Tab label comes from getSortLabelRes, which maps unknown keys to the
            // recommended-sort label.
            downMenu.setTabText(getSortLabelRes(sortKey))
            if (sortKey == defaultSort) {
                downMenu.setTabTextColor(ResourcesCompat.getColor(resources, R.color.normal_text_color, context.theme))
            } else {
                downMenu.setTabTextColor(ResourcesCompat.getColor(resources, R.color.origin_text_color, context.theme))
            }
            downMenu.closeMenu()
            page = 0
            isRec = 0
            needsScrollTop = true
            setLoadingState(true)
            requestHotelList()
        }
        // Syncs the radio buttons with sortKey after the listener is attached.
        checkSortOption()

        // Builds the filter panel: one checkable row per filter, plus Reset and Done buttons.
        val brandFilterView = inflater.inflate(R.layout.item_filters_layout, null)
        selectedFilterMap = HashMap()
        filterViewMap = HashMap()
        filterList = LocalDataStore.getFilters(context)
        val filterGroup = brandFilterView.findViewById(R.id.filter_group) as ViewGroup
        val checkBtnReset = brandFilterView.findViewById(R.id.check_btn_retry) as TextView
        val checkBtnDone = brandFilterView.findViewById(R.id.check_btn_yes) as TextView

        filterGroup.removeAllViews()
        filterViewMap.clear()

        filterGroup.removeAllViews()
        if (filterList!!.isNotEmpty()) {
            filterList!!.forEach {
                val itemView = inflater.inflate(R.layout.item_checker, null, false)
                val checkerLayout = itemView.findViewById<View>(com.bthhotels.rulv.R.id.check_layout)
                // tag_first holds the Filter. Each tap flips the shown check (which 重置 clears) and
                // adds or removes the filter by its parameter.
                checkerLayout.setTag(R.id.tag_first, it)
                checkerLayout.setTag(R.id.tag_second, false)
                val checkerNameText = checkerLayout.findViewById(R.id.check_text) as TextView
                checkerNameText.text = it.name
                // The row's check mark is the source of truth: its selected state is read, flipped
                // and written back, and the map follows it.
                checkerLayout.setOnClickListener { view ->
                    val item = view.getTag(R.id.tag_first) as Filter
                    val preStatus = itemView.findViewById<View>(R.id.check_tag).isSelected
                    val currStatus = !preStatus
                    if (currStatus) selectedFilterMap.put(item.parameter, item) else selectedFilterMap.remove(item.parameter)
                    itemView.findViewById<View>(R.id.check_tag).isSelected = currStatus
                    view.setTag(R.id.tag_second, currStatus)
                }
                filterViewMap.put(it, itemView)
                filterGroup.addView(itemView)
            }
        }
        // Turns the ticked filters into the query and the tab label. For example, parameters p1
        // and p2 named A and B give filterType "p1,p2" and tab text "A,B", in HashMap iteration
        // order.
        checkBtnDone.setOnClickListener(View.OnClickListener {
            var titles = ""
            val filterKeys: String
            if (selectedFilterMap.size > 0) {
                val sb = StringBuilder()
                selectedFilterMap.keys.forEach {
                    val item = selectedFilterMap[it]
                    titles = "$titles${item?.name},"
                    sb.append(it).append(",")
                }
                filterKeys = sb.substring(0, sb.length - 1)
            } else {
                titles = ""
                filterKeys = ""
            }
            this.filterType = filterKeys
            if (this.filterType.isNotEmpty()) {
                downMenu.setTabText(titles.substring(0, titles.length - 1))
                downMenu.setTabTextColor(ResourcesCompat.getColor(resources, R.color.origin_text_color, context.theme))
            } else {
                downMenu.setTabText(R.string.label_filter)
                downMenu.setTabTextColor(ResourcesCompat.getColor(resources, R.color.normal_text_color, context.theme))
            }
            downMenu.closeMenu()
            val map = HashMap<String, String>()
            map["filter_type"] = filterType
            MobclickAgent.onEvent(context, "book_hotel_list_filter_choice", map)
            setLoadingState(true)
            page = 0
            isRec = 0
            needsScrollTop = true
            requestHotelList()
        })
        // Clears the ticks, the query value and the tab label, then reloads from page 0.
        checkBtnReset.setOnClickListener(View.OnClickListener {
            selectedFilterMap.clear()
            filterType = ""
            refreshFilterChecks(selectedFilterMap)
            downMenu.setTabText(R.string.label_filter)
            downMenu.setTabTextColor(ResourcesCompat.getColor(resources, R.color.normal_text_color, context.theme))
            downMenu.closeMenu()
            val map = HashMap<String, String>()
            map["filter_type"] = filterType
            MobclickAgent.onEvent(context, "book_hotel_list_filter_choice", map)
            setLoadingState(true)
            page = 0
            isRec = 0
            needsScrollTop = true
            requestHotelList()
        })

        // Builds the brand panel from local categories and their brands; every category starts
        // with its "全部品牌" row unchecked.
        val view2 = inflater.inflate(R.layout.dialog_brand_sel, null, false)
        selectedCategoryMap = HashMap()
        categoryCheckedMap = HashMap()
        brandsByCategory = HashMap()
        categoryList = LocalDataStore.queryBrandCategories(context, 0)
        categoryList!!.forEach {
            brandsByCategory!![it.category] = LocalDataStore.queryBrands(context, it.category, 0)
            categoryCheckedMap!![it.category] = false
        }
        // The first category is shown first; with no categories, brandList becomes an empty list.
        selectedCategory = if (categoryList!!.isNotEmpty()) categoryList!![0].category else ""
        brandList = brandsByCategory!![selectedCategory!!] ?: ArrayList()
        categoryAdapter = CategoryAdapter()
        brandAdapter = BrandAdapter()
        (view2.findViewById(R.id.category_list) as ListView).adapter = categoryAdapter
        (view2.findViewById(com.bthhotels.rulv.R.id.brand_list) as ListView).adapter = brandAdapter
        // Applies the pending ticks: selectedBrands becomes a copy of selectedBrandCodeMap and the
        // tab colour shows whether any brand is chosen.
        view2.findViewById<View>(com.bthhotels.rulv.R.id.btn_done).setOnClickListener(View.OnClickListener {
            selectedBrands.clear()
            selectedBrands.putAll(selectedBrandCodeMap)

            if (selectedBrands.size > 0) {
                downMenu.setTabTextColor(ResourcesCompat.getColor(resources, R.color.origin_text_color, context.theme))
            } else {
                downMenu.setTabTextColor(ResourcesCompat.getColor(resources, R.color.normal_text_color, context.theme))
            }

            downMenu.closeMenu()
            // Same joining as in onViewReady: codes b1 and b2 give "b1,b2", and no codes give
            // "all".
            val brandStr = if (selectedBrandCodeMap.size > 0) {
                val sb = StringBuilder()
                selectedBrandCodeMap.keys.forEach { brandKey -> sb.append(brandKey).append(",") }
                sb.substring(0, sb.length - 1)
            } else {
                "all"
            }
            brandFilter = brandStr
            val map = HashMap<String, String>()
            map["brand_type"] = brandFilter
            MobclickAgent.onEvent(context, "book_hotel_list_brand_choice", map)
            setLoadingState(true)
            lastBrandType = brandFilter
            page = 0
            isRec = 0
            needsScrollTop = true
            requestHotelList()
        })
        // Clear empties every brand map. The analytics event still records the old brandFilter
        // because brandFilter is reset only afterwards.
        view2.findViewById<View>(R.id.btn_clear).setOnClickListener(View.OnClickListener {
            selectedCategoryMap!!.clear()
            selectedBrandCodeMap.clear()
            categoryCheckedMap!!.clear()
            selectedBrands.clear()
            selectedBrands.putAll(selectedBrandCodeMap)
            if (selectedBrands.size > 0) {
                downMenu.setTabTextColor(ResourcesCompat.getColor(resources, R.color.origin_text_color, context.theme))
            } else {
                downMenu.setTabTextColor(ResourcesCompat.getColor(resources, R.color.normal_text_color, context.theme))
            }
            downMenu.closeMenu()
            categoryAdapter.notifyDataSetChanged()
            brandAdapter.notifyDataSetChanged()
            val map = HashMap<String, String>()
            map["brand_type"] = brandFilter
            MobclickAgent.onEvent(context, "book_hotel_list_brand_choice", map)
            setLoadingState(true)
            brandFilter = "all"
            lastBrandType = brandFilter
            page = 0
            isRec = 0
            needsScrollTop = true
            requestHotelList()
        })


        // Panel order matches tabTitles.
        filterViews.add(sortView)
        filterViews.add(view2)
        filterViews.add(brandFilterView)
        downMenu.setTabs(tabTitles, filterViews
                , hotelListView)

        hotelList.setLayoutManager(LinearLayoutManager(activity))
        // Only load-more is enabled. Each load-more asks for the next page, and hotelListCallback
        // undoes the step if that page fails.
        hotelList.setPullRefreshEnable(false)
        hotelList.setPullLoadMoreEnable(true)
        hotelList.setSwipeEnable(false)
        hotelList.setAdapter(hotelItemAdapter)
        hotelList.setPullRefreshListener(object : XRecyclerView.PullRefreshListener {
            override fun onRefresh() {
            }

            override fun onLoadMore() {
                if (isRec != 0) {
                    MobclickAgent.onEvent(activity, "hotel_list_load_more")
                }
                page++
                requestHotelList()
            }
        })

        // Header text: for FLAG_FIRST a non-POI search shows the address only in nearby mode, and
        // a POI search shows its keyword; other search types always show the keyword. The delete
        // button is shown only when there is a keyword.
        if (redirectType == WindowFlags.Flags.FLAG_FIRST) {
            if (keyword.isNullOrEmpty()) {
                search_del_btn.visibility = View.GONE
            } else {
                search_del_btn.visibility = View.VISIBLE
            }

            if (!isPoiSearch) {
                if (isNearby) {
                    type_des_text.setText(addressText)
                } else {
                    type_des_text.setText("")
                }
            } else {
                type_des_text.setText(keyword)
            }
        } else {
            if (keyword.isNullOrEmpty()) {
                search_del_btn.visibility = View.GONE
            } else {
                search_del_btn.visibility = View.VISIBLE
            }
            type_des_text.setText(keyword)
        }

        // Clearing the search always lands in the FLAG_FIRST branch with an empty keyword, so the
        // delete button is hidden. Page 0 then makes the response replace the old list.
        search_del_btn.setOnClickListener {
            MobclickAgent.onEvent(activity, "book_hotel_list_clear_search")
            page = 0
            isRec = 0
            needsScrollTop = true
            isPoiSearch = false
            redirectType = WindowFlags.Flags.FLAG_FIRST
            keyword = ""
            if (redirectType == WindowFlags.Flags.FLAG_FIRST) {
                if (keyword.isNullOrEmpty()) {
                    search_del_btn.visibility = View.GONE
                } else {
                    search_del_btn.visibility = View.VISIBLE
                }
                if (!isPoiSearch) {
                    if (isNearby) {
                        type_des_text.setText(addressText)
                    } else {
                        type_des_text.setText("")
                    }
                } else {
                    type_des_text.setText(keyword)
                }
            } else {
                if (keyword.isNullOrEmpty()) {
                    search_del_btn.visibility = View.GONE
                } else {
                    search_del_btn.visibility = View.VISIBLE
                }
                type_des_text.setText(keyword)
            }
            requestHotelList()
        }

        /**
         * 自动定位时支持开启附近的酒店
         */
        if (Utils.isSameHotel(locCityItem, cityItem) || isPoiSearch) {
            setSortDistanceVisible(true)
            val loc = if (isPoiSearch) null else PreferenceManager.getLocationInfo()

            hotelItemAdapter.setSearchParams(!isPoiSearch,
                    if (isPoiSearch) latitude else loc?.latitude ?: -1.0,
                    if (isPoiSearch) longitude else loc?.longitude ?: -1.0)
        } else {
            if (sortKey == "dis") {
                sortKey = "rec"
                defaultSort = sortKey
            }
            setSortDistanceVisible(false)
        }
        // Whatever was chosen above, sortKey ends as "dis" only when the located city is the shown
        // city; the first tab's label follows.
        if (Utils.isSameHotel(locCityItem, cityItem)) {
            sortKey = "dis"
            downMenu.setFirstTabText(R.string.label_sort_dis)
        } else {
            sortKey = "rec"
            downMenu.setFirstTabText(R.string.label_sort_rec)
        }


        if (hotelType == WindowFlags.Flags.FLAG_NONE) {
            // Both preferences are parsed as JSON: the defaults as an array and the per-city lists
            // as an object keyed by city code.
            val defaultServices = JsonParser().parse(PreferenceManager.getHotelDefaultService()).asJsonArray
            val cityServices = JsonParser().parse(PreferenceManager.getHotelCityService()).asJsonObject
            // Hides the tag row and leaves initViews when there are no default tags and no
            // non-empty list for this city.
            if (defaultServices.size() <= 0 && !(cityServices.has(cityItem!!.code)
                            && cityServices.getAsJsonArray(cityItem!!.code).size() > 0)) {
                (hotelListView.findViewById(R.id.service_tag_layout) as HorizontalScrollView).visibility = View.GONE
                return
            }
            val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout
                    .LayoutParams.MATCH_PARENT)
            // 8dp converted to pixels for the gap after each tag, for example 16px at a density of
            // 2.
            val margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics).toInt()
            layoutParams.rightMargin = margin

            addServiceTags(defaultServices, cityServices, layoutParams)
        } else {
            (hotelListView.findViewById(R.id.service_tag_layout) as HorizontalScrollView).visibility = View.GONE
        }
    }

    // 城市有专属服务标签时只展示城市的，否则展示默认的
    private fun addServiceTags(defaultServices: JsonArray, cityServices: JsonObject, layoutParams: LinearLayout.LayoutParams) {
        (hotelListView.findViewById(R.id.service_tag_container) as LinearLayout).removeAllViews()
        // A non-empty city list is used on its own; these tags do not send the tag analytics
        // event.
        if (cityServices.has(cityItem!!.code) && cityServices.getAsJsonArray
                (cityItem!!.code).size() > 0) {
            cityServices.getAsJsonArray(cityItem!!.code).forEach {
                addServiceTag(it, layoutParams, false)
            }
        }
        // Default tags appear only when the city has no list or an empty one.
        if (!(cityServices.has(cityItem!!.code) && cityServices.getAsJsonArray
                (cityItem!!.code).size() > 0)) {
            if (defaultServices.size() > 0) {
                defaultServices.forEach {
                    addServiceTag(it, layoutParams, true)
                }
            }
        }
        // Entries without both "parameter" and "name" are skipped, so the row can still end up
        // empty and is then hidden.
        if ((hotelListView.findViewById(R.id.service_tag_container) as LinearLayout).childCount > 0) {
            (hotelListView.findViewById(R.id.service_tag_layout) as HorizontalScrollView).visibility = View.VISIBLE
        } else {
            (hotelListView.findViewById(R.id.service_tag_layout) as HorizontalScrollView).visibility = View.GONE
        }
    }

    private fun addServiceTag(ci: JsonElement, layoutParams: LinearLayout.LayoutParams, trackChoice: Boolean) {
        // Tag entries need both "parameter" and "name"; other entries add no view.
        if (ci.asJsonObject.has("parameter") && ci.asJsonObject.has("name")) {
            val item = Filter()
            item.parameter = ci.asJsonObject.get("parameter").asString
            item.name = ci.asJsonObject.get("name").asString
            val textView = inflater.inflate(R.layout.item_hotel_service, null, false) as TextView
            textView.text = item.name
            textView.setTag(R.id.tag_first, item)
            textView.setTag(R.id.tag_second, false)
            // tag_second holds the on/off state. Each tap flips it, updates selectedServiceMap and
            // reloads from page 0.
            textView.setOnClickListener {
                val tag = it.getTag(R.id.tag_first) as Filter?
                val preStatus = it.getTag(R.id.tag_second) as Boolean
                val currStatus = !preStatus
                if (tag != null) {
                    if (currStatus) selectedServiceMap.put(tag.parameter, tag) else selectedServiceMap.remove(tag.parameter)
                }
                it.isSelected = currStatus
                it.setTag(R.id.tag_second, currStatus)
                // Only default tags send the tag-choice analytics event.
                if (trackChoice) {
                    val map = HashMap<String, String>()
                    map["tag_name"] = tag?.name ?: ""
                    MobclickAgent.onEvent(activity, "book_hotel_list_tag_choice", map)
                }
                page = 0
                isRec = 0
                needsScrollTop = true
                requestHotelList()
            }
            (hotelListView.findViewById(R.id.service_tag_container) as LinearLayout).addView(textView, layoutParams)
        }
    }

    /**
     * 先取消所有筛选项的勾选，再勾选传入的筛选项
     */
    private fun refreshFilterChecks(filters: HashMap<String, Filter>) {
        // Every row is unchecked first, so filters absent from the map end up unchecked.
        filterViewMap.values.forEach {
            (it.findViewById(R.id.check_tag) as ImageView).isSelected = false
        }
        // Rows are found by the Filter instance; filters not built from filterList have no row and
        // are skipped.
        filters.values.filter { filterViewMap[it] != null }.forEach {
            filterViewMap[it]!!.findViewById<View>(R.id.check_tag).isSelected = true
        }
    }

    /**
     * Builds a new array with the new page after the old one. If currentHotel is null or the page
     * is null, nothing is appended.
     */
    private fun appendHotels(hotels: Array<Hotel>?) {
        if (currentHotel != null && hotels != null) {
            currentHotel = currentHotel!! + hotels
        }
    }

    /**
     * Ticks every brand of the category in the pending map; an unknown or empty category changes
     * nothing.
     */
    private fun selectCategoryBrands(category: String) {
        val brands = brandsByCategory!![category]
        if (brands != null && brands.isNotEmpty()) {
            brands.forEach {
                selectedBrandCodeMap[it.code] = it
            }
        }
    }

    /**
     * Removes every brand of the category from the pending map; an unknown or empty category
     * changes nothing.
     */
    private fun unselectCategoryBrands(category: String) {
        val brands = brandsByCategory!![category]
        if (brands != null && brands.isNotEmpty()) {
            brands.forEach {
                selectedBrandCodeMap.remove(it.code)
            }
        }
    }

    /**
     * True only when every brand of the category is ticked; an unknown or empty category gives
     * false.
     */
    private fun isCategoryAllSelected(category: String): Boolean {
        var selected = false
        val brands = brandsByCategory!![category]
        if (brands != null && brands.isNotEmpty()) {
            var count = 0
            brands.forEach {
                if (selectedBrandCodeMap[it.code] != null) count++
            }
            if (count == brands.size) {
                selected = true
            }
        }
        return selected
    }

    /**
     * True when at least one brand of the category is ticked; an unknown or empty category gives
     * false.
     */
    private fun isCategorySelected(category: String): Boolean {
        var selected = false
        val brands = brandsByCategory!![category]
        if (brands != null && brands.isNotEmpty()) {
            var count = 0
            brands.forEach {
                if (selectedBrandCodeMap[it.code] != null) count++
            }
            if (count > 0) {
                selected = true
            }
        }
        return selected
    }


    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(activity)
        // Runs every time the fragment resumes, so a date range changed elsewhere reloads the list
        // here.
        updateDateDisplay()
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(activity)
    }

    override fun onDestroy() {
        super.onDestroy()
        // toast is created in onViewReady, so this relies on that having run.
        toast.dismiss()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // City picked: the code is saved as the history city and the host activity's search state
        // is reset, so only the new city applies.
        if (requestCode == CITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                PreferenceManager.setHistoryCityCode(data.getStringExtra("city_code"))
                cityItem = LocalDataStore.findCity(activity, PreferenceManager.getHistoryCityCode(), true)
                (activity as MainActivity?)?.apply {
                    currentCity = cityItem
                    searchKey = ""
                    searchType = WindowFlags.Flags.FLAG_FIRST
                    searchLat = 0.0
                    searchLng = 0.0
                    poiSearch = false
                    cityChanged = true
                }
                currentHotel = null
                page = 0
                isRec = 0
                redirectType = WindowFlags.Flags.FLAG_FIRST
                keyword = ""
                isPoiSearch = data.getBooleanExtra("is_poi_search", false)
                // redirectType was set to FLAG_FIRST just above, so this branch always runs. A
                // missing or zero "search_lat" keeps the old coordinates.
                if (redirectType == WindowFlags.Flags.FLAG_FIRST) {
                    val lat = data.getDoubleExtra("search_lat", 0.0)
                    if (lat > 0) {
                        latitude = lat
                        longitude = data.getDoubleExtra("search_lng", 0.0)
                    }
                }


                onSearchChanged()
            }
        } else if (requestCode == SEARCH_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                val searchType = data.getIntExtra("search_type", 0)
                val searchKey = data.getStringExtra("search_key")
                if (searchType != redirectType || searchKey != keyword) {
                    val map = HashMap<String, String>()
                    map["search_type"] = searchType.toString()
                    map["search_key"] = searchKey
                    MobclickAgent.onEvent(activity, "book_hotel_list_area_choice", map)
                    currentHotel = null
                    page = 0
                    isRec = 0
                    redirectType = searchType
                    keyword = searchKey
                    isPoiSearch = data.getBooleanExtra("is_poi_search", false)
                    // Same rule as for a city result: coordinates are replaced only when
                    // "search_lat" is positive.
                    if (redirectType == WindowFlags.Flags.FLAG_FIRST) {
                        val lat = data.getDoubleExtra("search_lat", 0.0)
                        if (lat > 0) {
                            latitude = lat
                            longitude = data.getDoubleExtra("search_lng", 0.0)
                        }
                    }

                    onSearchChanged()
                }
            }
        }
    }

    /**
     * 更新日期显示
     */
    private fun updateDateDisplay() {
        // When DateRange.refresh() reports true, the list is dropped so it is requested again
        // below.
        if (DateRange.refresh()) {
            isRec = 0
            page = 0
            currentHotel = null
        }

        val sel = DateRange.getRange()
        // Each Calendar is copied so later changes to DateRange's objects cannot alter the stored
        // dates.
        val selfSel = ArrayList<Calendar>()
        sel.forEach {
            val calendar = Calendar.getInstance()
            calendar.time = it.time
            selfSel.add(calendar)
        }
        // A different range from the one last shown drops the list; the first call, or the call
        // after the dialog closes, compares against null.
        val equal = Utils.sameDates(dates, selfSel.toTypedArray())
        if (!equal) {
            isRec = 0
            page = 0
            currentHotel = null
        }
        dates = selfSel.toTypedArray()

        // Elements 1 and 2 of the range are shown as check-in and check-out; requestHotelList
        // sends the same two elements as start_date and end_date.
        if (hotelType == WindowFlags.Flags.FLAG_NONE) {
            val date = dates
            date_up_text?.setText(formatColoredText(R.string.hotel_date_in_format, Utils.formatDate(date!![1], "MM-dd")))
            date_down_text?.setText(formatColoredText(R.string.hotel_date_out_format, Utils.formatDate(date!![2], "MM-dd")))
            date_tag?.visibility = View.VISIBLE
            date_layout?.setOnClickListener(DateChoiceClickListener())
        } else { // 默认是一天
            // Other hotel types show only the start date from a fresh DateRange.buildRange() and a
            // fixed one-day label, and the date picker is not wired up.
            val defaultDates = DateRange.buildRange()
            date_up_text?.setText(Utils.formatDate(defaultDates[1], "MM月dd日"))
            date_down_text?.setTextColor(ResourcesCompat.getColor(resources, R.color.origin_text_color, activity.theme))
            date_down_text?.setText(getString(R.string.label_one_day))
            date_tag?.visibility = View.GONE
        }

        // A running request only refreshes the loading state; otherwise a dropped list is
        // requested again.
        if (!isListReady) {
            setLoadingState(true)
        } else if (currentHotel == null) {
            requestHotelList()
        }
    }

    private fun formatColoredText(@StringRes resId: Int, value: String): Spanned {
        // The colour span covers index 1 to the end, so the first character keeps its normal
        // colour; a 7-character text has characters 1 to 6 coloured.
        val text = getString(resId, value)
        val colorText = SpannableString(text)
        colorText.setSpan(ForegroundColorSpan(ResourcesCompat.getColor(resources, R.color.origin_text_color, activity.theme)), 1, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return colorText
    }

    private fun onSearchChanged() {
        city_text.text = cityItem?.name ?: ""

        // Same header rules as in initViews.
        if (redirectType == WindowFlags.Flags.FLAG_FIRST) {
            if (keyword.isNullOrEmpty()) {
                search_del_btn.visibility = View.GONE
            } else {
                search_del_btn.visibility = View.VISIBLE
            }

            if (!isPoiSearch) {
                if (isNearby) {
                    type_des_text.setText(addressText)
                } else {
                    type_des_text.setText("")
                }
            } else {
                type_des_text.setText(keyword)
            }
        } else {
            if (keyword.isNullOrEmpty()) {
                search_del_btn.visibility = View.GONE
            } else {
                search_del_btn.visibility = View.VISIBLE
            }
            type_des_text.setText(keyword)
        }

        /**
         * 自动定位时支持开启附近的酒店
         */
        if (Utils.isSameHotel(locCityItem, cityItem) || isPoiSearch) {
            // Same distance-sort setup as in initViews, except that no location is read for POI
            // searches.
            setSortDistanceVisible(true)
            if (isPoiSearch) {
                hotelItemAdapter.setSearchParams(false, latitude, longitude)
            } else {
                val loc = PreferenceManager.getLocationInfo()
                hotelItemAdapter.setSearchParams(true, loc.latitude, loc.longitude)
            }
            sortKey = "dis"
        } else {
            if (sortKey == "dis") {
                sortKey = "rec"
            }
            setSortDistanceVisible(false)
        }

        // This overrides the sortKey chosen just above: the final key is "dis" only when the
        // located city is the shown city.
        if (Utils.isSameHotel(locCityItem, cityItem)) {
            sortKey = "dis"
            downMenu.setFirstTabText(R.string.label_sort_dis)
        } else {
            sortKey = "rec"
            downMenu.setFirstTabText(R.string.label_sort_rec)
        }

        // Changing the checked radio button can trigger the sort listener, which starts its own
        // request.
        checkSortOption()

        // Loading in progress keeps waiting; a dropped list is requested again; otherwise the
        // existing list is re-rendered with the new sortKey.
        if (!isListReady) {
            setLoadingState(true)
        } else if (currentHotel == null) {
            requestHotelList()
        } else {
            showHotels(currentHotel, sortKey, "")
        }
    }

    fun showHotels(hotels: Array<Hotel>?, filter: String, error: String) {
        hotelList.stopLoadMore()
        hotelList.stopRefresh()

        setLoadingState(false)
        var emptyStr: String = error
        // Null shows the no-response state. An empty array shows the empty state with the server
        // message, or the default no-hotel text when there is none.
        if (hotels == null) {
            showState(BaseFragment.STATE_NO_RESPONSE)
        } else if (hotels.isEmpty()) {
            if (emptyStr.isEmpty()) {
                emptyStr = getString(R.string.label_no_hotel)
            }
            showState(BaseFragment.STATE_EMPTY_CUSTOM, R.drawable.no_data_icon, emptyStr)
        } else {
            showState(BaseFragment.STATE_CONTENT)
        }

        hotelItemAdapter.tipMode = isRec
        if (hotels == null) {
            hotelItemAdapter.hotels = arrayOf()
        } else {
            // The adapter gets its own array, filled by arraycopy over the placeholder Hotel
            // objects, so sorting it leaves currentHotel's order unchanged.
            hotelItemAdapter.hotels = Array(hotels.size) { Hotel() }
            System.arraycopy(hotels, 0, hotelItemAdapter.hotels, 0, hotels.size)
            // Arrays.sort on objects is stable, so the DefaultComparator sort done last decides
            // the final order, and the distance or price order only breaks its ties.
            if (hotelItemAdapter.latitude > 0 && hotelItemAdapter.longitude > 0 && filter != null && filter == "dis") {
                Arrays.sort(hotelItemAdapter.hotels, hotelItemAdapter.DistanceComparator())
            }
            if (filter != null && filter.contains("price")) {
                Arrays.sort(hotelItemAdapter.hotels, hotelItemAdapter.PriceComparator(filter))
            }
            Arrays.sort(hotelItemAdapter.hotels, hotelItemAdapter.DefaultComparator())
        }
        hotelItemAdapter.notifyDataSetChanged()
        if (needsScrollTop) {
            hotelList.scrollToPosition(0)
        }
        needsScrollTop = false
        // Marks the request cycle finished so the blocked buttons and handlers work again.
        isListReady = true
    }

    /**
     * 设置加载时的状态
     */
    private fun setLoadingState(state: Boolean) {
        // Page 0 hides the list behind the loading state. A later page keeps the list visible so
        // the load-more footer shows progress.
        if (state) {
            if (page == 0) {
                hotelList.visibility = View.INVISIBLE
                showState(BaseFragment.STATE_LOADING)
            } else {
                hotelList.visibility = View.VISIBLE
                showState(BaseFragment.STATE_CONTENT)
            }
        } else {
            hotelList.visibility = View.VISIBLE
            showState(BaseFragment.STATE_CONTENT)
        }
    }

    override fun onRetry() {
        requestHotelList()
    }

    fun requestHotelList() {
        // Set before anything else so taps and resumes during the request do not start another
        // one.
        isListReady = false
        showState(BaseFragment.STATE_CONTENT)
        setLoadingState(true)

        val sel = DateRange.getRange()
        val token = PreferenceManager.getAuthToken()
        // Only FLAG_NONE hotel types send a request; for other types no callback runs.
        if (hotelType == WindowFlags.Flags.FLAG_NONE) {
            if (redirectType == WindowFlags.Flags.FLAG_FIRST) {
                val map = HashMap<String, String>()
                map["city_code"] = cityItem?.code ?: ""
                map["auth_token"] = token
                map["lat"] = latitude.toString()
                map["lng"] = longitude.toString()
                map["page"] = page.toString()
                map["brand"] = brandFilter
                map["sort"] = sortKey
                map["filter"] = filterType
                map["start_date"] = Utils.formatDate(sel[1], "yyyy-MM-dd")
                map["end_date"] = Utils.formatDate(sel[2], "yyyy-MM-dd")
                map["is_rec"] = isRec.toString()
                // keys.toString() gives text like "[a, b]". Removing spaces gives "[a,b]", and
                // cutting the first and last characters sends "a,b".
                if (selectedServiceMap.size > 0) {
                    val brandFilterString = selectedServiceMap.keys.toString().replace(" ", "")
                    map["services"] = brandFilterString.substring(1, brandFilterString.length - 1)
                }
                val call = hotelApi.getHotelList(map)
                call.enqueue(hotelListCallback)
            } else if (redirectType == WindowFlags.Flags.FLAG_SECOND) {
                val map = HashMap<String, String>()
                map["city_code"] = cityItem?.code ?: ""
                map["auth_token"] = token
                map["lat"] = latitude.toString()
                map["lng"] = longitude.toString()
                map["page"] = page.toString()
                map["brand"] = brandFilter
                map["sort"] = sortKey
                map["filter"] = filterType
                map["start_date"] = Utils.formatDate(sel[1], "yyyy-MM-dd")
                map["end_date"] = Utils.formatDate(sel[2], "yyyy-MM-dd")
                map["region"] = keyword ?: ""
                map["is_rec"] = isRec.toString()
                if (selectedServiceMap.size > 0) {
                    val brandFilterString = selectedServiceMap.keys.toString().replace(" ", "")
                    map["services"] = brandFilterString.substring(1, brandFilterString.length - 1)
                }
                val call = hotelApi.getHotelList(map)
                call.enqueue(hotelListCallback)
            } else if (redirectType == WindowFlags.Flags.FLAG_THIRD || redirectType == WindowFlags.Flags.FLAG_FOURTH) {
                val map = HashMap<String, String>()
                map["city_code"] = cityItem?.code ?: ""
                map["auth_token"] = token
                map["lat"] = latitude.toString()
                map["lng"] = longitude.toString()
                map["page"] = page.toString()
                map["brand"] = brandFilter
                map["sort"] = sortKey
                map["filter"] = filterType
                map["start_date"] = Utils.formatDate(sel[1], "yyyy-MM-dd")
                map["end_date"] = Utils.formatDate(sel[2], "yyyy-MM-dd")
                map["landmark"] = keyword ?: ""
                map["is_rec"] = isRec.toString()
                if (selectedServiceMap.size > 0) {
                    val brandFilterString = selectedServiceMap.keys.toString().replace(" ", "")
                    map["services"] = brandFilterString.substring(1, brandFilterString.length - 1)
                }
                val call = hotelApi.getHotelList(map)
                call.enqueue(hotelListCallback)
            }
        }
    }

    /**
     * Left column of the brand panel. It marks categories that have ticked brands and highlights
     * the category whose brands are shown.
     */
    inner class CategoryAdapter : BaseAdapter() {
        override fun getItem(pos: Int): Any {
            return categoryList!![pos]
        }

        override fun getItemId(pos: Int): Long {
            return pos.toLong()
        }

        override fun getCount(): Int {
            return categoryList!!.size
        }

        override fun getView(pos: Int, convertView: View?, parent: ViewGroup?): View {
            val view = convertView ?: inflater.inflate(R.layout.item_sel_brand_category, null, false)

            val category = categoryList!![pos]

            (view.findViewById(R.id.category_name) as TextView).text = category.category
            if (selectedCategoryMap!![category.category] != null) {
                view.findViewById<View>(R.id.category_sel_tag).visibility = View.VISIBLE
            } else {
                view.findViewById<View>(R.id.category_sel_tag).visibility = View.GONE
            }
            if (category.category == selectedCategory) {
                view.findViewById<View>(R.id.sel_tag).visibility = View.VISIBLE
                view.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.white_bg_color, context.theme))
            } else {
                view.findViewById<View>(R.id.sel_tag).visibility = View.GONE
                view.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.gray_bg_color, context.theme))
            }
            view.setTag(category)
            // Tapping a category only switches the brand list on the right; it ticks nothing.
            view.setOnClickListener {
                val info = it.getTag() as BrandInfo?
                if (info != null) {
                    selectedCategory = info.category
                    brandList = brandsByCategory!![selectedCategory!!]
                    brandAdapter.notifyDataSetChanged()
                    notifyDataSetChanged()
                }
            }
            return view
        }
    }

    /**
     * Right column of the brand panel. Row 0 is the select-all row for the shown category, and row
     * n shows brandList[n - 1]; for example, 3 brands give 4 rows, and row 2 shows brandList[1].
     */
    inner class BrandAdapter : BaseAdapter() {
        override fun getItem(pos: Int): Any? {
            return null
        }

        override fun getItemId(pos: Int): Long {
            return pos.toLong()
        }

        override fun getCount(): Int {
            return brandList!!.size + 1
        }

        override fun getView(pos: Int, convertView: View?, parent: ViewGroup?): View {
            val view = convertView ?: inflater.inflate(R.layout.item_brand_checker, null, false)

            if (pos == 0) { // 全部品牌
                (view.findViewById(R.id.brand_name_text) as TextView).text = "全部品牌"
                // The category comes from brandList[0], so this row needs the shown category to
                // have at least one brand.
                val brandType = brandList!![0].category
                val checked = categoryCheckedMap!![brandType]
                view.findViewById<View>(R.id.checker).isSelected = checked != null && checked
                view.setTag(brandList!![0])
                // Flips the category's select-all state and ticks or unticks all of its brands in
                // the pending map.
                view.setOnClickListener(View.OnClickListener {
                    val info = it.getTag() as BrandInfo?
                    if (info != null) {
                        val cat = info.category
                        val checked = categoryCheckedMap!![brandType]
                        val currChecked = checked == null || !checked
                        categoryCheckedMap!![cat] = currChecked
                        if (currChecked) {
                            selectedCategoryMap!![cat] = brandList!![0]
                            selectCategoryBrands(info.category)
                        } else {
                            selectedCategoryMap!!.remove(cat)
                            unselectCategoryBrands(info.category)
                        }
                        categoryAdapter.notifyDataSetChanged()
                        this@BrandAdapter.notifyDataSetChanged()
                    }
                })
            } else { // 类目的品牌
                val brand = brandList!![pos - 1]

                (view.findViewById(R.id.brand_name_text) as TextView).text = brand.name
                val tag = selectedBrandCodeMap[brand.code]
                view.findViewById<View>(R.id.checker).isSelected = tag != null
                view.setTag(brand)
                // Unticking a brand clears the select-all flag. Ticking one sets the flag only
                // when the whole category is now ticked, for example the second of 2 brands.
                view.setOnClickListener {
                    val brand = it.getTag() as BrandInfo?
                    if (brand != null) {
                        val selected = selectedBrandCodeMap[brand.code]
                        if (selected != null) {
                            selectedBrandCodeMap.remove(selected.code)
                            categoryCheckedMap!![brand.category] = false
                        } else {
                            selectedBrandCodeMap[brand.code] = brand
                            categoryCheckedMap!![brand.category] = isCategoryAllSelected(brand.category)
                        }

                        // The category keeps its marker while any of its brands is ticked.
                        if (isCategorySelected(brand.category)) {
                            selectedCategoryMap!![brand.category] = brand
                        } else {
                            selectedCategoryMap!!.remove(brand.category)
                        }
                        categoryAdapter.notifyDataSetChanged()
                        this@BrandAdapter.notifyDataSetChanged()
                    }
                }
            }
            return view
        }
    }

    private fun checkSortOption() {
        // An unknown key leaves the current radio button as it is.
        when (sortKey) {
            "dis" -> sortGroup.check(R.id.search_tab_distance)
            "rec" -> sortGroup.check(R.id.search_tab_recommend)
            "price_up" -> sortGroup.check(R.id.search_tab_price_asc)
            "price_down" -> sortGroup.check(R.id.search_tab_price_dsc)
            "score" -> sortGroup.check(R.id.search_tab_score)
            "vas" -> sortGroup.check(R.id.search_tab_vas)
        }
    }

    private fun setSortDistanceVisible(visible: Boolean) {
        sortGroup.findViewById<View>(R.id.search_tab_distance).visibility = if (visible) View.VISIBLE else View.GONE
        sortGroup.findViewById<View>(R.id.distance_split).visibility = if (!visible) View.GONE else View.VISIBLE
    }

    private inner class DateChoiceClickListener : View.OnClickListener {
        @Instrumented
        override fun onClick(view: View?) {
            VdsAgent.onClick(this, view)
            MobclickAgent.onEvent(activity, "book_hotel_list_date_choice")
            dateChoiceDialog.show()
        }
    }

    companion object {
        private const val TAG = "HotelListFragment"
        /**
         * Maps a sort key to its tab label; any unknown key gets the recommended-sort label.
         */
        @StringRes
        private fun getSortLabelRes(sortKey: String): Int {
            when (sortKey) {
                "price_down" -> return R.string.label_sort_price_dsc
                "price_up" -> return R.string.label_sort_price_asc
                "dis" -> return R.string.label_sort_dis
                "vas" -> return R.string.label_sort_vas
                "score" -> return R.string.label_sort_score
                else -> return R.string.label_sort_rec
            }
        }

        /**
         * Request codes that onActivityResult uses to tell the city picker's result from the
         * search screen's.
         */
        private val CITY_REQUEST_CODE = 0x114

        private val SEARCH_REQUEST_CODE = 0x115
    }
}
