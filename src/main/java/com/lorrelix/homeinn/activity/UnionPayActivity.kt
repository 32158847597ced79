/*
 * Lets the user pay an order with a saved bank card, or shows a bind title with the price hidden
 * when no order is passed. onCreate reads the card list, order and two prices from the launching
 * intent and shows the first card; a bottom dialog switches cards, and each switch or resume
 * re-requests a promo amount for the chosen card. Sending a verification code starts a
 * Handler-driven countdown whose start time is written to SharedPreferences, so onResume can
 * resume it. Every request is JSON passed through HotelUtils.rsaEncrypt, and three Retrofit
 * callbacks dismiss the shared progress dialog and update the views.
 */
package com.lorrelix.homeinn.activity

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView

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
import com.lorrelix.homeinn.model.BankCard
import com.lorrelix.homeinn.model.BankCardList
import com.lorrelix.homeinn.model.Order2
import com.lorrelix.homeinn.util.AppPreferences as PreferenceManager
import com.lorrelix.homeinn.util.HotelUtils

import java.util.HashMap

import kotlinx.android.synthetic.main.activity_union_pay.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UnionPayActivity : BaseActivity() {

    /**
     * Filled from the intent in onCreate; the header views, the selection adapter and every
     * request read the card at selectedIndex from it.
     */
    private var bankCards:Array<BankCard>? = null
    private var orderItem:Order2? = null
    private lateinit var gson: Gson
    private lateinit var unionApi:UnionAPIService
    private lateinit var progressDialog:ProgressDialog
    private lateinit var toast:ToastDialog
    private lateinit var cardSelDialog:BaseDialog
    private lateinit var selAdapter:SelAdapter
    /**
     * Position into bankCards, starting at 0 so the first card is shown; it changes only when a
     * row in the selection dialog is tapped.
     */
    private var selectedIndex = 0
    /**
     * showPrice is only displayed and reduced by the promo amount, while orderPrice is what the
     * pay and send-code requests carry.
     */
    private var showPrice = 0
    private var orderPrice = 0
    private lateinit var shared: SharedPreferences
    private lateinit var inflater:LayoutInflater
    /**
     * Seconds left on the code button; -1 means no code was sent during this instance, which
     * onResume uses to pick between the get-code and get-new-code labels.
     */
    private var countdown = -1
    companion object {
        /**
         * t is the countdown start in seconds and u is the preference key under which
         * startCountdown stores the send time.
         */
        private var t = 60
        private var u = "union_pay_time"
    }
    private val countdownHandler = CountdownHandler()

    // Remembers when the code was sent so the countdown survives leaving the screen
    private fun startCountdown() {
        val message = Message()
        // commit writes synchronously, so the timestamp is already stored if the screen is left
        // right away and onResume reads it back.
        shared.edit().putLong(u, System.currentTimeMillis()).commit()
        message.what = 1
        // Reset before the first message so the handler starts showing t rather than a stale
        // value.
        countdown = t
        countdownHandler.sendMessage(message)
    }

    /**
     * Each what == 1 message shows the current count on the disabled button, decrements it and
     * posts itself again after 1000 ms; at 0 no further message is posted, which ends the loop.
     * Starting from 60, the button reads 60 down to 1 and is enabled about 60 seconds later.
     */
    inner class CountdownHandler:Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 1) {
                if (countdown == 0) {
                    union_valid_btn.isEnabled = true
                    union_valid_btn.text = getString(R.string.label_get_new_code)
                } else {
                    union_valid_btn.isEnabled = false
                    union_valid_btn.text = getString(R.string.valid_wait_format, countdown)
                    val message = Message()
                    message.what = 1
                    countdown--
                    this.sendMessageDelayed(message, 1000)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing extras become null here, and the two prices default to 0.
        val cardList = intent.getSerializableExtra("union_info") as BankCardList?
        orderItem = intent.getSerializableExtra("order_item") as Order2?
        shared = getSharedPreferences("union", Context.MODE_PRIVATE)
        showPrice = intent.getIntExtra("show_price", 0)
        orderPrice = intent.getIntExtra("order_price", 0)
        // Leaving before setContentView means the lateinit views and dialogs are never assigned,
        // which is why onDestroy checks isInitialized before dismissing.
        if (cardList == null || cardList.uns.isEmpty()) {
            onBackPressed()
            return
        }
        bankCards = cardList.uns
        setContentView(R.layout.activity_union_pay)
        gson = Gson()
        unionApi = ServiceFactory.getUnionService()
        progressDialog = ProgressDialog(this)
        progressDialog.makeCancelable()
        toast = ToastDialog(this)
        inflater = LayoutInflater.from(this)
        cardSelDialog = BaseDialog(this, R.style.AppDialog_White_Bottom).setBottomStyle()
        val dialogView = inflater.inflate(R.layout.dialog_union_sel, null, false)
        selAdapter = SelAdapter()
        // Adding a new card opens UnionVerifyActivity with the same prices and order; this screen
        // stays underneath, and its onResume refreshes the promo on return.
        dialogView.findViewById<View>(R.id.union_new_card).setOnClickListener {
            val intent = Intent(this, UnionVerifyActivity::class.java)
            intent.putExtra("show_price", showPrice)
            intent.putExtra("order_price", orderPrice)
            val bundle = Bundle()
            bundle.putSerializable("order_item", orderItem)
            intent.putExtras(bundle)
            this.startActivity(intent)

        }
        dialogView.findViewById<View>(R.id.btn_done).setOnClickListener {
            cardSelDialog.dismiss()
        }
        dialogView.findViewById<ListView>(R.id.union_list).adapter = selAdapter
        // Selecting a card updates the header, redraws the selection marks, and hides the promo
        // until PromoCallback shows the amount for the new card.
        dialogView.findViewById<ListView>(R.id.union_list).setOnItemClickListener { parent, view, position, id ->
            selectedIndex = position
            selAdapter.notifyDataSetChanged()
            union_bank_name.text = bankCards!![selectedIndex].BankName
            union_card_num.text = bankCards!![selectedIndex].BankNo
            union_phone_num.text = bankCards!![selectedIndex].phone
            cardSelDialog.dismiss()
            progressDialog.show()
            union_promo_layout.visibility = View.GONE
            val map = HashMap<String, Any>()
            map["acc_no"] = bankCards!![selectedIndex].BankNo
            // The card number goes out as JSON passed through HotelUtils.rsaEncrypt, the same
            // wrapping used for the pay and send-code bodies.
            val text = HotelUtils.rsaEncrypt(gson.toJson(map))
            unionApi.getPromo(PreferenceManager.getAuthToken(), text).enqueue(promoCallback)
        }
        cardSelDialog.setContentViews(dialogView)
        // The order's presence picks the title and whether the price row is shown at all.
        if (orderItem != null) {
            setTitleResource(R.string.title_unionpay)
            union_price_layout.visibility = View.VISIBLE
            union_pay_price.text = getString(R.string.price_format, showPrice)
        } else {
            setTitleResource(R.string.title_union_bind)
            union_price_layout.visibility = View.GONE
        }
        union_bank_name.text = bankCards!![selectedIndex].BankName
        union_card_num.text = bankCards!![selectedIndex].BankNo
        union_phone_num.text = bankCards!![selectedIndex].phone
        union_next_btn.text = getString(R.string.label_pay_now)
        union_next_btn.setOnClickListener {
            // Trimming every char up to a space drops control characters as well as blanks, so a
            // code of only whitespace counts as empty.
            val code = union_valid_code_input.text.toString().trim { it <= ' ' }
            if (code.isNotEmpty()) {
                progressDialog.show()
                val map = HashMap<String, Any>()
                map["price"] = orderPrice
                map["acc_no"] = bankCards!![selectedIndex].BankNo
                map["order_code"] = orderItem!!.order_code
                map["verify_code"] = code
                map["client_info"] = "android"
                val text = HotelUtils.rsaEncrypt(gson.toJson(map))
                unionApi.postPay(PreferenceManager.getAuthToken(), text).enqueue(payCallback)
            } else {
                toast.showMessageRes(R.string.label_need_verify_code)
            }
        }
        union_bank_layout.setOnClickListener {
            cardSelDialog.show()
        }
        union_valid_btn.setOnClickListener {
            // Disabled before the request so a second tap cannot send another code; a failed send
            // re-enables it, a successful one leaves it to the countdown.
            union_valid_btn.isEnabled = false
            progressDialog.show()
            val map = HashMap<String, Any>()
            map["kind"] = 0
            map["acc_no"] = bankCards!![selectedIndex].BankNo
            map["price"] = orderPrice
            map["order_code"] = orderItem!!.order_code
            val text = HotelUtils.rsaEncrypt(gson.toJson(map))
            unionApi.postSendCode(PreferenceManager.getAuthToken(), text).enqueue(sendCodeCallback)
        }
    }

    override fun onResume() {
        super.onResume()
        val now = System.currentTimeMillis()
        // Seconds since the stored send time; with nothing stored the default 0 makes the gap
        // huge, so the button is simply enabled. A code sent 25 seconds ago gives diffSec 25 and
        // resumes the count at 35.
        val diffSec = ((now - shared.getLong(u, 0L)) / 1000L).toInt()
        if (diffSec < 60) {
            countdown = t - diffSec
            // Clearing queued messages first stops two loops from running and decrementing twice a
            // second.
            countdownHandler.removeMessages(1)
            countdownHandler.sendEmptyMessage(1)
        } else {
            union_valid_btn.isEnabled = true
            if (countdown == -1) {
                union_valid_btn.text = getString(R.string.label_get_code)
            } else {
                union_valid_btn.text = getString(R.string.label_get_new_code)
            }
        }

        // The promo is re-fetched on every resume, so it follows any card change or return from
        // another screen.
        if (orderItem != null && bankCards!!.isNotEmpty()) {
            progressDialog.show()
            union_promo_layout.visibility = View.GONE
            val map = HashMap<String, Any>()
            map["acc_no"] = bankCards!![selectedIndex].BankNo
            val text = HotelUtils.rsaEncrypt(gson.toJson(map))
            unionApi.getPromo(PreferenceManager.getAuthToken(), text).enqueue(promoCallback)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending countdown messages would otherwise keep firing and write to views of a destroyed
        // activity.
        countdownHandler.removeCallbacksAndMessages(null)
        if (::progressDialog.isInitialized) progressDialog.dismiss()
        if (::toast.isInitialized) toast.dismiss()
    }

    /**
     * Rows for the selection dialog, one per card, reusing convertView when given.
     */
    private inner class SelAdapter:BaseAdapter() {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var v = convertView
            if (convertView == null) {
                v = inflater.inflate(R.layout.item_union_sel, null, false)
            }
            val card = bankCards!![position]
            v!!.findViewById<TextView>(R.id.union_bank_name).text = card.BankName
            v.findViewById<TextView>(R.id.union_card_num).text = card.BankNo
            // Only the row at selectedIndex is marked; notifyDataSetChanged after a tap rebuilds
            // the rows so the mark moves.
            v.findViewById<View>(R.id.union_sel_tag).isSelected = position == selectedIndex
            return v
        }

        override fun getItem(position: Int): Any? {
            return bankCards?.get(position)
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return bankCards?.size ?: 0
        }

    }

    /**
     * On result_code 0 it logs a pay_success analytics event, shows the server message, and opens
     * PaySuccessActivity once that message closes; any other outcome shows an error and resets the
     * code button to its get-code state.
     */
    inner class PayCallback:Callback<ApiResponse<String>> {
        override fun onResponse(call: Call<ApiResponse<String>>?, response: Response<ApiResponse<String>>?) {
            progressDialog.dismiss()
            if (response != null && response.isSuccessful) {
                if (response.body()?.result_code == 0) {
                    val props = HashMap<String, String>()
                    props["redirect_type"] = "union"
                    MobclickAgent.onEvent(this@UnionPayActivity, "pay_success", props)
                    // The amount for the success screen comes from the response data rather than
                    // from the prices held here.
                    val price = response.body()?.data
                    val result = response.body()?.result
                    toast.showMessage(result, unit = {
                        val intent = Intent(this@UnionPayActivity, PaySuccessActivity::class.java)
                        intent.putExtra("order_code", orderItem!!.order_code)
                        intent.putExtra("price", price)
                        startActivity(intent)
                    })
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

        override fun onFailure(call: Call<ApiResponse<String>>?, t: Throwable?) {
            progressDialog.dismiss()
            toast.showMessageRes(R.string.label_api_no_response)
            union_valid_btn?.isEnabled = true
            union_valid_btn?.text = getString(R.string.label_get_code)
        }

    }


    /**
     * On result_code 0 it confirms the send and starts the countdown; otherwise it shows the
     * message and re-enables the code button it disabled.
     */
    inner class SendCodeCallback:Callback<ApiResponse<String>> {
        override fun onResponse(call: Call<ApiResponse<String>>?, response: Response<ApiResponse<String>>?) {
            progressDialog.dismiss()
            if (response != null && response.isSuccessful) {
                if (response.body()?.result_code == 0) {
                    toast.showMessageRes(R.string.warning_get_code_success)
                    startCountdown()
                } else {
                    toast.showMessage(response.body()?.result)
                    union_valid_btn.isEnabled = true
                    union_valid_btn.text = getString(R.string.label_get_code)
                }
            } else {
                toast.showMessageRes(R.string.label_api_no_response)
                union_valid_btn.isEnabled = true
                union_valid_btn.text = getString(R.string.label_get_code)
            }
        }

        override fun onFailure(call: Call<ApiResponse<String>>?, t: Throwable?) {
            progressDialog.dismiss()
            toast.showMessageRes(R.string.label_api_no_response)
            union_valid_btn.isEnabled = true
            union_valid_btn.text = getString(R.string.label_get_code)
        }

    }

    private val sendCodeCallback = SendCodeCallback()


    /**
     * Result code 0 with a positive amount shows the promo row and a reduced price; a non-success
     * HTTP status or a failure just hides the promo row.
     */
    inner class PromoCallback:Callback<ApiResponse<AmountInfo>> {
        override fun onResponse(call: Call<ApiResponse<AmountInfo>>?, response: Response<ApiResponse<AmountInfo>>?) {
            progressDialog.dismiss()
            if (response != null && response.isSuccessful) {
                if (response.body()?.result_code == 0) {
                    val data = response.body()?.data
                    if (data != null) {
                        // A zero or negative amount shows the full price.
                        if (data.amount > 0) {
                            union_promo_layout?.visibility = View.VISIBLE
                            union_promo_price?.text = getString(R.string.union_promo_price_formatter, data.amount)
                            // Clamped at zero: showPrice 300 and amount 50 display 250, while an
                            // amount of 400 displays 0.
                            val discount = Math.max(showPrice - data.amount, 0)
                            union_pay_price.text = getString(R.string.price_format, discount)
                        } else {
                            union_pay_price?.text = getString(R.string.price_format, showPrice)
                        }
                    } else
                        toast.showMessage(response.body()?.result)
                } else {
                    toast.showMessage(response.body()?.result)
                }
            } else {
                // A failed HTTP status only hides the promo, without a toast, leaving the price
                // that was already shown.
                union_promo_layout?.visibility = View.GONE
            }
        }

        override fun onFailure(call: Call<ApiResponse<AmountInfo>>?, t: Throwable?) {
            progressDialog.dismiss()
            union_promo_layout?.visibility = View.GONE
        }

    }

    /**
     * Property initializers run during construction, before onCreate, so these callbacks exist
     * before any request is enqueued.
     */
    private val promoCallback = PromoCallback()
    private val payCallback = PayCallback()
}
