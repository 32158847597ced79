/*
 * Lists the user's coupons, fetched through getUserCouponPackage with the stored auth token and
 * the argument "1". onCreate sets up a list with swiping and both pull actions off, then calls
 * onRetry. onRetry shows the loading state and enqueues an anonymous callback. The callback picks
 * one outcome: the empty state, a custom empty state carrying the server's result text, the
 * no-response state, or the filled list. flattenItems turns the returned ticket groups into the
 * single array that CouponAdapter2 takes.
 */
package com.lorrelix.homeinn.activity

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.CouponAdapter2
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.Ticket
import com.lorrelix.homeinn.model.TicketGroup
import com.lorrelix.homeinn.util.AppPreferences
import kotlinx.android.synthetic.main.activity_used_coupon.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserCouponUsedActivity : BaseActivity() {
    private lateinit var userApi: UserAPIService
    private lateinit var couponAdapter: CouponAdapter2
    private lateinit var inflater: LayoutInflater

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_used_coupon)
        userApi = ServiceFactory.getUserService()
        couponAdapter = CouponAdapter2(this)
        inflater = LayoutInflater.from(this)

        content_list.setLayoutManager(LinearLayoutManager(this))
        content_list.isPullLoadMoreEnable = false
        content_list.isPullRefreshEnable = false
        content_list.setSwipeEnable(false)
        content_list.setAdapter(couponAdapter)

        onRetry()
    }


    /**
     * Set to true when a fetch starts and back to false only when a response arrives with
     * result_code 0; every other outcome leaves it true.
     */
    private var loading: Boolean = false

    override fun onRetry() {
        loading = true

        content_list.visibility = View.GONE
        showState(BaseActivity.STATE_LOADING)

        val token = AppPreferences.getAuthToken()
        userApi.getUserCouponPackage(token, "1").enqueue(object : Callback<ApiResponse<Array<TicketGroup>>> {
            override fun onResponse(call: Call<ApiResponse<Array<TicketGroup>>>,
                                    response: Response<ApiResponse<Array<TicketGroup>>>?) {
                // The response parameter is declared nullable and content_list is reached with
                // safe calls, so a null response falls through to the no-response state.
                content_list?.visibility = View.GONE
                showState(BaseActivity.STATE_CONTENT)
                if (response != null && response.isSuccessful) {
                    if (response.body() != null && response.body()?.result_code == 0) {
                        loading = false
                        if (response.body()?.data == null
                                || response.body()?.data?.size == 0) {
                            content_list?.visibility = View.GONE
                            showState(BaseActivity.STATE_EMPTY, R.drawable.no_data_icon, getString(R.string.warning_no_useful_coupon))
                        } else {
                            // Groups holding 2 and 3 tickets give 5 coupons, in group order and
                            // then item order within each group.
                            val listItem = flattenItems(response.body()?.data
                                    ?: throw NullPointerException())
                            val coupons = listItem.toTypedArray()
                            couponAdapter.setCoupons(coupons)
                            content_list.visibility = View.VISIBLE
                            content_list.visibility = View.VISIBLE
                        }

                    } else {
                        // A missing body or a non-zero result_code shows the server's result
                        // string as the message; with no body, that message is null.
                        showState(BaseActivity.STATE_EMPTY_CUSTOM, R.drawable.no_data_icon, response.body()?.result, 0)
                    }
                } else {
                    showState(BaseActivity.STATE_NO_RESPONSE)
                }
            }

            override fun onFailure(call: Call<ApiResponse<Array<TicketGroup>>>, t: Throwable) {
                content_list.visibility = View.GONE
                showState(BaseActivity.STATE_NO_RESPONSE)
            }
        })
    }

    // Merges the tickets of all groups into one list
    private fun flattenItems(data: Array<TicketGroup>): List<Ticket> {
        // An empty data array would give an empty list, but the caller only reaches this point
        // with at least one group.
        val ret = ArrayList<Ticket>()
        for (ticketGroup in data) {
            ret.addAll(ticketGroup.items)
        }

        return ret
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }
}
