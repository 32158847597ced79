/*
 * Runs the app's main tabbed screen. A radio-group tab bar swaps a newly built fragment into one
 * content container, and the activity keeps shared state (current and selected city, the location
 * fix, home, trip and promotion data, the logged-in user) for the fragments to read. On creation
 * it requests favourite hotels and starts the location flow: a permission check, then a one-shot
 * AMap fix that is sent to the server to resolve a city, which in turn requests home data. A
 * Handler countdown runs alongside the fix. Retrofit callbacks store each response in a field and
 * push it into the shown fragment only when that fragment has the matching type.
 */
package com.lorrelix.homeinn.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.util.DisplayMetrics
import android.view.View
import android.widget.RadioButton

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.umeng.analytics.MobclickAgent
import com.umeng.message.PushAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.BrandInfo
import com.lorrelix.homeinn.model.Channel
import com.lorrelix.homeinn.model.City2
import com.lorrelix.homeinn.model.Hotel
import com.lorrelix.homeinn.model.MemberInfo
import com.lorrelix.homeinn.model.Promotion
import com.lorrelix.homeinn.model.UserPrefs
import com.lorrelix.homeinn.model2.PoiInfo
import com.lorrelix.homeinn.api.InitAPIService
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.util.AppPreferences
import com.lorrelix.homeinn.util.DateRange
import com.lorrelix.homeinn.util.LocalDataStore
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.constant.WindowFlags
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.db.CityDao
import com.lorrelix.homeinn.dialog.PermissionDialog
import com.lorrelix.homeinn.dialog.UpdateDialog
import com.lorrelix.homeinn.dialog.WelcomeDialog
import com.lorrelix.homeinn.fragment.HomeFragment
import com.lorrelix.homeinn.fragment.HotelListFragment
import com.lorrelix.homeinn.fragment.LoginFragment
import com.lorrelix.homeinn.fragment.PropertyFragment
import com.lorrelix.homeinn.fragment.TravelFragment
import com.lorrelix.homeinn.fragment.UserFragment

import kotlinx.android.synthetic.main.activity_main.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Tab selection is driven by checking a RadioButton, which fires the main_tab listener and so
 * showFragment. Code that switches tabs should check the button rather than call showFragment, or
 * currentTabId and the bar can drift apart.
 */
class MainActivity : BaseActivity() {


    /**
     * These live in the companion, so every instance shares them: timerWhat is the message code
     * that timerHandler reacts to, and refreshInterval is the number of one-second ticks before
     * the countdown ends.
     */
    companion object {
        private var timerWhat = 0x9000001
        private var refreshInterval = 20
    }


    private val tag = "MainActivity"

    /**
     * Set in onCreate before the first tab is checked, so callbacks that run later always find it
     * initialized.
     */
    private lateinit var fragmentManager: FragmentManager
    /**
     * Holds the fragment most recently committed to main_fragment_content. Every callback tests
     * its type before pushing data, so data for a tab that is not shown is only kept in the
     * fields.
     */
    private lateinit var content: Fragment

    /**
     * Kept as fields so onResume can test isShowing and avoid stacking a second copy each time the
     * activity resumes; updateDialog carries update prompts and newVersionDialog the server popup.
     */
    private lateinit var updateDialog: UpdateDialog
    private lateinit var newVersionDialog: UpdateDialog

    private lateinit var welcomeDialog: WelcomeDialog
    private lateinit var toast: ToastDialog

    /**
     * Becomes true once a location greeting has been shown; homeDataCallback then no longer shows
     * the activity welcome, so one creation shows only one of the two.
     */
    private var greetingShown = false

    private lateinit var cityHelper: CityDao
    //接口实例
    private var locationClient:AMapLocationClient?=null
   /**
    * Both services are taken from ServiceFactory in onCreate and must be set before startLocating
    * or any callback can use them.
    */
   lateinit var  initApi: InitAPIService
   lateinit var  userApi: UserAPIService

