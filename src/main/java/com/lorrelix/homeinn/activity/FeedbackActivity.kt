/*
 * Collects a feedback message, and optionally a set of checked advice items, and posts them
 * through the user API. onCreate reads a FeedbackItem from the "feed" intent extra. It builds one
 * checkable row per titled advice item, attaches a length-limiting input filter and a text
 * watcher, and wires the submit button. Row clicks and the watcher update selectedItems or
 * inputLength, then recompute canSubmit, so the button state follows the rules the submit handler
 * checks. FeedbackSubmitCallback receives the result, closes the progress dialog, and either
 * finishes the screen or shows an error toast.
 */
package com.lorrelix.homeinn.activity

import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.ProgressDialog
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.FeedbackItem
import com.lorrelix.homeinn.util.AppPreferences
import kotlinx.android.synthetic.main.activity_feedback.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FeedbackActivity : BaseActivity() {
    companion object {
        /**
         * Input cap in weighted units. It is a Float so the filter's arithmetic runs in floating
         * point before converting to Int.
         */
        private const val maxLength = 200f

        /**
         * Returns how many leading chars of cs are scanned before half the weighted count reaches
         * maxCount, or cs.length if it never does. For example, "ab中" with maxCount 1: 'a' gives
         * count 1 (0.5), 'b' gives count 2 (1.0 >= 1), so it stops and returns 2.
         */
        private fun countLimitedChars(cs: CharSequence, maxCount: Int): Int {
            var count = 0
            var pos = 0
            for (i in cs.indices) {
                pos++
                //判断是否为中文字符
                val bytes = cs[i].toString().toByteArray()
                if (bytes.size < 2) {
                    count += 1
                } else {
                    count += 2
                }
                if (count/2f >= maxCount) {
                    break
                }
            }
            return pos
        }
    }

    private lateinit var userApi: UserAPIService
    private lateinit var toast: ToastDialog
    private lateinit var progressDialog: ProgressDialog
    private lateinit var inflater: LayoutInflater

    /**
     * Untrimmed length of the input as last reported by the watcher. Both submit paths and
     * canSubmit compare it against 10.
     */
    private var inputLength = 0
    private var feed: FeedbackItem? = null
    /**
     * Checked advice items keyed by item id. A present key means the row is checked, and on submit
     * the keys become advice_item_ids.
     */
    private val selectedItems = HashMap<Int, FeedbackItem.AdviceItem?>()
    /**
     * One callback instance serves both submit paths.
     */
    private val submitCallback = FeedbackSubmitCallback()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        toast = ToastDialog(this)
        progressDialog = ProgressDialog(this).makeCancelable()
        userApi = ServiceFactory.getUserService()
        inflater = LayoutInflater.from(this)

        feed = intent.getSerializableExtra("feed") as FeedbackItem?
        StringBuilder("get feed = ").append(feed)
        // Stays hidden unless the feed has at least one advice item.
        feed_extra_layout.visibility = View.GONE
        feed?.run {
            feedback_option_title?.text = getString(R.string.feed_option_format, title)
            if (advice_items != null && advice_items!!.isNotEmpty()) {
                feed_extra_layout.visibility = View.VISIBLE
                val container = feed_item_container
                container.removeAllViews()
                for (i in advice_items!!.indices) {
                    val item = advice_items!![i]
                    // Rows are built only for titled items, so untitled items can never be
                    // selected.
                    if (!item.title.isNullOrEmpty()) {
                        val itemView = inflater.inflate(R.layout.item_checker, null, false)
                        val clickLayout = itemView.findViewById<View>(com.bthhotels.rulv.R.id.check_layout)
                        // The id and the item are stored as view tags, so the listener reads them
                        // back from whichever row was clicked.
                        clickLayout.setTag(R.id.tag_first, item.id)
                        clickLayout.setTag(R.id.tag_second, item)
                        val checkText = itemView.findViewById<View>(R.id.check_text) as TextView
                        checkText.text = item.title
                        clickLayout.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View) {
                                val id = view.getTag(R.id.tag_first) as Int
                                val advice = view.getTag(R.id.tag_second) as FeedbackItem.AdviceItem?
                                var newState = false
                                // A second click on the same row removes its id, so each click
                                // toggles the row.
                                if (selectedItems[id] != null) {
                                    // remove
                                    selectedItems.remove(id)
                                } else {
                                    // add
                                    newState = true
                                    selectedItems[id] = advice
                                }
                                val contentMap1 = HashMap<String, String?>()
                                // A null title is reported to analytics as an empty content_name.
                                val contentName = if (advice?.title == null) "" else advice.title
                                contentMap1["content_name"] = contentName
                                MobclickAgent.onEvent(this@FeedbackActivity, "feedback_content_choice", contentMap1)
                                val tagView = view.findViewById<View>(R.id.check_tag) as ImageView
                                tagView.isSelected = newState
                                submit_btn?.let {
                                    submit_btn?.isEnabled = canSubmit()
                                }
                            }
                        })
                        container.addView(itemView)
                    }
                }
            }
        }

        val filter = InputFilter { source, start, end, dest, dstart, dend ->
            val delta = (maxLength - (dest.length - (dend - dstart))).toInt()
            when {
                // With no room left, the insertion is dropped entirely.
                delta <= 0 -> ""
                // Returning null keeps the source text unchanged.
                delta >= source.length -> null
                else -> {
                    // Partial fit: the source is cut at the index found by countLimitedChars, so
                    // wide chars use up the room twice as fast.
                    val newText = countLimitedChars(source, delta + start)
                    source.subSequence(start, newText)
                }
            }
        }
        feedback_input.filters = arrayOf(filter)
        feedback_input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                inputLength = s.length
                submit_btn?.isEnabled = canSubmit()
                feedback_num_tag.text = getString(R.string.feed_num_format, inputLength.toString())
            }
            override fun afterTextChanged(s: Editable) {}
        })

        // Starts disabled until the watcher or a row click finds canSubmit true.
        submit_btn?.isEnabled = false
        feedback_num_tag.text = getString(R.string.feed_num_format, inputLength.toString())
        submit_btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Only the sent text is trimmed; the length check still uses the untrimmed
                // inputLength.
                val content = feedback_input.text.toString().trim { it <= ' ' }
                feed?.run {
                    if (advice_items != null && advice_items!!.isNotEmpty()) {
                        // 需要返回 advice_id 和 advice_item_ids
                        if (inputLength < 10 && selectedItems.isEmpty()) {
                            toast.showMessageRes(R.string.warning_right_feed)
                        } else {
                            progressDialog.show()
                            val params = hashMapOf<String, String>()
                            params["other"] = content
                            params["auth_token"] = AppPreferences.getAuthToken()
                            feed?.let { feedItem -> params["advice_id"] = feedItem.id.toString() }
                            // The key set prints as "[3, 7]". Dropping the brackets and spaces
                            // gives "3,7", and an empty set gives "".
                            var ids = selectedItems.keys.toString()
                            ids = ids.substring(1, ids.length - 1)
                                    .replace(" ", "")
                            params["advice_item_ids"] = ids
                            userApi.postFeedback(params).enqueue(submitCallback)
                        }
                        // Returning here keeps the plain-text path below from posting a second
                        // time.
                        return
                    }
                }

                if (inputLength >= 10) {
                    progressDialog.show()
                    val params = hashMapOf<String, String>()
                    params["other"] = content
                    params["auth_token"] = AppPreferences.getAuthToken()
                    feed?.let { feedItem -> params["advice_id"] = feedItem.id.toString() }
                    userApi.postFeedback(params).enqueue(submitCallback)
                } else {
                    toast.showMessageRes(R.string.warning_right_feedback)
                }
            }
        })
    }

    /**
     * Mirrors the submit handler's rules so the enabled state matches what a click would accept.
     */
    private fun canSubmit(): Boolean {
        feed?.run {
            if (advice_items != null && advice_items!!.isNotEmpty()) {
                return inputLength >= 10 || selectedItems.isNotEmpty()
            }
        }
        StringBuilder("len = ").append(inputLength)
        return inputLength >= 10
    }

    inner class FeedbackSubmitCallback : Callback<ApiResponse<Any>> {
        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            progressDialog.dismiss()
            if (response != null && response.isSuccessful) {
                val body = response.body()
                // Success needs both an HTTP success and result_code 0. Anything else falls
                // through to the failure toast.
                if (body != null && body.result_code == 0) {
                    // finish runs after the success toast, so the message is shown before the
                    // screen closes.
                    toast.showMessageRes(R.string.label_send_success, unit = {
                        finish()
                    })
                    return
                }
            }
            toast.showMessageRes(R.string.warning_feedback_failed)
        }

        /**
         * Transport failure: no response arrived.
         */
        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
            progressDialog.dismiss()
            toast.showMessageRes(R.string.label_api_no_response)
        }
    }

    /**
     * onResume and onPause are paired so the analytics SDK can time the page session.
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
