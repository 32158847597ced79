/*
 * Shows the signed-in member's account page inside MainActivity and wires its menu entries to
 * other screens. Each onResume reloads the stored user and token from AppPreferences into the host
 * activity. When a token exists, it starts a chain of three requests: member info, then
 * getUserNum, then getUserTag. Each callback enqueues the next, and the last one redraws through
 * updateViews. The callbacks merge server data into the stored user with
 * HotelUtils.copyMemberFields and write it back, so AppPreferences and MainActivity.currentUser
 * are the shared state every step reads. A camera permission flow guards the QR scanner, and a
 * result for request 900 arms a prompt that updateViews shows.
 */
package com.lorrelix.homeinn.fragment

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.umeng.analytics.MobclickAgent
import com.umeng.message.PushAgent
import com.umeng.message.UTrack
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.FeedbackTypeActivity
import com.lorrelix.homeinn.activity.MainActivity
import com.lorrelix.homeinn.activity.MessageActivity
import com.lorrelix.homeinn.activity.QRCodeScanActivity
import com.lorrelix.homeinn.activity.SettingActivity
import com.lorrelix.homeinn.activity.StoreOrderActivity
import com.lorrelix.homeinn.activity.UpdateCtfActivity
import com.lorrelix.homeinn.activity.UserCommentActivity
import com.lorrelix.homeinn.activity.UserContactActivity
import com.lorrelix.homeinn.activity.UserDetailActivity
import com.lorrelix.homeinn.activity.UserFavoriteActivity
import com.lorrelix.homeinn.activity.UserHotelHistoryActivity
import com.lorrelix.homeinn.activity.UserInvoiceActivity
import com.lorrelix.homeinn.activity.UserOrderActivity
import com.lorrelix.homeinn.activity.WebViewActivity
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.BaseFragment
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.dialog.HomeInnAlertDialog
import com.lorrelix.homeinn.dialog.PermissionDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.MemberInfo
import com.lorrelix.homeinn.model.UserPrefs
import com.lorrelix.homeinn.util.AppPreferences
import com.lorrelix.homeinn.util.HotelUtils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Every read of the user goes through a cast of activity to MainActivity?, so with no activity the
 * reads give null and the null-safe calls do nothing, while any other host type would throw.
 */
class UserFragment : BaseFragment() {

    /**
     * Created in onCreate and dismissed in onDestroy; UserInfoCallback uses it to report server
     * results.
     */
    private lateinit var toast: ToastDialog

    /**
     * Retrofit service from ServiceFactory; all three chained requests go through it.
     */
    private lateinit var userApi: UserAPIService

    /**
     * Token captured in onResume and read by all three callbacks, both as the argument for the
     * next request and to fill in an auth_token the server leaves empty.
     */
    private var authCode = ""

    /**
     * Prompt built once in onCreate; its second button closes it and opens UpdateCtfActivity, and
     * its first button has no listener.
     */
    private lateinit var dialog: HomeInnAlertDialog

    /**
     * Armed by onActivityResult for request code 900 and cleared by updateViews only when the
     * prompt is actually shown, so the prompt appears at most once per arming.
     */
    private var isFirst = false

    /**
     * One instance of each callback is reused for every request; as inner classes they read this
     * fragment's authCode and activity at the time their responses arrive.
     */
    private val userInfoCallback = UserInfoCallback()
    private val userTagCallback = UserTagCallback()
    private val userAuthCallback = UserAuthCallback()
    /**
     * Set in onCreate to full width and a height derived from the screen width.
     */
    private lateinit var layoutParams: LinearLayout.LayoutParams

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_user, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        userApi = ServiceFactory.getUserService()
        toast = ToastDialog(activity)

        // Built in onCreate, before the view exists, so updateViews can show it at any later
        // point.
        dialog = HomeInnAlertDialog(context, R.style.AppDialog,R.layout.dialog_ctf)
                .setTitles(R.string.label_ctf_title)
                .setContent(R.string.label_ctf_tips)
                .setFirstButton(R.string.label_ctf_cancel, null)
                .setSecondButton(R.string.label_ctf_ok, View.OnClickListener {
                    // dialog is the lateinit field and is assigned before any click can happen, so
                    // the lambda can refer to it.
                    dialog.dismiss()
                    startActivity(Intent(activity, UpdateCtfActivity::class.java))
                })

