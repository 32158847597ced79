/*
 * Shows photos full screen in a swipeable pager and keeps a label that reads as current page of
 * total. The photo strings and the starting index come from the intent extras "photos" and
 * "current". Those extras are read in onCreate and again in onNewIntent, and each read builds a
 * fresh adapter. Each page is a PhotoView that Glide fills, and that view also serves as the
 * page's key.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import com.bumptech.glide.Glide
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.view.photo.HackyViewPager
import com.lorrelix.homeinn.view.photo.PhotoView

class ViewPagerActivity: Activity() {

    private var photoCount = 0
    private var photos: Array<String>? = null
    private lateinit var viewPager: ViewPager
    private var currentIndex = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_viewpager)
        viewPager = findViewById<HackyViewPager>(R.id.pic_pager)
        findViewById<ImageButton>(R.id.close_btn).setOnClickListener { onBackPressed() }
        loadPhotos(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        loadPhotos(intent)
    }

    /**
     * Needs viewPager to be set, so onCreate assigns it before the first call.
     */
    private fun loadPhotos(intent: Intent) {
        photos = intent.getStringArrayExtra("photos")
        // Without a "photos" extra, the label total falls back to 1, while the adapter reports 0
        // pages.
        photoCount = photos?.size ?: 1
        currentIndex = intent.getIntExtra("current", 0)
        viewPager.adapter = PhotoPagerAdapter()
        findViewById<TextView>(R.id.num_text).text = getString(R.string.photo_num_format, 1, photoCount)
        viewPager.addOnPageChangeListener(object: ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                findViewById<TextView>(R.id.num_text).text = getString(R.string.photo_num_format, position + 1, photoCount)
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

        })
        // This runs after the listener is added, so starting on, say, index 3 fires
        // onPageSelected(3) and the label reads 4 of the total.
        viewPager.setCurrentItem(currentIndex)
    }

    private inner class PhotoPagerAdapter: PagerAdapter() {

        /**
         * instantiateItem returns the PhotoView itself as the key, so checking identity is enough.
         */
        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }

        /**
         * The pager only asks for positions below getCount, which is above 0 only when photos is
         * not null, so photos!! holds here.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {

            val view = PhotoView(container.context)
            Glide.with(this@ViewPagerActivity).load(photos!![position]).into(view)
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            return view
        }

        override fun getCount(): Int {
            return photos?.size ?: 0
        }

        /**
         * The object is the PhotoView that instantiateItem returned, so removing it drops that
         * page from the container.
         */
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }
    }
}
