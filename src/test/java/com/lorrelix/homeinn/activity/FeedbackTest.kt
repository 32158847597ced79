/*
 * Tests the feedback flow through two screens. The category screen lists the stored categories,
 * refreshes them from the server and opens the form for a tapped category. The form builds one
 * tick row per titled advice item and keeps submit enabled only while at least one item is ticked.
 * The posted form carries the category id, the ticked item ids joined by commas and the free text.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.RecordingServer
import com.lorrelix.homeinn.findAll
import com.lorrelix.homeinn.model.FeedbackItem
import com.lorrelix.homeinn.util.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FeedbackTest {
    @get:Rule
    val server = RecordingServer()

    /**
     * Builds an advice item with just the id and title the form reads.
     */
    private fun advice(id: Int, title: String) = FeedbackItem.AdviceItem().also { it.id = id; it.title = title }

    @Test
    fun tickedAdviceItemsAreSentWithTheCategory() {
        val feed = FeedbackItem().apply {
            id = 4
            title = "预订"
            // The item with id 5 has an empty title, so it gets no row and can never be among the
            // sent ids.
            advice_items = arrayOf(advice(3, "价格不准"), advice(5, ""), advice(7, "房型太少"))
        }
        val intent = Intent(RuntimeEnvironment.getApplication(), FeedbackActivity::class.java).putExtra("feed", feed)
        val activity = Robolectric.buildActivity(FeedbackActivity::class.java, intent).setup().get()
        val options = findAll(activity.findViewById(R.id.feed_item_container), R.id.check_layout)
        // An item without a title gets no row.
        assertEquals(listOf("价格不准", "房型太少"), options.map { it.findViewById<TextView>(R.id.check_text).text.toString() })
        val submit = activity.findViewById<View>(R.id.submit_btn)
        assertFalse(submit.isEnabled)

        // Ticking a row turns submit on, and ticking the same row again clears it and turns submit
        // off, so submit follows whether any item is ticked.
        options[0].performClick()
        assertTrue(submit.isEnabled)
        options[0].performClick()
        assertFalse(options[0].findViewById<View>(R.id.check_tag).isSelected)
        assertFalse(submit.isEnabled)
        // Both rows are unticked at this point, so one click each ticks the items with ids 3 and
        // 7.
        options.forEach { it.performClick() }
        activity.findViewById<EditText>(R.id.feedback_input).setText("早餐")
        submit.performClick()
        server.waitFor { server.requests.isNotEmpty() }
        val sent = server.requests.single().form
        assertEquals("4", sent["advice_id"])
        // The ids are joined in row order, giving "3,7".
        assertEquals("3,7", sent["advice_item_ids"])
        assertEquals("早餐", sent["other"])
    }

    @Test
    fun aCategoryOpensItsForm() {
        // No answer is set for the categories request in this test, so the row shown comes from
        // these stored categories.
        AppPreferences.setFeedback(arrayOf(FeedbackItem().apply { id = 4; title = "预订"; desp = "预订时遇到的问题" }))
        val activity = Robolectric.buildActivity(FeedbackTypeActivity::class.java).setup().get()
        server.waitFor { findAll(activity.window.decorView, R.id.feedback_title).isNotEmpty() }
        assertEquals("预订时遇到的问题", (findAll(activity.window.decorView, R.id.feedback_desp)[0] as TextView).text)
        (findAll(activity.window.decorView, R.id.feedback_title)[0].parent as View).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(FeedbackActivity::class.java.name, started.component!!.className)
        assertEquals(4, (started.getSerializableExtra("feed") as FeedbackItem).id)
    }

    @Test
    fun theFetchedCategoriesReplaceTheStoredOnesOnTheOpenScreen() {
        // This answer differs from anything stored, so seeing its single title shows that the
        // fetched list replaced the shown one while the screen stayed open.
        server.answer("/api/v4/feedbacks", """{"result_code":0,"result":"成功","data":[{"id":3,"title":"预订问题","desp":"订单、支付"}]}""")
        val activity = Robolectric.buildActivity(FeedbackTypeActivity::class.java).setup().get()
        server.waitFor {
            findAll(activity.window.decorView, R.id.feedback_title).map { (it as TextView).text.toString() } == listOf("预订问题")
        }
    }
}
