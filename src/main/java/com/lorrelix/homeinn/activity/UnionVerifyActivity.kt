/*
 * Collects a bank card number, keeps it grouped in blocks of four as the user types, and asks the
 * server to verify it before opening UnionBindActivity. Order details arrive as intent extras and
 * are passed on unchanged to the next screen. When no order item is supplied, the price row is
 * hidden and the bind title is used. Keystrokes pass through CardNumberFilter and then a
 * TextWatcher that calls formatCardNumber; the shared submitting flag lets the filter admit the
 * formatter's spaces but not typed ones.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.Spanned
import android.text.TextWatcher
import android.text.method.NumberKeyListener
import android.view.View
import com.google.gson.Gson
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.api.UnionAPIService
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.ProgressDialog
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.Order2
import com.lorrelix.homeinn.util.HotelUtils
import com.lorrelix.homeinn.util.AppPreferences as PreferenceManager
import kotlinx.android.synthetic.main.activity_union_verify.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UnionVerifyActivity : BaseActivity() {
    /**
     * Null means the screen binds a card without a payment. It is set once in onCreate from the
     * intent.
     */
    private var orderItem: Order2? = null
    /**
     * Only showPrice is displayed; orderPrice is forwarded to UnionBindActivity without being used
     * here.
     */
    private var showPrice = 0
    private var orderPrice = 0
    /**
     * Re-entry guard shared by the TextWatcher and CardNumberFilter. It is true only while
     * formatCardNumber is rewriting the text.
     */
    private var submitting = false
    private lateinit var progressDialog: ProgressDialog
    private lateinit var apiService: UnionAPIService
    private lateinit var toast: ToastDialog

    companion object {
        // Regroups the digits into blocks of four separated by single spaces.
        fun formatCardNumber(editable: Editable, cursorStart: Int) {
            val spaceRegex = Regex(" ")
            val str = editable.toString().replace(spaceRegex, "")
            // This is one space per full group of four before the last digit: 4 digits need 0
            // spaces, 5 need 1, 8 need 1 and 9 need 2.
            val spaceCount = if (str.length - 1 > 0) (str.length - 1) / 4 else 0
            val fillString = StringBuilder()
            // Pads the text with spaces when it is shorter than digits plus spaces, so the rewrite
            // loop has every slot. For example, typing a fifth digit turns "12345" into "12345 ".
            for (i in 0 until (str.length + spaceCount - editable.length)) {
                fillString.append(" ")
            }
            editable.append(fillString)
            var cursor = cursorStart
            // After padding, this is negative only when the text is too long, as after deleting a
            // digit. With "1234 " and cursorStart 5, off is 1, the cursor is clamped to 4, and the
            // trailing space is removed.
            if ((str.length + spaceCount - editable.length) < 0) {
                val off = editable.length - str.length - spaceCount
                if (cursor >= editable.length) {
                    cursor = editable.length - off
                }
                editable.delete(cursor, cursor + off)
            }
            val end = editable.length
            var pos = 0
            // Rewrites every position: indices 4, 9, 14 and so on become spaces, and the rest take
            // the digits in order. So "12345 " ends as "1234 5" wherever the user typed.
            for (i in 0 until end) {
                if (i % 5 == 4) {
                    editable.replace(i, i + 1, " ")
                } else {
                    editable.replace(i, i + 1, str[pos].toString())
                    pos++
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extras are read before setContentView; missing prices default to 0.
        orderItem = intent.getSerializableExtra("order_item") as Order2?
        showPrice = intent.getIntExtra("show_price", 0)
        orderPrice = intent.getIntExtra("order_price", 0)
        setContentView(R.layout.activity_union_verify)
        apiService = ServiceFactory.getUnionService()
        progressDialog = ProgressDialog(this)
        progressDialog.makeCancelable()
        toast = ToastDialog(this)

        if (orderItem != null) {
            setTitleResource(R.string.title_unionpay)
            union_price_layout.visibility = View.VISIBLE
            union_pay_price.text = getString(R.string.price_format, showPrice)
        } else {
            setTitleResource(R.string.title_union_bind)
            union_price_layout.visibility = View.GONE
        }
        union_card_layout.visibility = View.VISIBLE
        union_tip_text.visibility = View.INVISIBLE

        val cardInput = union_card_num_input
        val filter = CardNumberFilter()
        cardInput.inputType = InputType.TYPE_CLASS_DATETIME
        cardInput.filters = arrayOf<InputFilter>(filter)
        // cursorStart records where the change began, so formatCardNumber can trim excess
        // characters at the edit point.
        cardInput.addTextChangedListener(object : TextWatcher {
            private var cursorStart = 0
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                cursorStart = start
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                // The flag keeps the reformatting edits from re-entering this watcher.
                if (!submitting) {
                    submitting = true
                    formatCardNumber(s, cursorStart)
                    submitting = false
                }
            }
        })

        union_next_btn.isEnabled = true
        union_next_btn.setText(R.string.label_next)
        union_next_btn.setOnClickListener {
            // Grouping spaces are stripped so that only digits go into the request.
            val num = union_card_num_input.text.toString().replace(Regex(" "), "")
            if (num.isEmpty()) {
                toast.showMessageRes(R.string.union_card_input_warning)
            } else {
                progressDialog.show()
                union_next_btn.setEnabled(false)
                union_next_btn.setText(R.string.union_valid_text)
                val map = HashMap<String, String>()
                map["acc_no"] = num
                // The number is sent as the JSON {"acc_no": digits} passed through
                // HotelUtils.rsaEncrypt. The button stays disabled until the callback runs.
                val secret = HotelUtils.rsaEncrypt(Gson().toJson(map))
                apiService.postCodeVerify(PreferenceManager.getAuthToken(), secret).enqueue(callback)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a RESULT_OK (-1) reply to the request started with code 1 in the callback is
        // handled. Redirect type 213 also closes this screen.
        if (requestCode == 1 && resultCode == -1 && data != null) {
            val redirectType = data.getIntExtra("redirect_type", 0)
            if (redirectType == 213) {
                finish()
            }
        }
    }

    /**
     * Initialized with the instance, so it exists before any click can enqueue a request.
     */
    private val callback = object : Callback<ApiResponse<Boolean>> {
        override fun onResponse(call: Call<ApiResponse<Boolean>>?,
                                response: Response<ApiResponse<Boolean>>?) {
            progressDialog.dismiss()
            if (response != null && response.isSuccessful) {
                // A missing body counts as failure, because null is not 0, and its result text is
                // shown.
                if (response.body()?.result_code == 0) {
                    val intent = Intent(this@UnionVerifyActivity, UnionBindActivity::class.java)
                    // trim removes only outer whitespace, so the card extra keeps the inner
                    // grouping spaces.
                    intent.putExtra("card", union_card_num_input.text.toString().trim { it <= ' ' })
                    intent.putExtra("order_price", orderPrice)
                    intent.putExtra("show_price", showPrice)
                    val bundle = Bundle()
                    bundle.putSerializable("order_item", orderItem)
                    intent.putExtras(bundle)
                    startActivityForResult(intent, 1)
                } else {
                    toast.showMessage(response.body()?.result)
                }
            } else {
                toast.showMessageRes(R.string.label_api_no_response)
            }
            // Restores the Next button after every response, including when the next screen was
            // launched.
            union_next_btn.isEnabled = true
            union_next_btn.setText(R.string.label_next)
        }

        override fun onFailure(call: Call<ApiResponse<Boolean>>?, t: Throwable?) {
            progressDialog.dismiss()
            toast.showMessageRes(R.string.label_api_no_response)
            union_next_btn.isEnabled = true
            union_next_btn.setText(R.string.label_next)
        }
    }

    // Accepts digits and spaces; rejects input over the length limit and spaces not inserted by the formatter.
    private inner class CardNumberFilter : NumberKeyListener() {
        private val acceptedChars = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ' ')

        /**
         * The limit includes the spaces, because filter measures the whole text as it would read
         * after the edit.
         */
        private val maxLength = 39

        override fun getInputType(): Int {
            return InputType.TYPE_CLASS_NUMBER
        }

        override fun getAcceptedChars(): CharArray {
            return acceptedChars
        }

        override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence {
            // NumberKeyListener returns null when it leaves the input unchanged, so the untouched
            // source slice is used in that case.
            var s = super.filter(source, start, end, dest, dstart, dend) ?: source.subSequence(start, end)
            val result = dest.subSequence(0, dstart).toString() + s + dest.subSequence(dend,
                    dest.length)
            if (result.length > maxLength) {
                s = ""
            } else if (s == " " && !submitting) {
                s = ""
            }
            return s
        }
    }
}
