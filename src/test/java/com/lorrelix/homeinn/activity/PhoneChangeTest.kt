/*
 * Tests the two steps of changing the member's phone. The confirm screen offers the code for the
 * old phone at once. The change screen keeps next off and refuses a code request until the phone
 * passes its check. It then posts the new phone and, after the success dialog is dismissed,
 * finishes with OK and leaves no stored sign-in token.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.RecordingServer
import com.lorrelix.homeinn.toastText
import com.lorrelix.homeinn.util.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PhoneChangeTest {
    @get:Rule
    val server = RecordingServer()

    @Test
    fun theOldPhonesCodeCanBeAskedForAsSoonAsThePasswordIsConfirmed() {
        val confirm = Robolectric.buildActivity(PhoneConfirmActivity::class.java).setup().get()
        val codeButton = confirm.findViewById<TextView>(R.id.code_btn)
        assertTrue(codeButton.isEnabled)
        assertEquals(confirm.getString(R.string.label_get_code), codeButton.text.toString())
    }

    @Test
    fun aNewPhoneWithItsCodeSignsTheMemberOut() {
        val activity = Robolectric.buildActivity(PhoneChangeActivity::class.java).setup().get()
        val phone = activity.findViewById<EditText>(R.id.phone_input)
        val next = activity.findViewById<View>(R.id.next_btn)
        // This number differs from the accepted one below only in its first digit and fails the
        // phone check. So next stays off even with a code typed, and the code request is refused
        // with the wrong-phone toast.
        phone.setText("23900000002")
        activity.findViewById<EditText>(R.id.code_input).setText("123456")
        assertFalse(next.isEnabled)
        activity.findViewById<View>(R.id.code_btn).performClick()
        assertEquals(activity.getString(R.string.label_wrong_tel), toastText())

        phone.setText("13900000002")
        // Correcting the phone alone turns next on, since the code is already filled in.
        assertTrue(next.isEnabled)
        next.performClick()
        server.waitFor { toastText() == "成功" }
        assertEquals("13900000002", server.posted("/api/v2/change_phone/new_phone").single().form["phone"])
        // The screen finishes only after the success dialog goes, so the dialog is dismissed first
        // and the finish is awaited.
        ShadowDialog.getLatestDialog().dismiss()
        server.waitFor { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // Changing the phone signs the member out: the auth token is null or empty afterwards.
        assertTrue(AppPreferences.getAuthToken().isNullOrEmpty())
    }
}
