/*
 * Drives a card form that either binds a bank card or binds it and pays an order in one step,
 * depending on whether an order arrived in the launching intent. onCreate reads the card number,
 * order and prices from the intent, builds the expiry picker and help-image dialogs, and wires the
 * two buttons to different endpoints for each mode. Every request body is a map turned into JSON
 * by Gson and passed through HotelUtils.rsaEncrypt, then sent with the auth token; each Retrofit
 * callback closes the progress dialog and reports through the toast dialog. A successful code
 * request stores a timestamp in shared preferences and starts a once-a-second Handler loop, and
 * onResume reads that timestamp to resume the wait, so the lock outlasts the activity. In pay mode
 * onResume also asks the server for a promotion amount and lowers the shown price.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.NumberPicker
import com.google.gson.Gson
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.api.UnionAPIService
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.BaseDialog
import com.lorrelix.homeinn.base.toast.ProgressDialog
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.model.AmountInfo
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.Order2
import com.lorrelix.homeinn.util.AppPreferences
import com.lorrelix.homeinn.util.HotelUtils
import kotlinx.android.synthetic.main.activity_union_bind.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Calendar

/**
 * All lateinit fields are assigned in onCreate, so none of the callbacks or click handlers may run
 * before it.
 */
class UnionBindActivity : BaseActivity() {
    private lateinit var gson: Gson
    private lateinit var unionApi: UnionAPIService
    private lateinit var progressDialog: ProgressDialog
    private lateinit var toast: ToastDialog
    private lateinit var datePicker: BaseDialog
    private lateinit var bindShower: BaseDialog
    private lateinit var shared: SharedPreferences
    private lateinit var inflater: LayoutInflater
    private lateinit var showView: View

    /**
     * Comes from the "card" extra; spaces are stripped with replace before it is sent as acc_no,
     * so "6222 0000 1111" goes out as "622200001111".
     */
    private var cardNumber: String? = null
    /**
     * A non-null order switches the screen into bind-and-pay mode in onCreate and triggers the
     * promotion lookup in onResume.
     */
    private var orderItem: Order2? = null

    /**
     * showPrice is only displayed and reduced by promotions, while orderPrice is what the requests
     * send as "price".
     */
    private var showPrice: Int = 0
    private var orderPrice: Int = 0

    /**
     * Seconds left before a new code may be requested; -1 means no countdown has run in this
     * instance, which onResume uses to choose the button label.
     */
    private var countdown = -1
    // Ticks once a second until the verification code may be requested again
    private val countdownHandler = object : Handler() {
        // Each message with what == 1 shows the current value, decrements it and posts another one
        // a second later, so a start value of 60 shows 60, 59 and so on, and the button is
        // re-enabled on the tick where it reaches 0.
        override fun handleMessage(msg: Message) {
            if (msg.what == 1) {
                if (countdown == 0) {
                    union_valid_btn.isEnabled = true
                    union_valid_btn.text = getString(R.string.label_get_new_code)
                } else {
                    union_valid_btn.isEnabled = false
                    union_valid_btn.text = getString(R.string.valid_wait_format, countdown)
                    // A fresh Message is built for each tick because the one being handled is
                    // recycled by the Looper once handleMessage returns.
                    val rollMessage = Message()
                    rollMessage.what = 1
                    countdown--
                    sendMessageDelayed(rollMessage, 1000L)
                }
            }
        }
    }

    /**
     * Handles the bind-only request; on result_code 0 the activity finishes with RESULT_OK and a
     * redirect_type of 213 once the toast is dismissed, otherwise the server's result text is
     * shown.
     */
    private val bindCallback = object : Callback<ApiResponse<String>> {
        override fun onResponse(call: Call<ApiResponse<String>>, response: Response<ApiResponse<String>>) {
            progressDialog.dismiss()
            if (null != response && response.isSuccessful) {
                if (null != response.body() && response.body()!!.result_code == 0) {
                    toast.showMessage(response.body()?.result, unit = {
                        setResult(Activity.RESULT_OK, Intent().putExtra("redirect_type", 213))
                        finish()
                    })
                } else {
                    toast.showMessage(response.body()?.result)
                }
            } else {
                toast.showMessageRes(R.string.label_api_no_response)
            }
        }

        override fun onFailure(call: Call<ApiResponse<String>>, t: Throwable) {
            progressDialog.dismiss()
            toast.showMessageRes(R.string.label_api_no_response)
        }
    }

