/*
 * Screen where a guest rates a hotel booking and posts a written review. onCreate reads the
 * booking from the intent and fills in the header texts and a live character counter. scoreClick
 * and aimClick then update four 1–5 scores and an optional trip-purpose tag as the user taps. The
 * send menu item trims the text, checks its length and posts everything through UserAPIService.
 * responseCallback closes the loading dialog and either shows an error or shows a success message
 * and closes the screen, while onDestroy cancels the request still held in pendingCall.
 */
package com.lorrelix.homeinn.activity

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.ProgressDialog
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.HotelBooking
import com.lorrelix.homeinn.util.AppPreferences as PreferenceManager

import java.text.DecimalFormat

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Holds the booking, scores and tag as fields because the tap handlers write them and the send
 * handler reads them later. The nullable dialog fields are set in onCreate and later dereferenced
 * with !!, so the menu and callback handlers assume onCreate has already run.
 */
class CommentActivity : BaseActivity() {
    /**
     * Short message popup used for validation warnings, server errors and the success notice;
     * dismissed in onDestroy.
     */
    private var tipToast: ToastDialog? = null
    /**
     * Built as cancelable in onCreate; shown just before a comment is posted and dismissed by both
     * callback paths.
     */
    private var loadingDialog: ProgressDialog? = null
    /**
     * lateinit because it is assigned in onCreate; any use before then throws.
     */
    private lateinit var userApi: UserAPIService
    /**
     * The most recent postComment call, kept so onDestroy can cancel it; each send overwrites it.
     */
    private var pendingCall: Call<ApiResponse<Any>>? = null

    /**
     * Supplies hotel_code, arr_date, dep_date and booking_no for the request and the hotel name
     * and address for the header; accessed with !! throughout, so the screen requires the extra.
     */
    private var commentItem: HotelBooking? = null     // 前一界面传过来的item
    /**
     * All four scores start at 5, matching the label texts onCreate sets, so a user who taps no
     * star sends "5,5,5,5".
     */
    private var serviceScore = 5        // 服务评分
    private var cleanScore = 5          // 清洁度评分
    private var enrScore = 5            // 环境评分
    private var deviceScore = 5         // 设施评分
    private var overallScore = 5.0f     // 综合得分
    /**
     * Empty means no purpose chosen; aimClick switches it among "business", "travel" and
     * "conference" or back to empty, and it is sent as is.
     */
    private var aimTag = ""             // 出行目的标签
    private val scoreFormat = DecimalFormat("0.0")

