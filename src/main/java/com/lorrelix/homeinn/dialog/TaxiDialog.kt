/*
 * Bottom sheet listing several ride options; each tap logs an analytics event, opens
 * WebViewActivity with a title and a URL, and closes the sheet. The location and order passed to
 * setLocation and setOrder are read only when the ride-hailing row is tapped. They can therefore
 * be set after construction, as long as this happens before the tap.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.WebViewActivity
import com.lorrelix.homeinn.base.toast.BaseDialog
import com.lorrelix.homeinn.model.Order2
import com.lorrelix.homeinn.model2.PoiInfo
import com.lorrelix.homeinn.util.HotelUtils

class TaxiDialog(context: Context,theme:Int = R.style.AppDialog_tans_Bottom,val type:String = "service"):BaseDialog(context,theme){

    /**
     * Pickup point; while it is null, the departure fields are left out of the ride-hailing URL.
     */
    private var info:PoiInfo? = null
    /**
     * Destination; while it is null, the arrival and shop fields are left out of the ride-hailing
     * URL.
     */
    private var order:Order2? = null

    private lateinit var view: View
   init {
       setBottomStyle()
       view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_taxi_sel, null, false)
       setContentViews(view)
       view.findViewById<View>(R.id.critp_layout).setOnClickListener {
           MobclickAgent.onEvent(context, "taxi_cript")
           val intent = Intent(context, WebViewActivity::class.java)
           intent.putExtra("web_title", context.getString(R.string.title_critp))
           intent.putExtra("url_data", "http://m.ctrip.com/html5/car/daijia/?allianceid=ALLIANCE_ID&sid=SID&popup=close&autoawaken=close")
           context.startActivity(intent)
           dismiss()
       }
       view.findViewById<View>(R.id.shouqi_layout).setOnClickListener {
           MobclickAgent.onEvent(context, "taxi_shouqi")
           val intent = Intent(context, WebViewActivity::class.java)
           intent.putExtra("web_title", context.getString(R.string.label_shouqi))
           intent.putExtra("url_data", "https://m.01zhuanche.com/touch/pubh5Home/rujia/index")
           context.startActivity(intent)
           dismiss()
       }
       view.findViewById<View>(R.id.bus_layout).setOnClickListener {
           MobclickAgent.onEvent(context, "taxi_bus")
           val intent = Intent(context, WebViewActivity::class.java)
           // The need_token extra goes along with a URL that still holds a %1$s positional
           // placeholder, which is not filled in here.
           intent.putExtra("need_token", true)
           intent.putExtra("web_title", context.getString(R.string.label_bus))
           intent.putExtra("url_data", "https://shuttle.example/static/shuttle_bus?auth_code=%1\$s")
           context.startActivity(intent)
           dismiss()
       }
       HotelUtils.isPromoPeriod()
       // The promo label is hidden in every case.
       view.findViewById<View>(R.id.critp_promo_text).visibility = View.GONE
       view.findViewById<View>(R.id.didi_layout).setOnClickListener {
           MobclickAgent.onEvent(context, "taxi_dd")
           val intent = Intent(context, WebViewActivity::class.java)
           val data:String
           // Four cases, chosen by which fields are set: both give pickup and destination, info
           // alone gives pickup only, order alone gives destination only, and neither gives the
           // bare entry URL. Every case appends the current time in milliseconds as d.
           when{
               info != null && order != null -> {
                   // The location goes through HotelUtils.gcjToBaidu before its coordinates are
                   // used, while the order's lat and lng are sent as they are. Both sides are
                   // labelled maptype=baidu, and text fields are escaped with Uri.encode.
                   val poiInfo = HotelUtils.gcjToBaidu(info!!)
                   // In this case fromaddr takes the city of the unconverted info, and city takes
                   // the name of the converted point.
                   data = "https://common.diditaxi.com.cn/general/webEntry?channel=CHANNEL_ID&fromlat=${poiInfo.latitude}&fromlng=${poiInfo.longitude}" +
                           "&fromaddr=${Uri.encode(info!!.city)}&city=${Uri.encode(poiInfo.name)}&tolat=${order!!.lat}&tolng=${order!!.lng}&toaddr=${Uri.encode(order!!.address)}&toshop=${Uri.encode(order!!.hotel_name)}" +
                           "&maptype=baidu&d=${System.currentTimeMillis()}"
               }
               info != null -> {
                   val poiInfo = HotelUtils.gcjToBaidu(info!!)
                   data = "https://common.diditaxi.com.cn/general/webEntry?channel=CHANNEL_ID&fromlat=${poiInfo.latitude}&fromlng=${poiInfo.longitude}" +
                           "&fromaddr=${Uri.encode(poiInfo.city)}&maptype=baidu&d=${System.currentTimeMillis()}&city=${Uri.encode(poiInfo.name)}"
               }
               order != null -> {
                   data = "https://common.diditaxi.com.cn/general/webEntry?channel=CHANNEL_ID&tolat=${order!!.lat}&tolng=${order!!.lng}&toaddr=${Uri.encode(order!!.address)}&toshop=${Uri.encode(order!!.hotel_name)}" +
                           "&maptype=baidu&d=${System.currentTimeMillis()}"
               }
               else -> {
                   data = "https://common.diditaxi.com.cn/general/webEntry?channel=CHANNEL_ID&maptype=baidu&d=${System.currentTimeMillis()}"
               }
           }
           intent.putExtra("web_title", context.getString(R.string.title_didi))
           intent.putExtra("url_data", data)
           context.startActivity(intent)
           dismiss()
       }
       view.findViewById<View>(com.bthhotels.rulv.R.id.back_btn).setOnClickListener {
           dismiss()
       }
   }

    /**
     * Stores the pickup point and returns the dialog for chaining; passing null clears it.
     */
    fun setLocation(info:PoiInfo?):TaxiDialog{
        this.info = info
        return this
    }

    /**
     * Stores the destination order and returns the dialog for chaining; passing null clears it.
     */
    fun setOrder(order: Order2?):TaxiDialog{
        this.order = order
        return this
    }

}
