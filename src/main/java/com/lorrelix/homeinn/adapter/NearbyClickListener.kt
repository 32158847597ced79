/*
 * Opens the nearby screen for whichever hotel is stored in the clicked view's tag, so one listener
 * can be shared by many views. It logs an analytics event, then passes the hotel's coordinates and
 * name.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.content.Intent
import android.view.View
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.activity.NearbyActivity
import com.lorrelix.homeinn.model.HotelInfo

/**
 * 周边点击监听
 */
class NearbyClickListener(val context: Context) : View.OnClickListener {
    override fun onClick(v: View) {
        // A view with no tag is ignored. A tag of another type throws a cast exception.
        // Coordinates are not checked here, unlike in the map listener.
        val hotel = v.tag as HotelInfo? ?: return

        MobclickAgent.onEvent(context, "book_detail_hotel_near")

        val intent = Intent(context, NearbyActivity::class.java)
        intent.putExtra("lat", hotel.lat)
        intent.putExtra("lng", hotel.lng)
        intent.putExtra("hotel_name", hotel.name)
        context.startActivity(intent)
    }
}