    //全局变量-----------------------------------
    var currentCity:City2? = null
    /**
     * After a successful city lookup this refers to the same object as currentCity, with its
     * coordinates overwritten by the fix. It is cleared again when a fix fails.
     */
    var selectedCity: City2? = null
    /**
     * Null until the promotions callback runs; set to an empty array on a failed call, and may
     * still be null when a successful body has no data.
     */
    var hotels:Array<Promotion>? = null
    /**
     * Keeps the last trip payload so a failed request can redisplay it; any unsuccessful response
     * or missing data sets it to null.
     */
    var tripData: JsonObject?= null
    var recommendReady = false
    var homeData:JsonObject? = null
    /**
     * A greeting waiting to be shown. It is set only when the resolved city differs from the
     * stored history location, and cleared once displayed.
     */
    var pendingWelcome: ApiResponse.Greeting? = null
    /**
     * Set when the server recommends an activity whose code differs from the stored one; it stays
     * pending until a home-data response finds no greeting shown yet and the activity has both
     * code and image.
     */
    var pendingActivity: Channel? = null
    /**
     * Location state moves through these fields: startLocating sets locating, and the fix, the
     * lookup callback or an error then set locationDone and clear locating. HomeFragment's header
     * is refreshed from them after each step.
     */
    var location: AMapLocation? = null
    var locationDone = false
    var locating = false

    /**
     * Each new intent overwrites the search fields and sets fromSearchIntent; searchKey may be
     * null when the extra is absent.
     */
    var poiSearch = false //是否为POI搜索
    var searchLat = 0.0
    var searchLng = 0.0
    var searchKey: String?=null
    var fromSearchIntent = false
    var cityChanged = false
    /**
     * showFragment reads this to choose LoginFragment when it is null and UserFragment otherwise,
     * each time the user tab is shown.
     */
    var currentUser:MemberInfo?=null
    var userProfile: UserPrefs?=null
    var keyword = ""
    /**
     * A value of -1 means no tab has been shown yet; onResume then falls back to the home tab.
     */
    private var currentTabId = -1
    /**
     * Replaced on every onNewIntent by the search_type extra, or by WindowFlags.Flags.FLAG_FIRST
     * when the extra is missing.
     */
    var searchType = 4194560

    private var cityCache = HashMap<String, BrandInfo>()

    /**
     * Counts down the remaining ticks of the location timer and is reset to refreshInterval
     * whenever a fix arrives or the countdown ends.
     */
    private var countdown = refreshInterval

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Push delivery is re-applied from the stored preference on every creation, so a setting
        // changed elsewhere takes effect the next time this activity starts.
        PushAgent.getInstance(this).apply {
            if(AppPreferences.isPushEnabled()) enable(null) else disable(null)
        }

        // setContentView must come before any use of main_tab or findViewById, because the
        // synthetic view accessors and lookups need the inflated layout.
        setContentView(R.layout.activity_main)
        cityHelper = CityDao.getInstance(this)

        initApi = ServiceFactory.initService
        userApi = ServiceFactory.getUserService()

