/*
 * Shows the signed-in user's phone number, partly masked by HotelUtils.maskRange, with a button
 * that opens PhoneVerifyActivity to start the change flow. When that activity returns RESULT_OK
 * under request code 231, this screen returns RESULT_OK to its own caller and finishes, so a
 * completed change closes the whole chain of screens.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.util.HotelUtils
import com.lorrelix.homeinn.util.AppPreferences as PreferenceManager
import kotlinx.android.synthetic.main.activity_phone_detail.*

class PhoneDetailActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_phone_detail)

        val userData = PreferenceManager.getUserData()
        phone_text.text = HotelUtils.maskRange(3, 8, userData.phone)

        change_btn.setOnClickListener {
            MobclickAgent.onEvent(this@PhoneDetailActivity, "change_phone_changed")
            startActivityForResult(Intent(this, PhoneVerifyActivity::class.java), 231)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 231 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    // Pairs with onPause so the analytics agent records this screen's visible session.
    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }
}