    /**
     * Sets up the views once per creation; the order matters because the booking must be read
     * before its fields are shown.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comment)
        // Must run before any send, since userApi is lateinit.
        userApi = ServiceFactory.getUserService()
        loadingDialog = ProgressDialog(this).makeCancelable()
        (intent.getSerializableExtra("comment_item") as HotelBooking?)?.let { commentItem = it }
        findViewById<TextView>(R.id.hotel_name)?.text = commentItem!!.hotel_name
        // The room_name view shows the booking's address, not a room name.
        findViewById<TextView>(R.id.room_name)?.text = commentItem!!.address
        tipToast = ToastDialog(this)
        // Each of the four score labels starts with the same text scoreClick uses for a score of
        // 5, keeping labels in step with the field defaults.
        findViewById<TextView>(R.id.device_score_text).text = "非常好"
        findViewById<TextView>(R.id.enr_score_text).text = "非常好"
        findViewById<TextView>(R.id.clean_score_text).text = "非常好"
        findViewById<TextView>(R.id.service_score_text).text = "非常好"
        // Counter begins at 0 because the input starts empty; the format string takes one integer
        // argument.
        findViewById<TextView>(R.id.comment_num_text).text = getString(R.string.comment_num_text_formatter, 0)
        // Only onTextChanged does work; the other two TextWatcher methods are required by the
        // interface and left empty.
        findViewById<EditText>(R.id.comment_input).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Counts the raw text including leading and trailing blanks, so the counter can
                // read 12 while the trimmed text checked on send is shorter.
                findViewById<TextView>(R.id.comment_num_text).text = getString(R.string.comment_num_text_formatter, s.length)
            }

            override fun afterTextChanged(s: Editable) {
            }
        })
    }

    /**
     * Returning true makes the inflated send menu visible.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_comment_send, menu)
        return true
    }

    /**
     * Handles only the send item; everything else falls through to the base class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.send -> {
                // The text is read at send time, so any edits made since the last tap are
                // included.
                val inputText = findViewById<EditText>(R.id.comment_input).text.toString()
                // 去掉首尾空白字符
                var lastIndex = inputText.length - 1
                // Trims both ends by treating every character with code at most that of a space as
                // blank. The loop first advances firstIndex past leading blanks, then moves
                // lastIndex back past trailing blanks and stops at the first non-blank. Example: "
                // ab " gives firstIndex 2 and lastIndex 3, so the result is "ab".
                var firstIndex = 0
                var startNotFindFlag = false
                // If every character is blank, firstIndex passes lastIndex and the loop ends.
                // Example: for "   ", firstIndex reaches 3 with lastIndex still 2. Empty input
                // starts with lastIndex -1 and never enters the loop.
                while (firstIndex <= lastIndex) {
                    if (!startNotFindFlag) {
                        if (inputText[firstIndex] <= ' ') {
                            firstIndex ++
                        } else {
                            startNotFindFlag = true
                        }
                    } else {
                        if (inputText[lastIndex] <= ' ') {
                            lastIndex --
                        }
                        else {
                            break
                        }
                    }
                }
                // lastIndex + 1 is exclusive; for all-blank or empty input both ends are equal,
                // giving an empty string rather than an exception.
                val confirmedText = inputText.subSequence(firstIndex, lastIndex + 1).toString()
                // At least 10 trimmed characters are needed to send; 9 shows the length warning,
                // and 0 shows the separate no-text warning.
                if (confirmedText.length < 10) {
                    if (confirmedText.isEmpty()) {
                        tipToast!!.showMessageRes(R.string.comment_no_text_warning)
                    } else {
                        tipToast!!.showMessageRes(R.string.comment_num_warning)
                    }
                } else {
                    // The dialog is shown before enqueueing so that both callback paths can
                    // dismiss it.
                    loadingDialog!!.show()
                    // The scores go as one comma-joined string in the fixed order device, clean,
                    // environment, service, e.g. device 4, clean 5, environment 3, service 2 gives
                    // "4,5,3,2". The auth token is read fresh from preferences on every send.
                    pendingCall = userApi.postComment(PreferenceManager.getAuthToken(),
                            commentItem!!.hotel_code,
                            commentItem!!.arr_date,
                            commentItem!!.dep_date,
                            commentItem!!.booking_no,
                            aimTag,
                            "$deviceScore,$cleanScore,$enrScore,$serviceScore",
                            confirmedText).also { it.enqueue(responseCallback) }
                }
                // The send item counts as handled even when validation fails and nothing is
                // posted.
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Maps each of the 20 star ids to a category and value n, sets that score field to n, shows
     * stars 1..n with the lit image and the rest grey, and sets the category's label. An id
     * matching no branch changes nothing. Every branch writes all five stars of its row, so the
     * row never keeps stale images from an earlier tap.
     */
    fun scoreClick(v: View) {
        when (v.id) {
            // Device row: writes deviceScore and device_score_text.
            R.id.device_score_btn_1-> {
                deviceScore = 1
                findViewById<ImageView>(R.id.device_score_btn_1).setImageResource(R.drawable.star_light)
                findViewById<ImageView>(R.id.device_score_btn_2).setImageResource(R.drawable.star_grey)
                findViewById<ImageView>(R.id.device_score_btn_3).setImageResource(R.drawable.star_grey)
                findViewById<ImageView>(R.id.device_score_btn_4).setImageResource(R.drawable.star_grey)
                findViewById<ImageView>(R.id.device_score_btn_5).setImageResource(R.drawable.star_grey)
                findViewById<TextView>(R.id.device_score_text).text = "非常差"
            }
            R.id.device_score_btn_2-> {
                deviceScore = 2
                findViewById<ImageView>(R.id.device_score_btn_1).setImageResource(R.drawable.star_light)
                findViewById<ImageView>(R.id.device_score_btn_2).setImageResource(R.drawable.star_light)
                findViewById<ImageView>(R.id.device_score_btn_3).setImageResource(R.drawable.star_grey)
                findViewById<ImageView>(R.id.device_score_btn_4).setImageResource(R.drawable.star_grey)
                findViewById<ImageView>(R.id.device_score_btn_5).setImageResource(R.drawable.star_grey)
                findViewById<TextView>(R.id.device_score_text).text = "差"
            }
            R.id.device_score_btn_3-> {
                deviceScore = 3
                findViewById<ImageView>(R.id.device_score_btn_1).setImageResource(R.drawable.star_light)
                findViewById<ImageView>(R.id.device_score_btn_2).setImageResource(R.drawable.star_light)
                findViewById<ImageView>(R.id.device_score_btn_3).setImageResource(R.drawable.star_light)
                findViewById<ImageView>(R.id.device_score_btn_4).setImageResource(R.drawable.star_grey)
                findViewById<ImageView>(R.id.device_score_btn_5).setImageResource(R.drawable.star_grey)
                findViewById<TextView>(R.id.device_score_text).text = "一般"
            }
            R.id.device_score_btn_4-> {
                deviceScore = 4
                findViewById<ImageView>(R.id.device_score_btn_1).setImageResource(R.drawable.star_light)
                findViewById<ImageView>(R.id.device_score_btn_2).setImageResource(R.drawable.star_light)
                findViewById<ImageView>(R.id.device_score_btn_3).setImageResource(R.drawable.star_light)
                findViewById<ImageView>(R.id.device_score_btn_4).setImageResource(R.drawable.star_light)
                findViewById<ImageView>(R.id.device_score_btn_5).setImageResource(R.drawable.star_grey)
                findViewById<TextView>(R.id.device_score_text).text = "好"
            }
            R.id.device_score_btn_5-> {
                deviceScore = 5
                findViewById<ImageView>(R.id.device_score_btn_1).setImageResource(R.drawable.star_light)
                findViewById<ImageView>(R.id.device_score_btn_2).setImageResource(R.drawable.star_light)
                findViewById<ImageView>(R.id.device_score_btn_3).setImageResource(R.drawable.star_light)
                findViewById<ImageView>(R.id.device_score_btn_4).setImageResource(R.drawable.star_light)
                findViewById<ImageView>(R.id.device_score_btn_5).setImageResource(R.drawable.star_light)
                findViewById<TextView>(R.id.device_score_text).text = "非常好"
            }
            // Environment row: writes enrScore and enr_score_text.
            R.id.enr_score_btn_1-> {
                enrScore = 1
                findViewById<ImageView>(R.id.enr_score_btn_1).setImageResource(R.drawable.star_light)
                findViewById<ImageView>(R.id.enr_score_btn_2).setImageResource(R.drawable.star_grey)
                findViewById<ImageView>(R.id.enr_score_btn_3).setImageResource(R.drawable.star_grey)
                findViewById<ImageView>(R.id.enr_score_btn_4).setImageResource(R.drawable.star_grey)
                findViewById<ImageView>(R.id.enr_score_btn_5).setImageResource(R.drawable.star_grey)
                findViewById<TextView>(R.id.enr_score_text).text = "非常差"
            }
            R.id.enr_score_btn_2-> {
                enrScore = 2
                findViewById<ImageView>(R.id.enr_score_btn_1).setImageResource(R.drawable.star_light)
                findViewById<ImageView>(R.id.enr_score_btn_2).setImageResource(R.drawable.star_light)
                findViewById<ImageView>(R.id.enr_score_btn_3).setImageResource(R.drawable.star_grey)
                findViewById<ImageView>(R.id.enr_score_btn_4).setImageResource(R.drawable.star_grey)
                findViewById<ImageView>(R.id.enr_score_btn_5).setImageResource(R.drawable.star_grey)
                findViewById<TextView>(R.id.enr_score_text).text = "差"
            }
            R.id.enr_score_btn_3-> {
                enrScore = 3
                findViewById<ImageView>(R.id.enr_score_btn_1).setImageResource(R.drawable.star_light)
                findViewById<ImageView>(R.id.enr_score_btn_2).setImageResource(R.drawable.star_light)
                findViewById<ImageView>(R.id.enr_score_btn_3).setImageResource(R.drawable.star_light)
                findViewById<ImageView>(R.id.enr_score_btn_4).setImageResource(R.drawable.star_grey)
                findViewById<ImageView>(R.id.enr_score_btn_5).setImageResource(R.drawable.star_grey)
                findViewById<TextView>(R.id.enr_score_text).text = "一般"
            }
            R.id.enr_score_btn_4-> {
                enrScore = 4
                findViewById<ImageView>(R.id.enr_score_btn_1).setImageResource(R.drawable.star_light)
                findViewById<ImageView>(R.id.enr_score_btn_2).setImageResource(R.drawable.star_light)
                findViewById<ImageView>(R.id.enr_score_btn_3).setImageResource(R.drawable.star_light)
                findViewById<ImageView>(R.id.enr_score_btn_4).setImageResource(R.drawable.star_light)
                findViewById<ImageView>(R.id.enr_score_btn_5).setImageResource(R.drawable.star_grey)
                findViewById<TextView>(R.id.enr_score_text).text = "好"
            }
            R.id.enr_score_btn_5-> {
                enrScore = 5
                findViewById<ImageView>(R.id.enr_score_btn_1).setImageResource(R.drawable.star_light)
                findViewById<ImageView>(R.id.enr_score_btn_2).setImageResource(R.drawable.star_light)
                findViewById<ImageView>(R.id.enr_score_btn_3).setImageResource(R.drawable.star_light)
                findViewById<ImageView>(R.id.enr_score_btn_4).setImageResource(R.drawable.star_light)
                findViewById<ImageView>(R.id.enr_score_btn_5).setImageResource(R.drawable.star_light)
                findViewById<TextView>(R.id.enr_score_text).text = "非常好"
            }
            // Cleanliness row: writes cleanScore and clean_score_text.
            R.id.clean_score_btn_1 -> {
                cleanScore = 1
                findViewById<ImageView>(R.id.clean_score_btn_1).setImageResource(R.drawable.star_light)
                findViewById<ImageView>(R.id.clean_score_btn_2).setImageResource(R.drawable.star_grey)
                findViewById<ImageView>(R.id.clean_score_btn_3).setImageResource(R.drawable.star_grey)
                findViewById<ImageView>(R.id.clean_score_btn_4).setImageResource(R.drawable.star_grey)
                findViewById<ImageView>(R.id.clean_score_btn_5).setImageResource(R.drawable.star_grey)
                findViewById<TextView>(R.id.clean_score_text).text = "非常差"
            }
            R.id.clean_score_btn_2 -> {
                cleanScore = 2
                findViewById<ImageView>(R.id.clean_score_btn_1).setImageResource(R.drawable.star_light)
                findViewById<ImageView>(R.id.clean_score_btn_2).setImageResource(R.drawable.star_light)
                findViewById<ImageView>(R.id.clean_score_btn_3).setImageResource(R.drawable.star_grey)
                findViewById<ImageView>(R.id.clean_score_btn_4).setImageResource(R.drawable.star_grey)
                findViewById<ImageView>(R.id.clean_score_btn_5).setImageResource(R.drawable.star_grey)
                findViewById<TextView>(R.id.clean_score_text).text = "差"
            }
            R.id.clean_score_btn_3 -> {
                cleanScore = 3
                findViewById<ImageView>(R.id.clean_score_btn_1).setImageResource(R.drawable.star_light)
                findViewById<ImageView>(R.id.clean_score_btn_2).setImageResource(R.drawable.star_light)
                findViewById<ImageView>(R.id.clean_score_btn_3).setImageResource(R.drawable.star_light)
                findViewById<ImageView>(R.id.clean_score_btn_4).setImageResource(R.drawable.star_grey)
                findViewById<ImageView>(R.id.clean_score_btn_5).setImageResource(R.drawable.star_grey)
                findViewById<TextView>(R.id.clean_score_text).text = "一般"
            }
            R.id.clean_score_btn_4 -> {
                cleanScore = 4
                findViewById<ImageView>(R.id.clean_score_btn_1).setImageResource(R.drawable.star_light)
                findViewById<ImageView>(R.id.clean_score_btn_2).setImageResource(R.drawable.star_light)
                findViewById<ImageView>(R.id.clean_score_btn_3).setImageResource(R.drawable.star_light)
                findViewById<ImageView>(R.id.clean_score_btn_4).setImageResource(R.drawable.star_light)
                findViewById<ImageView>(R.id.clean_score_btn_5).setImageResource(R.drawable.star_grey)
                findViewById<TextView>(R.id.clean_score_text).text = "好"
            }
            R.id.clean_score_btn_5 -> {
                cleanScore = 5
                findViewById<ImageView>(R.id.clean_score_btn_1).setImageResource(R.drawable.star_light)
                findViewById<ImageView>(R.id.clean_score_btn_2).setImageResource(R.drawable.star_light)
                findViewById<ImageView>(R.id.clean_score_btn_3).setImageResource(R.drawable.star_light)
                findViewById<ImageView>(R.id.clean_score_btn_4).setImageResource(R.drawable.star_light)
                findViewById<ImageView>(R.id.clean_score_btn_5).setImageResource(R.drawable.star_light)
                findViewById<TextView>(R.id.clean_score_text).text = "非常好"
            }
            // The server_score_btn ids drive serviceScore and the service_score_text label.
            R.id.server_score_btn_1-> {
                serviceScore = 1
                findViewById<ImageView>(R.id.server_score_btn_1).setImageResource(R.drawable.star_light)
                findViewById<ImageView>(R.id.server_score_btn_2).setImageResource(R.drawable.star_grey)
                findViewById<ImageView>(R.id.server_score_btn_3).setImageResource(R.drawable.star_grey)
                findViewById<ImageView>(R.id.server_score_btn_4).setImageResource(R.drawable.star_grey)
                findViewById<ImageView>(R.id.server_score_btn_5).setImageResource(R.drawable.star_grey)
                findViewById<TextView>(R.id.service_score_text).text = "非常差"
            }
            R.id.server_score_btn_2-> {
                serviceScore = 2
                findViewById<ImageView>(R.id.server_score_btn_1).setImageResource(R.drawable.star_light)
                findViewById<ImageView>(R.id.server_score_btn_2).setImageResource(R.drawable.star_light)
                findViewById<ImageView>(R.id.server_score_btn_3).setImageResource(R.drawable.star_grey)
                findViewById<ImageView>(R.id.server_score_btn_4).setImageResource(R.drawable.star_grey)
                findViewById<ImageView>(R.id.server_score_btn_5).setImageResource(R.drawable.star_grey)
                findViewById<TextView>(R.id.service_score_text).text = "差"
            }
            R.id.server_score_btn_3-> {
                serviceScore = 3
                findViewById<ImageView>(R.id.server_score_btn_1).setImageResource(R.drawable.star_light)
                findViewById<ImageView>(R.id.server_score_btn_2).setImageResource(R.drawable.star_light)
                findViewById<ImageView>(R.id.server_score_btn_3).setImageResource(R.drawable.star_light)
                findViewById<ImageView>(R.id.server_score_btn_4).setImageResource(R.drawable.star_grey)
                findViewById<ImageView>(R.id.server_score_btn_5).setImageResource(R.drawable.star_grey)
                findViewById<TextView>(R.id.service_score_text).text = "一般"
            }
            R.id.server_score_btn_4-> {
                serviceScore = 4
                // These rows use safe calls on the star views, so a missing star view is skipped,
                // while the label lookup below still assumes its view exists.
                findViewById<ImageView>(R.id.server_score_btn_1)?.setImageResource(R.drawable.star_light)
                findViewById<ImageView>(R.id.server_score_btn_2)?.setImageResource(R.drawable.star_light)
                findViewById<ImageView>(R.id.server_score_btn_3)?.setImageResource(R.drawable.star_light)
                findViewById<ImageView>(R.id.server_score_btn_4)?.setImageResource(R.drawable.star_light)
                findViewById<ImageView>(R.id.server_score_btn_5)?.setImageResource(R.drawable.star_grey)
                findViewById<TextView>(R.id.service_score_text).text = "好"
            }
            R.id.server_score_btn_5-> {
                serviceScore = 5
                findViewById<ImageView>(R.id.server_score_btn_1)?.setImageResource(R.drawable.star_light)
                findViewById<ImageView>(R.id.server_score_btn_2)?.setImageResource(R.drawable.star_light)
                findViewById<ImageView>(R.id.server_score_btn_3)?.setImageResource(R.drawable.star_light)
                findViewById<ImageView>(R.id.server_score_btn_4)?.setImageResource(R.drawable.star_light)
                findViewById<ImageView>(R.id.server_score_btn_5)?.setImageResource(R.drawable.star_light)
                findViewById<TextView>(R.id.service_score_text).text = "非常好"
            }
        }
    }

