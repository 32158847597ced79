/*
 * Opens the photo gallery for the hotel given at construction. It logs an analytics event, then
 * passes the hotel's photos and brand as extras, with no precondition check before launching.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.content.Intent
import android.view.View
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.activity.HotelPhotosActivity
import com.lorrelix.homeinn.model.HotelInfo

/**
 * 图集点击监听
 */
class PhotosClickListener(val context: Context, val hotel: HotelInfo) : View.OnClickListener {
    override fun onClick(v: View?) {
        MobclickAgent.onEvent(context, "book_detail_hotel_pic")
        val intent = Intent(context, HotelPhotosActivity::class.java)
        intent.putExtra("photos", hotel.photos)
        intent.putExtra("brand", hotel.brand)
        context.startActivity(intent)
    }
}
