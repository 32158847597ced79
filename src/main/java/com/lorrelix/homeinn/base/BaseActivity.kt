/*
 * Gives activities a shared setup that runs each time a layout is attached: the toolbar becomes
 * the support action bar with a back arrow and a custom title, an animated progress view picks its
 * GIF, and a retry button is wired to onRetry. Every other method looks up views by id through
 * findCachedView, so lookups after the first are served from a map. showState switches among
 * content, loading, no-response and empty screens by toggling two overlay layouts and filling
 * their tip text and icon.
 */
package com.lorrelix.homeinn.base

import android.content.Context
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.umeng.message.PushAgent
import com.lorrelix.homeinn.base.rom.DateRangeUtil
import com.lorrelix.homeinn.base.view.GifMovieView
import com.lorrelix.homeinn.base.view.ProgressLayout

open class BaseActivity : AppCompatActivity() {
    /**
     * The STATE values are distinct keys matched by showState's when; any other number passed
     * there changes nothing on screen.
     */
    companion object {
        var STATE_CONTENT = 0x0010_0085     // 显示内容
        var STATE_LOADING = 0x0010_0086     // 显示呼吸灯
        var STATE_NO_RESPONSE = 0x0010_0087
        var STATE_EMPTY_CUSTOM = 0x0010_0088
        var STATE_EMPTY = 0x0010_0089
        var CODE_FIRST = 0x0000_02B1
        var CODE_SECOND = 0x0000_02B3
        var CODE_THIRD = 0x0000_02B4
        var CODE_FOURTH = 0x0000_02B5
        var CODE_FIFTH = 0x0000_02B6

        // 90dp converted to pixels
        @JvmStatic
        fun dipToPx(context: Context): Int {
            // applyDimension multiplies by the display density and toInt truncates, so density 2.0
            // gives 180 and density 2.75 gives 247.5, returned as 247.
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90f, context.resources.displayMetrics).toInt()
        }

    }

    /**
     * Created lazily on the first findCachedView call; entries are never removed, so a view found
     * once keeps being returned even if a later setContentView swaps the layout.
     */
    private var viewCache: HashMap<Int, View?>? = null

    open fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        // A cached null counts as a miss, so an id not found yet is searched again on every call
        // until findViewById returns a view.
        var view = viewCache!![id]
        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

    private val TAG = "BaseActivity"

    /**
     * super must run first so the new layout exists before setupToolbar, setupFestivalProgress and
     * the retry lookup search it.
     */
    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        setupToolbar()
        setupFestivalProgress()
        (findCachedView(R.id.retry_btn) as Button?)?.setOnClickListener {
            onRetry()
        }
        PushAgent.getInstance(this).onAppStart()
    }

    override fun setContentView(view: View?) {
        super.setContentView(view)
        setupToolbar()
        setupFestivalProgress()
        (findCachedView(R.id.retry_btn) as Button?)?.setOnClickListener {
            onRetry()
        }
        // Reports app start to the push agent.
        PushAgent.getInstance(this).onAppStart()
    }

    override fun setContentView(view: View?, params: ViewGroup.LayoutParams?) {
        super.setContentView(view, params)
        setupToolbar()
        setupFestivalProgress()
        (findCachedView(R.id.retry_btn) as Button?)?.setOnClickListener {
            onRetry()
        }
    }

    /**
     * Both branches make the view visible and looping; only the GIF differs, festival_progress
     * when DateRangeUtil.isPromotionPeriod() returns true and normal_progress otherwise.
     */
    private fun setupFestivalProgress() {
        (findCachedView(R.id.festival_progress) as GifMovieView?)?.let {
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
    }

    /**
     * Does nothing when the layout has no toolbar id. The action bar's own title is turned off and
     * the activity title is copied into txt_title, so setTitleResource and setTitleText later
     * change that TextView rather than the action bar.
     */
    private fun setupToolbar() {
        (findCachedView(R.id.toolbar) as Toolbar?)?.let {
            setSupportActionBar(it)
            supportActionBar?.setDisplayShowTitleEnabled(false)
            supportActionBar?.show()
            (findCachedView(R.id.txt_title) as TextView?)?.text = title
            (findCachedView(R.id.toolbar) as Toolbar).setNavigationIcon(R.drawable.ic_arrow_left_normal)
            (findCachedView(R.id.toolbar) as Toolbar).setNavigationOnClickListener {
                onBackPressed()
            }
        }
    }

    /**
     * Replaces the arrow icon set by setupToolbar, so it only takes effect when called after
     * setContentView.
     */
    fun setBackIconWhite() {
        (findCachedView(R.id.toolbar) as Toolbar?)?.let {
            (findCachedView(R.id.toolbar) as Toolbar).setNavigationIcon(com.lorrelix.homeinn.R.drawable.ic_arrow_left_white)
        }
    }

    fun setToolbarColor(colorId: Int) {
        (findCachedView(R.id.toolbar) as Toolbar?)?.let {
            (findCachedView(R.id.toolbar) as Toolbar).setBackgroundColor(ResourcesCompat.getColor(resources, colorId, theme))
        }
    }

    fun hideToolbarSplit() {
        (findCachedView(R.id.toolbar_split) as View?)?.visibility = View.GONE
    }

    fun setTitleResource(titleId: Int) {
        (findCachedView(R.id.txt_title) as TextView?)?.setText(titleId)
    }

    fun setTitleText(text: String) {
        (findCachedView(R.id.txt_title) as TextView?)?.text = text
    }

    open fun onRetry() {

    }

    /**
     * iconRes and tip are read only by STATE_EMPTY_CUSTOM and STATE_EMPTY; visible is read only by
     * STATE_EMPTY_CUSTOM for the retry button, so its default hides the button.
     */
    fun showState(state: Int, iconRes: Int = R.drawable.no_network_icon, tip: String? = "", visible: Int = View.GONE) {
        when (state) {
            STATE_CONTENT -> {
                (findCachedView(R.id.no_data_layout) as ProgressLayout?)?.visibility = View.GONE
                (findCachedView(R.id.progress_layout) as ProgressLayout?)?.visibility = View.GONE
            }
            STATE_LOADING -> {
                (findCachedView(R.id.no_data_layout) as ProgressLayout?)?.visibility = View.GONE
                (findCachedView(R.id.progress_layout) as ProgressLayout?)?.visibility = View.VISIBLE
            }
            // Ignores the arguments and always shows the no-response string, the no_network_icon
            // and a visible retry button.
            STATE_NO_RESPONSE -> {
                (findCachedView(R.id.progress_layout) as ProgressLayout?)?.visibility = View.GONE
                (findCachedView(R.id.no_data_layout) as ProgressLayout?)?.visibility = View.VISIBLE
                (findCachedView(R.id.retry_btn) as Button?)?.visibility = View.VISIBLE
                (findCachedView(R.id.tip_text) as TextView?)?.text = getString(R.string.label_api_no_response)
                (findCachedView(R.id.tip_icon) as ImageView?)?.setImageResource(R.drawable.no_network_icon)
            }
            STATE_EMPTY_CUSTOM -> {
                (findCachedView(R.id.progress_layout) as ProgressLayout?)?.visibility = View.GONE
                (findCachedView(R.id.no_data_layout) as ProgressLayout?)?.visibility = View.VISIBLE
                (findCachedView(R.id.retry_btn) as Button?)?.visibility = visible
                (findCachedView(R.id.tip_text) as TextView?)?.text = tip
                (findCachedView(R.id.tip_icon) as ImageView?)?.setImageResource(iconRes)
            }
            STATE_EMPTY -> {
                (findCachedView(R.id.progress_layout) as ProgressLayout?)?.visibility = View.GONE
                (findCachedView(R.id.no_data_layout) as ProgressLayout?)?.visibility = View.VISIBLE
                (findCachedView(R.id.retry_btn) as Button?)?.visibility = View.GONE
                (findCachedView(R.id.tip_text) as TextView?)?.text = tip
                (findCachedView(R.id.tip_icon) as ImageView?)?.setImageResource(iconRes)
            }
        }
    }
}
