/*
 * Lists the user's bookings from the comment endpoint, requested with argument 2, and opens
 * HotelRoomActivity for a tapped booking with its hotel code and name. It reuses the
 * activity_user_comment layout. onResume calls onRetry, which shows the loading state and enqueues
 * a request with the stored auth token. The callback clears the loading flag and chooses the
 * content, empty, custom-empty or no-response state.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View

import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.HotelBooking
import com.lorrelix.homeinn.adapter.CommentAdapter
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.util.AppPreferences as PreferenceManager
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.ProgressDialog
import com.lorrelix.homeinn.base.toast.ToastDialog

import kotlinx.android.synthetic.main.activity_user_comment.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 用户已评论界面
 */
class UserCommentedActivity : BaseActivity() {

    private lateinit var userApi: UserAPIService

    private lateinit var progressDialog: ProgressDialog

    private lateinit var toast: ToastDialog

    private lateinit var adapter: CommentAdapter

    /**
     * True from enqueue until either callback runs. While it is set, no second request is started.
     */
    private var loading: Boolean = false

    /**
     * The list becomes visible only for result_code 0 with a non-empty data array. Any other
     * result code shows the server's result text. An unsuccessful status or a transport failure
     * shows the no-response state.
     */
    private val callback = object : Callback<ApiResponse<Array<HotelBooking>>> {
        override fun onResponse(call: Call<ApiResponse<Array<HotelBooking>>>?, response: Response<ApiResponse<Array<HotelBooking>>>?) {
            loading = false

            comment_list.visibility = View.GONE
            // The content state is set first, and the empty and error branches below replace it.
            showState(STATE_CONTENT)
            if (response != null && response.isSuccessful) {
                if (response.body()?.result_code == 0) {
                    if (response.body()?.data != null && !response.body()?.data!!.isEmpty()) {
                        comment_list.visibility = View.VISIBLE
                        // The adapter gets the same 2 that was sent with the request.
                        adapter.setComments(response.body()?.data, 2)
                    } else {
                        showState(STATE_EMPTY, R.drawable.no_data_icon,
                                getString(R.string.label_no_comment_data))
                    }
                } else {
                    showState(STATE_EMPTY_CUSTOM, R.drawable.no_data_icon, response.body()?.result, 0)
                }
            } else {
                showState(STATE_NO_RESPONSE)
            }
        }

        override fun onFailure(call: Call<ApiResponse<Array<HotelBooking>>>?, t: Throwable?) {
            loading = false

            comment_list.visibility = View.GONE
            showState(STATE_NO_RESPONSE)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_comment)

        userApi = ServiceFactory.getUserService()
        progressDialog = ProgressDialog(this)
        toast = ToastDialog(this)

        // A tapped item opens HotelRoomActivity with its hotel_code and hotel_name as string
        // extras.
        adapter = CommentAdapter(this, {
            val intent = Intent(this, HotelRoomActivity::class.java)
            intent.putExtra("hotel_code", it.hotel_code)
            intent.putExtra("hotel_name", it.hotel_name)
            startActivity(intent)
        })


        comment_list?.layoutManager = LinearLayoutManager(this)

        // With paging, refresh and swipe turned off, the whole list comes from one request made
        // through onRetry.
        comment_list?.setPullLoadMoreEnable(false)
        comment_list?.setPullRefreshEnable(false)
        comment_list?.setSwipeEnable(false)
        comment_list?.setAdapter(adapter)
    }

    /**
     * Refetches on every resume unless a request is still in flight, so the list is reloaded after
     * returning from HotelRoomActivity.
     */
    override fun onResume() {
        MobclickAgent.onResume(this)
        super.onResume()
        if (!loading) {
            onRetry()
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        toast.dismiss()
        progressDialog.dismiss()
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    /**
     * The loading state is shown even when a request is running. Only the second enqueue is
     * skipped.
     */
    override fun onRetry() {
        comment_list.visibility = View.GONE
        showState(STATE_LOADING)

        if (!loading) {
            loading = true
            val token = PreferenceManager.getAuthToken()
            userApi.getUserComment(token, 2).enqueue(callback)
        }
    }
}
