/*
 * Shows a paged list of scenic ticket products for the saved city, with an optional name search,
 * and opens a product's detail screen on tap. Every fetch goes through loadProducts, which sends
 * the city code, the current page and, when set, the name to the order service, then appends the
 * returned products to the adapter. The fields page, name and searchGeneration link the parts: a
 * search clears the list and resets page, load-more raises page, and retry repeats the current
 * page and name. An OK result from the detail screen is passed back to this screen's caller, and
 * this screen then closes.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import com.an.xrecyclerview.view.XRecyclerView
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.ScenicProductAdapter
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.ScenicProduct
import com.lorrelix.homeinn.util.AppPreferences
import kotlinx.android.synthetic.main.activity_landmark_ticket.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LandmarkTicketActivity : BaseActivity() {
    /**
     * Holds the accumulated products; each successful page is appended to its array, and a new
     * search empties it.
     */
    private lateinit var adapter: ScenicProductAdapter
    /**
     * Zero-based page index sent with each request; after a search and two load-more scrolls the
     * request carries page "2".
     */
    private var page = 0
    private var name = ""
    /**
     * Raised by each search and captured by loadProducts when sending, so a reply sent under 0 is
     * dropped once a search has made it 1.
     */
    private var searchGeneration = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_landmark_ticket)

        rv_scenic.setPullLoadMoreEnable(true)
        rv_scenic.setPullRefreshEnable(false)
        rv_scenic.setLayoutManager(LinearLayoutManager(this))
        adapter = ScenicProductAdapter(this,
                { product ->
                    val intent = Intent(this, ScenicProductInfoActivity::class.java)
                    intent.putExtra("product_id", product.product_id)
                    intent.putExtra("product_img", product.img)
                    intent.putExtra("product_name", product.product_name)
                    intent.putExtra("product_address", product.address)
                    // The detail screen's result returns to onActivityResult under
                    // requestCodeScenic.
                    startActivityForResult(intent, requestCodeScenic)
                },
                { name ->
                    adapter.products = arrayOf()
                    adapter.notifyDataSetChanged()
                    page = 0
                    searchGeneration++
                    rv_scenic.setPullLoadMoreEnable(true)
                    this.name = name
                    val cityCode = AppPreferences.getHistoryCityCode()
                    loadProducts(cityCode, name)
                }
        )
        rv_scenic.setAdapter(adapter)
        rv_scenic.setPullRefreshListener(object : XRecyclerView.PullRefreshListener {
            override fun onRefresh() {

            }

            override fun onLoadMore() {
                // page is raised before the request and not lowered if it fails, so retry asks for
                // this same page again.
                page++
                val cityCode = AppPreferences.getHistoryCityCode()
                loadProducts(cityCode, name)
            }
        })
        val cityCode = AppPreferences.getHistoryCityCode()
        // Loads once, with no name filter and the first page.
        loadProducts(cityCode, "")
    }

    private fun loadProducts(cityCode: String, name: String) {
        showState(BaseActivity.STATE_LOADING)
        val service = ServiceFactory.getOrderService()
        val urlParams = hashMapOf("city_code" to cityCode, "page" to page.toString())
        if (name.isNotEmpty()) {
            urlParams["name"] = name
        }
        val call = service.getScenicProductList(urlParams)
        // Snapshot of the search in effect when this request was sent, compared in onResponse.
        val generation = searchGeneration
        call.enqueue(object : Callback<ApiResponse<Array<ScenicProduct>>> {
            override fun onFailure(call: Call<ApiResponse<Array<ScenicProduct>>>, t: Throwable) {
                showState(BaseActivity.STATE_NO_RESPONSE)
            }

            override fun onResponse(call: Call<ApiResponse<Array<ScenicProduct>>>, resp: Response<ApiResponse<Array<ScenicProduct>>>) {
                // A response for an earlier search is ignored.
                if (generation != searchGeneration) return
                // An error status shows the no-response state, so retry can repeat the request.
                if (!resp.isSuccessful) {
                    rv_scenic.stopLoadMore()
                    showState(BaseActivity.STATE_NO_RESPONSE)
                    return
                }
                showState(BaseActivity.STATE_CONTENT)
                // A null body or null data is handled like an empty page.
                val products = resp.body()?.data
                rv_scenic.stopLoadMore()
                // An empty or missing page stops paging until the next search turns load-more on
                // again.
                if (products != null && products.isNotEmpty()) {
                    // plus builds a new array with this page after the earlier ones, keeping their
                    // order.
                    val newProducts = adapter.products.plus(products)
                    adapter.products = newProducts
                    adapter.notifyDataSetChanged()
                } else {
                    rv_scenic.setPullLoadMoreEnable(false)
                }
            }
        })
    }

    override fun onRetry() {
        // Repeats the last request with the current page and name, reading the city code from
        // preferences again.
        val cityCode = AppPreferences.getHistoryCityCode()
        loadProducts(cityCode, name)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == requestCodeScenic) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    this.log("RESULT_OK > ${data.toString()}")
                    // Hands the detail screen's OK result and data to this screen's caller before
                    // finishing.
                    this.setResult(resultCode, data)
                    this.finish()
                }
                // A cancelled detail screen is only logged, and the list stays as it was.
                Activity.RESULT_CANCELED -> {
                    this.log("RESULT_CANCELED > ${data.toString()}")
                }
            }
        }
    }

    private fun log(message: String) {
        Log.d("LandmarkTicketActivity", message)
    }

    companion object {
        private var requestCodeScenic = 65535
    }
}
