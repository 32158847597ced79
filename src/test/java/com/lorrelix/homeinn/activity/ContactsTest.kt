package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.lorrelix.homeinn.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ContactsTest {
    @get:Rule
    val server = RecordingServer()

    @Test
    fun pickingASavedContactReturnsItsNameAndPhone() {
        server.answer("/api/v2/contacts", """{"result_code":0,"data":[]}""",
                """{"result_code":0,"data":[{"name":"张三","phone":"13800000001"},{"name":"李四","phone":"13800000002"}]}""")
        val intent = Intent(RuntimeEnvironment.getApplication(), UserContactActivity::class.java).putExtra("is_sel", true)
        val activity = Robolectric.buildActivity(UserContactActivity::class.java, intent).setup().get()
        // An empty list leaves the screen empty, and it lays out without rows.
        server.waitFor { activity.findViewById<View>(R.id.no_data_layout).visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.label_no_contact), activity.findViewById<TextView>(R.id.tip_text).text)

        // A contact added on the next screen reloads the list.
        activity.findViewById<View>(R.id.add_btn).performClick()
        val add = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ContactAddActivity::class.java.name, add.intent.component!!.className)
        shadowOf(activity).receiveResult(add.intent, Activity.RESULT_OK, null)
        server.waitFor { findAll(activity.window.decorView, R.id.contact_name).size == 2 }
        assertEquals("李四", (findAll(activity.window.decorView, R.id.contact_name)[1] as TextView).text)

        (findAll(activity.window.decorView, R.id.contact_tel)[1].parent as View).performClick()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("李四", shadowOf(activity).resultIntent.getStringExtra("name"))
        assertEquals("13800000002", shadowOf(activity).resultIntent.getStringExtra("phone"))
    }

    @Test
    fun addingAContactPostsItAndReportsSuccess() {
        val activity = Robolectric.buildActivity(ContactAddActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.name_input).setText("王五")
        activity.findViewById<View>(R.id.save_btn).performClick()
        assertEquals(activity.getString(R.string.warning_not_complete_input),
                toastText())

        // The phone book hands back a contact to fill in.
        activity.findViewById<View>(R.id.sys_contact_btn).performClick()
        val book = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ContactSystemActivity::class.java.name, book.intent.component!!.className)
        shadowOf(activity).receiveResult(book.intent, Activity.RESULT_OK,
                Intent().putExtra("name", "赵六").putExtra("phone", "13900000003"))
        activity.findViewById<View>(R.id.save_btn).performClick()
        server.waitFor { toastText() == "成功" }
        val sent = server.posted("/api/contact/new").single().form
        assertEquals("赵六", sent["name"])
        assertEquals("13900000003", sent["phone"])
        ShadowDialog.getLatestDialog().dismiss()
        server.waitFor { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }
}
