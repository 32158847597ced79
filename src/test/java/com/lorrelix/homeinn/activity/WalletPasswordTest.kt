package com.lorrelix.homeinn.activity

import android.content.Intent
import android.view.View
import android.widget.EditText
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.dialog.WalletPwdDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WalletPasswordTest {
    @get:Rule
    val server = RecordingServer()

    @Test
    fun changingNeedsBothPasswordsOfSixCharacters() {
        val activity = Robolectric.buildActivity(WalletPwdSettingActivity::class.java).setup().get()
        val commit = activity.findViewById<View>(R.id.commit_btn)
        activity.findViewById<EditText>(R.id.new_pwd_input).setText("654321")
        assertFalse(commit.isEnabled)
        activity.findViewById<EditText>(R.id.old_pwd_input).setText("1234567")
        assertFalse(commit.isEnabled)
        activity.findViewById<EditText>(R.id.old_pwd_input).setText("123456")
        assertTrue(commit.isEnabled)
        commit.performClick()
        server.waitFor { server.requests.isNotEmpty() }
        val sent = server.posted("/api/v5/wallets/update_password").single().form
        // Both passwords travel encrypted.
        assertTrue(sent["old_password"]!!.length > 100 && sent["new_password"] != sent["old_password"])
    }

    @Test
    fun settingTheFirstPasswordNeedsOnlyTheNewOne() {
        val intent = Intent(RuntimeEnvironment.getApplication(), WalletPwdSettingActivity::class.java).putExtra("type", 1)
        val activity = Robolectric.buildActivity(WalletPwdSettingActivity::class.java, intent).setup().get()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.old_pwd_layout).visibility)
        activity.findViewById<EditText>(R.id.new_pwd_input).setText("654321")
        activity.findViewById<View>(R.id.commit_btn).performClick()
        server.waitFor { server.requests.isNotEmpty() }
        assertTrue(server.posted("/api/v5/wallets/open_password").single().form.containsKey("password"))
    }

    @Test
    fun thePayPadHandsOnEachSixDigitEntry() {
        val activity = Robolectric.buildActivity(WalletPwdSettingActivity::class.java).setup().get()
        val entries = ArrayList<String>()
        val dialog = WalletPwdDialog(activity) { entries.add(it) }
        dialog.show()
        listOf(R.id.pwd_1, R.id.pwd_2, R.id.pwd_9, R.id.pwd_del, R.id.pwd_3, R.id.pwd_4, R.id.pwd_5, R.id.pwd_0)
                .forEach { dialog.findViewById<View>(it).performClick() }
        assertEquals(listOf("123450"), entries)
        // The pad starts empty again.
        dialog.findViewById<View>(R.id.pwd_7).performClick()
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE), (0..1).map {
            (dialog.findViewById<android.view.ViewGroup>(R.id.pwd_shower_container)).getChildAt(it).visibility })
    }
}