    /**
     * Shared by both code endpoints; only success starts the countdown, while every failure path
     * re-enables the button that the click handler disabled, so the user can retry.
     */
    private val sendCodeCallback = object : Callback<ApiResponse<String>> {
        override fun onResponse(call: Call<ApiResponse<String>>, response: Response<ApiResponse<String>>) {
            progressDialog.dismiss()
            if (null != response && response.isSuccessful) {
                if (null != response.body() && response.body()!!.result_code == 0) {
                    toast.showMessageRes(R.string.warning_get_code_success)
                    // startCountdown also persists the send time, which onResume relies on.
                    startCountdown()
                } else {
                    toast.showMessage(response.body()?.result)
                    union_valid_btn?.isEnabled = true
                    union_valid_btn?.text = getString(R.string.label_get_code)
                }
            } else {
                toast.showMessageRes(R.string.label_api_no_response)
                union_valid_btn?.isEnabled = true
                union_valid_btn?.text = getString(R.string.label_get_code)
            }
        }

        override fun onFailure(call: Call<ApiResponse<String>>, t: Throwable) {
            progressDialog.dismiss()
            toast.showMessageRes(R.string.label_api_no_response)
            union_valid_btn?.isEnabled = true
            union_valid_btn?.text = getString(R.string.label_get_code)
        }
    }

    /**
     * Requested from onResume in pay mode; the promo layout is hidden before the call and shown
     * only when a positive amount comes back.
     */
    private val promoCallback = object : Callback<ApiResponse<AmountInfo>> {
        override fun onResponse(call: Call<ApiResponse<AmountInfo>>,
                                response: Response<ApiResponse<AmountInfo>>) {
            progressDialog.dismiss()
            if (null != response && response.isSuccessful) {
                if (null != response.body() && response.body()!!.result_code == 0 && response.body()?.data != null) {
                    val amountInfo = response.body()?.data!!
                    if (amountInfo.amount > 0) {
                        union_promo_layout?.visibility = View.VISIBLE
                        union_promo_price?.text = getString(R.string.union_promo_price_formatter, amountInfo.amount)
                        // The amount is taken off showPrice and clamped at zero, e.g. 300 minus 50
                        // shows 250, while 300 minus 400 shows 0; orderPrice sent with payments is
                        // left unchanged.
                        var payPrice = showPrice - amountInfo.amount
                        if (payPrice < 0) payPrice = 0
                        union_pay_price?.text = getString(R.string.price_format, payPrice)
                    }
                } else {
                    toast.showMessage(response.body()?.result)
                }
            } else {
                // Transport failures hide the promotion silently instead of showing a toast,
                // unlike the other callbacks.
                union_promo_layout?.visibility = View.GONE
            }
        }

        override fun onFailure(call: Call<ApiResponse<AmountInfo>>, t: Throwable) {
            progressDialog.dismiss()
            union_promo_layout?.visibility = View.GONE
        }
    }

