/*
 * Bottom sheet that shares an image file, given by path through setShareData, to Sina Weibo,
 * WeChat, WeChat Moments or email through the Umeng share SDK. All four platform buttons use one
 * ShareClickListener. It logs a "screen_share" Umeng event tagged with the platform type, starts a
 * ShareAction for the clicked platform and then dismisses the dialog.
 */
package com.lorrelix.homeinn.dialog

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View

import com.umeng.analytics.MobclickAgent
import com.umeng.socialize.ShareAction
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.base.toast.BaseDialog

import java.io.File
import java.util.HashMap

class ScreenShareDialog(context: Context, theme: Int = R.style.AppDialog_tans_Bottom) : BaseDialog(context, theme) {
    private val view: View
    private var info = ""

    init {
        setBottomStyle()
        view = LayoutInflater.from(context).inflate(R.layout.dialog_share_screen, null, false)
        val listener = ShareClickListener()
        // Cancelling logs its own event instead of a share event.
        view.findViewById<View>(com.bthhotels.rulv.R.id.btn_done).setOnClickListener {
            MobclickAgent.onEvent(mContext, "screen_share_cancel")
            dismiss()
        }
        view.findViewById<View>(R.id.share_circle).setOnClickListener(listener)
        view.findViewById<View>(R.id.share_wechat).setOnClickListener(listener)
        view.findViewById<View>(R.id.share_sina).setOnClickListener(listener)
        view.findViewById<View>(R.id.share_email).setOnClickListener(listener)
        setContentViews(view)
    }

    /**
     * Expects a file path, which is wrapped in a File to build the shared image.
     */
    fun setShareData(data: String) {
        info = data
    }

    private inner class ShareClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            // With no path set, any share button just closes the dialog without sharing or
            // logging.
            if (info.isEmpty()) {
                dismiss()
            } else {
                // The dialog's context must be an Activity, otherwise this cast throws
                // ClassCastException.
                val action = ShareAction((mContext as Activity))
                val umImage = UMImage(context, File(info))
                // The type value sent with each event names the chosen platform; a view id
                // matching no branch shares nothing but still dismisses.
                when (v.id) {
                    R.id.share_sina -> {
                        val map = HashMap<String, String>()
                        map.put("type", "weibo")
                        MobclickAgent.onEvent(mContext, "screen_share", map)
                        action.setPlatform(SHARE_MEDIA.SINA).withMedia(umImage).share()
                    }
                    R.id.share_wechat -> {
                        val map = HashMap<String, String>()
                        map.put("type", "wechat")
                        MobclickAgent.onEvent(mContext, "screen_share", map)
                        action.setPlatform(SHARE_MEDIA.WEIXIN).withMedia(umImage).share()
                    }
                    R.id.share_circle -> {
                        val map = HashMap<String, String>()
                        map.put("type", "circle")
                        MobclickAgent.onEvent(mContext, "screen_share", map)
                        action.setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE).withMedia(umImage).share()
                    }
                    R.id.share_email -> {
                        val map = HashMap<String, String>()
                        map.put("type", "email")
                        MobclickAgent.onEvent(mContext, "screen_share", map)
                        action.setPlatform(SHARE_MEDIA.EMAIL).withMedia(umImage).share()
                    }
                }
                dismiss()
            }
        }
    }
}
