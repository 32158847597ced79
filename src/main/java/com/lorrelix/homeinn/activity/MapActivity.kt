/*
 * Shows a hotel's position on an AMap 2D map and lets the user start navigation in the AMap or
 * Baidu Maps app. onCreate reads the hotel coordinates, name and address from the launching intent
 * and the user's stored location from AppPreferences. It then sets up the map, the marker, the
 * dialogs and the click listeners, and the other lifecycle methods forward to the MapView. The
 * navigation button fills a bottom dialog whose entries depend on which map apps are installed at
 * the time of the tap, and the Baidu entry first runs convertToBaidu, which writes bdLatitude and
 * bdLongitude for its URI. onStart offers a PermissionDialog for fine location whenever that
 * permission is missing.
 */
package com.lorrelix.homeinn.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.ZoomControls
import com.amap.api.maps2d.CameraUpdateFactory
import com.amap.api.maps2d.MapView
import com.amap.api.maps2d.model.BitmapDescriptorFactory
import com.amap.api.maps2d.model.LatLng
import com.amap.api.maps2d.model.MarkerOptions
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.MapAPIService
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.BaseDialog
import com.lorrelix.homeinn.base.toast.ProgressDialog
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.dialog.PermissionDialog
import com.lorrelix.homeinn.dialog.TaxiDialog
import com.lorrelix.homeinn.util.AppPreferences
import com.lorrelix.homeinn.util.HotelUtils
import com.lorrelix.homeinn.model2.PoiInfo
import java.util.Arrays
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class MapActivity : BaseActivity() {

    private lateinit var mapView: MapView
    /**
     * Bottom-styled dialog that hosts navigater; the navigation button shows it, and its back
     * button, the AMap entry and onDestroy dismiss it.
     */
    private lateinit var navigateAlert: BaseDialog
    private lateinit var toast: ToastDialog
    private lateinit var progressDialog: ProgressDialog
    private lateinit var taxi: TaxiDialog
    /**
     * Content view of navigateAlert; each navigation tap sets its entries' visibility and click
     * listeners again, so a later tap replaces the listeners set by an earlier one.
     */
    private lateinit var navigater: View
    private lateinit var mapApi: MapAPIService

    /**
     * Checked again on each navigation tap, so an app installed or removed while this screen is
     * open is picked up on the next tap.
     */
    private var amapInstalled = false
    private var bmapInstalled = false
    /**
     * Hotel coordinates from the "lat" and "lng" extras, 0.0 when absent; the marker and
     * navigation require both to be greater than zero, but img_map_target moves to them without
     * checking.
     */
    private var latitude: Double = 0.toDouble()
    private var longitude: Double = 0.toDouble()
    private var hotelName: String? = null
    /**
     * Read once in onCreate; null blocks navigation and the img_map_me button, and its coordinates
     * become the origin of the Baidu route.
     */
    private var locationData: PoiInfo? = null
    /**
     * Written only by convertToBaidu; each Baidu entry tap calls it right before reading these
     * fields.
     */
    private var bdLatitude: Double = 0.toDouble()
    private var bdLongitude: Double = 0.toDouble()

    // Converts the hotel coordinates into the coordinate system used by Baidu Maps
    fun convertToBaidu(lat: Double, lng: Double) {
        // Works in polar form: the radius z and the angle theta of (lng, lat) each get a small
        // sine or cosine term, then the point is rebuilt and shifted by fixed offsets. The method
        // returns nothing and leaves its result in bdLatitude and bdLongitude. Worked case: lat 0
        // and lng 0 give z 0 and theta 0.000003, so bdLongitude is 0.0065 and bdLatitude is 0.006.
        val x = lng
        val y = lat
        val z = sqrt(x * x + y * y) + 0.00002 * sin(y * Math.PI)
        val theta = atan2(y, x) + 0.000003 * cos(x * Math.PI)
        bdLongitude = z * cos(theta) + 0.0065
        bdLatitude = z * sin(theta) + 0.006
    }

    companion object {
        /**
         * Both codes take CODE_FIRST, so a result for the location request reaches the
         * PERMISSION_REQUEST_CODE branch of onRequestPermissionsResult.
         */
        private val LOCATION_PERMISSION_REQUEST_CODE = CODE_FIRST
        private val PERMISSION_REQUEST_CODE = CODE_FIRST
    }

    /**
     * The extras and the stored location are read before the listeners below capture them, and
     * mapView.onCreate receives the saved state before the map object is fetched.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map)
        latitude = intent.getDoubleExtra("lat", 0.0)
        longitude = intent.getDoubleExtra("lng", 0.0)
        hotelName = intent.getStringExtra("hotel_name")

        locationData = AppPreferences.getLocationInfo()
        mapView = findViewById(R.id.map_view)
        mapView.onCreate(savedInstanceState)

        toast = ToastDialog(this)
        taxi = TaxiDialog(this)
        progressDialog = ProgressDialog(this)
        progressDialog.makeCancelable()
        mapApi = ServiceFactory.getMapService()
        navigateAlert = BaseDialog(this, R.style.AppDialog_White_Bottom).setBottomStyle()
        navigater = LayoutInflater.from(this).inflate(R.layout.dialog_navigater, null, false)
        navigater.findViewById<View>(com.bthhotels.rulv.R.id.back_btn).setOnClickListener { navigateAlert.dismiss() }
        navigateAlert.setContentViews(navigater)

        // Hides the MapView's built-in zoom buttons: the first ZoomControls child found is set to
        // GONE and the loop stops.
        for (i in 0 until mapView.childCount) {
            val child = mapView.getChildAt(i)
            if (child is ZoomControls) {
                child.visibility = View.GONE
                break
            }
        }
        val aMap = mapView.map
        val settings = aMap.uiSettings
        settings.setAllGesturesEnabled(true)
        // Without a hotel_name extra the title is hidden, and hotelName stays null but is still
        // passed as the last Baidu URI argument.
        if (hotelName != null) {
            findViewById<TextView>(R.id.hotel_name).text = hotelName
        } else {
            findViewById<TextView>(R.id.hotel_name).visibility = View.GONE
        }
        findViewById<TextView>(R.id.hotel_address).text = intent.getStringExtra("hotel_address")

        // 移动地图到酒店位置
        if (latitude > 0 && longitude > 0) {
            // Zoom level 18 frames the hotel closely; both recenter buttons reuse the same level.
            aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(latitude, longitude), 18f))

            val options = MarkerOptions()
            options.draggable(false)
            val pin = BitmapDescriptorFactory.fromResource(R.drawable.map_location_icon)
            options.icon(pin)
            options.position(LatLng(latitude, longitude))
            // Anchor (0.5, 1) places the bottom centre of the pin image on the hotel point, so the
            // tip of the pin marks it.
            options.anchor(0.5f, 1f)
            aMap.addMarker(options)
        }
        // Checks run in order: a missing user location is reported before missing map apps, so a
        // user with neither sees only the location warning. The tap does nothing unless both hotel
        // coordinates are positive.
        findViewById<TextView>(R.id.navigation_btn).setOnClickListener {
            if (latitude > 0 && longitude > 0) {
                amapInstalled = HotelUtils.isAmapInstalled(this)
                bmapInstalled = HotelUtils.isBaiduMapInstalled(this)
                if (locationData == null) {
                    toast.showMessageRes(R.string.navigate_no_location_warning)
                } else if (!amapInstalled && !bmapInstalled) {
                    toast.showMessageRes(R.string.navigate_no_app_warning)
                } else {
                    // Each branch sets both entries and both separators, so visibility left over
                    // from an earlier tap never carries over.
                    if (amapInstalled && bmapInstalled) {
                        //安装了高德和百度
                        navigater.findViewById<View>(R.id.amap_layout).visibility = View.VISIBLE
                        navigater.findViewById<View>(R.id.amap_layout).setOnClickListener {
                            // The AMap URI uses the hotel coordinates as they are, and setPackage
                            // limits the intent to the AMap app's package.
                            val uri = Uri.parse(
                                getString(
                                    R.string.amap_navigate,
                                    latitude.toString(),
                                    longitude.toString()
                                )
                            )
                            val intent = Intent()
                            intent.addCategory(Intent.CATEGORY_DEFAULT)
                            intent.setPackage("com.autonavi.minimap")
                            intent.data = uri
                            startActivity(intent)
                            navigateAlert.dismiss()
                        }
                        navigater.findViewById<View>(R.id.bmap_layout).visibility = View.VISIBLE
                        navigater.findViewById<View>(R.id.bmap_layout).setOnClickListener {
                            // Runs the conversion first because the format arguments read
                            // bdLatitude and bdLongitude; the origin comes from locationData,
                            // which the enclosing check has already found non-null.
                            convertToBaidu(latitude, longitude)
                            // Intent.getIntent parses the formatted URI string into an Intent.
                            val intent = Intent.getIntent(
                                getString(
                                    R.string.bmap_navigate,
                                    locationData!!.latitude.toString(),
                                    locationData!!.longitude.toString(),
                                    bdLatitude.toString(),
                                    bdLongitude.toString(),
                                    hotelName
                                )
                            )
                            startActivity(intent)
                        }
                        navigater.findViewById<View>(R.id.amap_split).visibility = View.VISIBLE
                        navigater.findViewById<View>(R.id.bmap_split).visibility = View.VISIBLE
                    } else if (amapInstalled) {
                        navigater.findViewById<View>(R.id.amap_layout).visibility = View.VISIBLE
                        navigater.findViewById<View>(R.id.amap_layout).setOnClickListener {
                            val uri = Uri.parse(
                                getString(
                                    R.string.amap_navigate,
                                    latitude.toString(),
                                    longitude.toString()
                                )
                            )
                            val intent = Intent()
                            intent.addCategory(Intent.CATEGORY_DEFAULT)
                            intent.setPackage("com.autonavi.minimap")
                            intent.data = uri
                            startActivity(intent)
                            navigateAlert.dismiss()
                        }
                        navigater.findViewById<View>(R.id.bmap_layout).visibility = View.GONE
                        navigater.findViewById<View>(R.id.amap_split).visibility = View.VISIBLE
                        navigater.findViewById<View>(R.id.bmap_split).visibility = View.GONE
                    } else {
                        navigater.findViewById<View>(R.id.amap_layout).visibility = View.GONE
                        navigater.findViewById<View>(R.id.bmap_layout).visibility = View.VISIBLE
                        navigater.findViewById<View>(R.id.bmap_layout).setOnClickListener {
                            convertToBaidu(latitude, longitude)
                            val intent = Intent.getIntent(
                                getString(
                                    R.string.bmap_navigate,
                                    locationData!!.latitude.toString(),
                                    locationData!!.longitude.toString(),
                                    bdLatitude.toString(),
                                    bdLongitude.toString(),
                                    hotelName
                                )
                            )
                            startActivity(intent)
                        }
                        navigater.findViewById<View>(R.id.amap_split).visibility = View.GONE
                        navigater.findViewById<View>(R.id.bmap_split).visibility = View.VISIBLE
                    }
                    // The analytics event is sent only when the dialog is about to open, not when
                    // a warning is shown.
                    MobclickAgent.onEvent(this@MapActivity, "map_navigate")
                    navigateAlert.show()
                }
            }
        }
        findViewById<TextView>(R.id.taxi_btn).setOnClickListener {
            taxi.show()
        }
        findViewById<ImageButton>(R.id.back_btn).setOnClickListener { finish() }

        // Recenters on the stored user location; a null location or a zero in either coordinate
        // makes the tap do nothing.
        findViewById<ImageView>(R.id.img_map_me).setOnClickListener {
            locationData.toString()
            if (locationData != null && locationData!!.latitude != 0.0 && locationData!!.longitude != 0.0) {
                aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(locationData!!.latitude, locationData!!.longitude), 18f))
            }
        }
        // No coordinate check here, so when the extras are missing the camera moves to (0, 0).
        findViewById<ImageView>(R.id.img_map_target).setOnClickListener {
            aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(latitude, longitude), 18f))
        }
    }

    /**
     * Each lifecycle callback forwards to the matching MapView method, as the AMap SDK expects,
     * and pairs MobclickAgent.onPause with the onResume call below for session tracking.
     */
    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
        mapView.onPause()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so while the permission is missing the dialog comes back each time
        // the screen returns to the foreground.
        val hasLocationPermissions = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

        if (!hasLocationPermissions) {
            if(shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Provide an additional rationale to the user. This would happen if the user denied the
                // request previously, but didn't check the "Don't ask again" checkbox.
                // 显示提示权限申请
                val dialog = PermissionDialog(this)
                dialog.cancelOutside(true)
                dialog.setTitles(R.string.label_permission_location_title)
                dialog.setContent(R.string.label_permission_location_rationale)
                // The system request starts only from the first button; the second button closes
                // the dialog without asking.
                dialog.setFirstButton(R.string.label_request_permission) {
                    requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                            LOCATION_PERMISSION_REQUEST_CODE)
                }
                dialog.setSecondButton(R.string.label_request_permission_cancel) {
                    dialog.dismiss()
                }
                dialog.show()
            } else {
                // Request permission. This happens in a newly installed app for the first time, or if the
                // user denied permission previously and checked "Don't ask again".
                val dialog = PermissionDialog(this)
                dialog.cancelOutside(true)
                dialog.setTitles(R.string.label_permission_location_title)
                dialog.setContent(R.string.label_permission_location_rationale)
                dialog.setFirstButton(R.string.label_request_permission) {
                    requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                            LOCATION_PERMISSION_REQUEST_CODE)
                }
                dialog.setSecondButton(R.string.label_request_permission_cancel) {
                    dialog.dismiss()
                }
                dialog.show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
        mapView.onResume()
    }

    /**
     * The dialogs are dismissed so that none stays attached to the window of a destroyed Activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        mapView.onDestroy()
        navigateAlert.dismiss()
        progressDialog.dismiss()
        taxi.dismiss()
    }

    /**
     * Lets the MapView add its own state to outState, which Android later passes back to onCreate
     * and on to mapView.onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only PERMISSION_REQUEST_CODE is handled here, where the permissions and grant results
        // are formatted into a string; every other code goes to BaseActivity.
        when (requestCode) {
            PERMISSION_REQUEST_CODE -> {
                val permissionResult: String = "permissions > ${Arrays.toString(permissions)} , " +
                        "grantResults > ${Arrays.toString(grantResults)}"
            }
            else -> {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }
}
