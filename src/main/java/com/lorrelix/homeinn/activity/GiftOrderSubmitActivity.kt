/*
 * Collects a gift-card order and submits it: a card count held to 1..99 and a face value limited
 * to buyLimit, with optional invoice details that come back from GiftCardInvoiceActivity. Two
 * TextWatchers and the plus/minus handler keep quantity, unitPrice, the button states and the
 * shown total in step, and the total shows 10 more whenever an invoice title is set. The submit
 * button stays disabled until the face value reaches 50. Submitting enqueues buyGiftCard with
 * OrderCallback, which opens GiftOrderPayActivity with the returned order number and finishes this
 * screen. onDestroy cancels the pending call, and onFailure ignores that cancellation.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.Spanned
import android.text.TextWatcher
import android.text.method.NumberKeyListener
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout

import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.util.AppPreferences as PreferenceManager
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.ProgressDialog
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.dialog.PriceDetailDialog

import kotlinx.android.synthetic.main.activity_gift_order_submit.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GiftOrderSubmitActivity : BaseActivity() {
    private lateinit var userApi: UserAPIService
    private lateinit var toast: ToastDialog
    private lateinit var priceDialog: PriceDetailDialog
    private lateinit var progressDialog: ProgressDialog
    /**
     * Card count, kept between 1 and 99 by the num_text watcher and giftNumSel.
     */
    private var quantity = 1
    /**
     * Face value typed into buy_self; 0 while that field is empty.
     */
    private var unitPrice: Int = 0
    /**
     * The invoice fields are empty until GiftCardInvoiceActivity returns them, and they are
     * cleared again when it returns without data.
     */
    private var invoiceType = ""
    private var invoiceName = ""
    private var invoiceTel = ""
    private var invoiceAddress = ""
    private var district = ""
    private var city = ""
    private var province = ""
    private var invoiceTitle = ""
    private var taxCode = ""
    /**
     * Upper bound for unitPrice; larger entries are rewritten to this value.
     */
    private var buyLimit: Int = 1000

    private val orderCallback = OrderCallback()
    /**
     * Kept so onDestroy can cancel a request that is still pending.
     */
    private var orderCall: Call<ApiResponse<ApiResponse.OrderNo>>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gift_order_submit)

        // 礼金卡图片按屏幕宽度等比缩放
        val dm = DisplayMetrics()
        window.windowManager.defaultDisplay.getMetrics(dm)
        // Card width is the screen width less 30dp. For example, a 1080px screen at density 3
        // gives 1080 - 90 = 990px, and a height of 345 * 990 / 510 ≈ 669px.
        val width = dm.widthPixels - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, dm)
        val height = 345f * width / 510f
        gift_card.layoutParams = LinearLayout.LayoutParams(width.toInt(), height.toInt())

        userApi = ServiceFactory.getUserService()
        toast = ToastDialog(this)
        priceDialog = PriceDetailDialog(this)

        progressDialog = ProgressDialog(this)
        progressDialog.makeCancelable()

        // Enabled later by the buy_self watcher once unitPrice reaches 50.
        commit_order_btn.isEnabled = false

        // RangeFilter runs first and rejects any edit whose result would leave 1..99.
        // DigitsKeyListener then drops non-digits and any zeros typed at the start.
        num_text.filters = arrayOf(RangeFilter(), DigitsKeyListener())
        num_text.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (num_text.text.toString().isNotEmpty()) {
                    // An emptied field keeps the previous quantity rather than resetting it.
                    quantity = s.toString().trim().toInt()
                }

                num_dec_btn.isEnabled = true
                num_add_btn.isEnabled = true

                if (quantity <= 1) {
                    quantity = 1
                    num_dec_btn.isEnabled = false
                }
                if (quantity >= 99) {
                    quantity = 99
                    num_add_btn.isEnabled = false
                }

                if (invoiceTitle.isNotEmpty()) {
                    order_price_text.text = (unitPrice * quantity + 10).toString()
                } else {
                    order_price_text.text = (unitPrice * quantity).toString()
                }
            }
        })
        // Setting the text runs the watcher once, so with quantity 1 the minus button starts
        // disabled and the initial total is drawn.
        num_text.setText(quantity.toString())
        num_text.requestFocus()

        buy_self.filters = arrayOf<InputFilter>(DigitsKeyListener())
        buy_self.addTextChangedListener(object : TextWatcher {
            private var isLimit = false

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isNotEmpty()) {
                    // toIntOrNull is null only when digit text overflows Int, and that case maps
                    // to buyLimit + 1 so it also counts as over the limit.
                    unitPrice = s.toString().toIntOrNull() ?: (buyLimit + 1)
                    if (unitPrice > buyLimit) {
                        // The text is not changed here. afterTextChanged rewrites it, because the
                        // buffer may not be edited from onTextChanged.
                        isLimit = true
                    }
                    // Ordering needs a unit price of at least 50. Empty text clears unitPrice and
                    // disables the button.
                    commit_order_btn.isEnabled = unitPrice >= 50
                } else {
                    unitPrice = 0
                    commit_order_btn.isEnabled = false
                }
                if (invoiceTitle.isNotEmpty()) {
                    order_price_text.text = (unitPrice * quantity + 10).toString()
                } else {
                    order_price_text.text = (unitPrice * quantity).toString()
                }
            }

            override fun afterTextChanged(s: Editable) {
                if (isLimit) {
                    isLimit = false
                    // The flag is cleared before replace, because replace runs onTextChanged again
                    // with buyLimit, which sets unitPrice to 1000 and does not set the flag.
                    s.replace(0, s.length, buyLimit.toString())
                }
            }
        })
        score_tag.visibility = View.GONE

        layout_invoice.setOnClickListener {
            MobclickAgent.onEvent(this@GiftOrderSubmitActivity, "gift_submit_invoice")
            val intent = Intent(this@GiftOrderSubmitActivity, GiftCardInvoiceActivity::class.java)
            intent.putExtra("invoice_name", invoiceName)
            intent.putExtra("invoice_tel", invoiceTel)
            intent.putExtra("invoice_address", invoiceAddress)
            intent.putExtra("district", district)
            intent.putExtra("city", city)
            intent.putExtra("province", province)
            intent.putExtra("title", invoiceTitle)
            intent.putExtra("invoice_type", invoiceType)
            intent.putExtra("tax_code", taxCode)
            // Request code 655 is the one onActivityResult checks for.
            startActivityForResult(intent, 655)
        }
        commit_order_btn.setOnClickListener {
            MobclickAgent.onEvent(this@GiftOrderSubmitActivity, "gift_submit_now")
            progressDialog.show()
            // The parts are joined with no separators.
            val address = province + city + district + invoiceAddress
            // The last argument is unitPrice times quantity, without the 10 that the shown total
            // adds for an invoice.
            orderCall = userApi.buyGiftCard(PreferenceManager.getAuthToken(), unitPrice, quantity, invoiceType,
                    invoiceTitle, taxCode, invoiceName, invoiceTel, address, unitPrice * quantity)
                    .apply { enqueue(orderCallback) }
        }

        val clickLayout = price_click_layout
        // The listener is attached only when the layout contains this view.
        clickLayout?.let {
            it.setOnClickListener {
                MobclickAgent.onEvent(this@GiftOrderSubmitActivity, "gift_submit_price_detail")
                // Passes the same 10 that the shown total adds when an invoice title is set.
                priceDialog.setGiftCardOrder(quantity, unitPrice, invoiceType, 10)
                priceDialog.show()
            }
        }
    }

    /**
     * Click handler for both stepper buttons, told apart by view id. Clamping here mirrors the
     * watcher, and setText then runs the watcher, which redraws the total.
     */
    fun giftNumSel(view: View) {
        when (view.id) {
            R.id.num_dec_btn -> quantity -= 1
            R.id.num_add_btn -> quantity += 1
        }

        num_dec_btn.isEnabled = true
        num_add_btn.isEnabled = true

        if (quantity <= 1) {
            quantity = 1
            num_dec_btn.isEnabled = false
        }
        if (quantity >= 99) {
            quantity = 99
            num_add_btn.isEnabled = false
        }
        num_text.setText(quantity.toString())
        // Puts the cursor after the new digits so further typing appends.
        num_text.setSelection(num_text.text.length)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 655) {
            // A cancelled or empty result clears every invoice field, so the total falls back to
            // the sum without the 10.
            if (resultCode == Activity.RESULT_OK && data != null) {
                invoiceName = data.getStringExtra("invoice_name")
                invoiceAddress = data.getStringExtra("invoice_address")
                invoiceTel = data.getStringExtra("invoice_tel")
                invoiceType = data.getStringExtra("invoice_type")
                district = data.getStringExtra("district")
                city = data.getStringExtra("city")
                province = data.getStringExtra("province")
                invoiceTitle = data.getStringExtra("title")
                taxCode = data.getStringExtra("tax_code")
                if (invoiceTitle.isNotEmpty()) {
                    invoice_text.text = invoiceTitle
                    order_price_text.text = (unitPrice * quantity + 10).toString()
                } else {
                    order_price_text.text = (unitPrice * quantity).toString()
                }
            } else {
                invoiceName = ""
                invoiceAddress = ""
                invoiceTel = ""
                invoiceType = ""
                district = ""
                city = ""
                province = ""
                invoiceTitle = ""
                taxCode = ""
                invoice_text.text = ""
                order_price_text.text = (unitPrice * quantity).toString()
            }
        }
        // Moves focus off num_text and buy_self after returning from the invoice screen.
        layout_invoice.requestFocus()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling makes Retrofit call onFailure, which returns early because the call is
        // cancelled.
        orderCall?.cancel()
        toast.dismiss()
        progressDialog.dismiss()
    }

    /**
     * Handles the buyGiftCard result. On an HTTP error status, the spinner is only dismissed.
     */
    private inner class OrderCallback : Callback<ApiResponse<ApiResponse.OrderNo>> {
        override fun onResponse(call: Call<ApiResponse<ApiResponse.OrderNo>>?, response: Response<ApiResponse<ApiResponse.OrderNo>>?) {
            progressDialog.dismiss()
            response?.run {
                if (isSuccessful) {
                    val body = body()!!
                    // result_code 0 is success. Any other code shows the server's result text and
                    // leaves the form as it was.
                    if (body.result_code == 0) {
                        startActivity(Intent(this@GiftOrderSubmitActivity, GiftOrderPayActivity::class.java)
                                .putExtra("order_no", body()?.data!!.order_no)
                                .putExtra("new_order", true))
                        this@GiftOrderSubmitActivity.finish()
                    } else {
                        toast.showMessage(body.result)
                    }
                }
            }
        }

        override fun onFailure(call: Call<ApiResponse<ApiResponse.OrderNo>>?, t: Throwable?) {
            // Skips the UI work for the cancellation made in onDestroy.
            if (call?.isCanceled == true) return
            progressDialog.dismiss()
            showState(STATE_CONTENT)
            toast.showMessageRes(R.string.label_api_no_response)
        }
    }

    /**
     * Keeps num_text between 1 and 99 by rejecting edits instead of correcting them.
     */
    inner class RangeFilter : InputFilter {
        private var minValue = 1
        private var maxValue = 99

        override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
            try {
                // The candidate value is the existing text with the edited range replaced by the
                // typed text. For example, "9" plus "9" gives 99, which is accepted, while a third
                // digit gives 999, which is rejected.
                val candidate = dest.subSequence(0, dstart).toString() +
                        source.subSequence(start, end).toString() +
                        dest.subSequence(dend, dest.length).toString()
                // Deleting everything is allowed, and the watcher then keeps the previous
                // quantity.
                if (candidate.isEmpty()) return null
                val newVal = candidate.toInt()
                val isInRange: Boolean
                if (minValue > maxValue) {
                    isInRange = newVal in maxValue..minValue
                } else {
                    isInRange = minValue <= newVal && newVal <= maxValue
                }
                if (isInRange) return null
            } catch (ignored: NumberFormatException) {
            }

            // Returning an empty string discards the edit. This covers results out of range and
            // text that is not a number or overflows Int.
            return ""
        }
    }

    /**
     * Restricts input to digits and strips zeros from text inserted at the start of a field, so
     * values never start with 0.
     */
    private inner class DigitsKeyListener : NumberKeyListener() {
        private val digits = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9')
        private val nonZeroDigits = charArrayOf('1', '2', '3', '4', '5', '6', '7', '8', '9')

        override fun getInputType(): Int {
            return InputType.TYPE_CLASS_NUMBER
        }

        override fun getAcceptedChars(): CharArray {
            return digits
        }

        override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned,
                            dstart: Int, dend: Int): CharSequence {
            "source = $source start = $start end = $end dest = $dest dstart = $dstart dend = $dend"
            // NumberKeyListener.filter returns null when every character is accepted, and
            // otherwise returns the text with rejected characters removed.
            var filteredSource = super.filter(source, start, end, dest, dstart, dend)

            if (filteredSource == null) {
                filteredSource = source.subSequence(start, end)
            }

            // 首位不允许输入 0
            if (dstart == 0) {
                // Everything before the first non-zero digit is removed. For example, "007" typed
                // at the start becomes "7", and "0" alone becomes empty.
                filteredSource = if (filteredSource.indexOfAny(nonZeroDigits) == -1)
                    ""
                else
                    filteredSource.subSequence(filteredSource.indexOfAny(nonZeroDigits), filteredSource.length)
            }
            return filteredSource
        }
    }

    override fun onResume() {
        super.onResume()
        // Paired with onPause below so the analytics session spans the visible time of this
        // screen.
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }
}
