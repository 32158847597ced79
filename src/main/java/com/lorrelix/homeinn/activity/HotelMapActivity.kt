package com.lorrelix.homeinn.activity

import android.app.Dialog
import android.view.View
import com.amap.api.maps2d.AMap
import com.amap.api.maps2d.CameraUpdateFactory
import com.amap.api.maps2d.model.LatLng
import com.amap.api.maps2d.model.LatLngBounds
import com.lorrelix.homeinn.base.BaseActivity

class HotelMapActivity : BaseActivity() {
    private lateinit var amap: AMap

    private var mapLoaded = false
    private var markerCount = 0

    private var centerLat = 0.0
    private var centerLng = 0.0
    private lateinit var boundsBuilder: LatLngBounds.Builder

    private lateinit var dialog: Dialog

    private class MapLoadedListener(private val activity: HotelMapActivity) : AMap.OnMapLoadedListener {

        // Fits the camera to all hotel markers, or centers it on the given location when there are none
        override fun onMapLoaded() {
            // build() is only reached once at least one marker has been counted into
            // boundsBuilder. Padding 0 lets markers sit at the map edge.
            if (activity.markerCount > 0) {
                activity.amap.animateCamera(CameraUpdateFactory.newLatLngBounds(activity.boundsBuilder.build(), 0), ANIM_DURATION, null)
            } else {
                activity.amap.animateCamera(CameraUpdateFactory.changeLatLng(LatLng(activity.centerLat, activity.centerLng)), ANIM_DURATION, null)
            }
            activity.afterMapLoaded()
            activity.mapLoaded = false
        }
    }

    private class ShowDialogClickListener(private val activity: HotelMapActivity) : View.OnClickListener {
        override fun onClick(v: View?) {
            activity.dialog.show()
        }

    }

    private fun afterMapLoaded() {
    }

    companion object {
        /**
         * Milliseconds, used for both camera animations.
         */
        private val ANIM_DURATION = 500L
    }
}
