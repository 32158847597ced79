/*
 * Shows a two-tab message list: the left tab lists messageHelper.allMessages, and the right tab
 * lists the messages stored under the logged-in member's code. Checking the right tab first
 * fetches that member's messages from the server. onResume reloads the member from preferences and
 * redraws the tab chosen by redirectType through showTab. A right-tab fetch disables both tabs;
 * messageCallback then saves the results through MessageDao, redraws through showTab and enables
 * the tabs again. Tapping a message opens a screen picked by its type, then marks the message read
 * in the database.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup

import com.an.xrecyclerview.view.XRecyclerView
import com.google.gson.Gson
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.MessageAdapter
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.db.MessageDao
import com.lorrelix.homeinn.db.MessageSaveCallable
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.HotelBooking
import com.lorrelix.homeinn.model.Message2
import com.lorrelix.homeinn.model.MemberInfo
import com.lorrelix.homeinn.util.AppPreferences
import com.lorrelix.homeinn.util.HotelUtils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MessageActivity : BaseActivity() {

    /**
     * 0 selects the left tab and any other value the right. It is set from the redirect_type
     * extra, by tab clicks and by showTab, and onResume reads it to pick the tab to redraw.
     */
    private var redirectType: Int = 0
    private lateinit var adapter: MessageAdapter
    /**
     * Refreshed from AppPreferences in each onResume; null means no member is logged in, so the
     * right tab shows the login prompt instead of messages.
     */
    private var currentUser: MemberInfo? = null
    private lateinit var userApi: UserAPIService
    private lateinit var messageHelper: MessageDao

    /**
     * Handles the fetch started from onCheckedChanged; both outcomes end by redrawing the right
     * tab from the local database and enabling the two tabs disabled before the request.
     */
    private val messageCallback: Callback<ApiResponse<Array<Message2>>> =
            object : Callback<ApiResponse<Array<Message2>>> {
        // Nothing is saved on failure, so the right tab shows only what earlier fetches stored.
        override fun onFailure(call: Call<ApiResponse<Array<Message2>>>?, t: Throwable?) {
            showState(BaseActivity.STATE_CONTENT)
            showTab(com.bthhotels.rulv.R.id.content_tab_right)
            findViewById<RadioButton>(R.id.content_tab_left)?.isEnabled = true
            findViewById<RadioButton>(R.id.content_tab_right)?.isEnabled = true
        }

        override fun onResponse(call: Call<ApiResponse<Array<Message2>>>?,
                                response: Response<ApiResponse<Array<Message2>>>?) {
            showState(BaseActivity.STATE_CONTENT)
            // A failed HTTP status or a null body skips the save and the dot update but still
            // reaches the redraw below.
            if (response != null && response.isSuccessful) {
                if (response.body()?.data != null) {
                    var msgs = response.body()?.data
                    if (msgs != null && msgs.isNotEmpty()) {
                        var msgArray: Array<Message2> = arrayOf()
                        // Messages are saved only when a member is known, because each one is
                        // tagged with that member's code.
                        if (currentUser != null) {
                            for (m in msgs) {
                                // Each message gets a millisecond timestamp as its id and the
                                // member code as msg_type, the value getMessagesByType later
                                // filters on in showTab.
                                m._id = System.currentTimeMillis()
                                m.msg_type = currentUser!!.code
                                msgArray += m
                            }
                            var first = msgArray[0].msg_type
                            try {
                                // All messages are written in one callBatchTasks run through
                                // MessageSaveCallable; an exception is only printed, and showTab
                                // then shows whatever the database holds.
                                messageHelper.helper.getDao(Message2::class.java).callBatchTasks(
                                        MessageSaveCallable(messageHelper, msgArray))
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                    // hasRecord finding a record for the member code hides the right dot (4 is
                    // View.INVISIBLE); otherwise it is shown (0 is View.VISIBLE).
                    findViewById<ImageView>(R.id.right_notify)?.let {
                        val currentCode = if (currentUser != null) currentUser!!.code else ""
                        it.visibility = if (HotelUtils.hasRecord(this@MessageActivity, currentCode)) 4 else 0
                    }
                }
            }
            // The list is redrawn after the save, so it shows database contents rather than the
            // raw response.
            showTab(com.bthhotels.rulv.R.id.content_tab_right)
            findViewById<RadioButton>(R.id.content_tab_left)?.isEnabled = true
            findViewById<RadioButton>(R.id.content_tab_right)?.isEnabled = true
        }

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Defaults to 0, so an intent without redirect_type opens on the left tab.
        redirectType = intent.getIntExtra("redirect_type", 0)
        setContentView(R.layout.activity_message)
        messageHelper = MessageDao(this)
        userApi = ServiceFactory.getUserService()
        var layoutManager = LinearLayoutManager(this)
        findViewById<XRecyclerView>(R.id.message_list).layoutManager = layoutManager
        // Loading is driven by tab changes and onResume, so pull-to-refresh, load-more and swipe
        // are turned off.
        findViewById<XRecyclerView>(R.id.message_list).setPullLoadMoreEnable(false)
        findViewById<XRecyclerView>(R.id.message_list).setPullRefreshEnable(false)
        findViewById<XRecyclerView>(R.id.message_list).setSwipeEnable(false)
        // Types are tested in order: self_service, activity, comment, then web. The first three
        // also need a non-null extra; otherwise the message falls through to the web test and
        // finally to MessageDetailActivity.
        adapter = MessageAdapter(this, {message ->
            var msgType = message.type
            if (msgType != null && message.extra != null && msgType.equals("self_service")) {
                var serviceIntent = Intent()
                serviceIntent.setClass(this@MessageActivity, SelfServiceActivity::class.java)
                serviceIntent.putExtra("order_code", message.extra)
                startActivity(serviceIntent)
            } else if (msgType != null && message.extra != null && msgType.equals("activity")) {
                var actIntent = Intent()
                actIntent.setClass(this@MessageActivity, ActDetailActivity::class.java)
                actIntent.putExtra("event_code", message.extra)
                startActivity(actIntent)
            } else if (msgType != null && message.extra != null && msgType.equals("comment")) {
                val gson = Gson()
                // For comment messages extra holds HotelBooking JSON; when Gson yields null no
                // screen opens, but the message is still marked read below.
                val commentItem = gson.fromJson<HotelBooking>(message.extra, HotelBooking::class.java)
                if (commentItem != null) {
                    var commentIntent = Intent()
                    commentIntent.setClass(this@MessageActivity, CommentActivity::class.java)
                    var bundle = Bundle()
                    bundle.putSerializable("comment_item", commentItem)
                    commentIntent.putExtras(bundle)
                    startActivity(commentIntent)
                }
            } else {
                val url = message.url
                val androidUrl = message.android_url
                // A web message needs url or android_url, and url wins when both are set. For
                // example, an empty url with android_url set opens android_url.
                if (msgType != null && !(url.isNullOrEmpty() && androidUrl.isNullOrEmpty()) && msgType.equals("web")) {
                    var webIntent = Intent()
                    webIntent.setClass(this@MessageActivity, WebViewActivity::class.java)
                    webIntent.putExtra("url_data", if (!message.url.isNullOrEmpty()) message.url else if (!message.android_url.isNullOrEmpty())message.android_url else "")
                    if (message.extra != null && message.extra.equals("oauth2")) {
                        webIntent.putExtra("need_token", true)
                    }
                    webIntent.putExtra("web_title", "活动")
                    webIntent.putExtra("from_push", true)
                    startActivity(webIntent)
                } else {
                    val messageIntent = Intent(this@MessageActivity, MessageDetailActivity::class.java)
                    var bundle = Bundle()
                    bundle.putSerializable("message_item", message)
                    messageIntent.putExtras(bundle)
                    this@MessageActivity.startActivity(messageIntent)
                }
            }
            // Runs after every route, including a comment that opened nothing; a failed database
            // update is only printed.
            message.read = true
            try {
                messageHelper.helper.getDao(Message2::class.java).update(message)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        })
        findViewById<XRecyclerView>(R.id.message_list).adapter = adapter
        // The radio is checked before the listener below is attached, so no fetch starts here;
        // onResume draws the tab instead.
        if (redirectType == 0) {
            findViewById<RadioButton>(R.id.content_tab_left).isChecked = true
        } else {
            findViewById<RadioButton>(R.id.content_tab_right).isChecked = true
        }
        findViewById<RadioGroup>(R.id.message_type_tab).setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                // Only the right tab fetches from the server; the left tab is drawn straight from
                // the database.
                if (checkedId == com.bthhotels.rulv.R.id.content_tab_left) {
                    redirectType = 0
                    showTab(checkedId)
                } else {
                    redirectType = 1
                    if (currentUser == null) {
                        showState(BaseActivity.STATE_CONTENT)
                        findViewById<XRecyclerView>(R.id.message_list).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.login_layout).visibility = View.VISIBLE
                    } else {
                        showState(BaseActivity.STATE_LOADING)
                        findViewById<XRecyclerView>(R.id.message_list).visibility = View.GONE
                        // Both tabs stay disabled until messageCallback runs, so a second switch
                        // cannot start while this request is pending.
                        findViewById<RadioButton>(R.id.content_tab_left).isEnabled = false
                        findViewById<RadioButton>(R.id.content_tab_right).isEnabled = false
                        this@MessageActivity.userApi.getUserMessage(currentUser!!.auth_token, "android")
                                .enqueue(messageCallback)
                    }
                }
            }
        })
        findViewById<Button>(R.id.login_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // After the login screen returns, onResume reloads currentUser and redraws the
                // current tab.
                startActivity(Intent(this@MessageActivity, LoginActivity::class.java).putExtra("back_type", true))
            }
        })
        this.showState(BaseActivity.STATE_CONTENT)
    }

    /**
     * Draws a tab from the local database only: allMessages for the left tab, and messages whose
     * type equals the member code for the right. An empty result shows the custom empty state with
     * the no-data icon. An id matching neither tab changes nothing.
     */
    private fun showTab(checkedId: Int) {
        if (checkedId == com.bthhotels.rulv.R.id.content_tab_left) {
            redirectType = 0
            findViewById<LinearLayout>(R.id.login_layout)?.visibility = View.GONE
            var localDaoMessages = messageHelper.allMessages
            this.showState(BaseActivity.STATE_CONTENT)
            // The list is hidden first and shown again only when there are messages to display.
            findViewById<XRecyclerView>(R.id.message_list)?.visibility = View.GONE
            if (localDaoMessages.isNotEmpty()) {
                findViewById<XRecyclerView>(R.id.message_list)?.visibility = View.VISIBLE
                adapter.setMessages(localDaoMessages)
            } else {
                this.showState(BaseActivity.STATE_EMPTY_CUSTOM, R.drawable
                        .no_data_icon, this.getString(R.string.label_sys_no_msg), View.GONE)
            }
        } else if (checkedId == com.bthhotels.rulv.R.id.content_tab_right) {
            redirectType = 1
            if (currentUser == null) {
                this.showState(BaseActivity.STATE_CONTENT)
                findViewById<XRecyclerView>(R.id.message_list)?.visibility = View.GONE
                findViewById<LinearLayout>(R.id.login_layout)?.visibility = View.VISIBLE
            } else {
                findViewById<LinearLayout>(R.id.login_layout)?.visibility = View.GONE
                var localDaoMessages = messageHelper.getMessagesByType(currentUser!!.code)
                this.showState(BaseActivity.STATE_CONTENT)
                findViewById<XRecyclerView>(R.id.message_list)?.visibility = View.GONE
                if (localDaoMessages.isNotEmpty()) {
                    findViewById<XRecyclerView>(R.id.message_list)?.visibility = View.VISIBLE
                    adapter.setMessages(localDaoMessages)
                } else {
                    this.showState(BaseActivity.STATE_EMPTY_CUSTOM, R.drawable
                            .no_data_icon, this.getString(R.string.label_sys_no_msg), View.GONE)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Paired with MobclickAgent.onPause in onPause to bound the analytics session.
        MobclickAgent.onResume(this)
        // Reloaded on each resume so that a login made in LoginActivity takes effect when the user
        // comes back.
        currentUser = AppPreferences.getUserData()
        if (redirectType == 0) {
            showTab(com.bthhotels.rulv.R.id.content_tab_left)
        } else {
            showTab(com.bthhotels.rulv.R.id.content_tab_right)
        }
        // The left dot uses the fixed key "0" and the right dot uses the member code; in both
        // cases a found record hides the dot.
        findViewById<ImageView>(R.id.left_notify)?.visibility = if (HotelUtils.hasRecord(this, "0")) 4 else 0
        findViewById<ImageView>(R.id.right_notify)?.let {
            val currentCode = if (currentUser != null) currentUser!!.code else ""
            it.visibility = if (HotelUtils.hasRecord(this@MessageActivity, currentCode)) 4 else 0
        }
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }
}
