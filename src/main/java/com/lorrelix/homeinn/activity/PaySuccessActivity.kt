/*
 * Shows the result page after a payment. It reads a pay type and an order code from the launching
 * intent and fetches the order detail. Once the callback gets a successful result, it fills the
 * page from that order. The payType field, fixed in onCreate, chooses the title, the description,
 * whether the done menu appears, and which buttons and promos show. showState switches between
 * loading, empty, content and no-response views, and main_content stays hidden until refreshView
 * has run. onRetry repeats the same request, and back navigation returns to MainActivity.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.DisplayMetrics
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.OrderAPIService
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.Order2
import com.lorrelix.homeinn.util.AppPreferences as PreferenceManager
import kotlinx.android.synthetic.main.activity_pay_suc.*
import java.util.Arrays
import java.util.HashMap
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PaySuccessActivity : BaseActivity() {

    private lateinit var orderApi: OrderAPIService
    /**
     * Stays empty unless the intent supplies a non-empty code; onRetry sends whatever value it
     * holds.
     */
    private var orderCode = ""
    /**
     * Null until a response arrives with result_code 0; refreshView reads it from then on.
     */
    private var order: Order2? = null

    private var payType = defaultPayType

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay_suc)
        orderApi = ServiceFactory.getOrderService()

        // The event banner height is the screen width divided by 4.2, so a 1080 px wide screen
        // gives (1080 / 4.2).toInt() = 257 px.
        val dm = DisplayMetrics()
        window.windowManager.defaultDisplay.getMetrics(dm)
        val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (dm.widthPixels / 4.2).toInt())
        order_event_layout.layoutParams = lp

        // A missing extra falls back to defaultPayType, which lands in the else branches below.
        payType = intent.getIntExtra("pay_type", defaultPayType)

        val getCode = intent.getStringExtra("order_code")
        // With no code, no request is sent and the empty state appears at once; the last argument
        // is View.GONE here, while the failure paths in orderCallback pass View.VISIBLE.
        if (getCode.isNullOrEmpty()) {
            main_content?.visibility = View.GONE
            showState(STATE_EMPTY, R.drawable.no_data_icon, getString(R.string.warning_order_request_faild), View.GONE)
        } else {
            orderCode = getCode ?: ""
            main_content?.visibility = View.GONE
            showState(STATE_LOADING)
            // The request runs asynchronously; the page is filled later by orderCallback, not by
            // this method.
            orderApi.getOrderDetail(orderCode, PreferenceManager.getAuthToken()).enqueue(orderCallback)
        }

        // The title is chosen from payType alone, so it is set even when no request was made.
        when (payType) {
            scorePayType -> setTitleResource(R.string.label_score_success)
            guaranteePayType -> setTitleResource(R.string.label_guarantee_success)
            else -> setTitleResource(R.string.label_pay_success)
        }
    }

    override fun onRetry() {
        main_content.visibility = View.GONE
        showState(STATE_LOADING)
        orderApi.getOrderDetail(orderCode, PreferenceManager.getAuthToken()).enqueue(orderCallback)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // No done item for guaranteePayType; returning true still lets the menu display.
        if (payType != guaranteePayType)
            menuInflater.inflate(R.menu.menu_pay_success, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.done -> {
                // Routes through onBackPressed so the done item shares its analytics event and
                // navigation.
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        MobclickAgent.onEvent(this, "pay_success_to_main")
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("frag_type", com.bthhotels.rulv.R.id.main_tab_home)
        // CLEAR_TOP removes activities above an existing MainActivity in the task;
        // super.onBackPressed then finishes this screen.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        super.onBackPressed()
    }

    /**
     * Fills the page from order and payType; the else branch of the first when dereferences order
     * with !!.
     */
    private fun refreshView() {
        when (payType) {
            scorePayType -> {
                // The score type shows the price string passed in the intent rather than an amount
                // from the order.
                pay_des?.text = getString(R.string.score_pay_success_formatter, intent.getStringExtra("price"))
            }
            guaranteePayType -> {
                pay_des?.text = getString(R.string.label_guarantee_successful_des)
            }
            else -> {
                // The shown amount is the sum of pending_pay, score, wallet and third_pay,
                // converted with toString.
                pay_des?.text = getString(R.string.union_pay_success_formatter, (order!!.pay_info.pending_pay + order!!.pay_info.score
                        + order!!.pay_info.wallet + order!!.pay_info.third_pay).toString())
            }
        }

        // The enabled state of self_sel_btn set here may be changed again by the block at the end
        // of this method.
        if (payType == guaranteePayType) {
            back_btn?.visibility = View.VISIBLE
            self_sel_btn?.isEnabled = false
        } else {
            back_btn?.visibility = View.VISIBLE
            self_sel_btn?.visibility = View.VISIBLE
        }

        back_btn?.setOnClickListener {
            if (order != null) {
                val intent = Intent(this, OrderDetailActivity::class.java)
                intent.putExtra("is_new_order", true)
                intent.putExtra("order_code", order!!.order_code)
                startActivity(intent)
            } else {
                val intent = Intent(this, UserOrderActivity::class.java)
                intent.putExtra("special_back", true)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
            }
        }
        val text = getString(R.string.label_to_order_detail)
        val content = SpannableString(text)
        // The underline covers the whole text, from index 0 to its length.
        content.setSpan(UnderlineSpan(), 0, text.length, 0)
        back_btn?.text = content

        // With an order, this opens its detail marked as a new order; without one, it opens the
        // order list with CLEAR_TOP and special_back.
        back_btn?.setOnClickListener {
            MobclickAgent.onEvent(this, "pay_success_order_detail")
            if (order != null) {
                val intent = Intent(this, OrderDetailActivity::class.java)
                intent.putExtra("is_new_order", true)
                intent.putExtra("order_code", order!!.order_code)
                startActivity(intent)
            } else {
                val intent = Intent(this, UserOrderActivity::class.java)
                intent.putExtra("special_back", true)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
            }
        }

        self_sel_btn?.setOnClickListener {
            MobclickAgent.onEvent(this, "pay_success_service")
            val intent = Intent(this, RoomListSelActivity::class.java)
            // Without an order, empty strings and an amount of 0 are passed.
            intent.putExtra("order_code", if (order != null) order!!.order_code else "")
            intent.putExtra("order_status", if (order != null) order!!.order_status else "")
            intent.putExtra("sel_amount", if (order != null) order!!.amount else 0)
            startActivity(intent)
        }

        // The banner is hidden unless the order has payed_rec_act with a non-empty android_url.
        if (order == null || order!!.payed_rec_act == null || order!!.payed_rec_act!!.android_url.isNullOrEmpty()) {
            order_event_layout?.visibility = View.GONE
        } else {
            order_event_layout?.visibility = View.VISIBLE
            // The image load is skipped once the activity is finishing.
            if (!isFinishing && order_event_image != null) Glide.with(this).load(order!!.payed_rec_act!!.image).into(order_event_image)
            order_event_layout?.setOnClickListener {
                MobclickAgent.onEvent(this, "pay_success_event")
                val intent = Intent(this, WebViewActivity::class.java)
                intent.putExtra("web_title", order!!.payed_rec_act!!.name)
                intent.putExtra("url_data", order!!.payed_rec_act!!.android_url)
                // need_token is true only when redirect_type equals "oauth2".
                intent.putExtra("need_token", !order!!.payed_rec_act!!.redirect_type.isNullOrEmpty() && order!!.payed_rec_act!!.redirect_type == "oauth2")
                startActivity(intent)
            }
            order_event_close_btn?.setOnClickListener {
                // Closing only hides the banner for this screen instance.
                order_event_layout?.visibility = View.GONE
            }
        }

        // INVISIBLE rather than GONE keeps the row's space in the layout.
        if (order == null || order!!.recommend.isEmpty() || payType == guaranteePayType) {
            pay_event_layout.visibility = View.INVISIBLE
        } else {
            pay_event_layout.visibility = View.VISIBLE
            // The number of slots comes from the layout. For example, with 4 children and 2
            // recommendations, slots 0 and 1 are filled and slots 2 and 3 turn INVISIBLE;
            // recommendations beyond the child count are not shown.
            for (i in 0 until pay_event_layout.childCount) {
                val v = pay_event_layout.getChildAt(i)
                if (i < order!!.recommend.size) {
                    v.visibility = View.VISIBLE
                    val bean = order!!.recommend[i]
                    if (!isFinishing) Glide.with(this).load(bean.icon).into(v.findViewById(R.id.event_icon) as ImageView)
                    (v.findViewById(R.id.event_text) as TextView).text = bean.name
                    // Items with an empty android_url stay visible but get no click handler.
                    if (bean.android_url.isNotEmpty()) {
                        v.setOnClickListener {
                            val map = HashMap<String, String>()
                            map["name"] = bean.name
                            MobclickAgent.onEvent(this, "pay_success_recommend", map)
                            val intent = Intent(this, WebViewActivity::class.java)
                            intent.putExtra("web_title", bean.name)
                            intent.putExtra("url_data", bean.android_url)
                            intent.putExtra("need_token", bean.redirect_type == "oauth2")
                            startActivity(intent)
                        }
                    }
                } else {
                    v.visibility = View.INVISIBLE
                }
            }
        }

        // Decides the tip text and the final enabled state of self_sel_btn. The guarantee type
        // hides the tip. Service status "S" with no room codes enables the button. Otherwise the
        // tip lists the selected rooms or asks for a selection, and the button is disabled.
        if (payType == guaranteePayType) {
            pay_des_des.visibility = View.INVISIBLE
        } else if (order != null && order!!.service_status == "S" && (order!!.room_codes == null || order!!.room_codes!!.isEmpty())) {
            self_sel_btn.isEnabled = true
            pay_des_des.visibility = View.INVISIBLE
        } else {
            if (order!!.room_codes != null && order!!.room_codes!!.isNotEmpty()) {
                // Arrays.toString turns codes 101 and 102 into "[101, 102]", so the substring
                // below yields "101, 102".
                val codes = Arrays.toString(order!!.room_codes)
                // drop the surrounding brackets of the array text
                pay_des_des.text = getString(R.string.label_pay_success_selected_tip, codes.substring(1, codes.length - 1))
            } else {
                pay_des_des.text = getString(R.string.label_pay_success_select_tip)
            }
            self_sel_btn.isEnabled = false
            pay_des_des.visibility = View.VISIBLE
        }
    }

    /**
     * Handles all three outcomes of the detail request. An HTTP success with result_code 0 stores
     * the order, refreshes the page and reveals main_content. A non-zero code or an HTTP error
     * shows a custom empty state. A transport failure shows the no-response state.
     */
    private val orderCallback = object : Callback<ApiResponse<Order2>> {
        override fun onResponse(call: Call<ApiResponse<Order2>>?, response: Response<ApiResponse<Order2>>?) {
            if (response != null && response.isSuccessful) {
                // The content state is shown before result_code is checked; a non-zero code then
                // replaces it with the empty state.
                showState(STATE_CONTENT)
                if (response.body()?.result_code == 0) {
                    order = response.body()?.data
                    refreshView()
                    main_content?.visibility = View.VISIBLE
                } else {
                    main_content?.visibility = View.GONE
                    showState(STATE_EMPTY_CUSTOM, R.drawable.no_data_icon, getString(R.string.warning_order_request_faild), View.VISIBLE)
                }
            } else {
                main_content?.visibility = View.GONE
                showState(STATE_EMPTY_CUSTOM, R.drawable.no_data_icon, getString(R.string.warning_order_request_faild), View.VISIBLE)
            }
        }

        override fun onFailure(call: Call<ApiResponse<Order2>>?, t: Throwable?) {
            main_content?.visibility = View.GONE
            showState(STATE_NO_RESPONSE)
        }

    }

    override fun onResume() {
        super.onResume()
        // Paired with MobclickAgent.onPause below so each visit to this page is reported as a
        // session.
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    companion object {
        /**
         * Values compared against the pay_type intent extra; any other value is treated like
         * defaultPayType.
         */
        private const val defaultPayType = 0
        private const val scorePayType = 2
        private const val guaranteePayType = 9
    }

}
