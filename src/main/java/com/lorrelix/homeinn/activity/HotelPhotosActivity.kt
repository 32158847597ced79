/*
 * Shows the photos from the "photos" string-array extra in a two-column grid with pull-to-refresh
 * and load-more turned off. A tap opens ViewPagerActivity with the whole array and, as "current",
 * the value the adapter passes to its click callback. Spacing comes from SpaceItemDecoration, and
 * analytics sessions follow onResume and onPause.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.HotelPhotoAdapter
import com.lorrelix.homeinn.base.BaseActivity
import kotlinx.android.synthetic.main.activity_hotel_photos.*

class HotelPhotosActivity:BaseActivity() {
    private lateinit var photosAdapter: HotelPhotoAdapter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hotel_photos)
        val dm=DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)
        val photos=intent.getStringArrayExtra("photos")
        photosAdapter= HotelPhotoAdapter(this,photos){
            val intent=Intent(this, ViewPagerActivity::class.java)
            intent.putExtra("photos",photos)
            intent.putExtra("current",it)
            startActivity(intent)

        }
        rv_hotel_photos.setLayoutManager(GridLayoutManager(this,2))
        rv_hotel_photos.setPullLoadMoreEnable(false)
        rv_hotel_photos.setPullRefreshEnable(false)
        rv_hotel_photos.setAdapter(photosAdapter)
        // 2.5 dp is converted to pixels with the display metrics and truncated, e.g. density 2
        // gives 5 px.
        rv_hotel_photos.addItemDecoration(SpaceItemDecoration(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,2.5f,dm).toInt()))
    }

    inner class SpaceItemDecoration(private val space:Int):RecyclerView.ItemDecoration(){
        /**
         * Every side of every item gets the same space, so neighbouring items end up twice that
         * apart, e.g. 10 px for 5 px.
         */
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            outRect.left=space
            outRect.right=space
            outRect.bottom=space
            outRect.top=space
        }
    }

    override fun onResume() {
        super.onResume();
        MobclickAgent.onResume(this)
    }
    override fun onPause() {
        super.onPause();
        MobclickAgent.onPause(this)
    }
}
