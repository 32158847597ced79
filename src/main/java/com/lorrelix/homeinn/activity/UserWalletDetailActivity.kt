/*
 * Shows a paged list of wallet transaction records in two tabs: the left tab requests detailType
 * "sub" and the right tab requests "add". Each type keeps its own page counter and its own growing
 * array, so switching tabs shows rows already loaded. onRetry sends one request for the current
 * type and page, and its callback does one of three things: it appends rows, moves past an empty
 * first page, or rolls the counter back and shows a toast or an empty state. The loading flag, set
 * between a request and its callback, blocks tab switches and list rebinding.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup

import com.an.xrecyclerview.view.XRecyclerView
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.WalletTradeAdapter
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.BillRecord
import com.lorrelix.homeinn.model.MemberInfo
import com.lorrelix.homeinn.util.AppPreferences as PreferenceManager

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserWalletDetailActivity : BaseActivity() {
    private lateinit var inflater: LayoutInflater
    private lateinit var toast: ToastDialog
    private var userInfo: MemberInfo? = null
    private lateinit var userApi: UserAPIService
    private lateinit var selGroup: RadioGroup
    private lateinit var recordList: XRecyclerView
    private lateinit var adapter: WalletTradeAdapter
    /**
     * Zero-based page index of the last request for each type. It is raised before a fetch and
     * lowered when that page comes back empty or fails, so the next load-more asks for the same
     * page again.
     */
    private var addPage: Int = 0
    private var subPage: Int = 0
    /**
     * When true, going back opens UserWalletActivity on its right tab.
     */
    private var special: Boolean = false
    /**
     * True from onRetry until either callback runs. While it is true, tab changes are dropped and
     * showRecords does not rebind the adapter, so detailType still matches the request in flight.
     */
    private var loading: Boolean = false
    /**
     * Grown with += on each non-empty page. Only onNewIntent clears them.
     */
    private var addRecords: Array<BillRecord> = arrayOf()
    private var subRecords: Array<BillRecord> = arrayOf()
    private var selectedTab: Int = R.id.content_tab_left
    /**
     * Sent to the API as the record type and used to pick which counter and array to touch. Only
     * "add" and "sub" are ever assigned.
     */
    private var detailType: String = "sub"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        inflater = LayoutInflater.from(this)
        toast = ToastDialog(this)
        userInfo = PreferenceManager.getUserData()
        userApi = ServiceFactory.getUserService()

        setContentView(R.layout.activity_user_wallet_detail)
        recordList = findViewById(R.id.content_list)
        recordList.layoutManager = LinearLayoutManager(this@UserWalletDetailActivity)
        // Load-more stays off until showRecords finds rows for the shown tab.
        recordList.setPullLoadMoreEnable(false)
        recordList.setPullRefreshEnable(false)
        adapter = WalletTradeAdapter(this@UserWalletDetailActivity)
        recordList.adapter = adapter
        recordList.setPullRefreshListener(object : XRecyclerView.PullRefreshListener{
            override fun onRefresh() {}
            // The page is raised before onRetry reads it. Example: subPage 2 becomes 3, and page 3
            // is requested.
            override fun onLoadMore() {
                if (detailType == "add") {
                    addPage++
                } else if (detailType == "sub") {
                    subPage++
                }
                onRetry()
            }
        })
        selGroup = findViewById(R.id.detail_type_tab)
        selectedTab = intent.getIntExtra("sel_side", R.id.content_tab_left)
        special = intent.getBooleanExtra("special", false)
        // check() runs before the listener is attached, so it starts no fetch. The single onRetry
        // at the end of onCreate loads the first page.
        selGroup.check(selectedTab)
        // Any tab id other than the right one leaves detailType at its default "sub".
        if (selectedTab == R.id.content_tab_right) detailType = "add"
        selGroup.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener{
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                if (loading) {
                    return
                }
                selectedTab = checkedId
                if (selectedTab == R.id.content_tab_left) {
                    detailType = "sub"
                    showRecords()
                    // A fetch starts only for a tab that has no rows yet. Otherwise the cached
                    // array is shown as is.
                    if (subRecords.isEmpty()) {
                        onRetry()
                    }
                } else if (selectedTab == R.id.content_tab_right) {
                    detailType = "add"
                    showRecords()
                    if (addRecords.isEmpty()) {
                        onRetry()
                    }
                }
            }
        })
        onRetry()
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
        // Reloads the stored member data each time the screen returns to the foreground.
        userInfo = PreferenceManager.getUserData()
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        selectedTab = intent.getIntExtra("sel_side", R.id.content_tab_left)
        special = intent.getBooleanExtra("special", false)
        // A fresh adapter drops every row bound for the previous intent.
        adapter = WalletTradeAdapter(this@UserWalletDetailActivity)
        findViewById<XRecyclerView>(R.id.content_list).adapter = adapter
        // The listener is attached by now. If no request is in flight, a change of tab passes
        // through it, and that is what updates detailType here. The arrays below are reset only
        // after that call.
        selGroup.check(selectedTab)
        addPage = 0
        subPage = 0
        addRecords = arrayOf()
        subRecords = arrayOf()
        // With both arrays empty, this clears the visible list and turns load-more off before the
        // new fetch.
        showRecords()
        onRetry()
    }

    override fun onRetry() {
        loading = true
        showState(STATE_LOADING)
        // Both tab buttons stay disabled until a callback re-enables them. Together with the
        // loading flag this keeps the tab fixed during a request.
        findViewById<RadioButton>(R.id.content_tab_left)?.isEnabled = false
        findViewById<RadioButton>(R.id.content_tab_right)?.isEnabled = false
        // Reads the counter for the current type. Any type other than "add" or "sub" would fall
        // back to page 0.
        val page:Int = if (detailType == "add") {
            addPage
        } else if (detailType == "sub") {
            subPage
        } else {
            0
        }
        userApi.getUserTransRecord(PreferenceManager.getAuthToken(), "", detailType, page).enqueue(
                object : Callback<ApiResponse<Array<BillRecord>>>{
                    // The callback reads detailType when it completes. That is still the requested
                    // type, because tabs cannot change while loading.
                    override fun onFailure(call: Call<ApiResponse<Array<BillRecord>>>?, t: Throwable?) {
                        loading = false
                        findViewById<RadioButton>(R.id.content_tab_left)?.isEnabled = true
                        findViewById<RadioButton>(R.id.content_tab_right)?.isEnabled = true
                        showState(STATE_CONTENT)
                        findViewById<XRecyclerView>(R.id.content_list).visibility = View.GONE
                        // When this type already has rows, the failed page is rolled back.
                        // Example: subPage 3 fails and drops to 2, so the next load-more asks for
                        // 3 again. The list hidden just above is shown again by showRecords.
                        if ((detailType == "add" && addRecords.isNotEmpty()) || (detailType == "sub" && subRecords.isNotEmpty())) {
                            if (detailType == "add") {
                                addPage--
                            } else if (detailType == "sub") {
                                subPage--
                            }
                            showRecords()
                            toast.showMessageRes(R.string.label_api_no_response)
                            recordList.setPullLoadMoreEnable(true)
                        } else {
                            if (detailType == "add") {
                                addPage = 0
                            } else if (detailType == "sub") {
                                subPage = 0
                            }
                            val text = getString(if(detailType == "add") R.string.label_wallet_log_add_no_data else R.string.label_wallet_log_sub_no_data)
                            showState(STATE_EMPTY_CUSTOM, R.drawable.no_data_icon, text, View.VISIBLE)
                            recordList.setPullLoadMoreEnable(false)
                        }
                    }

                    override fun onResponse(call: Call<ApiResponse<Array<BillRecord>>>?, response: Response<ApiResponse<Array<BillRecord>>>?) {
                        loading = false
                        findViewById<RadioButton>(R.id.content_tab_left)?.isEnabled = true
                        findViewById<RadioButton>(R.id.content_tab_right)?.isEnabled = true
                        showState(STATE_CONTENT)
                        // Recomputes the page that was requested, since the counter has not
                        // changed since onRetry.
                        val page:Int = if (detailType == "add") {
                            addPage
                        } else if (detailType == "sub") {
                            subPage
                        } else {
                            0
                        }
                        if (response != null && response.isSuccessful) {
                            // result_code 0 with non-null data is the only case that counts as a
                            // successful page.
                            if (response.body()?.result_code == 0 && response.body()?.data != null) {
                                val list = response.body()?.data!!
                                if (list.isNotEmpty()) {
                                    if (detailType == "add") {
                                        // += builds a new array from the old rows followed by the
                                        // new ones, keeping the order the server sent.
                                        addRecords += list
                                    } else if (detailType == "sub") {
                                        subRecords += list
                                    }
                                    showRecords()
                                } else {
                                    if (page == 0) {
                                        // An empty first page moves straight on to the next one
                                        if (detailType == "add") {
                                            addPage++
                                        } else if (detailType == "sub") {
                                            subPage++
                                        }
                                        onRetry()
                                    } else if (page == 1) {
                                        if ((detailType == "add" && addRecords.isNullOrEmpty()) || (detailType == "sub" && subRecords.isNullOrEmpty())) {
                                            if (detailType == "add") {
                                                addPage = 0
                                            } else if (detailType == "sub") {
                                                subPage = 0
                                            }
                                            findViewById<XRecyclerView>(R.id.content_list).visibility = View.GONE
                                            val text = if (!response.body()?.result.isNullOrEmpty()) {
                                                response.body()?.result
                                            } else {
                                                getString(if(detailType == "add") R.string.label_wallet_log_add_no_data else R.string.label_wallet_log_sub_no_data)
                                            }
                                            showState(STATE_EMPTY_CUSTOM, R.drawable.no_data_icon, text, View.GONE)
                                            recordList.setPullLoadMoreEnable(false)
                                        } else {
                                            if (detailType == "add") {
                                                addPage--
                                            } else if (detailType == "sub") {
                                                subPage--
                                            }
                                            if (!response.body()?.result.isNullOrEmpty()) {
                                                toast.showMessage(response.body()?.result)
                                            } else {
                                                toast.showMessageRes(if(detailType == "add") R.string.label_wallet_log_add_no_data else R.string.label_wallet_log_sub_no_data)
                                            }
                                            showRecords()
                                            recordList.setPullLoadMoreEnable(true)
                                        }
                                    } else {
                                        showState(STATE_CONTENT)
                                        if (detailType == "add") {
                                            addPage--
                                        } else if (detailType == "sub") {
                                            subPage--
                                        }
                                        if (!response.body()?.result.isNullOrEmpty()) {
                                            toast.showMessage(response.body()?.result)
                                        } else {
                                            toast.showMessageRes(if(detailType == "add") R.string.label_wallet_log_add_no_data else R.string.label_wallet_log_sub_no_data)
                                        }
                                        recordList.setPullLoadMoreEnable(false)
                                    }
                                }
                            } else {
                                // A non-zero result_code or missing data lands here. The list is
                                // hidden first, and showRecords shows it again in the branch where
                                // rows already exist.
                                showState(STATE_CONTENT)
                                findViewById<XRecyclerView>(R.id.content_list).visibility = View.GONE
                                // isNullOrEmpty on a non-null array acts like isEmpty here.
                                if ((detailType == "add" && addRecords.isNullOrEmpty()) || (detailType == "sub" && subRecords.isNullOrEmpty())) {
                                    val text = if (!response.body()?.result.isNullOrEmpty()) {
                                        response.body()?.result
                                    } else {
                                        getString(if(detailType == "add") R.string.label_wallet_log_add_no_data else R.string.label_wallet_log_sub_no_data)
                                    }
                                    showState(STATE_EMPTY_CUSTOM, R.drawable.no_data_icon, text, View.GONE)
                                    recordList.setPullLoadMoreEnable(false)
                                } else {
                                    if (detailType == "add") {
                                        addPage--
                                    } else if (detailType == "sub") {
                                        subPage--
                                    }
                                    if (!response.body()?.result.isNullOrEmpty()) {
                                        toast.showMessage(response.body()?.result)
                                    } else {
                                        toast.showMessageRes(if(detailType == "add") R.string.label_wallet_log_add_no_data else R.string.label_wallet_log_sub_no_data)
                                    }
                                    showRecords()
                                    recordList.setPullLoadMoreEnable(true)
                                }
                            }
                        } else if ((detailType == "add" && addRecords.isNullOrEmpty()) || (detailType == "sub" && subRecords.isNullOrEmpty())) {
                            if (detailType == "add") {
                                addPage = 0
                            } else if (detailType == "sub") {
                                subPage = 0
                            }
                            showState(STATE_NO_RESPONSE)
                            recordList.setPullLoadMoreEnable(false)
                        } else {
                            if (detailType == "add") {
                                addPage--
                            } else if (detailType == "sub") {
                                subPage--
                            }
                            toast.showMessageRes(R.string.label_api_no_response)
                            recordList.setPullLoadMoreEnable(true)
                        }
                    }

                }
        )
    }

    override fun onBackPressed() {
        if (special) {
            val intent = Intent(this@UserWalletDetailActivity, UserWalletActivity::class.java)
            intent.putExtra("sel_side", R.id.content_tab_right)
            // FLAG_ACTIVITY_CLEAR_TOP brings an existing UserWalletActivity in this task to the
            // top and finishes the activities above it. super.onBackPressed then finishes this
            // screen either way.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        }
        super.onBackPressed()
    }

    /**
     * Makes the list visible even while loading, but binds rows only when no request is in flight.
     * The array comes from selectedTab, and load-more is enabled exactly when that array has rows.
     * detailType is passed to the adapter along with the rows.
     */
    private fun showRecords() {
        showState(STATE_CONTENT)
        findViewById<XRecyclerView>(R.id.content_list).visibility = View.VISIBLE
        if (loading) {
            return
        }
        if (selectedTab == R.id.content_tab_left) {
            recordList.setPullLoadMoreEnable(subRecords.isNotEmpty())
            adapter.setTradeItems(subRecords, detailType)
        } else {
            recordList.setPullLoadMoreEnable(addRecords.isNotEmpty())
            adapter.setTradeItems(addRecords, detailType)
        }
    }

}
