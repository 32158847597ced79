/*
 * Exercises the screen frame shared by BaseActivity and BaseFragment, and the two popups of the
 * toast package, under Robolectric. FrameActivity and FrameFragment are minimal hosts that count
 * retry taps. The activity builds its page from the toolbar layout plus a frame holding the state
 * layout, and the fragment inflates the state layout alone. Tests call showState with each state
 * constant and read which of the progress, no-data and retry views are visible. They then check
 * that the toast runs its callback after its delay and that the progress popup ignores back until
 * it is made cancelable.
 */
package com.lorrelix.homeinn.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.base.toast.ProgressDialog
import com.lorrelix.homeinn.base.toast.ToastDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

class FrameActivity : BaseActivity() {
    var retries = 0
    /**
     * A fresh view id for the frame, so the fragment test has a container to add its fragment
     * into.
     */
    val frameId = View.generateViewId()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The first test expects this title in the toolbar's title text.
        title = "我的订单"
        val page = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        layoutInflater.inflate(R.layout.view_toolbar, page)
        page.addView(FrameLayout(this).apply { id = frameId; layoutInflater.inflate(R.layout.view_state, this) })
        setContentView(page)
    }

    override fun onRetry() {
        retries++
    }
}

class FrameFragment : BaseFragment() {
    var ready = false
    var retries = 0

    /**
     * No toolbar here, only the state layout holding the views the fragment test looks up.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            FrameLayout(inflater.context).apply { inflater.inflate(R.layout.view_state, this) }

    override fun onViewReady() {
        ready = true
    }

    override fun onRetry() {
        retries++
    }
}

@RunWith(RobolectricTestRunner::class)
class BaseActivityTest {

    /**
     * A fresh activity for each test, since JUnit makes a new instance per test method; setup()
     * runs it through creation to resumed and visible.
     */
    private val activity = Robolectric.buildActivity(FrameActivity::class.java).setup().get()

    /**
     * True only when the view itself is VISIBLE; a visible child of a hidden parent still counts
     * as shown here.
     */
    private fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun screenFrameShowsTitleAndSwitchesStates() {
        assertEquals("我的订单", activity.findViewById<TextView>(R.id.txt_title).text)

        activity.showState(BaseActivity.STATE_LOADING)
        assertTrue(shown(R.id.progress_layout))
        assertFalse(shown(R.id.no_data_layout))

        activity.showState(BaseActivity.STATE_NO_RESPONSE)
        assertFalse(shown(R.id.progress_layout))
        assertTrue(shown(R.id.no_data_layout))
        assertEquals(activity.getString(R.string.label_api_no_response), activity.findViewById<TextView>(R.id.tip_text).text)
        activity.findViewById<View>(R.id.retry_btn).performClick()
        assertEquals(1, activity.retries)

        // The server's message may be missing.
        activity.showState(BaseActivity.STATE_EMPTY_CUSTOM, R.drawable.no_network_icon, null, View.GONE)
        // A null message leaves the tip text empty, and View.GONE as the last argument hides the
        // retry button.
        assertEquals("", activity.findViewById<TextView>(R.id.tip_text).text.toString())
        assertFalse(shown(R.id.retry_btn))

        activity.showState(BaseActivity.STATE_CONTENT)
        assertFalse(shown(R.id.progress_layout) || shown(R.id.no_data_layout))
    }

    @Test
    fun fragmentFrameSwitchesStatesToo() {
        val fragment = FrameFragment()
        // commitNow attaches the fragment synchronously, so onViewReady has already run by the
        // next line.
        activity.supportFragmentManager.beginTransaction().add(activity.frameId, fragment).commitNow()
        assertTrue(fragment.ready)

        fragment.showState(BaseFragment.STATE_NO_RESPONSE)
        val page = fragment.view!!
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.no_data_layout).visibility)
        page.findViewById<View>(R.id.retry_btn).performClick()
        assertEquals(1, fragment.retries)
    }

    @Test
    fun toastShowsItsMessageThenRunsTheCallback() {
        val toast = ToastDialog(activity)
        var done = false
        toast.showMessage("保存成功", 2000, unit = { done = true })
        assertTrue(toast.isShowing)
        assertEquals("保存成功", toast.findViewById<TextView>(R.id.toast_content).text)

        // Two seconds of looper time match the 2000 passed to showMessage; after that the toast is
        // gone and the callback has run.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertFalse(toast.isShowing)
        assertTrue(done)
    }

    @Test
    fun progressPopupStaysUntilMadeCancelable() {
        val progress = ProgressDialog(activity)
        progress.show()
        progress.onBackPressed()
        assertTrue(progress.isShowing)

        // makeCancelable returns the dialog, so back can be sent in the same expression.
        progress.makeCancelable().onBackPressed()
        assertFalse(progress.isShowing)
    }
}
