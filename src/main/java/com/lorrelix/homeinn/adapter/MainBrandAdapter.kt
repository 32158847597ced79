/*
 * Pages a ViewPager over an array of prepared views, adding the view at a position to the
 * container and removing it on destroy. views must be assigned before the pager asks for a count,
 * since every call dereferences it.
 */
package com.lorrelix.homeinn.adapter

import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup

class MainBrandAdapter : PagerAdapter() {
  var views: Array<View>? = null

  override fun getCount(): Int = views!!.size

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
