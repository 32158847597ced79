/*
 * Pages a ViewPager over prepared views, one per promotion. The count comes from pagerItems, while
 * each page is the view at the same index in views, so views needs an entry for every promotion.
 */
package com.lorrelix.homeinn.adapter

import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import com.lorrelix.homeinn.model.Promotion

class MainPagerAdapter : PagerAdapter() {
  private var views: Array<View>? = null
  private var pagerItems: Array<Promotion>? = null

  override fun getCount(): Int = pagerItems!!.size

  override fun instantiateItem(collection: ViewGroup, position: Int): Any {
    collection.addView(views!![position])
    return views!![position]
  }

  override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
    collection.removeView(views!![position])
  }

  override fun isViewFromObject(view: View, o: Any): Boolean {
    return view == o
  }
}
