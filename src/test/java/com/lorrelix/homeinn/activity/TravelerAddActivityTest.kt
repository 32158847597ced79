/*
 * Checks the add-traveller form for a member stored through AppPreferences. The phone is prefilled
 * from that member, and submit stays disabled until an ID number is typed. A bad ID or phone keeps
 * the screen open and shows a refusal in a dialog. A valid pair finishes with RESULT_OK and puts
 * the traveller into the result intent.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.MemberInfo
import com.lorrelix.homeinn.util.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TravelerAddActivityTest {

    @Test
    fun travellerGoesBackOnlyWithAMobileNumberAndAValidIdCard() {
        // The member is stored before the activity is built, and the prefilled phone asserted
        // below comes from it.
        AppPreferences.setUserData(MemberInfo().apply { auth_token = "tok-1"; name = "张三"; phone = "13800138000" })
        val activity = Robolectric.buildActivity(TravelerAddActivity::class.java).setup().get()
        val phone = activity.findViewById<EditText>(R.id.input_phone)
        val credential = activity.findViewById<EditText>(R.id.input_credential)
        val submit = activity.findViewById<Button>(R.id.btn_submit)
        // Clicks submit, asserts the screen stayed open, and returns the text of the latest
        // dialog, where the refusal is shown.
        fun refusal(): String {
            submit.performClick()
            assertFalse(activity.isFinishing)
            return ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.toast_content).text.toString()
        }

        // The member's name and phone are filled in; the form waits for the number.
        assertEquals("13800138000", phone.text.toString())
        assertFalse(submit.isEnabled)
        credential.setText("110105194912310021")
        assertTrue(submit.isEnabled)
        // This ID differs from the accepted one only in its last character, and it is refused
        // while the phone is still the valid prefilled one.
        assertEquals("请输入正确的证件号码", refusal())
        phone.setText("2380013800")
        credential.setText("11010519491231002X")
        // The ID is now the accepted one, so this refusal is due to the ten-digit phone starting
        // with 2.
        assertEquals("请输入正确的手机号", refusal())

        phone.setText("13900139000")
        submit.performClick()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val traveller = shadowOf(activity).resultIntent
        // The name comes back from the stored member even though the form never set it in this
        // test.
        assertEquals("张三", traveller.getStringExtra("traveller_name"))
        assertEquals("13900139000", traveller.getStringExtra("traveller_phone"))
        // The credential type comes back as ID_CARD without the test choosing one.
        assertEquals("ID_CARD", traveller.getStringExtra("traveller_credential_type"))
        assertEquals("11010519491231002X", traveller.getStringExtra("traveller_credential"))
    }
}
