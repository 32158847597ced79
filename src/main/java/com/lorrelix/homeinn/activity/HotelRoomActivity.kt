/*
 * Shows one hotel's detail and bookable rooms, with the hotel code read from intent extras or from
 * a deep-link query. On each resume refreshHotelAndRooms decides what to fetch. A missing hotel
 * goes through loadHotelInfo, whose callback then calls loadRooms, while missing rooms alone go
 * straight to loadRooms; each callback pushes hotelInfo, rooms and the btg flag into
 * HotelRoomAdapter. The fields hotelInfo and rooms double as cache markers, with null meaning not
 * yet loaded, so clearing them is how the login alert, the date dialog and a refreshed date range
 * force a reload. Favorite and share buttons are rewired from the hotel data, and picking a room
 * asks the server for booking info before OrderSubmitActivity opens.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import com.an.xrecyclerview.view.XRecyclerView
import com.umeng.analytics.MobclickAgent
import com.umeng.socialize.UMShareAPI
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.HotelRoomAdapter
import com.lorrelix.homeinn.api.HotelAPIService
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.dialog.DateChoiceDialog
import com.lorrelix.homeinn.dialog.HomeInnAlertDialog
import com.lorrelix.homeinn.dialog.MemberPriceDialog
import com.lorrelix.homeinn.dialog.RoomDetailDialog
import com.lorrelix.homeinn.dialog.ScreenShareDialog
import com.lorrelix.homeinn.dialog.ServiceDetailDialog
import com.lorrelix.homeinn.dialog.ShareDialog
import com.lorrelix.homeinn.dialog.TellDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.BookingInfo
import com.lorrelix.homeinn.model.HotelInfo
import com.lorrelix.homeinn.model.MemberInfo
import com.lorrelix.homeinn.model.RoomInfo
import com.lorrelix.homeinn.model.UserPrefs
import com.lorrelix.homeinn.util.AppPreferences
import com.lorrelix.homeinn.util.DateRange
import com.lorrelix.homeinn.util.HotelUtils
import com.lorrelix.homeinn.util.ScreenShotManager
import java.util.Calendar
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Relies on BaseActivity's showState to switch between loading, content and error views, and
 * overrides its onRetry hook to restart loading.
 */
class HotelRoomActivity : BaseActivity() {

    private lateinit var roomAdapter: HotelRoomAdapter
    /**
     * Running total of vertical scroll in pixels, built from onScrolled deltas. It is reset to 0
     * wherever the list is scrolled back to position 0, so the title bar fade stays in step with
     * the list.
     */
    private var scrollY = 0

    /**
     * Set once from the sale_type extra. 0 fetches regular rooms for the chosen dates, 1 fetches
     * hourly rooms and 2 fetches limited rooms. The value also goes to the adapter and gates
     * onRoomSelected.
     */
    private var saleType: Int = 0
    private lateinit var toast: ToastDialog
    private lateinit var name: String
    private lateinit var code: String
    private lateinit var roomDialog: RoomDetailDialog
    private lateinit var memberDialog: MemberPriceDialog
    /**
     * Room picked in onRoomSelected, passed on to OrderSubmitActivity once booking info arrives.
     */
    private var selectedRoom: RoomInfo? = null
    private lateinit var userApi: UserAPIService
    private lateinit var hotelApi: HotelAPIService
    private lateinit var tellAlert: TellDialog
    internal lateinit var loginAlert: HomeInnAlertDialog
    /**
     * Null until hotelInfoCallback succeeds, and set back to null to force loadHotelInfo on the
     * next refresh.
     */
    private var hotelInfo: HotelInfo? = null
    /**
     * Reloaded from AppPreferences on every refreshHotelAndRooms, so a login made in LoginActivity
     * is seen when this screen resumes.
     */
    internal var user: MemberInfo? = null
    /**
     * Tag data looked up by the user's token. Its must_pay flag decides payment when the chosen
     * sale has no must_pay rule of its own.
     */
    private var member: UserPrefs? = null
    /**
     * Null means not loaded and triggers loadRooms. The callbacks store an empty array on error,
     * so a failed load is not retried on every resume.
     */
    private var rooms: Array<RoomInfo>? = null
    /**
     * Snapshot of the date range taken in refreshHotelAndRooms, compared against DateRange when
     * the date dialog closes.
     */
    private var calendars: Array<Calendar>? = null
    /**
     * Attached while the favorite button is not selected. The button's listener is removed before
     * the request so repeated taps cannot post twice; favoriteAddCallback puts a listener back
     * whatever the outcome. Without a logged-in user the login prompt opens instead.
     */
    private val favoriteAddListener: View.OnClickListener = View.OnClickListener {
        MobclickAgent.onEvent(this, "book_detail_hotel_favorite")
        if (user != null) {
            findViewById<ImageButton>(R.id.favorite_btn).setOnClickListener(null)
            userApi.postAddFavoriteHotel(user?.auth_token ?: "", code).enqueue(favoriteAddCallback)
        } else {
            loginAlert.show()
        }
    }
    /**
     * True while a room-info request from onRoomSelected is in flight; roomInfoCallback clears it
     * on every outcome.
     */
    internal var booking: Boolean = false
    /**
     * Taken from the regular rooms response and handed to the adapter as 1 or 0 in each setData
     * call that passes a mode.
     */
    private var btg: Boolean = false

