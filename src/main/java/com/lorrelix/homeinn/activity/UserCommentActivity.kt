/*
 * Lists the user's hotel bookings from the comment endpoint, requested with argument 1, and opens
 * CommentActivity for a tapped booking. The menu leads to UserCommentedActivity. Each resume calls
 * onRetry, which shows the loading state and enqueues one request with the stored auth token. The
 * shared callback clears the loading flag and chooses the content, empty, custom-empty or
 * no-response state. The loading flag keeps at most one request in flight.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.Menu
import android.view.MenuItem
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
import com.lorrelix.homeinn.base.toast.ToastDialog

import kotlinx.android.synthetic.main.activity_user_comment.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 用户评论界面
 */
class UserCommentActivity : BaseActivity() {

    private lateinit var userApi: UserAPIService

    private lateinit var toast: ToastDialog

    private lateinit var adapter: CommentAdapter

    /**
     * Set just before enqueue and cleared in both callback branches. While it is set, onResume and
     * onRetry do not start another request.
     */
    private var loading: Boolean = false

    /**
     * Shared by every request from onRetry. The list stays hidden unless the body has result_code
     * 0 and a non-empty data array. For example, code 0 with three bookings shows the list, a
     * non-zero code shows the server's result text, and an unsuccessful status such as 500 shows
     * the no-response state.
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
                        // The adapter gets the same 1 that was sent with the request.
                        adapter.setComments(response.body()?.data, 1)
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
        toast = ToastDialog(this)

        // A tapped item is passed to CommentActivity as a serializable extra under the key
        // comment_item.
        adapter = CommentAdapter(this, {
            val intent = Intent(this, CommentActivity::class.java)
            val bundle = Bundle()
            bundle.putSerializable("comment_item", it)
            intent.putExtras(bundle)
            startActivity(intent)
        })

        comment_list?.layoutManager = LinearLayoutManager(this)

        // Load-more, pull-to-refresh and swipe are all turned off, so the list reloads only
        // through onRetry.
        comment_list?.setPullLoadMoreEnable(false)
        comment_list?.setPullRefreshEnable(false)
        comment_list?.setSwipeEnable(false)
        comment_list?.setAdapter(adapter)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_commented, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item!!.itemId) {
            R.id.commented -> {
                val intent = Intent(this@UserCommentActivity, UserCommentedActivity::class.java)
                startActivity(intent)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Refetches each time the screen returns to the foreground, for example after CommentActivity
     * closes. It skips this only while a request is still running.
     */
    override fun onResume() {
        // Starts the analytics page session, which onPause closes.
        MobclickAgent.onResume(this)
        super.onResume()
        if (!loading) {
            onRetry()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        toast.dismiss()
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    /**
     * The loading state is shown even when a request is already running. Only the enqueue is
     * skipped, and the pending callback then replaces the state.
     */
    override fun onRetry() {
        comment_list.visibility = View.GONE
        showState(STATE_LOADING)

        if (!loading) {
            loading = true
            val token = PreferenceManager.getAuthToken()
            userApi.getUserComment(token, 1).enqueue(callback)
        }

    }
}
