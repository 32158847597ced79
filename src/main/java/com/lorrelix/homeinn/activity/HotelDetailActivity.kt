/*
 * Shows one hotel, passed in the intent as a serialized HotelInfo, and for type 0 pages through
 * its comments from HotelAPIService into HotelDetailAdapter2. onCreate fills the list with the
 * hotel info alone. For type 0 with no comments, onResume sets page 0 and calls
 * detail_rv.loadMore(); onLoadMore raises page by one and calls loadComments. Every request shares
 * the single ResponseCallback, which reads page when the answer arrives to choose between a
 * full-list error or empty state on page 1 and a toast on later pages. The loading flag and the
 * comments list are shared by retry, onResume and the callback.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.Menu
import android.view.MenuItem
import com.an.xrecyclerview.view.XRecyclerView
import com.umeng.analytics.MobclickAgent
import com.umeng.socialize.UMShareAPI
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.HotelDetailAdapter2
import com.lorrelix.homeinn.api.HotelAPIService
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.dialog.ShareDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.HotelComment
import com.lorrelix.homeinn.model.HotelInfo
import kotlinx.android.synthetic.main.activity_hotel_detail.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HotelDetailActivity : BaseActivity() {
    private lateinit var shareDialog: ShareDialog
    private lateinit var toast: ToastDialog

    private lateinit var hotelApi: HotelAPIService
    private lateinit var hotelInfo: HotelInfo
    private lateinit var adapter: HotelDetailAdapter2

    private var loading = false

    /**
     * Read from the "type" extra with default 1; only 0 turns on paging and the first load from
     * onResume.
     */
    private var type: Int = 0
    /**
     * Page most recently requested; the first request asks for 1, since onLoadMore and retry set
     * or raise it before loadComments.
     */
    private var page = 0

    /**
     * Comments gathered across pages; each successful page is appended and the whole list is
     * handed to the adapter.
     */
    private val comments = ArrayList<HotelComment>()
    private val callback = ResponseCallback()

    private inner class ResponseCallback : Callback<ApiResponse<List<HotelComment>>> {
        override fun onFailure(call: Call<ApiResponse<List<HotelComment>>>?, t: Throwable?) {
            clearLoading()
            detail_rv?.stopLoadMore()
            detail_rv?.stopRefresh()
            // On the first page there is nothing to keep, so the adapter shows the error state
            // with an empty list instead of a toast.
            if (page == 1) {
                adapter.setData(hotelInfo, ArrayList(), getString(R.string.label_api_no_response), R.drawable.no_network_icon, true)
            } else {
                toast.showMessage(getString(R.string.label_api_no_response))
                // Steps page back so the next load-more asks for the same page again, e.g. a
                // failed page 3 leaves page 2 and the next onLoadMore requests 3.
                setPage(getPage() - 1)
            }
        }

        override fun onResponse(call: Call<ApiResponse<List<HotelComment>>>?, response: Response<ApiResponse<List<HotelComment>>>?) {
            clearLoading()
            detail_rv?.stopLoadMore()
            detail_rv?.stopRefresh()
            if (response != null && response.isSuccessful) {
                // Null data or an empty list falls to the else branch; anything else is appended
                // to the pages already held.
                if (!(response.body()?.data == null || response.body()?.data?.size == 0 ?: true)) {
                    comments.addAll(response.body()?.data!!)
                    adapter.setData(hotelInfo, comments)
                } else {
                    if (page == 1) {
                        adapter.setData(hotelInfo, ArrayList(), getString(R.string.label_no_hotel_common), R.drawable.no_data_icon, true)
                    } else {
                        // An empty later page leaves page where it is, unlike the failure paths,
                        // so the next load-more asks for the following number.
                        toast.showMessage(getString(R.string.label_no_hotel_common))
                    }
                }
            } else {
                if (page == 1) {
                    adapter.setData(hotelInfo, ArrayList(), getString(R.string.label_api_no_response), R.drawable.no_network_icon, true)
                } else {
                    toast.showMessageRes(R.string.label_api_no_response)
                    setPage(getPage() - 1)
                }
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        toast = ToastDialog(this)
        type = intent.getIntExtra("type", 1)
        val info = intent.getSerializableExtra("hotel_info")
        if (info != null) {
            hotelInfo = info as HotelInfo
        } else {
            // Returns before setContentView, so none of the lateinit views, services or adapter
            // are set when the hotel extra is absent; finish runs from the toast's callback.
            toast.showMessage("酒店信息错误", unit = { finish() })
            return
        }

        setContentView(R.layout.activity_hotel_detail)
        setTitleText(hotelInfo.name)
        hotelApi = ServiceFactory.getHotelService()

        shareDialog = ShareDialog(this)
        shareDialog.setShareContent(hotelInfo)

        adapter = HotelDetailAdapter2(this, type)
        detail_rv.setPullRefreshEnable(false)
        // Load-more is enabled only for type 0, so other types show just the hotel info.
        detail_rv.setPullLoadMoreEnable(intent.getIntExtra("type", 1) == 0)
        detail_rv.setLayoutManager(LinearLayoutManager(this))
        detail_rv.setAdapter(adapter)
        // Retry starts over at page 1 with an empty list, and is ignored while a request is in
        // flight.
        adapter.retryAction = {
            if (!isLoading()) {
                comments.clear()
                setPage(1)
                loadComments()
            }
        }
        detail_rv.setPullRefreshListener(object : XRecyclerView.PullRefreshListener {
            override fun onRefresh() {
            }

            override fun onLoadMore() {
                setPage(getPage() + 1)
                loadComments()
            }

        })

        adapter.setData(hotelInfo)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_hotel_detail, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.share -> {
                MobclickAgent.onEvent(this, "book_detail_hotel_share")
                shareDialog.show()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Only for type 0 and only while no comments are held or requested, so coming back to a
        // filled list does not reload it.
        if (type == 0 && isEmpty() && !isLoading()) {
            // Page 0 here so that the increment in onLoadMore makes the first request ask for page
            // 1.
            setPage(0)
            detail_rv?.loadMore()
        }
    }

    private fun loadComments() {
        setLoading(true)
        // Marks the request in flight; the shared callback clears the flag on both success and
        // failure.
        hotelApi.getHotelComment(hotelInfo.code, getPage()).enqueue(callback)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result also goes to UMShareAPI, besides the base class, since shares are opened
        // from shareDialog.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data)
    }


    private fun isLoading() = loading

    private fun setLoading(l: Boolean) {
        loading = l
    }

    private fun clearLoading() {
        setLoading(false)
    }

    private fun isEmpty() = comments.size == 0

    private fun setPage(h: Int) {
        page = h
    }

    private fun getPage() = page
}