    /**
     * Sale chosen in onRoomSelected; together with salePos and submitType it is forwarded as
     * extras to OrderSubmitActivity.
     */
    private var saleCode: String? = null
    private var salePos: Int = -1
    private var submitType: Int = 0
    private lateinit var serviceDialog: ServiceDetailDialog
    private lateinit var shareDialog: ShareDialog
    private lateinit var scShareDialog: ScreenShareDialog

    /**
     * Attached while the hotel is a favorite. It detaches itself until favoriteDelCallback
     * reattaches a listener, and it sends an empty token when no user is logged in.
     */
    private val favoriteRemoveListener: View.OnClickListener = View.OnClickListener {
        findViewById<ImageButton>(R.id.favorite_btn).setOnClickListener(null)
        userApi.postDelFavoriteHotel(user?.auth_token ?: "", code).enqueue(favoriteDelCallback)
    }
    private lateinit var metrics: DisplayMetrics
    private lateinit var dateChoiceDialog: DateChoiceDialog
    internal lateinit var dialog: HomeInnAlertDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created before the code check so the error message can be shown when the activity backs
        // out.
        toast = ToastDialog(this)
        var code = intent.getStringExtra("hotel_code")
        var name = intent.getStringExtra("hotel_name")
        // A non-empty code query parameter on the launching URI replaces both extras. A missing
        // hotel_name parameter then gives an empty name rather than null.
        intent.data?.let { uri ->
            val code2 =  uri.getQueryParameter("code")
            val name2 =  uri.getQueryParameter("hotel_name")?:""
            if (!code2.isNullOrEmpty()){
                code = code2
                name = name2
            }
        }
        // Backing out here happens before setContentView, which is why onResume, onPause and
        // onDestroy guard lateinit fields with isInitialized.
        if (code ==null||name ==null){
            toast.showMessage("酒店信息错误") {
                onBackPressed()
            }
            return
        }else{
            this.name = name
            this.code = code
        }
        setContentView(R.layout.activity_hotel_room)
        saleType = intent.getIntExtra("sale_type",0)
        roomAdapter = HotelRoomAdapter(this,saleType).apply {
            onCallClick = {
                MobclickAgent.onEvent(this@HotelRoomActivity,"book_detail_tell")
                if (!it.isNullOrEmpty()){
                    // An empty number leaves whatever the tell dialog already holds, and the
                    // dialog is shown anyway.
                    tellAlert.setHotelTell(it)
                }
                tellAlert.show()
            }
            onIconsClick = {
                MobclickAgent.onEvent(this@HotelRoomActivity, "book_detail_hotel_service")
                serviceDialog.show(it)
            }
            onPriceClick = {
                MobclickAgent.onEvent(this@HotelRoomActivity,"book_detail_price_detail")
                if (it.price.isNotEmpty()) {
                    memberDialog.setRoom(it.room_name)
                    memberDialog.setMemberPrice(it.price)
                    memberDialog.show()
                }
            }
            // The dialog receives the hotel code and room type; before the hotel has loaded, the
            // code passed is null.
            onRoomClick = {
                val params =HashMap<String,String>().apply {
                    put("type","info")
                }
                MobclickAgent.onEvent(this@HotelRoomActivity,"room_check",params)
                roomDialog.show(hotelInfo?.code,it.room_type)
            }
            onDateClick = {
                MobclickAgent.onEvent(this@HotelRoomActivity,"book_detail_date")
                dateChoiceDialog.show()
            }
            onSaleClick = RoomActionHandler(this@HotelRoomActivity)
            onRetryClick = { loadRooms() }
        }

