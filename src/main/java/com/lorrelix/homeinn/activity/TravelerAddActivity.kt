/*
 * Collects a traveller's name, phone, credential type and credential number, and returns them to
 * the caller as extras with RESULT_OK. The type starts as ID_CARD and changes through
 * CredentialsTypeSelDialog, which also sets the shown description. One watcher on all three inputs
 * enables submit only when none of them is blank. Submit then checks the phone and, for ID_CARD
 * only, the number. Name and phone are refilled from the stored user data on each resume.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.BaseDialog
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.dialog.CredentialsTypeSelDialog
import com.lorrelix.homeinn.util.HotelUtils
import com.lorrelix.homeinn.util.AppPreferences as PreferenceManager
import kotlinx.android.synthetic.main.activity_traveler_add.*

class TravelerAddActivity : BaseActivity() {

    private lateinit var dialog: BaseDialog
    // Type code returned as "traveller_credential_type"; only the dialog callback changes it.
    private var credentialType: String = "ID_CARD"
    private lateinit var toast: ToastDialog
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_traveler_add)
        toast = ToastDialog(this)
        dialog = CredentialsTypeSelDialog(this) { type, desc ->
            txt_traveller_credentials_type.text = desc
            credentialType = type
        }
        txt_traveller_credentials_type.setOnClickListener { dialog.show() }


        input_name.addTextChangedListener(credentialWatcher)
        input_phone.addTextChangedListener(credentialWatcher)
        input_credential.addTextChangedListener(credentialWatcher)
        btn_submit.setOnClickListener {
            // The phone must be exactly 11 characters starting with "1": "13800000000" passes,
            // while a 10-character number or one starting with "2" is rejected.
            if (input_phone.text.toString() == "" || input_phone.text.toString().length != 11 || !input_phone.text.toString().startsWith("1")) {
                toast.showMessageRes(R.string.label_wrong_tel)
                return@setOnClickListener
            } else if (credentialType == "ID_CARD" && !HotelUtils.isValidIdCard(input_credential.text.toString())) {
                toast.showMessageRes(R.string.disney_code_right)
                return@setOnClickListener
            }
            val data = Intent()
            data.putExtra("traveller_name", input_name.text.toString())
            data.putExtra("traveller_phone", input_phone.text.toString())
            data.putExtra("traveller_credential_type", credentialType)
            data.putExtra("traveller_credential", input_credential.text.toString())
            setResult(Activity.RESULT_OK, data)
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        val userData = PreferenceManager.getUserData()
        // Each resume overwrites typed name and phone with the stored user data. setText also
        // fires the watcher, so the submit state is recomputed.
        input_name.setText(userData.name, TextView.BufferType.EDITABLE)
        input_phone.setText(userData.phone, TextView.BufferType.EDITABLE)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        setResult(Activity.RESULT_CANCELED)
    }

    private val credentialWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {

        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Any edit in any of the three fields recomputes this, so submit stays disabled until
            // all three hold non-blank text.
            btn_submit.isEnabled = !(input_name.text.isBlank()
                    || input_phone.text.isBlank()
                    || input_credential.text.isBlank())
        }

    }
}
