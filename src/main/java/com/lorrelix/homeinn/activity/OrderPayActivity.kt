/*
 * Shows the payment options for one order and hands the chosen payment off to the matching payment
 * screen. onResume calls onRetry, which loads the order into `order`. updateOrderView then pushes
 * it into PayMethodAdapter, which renders the methods and the wallet amount. The commit button
 * takes one of two paths. A group order with the wallet on goes through checkWalletPwd, the
 * password dialog, postHomeinnPay, then a user-info refresh, and finally sets `groupPaid` and
 * reloads. Otherwise the order is fetched again and the screen for the selected method is opened,
 * with union pay first fetching bank cards. After a wallet payment, the reload with `groupPaid`
 * set sends the remainder on to the selected method.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.LinearLayoutManager
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.an.xrecyclerview.view.XRecyclerView
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.PayMethodAdapter
import com.lorrelix.homeinn.alicredit.AliCreditWebActivity
import com.lorrelix.homeinn.api.OrderAPIService
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.ProgressDialog
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.dialog.DescDialog
import com.lorrelix.homeinn.dialog.HomeInnAlertDialog
import com.lorrelix.homeinn.dialog.PriceDetailDialog
import com.lorrelix.homeinn.dialog.WalletPwdDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.BankCard
import com.lorrelix.homeinn.model.BankCardList
import com.lorrelix.homeinn.model.MemberInfo
import com.lorrelix.homeinn.model.Order2
import com.lorrelix.homeinn.util.AppPreferences as PreferenceManager
import com.lorrelix.homeinn.util.HotelUtils as Utils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class OrderPayActivity: BaseActivity() {

    private lateinit var orderApi: OrderAPIService
    private lateinit var userApi: UserAPIService
    private lateinit var progressDialog: ProgressDialog
    private lateinit var toast: ToastDialog
    private lateinit var priceDialog: PriceDetailDialog
    private lateinit var backAlert: HomeInnAlertDialog
    private lateinit var pwdDialog: WalletPwdDialog
    private lateinit var descDialog: DescDialog
    private lateinit var adapter: PayMethodAdapter
    private lateinit var inflater: LayoutInflater

    /**
     * Order loaded by onRetry. The click handlers and callbacks read it with `!!`, so they assume
     * a load has already succeeded.
     */
    private var order: Order2? = null
    /**
     * Order fetched at commit time, or the loaded order in the group-pay continuation. It is sent
     * as the "order_item" extra to the payment screens, and unionInfoCallback reads it.
     */
    private var orderItem: Order2? = null
    /**
     * Amount still to pay, taken from whichever order was fetched last. It is shown in the price
     * text and passed as "price", "show_price" and "order_price" to the payment screens.
     */
    private var pendingPay = 0
    /**
     * Read once from the launching intent. The back confirmation appears only when this flag and
     * isSubmitOrder are both true.
     */
    private var isNewOrder = false
    private var isSubmitOrder = false
    private var fromList = false
    private var paying = false
    /**
     * Set from the intent. When it is null, onRetry requests the order with an empty code.
     */
    private var orderCode: String? = ""
    /**
     * Tells walletPayCallback which path reached it. True means the commit button's group wallet
     * path, where a non-success result opens the password dialog. False means the wallet pay type
     * chosen in orderDetailCallback, where a non-success result opens WalletPayActivity.
     */
    private var walletPaying = false
    /**
     * Set only after a wallet payment reports success. The next orderLoadCallback uses it to send
     * the remaining amount to the selected method, then clears it.
     */
    private var groupPaid = false
    /**
     * Stored user data read once in onCreate. Its auth_token is sent with the wallet payment, or
     * an empty string if there is no user data.
     */
    private var walletInfo: MemberInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_pay)
        orderApi = ServiceFactory.getOrderService()
        userApi = ServiceFactory.getUserService()
        progressDialog = ProgressDialog(this)
        toast = ToastDialog(this)

        priceDialog = PriceDetailDialog(this)


        isNewOrder = intent.getBooleanExtra("is_new_order", false)
        isSubmitOrder = intent.getBooleanExtra("is_submit_order", false)
        fromList = intent.getBooleanExtra("from_list", false)
        orderCode = intent.getStringExtra("order_code")
        walletInfo = PreferenceManager.getUserData()

        inflater = LayoutInflater.from(this)

        descDialog = DescDialog(this@OrderPayActivity, R.style.AppDialog_White_Bottom)

        // Runs when the user enters a wallet password. It pays `adapter.walletAmount` against the
        // loaded order, and walletPwdCallback handles the result.
        pwdDialog = WalletPwdDialog(this, R.style.AppDialog_White_Bottom) { pwd ->
            progressDialog.show()
            walletPaying = true
            orderApi.postHomeinnPay(order!!.order_code, order!!.hotel_code, adapter.walletAmount,
                    pwd, walletInfo?.auth_token ?: "")
                    .enqueue(walletPwdCallback)
        }

        // Shown by onBackPressed only for a newly submitted order. updateOrderView replaces its
        // message according to the order's status and flag.
        backAlert = HomeInnAlertDialog(this).cancelable(true).cancelOutside(true)
                .setContent(R.string.warning_pay_normal_back)
                .setFirstButton(R.string.label_order_pay_back_ok, View.OnClickListener {
                    // Leaving a freshly submitted order opens MainActivity with
                    // FLAG_ACTIVITY_CLEAR_TOP. If MainActivity is already in the task, the
                    // activities above it, this one included, are closed.
                    if (isNewOrder && isSubmitOrder) {
                        val intent = Intent(this@OrderPayActivity, MainActivity::class.java)
                        intent.putExtra("frag_type", com.bthhotels.rulv.R.id.main_tab_home)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        startActivity(intent)
                    }
                    finish()
                }).setSecondButton(R.string.label_order_pay_back_cancel, null)


        val metrics = DisplayMetrics()
        window.windowManager.defaultDisplay.getMetrics(metrics)

        // Choosing the credit pay type relabels the commit button to the authorize text; every
        // other type restores the pay-now text.
        adapter = PayMethodAdapter(this, metrics).onPayTypeSelected { type ->
            when (type) {
                PayMethodAdapter.creditPayType -> findViewById<Button>(R.id.commit_order_btn).text = getString(R.string.label_authorize_now)
                else -> findViewById<Button>(R.id.commit_order_btn).text = getString(R.string.label_pay_now)
            }
        }.onDetailClick {
            // Always marks the detail screen as a new order, whatever this activity's own
            // isNewOrder is.
            MobclickAgent.onEvent(this@OrderPayActivity, "book_pay_detail")
            val intent = Intent(this@OrderPayActivity, OrderDetailActivity::class.java)
            intent.putExtra("is_new_order", true)
            intent.putExtra("order_code", it.order_code)
            startActivity(intent)
        }.onWalletRuleClick { url ->
            descDialog.title("钱包使用说明").desc(Utils.fromHtml(url)).show()
        }

        // The recycler acts as a fixed list: pull-to-refresh and load-more are both turned off,
        // and the adapter supplies every row.
        findViewById<XRecyclerView>(R.id.pay_rv).layoutManager = LinearLayoutManager(this)
        findViewById<XRecyclerView>(R.id.pay_rv).setPullLoadMoreEnable(false)
        findViewById<XRecyclerView>(R.id.pay_rv).setPullRefreshEnable(false)
        findViewById<XRecyclerView>(R.id.pay_rv).setHeaderBackgroundColor(ResourcesCompat.getColor(resources, R.color.gray_bg_color, theme))
        findViewById<XRecyclerView>(R.id.pay_rv).adapter = adapter

        findViewById<Button>(R.id.commit_order_btn).setOnClickListener {
            // Group pay with the wallet switched on. The wallet must cover at least 1. If it
            // does not cover the whole amount, a method for the remainder must also be chosen.
            if (order!!.pay_info.is_group_pay && adapter.walletChecked) {
                if (adapter.walletAmount == 0) {
                    toast.showMessage("钱包支付金额不能小于1元")
                } else if (adapter.walletAmount < order!!.pay_info.pending_pay && adapter.selectedType == -1) {
                    toast.showMessage("请选择支付方式")
                } else {
                   // The wallet path first checks the wallet password through checkWalletPwd.
                   // Because walletPaying is true, a non-success result opens the password dialog
                   // and not WalletPayActivity.
                   if (adapter.walletAmount > 0) {
                       progressDialog.show()
                       walletPaying = true
                       userApi.checkWalletPwd(PreferenceManager.getAuthToken()).enqueue(walletPayCallback)
                   } else {
                       MobclickAgent.onEvent(this@OrderPayActivity, "book_pay_confirm")
                       progressDialog.show()
                       paying = true
                       // The order is fetched again before paying, so the payment screens receive
                       // the current pending amount and not the one loaded on resume.
                       orderApi.getOrderDetail(order!!.order_code, PreferenceManager.getAuthToken())
                               .enqueue(orderDetailCallback)
                   }
                }
            } else {
                // Covers non-group orders and group orders with the wallet off. Here a method is
                // required, and -1 means none is selected.
                when (adapter.selectedType) {
                    -1 -> {
                        toast.showMessage("请选择支付方式")
                    }
                    else -> {
                        MobclickAgent.onEvent(this@OrderPayActivity, "book_pay_confirm")
                        progressDialog.show()
                        paying = true
                        orderApi.getOrderDetail(order!!.order_code, PreferenceManager.getAuthToken())
                                .enqueue(orderDetailCallback)
                    }
                }
            }
        }

        // Passes the current `order` to the price dialog, which is still null if no load has
        // succeeded yet.
        findViewById<LinearLayout>(R.id.price_click_layout).setOnClickListener {
            MobclickAgent.onEvent(this@OrderPayActivity, "book_pay_price_detail")
            priceDialog.setOrder(order)
            priceDialog.show()

        }
    }

    /**
     * Reloads on every resume. Returning from a payment screen therefore refreshes the status, and
     * orderLoadCallback can redirect to the success screen.
     */
    override fun onResume() {
        super.onResume()
        onRetry()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissed here so the dialog does not outlive the activity's window.
        priceDialog.dismiss()
    }




    /**
     * Hides the content and the price bar and shows the loading state; orderLoadCallback restores
     * them. Also serves as the BaseActivity retry hook, and wallet success and code 1022 call it
     * to reload.
     */
    override fun onRetry() {
        findViewById<LinearLayout>(R.id.main_content).visibility = View.GONE
        showState(STATE_LOADING)
        paying = true
        findViewById<LinearLayout>(R.id.layout_price).visibility = View.INVISIBLE
        orderApi.getOrderDetail(orderCode ?: "", PreferenceManager.getAuthToken())
                .enqueue(orderLoadCallback)
    }

    override fun onBackPressed() {
        if (isNewOrder && isSubmitOrder) {
            backAlert.show()
        } else {
            finish()
        }
    }

    /**
     * A null order leaves the view unchanged. Otherwise the adapter state is reset from the order
     * and the current stored user data.
     */
    private fun updateOrderView(ord: Order2?) {
        ord?.let {
            adapter.isNewOrder = isNewOrder
            adapter.order = it
            adapter.userInfo = PreferenceManager.getUserData()
            // wallet can cover at most the smaller of balance and pending amount
            adapter.maxWalletAmount = if (adapter.userInfo?.balance?:0 < adapter.order?.pay_info?.pending_pay?: 0)
                adapter.userInfo?.balance?:0 else adapter.order?.pay_info?.pending_pay?: 0
            // Example: balance 50 and pending 120 give a maximum of 50; balance 200 gives 120. The
            // wallet amount starts at this maximum every time the order is reloaded.
            adapter.walletAmount = adapter.maxWalletAmount
            adapter.initSelectedType()
            adapter.payTypeListener(adapter.selectedType)
            // The row count is rebuilt from the new order before notifyDataSetChanged, so the list
            // reflects the current methods and wallet state.
            adapter.count = adapter.buildItems()
            adapter.notifyDataSetChanged()
            // The commit button is enabled only if the order allows at least one of the five
            // payment flags.
            findViewById<Button>(R.id.commit_order_btn)?.isEnabled = it.alipay || it.balance || it.wxpay || it.unipay || it.ali_credit
            // Status "W" selects the must-pay back warning, and any other status the normal one.
            // Flag 2 is checked afterwards, so it overrides both.
            if (it.order_status == "W") {
                backAlert.setContent(R.string.warning_pay_must_back)
            } else {
                backAlert.setContent(R.string.warning_pay_normal_back)
            }
            if (it.flag == 2) {
                backAlert.setContent(R.string.warning_pay_origin_back)
            }
            val tag = findViewById<TextView>(R.id.score_tag)
            if (it.flag == 4) {
                tag?.visibility = View.VISIBLE
            } else {
                tag?.visibility = View.GONE
            }
            // Taken from the loaded order and written into the price text, before the price bar is
            // made visible again.
            pendingPay = it.pay_info.pending_pay
            findViewById<TextView>(R.id.order_price_type_text)?.text = "待支付金额："
            findViewById<TextView>(R.id.order_price_text)?.text = "$pendingPay"
            findViewById<LinearLayout>(R.id.layout_price)?.visibility = View.VISIBLE

        }
    }

    /**
     * Cancel button of the password-setup alert; it does nothing itself.
     */
    private object NoopClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
        }
    }

    /**
     * Handles the checkWalletPwd result. Failure and a non-zero result code are routed by
     * walletPaying: true reopens the password dialog, false opens WalletPayActivity with
     * orderItem. Result code 0 shows the server's message with a button that opens
     * WalletPwdSettingActivity with type 1.
     */
    private val walletPayCallback = object : Callback<ApiResponse<Any>> {
        override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
            progressDialog.dismiss()
            if (!walletPaying) {
                paying = false
                val intent = Intent()
                val bundle = Bundle()
                bundle.putSerializable("order_item", orderItem)
                intent.putExtras(bundle)
                intent.setClass(this@OrderPayActivity, WalletPayActivity::class.java)
                startActivity(intent)
            } else {
                pwdDialog.show()
            }
        }

        override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>) {
            if (!response.isSuccessful || response.body()?.result_code != 0) {
                progressDialog.dismiss()
                if (!walletPaying) {
                    paying = false
                    val intent = Intent()
                    val bundle = Bundle()
                    bundle.putSerializable("order_item", orderItem)
                    intent.putExtras(bundle)
                    intent.setClass(this@OrderPayActivity, WalletPayActivity::class.java)
                    startActivity(intent)
                } else {
                    pwdDialog.show()
                }
            } else {
                // Clears the progress and paying state before the alert, so the alert is the only
                // thing left on screen.
                progressDialog.dismiss()
                paying = false
                HomeInnAlertDialog(this@OrderPayActivity).setContent(response.body()?.result)
                        .setFirstButton(R.string.label_cancel, NoopClickListener)
                        .setSecondButton(R.string.label_set, View.OnClickListener {
                            val intent = Intent(this@OrderPayActivity, WalletPwdSettingActivity::class.java)
                            intent.putExtra("type", 1)
                            startActivity(intent)
                        }).show()
            }
        }
    }

    /**
     * Handles the bank-card list for union pay. A non-empty list opens UnionPayActivity with the
     * cards, and an empty list opens UnionVerifyActivity. Both screens receive orderItem and
     * pendingPay as the shown and order price.
     */
    private val unionInfoCallback = object : Callback<ApiResponse<Array<BankCard>>> {
        override fun onFailure(call: Call<ApiResponse<Array<BankCard>>>, t: Throwable) {
            progressDialog.dismiss()
            toast.showMessageRes(R.string.label_api_no_response)
            paying = false
        }

        override fun onResponse(call: Call<ApiResponse<Array<BankCard>>>, response: Response<ApiResponse<Array<BankCard>>>) {
            progressDialog.dismiss()
            if (response.isSuccessful && response.body()?.result_code == 0 && response.body()?.data != null) {
                val info = response.body()?.data
                val intent = Intent()
                info?.let {
                    if (info.isNotEmpty()) {
                        intent.setClass(this@OrderPayActivity, UnionPayActivity::class.java)
                        val bundle = Bundle()
                        // The card array is wrapped in BankCardList so it can go into the bundle
                        // with putSerializable.
                        val bankList =  BankCardList().apply {
                            uns = info
                        }
                        bundle.putSerializable("union_info", bankList)
                        bundle.putSerializable("order_item", orderItem)
                        intent.putExtras(bundle)
                        intent.putExtra("show_price", pendingPay)
                        intent.putExtra("order_price", pendingPay)
                    } else {
                        intent.setClass(this@OrderPayActivity, UnionVerifyActivity::class.java)

                        val bundle = Bundle()
                        bundle.putSerializable("order_item", orderItem)
                        intent.putExtras(bundle)
                        intent.putExtra("show_price", pendingPay)
                        intent.putExtra("order_price", pendingPay)
                    }
                    startActivity(intent)
                }
            } else if (response.isSuccessful) {
                toast.showMessage(response.body()?.result)
            } else {
                toast.showMessageRes(R.string.label_api_no_response)
            }
            paying = false
        }
    }

    /**
     * Handles the order refetched by the commit button. It stores the order in orderItem and
     * updates pendingPay, then opens the screen for adapter.selectedType. The intent and its order
     * bundle are built before the branch so every branch can reuse them.
     */
    private val orderDetailCallback = object : Callback<ApiResponse<Order2>> {
        override fun onFailure(call: Call<ApiResponse<Order2>>, t: Throwable) {
            progressDialog.dismiss()
            toast.showMessageRes(R.string.label_api_no_response)
            paying = false
        }

        override fun onResponse(call: Call<ApiResponse<Order2>>, response: Response<ApiResponse<Order2>>) {
            if (response.isSuccessful) {
                // A non-zero code or missing data stops here with the server's message, and
                // nothing is opened.
                if (response.body()?.result_code != 0 || response.body()?.data == null) {
                    toast.showMessage(response.body()?.result)
                    progressDialog.dismiss()
                    paying = false
                    return
                }
                orderItem = response.body()?.data
                val intent = Intent()
                val bundle = Bundle()
                        bundle.putSerializable("order_item", orderItem)
                        intent.putExtras(bundle)
                pendingPay = orderItem!!.pay_info.pending_pay
                when {

                    adapter.selectedType == PayMethodAdapter.creditPayType -> {
                        progressDialog.dismiss()
                        paying = false
                        intent.setClass(this@OrderPayActivity, AliCreditWebActivity::class.java)
                        intent.putExtra("web_title", getString(R.string.title_ali_credit))
                        intent.putExtra("order_code", orderItem!!.order_code)
                        intent.putExtra("price", pendingPay)
                        startActivity(intent)
                    }

                    // Sets walletPaying to false, so a non-success result from the password check
                    // leads to WalletPayActivity rather than the password dialog.
                    adapter.selectedType == PayMethodAdapter.walletPayType -> {
                        progressDialog.dismiss()
                        walletPaying = false
                        userApi.checkWalletPwd(PreferenceManager.getAuthToken()).enqueue(walletPayCallback)
                    }

                    adapter.selectedType == PayMethodAdapter.alipayPayType -> {
                        progressDialog.dismiss()
                        paying = false
                        intent.setClass(this@OrderPayActivity, AliPayActivity::class.java)
                        startActivity(intent)
                    }
                    adapter.selectedType == PayMethodAdapter.wechatPayType -> {
                        progressDialog.dismiss()
                        paying = false
                        intent.setClass(this@OrderPayActivity, WechatPayActivity::class.java)
                        startActivity(intent)
                    }
                    adapter.selectedType == PayMethodAdapter.unionPayType -> {
                        // The progress dialog stays up here; unionInfoCallback dismisses it when
                        // the card list arrives or the call fails.
                        orderApi.getUnionInfo(PreferenceManager.getAuthToken()).enqueue(unionInfoCallback)
                    }
                    else -> {
                        progressDialog.dismiss()
                        paying = false
                    }
                }

            } else {
                toast.showMessageRes(R.string.label_api_no_response)
                progressDialog.dismiss()
                paying = false
            }
        }
    }


    /**
     * Handles the onRetry load. It switches to the content state first, then replaces it with an
     * error state if the body or the HTTP response is bad.
     */
    private val orderLoadCallback = object : Callback<ApiResponse<Order2>> {
        override fun onFailure(call: Call<ApiResponse<Order2>>, t: Throwable) {
            "order call".plus(t.toString())
            findViewById<LinearLayout>(R.id.main_content)?.visibility = View.GONE
            showState(STATE_NO_RESPONSE)
            paying = false
        }

        override fun onResponse(call: Call<ApiResponse<Order2>>, response: Response<ApiResponse<Order2>>) {
            showState(STATE_CONTENT)
            if (response.isSuccessful) {
                if (response.body()?.result_code != 0) {
                    findViewById<LinearLayout>(R.id.main_content)?.visibility = View.GONE
                    showState(STATE_NO_RESPONSE)
                } else {
                    order = response.body()?.data
                    findViewById<LinearLayout>(R.id.main_content)?.visibility = View.VISIBLE
                    updateOrderView(order)
                    // Status "P" and status "D" both open PaySuccessActivity and close this
                    // screen; "D" also passes a pay_type of 9.
                    if (order!!.order_status == "P") {
                        val intent = Intent(this@OrderPayActivity, PaySuccessActivity::class.java)
                        intent.putExtra("order_code", order!!.order_code)
                        startActivity(intent)
                        finish()
                    } else if (order!!.order_status == "D") {
                        val intent = Intent(this@OrderPayActivity, PaySuccessActivity::class.java)
                        intent.putExtra("pay_type", 9)
                        intent.putExtra("order_code", order!!.order_code)
                        startActivity(intent)
                        finish()
                    } else {
                        // Runs only after a wallet payment has succeeded, and only for statuses R,
                        // W or B. The remainder goes to the selected method with the reloaded
                        // `order`. Example: pending 300 with 100 paid from the wallet reloads as
                        // 200, and 200 is the price sent. The wallet type has no branch here and
                        // falls into the else.
                        if (groupPaid && (order!!.order_status == "R" || order!!.order_status == "W" ||  order!!.order_status == "B") ) {
                            val intent = Intent()
                            val bundle = Bundle()
                            bundle.putSerializable("order_item", order)
                            intent.putExtras(bundle)
                            pendingPay = order!!.pay_info.pending_pay
                            when {

                                adapter.selectedType == PayMethodAdapter.creditPayType -> {
                                    paying = false
                                    intent.setClass(this@OrderPayActivity, AliCreditWebActivity::class.java)
                                    intent.putExtra("web_title", getString(R.string.title_ali_credit))
                                    intent.putExtra("order_code", order!!.order_code)
                                    intent.putExtra("price", pendingPay)
                                    startActivity(intent)
                                }
                                adapter.selectedType == PayMethodAdapter.alipayPayType -> {
                                    paying = false
                                    intent.setClass(this@OrderPayActivity, AliPayActivity::class.java)
                                    startActivity(intent)
                                }
                                adapter.selectedType == PayMethodAdapter.wechatPayType -> {
                                    paying = false
                                    intent.setClass(this@OrderPayActivity, WechatPayActivity::class.java)
                                    startActivity(intent)
                                }
                                adapter.selectedType == PayMethodAdapter.unionPayType -> {
                                    // unionInfoCallback reads orderItem, so the reloaded order is
                                    // copied into it first.
                                    orderItem = order
                                    orderApi.getUnionInfo(PreferenceManager.getAuthToken()).enqueue(unionInfoCallback)
                                }
                                else -> {
                                    paying = false
                                }
                            }
                        }
                        // Cleared for every loaded status other than P and D, so a later ordinary
                        // resume does not start a payment by itself.
                        groupPaid = false
                    }
                }
            } else {
                // An HTTP-level failure shows the custom empty state with the request-failed text,
                // which differs from the no-response state used for a non-zero code.
                findViewById<LinearLayout>(R.id.main_content)?.visibility = View.GONE
                showState(STATE_EMPTY_CUSTOM, R.drawable.no_data_icon, getString(R.string.warning_order_request_faild), 0)
            }
            paying = false

        }
    }



    /**
     * Handles the wallet payment. Code 0 keeps the progress dialog up and fetches user info to
     * refresh the stored balance. Code 1022 closes both dialogs and reloads after the toast. Any
     * other code, or an HTTP or network failure, shows the error inside the still-open password
     * dialog so the password can be entered again.
     */
    private val walletPwdCallback = object : Callback<ApiResponse<Any>>{
        override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>) {
            if (response.isSuccessful) {
                if (response.body()?.result_code == 0) {
                    userApi.getUserInfo(PreferenceManager.getAuthToken()).enqueue(userInfoCallback)
                } else if (response.body()?.result_code == 1022) {
                    progressDialog.dismiss()
                    pwdDialog.dismiss()
                    toast.showMessage(response.body()?.result) {
                        onRetry()
                    }
                } else {
                    progressDialog.dismiss()
                    pwdDialog.showTip(response.body()?.result)
                }
            } else {
                progressDialog.dismiss()
                pwdDialog.showTip(getString(R.string.label_api_no_response))
            }
        }

        override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
            progressDialog.dismiss()
            pwdDialog.showTip(getString(R.string.label_api_no_response))
        }
    }

    /**
     * Runs after a successful wallet payment. Both branches show the same success toast, record
     * the analytics event, set groupPaid and reload, so the user-info refresh is best-effort.
     */
    private val userInfoCallback = object : Callback<ApiResponse<MemberInfo>> {
        override fun onFailure(call: Call<ApiResponse<MemberInfo>>, t: Throwable) {
            progressDialog.dismiss()
            pwdDialog.dismiss()
            toast.showMessage("钱包支付成功") {
                val map = HashMap<String, String>()
                map["redirect_type"] = "homeinn"
                MobclickAgent.onEvent(this@OrderPayActivity, "group_pay_success", map)
                groupPaid = true
                onRetry()
            }
        }

        override fun onResponse(call: Call<ApiResponse<MemberInfo>>, response: Response<ApiResponse<MemberInfo>>) {
            progressDialog.dismiss()
            pwdDialog.dismiss()
            if (response.isSuccessful && response.body()?.result_code == 0 && response.body()?.data != null) {
                val userInfo = response.body()?.data
                val token = PreferenceManager.getAuthToken()
                // If the returned auth_token is empty, the locally stored token is copied in
                // before the data is saved.
                if (userInfo != null && token != null && userInfo.auth_token.isEmpty()) {
                    userInfo.auth_token = token
                }
                if (userInfo != null && userInfo.auth_token.isNotEmpty()) {
                    // The returned fields are merged into the stored user data, so the next
                    // updateOrderView computes the wallet maximum from the new balance.
                    val copy = Utils.copyMemberFields(PreferenceManager.getUserData(), userInfo, 0)
                    PreferenceManager.setUserData(copy)
                }
            }
            toast.showMessage("钱包支付成功") {
                val map = HashMap<String, String>()
                map["redirect_type"] = "homeinn"
                MobclickAgent.onEvent(this@OrderPayActivity, "group_pay_success", map)
                groupPaid = true
                onRetry()
            }
        }
    }

}