        findViewById<XRecyclerView>(R.id.room_rv).apply {
            layoutManager = LinearLayoutManager(this@HotelRoomActivity)
            setPullLoadMoreEnable(false)
            setPullRefreshEnable(false)
            adapter = roomAdapter
        }
        // Each screenshot taken while this screen is resumed hands its file path to the screenshot
        // share dialog. Observing starts in onResume and stops in onPause.
        fkScShot = ScreenShotManager.create(this){path->
            scShareDialog.setShareData(path)
            scShareDialog.show()
        }
        toast = ToastDialog(this)
        userApi = ServiceFactory.getUserService()
        hotelApi = ServiceFactory.getHotelService()
        tellAlert = TellDialog(this)
        // Confirming opens LoginActivity and clears rooms. When refreshHotelAndRooms runs on
        // return, the rooms are fetched again with the new user's token and level.
        loginAlert = HomeInnAlertDialog(this)
                .setContent(R.string.label_unlogin_alert)
                .setSecondButton(R.string.label_yes, View.OnClickListener {
                    val intent = Intent(this@HotelRoomActivity, LoginActivity::class.java)
                    intent.putExtra("back_type", true)
                    startActivity(intent)
                    rooms =null
                    roomAdapter.setData(hotelInfo, rooms, if (btg) 1 else 0)
                })
                .setFirstButton(R.string.label_cancel, null)
        shareDialog = ShareDialog(this)
        scShareDialog = ScreenShareDialog(this)
        showState(STATE_CONTENT)
        findViewById<TextView>(R.id.detail_title).text = this.name
        // The title starts fully transparent to match the transparent bar at the top of the list.
        findViewById<TextView>(R.id.detail_title).setTextColor(Color.argb(0x00, 62, 26, 29))
        metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        // Fade thresholds in pixels are half the screen width and the bar height. For a
        // 1080-pixel-wide screen with a 120-pixel bar, downloadDist is 540.
        val downloadDist = (metrics.widthPixels / 2f).toInt()
        val toolbarHeight = resources.getDimensionPixelSize(R.dimen.title_height)
        findViewById<XRecyclerView>(R.id.room_rv).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Summed from deltas, with negative totals clamped to 0.
                scrollY += dy
                if (scrollY < 0) {
                    scrollY = 0
                }
                val toolbarColor : Int
                // With the numbers above, the bar is opaque with dark icons from 420 pixels and
                // transparent with white icons on round backgrounds up to 300. Between the two
                // only the background alpha is recomputed, and the icons keep whichever set was
                // applied last.
                toolbarColor = if (scrollY >= downloadDist - toolbarHeight) {
                    findViewById<ImageButton>(R.id.back_btn).setImageResource(R.drawable.ic_arrow_left_normal)
                    findViewById<ImageButton>(R.id.back_btn).setBackgroundResource(0)
                    findViewById<ImageButton>(R.id.share_btn).setImageResource(R.drawable.share_normal_btn)
                    findViewById<ImageButton>(R.id.share_btn).setBackgroundResource(0)
                    findViewById<ImageButton>(R.id.favorite_btn).setImageResource(R.drawable.ic_favorite_24dp)
                    findViewById<ImageButton>(R.id.favorite_btn).setBackgroundResource(R.drawable.room_favor_sp_bg)
                    Color.argb(0xFF,0xFF,0xFF,0xFF)
                } else if (scrollY <= downloadDist - toolbarHeight * 2) {
                    findViewById<ImageButton>(R.id.back_btn).setImageResource(R.drawable.ic_arrow_left_white)
                    findViewById<ImageButton>(R.id.back_btn).setBackgroundResource(R.drawable.room_btn_bg)
                    findViewById<ImageButton>(R.id.share_btn).setImageResource(R.drawable.share_white_btn)
                    findViewById<ImageButton>(R.id.share_btn).setBackgroundResource(R.drawable.room_btn_bg)
                    findViewById<ImageButton>(R.id.favorite_btn).setImageResource(R.drawable.favorite_btn)
                    findViewById<ImageButton>(R.id.favorite_btn).setBackgroundResource(R.drawable.room_favor_nr_bg)
                     Color.argb(0x00,0xFF,0xFF,0xFF)
                } else {
                    val progress = (scrollY - downloadDist + toolbarHeight).toFloat() / toolbarHeight
                    Color.argb((0xFF * progress).toInt(),0xFF,0xFF,0xFF)
                }
                findViewById<FrameLayout>(R.id.room_title_layout).setBackgroundColor(toolbarColor)