    /**
     * On result_code 0 a "pay_success" analytics event is logged before the toast, and
     * PaySuccessActivity is opened with the order code and the response data as "price" once the
     * toast is dismissed.
     */
    private val payCallback = object : Callback<ApiResponse<String>> {
        override fun onResponse(call: Call<ApiResponse<String>>, response: Response<ApiResponse<String>>) {
            progressDialog.dismiss()
            if (null != response && response.isSuccessful) {
                if (null != response.body() && response.body()!!.result_code == 0) {
                    val data = HashMap<String, String>()
                    data.put("redirect_type", "union")
                    MobclickAgent.onEvent(this@UnionBindActivity, "pay_success", data)

                    val price = response.body()?.data
                    toast.showMessage(response.body()?.result, unit = {
                        val intent = Intent(this@UnionBindActivity, PaySuccessActivity::class.java)
                        intent.putExtra("order_code", orderItem!!.order_code)
                        intent.putExtra("price", price)
                        this@UnionBindActivity.startActivity(intent)
                    })
                } else {
                    toast.showMessage(response.body()?.result)
                }
            } else {
                toast.showMessageRes(R.string.label_api_no_response)
            }
        }

        override fun onFailure(call: Call<ApiResponse<String>>, t: Throwable) {
            progressDialog.dismiss()
            toast.showMessageRes(R.string.label_api_no_response)
        }
    }

