/*
 * Shows a signed-in member's balance of one kind of points, chosen by the "type" intent extra,
 * above a paged history of point records in an XRecyclerView. onCreate reads the stored member,
 * fills in the header and action button for the type, connects pull-to-refresh and load-more to
 * loadScores, and starts the first load. loadScores sends the request for the current page, and
 * the one shared callback appends results to content, moves page back or forward, clears loading,
 * turns the pull gestures on or off and picks the state view to show.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.an.xrecyclerview.view.XRecyclerView
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.ScoreAdapter2
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.MemberInfo
import com.lorrelix.homeinn.model.PointsRecord
import com.lorrelix.homeinn.util.AppPreferences as PreferenceManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class UserScoreDetailActivity : BaseActivity() {

    private lateinit var toast: ToastDialog
    private lateinit var user: MemberInfo
    private lateinit var adapter: ScoreAdapter2
    private lateinit var userApi: UserAPIService
    private lateinit var inflater: LayoutInflater
    private lateinit var list: XRecyclerView
    /**
     * All records collected so far across pages, in arrival order; emptied when a page-0 response
     * arrives and extended by each non-empty page.
     */
    private lateinit var content: Array<PointsRecord>
    /**
     * Set by loadScores and cleared by the callback; showContent hands data to the adapter only
     * while this is false.
     */
    private var loading: Boolean = false
    /**
     * Zero-based page index sent with each request. Load-more raises it before the call, so
     * failure paths lower it again: a failed load of page 2 leaves page at 1, and the next
     * load-more asks for page 2 again.
     */
    private var page: Int = 0
    /**
     * Defaults to "a" when the intent carries no "type" extra.
     */
    private var type: String = "a"

    /**
     * Time-only stamp shown as the list's last refresh time after page-0 responses.
     */
    private val dateFormat = SimpleDateFormat("HH:mm:ss", Locale.CHINA)


    /**
     * The single callback for every request; it reads page as it stands when the reply arrives,
     * not when the request was sent.
     */
    private val callback = object : Callback<ApiResponse<Array<PointsRecord>>> {
        // Keeps the records already shown and toasts when there are any; otherwise it shows the
        // no-response state and disables load-more, leaving retry to onRetry.
        override fun onFailure(call: Call<ApiResponse<Array<PointsRecord>>>, t: Throwable) {
            showState(STATE_CONTENT)
            list.stopLoadMore()
            list.stopRefresh()
            list.setPullRefreshEnable(true)
            if (page == 0) {
                list.setRefreshTime(dateFormat.format(Date()))
            }
            // Undoes the increment made by onLoadMore.
            if (page > 0) {
                page--
            }
            loading = false
            if (content.isNotEmpty()) {
                toast.showMessageRes(R.string.label_api_no_response)
            } else {
                showState(STATE_NO_RESPONSE)
                list.setPullLoadMoreEnable(false)
            }
        }

        override fun onResponse(call: Call<ApiResponse<Array<PointsRecord>>>, response: Response<ApiResponse<Array<PointsRecord>>>?) {
            list.setPullRefreshEnable(true)
            // Page 0 means a refresh or the first load, so old records are dropped before this
            // page's data is appended.
            if (page == 0) {
                content = emptyArray()
                list.setRefreshTime(dateFormat.format(Date()))
            }
            list.stopLoadMore()
            list.stopRefresh()
            // Three outcomes follow: a usable body with result_code 0, a body with another code or
            // no body, and an HTTP failure or missing response.
            if (response != null && response.isSuccessful) {
                val body = response.body()
                if (body != null && body.result_code == 0) {
                    val data = response.body()?.data
                    if (data != null && data.isNotEmpty()) {
                        showState(STATE_CONTENT)
                        loading = false
                        content += data
                        list.setPullLoadMoreEnable(true)
                        showContent()
                    } else {
                        if (page == 0) {
                            // Nothing on the first page: try the next page before showing the empty state
                            page++
                            loadScores(true)
                        } else {
                            // Reached by the second pass of the page-0 retry: page 0 and page 1
                            // both came back empty, so page returns to 0, the list is hidden and
                            // the empty state shows the server's result text or the default
                            // message.
                            if (page == 1 && content.isEmpty()) {
                                page = 0
                                val view = findViewById(R.id.content_list) as? XRecyclerView
                                view?.visibility = View.GONE
                                loading = false
                                val result = response.body()?.result
                                val s = if (result.isNullOrEmpty()) getString(R.string.label_score_log_no_data) else result
                                showState(STATE_EMPTY_CUSTOM, R.drawable.no_data_icon, s, View.GONE)
                            } else {
                                // The end of the history was reached during load-more, so the
                                // increment is undone and the user is told by toast while the
                                // collected records stay visible.
                                showState(STATE_CONTENT)
                                loading = false
                                if (page > 0) {
                                    page--
                                }
                                if (content.isNotEmpty()) {
                                    val result = response.body()?.result
                                    if (!result.isNullOrEmpty()) {
                                        toast.showMessage(result)
                                    } else {
                                        toast.showMessageRes(R.string.label_score_log_no_data)
                                    }
                                } else {
                                    // If nothing has been collected, the empty state is shown
                                    // instead of a toast.
                                    val result = response.body()?.result
                                    val s = if (result.isNullOrEmpty()) getString(R.string.label_score_log_no_data) else result
                                    showState(STATE_EMPTY_CUSTOM, R.drawable.no_data_icon, s, View.GONE)
                                }
                                list.setPullLoadMoreEnable(true)
                            }
                        }
                    }
                } else {
                    // A non-zero result_code or missing body is handled like an empty page: the
                    // empty state when nothing is collected, otherwise a toast with the server's
                    // result text and a page rollback.
                    showState(STATE_CONTENT)
                    val view = findViewById(R.id.content_list) as? XRecyclerView
                    if (content.isEmpty()) view?.visibility = View.GONE
                    loading = false
                    if (content.isEmpty()) {
                        val result = response.body()?.result
                        val s = if (result.isNullOrEmpty()) getString(R.string.label_score_log_no_data) else result
                        showState(STATE_EMPTY_CUSTOM, R.drawable.no_data_icon, s, View.GONE)
                        list.setPullLoadMoreEnable(false)
                    } else {
                        if (page > 0) {
                            page--
                        }
                        val result = response.body()?.result
                        if (!result.isNullOrEmpty()) {
                            toast.showMessage(result)
                        } else {
                            toast.showMessageRes(R.string.label_score_log_no_data)
                        }
                        list.setPullLoadMoreEnable(true)
                    }
                }
            } else {
                // HTTP error status or null response.
                showState(STATE_CONTENT)
                loading = false
                if (content.isEmpty()) {
                    page = 0
                    showState(STATE_NO_RESPONSE)
                    list.setPullLoadMoreEnable(false)
                } else {
                    page--
                    toast.showMessageRes(R.string.label_api_no_response)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra keeps the default "a".
        val stringExtra = intent.getStringExtra("type")
        if (stringExtra != null) type = stringExtra
        setContentView(R.layout.activity_user_score_detail)
        toast = ToastDialog(this)
        content = emptyArray()
        userApi = ServiceFactory.getUserService()
        inflater = LayoutInflater.from(this)
        val member = PreferenceManager.getUserData()
        // Without a stored auth token the screen shows a message, finishes once it is dismissed
        // and returns early, so the list is never set up and nothing is loaded.
        if (member != null && !member.auth_token.isNullOrEmpty()) {
            user = member
        } else {
            toast.showMessage("用户信息错误") { finish() }
            return
        }
        // "b" shows B_points, "c" shows carbon_points, and any other value shows points.
        when (type) {
            "b" -> {
                (findViewById(R.id.score_value_text) as TextView).text = user.B_points.toString()
                (findViewById(R.id.score_btn_text) as TextView).text = getString(R.string.label_score_use)
                (findViewById(R.id.score_btn_text) as TextView).setOnClickListener {
                    MobclickAgent.onEvent(this@UserScoreDetailActivity, "score_use")
                    val intent = Intent(this@UserScoreDetailActivity, WebViewActivity::class.java)
                    intent.putExtra("web_title", getString(R.string.label_score_user))
                    // The URL keeps a %1$s placeholder that is not filled in here; need_token is
                    // passed along with it.
                    intent.putExtra("url_data", ServiceFactory.appBaseUrl + "static/redirect/score_exchange?auth_code=%1\$s")
                    intent.putExtra("need_token", true)
                    startActivity(intent)
                }
                setTitleResource(R.string.label_score_b_detail)
            }
            "c" -> {
                (findViewById(R.id.score_value_text) as TextView).text = user.carbon_points.toString()
                (findViewById(R.id.score_btn_text) as TextView).text = getString(R.string.label_carbon_use)
                (findViewById(R.id.score_btn_text) as TextView).setOnClickListener {
                    val intent = Intent(this@UserScoreDetailActivity, WebViewActivity::class.java)
                    intent.putExtra("web_title", getString(R.string.label_use_cs_des))
                    intent.putExtra("url_data", "http://cdn.example/carbon_integral/index.html")
                    startActivity(intent)
                }
                setTitleResource(R.string.label_score_c_detail)
            }
            else -> {
                (findViewById(R.id.score_value_text) as TextView).text = user.points.toString()
                (findViewById(R.id.score_btn_text) as TextView).text = getString(R.string.label_score_use)
                (findViewById(R.id.score_btn_text) as TextView).setOnClickListener {
                    MobclickAgent.onEvent(this@UserScoreDetailActivity, "score_use")
                    val intent = Intent(this@UserScoreDetailActivity, WebViewActivity::class.java)
                    intent.putExtra("web_title", getString(R.string.label_score_user))
                    intent.putExtra("url_data", ServiceFactory.appBaseUrl + "static/redirect/score_exchange?auth_code=%1\$s")
                    intent.putExtra("need_token", true)
                    startActivity(intent)
                }
                setTitleResource(R.string.label_score_a_detail)
            }
        }
        // Both pull gestures start disabled and are enabled only by the callback, so no refresh or
        // load-more can start while the first request is in flight.
        list = findViewById(R.id.content_list) as XRecyclerView
        adapter = ScoreAdapter2(this)
        list.layoutManager = LinearLayoutManager(this)
        list.setPullLoadMoreEnable(false)
        list.setPullRefreshEnable(false)
        // Refresh restarts from page 0; load-more advances page before requesting it.
        list.setPullRefreshListener(object : XRecyclerView.PullRefreshListener {
            override fun onRefresh() {
                page = 0
                loadScores(false)
            }

            override fun onLoadMore() {
                page++
                loadScores(false)
            }
        })
        list.setAdapter(adapter)
        loadScores(true)
    }

    /**
     * Repeats the request for the current page value with the full loading state.
     */
    override fun onRetry() {
        loadScores(true)
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    /**
     * Marks loading, optionally swaps the list for the loading state, and sends the request for
     * the current page with the auth token read from preferences on each call. "a" and "b" use
     * getUserScore with "A" or "B"; any other type uses getUserCarbonScore.
     */
    private fun loadScores(showLoading: Boolean) {
        loading = true
        if (showLoading) {
            showState(STATE_LOADING)
            list.visibility = View.GONE
        }
        val auth = PreferenceManager.getAuthToken()
        when (type) {
            "a" -> userApi.getUserScore("A", auth, page).enqueue(callback)
            "b" -> userApi.getUserScore("B", auth, page).enqueue(callback)
            else -> userApi.getUserCarbonScore(auth, page).enqueue(callback)
        }
    }

    /**
     * Does nothing while a request is pending; otherwise it shows the list and gives the adapter
     * the whole content array and the type before redrawing.
     */
    private fun showContent() {
        if (!loading) {
            (findViewById(R.id.content_list) as XRecyclerView).visibility = View.VISIBLE
            adapter.scores = content
            adapter.dataType = type
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * MobclickAgent session tracking is paired between onResume and onPause.
     */
    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }
}
