/*
 * Shows the detail page for one promotional event, identified by the "event_code" intent extra,
 * and can open its join link in a web view. onCreate resolves the city items from extras or stored
 * preferences, sizes the banner and starts the load through onRetry. onRetry hides the content and
 * enqueues the Retrofit request. eventDetailCallback then either stores the result in event and
 * calls bindEvent, or switches the base activity to an error or empty state. bindEvent relies on
 * event having been set by that callback.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.bumptech.glide.Glide
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.Banner2
import com.lorrelix.homeinn.model.City2
import com.lorrelix.homeinn.api.EventAPIService
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.util.AppPreferences
import com.lorrelix.homeinn.util.LocalDataStore
import com.lorrelix.homeinn.base.BaseActivity

import kotlinx.android.synthetic.main.activity_act_detail.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ActDetailActivity : BaseActivity() {
    /**
     * Null until a successful detail response; bindEvent and the join click handler dereference it
     * with !!, so they must only run after the callback assigns it.
     */
    private var event: Banner2? = null

    private lateinit var eventApi: EventAPIService

    /**
     * Filled only from the "loc_city_item" extra; when that extra is absent the field keeps its
     * null value.
     */
    private var locCityItem: City2? = null
    private var curCityItem: City2? = null

    private var eventCode: String? = null
    private var fromPush = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both extras are optional: a missing code reads as null and a missing push flag as false.
        eventCode = intent.getStringExtra("event_code")
        fromPush = intent.getBooleanExtra("from_push", false)
        val locCityData : City2? = intent.getSerializableExtra("loc_city_item") as City2?
        val curCityData : City2? = intent.getSerializableExtra("cur_city_item") as City2?
        if (locCityData != null) {
            locCityItem = locCityData
        }
        // A city passed by the caller wins; otherwise the city is looked up from the history city
        // code in preferences.
        if (curCityData != null) {
            curCityItem = curCityData
        } else {
            curCityItem = LocalDataStore.findCity(this, AppPreferences.getHistoryCityCode(), true)
        }
        // Without any city the screen is closed.
        if (curCityItem == null) {
            finish()
        }

        setContentView(R.layout.activity_act_detail)

        act_split.visibility = View.INVISIBLE
        eventApi = ServiceFactory.getEventService()

        // The logo height is half the padded screen width, for example 1080 px wide minus 40 px of
        // padding gives 1040 × 520, a 2:1 banner.
        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)
        val width = dm.widthPixels - resources.getDimensionPixelSize(R.dimen.act_padings)
        val eventParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, width / 2)
        event_logo.layoutParams = eventParams

        // With no event code there is nothing to request, so the screen hides its content and
        // closes.
        if (eventCode != null) {
            onRetry()
        } else {
            event_goto.visibility = View.GONE
            content_main.visibility = View.GONE
            showState(STATE_LOADING)
            finish()
        }
    }

    /**
     * Also used as the reload entry point: each call hides the content and join button again
     * before a new request.
     */
    override fun onRetry() {
        event_goto.visibility = View.GONE
        content_main.visibility = View.GONE
        showState(STATE_LOADING)
        // A null or empty code is sent as an empty string instead of failing on the !!
        // dereference.
        eventApi.getEventDetail(if (eventCode.isNullOrEmpty()) "" else eventCode!!).enqueue(eventDetailCallback)
    }

    private val eventDetailCallback = object : Callback<ApiResponse<Banner2>> {
        override fun onFailure(call: Call<ApiResponse<Banner2>>?, t: Throwable?) {
            content_main.visibility = View.GONE
            event_goto.visibility = View.GONE
            showState(STATE_NO_RESPONSE)
        }

        // The content is hidden and the state set to content first; the branches below then reveal
        // the content or replace the state with an error or empty view.
        override fun onResponse(call: Call<ApiResponse<Banner2>>?, response: Response<ApiResponse<Banner2>>?) {
            content_main.visibility = View.GONE
            event_goto.visibility = View.GONE
            showState(STATE_CONTENT)
            if(response != null && response.isSuccessful){
                // Success needs both result_code 0 and a non-null data payload; a zero code
                // without data is handled like an error.
                if (response.body()?.result_code == 0 && response.body()?.data != null){
                    event = response.body()?.data
                    content_main.visibility = View.VISIBLE
                    bindEvent()
                } else {
                    // When the server sends no message a generic no-response state is shown;
                    // otherwise its message is displayed with the no-data icon.
                    if (response.body()?.result.isNullOrEmpty()){
                        showState(STATE_NO_RESPONSE)
                    } else {
                        showState(STATE_EMPTY_CUSTOM, R.drawable.no_data_icon, response.body()?.result, 0)
                    }
                }
            } else {
                showState(STATE_NO_RESPONSE)
            }
        }
    }

    private fun bindEvent(){

        act_split.visibility = View.VISIBLE

        // The image load is skipped once the activity is finishing, since the response may arrive
        // after the user has left.
        if(!isFinishing) Glide.with(this).load(event!!.image).placeholder(R.drawable.default_homeinns_icon).into(event_logo)

        event_title.text = event!!.title
        event_desc.text = "${event!!.start_date} - ${event!!.end_date}"
        event_detail.text = event!!.detail
        // The join button appears only when the event carries an Android URL.
        if (event!!.android_url.isNullOrEmpty()){
            event_goto.visibility = View.GONE
        } else {
            event_goto.visibility = View.VISIBLE
            event_goto.text = getString(R.string.label_join_now)
            event_goto.setOnClickListener {
                MobclickAgent.onEvent(this, "act_join_click")
                val intent = Intent(this, WebViewActivity::class.java)
                intent.putExtra("url_data", event!!.android_url)
                // An "oauth2" redirect type makes the web view request a token along with the URL.
                if (event!!.redirect_type != null) {
                    if (event!!.redirect_type == "oauth2") {
                        intent.putExtra("need_token", true)
                    }
                }
                startActivity(intent)
            }
        }

    }

    override fun onBackPressed() {
        super.onBackPressed()

    }

    /**
     * The analytics resume and pause calls are paired so the page is tracked while it is in the
     * foreground.
     */
    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    companion object {
        private const val TAG2 = "ActDetailActivity"
    }
}
