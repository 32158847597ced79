/*
 * Shows a paged list of gift card records loaded through UserAPIService, and opens
 * GiftCardDetailActivity when a record is tapped. onCreate sets up the XRecyclerView and adapter,
 * then calls onRetry, which clears the cached cards and requests the current page. Pulling to load
 * more bumps page and sends the same request again. Both paths share one RecordCallback, which
 * appends each page to cards, passes the whole array to the adapter, and steps page back by one
 * when a later page fails or comes back empty.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.an.xrecyclerview.view.XRecyclerView
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.GiftRecordAdapter
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.CardInfo
import com.lorrelix.homeinn.util.AppPreferences as PreferenceManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GiftRecordActivity : BaseActivity() {
    private lateinit var loadingDialog: ToastDialog
    private lateinit var userApi: UserAPIService
    private lateinit var adapter: GiftRecordAdapter
    private lateinit var recyclerView: XRecyclerView
    /**
     * Records gathered across all loaded pages; each good page is appended, and the full array,
     * not just the new items, is handed to the adapter.
     */
    private var cards = emptyArray<CardInfo>()
    /**
     * Zero-based page index of the request in flight; the callback branches on page == 0 to tell
     * the first load apart from a load-more.
     */
    private var page: Int = 0
    /**
     * One instance serves the first load, retries and load-more, so it reads page when the answer
     * arrives rather than keeping its own copy.
     */
    private val callback = RecordCallback()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_receive_record)
        loadingDialog = ToastDialog(this)
        userApi = ServiceFactory.getUserService()
        recyclerView = findViewById<XRecyclerView>(R.id.user_list)
        recyclerView.setPullLoadMoreEnable(true)
        // Only load-more is on; the onRefresh handler below does nothing.
        recyclerView.setPullRefreshEnable(false)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.setSwipeEnable(false)
        // The click handler copies the tapped card's type, number, value and date into extras for
        // the detail screen.
        adapter = GiftRecordAdapter(this) { card ->
            val intent = Intent(this, GiftCardDetailActivity::class.java)
            intent.putExtra("card_type", card.card_attr)
            intent.putExtra("card_no", card.card_no)
            intent.putExtra("value", card.value)
            intent.putExtra("card_date", card.date)
            startActivity(intent)
        }
        recyclerView.adapter = adapter
        recyclerView.setPullRefreshListener(object : XRecyclerView.PullRefreshListener {
            override fun onRefresh() {
            }

            override fun onLoadMore() {
                // Incremented before the request so the callback sees the page it answers; if that
                // page fails or is empty the callback decrements it, so page 2 failing leaves page
                // at 1 and the next pull asks for 2 again.
                page++
                userApi.getUserList(PreferenceManager.getAuthToken(), page)
                        .enqueue(callback)
            }
        })
        onRetry()
    }

    /**
     * Empties cards but leaves page unchanged, so it requests whatever page is current.
     */
    override fun onRetry() {
        cards = emptyArray()
        showState(STATE_LOADING)
        // The list stays hidden behind the loading state until the callback decides what to show.
        findViewById<XRecyclerView>(R.id.user_list).visibility = View.GONE
        userApi.getUserList(PreferenceManager.getAuthToken(), page)
                .enqueue(callback)
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    inner class RecordCallback : Callback<ApiResponse<ApiResponse.ListHolder>> {
        override fun onFailure(call: Call<ApiResponse<ApiResponse.ListHolder>>, t: Throwable) {
            findViewById<XRecyclerView>(R.id.user_list).visibility = View.GONE
            // Load-more is switched off first and turned back on below only when there are records
            // to page from.
            recyclerView.setPullLoadMoreEnable(false)
            showState(STATE_CONTENT)

            // On the first page, records already cached stay on screen; with none, the no-response
            // state is shown.
            if (page == 0) {
                if (!cards.isEmpty()) {
                    findViewById<XRecyclerView>(R.id.user_list)?.setPullLoadMoreEnable(true)
                    adapter.setCards(cards)
                    findViewById<XRecyclerView>(R.id.user_list)?.visibility = View.VISIBLE
                } else {
                    showState(STATE_NO_RESPONSE)
                    findViewById<XRecyclerView>(R.id.user_list)?.setPullLoadMoreEnable(false)
                    adapter.setCards(null)
                }

            } else {
                findViewById<XRecyclerView>(R.id.user_list)?.visibility = View.VISIBLE
                // Steps back so the next pull requests the same page again.
                page--
                findViewById<XRecyclerView>(R.id.user_list)?.setPullLoadMoreEnable(true)

            }
            // Ends the load-more spinner on every failure path.
            findViewById<XRecyclerView>(R.id.user_list)?.stopLoadMore()
        }

        override fun onResponse(call: Call<ApiResponse<ApiResponse.ListHolder>>, response: Response<ApiResponse<ApiResponse.ListHolder>>?) {
            findViewById<XRecyclerView>(R.id.user_list)?.visibility = View.GONE
            showState(STATE_CONTENT)
            // The list is hidden above and made visible again by updateList only in the branches
            // that have rows to show.
            updateList(response)

            findViewById<XRecyclerView>(R.id.user_list)?.stopLoadMore()
        }

        // A page holds up to 10 records; a full page means more may follow.
        private fun updateList(response: Response<ApiResponse<ApiResponse.ListHolder>>?) {
            if (response != null && response.isSuccessful) {
                if (page == 0) {
                    // On the first page a successful response is assumed to carry a body.
                    val body = response.body()!!
                    if (body.result_code == 0) {
                        if (body.data?.list != null && body.data?.list!!.isNotEmpty()) {
                            // Load-more stays on only when the page held 10 or more records, so a
                            // page of 7 switches it off.
                            findViewById<XRecyclerView>(R.id.user_list)?.setPullLoadMoreEnable(body.data?.list!!.size >= 10)
                            // Appended rather than replaced; onRetry empties cards first, so on
                            // page 0 this is normally just the first page.
                            cards += body.data?.list!!
                            adapter.setCards(cards)
                            findViewById<XRecyclerView>(R.id.user_list)?.visibility = View.VISIBLE
                        } else {
                            if (cards.isNotEmpty()) {
                                findViewById<XRecyclerView>(R.id.user_list)?.setPullLoadMoreEnable(body.data!!.list.size >= 10)
                                adapter.setCards(cards)
                                findViewById<XRecyclerView>(R.id.user_list)?.visibility = View.VISIBLE
                            } else {
                                findViewById<XRecyclerView>(R.id.user_list)?.visibility = View.GONE
                                // No records and none cached shows the custom empty state with the
                                // no-data icon and label.
                                showState(STATE_EMPTY_CUSTOM, R.drawable.no_data_icon, getString(R.string.label_no_use_list), View.GONE)
                                findViewById<XRecyclerView>(R.id.user_list)?.setPullLoadMoreEnable(false)
                                adapter.setCards(null)
                            }

                        }
                    } else {
                        if (cards.isNotEmpty()) {
                            findViewById<XRecyclerView>(R.id.user_list)?.setPullLoadMoreEnable(body.data!!.list.size >= 10)
                            adapter.setCards(cards)
                            findViewById<XRecyclerView>(R.id.user_list)?.visibility = View.VISIBLE
                        } else {
                            // A non-zero result_code with nothing cached shows the server's result
                            // text as the empty-state message.
                            showState(STATE_EMPTY_CUSTOM, R.drawable.no_data_icon, body.result, View.VISIBLE)
                            findViewById<XRecyclerView>(R.id.user_list)?.setPullLoadMoreEnable(false)
                            adapter.setCards(null)
                        }
                    }
                } else {
                    findViewById<XRecyclerView>(R.id.user_list)?.visibility = View.VISIBLE
                    val body = response.body()
                    // On later pages a null body counts as a failed page.
                    if (body != null && body.result_code == 0) {
                        if (body.data != null && body.data!!.list.isNotEmpty()) {
                            findViewById<XRecyclerView>(R.id.user_list)?.setPullLoadMoreEnable(body.data!!.list.size >= 10)
                            cards += body.data!!.list
                            adapter.setCards(cards)
                        } else {
                            // An empty later page means no more data: page steps back and
                            // load-more is switched off.
                            page--
                            findViewById<XRecyclerView>(R.id.user_list)?.setPullLoadMoreEnable(false)
                        }
                    } else {
                        page--
                    }
                }
            } else {
                // An unsuccessful or null response mirrors onFailure: cached records stay on page
                // 0, and later pages roll page back.
                if (page == 0) {
                    if (!cards.isEmpty()) {
                        findViewById<XRecyclerView>(R.id.user_list)?.setPullLoadMoreEnable(response!!.body()!!.data!!.list.size >= 10)
                        adapter.setCards(cards)
                        findViewById<XRecyclerView>(R.id.user_list)?.visibility = View.VISIBLE
                    } else {
                        showState(STATE_NO_RESPONSE)
                        adapter.setCards(null)
                    }

                } else {
                    findViewById<XRecyclerView>(R.id.user_list)?.visibility = View.VISIBLE
                    page--

                }
            }
        }
    }
}