    /**
     * A single-choice toggle for trip purpose. All three tag views are cleared first, and at most
     * one is then selected again. Tapping the tab already chosen clears aimTag to empty and leaves
     * all tags unselected. Example: tap business, then travel, and aimTag becomes "travel" with
     * only the travel tag selected; tap travel again and aimTag becomes "".
     */
    fun aimClick(v: View) {
        // Clearing all three tags up front means the branches below need to set only their own
        // tag.
        findViewById<View>(com.bthhotels.rulv.R.id.aim_business_tag)?.isSelected = false
        findViewById<View>(com.bthhotels.rulv.R.id.aim_travel_tag)?.isSelected = false
        findViewById<View>(com.bthhotels.rulv.R.id.aim_meet_tag)?.isSelected = false
        // An id other than the three tabs leaves aimTag unchanged but still deselects every tag
        // view.
        when (v.id) {
            com.bthhotels.rulv.R.id.aim_tab_business -> {
                if (aimTag == "business") {
                    aimTag = ""
                    findViewById<View>(com.bthhotels.rulv.R.id.aim_business_tag)?.isSelected = false
                } else {
                    aimTag = "business"
                    findViewById<View>(com.bthhotels.rulv.R.id.aim_business_tag)?.isSelected = true
                }
            }
            com.bthhotels.rulv.R.id.aim_tab_travel -> {
                if (aimTag == "travel") {
                    aimTag = ""
                    findViewById<View>(com.bthhotels.rulv.R.id.aim_travel_tag)?.isSelected = false
                } else {
                    aimTag = "travel"
                    findViewById<View>(com.bthhotels.rulv.R.id.aim_travel_tag)?.isSelected = true
                }
            }
            // The meeting tab stores the value "conference", which is what gets sent to the
            // server.
            R.id.aim_tab_meet -> {
                if (aimTag == "conference") {
                    aimTag = ""
                    findViewById<View>(com.bthhotels.rulv.R.id.aim_meet_tag)?.isSelected = false
                } else {
                    aimTag = "conference"
                    findViewById<View>(com.bthhotels.rulv.R.id.aim_meet_tag)?.isSelected = true
                }
            }
        }
    }