        val dm = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(dm)
        // Height is 38/75 of the screen width in pixels with integer division: a 1080 px wide
        // screen gives 38 * 1080 = 41040, and 41040 / 75 = 547.
        val layoutHeight = 38 * dm.widthPixels / 75
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, layoutHeight)
    }

    override fun onResume() {
        super.onResume()
        // Paired with onPageEnd in onPause under the same page name.
        MobclickAgent.onPageStart(pageName)
        (activity as MainActivity?)?.currentUser = AppPreferences.getUserData()
        (activity as MainActivity?)?.userProfile =
                AppPreferences.getUserTagForToken((activity as MainActivity?)?.currentUser?.auth_token)
        // currentUser was just reloaded from AppPreferences above, so this check sees what is
        // stored now rather than what the activity held before.
        val currentUser = (activity as MainActivity?)?.currentUser
        if (currentUser != null && !(activity as MainActivity?)?.currentUser?.auth_token.isNullOrEmpty()) {
            authCode = (activity as MainActivity?)?.currentUser?.auth_token?: ""
            // Starts the request chain; the views are drawn right away from stored data and drawn
            // again when UserAuthCallback ends the chain.
            userApi.getUserInfo(authCode).enqueue(userInfoCallback)
            updateViews()
        } else {
            (activity as MainActivity?)?.setTravelNotify(false)
            updateViews()
        }
    }

    /**
     * Fills the signed-in section from MainActivity.currentUser; called from onResume, at the end
     * of the request chain, and after the server ends a session.
     */
    private fun updateViews() {
        // Same signed-in test as onResume; without a user or token it calls selectTab with the
        // user tab id and leaves the views as they are.
        if ((activity as MainActivity?)?.currentUser == null || (activity as MainActivity?)?.currentUser?.auth_token.isNullOrEmpty()) {
            (activity as MainActivity?)?.selectTab(R.id.main_tab_user)
            return
        }

        // view is null before onCreateView and after the view is destroyed, so every lookup here
        // is null-safe and a late callback leaves the layout untouched.
        val userIcon = view?.findViewById<View>(R.id.user_icon)
        userIcon?.visibility = View.VISIBLE
        val userMessageNum = view?.findViewById<TextView>(R.id.user_message_num)
        // The badge shows when HotelUtils.hasFavorite returns false, and it hides otherwise,
        // including when there is no activity.
        if (activity != null && !HotelUtils.hasFavorite(activity!!)) {
            userMessageNum?.visibility = View.VISIBLE
        } else {
            userMessageNum?.visibility = View.GONE
        }
        val layout = view?.findViewById<LinearLayout>(R.id.user_server_layout)
        layout?.visibility = View.VISIBLE
        val layout2 = view?.findViewById<LinearLayout>(R.id.user_contact_layout)
        layout2?.visibility = View.VISIBLE
        val layout3 = view?.findViewById<LinearLayout>(R.id.user_invoice_layout)
        layout3?.visibility = View.VISIBLE
        val layout4 = view?.findViewById<LinearLayout>(R.id.invite_btn)
        layout4?.visibility = View.VISIBLE
        val nameText = view?.findViewById<TextView>(R.id.user_name_text)
        nameText?.text = (activity as MainActivity?)?.currentUser?.name
        val phoneText = view?.findViewById<TextView>(R.id.user_phone_text)
        // Passes 3 and 8 as the range to HotelUtils.maskRange together with the stored phone,
        // which may be null.
        phoneText?.text = HotelUtils.maskRange(3, 8, (activity as MainActivity?)?.currentUser?.phone)
        // The listener is set again on every call, and each call replaces the previous one.
        view?.findViewById<LinearLayout>(R.id.user_login_top_banner)?.setOnClickListener {
            MobclickAgent.onEvent(activity, "user_detail")
            val intent = Intent(activity, UserDetailActivity::class.java)
            activity.startActivity(intent)
        }

        val ctfCode = (activity as MainActivity?)?.currentUser?.ctf_code
        // Shows the prompt only when the user has no ctf_code and isFirst is armed; the isShowing
        // check stops a second show, and isFirst stays set until the prompt really appears.
        if (ctfCode.isNullOrEmpty() && isFirst) {
            if (!dialog.isShowing) {
                dialog.show()
                isFirst = false
            }
        }
    }

    /**
     * First step of the chain, answering getUserInfo.
     */
    private inner class UserInfoCallback : Callback<ApiResponse<MemberInfo>> {
        override fun onResponse(call: Call<ApiResponse<MemberInfo>>?, response: Response<ApiResponse<MemberInfo>>?) {
            // A missing or non-2xx response ends the chain here, so the views keep what onResume
            // drew.
            if (response == null || !response.isSuccessful) {
                return
            }
            // result_code 0 is the success path; any code other than 0, 1043 and 1403 is ignored
            // and also ends the chain.
            if (response.body() != null && response.body()!!.result_code == 0) {
                val user = response.body()!!.data
                if (user != null) {
                    // Fills in the token the request was made with when the reply lacks one, so
                    // the merged user keeps its token.
                    if (authCode.isNotEmpty() && user.auth_token.isNullOrEmpty()) {
                        user.auth_token = authCode
                    }

                    if (!user.auth_token.isNullOrEmpty()) {
                        val temp = AppPreferences.getUserData()
                        // Merges the reply into the stored user with mode 0 and writes it back, so
                        // the next onResume and the alias thread read the merged copy.
                        val newUser = HotelUtils.copyMemberFields(temp, user, 0)
                        AppPreferences.setUserData(newUser)
                        (activity as MainActivity?)?.currentUser = newUser
                    }

                    val agent = PushAgent.getInstance(activity)
                    // Started after the merged user is saved, so the thread reads that copy from
                    // AppPreferences.
                    AddAliasThread(agent).start()

                    if (authCode.isNotEmpty()) {
                        // Only this branch continues the chain; a reply with null data shows a
                        // toast and stops.
                        userApi.getUserNum(authCode).enqueue(userTagCallback)
                    }
                } else {
                    toast.showMessageRes(R.string.warning_user_generate_failed)
                }
            } else if (response.body() != null && response.body()!!.result_code == 1043 ||
                    response.body() != null && response.body()!!.result_code == 1403) {
                // For result codes 1043 and 1403, the server's message is shown, the push alias is
                // removed, the stored user is cleared, and updateViews then finds no user.
                toast.showMessage(response.body()?.result)

                val agent = PushAgent.getInstance(activity)
                DeleteAliasThread(agent).start()

                AppPreferences.clearUser(activity)
                (activity as MainActivity?)?.currentUser = null
                updateViews()
            }
        }

        override fun onFailure(call: Call<ApiResponse<MemberInfo>>?, t: Throwable?) {

        }

        /**
         * Reads the user from AppPreferences itself rather than taking it as an argument; any
         * exception is printed and dropped.
         */
        private inner class AddAliasThread(private val agent: PushAgent) : Thread() {

            override fun run() {
                try {
                    val user = AppPreferences.getUserData()
                    if (user != null) {
                        // The alias is the stored user's code under the type string homeinns, and
                        // the result callback ignores both of its values.
                        agent.addAlias(user.code, "homeinns", UTrack.ICallBack { _, _ -> })
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }

        /**
         * Counterpart of AddAliasThread; it deletes the same code and type pair.
         */
        private inner class DeleteAliasThread internal constructor(private val agent: PushAgent) : Thread() {

            override fun run() {
                try {
                    val user = AppPreferences.getUserData()
                    if (user != null) {
                        agent.deleteAlias(user.code, "homeinns", UTrack.ICallBack { _, _ -> })
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
    }

    /**
     * Second step, answering getUserNum; it enqueues getUserTag whether this reply succeeded,
     * failed or was ignored, so the chain always reaches updateViews.
     */
    private inner class UserTagCallback : Callback<ApiResponse<MemberInfo>> {
        override fun onResponse(call: Call<ApiResponse<MemberInfo>>?, response: Response<ApiResponse<MemberInfo>>?) {
            if (response != null && response.isSuccessful) {
                if (response.body() != null && response.body()!!.result_code == 0 && response.body()?.data != null) {
                    val user = response.body()?.data
                    val temp = AppPreferences.getUserData()
                    // Mode 1 merge of this reply into the stored user; the result is saved and
                    // copied to the host activity.
                    val newUser = HotelUtils.copyMemberFields(temp, user, 1)
                    AppPreferences.setUserData(newUser)
                    (activity as MainActivity?)?.currentUser = newUser
                }
            }
            userApi.getUserTag(authCode).enqueue(userAuthCallback)
        }

        override fun onFailure(call: Call<ApiResponse<MemberInfo>>?, t: Throwable?) {
            userApi.getUserTag(authCode).enqueue(userAuthCallback)
        }
    }

    /**
     * Last step, answering getUserTag; it stores the returned UserPrefs and calls updateViews on
     * success, on an ignored reply and on failure.
     */
    private inner class UserAuthCallback : Callback<ApiResponse<UserPrefs>> {
        override fun onResponse(call: Call<ApiResponse<UserPrefs>>?, response: Response<ApiResponse<UserPrefs>>?) {
            if (response != null && response.isSuccessful) {
                if (response.body() != null && response.body()!!.result_code == 0) {
                    val userPrefs = response.body()!!.data
                    if (userPrefs != null) {
                        // Same token fill-in as UserInfoCallback, so the saved tag matches the
                        // token that onResume passes to getUserTagForToken.
                        if (authCode.isNotEmpty() && userPrefs.auth_token.isNullOrEmpty()) {
                            userPrefs.auth_token = authCode
                        }
                        AppPreferences.setUserTag(userPrefs)
                    }
                }
            }
            updateViews()
        }

        override fun onFailure(call: Call<ApiResponse<UserPrefs>>?, t: Throwable?) {
            updateViews()
        }

    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd(pageName)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both were created in onCreate, so they are initialized by the time this runs.
        toast.dismiss()
        dialog.dismiss()
    }

    /**
     * Wires the menu entries once the view exists; most clicks log a user_option event whose
     * redirect_type names the target, then start that screen.
     */
    override fun onViewReady() {
        super.onViewReady()
        view!!.findViewById<ImageView>(R.id.img_user_qrcode).setOnClickListener {
            // Opens the scanner only when the camera is already granted; otherwise
            // checkCameraPermission shows its dialog, and onRequestPermissionsResult opens the
            // scanner after a grant.
            if (checkCameraPermission()) {
                startActivity(Intent(activity, QRCodeScanActivity::class.java))
            }
        }
        view!!.findViewById<LinearLayout>(R.id.user_comment_layout).setOnClickListener {
            val hashMap = HashMap<String, String>()
            hashMap["redirect_type"] = "user_comment"
            MobclickAgent.onEvent(activity, "user_option", hashMap)

            startActivity(Intent(activity, UserCommentActivity::class.java))
        }
        view!!.findViewById<ImageView>(R.id.img_user_messages).setOnClickListener {
            val hashMap = HashMap<String, String>()
            hashMap["redirect_type"] = "user_message"
            MobclickAgent.onEvent(activity, "user_option", hashMap)

            startActivity(Intent(activity, MessageActivity::class.java))
        }
        view!!.findViewById<ImageView>(R.id.img_user_settings).setOnClickListener {
            val hashMap = HashMap<String, String>()
            hashMap["redirect_type"] = "user_message"
            MobclickAgent.onEvent(activity, "user_option", hashMap)

            startActivity(Intent(activity, MessageActivity::class.java))
        }
        view!!.findViewById<FrameLayout>(R.id.user_order_layout).setOnClickListener {
            val hashMap = HashMap<String, String>()
            hashMap["redirect_type"] = "user_orders"
            MobclickAgent.onEvent(activity, "user_option", hashMap)

            startActivity(Intent(activity, UserOrderActivity::class.java))
        }

        view!!.findViewById<FrameLayout>(R.id.user_store_layout).setOnClickListener {
            // Logs its own store_click event instead of user_option.
            MobclickAgent.onEvent(activity, "store_click")

            startActivity(Intent(activity, StoreOrderActivity::class.java))
        }

        view!!.findViewById<FrameLayout>(R.id.user_hotel_history_layout).setOnClickListener {
            // Opens the history screen without logging any event.
            startActivity(Intent(activity, UserHotelHistoryActivity::class.java))
        }

        view!!.findViewById<FrameLayout>(R.id.layout_use_favorite).setOnClickListener {
            val hashMap = HashMap<String, String>()
            hashMap["redirect_type"] = "user_favorite"
            MobclickAgent.onEvent(activity, "user_option", hashMap)

            startActivity(Intent(activity, UserFavoriteActivity::class.java))
        }

        view!!.findViewById<LinearLayout>(R.id.user_server_layout).setOnClickListener {
            val hashMap = HashMap<String, String>()
            hashMap["redirect_type"] = "user_server"
            MobclickAgent.onEvent(activity, "user_option", hashMap)

            // url_data holds a %1$s format slot and is sent with need_token set to true.
            val intent = Intent(activity, WebViewActivity::class.java)
            intent.putExtra("web_title", getString(R.string.label_user_server))
            intent.putExtra("need_token", true)
            intent.putExtra("url_data", "https://support.example/os/web/chat/chat.html?sysNum=YOUR_SYS_NUM&sourceId=3&&auth_code=%1\$s&client_info=android")
            startActivity(intent)
        }
        view!!.findViewById<LinearLayout>(R.id.user_contact_layout).setOnClickListener {
            val hashMap = HashMap<String, String>()
            hashMap["redirect_type"] = "user_contact"
            MobclickAgent.onEvent(activity, "user_option", hashMap)

            startActivity(Intent(activity, UserContactActivity::class.java))
        }

        view!!.findViewById<LinearLayout>(R.id.user_invoice_layout).setOnClickListener {
            val hashMap = HashMap<String, String>()
            hashMap["redirect_type"] = "user_invoice"
            MobclickAgent.onEvent(activity, "user_option", hashMap)

            startActivity(Intent(activity, UserInvoiceActivity::class.java))
        }
        view!!.findViewById<LinearLayout>(R.id.invite_btn).setOnClickListener {
            val hashMap = HashMap<String, String>()
            hashMap["redirect_type"] = "user_invite"
            MobclickAgent.onEvent(activity, "user_option", hashMap)

            val intent = Intent(activity, WebViewActivity::class.java)
            intent.putExtra("web_title", getString(R.string.label_invite_homeinn))
            // Built from ServiceFactory.ideaBaseUrl with the same %1$s slot and need_token flag,
            // plus sp_share.
            intent.putExtra("url_data", ServiceFactory.ideaBaseUrl + "event/invitation_event?version=7.0.0&auth_code=%1\$s&client_info=Android")
            intent.putExtra("need_token", true)
            intent.putExtra("sp_share", true)
            startActivity(intent)
        }

        view!!.findViewById<LinearLayout>(R.id.about_btn).setOnClickListener {
            val hashMap = HashMap<String, String>()
            hashMap["redirect_type"] = "user_about"
            MobclickAgent.onEvent(activity, "user_option", hashMap)

            val intent = Intent(activity, WebViewActivity::class.java)
            intent.putExtra("web_title", getString(R.string.label_about_homeinn))
            // This page has no token slot and no need_token extra, and show_more is passed as
            // false.
            intent.putExtra("url_data", ServiceFactory.appBaseUrl + "api/v4/static_pages/about_homeinns?version=7.0.0&client_info=Android")
            intent.putExtra("show_more", false)
            startActivity(intent)
        }

        view!!.findViewById<LinearLayout>(R.id.user_feedback_layout).setOnClickListener {
            val hashMap = HashMap<String, String>()
            hashMap["redirect_type"] = "user_setting"
            MobclickAgent.onEvent(activity, "user_option", hashMap)

            startActivity(Intent(activity, FeedbackTypeActivity::class.java))
        }
        view!!.findViewById<ImageView>(R.id.img_user_settings).setOnClickListener {
            val hashMap = HashMap<String, String>()
            hashMap["redirect_type"] = "user_setting"
            MobclickAgent.onEvent(activity, "user_option", hashMap)

            startActivity(Intent(activity, SettingActivity::class.java))
        }
    }

    // Returns true when the camera may be used; otherwise shows a dialog asking for the permission.
    private fun checkCameraPermission(): Boolean {
        // Both branches build the same dialog and differ only in their listener classes. Both
        // request CAMERA with code BaseActivity.CODE_THIRD.
        val hasCameraPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        return if (!hasCameraPermission) {
            // The two branches are chosen by whether the system reports that a rationale should be
            // shown.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                val dialog = PermissionDialog(activity)
                dialog.cancelOutside(true)
                dialog.setTitles(R.string.label_permission_camera_title)
                dialog.setContent(R.string.label_permission_camera_for_qrcode)
                dialog.setFirstButton(R.string.label_request_permission, RequestCameraPermissionListener(this))
                dialog.setSecondButton(R.string.label_request_permission_cancel, DismissPermissionDialogListener(dialog))
                dialog.show()
            } else {
                val dialog = PermissionDialog(activity)
                dialog.cancelOutside(true)
                dialog.setTitles(R.string.label_permission_camera_title)
                dialog.setContent(R.string.label_permission_camera_for_qrcode)
                dialog.setFirstButton(R.string.label_request_permission, RequestCameraPermissionListener2(this))
                dialog.setSecondButton(R.string.label_request_permission_cancel, DismissPermissionDialogListener2(dialog))
                dialog.show()
            }
            // Returns false whenever a dialog was shown, so the caller does not open the scanner;
            // a later grant opens it from onRequestPermissionsResult.
            false
        } else {
            true
        }
    }

    private class RequestCameraPermissionListener internal constructor(private val fragment: UserFragment) : View.OnClickListener {
        override fun onClick(v: View) {
            // The request is made on the host activity under code BaseActivity.CODE_THIRD, which
            // onRequestPermissionsResult below checks for.
            ActivityCompat.requestPermissions(fragment.activity,
                    arrayOf(Manifest.permission.CAMERA), BaseActivity.CODE_THIRD)
        }
    }

    /**
     * Closes only the dialog it was built with.
     */
    private class DismissPermissionDialogListener internal constructor(private val dialog: PermissionDialog) : View.OnClickListener {
        override fun onClick(v: View) {
            dialog.dismiss()
        }
    }

    /**
     * Handles the camera request made with BaseActivity.CODE_THIRD and passes any other code to
     * the base class.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        permissions.contentToString()
        grantResults.contentToString()
        if (requestCode == BaseActivity.CODE_THIRD) {
            permissions.contentToString()
            grantResults.contentToString()
            // granted stays true only if every result is PERMISSION_GRANTED, and the loop stops at
            // the first denial.
            var granted = true
            for (result in grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false
                    break
                }
            }
            if (granted) {
                startActivity(Intent(activity, QRCodeScanActivity::class.java))
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Same action as RequestCameraPermissionListener, used by the branch where no rationale is
     * shown.
     */
    private class RequestCameraPermissionListener2 internal constructor(private val fragment: UserFragment) : View.OnClickListener {
        override fun onClick(v: View) {
            ActivityCompat.requestPermissions(fragment.activity,
                    arrayOf(Manifest.permission.CAMERA), BaseActivity.CODE_THIRD)
        }
    }

    /**
     * Counterpart of DismissPermissionDialogListener for the branch where no rationale is shown.
     */
    private class DismissPermissionDialogListener2 internal constructor(private val dialog: PermissionDialog) : View.OnClickListener {
        override fun onClick(v: View) {
            dialog.dismiss()
        }
    }

    /**
     * Reads only request code 900 with RESULT_OK; its isFirst extra, which defaults to false, arms
     * the prompt for updateViews in the onResume that follows.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            900 -> if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    isFirst = data.getBooleanExtra("isFirst", false)
                }
            }
        }
    }

    companion object {
       /**
        * Page name passed to both MobclickAgent page calls, so the start and end calls match.
        */
       private val pageName:String = "UserFragment"
    }
}
