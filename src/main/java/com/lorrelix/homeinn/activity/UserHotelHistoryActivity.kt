/*
 * Shows the hotels saved in local storage as a list, with each row opening that hotel's room
 * screen, and shows an empty state when nothing is saved. A clear icon asks for confirmation, then
 * deletes the stored history and empties the adapter so the list matches the store.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.util.DisplayMetrics
import android.view.View
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.HotelHistoryAdapter
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.dialog.HomeInnAlertDialog
import com.lorrelix.homeinn.model.HotelHistory
import com.lorrelix.homeinn.util.LocalDataStore
import kotlinx.android.synthetic.main.activity_user_hotel_history.*

class UserHotelHistoryActivity : BaseActivity() {

    // Assigned in onCreate before the clear listener is registered, so the listener never sees it
    // uninitialised.
    private lateinit var adapter: HotelHistoryAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_hotel_history)
        rv_hotel_history.layoutManager = LinearLayoutManager(this)
        // The list is filled once from local storage, so pull-to-load-more, pull-to-refresh and
        // swipe are all switched off.
        rv_hotel_history.setPullLoadMoreEnable(false)
        rv_hotel_history.setPullRefreshEnable(false)
        rv_hotel_history.setSwipeEnable(false)

        //init adapter
        val dm = DisplayMetrics()
        // The screen metrics are filled here and handed to the adapter's constructor.
        windowManager.defaultDisplay.getMetrics(dm)
        // A tapped row passes its hotel_code and name as extras to HotelRoomActivity.
        adapter = HotelHistoryAdapter(this, dm) { hotel ->
            val intent = Intent(this@UserHotelHistoryActivity, HotelRoomActivity::class.java)
            intent.putExtra("hotel_code", hotel.hotel_code)
            intent.putExtra("hotel_name", hotel.name)
            startActivity(intent)
        }

        val savedHotels = LocalDataStore.getSavedHotels(this)
        // The adapter is attached only when history exists; otherwise the list stays without an
        // adapter and the custom empty state is shown.
        if (savedHotels.isNotEmpty()) {
            adapter.updateHotels(savedHotels)
            rv_hotel_history.adapter = adapter
        } else {
            //show empty
            showState(BaseActivity.STATE_EMPTY_CUSTOM, R.drawable.no_data_icon, getString(R.string.label_user_hotel_history_empty), View.GONE)
        }

        img_hotel_history_clear.setOnClickListener {
            val dialog = HomeInnAlertDialog(this@UserHotelHistoryActivity)
            dialog.setContent("是否删除浏览记录")
            dialog.setCanceledOnTouchOutside(true)
            dialog.setSecondButton("否") { v ->
                dialog.dismiss()
            }
            dialog.setFirstButton("是") { v ->
                LocalDataStore.clearSavedHotels(this@UserHotelHistoryActivity)
                // empty the adapter's data and caches
                adapter.hotels = arrayOf<HotelHistory>()
                // The items and itemTypes lists are cleared as well as hotels, so
                // notifyDataSetChanged redraws an empty list.
                adapter.items.clear()
                adapter.itemTypes.clear()
                adapter.notifyDataSetChanged()
                // Attaching here also covers the case where the list began empty and never
                // received the adapter.
                rv_hotel_history.adapter = adapter
                // Shows the same empty state as an empty history at startup.
                showState(BaseActivity.STATE_EMPTY_CUSTOM, R.drawable.no_data_icon, getString(R.string.label_user_hotel_history_empty), View.GONE)
            }
            dialog.show()
        }

    }
}