    /**
     * Created as a property initializer, so it exists before any menu tap can enqueue a call with
     * it. Retrofit invokes it for the call started in onOptionsItemSelected.
     */
    private val responseCallback = object : Callback<ApiResponse<Any>> {
        // The dialog is dismissed before any branch so that it closes on every outcome, including
        // early returns.
        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            loadingDialog!!.dismiss()
            // A null response or an HTTP status outside the success range gets the generic
            // no-response message.
            if (response == null || !response.isSuccessful) {
                tipToast!!.showMessageRes(R.string.label_api_no_response)
                return
            }
            // A successful HTTP status can still carry a null body or a non-zero result_code, both
            // treated as failures below.
            val apiReponse = response.body()
            if (apiReponse == null || apiReponse.result_code != 0) {
                // Shows the server's result text; when the body is null this passes null to
                // showMessage.
                tipToast!!.showMessage(response.body()?.result)
            } else {
                // The screen closes only through this lambda, which runs after the success
                // message, so the user sees the confirmation first.
                tipToast!!.showMessageRes(R.string.label_send_success) {
                    finish()
                }
            }
        }

        // Called for network errors and for calls cancelled by onDestroy.
        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
            loadingDialog!!.dismiss()
            // A cancellation comes from onDestroy tearing the screen down, so no message is shown
            // for it.
            if (call?.isCanceled == true) return
            // Any other failure shows the same generic message as a bad HTTP response.
            tipToast!!.showMessageRes(R.string.label_api_no_response)
        }
    }

    /**
     * Cancelling the held call sends it to onFailure, where the isCanceled check keeps it quiet.
     * Both dialogs are dismissed so none stays attached to the finished activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        pendingCall?.cancel()
        tipToast?.dismiss()
        loadingDialog?.dismiss()
    }
}
