/*
 * Signs in through the SMS verify screen against canned replies for the login and user-info calls,
 * while the tags call fails with HTTP 500. It checks that the token from the login is stored and
 * that the main screen is still started.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.view.View
import android.widget.EditText
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.RecordingServer
import com.lorrelix.homeinn.util.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VerifyTest {
    @get:Rule
    val server = RecordingServer(signIn = false)

    @Test
    fun aSignInWhoseTagsAnswerAnErrorStatusStillReachesTheMainScreen() {
        server.answer("/api/v3/user/sms_login", """{"result_code":0,"result":"成功","data":{"auth_token":"tok-9"}}""")
        server.answer("/api/v5/users/new_info", """{"result_code":0,"result":"成功","data":{"auth_token":"tok-9","phone":"13900000009"}}""")
        // Only the tags call fails, and it fails with an HTTP status rather than an error
        // result_code. The sign-in is expected to go on regardless.
        server.status("/api/v4/users/tags", 500)
        val intent = Intent(RuntimeEnvironment.getApplication(), VerifyActivity::class.java).putExtra("from", "user")
        val verify = Robolectric.buildActivity(VerifyActivity::class.java, intent).setup().get()
        verify.findViewById<EditText>(R.id.phone_input).setText("13900000009")
        verify.findViewById<EditText>(R.id.code_input).setText("123456")
        verify.findViewById<View>(R.id.next_btn).performClick()
        // The next screen starts only after the calls return. peekNextStartedActivity leaves that
        // start queued, so the assertion below can still take it.
        server.waitFor { shadowOf(verify).peekNextStartedActivity() != null }
        // The stored token is the one the login reply gave.
        assertEquals("tok-9", AppPreferences.getAuthToken())
        assertEquals(MainActivity::class.java.name, shadowOf(verify).nextStartedActivity.component!!.className)
    }
}
