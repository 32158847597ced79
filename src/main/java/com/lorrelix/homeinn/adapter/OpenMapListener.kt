/*
 * Click listener that opens MapActivity and passes the order's hotel coordinates, name and address
 * as intent extras.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.content.Intent
import android.view.View
import com.lorrelix.homeinn.activity.MapActivity
import com.lorrelix.homeinn.model.OrderInfo

class OpenMapListener(private val context: Context, private val orderInfo: OrderInfo) : View.OnClickListener {

    override fun onClick(v: View?) {
        val intent = Intent(context, MapActivity::class.java)
        // The receiving screen must use these keys. The address is sent under hotel_address, and
        // all values are read from orderInfo at click time.
        intent.putExtra("lat", orderInfo.lat)
        intent.putExtra("lng", orderInfo.lng)
        intent.putExtra("hotel_name", orderInfo.hotel_name)
        intent.putExtra("hotel_address", orderInfo.address)
        context.startActivity(intent)
    }
}
