/*
 * Opens the map screen for one hotel when its view is clicked. It logs an analytics event, then
 * passes the hotel's coordinates, code, name and address as intent extras. The hotel and context
 * are fixed at construction, so each listener serves a single hotel.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.content.Intent
import android.view.View
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.activity.MapActivity
import com.lorrelix.homeinn.model.HotelInfo

/**
 * 地图点击监听
 */
class MapClickListener(val hotel: HotelInfo,
                               val context: Context) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Both coordinates must be strictly positive. For example, lat 0.0 with lng 116.4 counts
        // as having no location, so nothing is logged and nothing opens.
        if (!(hotel.lat > 0.0 && hotel.lng > 0.0)) return

        MobclickAgent.onEvent(context, "book_detail_hotel_map")

        val intent = Intent(context, MapActivity::class.java)
        intent.putExtra("lat", hotel.lat)
        intent.putExtra("lng", hotel.lng)
        intent.putExtra("hotel_code", hotel.code)
        intent.putExtra("hotel_name", hotel.name)
        intent.putExtra("hotel_address", hotel.address)
        context.startActivity(intent)
    }
}
