/*
 * Gives fragments the same state screens and cached view lookup as the activity base, tied to the
 * fragment view's lifecycle. onViewCreated sets the progress GIF and retry listener and then calls
 * the onViewReady hook; onDestroyView empties the cache so a recreated view is searched afresh.
 * showState toggles the loading and no-data overlays and fills their tip and icon.
 */
package com.lorrelix.homeinn.base

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.growingio.android.sdk.instrumentation.Instrumented
import com.lorrelix.homeinn.base.rom.DateRangeUtil
import com.lorrelix.homeinn.base.view.GifMovieView
import com.lorrelix.homeinn.base.view.ProgressLayout

@Instrumented
open class BaseFragment : Fragment() {

    companion object {
        var STATE_CONTENT = 0x0010_0085     // 显示内容
        var STATE_LOADING = 0x0010_0086     // 显示呼吸灯
        var STATE_NO_RESPONSE = 0x0010_0087
        var STATE_EMPTY_CUSTOM = 0x0010_0088
        var STATE_EMPTY = 0x0010_0089

    }

    /**
     * Holds views of the current fragment view only; onDestroyView clears it because once the view
     * is recreated the old entries would point at detached views.
     */
    private var viewCache: HashMap<Int, View?>? = null

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (findCachedView(R.id.festival_progress) as GifMovieView?) ?. let {
            if (DateRangeUtil.isPromotionPeriod()) {
                it.visibility = View.VISIBLE
                it.setOneShot(false)
                it.setMovieResource(R.drawable.festival_progress)
            } else {
                it.visibility = View.VISIBLE
                it.setOneShot(false)
                it.setMovieResource(R.drawable.normal_progress)
            }
        }

        (findCachedView(R.id.retry_btn) as Button?) ?.setOnClickListener {
            onRetry()
        }

        // Called last so subclasses overriding onViewReady find the progress view and retry
        // listener already in place.
        onViewReady()
    }

    open fun onViewReady() {
    }

    open fun onRetry() {

    }

    open fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        if (view == null) {
            // Before the fragment has a view or after it is destroyed there is nothing to search,
            // so null is returned without caching.
            if (getView() == null) return null
            // A null result is cached but still counts as a miss, so later calls search again.
            view = getView()!!.findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

    open fun clearViewCache() {
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * Unlike the activity version there is no visible parameter, so STATE_EMPTY_CUSTOM and
     * STATE_EMPTY both hide the retry button and behave the same; only those two read iconRes and
     * tip.
     */
    fun showState(state: Int, iconRes: Int = R.drawable.no_network_icon, tip: String? = "") {
        when (state) {
            STATE_CONTENT -> {
                (findCachedView(R.id.no_data_layout) as ProgressLayout?) ?. visibility = View.GONE
                (findCachedView(R.id.progress_layout) as ProgressLayout?) ?. visibility = View.GONE
            }
            STATE_LOADING -> {
                (findCachedView(R.id.no_data_layout) as ProgressLayout?) ?. visibility = View.GONE
                (findCachedView(R.id.progress_layout) as ProgressLayout?) ?. visibility = View.VISIBLE
            }
            // Always uses the no-response string and no_network_icon and shows retry, whatever
            // iconRes and tip were passed.
            STATE_NO_RESPONSE -> {
                (findCachedView(R.id.progress_layout) as ProgressLayout?) ?. visibility = View.GONE
                (findCachedView(R.id.no_data_layout) as ProgressLayout?) ?. visibility = View.VISIBLE
                (findCachedView(R.id.retry_btn) as Button?) ?. visibility = View.VISIBLE
                (findCachedView(R.id.tip_text) as TextView?) ?. text = getString(R.string.label_api_no_response)
                (findCachedView(R.id.tip_icon) as ImageView?) ?. setImageResource(R.drawable.no_network_icon)
            }
            STATE_EMPTY_CUSTOM -> {
                (findCachedView(R.id.progress_layout) as ProgressLayout?) ?. visibility = View.GONE
                (findCachedView(R.id.no_data_layout) as ProgressLayout?) ?. visibility = View.VISIBLE
                (findCachedView(R.id.retry_btn) as Button?) ?. visibility = View.GONE
                (findCachedView(R.id.tip_text) as TextView?) ?. text = tip
                (findCachedView(R.id.tip_icon) as ImageView?) ?. setImageResource(iconRes)
            }
            STATE_EMPTY -> {
                (findCachedView(R.id.progress_layout) as ProgressLayout?) ?. visibility = View.GONE
                (findCachedView(R.id.no_data_layout) as ProgressLayout?) ?. visibility = View.VISIBLE
                (findCachedView(R.id.retry_btn) as Button?) ?. visibility = View.GONE
                (findCachedView(R.id.tip_text) as TextView?) ?. text = tip
                (findCachedView(R.id.tip_icon) as ImageView?) ?. setImageResource(iconRes)
            }
        }
    }
}