    /**
     * The intent extras must be read before the layout branches below, because orderItem decides
     * which mode the buttons are wired for.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cardNumber = intent.getStringExtra("card")
        orderItem = intent.getSerializableExtra("order_item") as Order2?
        showPrice = intent.getIntExtra("show_price", 0)
        orderPrice = intent.getIntExtra("order_price", 0)

        setContentView(R.layout.activity_union_bind)
        gson = Gson()
        unionApi = ServiceFactory.getUnionService()
        inflater = LayoutInflater.from(this)

        // Two dialogs are built up front: a bottom sheet holding the month and year pickers, and a
        // transparent one that shows a help picture and closes on any tap.
        datePicker = BaseDialog(this, R.style.AppDialog_White_Bottom).setBottomStyle()
        val pickerView = inflater.inflate(R.layout.dialog_date_picker, null, false)
        bindShower = BaseDialog(this, R.style.AppDialog_Trans)
        showView = inflater.inflate(R.layout.dialog_shower, null, false)
        showView.setOnClickListener({
            bindShower.dismiss()
        })
        bindShower.setContentViews(showView)

        // Calendar.MONTH is zero-based, so 1 is added to fit the picker's range of 1 to 12.
        val calendar = Calendar.getInstance()
        val month = calendar.get(Calendar.MONTH) + 1
        val monthPicker = pickerView.findViewById<View>(R.id.month_pick) as NumberPicker
        monthPicker.maxValue = 12
        monthPicker.minValue = 1
        monthPicker.setFormatter { String.format("%02d", it) }
        monthPicker.value = month

        // The year picker holds only two digits; the remainder by 100 is shown zero-padded, so 7
        // displays as 07.
        val year = calendar.get(Calendar.YEAR) % 100
        val yearPicker = pickerView.findViewById<View>(R.id.year_pick) as NumberPicker
        yearPicker.maxValue = 99
        yearPicker.minValue = 0
        yearPicker.setFormatter { String.format("%02d", it) }
        yearPicker.value = year
        // Confirming writes "MM/YY" into union_time; that text is only checked for emptiness,
        // while the requests read month and year straight from the pickers.
        pickerView.findViewById<View>(com.bthhotels.rulv.R.id.btn_done).setOnClickListener {
            datePicker.dismiss()
            val monthStr = String.format("%02d", monthPicker.value)
            val yearStr = String.format("%02d", yearPicker.value)
            union_time.text = "$monthStr/$yearStr"
        }
        datePicker.setContentViews(pickerView)

        progressDialog = ProgressDialog(this)
        progressDialog.makeCancelable()
        toast = ToastDialog(this)
        // This private "union" store keeps the last code-send time under bindTimeKey.
        shared = getSharedPreferences("union", Context.MODE_PRIVATE)

        union_data_layout.setOnClickListener {
            datePicker.show()
        }
        union_card_num.text = cardNumber
        // Pay mode: the code button asks for a bind-and-pay code and the main button pays with
        // that code.
        if (orderItem != null) {
            setTitleResource(R.string.title_unionpay)

            union_price_layout.visibility = View.VISIBLE
            union_pay_price.text = getString(R.string.price_format, showPrice)
            union_valid_btn.setOnClickListener {
                val phoneNumber = union_phone_num.text.toString().trim()
                val cvn = union_cvn_number.text.toString().trim()
                val valid = union_time.text.toString().trim()
                // The warning appears only when all three fields are blank; if any one is filled
                // the request is sent.
                if (cvn == "" && valid == "" && phoneNumber == "") {
                    toast.showMessageRes(R.string.union_input_warning)
                } else {
                    val month = String.format("%02d", monthPicker.value)
                    val year = String.format("%02d", yearPicker.value)
                    union_valid_btn.isEnabled = false
                    progressDialog.show()
                    val paras = HashMap<String, Any>()
                    paras.put("price", orderPrice)
                    paras.put("acc_no", cardNumber!!.replace(" ", ""))
                    paras.put("cvn", cvn)
                    paras.put("phone", phoneNumber)
                    paras.put("month", month)
                    paras.put("year", year)
                    paras.put("order_code", orderItem!!.order_code)

                    // The whole map is serialized to JSON and encrypted as one string, so the
                    // endpoint receives a single encrypted body.
                    val encrypt = HotelUtils.rsaEncrypt(gson.toJson(paras))
                    unionApi.postBindPayCode(AppPreferences.getAuthToken(), encrypt).enqueue(sendCodeCallback)
                }
            }
            union_pay_btn.setText(R.string.union_bind_and_pay)
            union_pay_btn.setOnClickListener {
                val validCode = union_valid_code_input.text.toString().trim()
                val validPhone = union_phone_num.text.toString().trim()
                val cvn = union_cvn_number.text.toString().trim()
                val valid = union_time.text.toString().trim()
                // The pay request sends only price, card, order code and verify code; the CVN,
                // phone and expiry typed here go only with the earlier code request.
                if (cvn == "" && valid == "" && validPhone == "" && validCode == "") {
                    toast.showMessageRes(R.string.union_pay_warning)
                } else {
                    progressDialog.show()
                    val paras = HashMap<String, Any>()
                    paras.put("price", orderPrice)
                    paras.put("acc_no", cardNumber!!.replace(" ", ""))
                    paras.put("order_code", orderItem!!.order_code)
                    paras.put("verify_code", validCode)

                    val encrypt = HotelUtils.rsaEncrypt(gson.toJson(paras))
                    unionApi.postPay(AppPreferences.getAuthToken(), encrypt)
                            .enqueue(payCallback)
                }
            }
        } else {
            setTitleResource(R.string.title_union_bind)

            union_price_layout.visibility = View.GONE
            // Bind-only mode: the code request needs just a non-empty phone number and sends kind
            // 1 with the card and phone.
            union_valid_btn.setOnClickListener {
                val phoneNumber = union_phone_num.text.toString().trim()
                if (phoneNumber.length > 0) {
                    union_valid_btn.isEnabled = false
                    progressDialog.show()
                    val paras = HashMap<String, Any>()
                    paras.put("kind", 1)
                    paras.put("acc_no", cardNumber!!.replace(" ", ""))
                    paras.put("phone", phoneNumber)

                    val encrypt = HotelUtils.rsaEncrypt(gson.toJson(paras))
                    unionApi.postSendCode(AppPreferences.getAuthToken(), encrypt).enqueue(sendCodeCallback)
                } else {
                    toast.showMessageRes(R.string.warning_need_phone)
                }
            }
            // The bind request carries card, CVN, phone, expiry and verify code together, since no
            // order is involved.
            union_pay_btn.setText(R.string.union_bind_text)
            union_pay_btn.setOnClickListener {
                val cvn = union_cvn_number.text.toString().trim()
                val valid = union_time.text.toString().trim()
                val month = String.format("%02d", monthPicker.value)
                val year = String.format("%02d", yearPicker.value)
                val validCode = union_valid_code_input.text.toString().trim()
                val validPhone = union_phone_num.text.toString().trim()
                // As in pay mode, the warning needs all four fields blank; a partly filled form is
                // still sent.
                if (cvn == "" && valid == "" && validPhone == "" && validCode == "") {
                    toast.showMessageRes(R.string.union_input_warning)
                } else {
                    progressDialog.show()
                    val paras = HashMap<String, Any>()
                    paras.put("acc_no", cardNumber!!.replace(" ", ""))
                    paras.put("cvn", cvn)
                    paras.put("phone", validPhone)
                    paras.put("month", month)
                    paras.put("year", year)
                    paras.put("verify_code", validCode)
                    val encrypt = HotelUtils.rsaEncrypt(gson.toJson(paras))
                    unionApi.postBind(AppPreferences.getAuthToken(), encrypt).enqueue(bindCallback)
                }
            }
        }

        // Both help tags reuse the one shower dialog and just swap the image before showing it.
        union_cvn_tag.setOnClickListener {
            val showPic = showView.findViewById<View>(R.id.union_show_pic) as ImageView
            showPic.setImageResource(R.drawable.union_cvn_show)
            bindShower.show()
        }

        union_time_tag.setOnClickListener {
            val showPic = showView.findViewById<View>(R.id.union_show_pic) as ImageView
            showPic.setImageResource(R.drawable.union_time_show)
            bindShower.show()
        }
    }

    /**
     * Restores the code-button state from the stored send time, so leaving and reopening the
     * screen within a minute keeps the wait running.
     */
    override fun onResume() {
        super.onResume()
        val currentTime = System.currentTimeMillis()
        val bindAt = shared.getLong(bindTimeKey, 0)
        // Elapsed whole seconds since the last send; with the default of 0 the gap is huge, so the
        // button is enabled.
        val interSecond = ((currentTime - bindAt) / 1000L).toInt()
        // For a send 20 seconds ago, countdown becomes 60 minus 20, or 40; pending ticks are
        // removed first so two loops never run at once.
        if (interSecond < 60) {
            countdown = refreshIntervalSeconds - interSecond
            countdownHandler.removeMessages(1)
            countdownHandler.sendEmptyMessage(1)
        } else {
            union_valid_btn.isEnabled = true
            // A countdown that finished earlier in this instance leaves countdown at 0, which
            // selects the "get new code" label instead of the first-time one.
            if (countdown == -1) {
                union_valid_btn.setText(R.string.label_get_code)
            } else {
                union_valid_btn.setText(R.string.label_get_new_code)
            }
        }

        // Runs on every resume, so the promotion is fetched again each time the screen returns to
        // the front.
        if (orderItem != null && cardNumber != null) {
            progressDialog.show()
            union_promo_layout.visibility = View.GONE
            val paras = HashMap<String, Any>()
            paras.put("acc_no", cardNumber!!.replace(" ", ""))
            val encrypt = HotelUtils.rsaEncrypt(gson.toJson(paras))
            unionApi.getPromo(AppPreferences.getAuthToken(), encrypt).enqueue(promoCallback)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending ticks are dropped so the loop stops touching the button once the activity is
        // destroyed.
        countdownHandler.removeCallbacksAndMessages(null)
    }

    /**
     * The timestamp is written with commit, so it is on disk before the first tick is posted and a
     * quick onResume sees it.
     */
    private fun startCountdown() {
        val message = Message()
        shared.edit().putLong(bindTimeKey, System.currentTimeMillis()).commit()
        message.what = 1
        countdown = refreshIntervalSeconds
        countdownHandler.sendMessage(message)
    }

    companion object {
        /**
         * Length of the code-request lock in seconds; onResume compares the elapsed time against a
         * literal 60, so the two must match.
         */
        private var refreshIntervalSeconds = 60
        private var bindTimeKey = "union_bind_time"
    }
}
