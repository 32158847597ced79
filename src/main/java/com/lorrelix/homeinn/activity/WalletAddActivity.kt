/*
 * Runs a wallet top-up screen: the user enters an amount capped so that the current balance plus
 * the top-up stays within MAX_LIMIT, the server creates a pay order, and the Alipay SDK pays it.
 * Control moves from the button click to PayOrderCallback, then through PayHelper to
 * PayResultHandler. On success it refreshes the member via AddBalanceCallback and opens
 * WalletSuccessActivity. The amount field state (amount, remainingLimit) is shared by the input
 * filter, the text watcher and the callbacks. onDestroy cancels the pending order call, so late
 * network results are ignored.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.InputType
import android.text.Spanned
import android.text.TextWatcher
import android.text.method.NumberKeyListener
import android.view.Menu
import android.view.MenuItem
import com.alipay.PayHelper
import com.alipay.Result
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.ProgressDialog
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.MemberInfo
import com.lorrelix.homeinn.util.HotelUtils
import com.lorrelix.homeinn.util.AppPreferences as PreferenceManager
import kotlinx.android.synthetic.main.activity_wallet_add.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WalletAddActivity : BaseActivity() {

    private lateinit var userApi: UserAPIService
    private lateinit var progressDialog: ProgressDialog
    private lateinit var toast: ToastDialog

    /**
     * Current balance from the "price" extra, shown on screen and subtracted from MAX_LIMIT.
     */
    private var price: Int = 0
    /**
     * Recomputed in onCreate; the initial value only matches MAX_LIMIT until then.
     */
    private var remainingLimit = 5000
    /**
     * Last amount submitted; read later by AddBalanceCallback for the success screen.
     */
    private var amount = 0
    private var payOrderCall: Call<ApiResponse<String>>? = null

    private val payOrderCallback = PayOrderCallback()
    private val addBalanceCallback = AddBalanceCallback()
    private val payResultHandler = PayResultHandler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet_add)

        price = intent.getIntExtra("price", 0)
        // Clamped at zero: price 4200 gives 800, price 6000 gives 0 rather than -1000.
        remainingLimit = if ((MAX_LIMIT - price) < 0) 0 else MAX_LIMIT - price
        userApi = ServiceFactory.getUserService()
        progressDialog = ProgressDialog(this)
        progressDialog.makeCancelable()
        toast = ToastDialog(this)

        balance_price.text = getString(R.string.price_format, price)
        balance_price_input.filters = arrayOf(AmountKeyListener())
        balance_price_input.addTextChangedListener(object : TextWatcher {
            // Set in onTextChanged and consumed in afterTextChanged, because the Editable may only
            // be rewritten in afterTextChanged.
            private var exceedsLimit = false
            override fun afterTextChanged(s: Editable) {
                if (exceedsLimit) {
                    exceedsLimit = false
                    // Replacing the text fires onTextChanged again with the limit itself, which is
                    // not greater than the limit, so the flag stays false and there is no loop.
                    // With limit 800, typing "900" becomes "800".
                    s.replace(0, s.length, remainingLimit.toString())
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isEmpty()) {
                    return
                }
                // Digits too long for Int, such as "99999999999", make toIntOrNull return null;
                // that maps to MAX_VALUE and is also capped.
                if ((s.toString().toIntOrNull() ?: Int.MAX_VALUE) > remainingLimit) {
                    exceedsLimit = true
                }
            }
        })
        balance_add_btn.setOnClickListener({
            val tempText = balance_price_input.text.toString()
            // toInt cannot fail on the digits-only, capped text that AmountKeyListener and the
            // watcher leave.
            amount = if (tempText.isNullOrBlank()) 0 else tempText.toInt()
            if (amount <= 0) {
                // With a zero remaining limit, the cap forces input to "0", which the filter then
                // strips. The "full" warning explains why no amount is possible.
                if (price >= MAX_LIMIT) {
                    toast.showMessageRes(R.string.balance_add_full_warning)
                } else {
                    toast.showMessageRes(R.string.balance_price_warning)
                }
            } else {
                if (!HotelUtils.isAlipayInstalled(this@WalletAddActivity)) {
                    toast.showMessageRes(R.string.warning_install_alipay)
                } else {
                    progressDialog.show()
                    // Sends the order request; the dialog is dismissed in PayOrderCallback once it
                    // answers.
                    payOrderCall = userApi.postAddBalance(PreferenceManager.getAuthToken(), "android", amount)
                    payOrderCall!!.enqueue(payOrderCallback)
                }
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_wallet_add, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
            R.id.desp -> {
                val intent = Intent(this, WebViewActivity::class.java)
                intent.putExtra("web_title", getString(R.string.label_wallet_add_des))
                intent.putExtra("url_data",
                        ServiceFactory.appBaseUrl + "api/v4/static_pages/wallet")
                intent.putExtra("show_more", false)
                startActivity(intent)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling triggers onFailure with isCanceled true, which returns before touching the
        // dismissed dialogs.
        payOrderCall?.cancel()
        toast.dismiss()
        progressDialog.dismiss()
    }

    private inner class PayOrderCallback : Callback<ApiResponse<String>> {
        override fun onFailure(call: Call<ApiResponse<String>>?, t: Throwable?) {
            // Skips the error toast when the call was cancelled in onDestroy.
            if (call?.isCanceled == true) return
            progressDialog.dismiss()
            toast.showMessageRes(R.string.label_api_no_response)
        }

        override fun onResponse(call: Call<ApiResponse<String>>?, response: Response<ApiResponse<String>>?) {
            progressDialog.dismiss()
            if (response != null && response.isSuccessful) {
                // result_code 0 means the body's data is the order string handed to Alipay; any
                // other code shows the server's message.
                if (response.body()?.result_code == 0) {
                    PayHelper.pay(this@WalletAddActivity, response.body()?.data, payResultHandler)
                } else {
                    toast.showMessage(response.body()?.result)
                }
            } else {
                toast.showMessageRes(R.string.label_api_no_response)
            }
        }
    }

    /**
     * Restricts input to digits and removes leading zeros whenever text is inserted at the start
     * of the field.
     */
    private inner class AmountKeyListener : NumberKeyListener() {
        private val oriDigits = charArrayOf('0',
                '1', '2', '3', '4',
                '5', '6', '7', '8', '9')
        private val nonZeroDigits = charArrayOf(
                '1', '2', '3', '4',
                '5', '6', '7', '8', '9')

        override fun getInputType(): Int {
            return InputType.TYPE_CLASS_NUMBER
        }

        override fun getAcceptedChars(): CharArray {
            return oriDigits
        }

        override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int,
                            dend: Int): CharSequence {
            "source = $source start = $start end = $end dest = $dest dstart = $dstart dend = $dend"
            // NumberKeyListener.filter returns null when every char is accepted, so the raw range
            // is used instead.
            var subSource = super.filter(source, start, end, dest, dstart, dend) ?: source.subSequence(start, end)
            // Leading zeros are not allowed at the start of the amount
            if (dstart == 0) {
                // Example: typing "007" at position 0 yields "7", and "0" alone yields "".
                // Inserting "0" before an existing "5" is also dropped.
                subSource = if (subSource.indexOfAny(nonZeroDigits) == -1) ""
                else subSource.subSequence(subSource.indexOfAny(nonZeroDigits), subSource.length)
            }
            return subSource
        }
    }

    private inner class AddBalanceCallback : Callback<ApiResponse<MemberInfo>> {
        /**
         * A failed refresh still opens the success screen, because the payment itself already
         * succeeded.
         */
        override fun onFailure(call: Call<ApiResponse<MemberInfo>>?, t: Throwable?) {
            val intent = Intent(this@WalletAddActivity, WalletSuccessActivity::class.java)
            intent.putExtra("price", amount)
            startActivity(intent)
        }

        override fun onResponse(call: Call<ApiResponse<MemberInfo>>?, response: Response<ApiResponse<MemberInfo>>?) {
            if (response != null && response.isSuccessful
                    && response.body()?.data != null) {
                val newUser = response.body()?.data
                val cachedToken = PreferenceManager.getAuthToken()
                // Keeps the cached token when the refreshed record comes back without one, so the
                // saved user stays logged in.
                if (newUser != null && cachedToken != null && newUser.auth_token.isEmpty()) {
                    newUser.auth_token = cachedToken
                }
                if (newUser != null && newUser.auth_token.isNotEmpty()) {
                    val oriUser = PreferenceManager.getUserData()
                    // Merges the refreshed fields into the stored user instead of overwriting it.
                    PreferenceManager.setUserData(HotelUtils.copyMemberFields(oriUser, newUser, 0))
                }
            }

            val intent = Intent(this@WalletAddActivity, WalletSuccessActivity::class.java)
            intent.putExtra("price", amount)
            startActivity(intent)
        }
    }

    /**
     * Receives the result message that PayHelper.pay posts; what 1 carries an Alipay result
     * string.
     */
    private inner class PayResultHandler : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            var result: String? = ""
            try {
                // If the cast fails, result stays "" and that empty text is what the final toast
                // shows.
                result = msg.obj as String
                when (msg.what) {
                    // Alipay pay result
                    1 -> {
                        val payResult = Result(result)
                        val resultInfo = payResult.resultByStatus
                        val resultStatus = payResult.resultStatus

                        // Either the success text from resultByStatus or status code 9000 counts
                        // as paid. The user info refresh starts only after the success toast's
                        // callback runs.
                        if (resultInfo != null && resultInfo == "支付成功" || (resultStatus != null && resultStatus == "9000")) {
                            toast.showMessage("支付成功") {
                                userApi.getUserInfo(PreferenceManager.getAuthToken()).enqueue(addBalanceCallback)
                            }
                        } else {
                            // Failed or cancelled payments show the SDK's message, if there is
                            // one.
                            if (resultInfo != null && resultInfo != "") {
                                toast.showMessage(resultInfo)
                            }
                        }
                        return
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Reached for any message whose what is not 1, and after exceptions. It shows the raw
            // result.
            toast.showMessage(result)
        }
    }

    companion object {
        /**
         * Ceiling on the balance plus any top-up.
         */
        private val MAX_LIMIT = 5000
    }
}
