/*
 * Shows the user's invoices from the user API and lets the user delete one from a swipe menu.
 * Tapping an invoice either hands it back to the calling screen or opens its detail screen. The
 * list is fetched in onRetry on every onResume, on pull-to-refresh, and from the block passed to
 * the toast after a successful delete; all of these share invoiceListCallback, which sets the
 * adapter, list visibility and page state. While onRetry, a delete or the post-delete reload is in
 * flight, addEnabled and the no-invoice button are off, and every callback path turns them back
 * on. The "sel_model" and "support_special" extras are read once in onCreate.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.an.xrecyclerview.swipemenu.SwipeMenu
import com.an.xrecyclerview.swipemenu.SwipeMenuBuilder
import com.an.xrecyclerview.swipemenu.SwipeMenuCreator
import com.an.xrecyclerview.view.XRecyclerView
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.InvoiceAdapter
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.InvoiceInfo
import com.lorrelix.homeinn.util.AppPreferences as PreferenceManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserInvoiceActivity : BaseActivity() {
    private lateinit var userApi: UserAPIService
    private lateinit var adapter: InvoiceAdapter
    private lateinit var toast: ToastDialog
    /**
     * Read from the "sel_model" extra, defaulting to false; it also decides whether the no-invoice
     * layout is shown and which title is used.
     */
    private var selModel = false    //true为选择模式，false为管理模式
    /**
     * Read from the "support_special" extra, defaulting to true; it is forwarded to the add
     * screen, and when true it hides support_text.
     */
    private var supportSpecial = false // false 时按类型 1 查询发票列表
    private lateinit var rv: XRecyclerView
    /**
     * Gates the add button; it is false while a list load or delete is in flight.
     */
    private var addEnabled = true
    /**
     * Turns false only when the no-invoice button is tapped, which makes onBackPressed set result
     * code 1.
     */
    private var unchanged = true
    /**
     * Formats the refresh-time label as hours, minutes and seconds, e.g. 14:05:09.
     */
    private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.CHINA)

    private val invoiceListCallback = object : Callback<ApiResponse<Array<InvoiceInfo>>> {

        override fun onResponse(call: Call<ApiResponse<Array<InvoiceInfo>>>?, response: Response<ApiResponse<Array<InvoiceInfo>>>?) {
            // Every response first hides the list and disables pull refresh. Only a non-empty
            // successful list makes it visible and refreshable again, so an empty or failed load
            // never leaves a stale list on screen.
            showState(STATE_CONTENT)
            findViewById<XRecyclerView>(R.id.invoice_list).visibility = View.GONE
            addEnabled = true
            findViewById<TextView>(R.id.no_invoice_btn).isEnabled = true
            rv.stopRefresh()
            rv.stopLoadMore()
            rv.setPullRefreshEnable(false)
            if (response != null && response.isSuccessful) {
                // Success needs an HTTP success, result_code 0 and non-null data; any other body
                // clears the list and shows the server's result text in a custom empty state.
                if (response.body() != null && response.body()?.result_code == 0 && response.body()?.data != null) {
                    val list = response.body()?.data!!

                    // An empty array clears the adapter and shows the empty state; the return
                    // keeps the list hidden.
                    if (list.isEmpty()) {
                        adapter.setInvoices(null)
                        showState(STATE_EMPTY, R.drawable.no_data_icon, getString(R.string.warning_no_invoice_data))
                        return
                    }
                    rv.setPullRefreshEnable(true)
                    rv.setRefreshTime(timeFormat.format(Date()))
                    findViewById<XRecyclerView>(R.id.invoice_list).visibility = View.VISIBLE
                    adapter.setInvoices(response.body()!!.data)


                } else {
                    adapter.setInvoices(null)
                    findViewById<XRecyclerView>(R.id.invoice_list).visibility = View.GONE
                    showState(STATE_EMPTY_CUSTOM, R.drawable.no_data_icon, response.body()?.result, 0)
                }
            } else {
                // Reached when the response is null or not an HTTP success.
                adapter.setInvoices(null)
                showState(STATE_NO_RESPONSE)
            }
        }

        override fun onFailure(call: Call<ApiResponse<Array<InvoiceInfo>>>?, t: Throwable?) {
            // Mirrors the reset at the start of onResponse, then clears the list and shows the
            // no-response state.
            findViewById<XRecyclerView>(R.id.invoice_list).visibility = View.GONE
            addEnabled = true
            findViewById<TextView>(R.id.no_invoice_btn).isEnabled = true
            rv.stopRefresh()
            rv.stopLoadMore()
            rv.setPullRefreshEnable(false)
            adapter.setInvoices(null)
            showState(STATE_NO_RESPONSE)
        }

    }

    /**
     * Handles the result of a swipe-menu delete.
     */
    private val deleteCallback = object : Callback<ApiResponse<Any>> {

        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            showState(STATE_CONTENT)
            addEnabled = true
            findViewById<TextView>(R.id.no_invoice_btn).isEnabled = true
            if (response != null && response.isSuccessful) {
                if (response.body() != null && response.body()?.result_code == 0) {

                    // Only a successful delete passes a reload block to showMessage. It shows
                    // loading, disables adding again and re-fetches with the same supportSpecial
                    // choice as onRetry. A failure only shows the message and leaves the current
                    // list.
                    toast.showMessage(response.body()?.result) {
                        showState(STATE_LOADING)
                        addEnabled = false
                        findViewById<TextView>(R.id.no_invoice_btn).isEnabled = false
                        if (supportSpecial) {
                            userApi.getInvoice(PreferenceManager.getAuthToken()).enqueue(invoiceListCallback)
                        } else {
                            userApi.getInvoice(PreferenceManager.getAuthToken(), 1).enqueue(invoiceListCallback)
                        }
                    }
                } else {
                    toast.showMessage(response.body()?.result)
                }
            } else {
                // HTTP failure or null response gives the generic no-response message, as
                // onFailure does.
                toast.showMessageRes(R.string.label_api_no_response)
            }
        }

        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
            showState(STATE_CONTENT)
            addEnabled = true
            findViewById<TextView>(R.id.no_invoice_btn).isEnabled = true
            toast.showMessageRes(R.string.label_api_no_response)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        selModel = intent.getBooleanExtra("sel_model", false)
        supportSpecial = intent.getBooleanExtra("support_special", true)
        setContentView(R.layout.activity_user_invoice)
        userApi = ServiceFactory.getUserService()
        // Select mode returns the tapped invoice with RESULT_OK and finishes. Manage mode opens
        // the detail screen. Both pass it serialized under "invoice_data".
        adapter = InvoiceAdapter(this, selModel) { invoice ->
            if (selModel) {
                val intent = Intent()
                val bundle = Bundle()
                bundle.putSerializable("invoice_data", invoice)
                intent.putExtras(bundle)
                setResult(Activity.RESULT_OK, intent)
                finish()
            } else {
                val intent = Intent(this, UserInvoiceDetailActivity::class.java)
                val bundle = Bundle()
                bundle.putSerializable("invoice_data", invoice)
                intent.putExtras(bundle)
                startActivity(intent)


            }
        }
        toast = ToastDialog(this)


        setTitleText(getString(if (selModel) R.string.title_user_invoice else R.string.title_invoice_manage))
        findViewById<TextView>(R.id.support_text).visibility = if (supportSpecial) View.GONE else View.VISIBLE
        // rv is the same view that findViewById(R.id.invoice_list) returns elsewhere, so
        // visibility changes made through either act on it.
        rv = findViewById(R.id.invoice_list)!!
        rv.setLayoutManager(LinearLayoutManager(this))
        // Paging is off, so onLoadMore below is left empty.
        rv.setPullLoadMoreEnable(false)
        rv.setPullRefreshEnable(true)
        rv.setSwipeEnable(true)
        // Unlike onRetry, a pull refresh neither shows the loading state nor disables the add
        // button.
        rv.setPullRefreshListener(object : XRecyclerView.PullRefreshListener {
            override fun onRefresh() {
                if (supportSpecial) {
                    userApi.getInvoice(PreferenceManager.getAuthToken()).enqueue(invoiceListCallback)
                } else {
                    userApi.getInvoice(PreferenceManager.getAuthToken(), 1).enqueue(invoiceListCallback)
                }

            }

            override fun onLoadMore() {
            }

        })
        findViewById<LinearLayout>(R.id.no_invoice_layout).visibility = if (selModel) View.VISIBLE else View.GONE
        // Marking a change before going back makes the caller receive result code 1 instead of a
        // selected invoice.
        findViewById<TextView>(R.id.no_invoice_btn).setOnClickListener {
            unchanged = false
            this.onBackPressed()
        }
        rv.setAdapter(adapter)
        rv.setMenuCreator(object : SwipeMenuCreator {
            override fun create(builder: SwipeMenuBuilder) {
                val menu = SwipeMenu(this@UserInvoiceActivity.applicationContext)
                menu.initBackground()
                menu.setWidth(dipToPx(this@UserInvoiceActivity))
                menu.initTitle()
                builder.addMenu(menu)
            }
        })
        rv.setOnSwipedMenuItemClickListener { position, menuPosition ->
            MobclickAgent.onEvent(this@UserInvoiceActivity,"invoice_del")
            // A position outside the adapter's list gives a null invoice, and an empty id is then
            // sent.
            val invoice = if (position < adapter.invoices!!.size && position >= 0) adapter.invoices!![position] else null
            // Loading state and the disabled buttons stay until deleteCallback answers.
            showState(STATE_LOADING)
            addEnabled = false
            findViewById<TextView>(R.id.no_invoice_btn).isEnabled = false
            userApi.postDelInvoice(invoice?.invoice_id ?: "", PreferenceManager.getAuthToken()).enqueue(deleteCallback)
        }
        // Taps are ignored while addEnabled is false.
        findViewById<TextView>(R.id.add_btn).setOnClickListener {
            if (addEnabled) {
                MobclickAgent.onEvent(this@UserInvoiceActivity,"invoice_add")
                val addIntent = Intent(this, UserInvoiceAddActivity::class.java)
                        .putExtra("support_special", supportSpecial)
                startActivity(addIntent)

            }
        }
    }

    override fun onBackPressed() {
        if (!unchanged) {
            // Set before super.onBackPressed so the result is in place when the activity finishes.
            setResult(1)
        }
        super.onBackPressed()
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
        // Reloading on every resume shows fresh data after returning from the add or detail
        // screens.
        onRetry()
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismisses the dialog so it does not stay open after the activity is destroyed.
        toast.dismiss()
    }

    override fun onRetry() {
        showState(STATE_LOADING)
        // Hides the list until invoiceListCallback decides whether to show it.
        findViewById<XRecyclerView>(R.id.invoice_list).visibility = View.GONE
        addEnabled = false
        findViewById<TextView>(R.id.no_invoice_btn).isEnabled = false

        // A true supportSpecial calls getInvoice without a type; false asks for type 1.
        if (supportSpecial) {
            userApi.getInvoice(PreferenceManager.getAuthToken()).enqueue(invoiceListCallback)
        } else {
            userApi.getInvoice(PreferenceManager.getAuthToken(), 1).enqueue(invoiceListCallback)
        }
    }
}
