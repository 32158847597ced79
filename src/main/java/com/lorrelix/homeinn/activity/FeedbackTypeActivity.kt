/*
 * Shows the list of feedback types. The list cached in AppPreferences appears immediately, then
 * onRetry requests a fresh list. FeedbackTypeCallback saves a successful, non-empty result and
 * swaps it into the adapter, so a failed or empty fetch keeps the cached list on screen.
 */
package com.lorrelix.homeinn.activity

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import com.google.gson.Gson
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.FeedbackAdapter
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.model.FeedbackItem
import com.lorrelix.homeinn.util.AppPreferences
import kotlinx.android.synthetic.main.activity_feedback_type.*

class FeedbackTypeActivity : BaseActivity() {
    private lateinit var userApi: UserAPIService
    private lateinit var gson: Gson
    private lateinit var typeAdapter: FeedbackAdapter
    // A fetched list replaces the one shown.
    private val callback = FeedbackTypeCallback {
        typeAdapter.items = it
        typeAdapter.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback_type)
        userApi = ServiceFactory.getUserService()
        gson = Gson()

        // The cached list is shown at once, until the fetched one replaces it.
        var items: Array<FeedbackItem>? = AppPreferences.getFeedback()
        typeAdapter = FeedbackAdapter(this)
        type_list.layoutManager = LinearLayoutManager(this)
        type_list.adapter = typeAdapter
        // With no cached list, the adapter starts empty.
        typeAdapter.items = items ?: arrayOf()
        typeAdapter.notifyDataSetChanged()
        // The list is fixed, so pull-to-refresh and load-more are both off.
        type_list.setPullRefreshEnable(false)
        type_list.setPullLoadMoreEnable(false)
        
        onRetry()
    }


    // Called from onCreate and whenever the base class retries. Each call sends a new request to
    // the shared callback.
    override fun onRetry() {
        super.onRetry()
        userApi.getFeedback().enqueue(callback)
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
