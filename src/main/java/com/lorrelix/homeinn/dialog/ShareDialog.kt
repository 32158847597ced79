/*
 * Shows a bottom-style dialog that shares one hotel through WeChat, WeChat Moments, Sina Weibo,
 * SMS or email, or copies its page link. The caller stores the hotel with setShareContent before a
 * button is tapped. All six share buttons use one listener. That listener builds a web card and a
 * formatted text from the stored hotel, picks the target by the tapped view's id, and then closes
 * the dialog.
 */
package com.lorrelix.homeinn.dialog

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented
import com.umeng.socialize.ShareAction
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.HotelInfo
import com.lorrelix.homeinn.base.toast.BaseDialog

class ShareDialog(context: Context, theme: Int = R.style.AppDialog_tans_Bottom) : BaseDialog(context, theme) {
    /**
     * Null until setShareContent is called; a share tap while it is null only closes the dialog.
     */
    private var info: HotelInfo? = null
    private val view: View

    init {
        setBottomStyle()
        view = LayoutInflater.from(context).inflate(R.layout.dialog_share, null, false)
        val listener = ShareClickListener()
        // The done button only closes the dialog and shares nothing.
        view.findViewById<View>(com.bthhotels.rulv.R.id.btn_done).setOnClickListener(object : View.OnClickListener {
            @Instrumented
            override fun onClick(v: View) {
                VdsAgent.onClick(this, v)
                dismiss()
            }
        })
        view.findViewById<View>(R.id.share_circle).setOnClickListener(listener)
        view.findViewById<View>(R.id.share_wechat).setOnClickListener(listener)
        view.findViewById<View>(R.id.share_sms).setOnClickListener(listener)
        view.findViewById<View>(R.id.share_sina).setOnClickListener(listener)
        view.findViewById<View>(R.id.share_copy).setOnClickListener(listener)
        view.findViewById<View>(R.id.share_email).setOnClickListener(listener)
        setContentViews(view)
    }

    /**
     * Keeps a reference to the hotel; a later call replaces the hotel used by the next tap.
     */
    fun setShareContent(hotel: HotelInfo) {
        info = hotel
    }

    private inner class ShareClickListener : View.OnClickListener {
        @Instrumented
        override fun onClick(v: View) {
            VdsAgent.onClick(this, v)
            if (info == null) {
                dismiss()
                return
            }
            // mContext must be an Activity, or this cast throws ClassCastException before anything
            // is shared.
            val share = ShareAction(mContext as Activity)
            // The formatter gets name, address, tel and page URL in that order; a hotel code of
            // 123 gives a URL ending in /hotels/123.
            val content = context.getString(R.string.share_content_formatter, info!!.name, info!!.address, info!!.tel,
                    "http://m.hotels.example/hotels/" + info!!.code)
            val url = "http://m.hotels.example/hotels/" + info!!.code
            val web = UMWeb(url)
            val avatar = info!!.avatar
            var image: UMImage
            // A null or empty avatar falls back to the bundled share_icon; otherwise the avatar's
            // string form is passed to UMImage.
            if (avatar == null || avatar.isEmpty()) {
                image = UMImage(context, R.drawable.share_icon)
            } else {
                image = UMImage(context, avatar.toString())
            }
            web.setThumb(image)
            web.setTitle(info!!.name)
            web.setDescription(content)
            // WeChat, Moments and Sina get the web card, SMS and email get only the text, and copy
            // puts only the URL on the clipboard without using the ShareAction.
            when (v.id) {
                R.id.share_wechat -> {
                    share.setPlatform(SHARE_MEDIA.WEIXIN)
                    share.withMedia(web).share()
                }
                R.id.share_circle -> {
                    share.setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                    share.withMedia(web).share()
                }
                R.id.share_sina -> {
                    share.setPlatform(SHARE_MEDIA.SINA)
                    share.withMedia(web).share()
                }
                R.id.share_sms -> {
                    share.setPlatform(SHARE_MEDIA.SMS)
                    share.withText(content).share()
                }
                R.id.share_copy -> {
                    val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clipData = ClipData.newPlainText("text", "http://m.hotels.example/hotels/" + info!!.code)
                    clipboardManager.setPrimaryClip(clipData)
                }
                R.id.share_email -> {
                    share.setPlatform(SHARE_MEDIA.EMAIL)
                    share.withText(content).share()
                }
            }
            // Runs after every branch, including an id that matches no case.
            dismiss()
        }
    }
}
