package com.lorrelix.homeinn.jobs

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.signIn
import com.lorrelix.homeinn.StubServerRule
import com.lorrelix.homeinn.startApp
import com.lorrelix.homeinn.tap
import com.lorrelix.homeinn.toastText
import com.lorrelix.homeinn.waitFor
import com.lorrelix.homeinn.util.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The member's account, reached from the user tab. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {

    @get:Rule
    val server = StubServerRule()

    @Test
    fun signInOnTheUserTabRefusesABadPhoneAndOpensTheMembersTab() {
        val main = startApp()
        main.findViewById<View>(R.id.main_tab_user).performClick()
        waitFor { main.findViewById<View>(R.id.login_confirm_btn)?.isShown == true }
        main.findViewById<EditText>(R.id.login_id_input).setText("1380013")
        main.findViewById<EditText>(R.id.login_pwd_input).setText("secret1")
        tap(main.findViewById(R.id.login_confirm_btn))
        assertEquals("请输入正确的手机号或邮箱", toastText())
        assertNull(AppPreferences.getUserData())

        signIn(main)
        assertEquals("李明", main.findViewById<TextView>(R.id.user_name_text).text.toString())
    }
}
