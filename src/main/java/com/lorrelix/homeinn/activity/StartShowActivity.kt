/*
 * Onboarding pager that shows one page per photo resource id, each with a title and description at
 * the same index. onCreate measures the screen, loads the string arrays, attaches the adapter and
 * connects the circle indicator to the pager. The adapter inflates each page, sizes its image as a
 * square relative to screen width and loads it with Glide. A scroll listener shows the start
 * button only on the last page, and that button opens MainActivity, forwarding push extras when
 * they are present.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.base.BaseActivity
import kotlinx.android.synthetic.main.activity_start_show.*

class StartShowActivity : BaseActivity() {

    // Filled in onCreate and read by the adapter to size page images.
    private lateinit var displayMetrics: DisplayMetrics
    // Indexed by page position, so each array needs at least as many entries as there are photos.
    private lateinit var descriptions: Array<String>
    private lateinit var titles: Array<String>

    // The photos array decides the page count; a null array gives zero pages.
    private inner class StartPagerAdapter(private val photos: IntArray?) : PagerAdapter() {
        private val inflater: LayoutInflater = LayoutInflater.from(this@StartShowActivity)

        override fun instantiateItem(container: ViewGroup, i: Int): Any {
            // Inflated without a parent; it is attached to the container with MATCH_PARENT size
            // further down.
            val view = inflater.inflate(R.layout.item_start_show, null, false)
            val gifView = view.findViewById<View>(R.id.gif_view)
            // Integer product over a float divisor: with a width of 1080 px, 58*1080/72f is 870.0,
            // giving an 870 px square.
            val size = (58 * displayMetrics.widthPixels / 72f).toInt()
            val params = LinearLayout.LayoutParams(size, size)
            gifView.layoutParams = params
            // Skips starting an image load once the activity is finishing.
            if (!isFinishing) {

                Glide.with(this@StartShowActivity).load(photos!![i]).into(gifView as ImageView)
            }
            val textView = view.findViewById(R.id.start_title) as TextView
            textView.text = spanBold(titles[i], i)
            val descripView = view.findViewById(R.id.start_dsp) as TextView
            descripView.text = descriptions[i]
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT)
            // The view itself is the page key, so isViewFromObject compares by identity and
            // destroyItem removes that same view.
            return view
        }

        override fun getCount(): Int = photos?.size ?: 0

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView((`object` as View))
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start_show)
        displayMetrics = DisplayMetrics()
        // Must run before the adapter is attached, because instantiateItem reads widthPixels.
        window.windowManager.defaultDisplay.getMetrics(displayMetrics)
        val viewPager = show_pager
        // The length of this array sets both the page count and the last-page test in the scroll
        // listener.
        val photos = intArrayOf(0)
        descriptions = resources.getStringArray(R.array.start_desps)
        titles = resources.getStringArray(R.array.start_titles)
        // Attached only after both string arrays are loaded, since instantiateItem reads them.
        viewPager.adapter = StartPagerAdapter(photos)

        val circlePageIndicator = show_indicator
        circlePageIndicator.setRadius(resources.getDimensionPixelSize(R.dimen.circle_radio).toFloat())
        circlePageIndicator.setFillColor(ResourcesCompat.getColor(resources, R.color.white_bg_color, theme))
        circlePageIndicator.setPageColor(ResourcesCompat.getColor(resources, R.color.start_show_dock, theme))
        circlePageIndicator.setPageStrokeColor(ResourcesCompat.getColor(resources, R.color.start_show_stock, theme))
        circlePageIndicator.setStrokeColor(ResourcesCompat.getColor(resources, R.color.transparent, theme))
        circlePageIndicator.setStrokeWidth(resources.getDimensionPixelSize(R.dimen.start_stoke_width).toFloat())
        circlePageIndicator.setSnap(false)
        circlePageIndicator.setViewPager(viewPager)
        circlePageIndicator.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // position is the leftmost visible page, so with 3 photos the button shows once
                // position reaches 2 and hides again as soon as a swipe back starts; with one
                // photo, the first scroll callback shows it.
                if (position == photos.size - 1) {
                    start_use_btn.visibility = View.VISIBLE
                    circlePageIndicator.visibility = View.GONE
                } else {
                    start_use_btn.visibility = View.GONE
                    circlePageIndicator.visibility = View.VISIBLE
                }

            }

            override fun onPageSelected(position: Int) {

            }
        })
        start_use_btn.setOnClickListener {
            val intent = Intent(this@StartShowActivity, MainActivity::class.java)
            // Extras are copied only when from_push is present, so a push payload reaches
            // MainActivity.
            if (this@StartShowActivity.intent.hasExtra("from_push")) {
                intent.putExtras(this@StartShowActivity.intent)
            }
            startActivity(intent)
            // Finishing removes onboarding from the back stack, so Back in MainActivity does not
            // return here.
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    companion object {
        /**
         * Wraps the whole string in a bold StyleSpan; every position branch applies the same span,
         * so the result does not depend on position.
         */
        fun spanBold(s:String, position:Int):Spanned{
             val span = SpannableString(s)
            when (position){
                0 -> span.setSpan(StyleSpan(Typeface.BOLD),0, s.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                1 -> span.setSpan(StyleSpan(Typeface.BOLD),0, s.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                else -> span.setSpan(StyleSpan(Typeface.BOLD),0, s.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            return span
        }
    }
}
