/*
 * Shows one hotel and the shops near it on a map, with a list below the map that can be resized
 * and that loads pages of shops from a map service. onCreate reads the hotel position from the
 * launching intent and wires the map, the list, the expand/collapse animations and the navigation
 * dialog, then requests page 0. Each request goes through loadNearbyShops into the single
 * responseCallback, which redraws every marker and refills the adapter. The animating flag is
 * shared by the resize button, list clicks, marker clicks and the navigate button, and blocks each
 * of them while the list is changing height. The map view's lifecycle calls are forwarded from the
 * matching activity callbacks.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.LinearLayout
import android.widget.ZoomControls
import com.amap.api.maps2d.AMap
import com.amap.api.maps2d.CameraUpdateFactory
import com.amap.api.maps2d.MapView
import com.amap.api.maps2d.model.BitmapDescriptorFactory
import com.amap.api.maps2d.model.LatLng
import com.amap.api.maps2d.model.MarkerOptions
import com.an.xrecyclerview.view.XRecyclerView
import com.bthhotels.rulv.R as RulvR
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.NearbyAdapter
import com.lorrelix.homeinn.api.MapAPIService
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.BaseDialog
import com.lorrelix.homeinn.base.toast.ProgressDialog
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.ShopInfo
import com.lorrelix.homeinn.model2.PoiInfo
import com.lorrelix.homeinn.util.AppPreferences
import com.lorrelix.homeinn.util.HotelUtils
import com.lorrelix.homeinn.view.CollapseAnimation
import com.lorrelix.homeinn.view.ExpandAnimation
import kotlinx.android.synthetic.main.activity_nearby.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class NearbyActivity : BaseActivity() {

    private lateinit var mapView: MapView
    private lateinit var map: AMap
    private lateinit var displayMetrics: DisplayMetrics
    private lateinit var toast: ToastDialog
    private lateinit var expand: ExpandAnimation
    private lateinit var collapse: CollapseAnimation
    private lateinit var navigateAlert: BaseDialog
    private lateinit var navigater: View
    private lateinit var progressDialog: ProgressDialog
    private lateinit var adapter: NearbyAdapter
    private lateinit var mapApi: MapAPIService
    /**
     * Holds only the most recent request, so onDestroy can cancel only that one.
     */
    private var nearbyCall: Call<ApiResponse<Array<ShopInfo>>>? = null

    /**
     * Refreshed on every tap of the navigate button, so an app installed while this screen is open
     * is still detected.
     */
    private var amapInstalled = false
    private var bmapInstalled = false

    /**
     * Hotel coordinates from the intent, defaulting to 0.0 when an extra is missing; the code
     * treats any value at or below zero as having no position.
     */
    private var lat = 0.0
    private var lng = 0.0
    /**
     * page is the zero-based page being requested, and loadedPage is the last page that loaded
     * successfully, which a failed request falls back to.
     */
    private var page = 0
    private var loadedPage = 0
    private var hotelCode: String? = null
    private var hotelName: String? = null
    private var locationInfo: PoiInfo? = null
    private var shopTitle = ""

    /**
     * Pixel heights of the list in its two states, both set in onCreate from the screen height.
     */
    private var collapsedHeight = 0
    private var expandedHeight = 0
    /**
     * expanded records which state the list is resting in, and animating is true from the button
     * tap until an animation's end callback or onPause.
     */
    private var expanded = false
    private var animating = false

    /**
     * Output of toBaiduCoordinates, read by the bmap click handlers just after they call it.
     */
    private var bdLat = 0.0
    private var bdLng = 0.0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lat = intent.getDoubleExtra("lat", 0.0)
        lng = intent.getDoubleExtra("lng", 0.0)
        hotelCode = intent.getStringExtra("hotel_code")
        hotelName = intent.getStringExtra("hotel_name")
        toast = ToastDialog(this)
        if (lat <= 0 || lng <= 0) {
            toast.showMessage("酒店坐标错误") {
                onBackPressed()
            }
        }
        setContentView(R.layout.activity_nearby)
        displayMetrics = DisplayMetrics()
        window.windowManager.defaultDisplay.getMetrics(displayMetrics)
        // For example, a screen 1920 px tall at a density of 3 gives a collapsed height of 960 px
        // and an expanded height of 1920 − 80×3 = 1680 px.
        collapsedHeight = displayMetrics.heightPixels / 2
        expandedHeight = (displayMetrics.heightPixels - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80F, displayMetrics)).toInt()
        // Each animation's end callback sets the arrow icon and the expanded flag, and clears
        // animating, so the next tap runs the opposite animation.
        expand = ExpandAnimation(list_layout, collapsedHeight, expandedHeight).setListener(object : ExpandAnimation.OnAnimationEnd {
            override fun onEnd() {
                control_btn.setImageResource(R.drawable.ic_arrow_down_normal)
                expanded = true
                animating = false
            }
        })
        collapse = CollapseAnimation(list_layout, collapsedHeight, expandedHeight).setOnEnd(object : CollapseAnimation.OnAnimationEnd {
            override fun onEnd() {
                control_btn.setImageResource(R.drawable.ic_arrow_up_normal)
                expanded = false
                animating = false
            }
        })
        // The list starts collapsed, which matches expanded being false.
        val params = LinearLayout.LayoutParams(MATCH_PARENT, collapsedHeight)
        list_layout.layoutParams = params
        // Taps that arrive during an animation are ignored, so two animations never run on the
        // list at once.
        control_btn.setOnClickListener {
            if (!animating) {
                if (expanded) {
                    list_layout.animation = collapse
                    list_layout.startAnimation(collapse)
                } else {
                    list_layout.animation = expand
                    list_layout.startAnimation(expand)
                }
                animating = true
            }
        }
        back_btn.setOnClickListener { onBackPressed() }
        // Read only here, so the user's position stays as it was when the screen opened; the
        // navigate button will not offer routes while it is null.
        locationInfo = AppPreferences.getLocationInfo()
        mapView = map_view
        mapView.onCreate(savedInstanceState)
        map = mapView.map
        // A list click selects the shop by title and zooms to it only if it has a positive
        // position; the adapter is redrawn in either case so the selection shows.
        adapter = NearbyAdapter(this, shopTitle) {
            if (!animating) {
                adapter.selectedTitle = it.shop_title
                if (it.lat > 0 && it.lng > 0) {
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(it.lat, it.lng), 24f), 800, null)
                }
                adapter.notifyDataSetChanged()
            }
        }
        progressDialog = ProgressDialog(this)
        progressDialog.makeCancelable()
        mapApi = ServiceFactory.getMapService()

        navigateAlert = BaseDialog(this, R.style.AppDialog_White_Bottom).setBottomStyle()
        // Inflated once and reused; each tap of the navigate button resets which rows are visible
        // and which click handlers they have.
        navigater = LayoutInflater.from(this).inflate(R.layout.dialog_navigater, null, false)
        navigater.findViewById<View>(RulvR.id.back_btn).setOnClickListener {
            navigateAlert.dismiss()
        }
        navigateAlert.setContentViews(navigater)

        near_list.setRefreshTag("当前页数:")
        near_list.setFootLoadText(R.string.xlistview_footer_hint_sp)
        near_list.setFootMoreText(R.string.xlistview_footer_hint_ready_sp)
        near_list.setHeadLoadText(R.string.xlistview_header_hint_sp)
        near_list.setHeadMoreText(R.string.xlistview_header_hint_ready_sp)
        near_list.layoutManager = LinearLayoutManager(this)
        near_list.setPullLoadMoreEnable(true)
        near_list.setSwipeEnable(false)
        near_list.setPullRefreshListener(object : XRecyclerView.PullRefreshListener {
            override fun onRefresh() {
                // Pulling down steps back one page (never below 0), and pulling up moves forward
                // one, so the list shows one page at a time instead of adding to it.
                if (page > 0) {
                    page--
                }
                loadNearbyShops()
            }

            override fun onLoadMore() {
                page++
                loadNearbyShops()
            }
        })
        near_list.adapter = adapter
        // Hides the first ZoomControls child of the map view, leaving zoom to the gestures enabled
        // below.
        for (i in 0..(mapView.childCount - 1)) {
            val c = mapView.getChildAt(i)
            if (c is ZoomControls) {
                c.visibility = View.GONE
                break
            }
        }
        map.uiSettings.setAllGesturesEnabled(true)
        // A marker click is handled only for shop markers, since addHotelMarker sets no title or
        // snippet.
        map.setOnMarkerClickListener { marker ->
            if (!animating && marker.title != null && marker.snippet != null) {
                // The snippet holds the shop's index within the loaded page; text that does not
                // parse becomes -1 and fails the range check.
                val position = marker.snippet.toIntOrNull() ?: -1
                if (position in 0..(adapter.itemCount - 1)) {
                    adapter.selectedTitle = marker.title
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.position, 24f), 800, null)
                    adapter.notifyDataSetChanged()
                }
            }
            // Returning true marks the click as handled, including clicks that were ignored.
            true
        }
        // Without a positive position the map is not moved, no hotel marker is added and the
        // navigate button keeps its layout visibility.
        if (lat > 0 && lng > 0) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(lat, lng), 18f), 500, null)
            addHotelMarker()
            navigate_btn.visibility = View.VISIBLE
            navigate_btn.setOnClickListener {
                if (!animating) {
                    amapInstalled = HotelUtils.isAmapInstalled(this)
                    bmapInstalled = HotelUtils.isBaiduMapInstalled(this)
                    // Checked in order: no saved user location, then no supported app, then the
                    // dialog; so the bmap handlers below only run while locationInfo is non-null.
                    if (locationInfo == null) {
                        toast.showMessageRes(R.string.navigate_no_location_warning)
                    } else if (!amapInstalled && !bmapInstalled) {
                        toast.showMessageRes(R.string.navigate_no_app_warning)
                    } else {
                        // Each branch shows the rows and split lines for the installed apps only
                        // and hides the rest; with both installed, both rows and both split lines
                        // are shown.
                        if (amapInstalled && bmapInstalled) {
                            navigater.findViewById<View>(R.id.amap_layout).visibility = View.VISIBLE
                            navigater.findViewById<View>(R.id.amap_layout).setOnClickListener {
                                // The amap route uses the hotel's coordinates unchanged, filled
                                // into the amap_navigate string resource.
                                val uri = Uri.parse(getString(R.string.amap_navigate,
                                        lat.toString(), lng.toString()))
                                val intent = Intent()
                                intent.addCategory(Intent.CATEGORY_DEFAULT)
                                intent.setPackage("com.autonavi.minimap")
                                intent.data = uri
                                startActivity(intent)
                                navigateAlert.dismiss()
                            }
                            navigater.findViewById<View>(R.id.bmap_layout).visibility = View.VISIBLE
                            navigater.findViewById<View>(R.id.bmap_layout).setOnClickListener {
                                // Must run before the intent is built, because the string below
                                // reads bdLat and bdLng.
                                toBaiduCoordinates(lat, lng)
                                // The bmap route uses the user's saved position as the start, the
                                // converted hotel position as the end and the hotel name as a
                                // label.
                                val intent = Intent.getIntent(getString(
                                        R.string.bmap_navigate,
                                        locationInfo!!.latitude.toString(),
                                        locationInfo!!.longitude.toString(),
                                        bdLat.toString(),
                                        bdLng.toString(),
                                        hotelName
                                ))
                                startActivity(intent)
                                navigateAlert.dismiss()
                            }
                            navigater.findViewById<View>(R.id.amap_split).visibility = View.VISIBLE
                            navigater.findViewById<View>(R.id.bmap_split).visibility = View.VISIBLE
                        } else if (amapInstalled) {
                            navigater.findViewById<View>(R.id.amap_layout).visibility = View.VISIBLE
                            navigater.findViewById<View>(R.id.amap_layout).setOnClickListener {
                                val uri = Uri.parse(getString(R.string.amap_navigate,
                                        lat.toString(), lng.toString()))
                                val intent = Intent()
                                intent.addCategory(Intent.CATEGORY_DEFAULT)
                                intent.setPackage("com.autonavi.minimap")
                                intent.data = uri
                                startActivity(intent)
                                navigateAlert.dismiss()
                            }
                            // The bmap row is hidden but keeps any click handler set on an earlier
                            // tap.
                            navigater.findViewById<View>(R.id.bmap_layout).visibility = View.GONE
                            navigater.findViewById<View>(R.id.amap_split).visibility = View.VISIBLE
                            navigater.findViewById<View>(R.id.bmap_split).visibility = View.GONE
                        } else {
                            navigater.findViewById<View>(R.id.amap_layout).visibility = View.GONE
                            navigater.findViewById<View>(R.id.bmap_layout).visibility = View.VISIBLE
                            navigater.findViewById<View>(R.id.bmap_layout).setOnClickListener {
                                toBaiduCoordinates(lat, lng)
                                val intent = Intent.getIntent(getString(
                                        R.string.bmap_navigate,
                                        locationInfo!!.latitude.toString(),
                                        locationInfo!!.longitude.toString(),
                                        bdLat.toString(),
                                        bdLng.toString(),
                                        hotelName
                                ))
                                startActivity(intent)
                                navigateAlert.dismiss()
                            }
                            navigater.findViewById<View>(R.id.amap_split).visibility = View.GONE
                            navigater.findViewById<View>(R.id.bmap_split).visibility = View.VISIBLE
                        }
                        navigateAlert.show()
                    }
                }
            }
        }
        // The first request is for page 0.
        loadNearbyShops()
    }

    override fun onPause() {
        super.onPause()
        // Resets the guard along with clearing the animation, so the controls accept input again
        // after the screen comes back.
        animating = false
        list_layout?.clearAnimation()
        MobclickAgent.onPause(this)
        mapView.onPause()
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
        // Points both animations at the current list view and sets the height from expanded, so
        // the list comes back fully at one of its two sizes even if an animation was stopped
        // partway.
        expand.setTargetView(list_layout)
        collapse.setTargetView(list_layout)
        if (expanded) {
            control_btn.setImageResource(R.drawable.ic_arrow_down_normal)
            val params = LinearLayout.LayoutParams(MATCH_PARENT, expandedHeight)
            list_layout.layoutParams = params
        } else {
            control_btn.setImageResource(R.drawable.ic_arrow_up_normal)
            val params = LinearLayout.LayoutParams(MATCH_PARENT, collapsedHeight)
            list_layout.layoutParams = params
        }
        mapView.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling makes onFailure return early, so a late reply does not touch the destroyed
        // screen.
        nearbyCall?.cancel()
        mapView.onDestroy()
        navigateAlert.dismiss()
        progressDialog.dismiss()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }

    /**
     * Retries with the current page value.
     */
    override fun onRetry() {
        loadNearbyShops()
    }

    /**
     * The hotel marker carries no title or snippet, which is how the marker click listener tells
     * it apart from shop markers.
     */
    fun addHotelMarker() {
        if (lat > 0 && lng > 0) {
            val opt = MarkerOptions()
            opt.draggable(false)
            opt.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_location_icon))
            opt.position(LatLng(lat, lng))
            opt.anchor(0.5f, 1f)
            map.addMarker(opt)
        }
    }

    /**
     * Shops without a positive position get no marker but keep their index, so every snippet still
     * matches the shop's position in the array passed in.
     */
    fun addNearbyMarkers(near: Array<ShopInfo>) {
        if (near.isNotEmpty()) {
            near.forEachIndexed { index, item ->
                if (item.lat > 0 && item.lng > 0) {
                    val opt = MarkerOptions()
                    opt.draggable(false)
                    opt.title(item.shop_title) //设置覆盖物标题
                    opt.snippet(index.toString()) //覆盖物摘要
                    opt.icon(BitmapDescriptorFactory.fromResource(R.drawable.near_mark_icon))
                    opt.position(LatLng(item.lat, item.lng))
                    opt.anchor(0.5f, 1f)
                    map.addMarker(opt)
                }
            }
        }
    }

    fun loadNearbyShops() {
        progressDialog.show()
        showState(STATE_LOADING)
        // The request uses the hotel's coordinates and the current page; its result always goes to
        // responseCallback.
        nearbyCall = mapApi.nearBy(lat, lng, page)
        nearbyCall?.enqueue(responseCallback)
    }

    /**
     * 把经纬度转换成百度坐标系，结果存入 bdLat / bdLng
     */
    fun toBaiduCoordinates(lat: Double, lon: Double) {
        // Longitude is taken as x and latitude as y, so the point is handled in polar form around
        // the origin.
        val x = lon
        val y = lat
        // The radius and angle each receive a small periodic correction, the radius based on y and
        // the angle on x, before being turned back into x and y.
        val z = sqrt(x * x + y * y) + 0.00002 * sin(y * Math.PI * 3000.0 / 180.0)
        val theta = atan2(y, x) + 0.000003 * cos(x * Math.PI * 3000.0 / 180.0)
        // Fixed offsets are then added to each axis; the result is written to the fields and not
        // returned.
        bdLng = z * cos(theta) + 0.0065
        bdLat = z * sin(theta) + 0.006
    }

    /**
     * One callback instance serves every request made by loadNearbyShops.
     */
    private val responseCallback = object : Callback<ApiResponse<Array<ShopInfo>>> {

        // Covers every reply with an HTTP response; network errors and cancellations go to
        // onFailure.
        override fun onResponse(call: Call<ApiResponse<Array<ShopInfo>>>, response: Response<ApiResponse<Array<ShopInfo>>>?) {
            progressDialog.dismiss()
            showState(STATE_CONTENT)
            near_list?.stopRefresh()
            near_list?.stopLoadMore()
            var success = false
            if (response != null && response.isSuccessful) {
                // A reply counts as usable only when result_code is 0 and data is present;
                // otherwise page 0 shows the no-response state and later pages show the server's
                // message as a toast.
                if (response.body()?.result_code == 0 && response.body()?.data != null) {
                    val shops = response.body()?.data!!
                    when {
                        // An empty page leaves the list and markers as they were and shows the
                        // server's message; success stays false, so page is rolled back below.
                        shops.isEmpty() -> toast.showMessage(response.body()?.result)
                        else -> {
                            success = true
                            // The label counts from one, so page 0 appears as page 1.
                            near_list?.setRefreshTime("第${page + 1}页")
                            // Clearing the map removes the previous page's markers and the hotel
                            // marker, so the hotel marker is added again before the new shop
                            // markers.
                            map.clear()
                            addHotelMarker()
                            addNearbyMarkers(shops)
                            adapter.nearbyShops = shops
                            // Copies the guard's value at the moment the reply arrives; the
                            // adapter is not updated again when the animation ends.
                            adapter.navDisabled = animating
                            adapter.notifyDataSetChanged()
                            // The camera goes back to the hotel at zoom 18, which undoes any zoom
                            // onto a single shop.
                            map.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(lat, lng), 18f), 500, null)
                        }
                    }
                } else {
                    if (page > 0) {
                        toast.showMessage(response.body()?.result)
                    } else {
                        showState(STATE_NO_RESPONSE)
                    }
                }
            } else if (page > 0) {
                toast.showMessageRes(R.string.label_api_no_response)
            } else {
                showState(STATE_NO_RESPONSE)
            }
            // A failed page is rolled back to the last page that loaded. For example, a load-more
            // from 1 to 2 that fails leaves page at 1, so the next load-more asks for 2 again.
            // Page 0 is never rolled back.
            if (success) {
                loadedPage = page
            } else if (page > 0) {
                page = loadedPage
            }
        }

        override fun onFailure(call: Call<ApiResponse<Array<ShopInfo>>>, t: Throwable) {
            // A cancelled call is dropped without changing the dialog, the list or page.
            if (call.isCanceled) return
            progressDialog.dismiss()
            showState(STATE_CONTENT)
            near_list?.stopRefresh()
            near_list?.stopLoadMore()
            // Page 0 has nothing to fall back to, so it shows the no-response state instead of a
            // toast and keeps page at 0.
            if (page > 0) {
                toast.showMessageRes(R.string.label_api_no_response)
                page = loadedPage
            } else {
                showState(STATE_NO_RESPONSE)
            }
        }
    }
}
