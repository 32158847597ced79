/*
 * Loads a list of recommended services for the stored user and opens a tapped item's link in a web
 * view. onCreate checks the saved user and then calls onRetry, which starts the request.
 * ScoreCallback turns the reply into a screen state and passes the items to the adapter. Taps are
 * logged as analytics events, and onResume and onPause report the session.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.adapter.ScoreAdapter
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.MemberInfo
import com.lorrelix.homeinn.model.Service
import com.lorrelix.homeinn.util.AppPreferences
import kotlinx.android.synthetic.main.activity_user_score.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserScoreActivity : BaseActivity() {

    private var userInfo: MemberInfo? = null
    private lateinit var adapter: ScoreAdapter
    private lateinit var userApi: UserAPIService

    /**
     * A non-zero result code or a failed HTTP status leaves this unchanged, so the adapter gets
     * the last loaded items again.
     */
    private var scoreItems = arrayOf<Service>()
    private lateinit var toast: ToastDialog

    override fun onBackPressed() {
        super.onBackPressed()

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_score)



        toast = ToastDialog(this)

        val user = AppPreferences.getUserData()
        // A missing user or an empty auth token skips all setup, including userApi.
        if (user == null || user.auth_token.isNullOrEmpty()) {
            //用户信息错误,退回到上一个界面
            toast.showMessage("用户信息错误") {
                finish()
            }
        } else {
            userInfo = user
            userApi = ServiceFactory.getUserService()


            // Each tap logs "store_open" with the item's code and name. Only a non-empty
            // android_url opens WebViewActivity, and need_token is added only when redirect_type
            // is exactly "oauth2".
            adapter = ScoreAdapter(this, { t ->
                val map = HashMap<String, String>()
                map["code"] = t.code
                map["name"] = t.name
                MobclickAgent.onEvent(this@UserScoreActivity, "store_open", map)
                val webUrl = t.android_url
                if (webUrl != null && webUrl != "") {
                    startActivity(Intent(this@UserScoreActivity, WebViewActivity::class.java).apply {
                        putExtra("url_data", webUrl)
                        putExtra("web_title", t.name)
                        if (t.redirect_type != null && t.redirect_type == "oauth2")
                            putExtra("need_token", true)
                    })
                }
            })

            // Pull-to-refresh and load-more are off, so a reload has to go through onRetry.
            score_rv.setPullRefreshEnable(false)
            score_rv.setPullLoadMoreEnable(false)
            score_rv.layoutManager = LinearLayoutManager(this)
            score_rv.adapter = adapter
            adapter.setItems(null)
            onRetry()
        }
    }

    override fun onRetry() {
        // The list stays hidden until a reply with result_code 0 makes it visible.
        score_rv?.visibility = View.GONE
        showState(STATE_LOADING)
        userApi.getScoreRecommend().enqueue(callback)
    }

    private val callback = ScoreCallback()

    private inner class ScoreCallback : Callback<ApiResponse<Array<Service>>> {

        override fun onResponse(call: Call<ApiResponse<Array<Service>>>, response: Response<ApiResponse<Array<Service>>>) {
            if (response.isSuccessful) {
                // A null body gives null, which is not 0, so it falls to the empty state with a
                // null message.
                if (response.body()?.result_code == 0) {
                    showState(STATE_CONTENT)
                    score_rv?.visibility = View.VISIBLE
                    // Null data becomes an empty array.
                    scoreItems = response.body()?.data ?: emptyArray()
                } else {
                    showState(STATE_EMPTY_CUSTOM, R.drawable.no_data_icon, response.body()?.result,0)
                }
            } else {
                showState(STATE_NO_RESPONSE)
            }
            adapter.setItems(scoreItems)
        }

        override fun onFailure(call: Call<ApiResponse<Array<Service>>>, t: Throwable) {
            showState(STATE_NO_RESPONSE)
            // A network failure, unlike a bad reply, clears the items and hides the list.
            scoreItems = emptyArray()
            score_rv?.visibility = View.GONE
            adapter.setItems(scoreItems)
        }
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
