/*
 * Lets the user redeem a gift card by number and password. Each field shows its clear button only
 * while it holds text. Pressing the receive button encrypts both values with Utils.rsaEncrypt and
 * sends them to userApi.recharge with the stored auth token. A result_code of 0 opens a dialog
 * that either goes on to GiftCardDetailActivity or clears the form for another card; any other
 * outcome shows a toast. The dialogs are created in onCreate and dismissed in onDestroy, and both
 * callbacks return early once the activity is destroyed.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View

import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.ProgressDialog
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.dialog.HomeInnAlertDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.CardInfo
import com.lorrelix.homeinn.util.AppPreferences as PreferenceManager
import com.lorrelix.homeinn.util.HotelUtils as Utils

import kotlinx.android.synthetic.main.activity_giftcard_receive.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GiftCardReceiveActivity : BaseActivity() {

    /**
     * Holds the encrypted card number, not the typed text; it is overwritten on every press of the
     * receive button.
     */
    private var cardNum: String = ""
    private var cardPwd: String = ""

    private lateinit var progressDialog: ProgressDialog
    private lateinit var userApi: UserAPIService
    private lateinit var toast: ToastDialog
    /**
     * Assigned only after a successful exchange, so code that runs earlier must check
     * isInitialized before touching it.
     */
    private lateinit var backAlert: HomeInnAlertDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_giftcard_receive)
        progressDialog = ProgressDialog(this)
        toast = ToastDialog(this)
        progressDialog.makeCancelable()
        userApi = ServiceFactory.getUserService()
        card_num.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Clearing the field through num_del_btn also passes through here with empty text,
                // which hides the button again.
                if (s.isEmpty()) num_del_btn.visibility = View.GONE
                else num_del_btn.visibility = View.VISIBLE
            }

            override fun afterTextChanged(s: Editable) {

            }
        })
        num_del_btn.setOnClickListener { card_num.setText("") }
        card_pwd.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isEmpty()) pwd_del_btn.visibility = View.GONE
                else pwd_del_btn.visibility = View.VISIBLE
            }

            override fun afterTextChanged(s: Editable) {

            }
        })
        pwd_del_btn.setOnClickListener { card_pwd.setText("") }
        receive_btn.setOnClickListener {
            MobclickAgent.onEvent(this, "gift_exchange_now")
            progressDialog.show()
            // The field text is read at the moment of the click, so edits made while a request is
            // pending only affect the next press.
            cardNum = Utils.rsaEncrypt(card_num.text.toString())
            cardPwd = Utils.rsaEncrypt(card_pwd.text.toString())
            userApi.recharge(PreferenceManager.getAuthToken(), cardNum, cardPwd)
                    .enqueue(object : Callback<ApiResponse<CardInfo>> {
                        override fun onResponse(call: Call<ApiResponse<CardInfo>>?, response: Response<ApiResponse<CardInfo>>?) {
                            // The response can arrive after the screen is gone, and touching its
                            // dialogs or views then would act on a destroyed activity.
                            if (isDestroyed) return
                            progressDialog.dismiss()
                            if (response != null && response.isSuccessful) {
                                // Only a result_code of 0 counts as success; any other code shows
                                // the server's result text as a toast.
                                if (response.body()!!.result_code == 0) {
                                    // The amount and the server's result text are joined with no
                                    // separator, so amt 100 and result "X" give "100X".
                                    val text: String = response.body()!!.data!!.amt.toString() + response.body()!!.result
                                    // The user can dismiss the dialog with back but not by tapping
                                    // outside it.
                                    backAlert = HomeInnAlertDialog(this@GiftCardReceiveActivity)
                                            .cancelable(true)
                                            .cancelOutside(false)
                                            .setContent(text)
                                            .setFirstButton(R.string.label_card_detail, View.OnClickListener {
                                                val intent = Intent(this@GiftCardReceiveActivity, GiftCardDetailActivity::class.java)
                                                intent.putExtra("card_no", response.body()!!.data!!.card_no)
                                                // The card_attr field is passed under the
                                                // "card_type" key.
                                                intent.putExtra("card_type", response.body()!!.data!!.card_attr)
                                                intent.putExtra("value", response.body()!!.data!!.amt)
                                                intent.putExtra("card_date", response.body()!!.data!!.date)
                                                startActivity(intent)
                                                // Finishing here means pressing back on the detail
                                                // screen does not return to this form.
                                                finish()
                                            })
                                            .setSecondButton(R.string.label_next_receive, View.OnClickListener {
                                                // Emptying both fields also hides their clear
                                                // buttons through the text watchers, leaving the
                                                // form ready for another card.
                                                card_num.setText("")
                                                card_pwd.setText("")
                                                backAlert.dismiss()
                                            })
                                    backAlert.show()
                                } else {
                                    toast.showMessage(response.body()?.result)
                                }
                            } else {
                                toast.showMessage(response?.body()?.result)
                            }
                        }

                        // Reached when no usable HTTP response is obtained, so a generic
                        // no-response message is shown instead of server text.
                        override fun onFailure(call: Call<ApiResponse<CardInfo>>?, t: Throwable?) {
                            if (isDestroyed) return
                            progressDialog.dismiss()
                            toast.showMessageRes(R.string.label_api_no_response)
                        }
                    })
        }

    }

    /**
     * Dismisses every dialog this screen may still be showing; backAlert is skipped if no exchange
     * ever succeeded.
     */
    override fun onDestroy() {
        super.onDestroy()
        toast.dismiss()
        progressDialog.dismiss()
        if (::backAlert.isInitialized) backAlert.dismiss()
    }

    override fun onResume() {
        super.onResume()
        // Paired with MobclickAgent.onPause so the analytics session matches the time this screen
        // is in the foreground.
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }
}