                // The title fades on its own thresholds: invisible up to 540, fully shown from
                // 660, and at 600 its alpha is 60 / 120 * 255 = 127.
                val titleColor : Int = if (scrollY >=  downloadDist + toolbarHeight ) {
                     Color.argb(0xFF,62,26,29)
                } else if (scrollY <= downloadDist) {
                    Color.argb(0x00, 62, 26, 29)
                } else {
                    Color.argb(((scrollY-downloadDist) / toolbarHeight.toFloat() * 255f).toInt(), 62, 26, 29)
                }
                findViewById<TextView>(R.id.detail_title).setTextColor(titleColor)
            }
        })
        // the title bar swallows touches so they do not reach the list below
        findViewById<FrameLayout>(R.id.room_title_layout).setOnTouchListener { _, _ -> true }
        findViewById<ImageButton>(R.id.back_btn).setOnClickListener { onBackPressed() }
        // hotelInfo is still null here, so both buttons start with no click listener until the
        // hotel loads.
        updateFavoriteButton(hotelInfo)
        updateShareButton(hotelInfo)
        dateChoiceDialog = DateChoiceDialog(this)
        dateChoiceDialog.setOnDismissListener {
            // Reloads only when the chosen dates differ from the snapshot. Clearing calendars
            // makes refreshHotelAndRooms take a new snapshot. Clearing rooms makes it fetch rooms
            // for the new dates.
            if (!HotelUtils.sameDates(DateRange.getRange(), calendars)) {
                calendars = null
                rooms = null
                refreshHotelAndRooms()
            }
        }
        roomDialog = RoomDetailDialog(this,R.style.FullDialog_Bottom, hotelApi)
        memberDialog = MemberPriceDialog(this)
        serviceDialog = ServiceDetailDialog(this)
    }

    /**
     * Runs on every resume, including the return from LoginActivity, so the user, the dates and
     * any cleared caches are re-evaluated. The isInitialized check skips everything when onCreate
     * backed out early.
     */
    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
        if (!::fkScShot.isInitialized) return
        fkScShot.startObserving()
        refreshHotelAndRooms()
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
        if (::fkScShot.isInitialized) fkScShot.stopObserving()
    }

    /**
     * Forwards every activity result to UMShareAPI so its share callbacks can complete.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data)
    }

    /**
     * tellAlert and scShareDialog are uninitialized when onCreate backed out early, hence the
     * checks; toast is always created first.
     */
    override fun onDestroy() {
        super.onDestroy()
        toast.dismiss()
        if (::tellAlert.isInitialized) tellAlert.dismiss()
        if (::scShareDialog.isInitialized) scShareDialog.dismiss()
    }

    /**
     * Retry restarts at the hotel fetch, which also reloads the rooms through its callback.
     */
    override fun onRetry() {
        loadHotelInfo()
    }

    /**
     * Decides what to fetch from the cached state, then renders the cache.
     */
    private fun refreshHotelAndRooms() {
        user = AppPreferences.getUserData()
        member = AppPreferences.getUserTagForToken(user?.auth_token)
        // When DateRange.refresh reports true, both caches are dropped so the hotel and the rooms
        // are fetched again.
        val refreshed = DateRange.refresh()
        if (calendars == null) {
            val range = DateRange.getRange()
            // Each Calendar is a new instance copied by time, so later changes to the shared range
            // do not alter the snapshot.
            val calendarRange = range.mapTo(ArrayList(range.size), {
                Calendar.getInstance().apply {
                    setTime(it.time)
                }
            })
            calendars = calendarRange.toTypedArray()
        }
        if (refreshed) {
            hotelInfo = null
            rooms = null
        }
        // The hotel must be loaded before the rooms. loadHotelInfo fetches the hotel and its
        // callback then calls loadRooms. When only the rooms are missing, just they are fetched.
        if (hotelInfo == null) {
            loadHotelInfo()
        } else if (rooms == null) {
            loadRooms()
        }
        // Rendered straight away, so the adapter shows what is cached, nulls included, while
        // requests run.
        roomAdapter.setData(hotelInfo, rooms, if (btg) 1 else 0)
    }

    /**
     * Puts the bar in its fully scrolled look, with an opaque title and dark icons, while the list
     * is cleared. hotelInfoCallback switches the bar back to the transparent look on success.
     * Scrolling to the top and zeroing scrollY restarts the fade calculation from 0.
     */
    private fun loadHotelInfo() {
        showState(STATE_LOADING)
        findViewById<TextView>(R.id.detail_title).setTextColor(Color.argb(0xFF,62,26,29))
        findViewById<ImageButton>(R.id.back_btn).setImageResource(R.drawable.ic_arrow_left_normal)
        findViewById<ImageButton>(R.id.back_btn).setBackgroundResource(0)
        findViewById<ImageButton>(R.id.share_btn).setImageResource(R.drawable.share_normal_btn)
        findViewById<ImageButton>(R.id.share_btn).setBackgroundResource(0)
        findViewById<ImageButton>(R.id.favorite_btn).setImageResource(R.drawable.ic_favorite_24dp)
        findViewById<ImageButton>(R.id.favorite_btn).setBackgroundResource(R.drawable.room_favor_sp_bg)
        findViewById<XRecyclerView>(R.id.room_rv).layoutManager.scrollToPosition(0)
        scrollY = 0
        // Clearing the adapter hides the previous hotel while the new one loads.
        roomAdapter.setData(null, null,if (btg) 1 else 0)
        hotelApi.getHotelInfo(code).enqueue(hotelInfoCallback)
    }

    private fun loadRooms() {
        showState(STATE_LOADING)
        // A saleType other than 0, 1 or 2 sends no request and leaves the loading state shown.
        when(saleType){
            0->{
                // Indices 1 and 2 of the range are sent as start_date and end_date in yyyy-MM-dd
                // format, so the range needs at least three entries.
                val calendarRange = DateRange.getRange()
                hashMapOf(Pair("auth_token", user?.auth_token ?: ""),
                        Pair("hotel_code", code),
                        Pair("start_date", HotelUtils.formatDate(calendarRange[1], "yyyy-MM-dd")),
                        Pair("end_date", HotelUtils.formatDate(calendarRange[2], "yyyy-MM-dd")),
                        Pair("account_level", if (user != null) user!!.account_level.toString() else "")
                ).apply {
                    // tags is only sent when the logged-in user has some; a guest sends an empty
                    // token and an empty account level.
                    if (user != null && !user!!.tags.isNullOrEmpty()) {
                        put("tags", user!!.tags!!)
                    }
                }.let {
                    findViewById<XRecyclerView>(R.id.room_rv).layoutManager.scrollToPosition(0)
                    scrollY = 0
                    // The previous rooms are cleared and the list is scrolled to the top, so the
                    // new results start from the unscrolled bar state.
                    roomAdapter.setData(hotelInfo, null, if (btg) 1 else 0)
                    hotelApi.getHotelRoom(it).enqueue(roomCallback)
                }
            }
            1->{
                val calendarRange = DateRange.buildRange()
                hashMapOf(Pair("auth_token", user?.auth_token ?: ""),
                        Pair("hotel_code", code),
                        Pair("start_date", HotelUtils.formatDate(calendarRange[1], "yyyy-MM-dd")),
                        Pair("end_date", HotelUtils.formatDate(calendarRange[2], "yyyy-MM-dd")),
                        Pair("account_level", if (user != null) user!!.account_level.toString() else "")
                ).apply {
                    if (user != null && !user!!.tags.isNullOrEmpty()) {
                        put("tags", user!!.tags!!)
                    }
                }.let {
                    findViewById<XRecyclerView>(R.id.room_rv).layoutManager.scrollToPosition(0)
                    scrollY = 0
                    roomAdapter.setData(hotelInfo, null)
                    // The hourly and limited lists are requested by hotel code and token only.
                    // Both are answered through hourRoomCallback, which does not change btg.
                    hotelApi.getHourHotelRoom(code, user?.auth_token ?: "").enqueue(hourRoomCallback)
                }

            }
            2->{
                findViewById<XRecyclerView>(R.id.room_rv).layoutManager.scrollToPosition(0)
                scrollY = 0
                roomAdapter.setData(hotelInfo, null)
                hotelApi.getLimitHotelRoom(code, if (user != null) user!!.auth_token else "").enqueue(hourRoomCallback)
            }
        }

    }

    /**
     * The selected state and the listener come from the locally stored favorites, so a tap either
     * adds or removes the hotel. Without hotel data the button does nothing on tap.
     */
    private fun updateFavoriteButton(hotel: HotelInfo?) {
        if (hotel != null) {
            if (AppPreferences.isFavorHotel(hotel.code)) {
                findViewById<ImageButton>(R.id.favorite_btn).isSelected = true
                findViewById<ImageButton>(R.id.favorite_btn).setOnClickListener(favoriteRemoveListener)
            } else {
                findViewById<ImageButton>(R.id.favorite_btn).isSelected = false
                findViewById<ImageButton>(R.id.favorite_btn).setOnClickListener(favoriteAddListener)
            }
        } else {
            findViewById<ImageButton>(R.id.favorite_btn).setOnClickListener(null)
        }
    }

    /**
     * Share content is filled from the loaded hotel before the button becomes clickable.
     */
    private fun updateShareButton(hotel: HotelInfo?) {
        if (hotel != null) {
            shareDialog.setShareContent(hotel)
            findViewById<ImageButton>(R.id.share_btn).setOnClickListener{
                MobclickAgent.onEvent(this,"book_detail_hotel_share")
                shareDialog.show()
            }
        } else {
            findViewById<ImageButton>(R.id.share_btn).setOnClickListener(null)
        }
    }

    /**
     * On server success the button flips to not-favorite and the favorites list is fetched again
     * via MainActivity.CityListCallback. On a server error, a bad HTTP response or a network
     * failure, the button goes back to its favorite state with the remove listener. A server error
     * shows the server's text when one was sent.
     */
    private val favoriteDelCallback = object : Callback<ApiResponse<Any>> {
        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            if (response != null && response.isSuccessful) {
                if (response.body()?.result_code == 0) {
                    findViewById<ImageButton>(R.id.favorite_btn).isSelected = false
                    findViewById<ImageButton>(R.id.favorite_btn).setOnClickListener(favoriteAddListener)
                    userApi.getFavoriteHotels(user?.auth_token ?: "", 0).enqueue(MainActivity.CityListCallback())
                } else {
                    if (!response.body()?.result.isNullOrEmpty()) {
                        toast.showMessage(response.body()?.result)
                    } else {
                        toast.showMessageRes(R.string.warning_favorite_add_failed)
                    }
                    findViewById<ImageButton>(R.id.favorite_btn).isSelected = true
                    findViewById<ImageButton>(R.id.favorite_btn).setOnClickListener(favoriteRemoveListener)
                }
            } else {
                toast.showMessageRes(R.string.label_api_no_response)
                findViewById<ImageButton>(R.id.favorite_btn).isSelected = true
                findViewById<ImageButton>(R.id.favorite_btn).setOnClickListener(favoriteRemoveListener)
            }
        }

        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
            toast.showMessageRes(R.string.label_api_no_response)
            findViewById<ImageButton>(R.id.favorite_btn).isSelected = true
            findViewById<ImageButton>(R.id.favorite_btn).setOnClickListener(favoriteRemoveListener)
        }
    }

    /**
     * Mirrors favoriteDelCallback. Success marks the hotel as a favorite and refreshes the
     * favorites list. Every failure restores the unselected state and the add listener, so the
     * user can tap again.
     */
    private val favoriteAddCallback = object : Callback<ApiResponse<Any>> {
        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            if (response != null && response.isSuccessful) {
                if (response.body()?.result_code == 0) {
                    findViewById<ImageButton>(R.id.favorite_btn).isSelected = true
                    findViewById<ImageButton>(R.id.favorite_btn).setOnClickListener(favoriteRemoveListener)
                    userApi.getFavoriteHotels(user?.auth_token ?: "", 0).enqueue(MainActivity.CityListCallback())
                } else {
                    if (!response.body()?.result.isNullOrEmpty()) {
                        toast.showMessage(response.body()?.result)
                    } else {
                        toast.showMessageRes(R.string.warning_favorite_add_failed)
                    }
                    findViewById<ImageButton>(R.id.favorite_btn).isSelected = false
                    findViewById<ImageButton>(R.id.favorite_btn).setOnClickListener(favoriteAddListener)
                }
            } else {
                toast.showMessageRes(R.string.label_api_no_response)
                findViewById<ImageButton>(R.id.favorite_btn).isSelected = false
                findViewById<ImageButton>(R.id.favorite_btn).setOnClickListener(favoriteAddListener)
            }
        }

        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
            toast.showMessageRes(R.string.label_api_no_response)
            findViewById<ImageButton>(R.id.favorite_btn).isSelected = false
            findViewById<ImageButton>(R.id.favorite_btn).setOnClickListener(favoriteAddListener)
        }
    }

    private val roomCallback = object : Callback<ApiResponse<ApiResponse.RoomsPromo>> {
        override fun onResponse(call: Call<ApiResponse<ApiResponse.RoomsPromo>>, response: Response<ApiResponse<ApiResponse.RoomsPromo>>?) {
            // btg is reset first so an error response never keeps the flag from an earlier load.
            btg = false
            if (response != null && response.isSuccessful) {
                if (response.body()?.result_code == 0 && response.body()?.data != null) {
                    val data = response.body()!!.data!!
                    rooms = data.rooms
                    btg = data.is_btg
                    // A non-empty promo description is shown as a toast.
                    if (!data.promo.desc.isNullOrEmpty()){
                        toast.showMessage(data.promo.desc)
                    }
                } else {
                    // An empty array marks the rooms as loaded, so resuming shows the error
                    // instead of refetching. The server's result text is shown with the no-data
                    // icon when present.
                    rooms = arrayOf()
                    if (!response.body()?.result.isNullOrEmpty()) {
                        roomAdapter.showError(response.body()?.result, R.drawable.no_data_icon)
                    } else {
                        roomAdapter.showError(getString(R.string.label_api_no_response))
                    }
                }
            } else {
                rooms = arrayOf()
                roomAdapter.showError(getString(R.string.label_api_no_response))
            }
            roomAdapter.setData(hotelInfo, rooms, if (btg) 1 else 0)
            showState(STATE_CONTENT)
        }

        override fun onFailure(call: Call<ApiResponse<ApiResponse.RoomsPromo>>?, t: Throwable?) {
            rooms = arrayOf()
            btg = false
            roomAdapter.setData(hotelInfo, rooms, if (btg) 1 else 0)
            showState(STATE_CONTENT)
        }
    }

    private val hourRoomCallback = object : Callback<ApiResponse<Array<RoomInfo>>> {
        override fun onResponse(call: Call<ApiResponse<Array<RoomInfo>>>, response: Response<ApiResponse<Array<RoomInfo>>>?) {
            if (response != null && response.isSuccessful) {
                // A successful but empty list is treated like an error, so the adapter shows the
                // server's message or the fallback text.
                if (response.body()?.result_code == 0 && response.body()?.data != null && !response.body()?.data.isNullOrEmpty()) {
                    rooms = response.body()!!.data!!
                } else {
                    rooms = arrayOf()
                    if (!response.body()?.result.isNullOrEmpty()) {
                        roomAdapter.showError(response.body()?.result, R.drawable.no_data_icon)
                    } else {
                        roomAdapter.showError(getString(R.string.label_api_no_response))
                    }
                }
            } else {
                rooms = arrayOf()
                roomAdapter.showError(getString(R.string.label_api_no_response))
            }
            roomAdapter.setData(hotelInfo, rooms,if (btg) 1 else 0)
            showState(STATE_CONTENT)
        }

        override fun onFailure(call: Call<ApiResponse<Array<RoomInfo>>>?, t: Throwable?) {
            rooms = arrayOf()
            roomAdapter.showError(getString(R.string.label_api_no_response))
            roomAdapter.setData(hotelInfo, rooms)
            showState(STATE_CONTENT)
        }
    }

    /**
     * On result_code 0 the hotel is stored, the bar switches to its transparent top-of-list look
     * with white icons, and loadRooms follows. A server error shows a custom empty state: the
     * server text with the no-data icon, or the fallback text with the no-network icon. Favorite
     * and share buttons are rewired on every outcome and lose their listeners when hotelInfo is
     * null.
     */
    private val hotelInfoCallback = object : Callback<ApiResponse<HotelInfo>> {
        override fun onResponse(call: Call<ApiResponse<HotelInfo>>?, response: Response<ApiResponse<HotelInfo>>?) {
            if (response != null && response.isSuccessful) {
                if (response.body()?.result_code == 0) {
                    hotelInfo = response.body()?.data ?: null
                    roomAdapter.setData(hotelInfo, null, if (btg) 1 else 0)
                    findViewById<TextView>(R.id.detail_title).setTextColor(
                            Color.argb(0x00,62,26,29)
                    )
                    findViewById<ImageButton>(R.id.back_btn).setImageResource(R.drawable.ic_arrow_left_white)
                    findViewById<ImageButton>(R.id.back_btn).setBackgroundResource(R.drawable.room_btn_bg)
                    findViewById<ImageButton>(R.id.share_btn).setImageResource(R.drawable.share_white_btn)
                    findViewById<ImageButton>(R.id.share_btn).setBackgroundResource(R.drawable.room_btn_bg)
                    findViewById<ImageButton>(R.id.favorite_btn).setImageResource(R.drawable.favorite_btn)
                    findViewById<ImageButton>(R.id.favorite_btn).setBackgroundResource(R.drawable.room_favor_nr_bg)
                    loadRooms()
                } else {
                    hotelInfo = null
                    val msg: String
                    val icon: Int
                    if (!response.body()?.result.isNullOrEmpty()) {
                        msg = response.body()!!.result!!
                        icon = R.drawable.no_data_icon
                    } else {
                        icon = R.drawable.no_network_icon
                        msg = getString(R.string.label_api_no_response)
                    }
                    showState(STATE_EMPTY_CUSTOM, icon, msg, 0)
                }
            } else {
                hotelInfo = null
                showState(STATE_NO_RESPONSE)
            }
            updateFavoriteButton(hotelInfo)
            updateShareButton(hotelInfo)
        }

        override fun onFailure(call: Call<ApiResponse<HotelInfo>>?, t: Throwable?) {
            hotelInfo = null
            showState(STATE_NO_RESPONSE)
            updateFavoriteButton(hotelInfo)
            updateShareButton(hotelInfo)
        }
    }

    /**
     * Only saleType 0 books; other types return without effect. pos selects one of the room's sale
     * offers. A pos outside room.sale gives an empty sale code, so pos -1 books the room without a
     * sale.
     */
    internal fun onRoomSelected(room: RoomInfo, pos: Int, submit: Int) {
        when(saleType){
            0 ->{
                salePos = pos
                selectedRoom = room
                submitType = submit

                val sale = if (pos in 0 until room.sale.size) room.sale[pos] else null
                saleCode = if (sale == null) "" else sale.code
                MobclickAgent.onEvent(this, "book_detail_room_book")
                booking = true
                val range = DateRange.getRange()
                val bookParams = hashMapOf<String, Any?>(Pair("auth_token", user!!.auth_token), Pair("hotel_code", code),
                        Pair("start_date", HotelUtils.formatDate(DateRange.getRange()[1], "yyyy-MM-dd")),
                        Pair("end_date", HotelUtils.formatDate(DateRange.getRange()[2], "yyyy-MM-dd")))
                if (!saleCode.isNullOrEmpty()) {
                    bookParams["sale_code"] = saleCode!!
                }
                bookParams["room_type"] = room.room_type
                // the sale's own rule wins; otherwise the member's setting applies
                val mustPay = if (salePos >= 0 && room.sale[salePos].rules != null && room.sale[salePos].rules!!.must_pay) {
                    "1"
                } else if (user != null && member != null) {
                    if (member!!.must_pay) "1" else "0"
                } else {
                    "0"
                }
                // Example: when offer 0 has rules.must_pay set to true, the value is "1". When pos
                // is -1 and the member's must_pay is false, it is "0". A guest gets "0" whenever
                // no sale rule applies.
                bookParams["must_pay"] = mustPay
                bookParams["kind"] = submitType

                // This map is what getRoomInfo receives, with sale_code, must_pay, kind and the
                // optional tags all as strings.
                hashMapOf(Pair("auth_token", user?.auth_token ?: ""),
                        Pair("hotel_code", code),
                        Pair("start_date", HotelUtils.formatDate(range[1], "yyyy-MM-dd")),
                        Pair("end_date", HotelUtils.formatDate(range[2], "yyyy-MM-dd")),
                        Pair("sale_code", if (!saleCode.isNullOrEmpty()) saleCode!! else ""),
                        Pair("room_type",room.room_type),
                        Pair("must_pay", mustPay)
                ).apply {
                    if (user != null && !user!!.tags.isNullOrEmpty()) {
                        put("tags", user!!.tags!!)
                    }
                    put("kind", submitType.toString())
                }.let {
                    // The loading view stays until roomInfoCallback switches back to content.
                    showState(STATE_LOADING)
                    hotelApi.getRoomInfo(it).enqueue(roomInfoCallback)
                }
            }
        }

    }

    /**
     * booking is cleared first on every outcome. Only a response with non-empty info opens
     * OrderSubmitActivity, carrying the hotel, the selected room and the booking info as
     * serializables, plus the sale code, sale position and submit type chosen in onRoomSelected.
     */
    private val roomInfoCallback = object : Callback<ApiResponse<BookingInfo>> {
        override fun onResponse(call: Call<ApiResponse<BookingInfo>>?, response: Response<ApiResponse<BookingInfo>>?) {
            booking = false
            if (response != null && response.isSuccessful) {
                if (response.body()?.result_code == 0 && response.body()?.data != null) {
                    if (!response.body()?.data!!.info.isNullOrEmpty()) {
                        val intent = Intent()
                        val hotelItem = response.body()?.data
                        showState(STATE_CONTENT)
                        intent.setClass(this@HotelRoomActivity, OrderSubmitActivity::class.java)
                        val bundle = Bundle().apply {
                            putSerializable("hotel_item", hotelInfo)
                            putSerializable("room_item", selectedRoom)
                            putSerializable("info_item", hotelItem)
                        }
                        intent.putExtra("sale_code", saleCode)
                        intent.putExtra("sale_pos", salePos)
                        intent.putExtra("submit_type", submitType)
                        intent.putExtras(bundle)
                        startActivity(intent)
                    } else {
                        showState(STATE_CONTENT)
                        toast.showMessage(getString(R.string.warning_get_room_failed))
                    }
                } else {
                    showState(STATE_CONTENT)
                    if (!response.body()?.result.isNullOrEmpty()) {
                        toast.showMessage(response.body()?.result)
                    } else {
                        toast.showMessage(getString(R.string.warning_get_room_failed))
                    }
                }
            } else {
                showState(STATE_CONTENT)
                toast.showMessage(getString(R.string.label_api_no_response))
            }
        }

        override fun onFailure(call: Call<ApiResponse<BookingInfo>>?, t: Throwable?) {
            booking = false
            showState(STATE_CONTENT)
            toast.showMessage(getString(R.string.label_api_no_response))
        }
    }

    /**
     * Created in onCreate after the code check. It stays uninitialized when the activity backs out
     * early, which onResume and onPause test for.
     */
    private lateinit var fkScShot : ScreenShotManager
}
