/*
 * Shows a bottom sheet of actions for a page held in a WebView: share to WeChat, WeChat moments,
 * SMS, Sina Weibo or email through the Umeng ShareAction API, reload the page, copy its link, or
 * open the link in another app. The caller passes the WebView with setWeb and an optional link,
 * title and description with setSpc. One shared listener reads these values at click time and
 * fills each blank one from the WebView's current URL or title. setWeb must run before any action
 * button is tapped, since webView is lateinit, and every action dismisses the dialog afterwards.
 */
package com.lorrelix.homeinn.dialog

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented
import com.umeng.socialize.ShareAction
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.base.toast.BaseDialog

class WebMoreDialog(context: Context, theme: Int = R.style.AppDialog_tans_Bottom) : BaseDialog(context, theme) {
    private lateinit var view: View
    private lateinit var webView: WebView
    //分享关键信息
    private var spcU: String? = null
    private var spcT: String? = null
    private var spcC: String? = null

    init {
        setBottomStyle()
        view = LayoutInflater.from(context).inflate(R.layout.dialog_web_more, null, false)
        setCanceledOnTouchOutside(true)
        setContentViews(view)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // One listener instance serves all eight action buttons and branches on the clicked view
        // id, while the done button only dismisses.
        val shareClickListener = ShareClickListener()
        view.findViewById<View>(com.bthhotels.rulv.R.id.btn_done).setOnClickListener(object : View.OnClickListener {
            @Instrumented
            override fun onClick(view: View) {
                VdsAgent.onClick(this, view)
                dismiss()

            }

        })
        view.findViewById<View>(R.id.share_circle).setOnClickListener(shareClickListener)
        view.findViewById<View>(R.id.share_wechat).setOnClickListener(shareClickListener)
        view.findViewById<View>(R.id.share_sms).setOnClickListener(shareClickListener)
        view.findViewById<View>(R.id.share_sina).setOnClickListener(shareClickListener)
        view.findViewById<View>(R.id.share_email).setOnClickListener(shareClickListener)
        view.findViewById<View>(R.id.refresh).setOnClickListener(shareClickListener)
        view.findViewById<View>(R.id.copy).setOnClickListener(shareClickListener)
        view.findViewById<View>(R.id.jump).setOnClickListener(shareClickListener)
    }

    fun setWeb(web: WebView) {
        webView = web
    }

    fun setSpc(su: String?, st: String?, sc: String?) {
        spcU = su
        spcT = st
        spcC = sc
    }


    private inner class ShareClickListener : View.OnClickListener {

        @Instrumented
        override fun onClick(v: View) {

            VdsAgent.onClick(this, v)
            // The dialog's context must be an Activity here, because ShareAction is built from it.
            val act = mContext as Activity
            val sharing = ShareAction(act)
            // Example: after setSpc(null, "Deals", ""), the card title is "Deals" and the
            // description, which is also the SMS and email text, is the page's current URL.
            val desc: String?
            if (spcC != null && spcC != "") {
                desc = spcC
            } else {
                desc = webView.url
            }
            val image = UMImage(context, R.drawable.share_icon)
            val url: String?
            if (webView.url.isNullOrEmpty()) {
                url = ""
            } else {
                url = webView.url
            }
            val web = UMWeb(url)
            web.setTitle(if (spcT != null && spcT != "") spcT else webView.title)
            web.setThumb(image)
            web.setDescription(desc)
            // The media and text above are built before this branch even for refresh, copy and
            // jump, which do not use them.
            when (v.id) {
                R.id.share_wechat -> {
                    sharing.setPlatform(SHARE_MEDIA.WEIXIN).withMedia(web).share()
                }
                R.id.share_circle -> {
                    sharing.setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE).withMedia(web).share()
                }
                // SMS and email send only the description text, not the web card with its title
                // and thumbnail.
                R.id.share_sms -> {
                    sharing.setPlatform(SHARE_MEDIA.SMS).withText(desc).share()
                }
                R.id.share_sina -> {
                    sharing.setPlatform(SHARE_MEDIA.SINA).withMedia(web).share()
                }
                R.id.share_email -> {
                    sharing.setPlatform(SHARE_MEDIA.EMAIL).withText(desc).share()
                }
                R.id.refresh -> {
                    webView.reload()
                }
                R.id.copy -> {
                    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // 将文本内容放到系统剪贴板里。
                    val mClipData: ClipData
                    // The explicit link takes priority over the page URL, and the clip is labeled
                    // "text".
                    if (!spcU.isNullOrEmpty()) {
                        mClipData = ClipData.newPlainText("text", spcU)
                    } else {
                        mClipData = ClipData.newPlainText("text", webView.url)
                    }
                    cm.primaryClip = mClipData

                }
                R.id.jump -> {
                    val intent = Intent(Intent.ACTION_VIEW)
                    // If both spcU and the page URL are empty, no activity starts, but the dialog
                    // is still dismissed below.
                    if (!spcU.isNullOrEmpty()) {
                        intent.data = Uri.parse(spcU)
                        context.startActivity(intent)
                    } else if (!webView.url.isNullOrEmpty()) {
                        intent.data = Uri.parse(webView.url)
                        context.startActivity(intent)
                    }

                }
            }

            dismiss()
        }

    }

}