        updateDialog = UpdateDialog(this)
        newVersionDialog = UpdateDialog(this)
        welcomeDialog = WelcomeDialog(this)
        fragmentManager = supportFragmentManager
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)

        // The listener is attached before the initial button is checked, so the check below runs
        // showFragment and commits the first fragment.
        main_tab.setOnCheckedChangeListener{ _, checkedId ->
            when(checkedId) {
                com.bthhotels.rulv.R.id.main_tab_home -> MobclickAgent.onEvent(this, "main_tab_search")
                com.bthhotels.rulv.R.id.main_tab_travel -> MobclickAgent.onEvent(this, "main_tab_events")
                R.id.main_tab_user -> MobclickAgent.onEvent(this, "main_tab_users")
            }
            showFragment(checkedId, false)
        }
        // A placeholder that gives content a value before any tab switch; showFragment replaces
        // it.
        content = HomeFragment()
        val intent = intent
        // The frag_type extra must be the id of a RadioButton in this layout; without the extra,
        // the home tab is checked.
        val fragType = intent.getIntExtra("frag_type", com.bthhotels.rulv.R.id.main_tab_home)
        (findViewById<RadioButton>(fragType)).isChecked = true
        toast = ToastDialog(this)
        // The favourites result is stored in AppPreferences by CityListCallback, not in a field of
        // this activity.
        userApi.getFavoriteHotels(AppPreferences.getAuthToken(), 0).enqueue(favoriteCallback)
        startLocating()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        val fragType = intent?.getIntExtra("frag_type", com.bthhotels.rulv.R.id.main_tab_home)
        // A frag_type of exit_app closes the activity instead of switching tabs.
        if(fragType == R.id.exit_app) {
            finish()
            return
        }
        // showFragment reads a page to open (to_act) and its extras from the activity's intent.
        if (intent?.hasExtra("to_act") == true) setIntent(intent)
        // A type of -1 maps to the home tab. Checking a different button runs showFragment, which
        // consumes the to_act extra stored just above.
        fragType?.let { type ->
            if(type == -1) (findViewById<RadioButton>(R.id.main_tab_home)).isChecked = true
            else (findViewById<RadioButton>(type)).isChecked = true
        }
        // The search fields are overwritten on every new intent: absent extras become 0.0 for
        // coordinates, false for POI search and FLAG_FIRST for the type.
        fromSearchIntent = true
        searchKey = intent?.getStringExtra("search_key")
        searchLat = intent?.getDoubleExtra("lat", .0) ?: .0
        searchLng = intent?.getDoubleExtra("lng", .0) ?: .0
        poiSearch = intent?.getBooleanExtra("is_poi_search", false) ?: false
        searchType = intent?.getIntExtra("search_type", WindowFlags.Flags.FLAG_FIRST) ?: WindowFlags.Flags.FLAG_FIRST

    }

    /**
     * Beyond dismissing the toast, this resets DateRange to a freshly built range and clears
     * stored favourite hotels, so the next creation starts from new dates and fetches favourites
     * again.
     */
    override fun onDestroy() {
        super.onDestroy()
        toast.dismiss()
        AppPreferences.destroy()
        com.lorrelix.homeinn.util.DateRange.range = DateRange.buildRange()
        AppPreferences.setFavorHotels(null)
    }

    override fun onResume() {
        super.onResume()

        // With a forced update the dialog cannot be cancelled: "later" stores the URL with both
        // flags false and then finishes the activity, while "update" leaves the stored flags as
        // they are, so the prompt can appear again on the next resume. A non-forced prompt stores
        // the URL with both flags false whichever button is pressed.
        if(AppPreferences.isNeedUpdate()) {
            val des = AppPreferences.getUpdateDes()
            val url = AppPreferences.getUpdateUrl()
            val force = AppPreferences.isMustUpdate()
            if(force) {

                updateDialog.setTitles(R.string.title_new_version)
                        .setContent(des)
                        .cancelable(false)
                        .setSecondButton(getString(R.string.label_update),  View.OnClickListener {
                            MobclickAgent.onEvent(this, "update_now")
                            val uri = Uri.parse(url)
                            val intent = Intent()
                            intent.data = uri
                            intent.action = Intent.ACTION_VIEW
                            // Below API level 13 the view intent is pinned to the stock browser
                            // activity; newer systems let the intent resolve normally.
                            if(Build.VERSION.SDK_INT < 13) {
                                intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity")
                            }
                            this@MainActivity.startActivity(intent)

                        }).setFirstButton(R.string.label_later, View.OnClickListener {
                            MobclickAgent.onEvent(this, "update_after")
                            AppPreferences.setUpdateInfo(url, false, false)
                            finish()
                        })
                if(!updateDialog.isShowing) updateDialog.show()
            } else {

                updateDialog.setTitles(R.string.title_new_version)
                        .setContent(des)
                        .setSecondButton(getString(R.string.label_update),  View.OnClickListener {
                            MobclickAgent.onEvent(this, "update_now")
                            AppPreferences.setUpdateInfo(url, false, false)
                            val uri = Uri.parse(url)
                            val intent = Intent()
                            intent.data = uri
                            intent.action = Intent.ACTION_VIEW
                            if(Build.VERSION.SDK_INT < 13) {
                                intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity")
                            }
                            this@MainActivity.startActivity(intent)
                        }).setFirstButton(R.string.label_later, View.OnClickListener {
                            MobclickAgent.onEvent(this, "update_after")
                            AppPreferences.setUpdateInfo(url, false, false)
                        })
                if(!updateDialog.isShowing) updateDialog.show()
            }
        }
        // Because && binds tighter than ||, the popup is skipped when (a popup exists and its id
        // equals the stored user id) or an update is pending. For example, with stored id 7 and
        // popup id 7 nothing is shown; with popup id 8 and no update pending it is shown if
        // android_url is present. Either button stores the popup's id, which suppresses it
        // afterwards.
        val show = AppPreferences.getPopup()
        StringBuilder("show_id====").append(show?.id).append(AppPreferences.getUserId())
        if (show!=null && show.id == AppPreferences.getUserId() || AppPreferences.isNeedUpdate()){
        }else {
            val info = show
            if (info?.id!=null && !info.android_url.isNullOrEmpty()){
                newVersionDialog.setTitles(info.title)
                        .setContent(info.content)
                        .setFirstButton(R.string.label_later, View.OnClickListener {
                            MobclickAgent.onEvent(this, "invite_now")
                            AppPreferences.setUserId(info.id)
                        })
                        .setSecondButton(R.string.label_download, View.OnClickListener {
                            MobclickAgent.onEvent(this, "invite_later")
                            AppPreferences.setUserId(info.id)
                            val intent = Intent(this@MainActivity, WebViewActivity::class.java)
                            // The popup's android_url is opened inside WebViewActivity rather than
                            // an external browser.
                            intent.putExtra("url_data","${info.android_url}")
                            intent.putExtra("web_title",resources.getString(R.string.title_download))
                            startActivity(intent)
                        })
                if (!newVersionDialog.isShowing) newVersionDialog.show()
            }
        }

        // If no history city is found locally, a fixed default city is used. This keeps
        // currentCity non-null, so loadHomeData always sends a city code.
        if (currentCity == null){
            // Looks up the city saved by an earlier successful location lookup; the fallback below
            // runs only when that lookup returns null.
            currentCity = LocalDataStore.findCity(this, AppPreferences.getHistoryCityCode(), true)
            if(null == currentCity) {
                currentCity = City2().apply {
                    code = "0210"
                    gaode_lat = 31.206791
                    gaode_lng = 121.5415465
                    name = "上海"
                    pinyin = "shanghai"
                    is_hot = true
                }
            }
        }
        // Checking the button that is already checked does not fire the RadioGroup listener, so a
        // resume on an unchanged tab keeps its existing fragment.
        if(currentTabId == -1) {
            (findViewById<RadioButton>(R.id.main_tab_home))?.isChecked = true
        } else {
            (findViewById<RadioButton>(currentTabId)).isChecked = true
        }
    }

    /**
     * Swaps the travel tab's top drawable between the notify and plain icons; when the button is
     * not found, nothing happens.
     */
    fun setTravelNotify(yes: Boolean) {
        if(yes) {
            val travelBtn = findViewById<RadioButton>(R.id.main_tab_travel)
            travelBtn?.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.main_tab_travel_notify, 0, 0)
        } else {
            val travelBtn = findViewById<RadioButton>(R.id.main_tab_travel)
            travelBtn?.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.main_tab_travel, 0, 0)
        }
    }

    /**
     * 外部设置显示内容
     * */
    fun selectTab(checked: Int) {
        // Checking a different tab fires the listener, which shows its fragment. Checking the
        // current tab would not fire it, so that case forces showFragment directly and rebuilds
        // the fragment.
        if(currentTabId != checked) {
            (findViewById<RadioButton>(checked)).isChecked = true
        } else {
            showFragment(checked, true)
        }
    }

    /**
     * 显示主框架内容
     * */
    fun showFragment(checked: Int, force: Boolean = false) {
        // A new fragment instance is created on every switch or forced call, so the previous tab's
        // fragment state is not reused. An id that no case matches still updates currentTabId and
        // re-commits the existing content.
        if(currentTabId != checked || force) {
            when(checked) {
                com.bthhotels.rulv.R.id.main_tab_home -> content = HomeFragment()
                R.id.main_tab_hotel -> content = HotelListFragment()
                com.bthhotels.rulv.R.id.main_tab_travel -> content = TravelFragment()
                R.id.main_tab_property -> content = PropertyFragment()
                R.id.main_tab_user -> content = if(currentUser == null) LoginFragment() else UserFragment()
            }
            currentTabId = checked
            if(currentTabId == com.bthhotels.rulv.R.id.main_tab_home ) {
                // commitAllowingStateLoss lets the transaction go through even after the state has
                // been saved, instead of throwing; both branches commit the same replace.
                fragmentManager.beginTransaction()
                        .replace(R.id.main_fragment_content, content)
                        .commitAllowingStateLoss()
            } else {
                fragmentManager.beginTransaction()
                        .replace(R.id.main_fragment_content, content)
                        .commitAllowingStateLoss()
            }
        }

        //如果Intent里面存在要跳转的信息，则打开对应页面
        val intentView = intent.getStringExtra("to_act")
        // The extra is removed before dispatch, so it runs only once even though showFragment is
        // called on every tab change. Most targets receive a copy of all intent extras; Message is
        // started without them.
        intent.removeExtra("to_act")
        if (intentView!=null && intentView == "Self") {
            val intentAct = Intent(this@MainActivity, SelfServiceActivity::class.java)
            intentAct.putExtras(intent)
            startActivity(intentAct)
        }else if (intentView!=null && intentView == "Message"){
            startActivity(Intent(this, MessageActivity::class.java))
        }else if (intentView!=null && intentView == "Act"){
            val intentAct = Intent(this@MainActivity, ActDetailActivity::class.java)
            intentAct.putExtras(intent)
            startActivity(intentAct)
        }else if (intentView!=null && intentView == "Comment"){
            val intentAct = Intent(this@MainActivity, CommentActivity::class.java)
            intentAct.putExtras(intent)
            startActivity(intentAct)
        }else if (intentView!=null && intentView == "Web"){
            val intentAct = Intent(this@MainActivity, WebViewActivity::class.java)
            intentAct.putExtras(intent)
            startActivity(intentAct)
        }else if (intentView!=null && intentView == "Pay"){
            val intentAct = Intent(this@MainActivity, OrderPayActivity::class.java)
            intentAct.putExtras(intent)
            startActivity(intentAct)
        }else if (intentView!=null && intentView == "Score"){
            val intentAct = Intent(this@MainActivity, UserScoreActivity::class.java)
            intentAct.putExtras(intent)
            startActivity(intentAct)
        }else if (intentView!=null && intentView == "Coupon"){
            val intentAct = Intent(this@MainActivity, UserCouponActivity::class.java)
            intentAct.putExtras(intent)
            startActivity(intentAct)
        }else if (intentView!=null && intentView == "Order"){
            val intentAct = Intent(this@MainActivity, OrderDetailActivity::class.java)
            intentAct.putExtras(intent)
            startActivity(intentAct)
        }

    }

    /**
     * 设置定位权限
     * */
    fun startLocating() {
        // Without the permission, a dialog is shown whichever way
        // shouldShowRequestPermissionRationale answers. Its request button asks again with
        // CODE_FIRST, whose result calls this method once more; cancel marks locating done and
        // loads home data with the current city only.
        val perm = Manifest.permission.ACCESS_FINE_LOCATION
        val allowed = ContextCompat.checkSelfPermission(this, perm)
        val allow = if(allowed == PackageManager.PERMISSION_GRANTED) true
                    else false
        if(allowed == PackageManager.PERMISSION_GRANTED) {
        } else {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
                val dialog = PermissionDialog(this)
                dialog.cancelOutside(true)
                dialog.setTitles(R.string.label_permission_location_title)
                dialog.setContent(R.string.label_permission_location_rationale)
                dialog.setFirstButton(R.string.label_request_permission, View.OnClickListener {
                    ActivityCompat.requestPermissions(this@MainActivity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), BaseActivity.CODE_FIRST)
                })
                dialog.setSecondButton(R.string.label_request_permission_cancel, View.OnClickListener {
                    locationDone = true
                    loadHomeData()
                    dialog.dismiss()
                })
                dialog.show()
            } else {
                val dialog = PermissionDialog(this)
                dialog.cancelOutside(true)
                dialog.setTitles(R.string.label_permission_location_title)
                dialog.setContent(R.string.label_permission_location_rationale)
                dialog.setFirstButton(R.string.label_request_permission, View.OnClickListener {
                    ActivityCompat.requestPermissions(this@MainActivity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), BaseActivity.CODE_FIRST)
                })
                dialog.setSecondButton(R.string.label_request_permission_cancel, View.OnClickListener {
                    locationDone = true
                    loadHomeData()
                    dialog.dismiss()
                })
                dialog.show()
            }
        }
        // The locating guard stops a second client from being started while a fix is still
        // pending. The client is built for a single fix with an address and mock locations
        // disabled.
        if(allow && !locating) {
            locating = true

            locationClient = AMapLocationClient(applicationContext)
            val locationOption = AMapLocationClientOption()
            locationOption.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy


            locationOption.isNeedAddress = true
            locationOption.isOnceLocation = true

            locationOption.isWifiActiveScan = true

            locationOption.isMockEnable = false
            locationOption.interval = 2000
            locationClient?.setLocationListener(locationListener)
            locationClient?.setLocationOption(locationOption)
            locationClient?.startLocation()
            // Starts the one-second countdown at once; the header is then told that locating has
            // started.
            timerHandler.sendEmptyMessage(timerWhat)
            (content as? HomeFragment)?.updateHeaderState(locationDone, locating, locationClient!=null)
        }
    }

    /**
     * Without a current city an empty code is sent; onResume normally fills currentCity before
     * this runs.
     */
    fun loadHomeData() {
        initApi.getHomeData(AppPreferences.getAuthToken(), currentCity?.code?:"").enqueue(homeDataCallback)
    }


    /**
     * 加载行程数据
     * */
    fun requestTrip(brandId: Int) {
        // Sends the history location code, which cityLookupCallback writes after a resolved city
        // differs from it, together with the requested brand id.
        initApi.getTrip(
                AppPreferences.getAuthToken(),
                AppPreferences.getHistoryLocation(),
                brandId).enqueue(tripCallback)
    }

    /**
     * super is not called, so the activity is not finished; it moves to the background and keeps
     * its fragments and fields.
     */
    override fun onBackPressed() {
        // 返回桌面，而不是关闭页面
        val home = Intent(Intent.ACTION_MAIN)
        home.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        home.addCategory(Intent.CATEGORY_HOME)
        startActivity(home)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // CODE_FIRST calls startLocating again whatever the user chose, and that method re-checks
        // the permission itself. CODE_THIRD opens the QR scanner only when all() finds every grant
        // result granted.
        if (requestCode == BaseActivity.CODE_FIRST) {
            startLocating()
        } else if (requestCode == BaseActivity.CODE_THIRD) {
            if (grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                startActivity(Intent(this, QRCodeScanActivity::class.java))
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }


    /**
     * A failed call shows the previously stored tripData again, so the travel tab keeps its last
     * data.
     */
    private val tripCallback = object : Callback<ApiResponse<JsonObject>> {
        override fun onFailure(call: Call<ApiResponse<JsonObject>>?, t: Throwable?) {
            if(content is TravelFragment) {
                (content as TravelFragment).showTravelData(tripData)
            }
        }

        override fun onResponse(call: Call<ApiResponse<JsonObject>>?, response: Response<ApiResponse<JsonObject>>?) {
            tripData = if(response!=null && response.isSuccessful && response.body()?.data!=null && response.body()!=null) response.body()!!.data else null
            if(content is TravelFragment) {
                (content as TravelFragment).showTravelData(tripData)
            }
        }

    }

    /**
     * Public so that other code can pass it to a request; both outcomes update hotels and refresh
     * HomeFragment only when it is the shown fragment.
     */
    val hotelsCallback = object : Callback<ApiResponse<Array<Promotion>>> {
        override fun onFailure(call: Call<ApiResponse<Array<Promotion>>>?, t: Throwable?) {
            hotels = emptyArray()
            if(content is HomeFragment) {
                (content as HomeFragment).setEventItems(hotels)
            }
        }

        override fun onResponse(call: Call<ApiResponse<Array<Promotion>>>?, response: Response<ApiResponse<Array<Promotion>>>?) {
            hotels = if(response != null && response.isSuccessful) response.body()?.data else emptyArray()
            if(content is HomeFragment) {
                (content as HomeFragment).setEventItems(hotels)
            }
        }

    }

    /**
     * Any failure, unsuccessful response or missing data leaves the travel tab on its plain icon.
     */
    val notificationCallback = object : Callback<ApiResponse<ApiResponse.NotificationSetting>> {
        override fun onFailure(call: Call<ApiResponse<ApiResponse.NotificationSetting>>?, t: Throwable?) {
            setTravelNotify(false)
        }

        override fun onResponse(call: Call<ApiResponse<ApiResponse.NotificationSetting>>?, response: Response<ApiResponse<ApiResponse.NotificationSetting>>?) {
            if(response != null && response.isSuccessful && response.body()?.data != null) {
                setTravelNotify(response.body()?.data!!.notification)
                return
            }
            setTravelNotify(false)
        }

    }

    /**
     * Created in the field initializer so it exists before onCreate enqueues the favourites
     * request.
     */
    private val favoriteCallback = CityListCallback()

    /**
     * A nested class, not an inner one, so it holds no reference to the activity. Failures are
     * ignored and earlier stored favourites remain; a success stores body data, which may be null.
     */
    class CityListCallback : Callback<ApiResponse<Array<Hotel>>> {
        override fun onFailure(call: Call<ApiResponse<Array<Hotel>>>?, t: Throwable?) {

        }

        override fun onResponse(call: Call<ApiResponse<Array<Hotel>>>?, response: Response<ApiResponse<Array<Hotel>>>?) {
            if(response!=null && response.isSuccessful) AppPreferences.setFavorHotels(response.body()?.data)
        }

    }

    /**
     * Only responses with result_code 0 and data are used. A recommended activity becomes pending
     * when its code differs from the stored history: with "A" stored and "B" received, "B" is
     * stored and the welcome shows if no greeting appeared yet; a later response with "B" changes
     * nothing.
     */
    private val homeDataCallback = object : Callback<ApiResponse<JsonObject>> {
        override fun onFailure(call: Call<ApiResponse<JsonObject>>?, t: Throwable?) {
            t.toString()
        }

        override fun onResponse(call: Call<ApiResponse<JsonObject>>?, response: Response<ApiResponse<JsonObject>>?) {
            if(response != null && response.isSuccessful && response.body()?.result_code == 0 && response.body()?.data!=null) {
                homeData = response.body()?.data
                if(response.body()?.data!!.has("recommended_activity")) {
                    val activity = Gson().fromJson<Channel>(response.body()?.data!!.get("recommended_activity"), Channel::class.java)
                    if(activity != null && !activity.code.isNullOrEmpty()) {
                        if((AppPreferences.getHistoryActivity()?:"") != activity?.code) {
                            AppPreferences.setHistoryActivity(activity?.code)
                            pendingActivity = activity
                        }
                    }
                }
                if(!greetingShown && pendingActivity!=null) {
                    if(!pendingActivity!!.code.isNullOrEmpty() && !pendingActivity!!.image.isNullOrEmpty() ) {
                        welcomeDialog.setActivityWelcome(pendingActivity).show()
                        pendingActivity = null
                    }
                }
                if ((content is HomeFragment)) {
                    (content as HomeFragment).adapter?.updateFromJson(response.body()?.data!!)
                }
            }
        }

    }

    /**
     * On a failed lookup the stored current location is cleared and locating is marked finished,
     * so the header stops showing progress.
     */
    private val cityLookupCallback = object : Callback<ApiResponse<ApiResponse.Greeting>> {
        override fun onFailure(call: Call<ApiResponse<ApiResponse.Greeting>>?, t: Throwable?) {
            locationDone = true
            locating = false
            AppPreferences.setCurrentLocation("")
            if ((content is HomeFragment)) {
                (content as HomeFragment).updateHeaderState(locationDone, locating, location!=null)
            }
        }

        // The server's city code is matched against the local city list. Home data is loaded
        // whenever result_code is 0 with data, even if no local city matched. Code 1002 shows the
        // server's message only while the home tab is visible.
        override fun onResponse(call: Call<ApiResponse<ApiResponse.Greeting>>?, response: Response<ApiResponse<ApiResponse.Greeting>>?) {
            if (response != null && response.isSuccessful) {
                if(response.body()?.result_code==0 && response.body()?.data != null) {
                    val city = LocalDataStore.findCity(this@MainActivity, response!!.body()!!.data!!.code, false)
                    if (city != null) {
                        currentCity = city
                        selectedCity = currentCity
                        // location was assigned in onLocationChanged before this request was sent,
                        // so it holds the fix that produced this lookup.
                        selectedCity!!.gaode_lat = location!!.latitude
                        selectedCity!!.gaode_lng = location!!.longitude
                        cityHelper.updateCity(city)

                        if ((content is HomeFragment)) {
                            (content as HomeFragment).adapter?.setCity(city)
                            // Current location and history city code are written only while
                            // HomeFragment is shown, whereas the history location below is written
                            // on any tab.
                            AppPreferences.setCurrentLocation(city.code)
                            AppPreferences.setHistoryCityCode(city.code)
                        }
                        val history = AppPreferences.getHistoryLocation()
                        if ((history?:"") != city.code) {
                            AppPreferences.setHistoryLocation(city.code)

                            pendingWelcome = response.body()!!.data
                        }
                    }
                    loadHomeData()
                }
                if(response.body()?.result_code==1002 && ((content is HomeFragment))) {
                    toast.showMessage(response?.body()?.result)
                }
            }
            // This runs for every response: the current location becomes the returned code, or
            // null when there is none, and locating ends. A pending greeting with text and image
            // is shown and sets greetingShown, which suppresses the activity welcome later.
            val code = response?.body()?.data?.code
            AppPreferences.setCurrentLocation(code)
            locationDone = true
            locating = false

            if(pendingWelcome != null && !pendingWelcome?.greeting.isNullOrEmpty() && !pendingWelcome?.image.isNullOrEmpty()) {
                greetingShown = true
                welcomeDialog.setLocationWelcome(pendingWelcome!!.greeting, pendingWelcome!!.image).show()
                pendingWelcome = null
            }
            if ((content is HomeFragment)) {
                (content as HomeFragment).updateHeaderState(locationDone, locating, location!=null)
            }
        }

    }

    /**
     * Created during field initialization on the main thread, so its messages run there. The first
     * message arrives at once and each tick reschedules itself one second later. With
     * refreshInterval 20, countdown falls from 20 to 0 over about twenty seconds; the next message
     * resets it and, only if locating is already false, marks locating done and refreshes the
     * header.
     */
    private val timerHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == timerWhat) {
                if (countdown > 0) {
                    countdown--
                    sendEmptyMessageDelayed(timerWhat, 1000)
                } else {
                    removeMessages(timerWhat)
                    countdown = refreshInterval
                    if (!locating) {
                        locationDone = true
                        locating = false
                        if (content is HomeFragment) {
                            (content as HomeFragment).updateHeaderState(locationDone, locating, location!=null)
                        }
                    }
                }
            }
        }
    }

    private val locationListener = object : AMapLocationListener {

        // Every callback cancels the countdown and resets it. A successful fix is used only while
        // locating is true. Province and city each fall back to the other when one is null.
        override fun onLocationChanged(loc: AMapLocation?) {
            timerHandler.removeMessages(timerWhat)
            countdown = refreshInterval
            StringBuilder("收取定位信息 ... ").append(loc)
            if(loc != null && loc.errorCode == 0) {
                if(locating) {
                    location = loc
                    // Fields are mapped as written: name is the city, address the district, phone
                    // the street and city the full address; a later reader of setLocationInfo sees
                    // this mapping.
                    var locationInfo = PoiInfo()
                    locationInfo.name = location?.city
                    locationInfo.address = location?.district
                    locationInfo.phone = location?.street
                    locationInfo.latitude = location?.latitude!!
                    locationInfo.longitude = location?.longitude!!
                    locationInfo.city = location?.address
                    AppPreferences.setLocationInfo(locationInfo)

                    initApi.getLocation(loc.province?:loc.city, loc.city?:loc.province, loc.district, loc.latitude, loc.longitude).enqueue(cityLookupCallback)
                }
            } else {
                // An error or a null fix clears the location and selected city and ends locating,
                // leaving currentCity unchanged.
                locationDone = true
                selectedCity = null
                locating = false
                location = null


                if ((content is HomeFragment)) {
                    (content as HomeFragment).updateHeaderState(locationDone, locating, location!=null)
                }
            }
            // The client is stopped after every callback, success or error, which matches the
            // single-fix option set in startLocating.
            locationClient!!.stopLocation()
        }

    }

}
