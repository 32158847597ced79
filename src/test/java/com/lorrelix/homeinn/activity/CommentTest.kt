package com.lorrelix.homeinn.activity

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.HotelBooking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
class CommentTest {
    @get:Rule
    val server = RecordingServer()

    @Test
    fun aReviewSendsItsStarsPurposeAndText() {
        val stay = HotelBooking().apply { hotel_code = "H1"; hotel_name = "人民广场店"; arr_date = "2024-05-01"; dep_date = "2024-05-02"; booking_no = "B1" }
        val intent = Intent(RuntimeEnvironment.getApplication(), CommentActivity::class.java).putExtra("comment_item", stay)
        val activity = Robolectric.buildActivity(CommentActivity::class.java, intent).setup().get()
        activity.findViewById<View>(R.id.device_score_btn_2).performClick()
        activity.findViewById<View>(R.id.server_score_btn_4).performClick()
        assertEquals("差", activity.findViewById<TextView>(R.id.device_score_text).text)
        activity.findViewById<View>(R.id.aim_tab_meet).performClick()
        assertTrue(activity.findViewById<View>(R.id.aim_meet_tag).isSelected)

        // Blanks around the text do not count towards the ten characters.
        activity.findViewById<EditText>(R.id.comment_input).setText("  房间很干净  ")
        activity.onOptionsItemSelected(RoboMenuItem(R.id.send))
        assertEquals(activity.getString(R.string.comment_num_warning), toastText())
        assertTrue(server.requests.isEmpty())

        activity.findViewById<EditText>(R.id.comment_input).setText("房间很干净，早餐也很丰富。")
        activity.onOptionsItemSelected(RoboMenuItem(R.id.send))
        server.waitFor { server.requests.isNotEmpty() }
        val sent = server.posted("/api/v3/comments").single().form
        assertEquals("2,5,5,4", sent["grade"])
        assertEquals("conference", sent["target"])
        assertEquals("B1", sent["booking_no"])
    }
}
