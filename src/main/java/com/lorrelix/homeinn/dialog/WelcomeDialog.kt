/*
 * Builds a transparent welcome popup whose content area is sized from the screen metrics and
 * filled with a remote image through Glide. setLocationWelcome shows just the image.
 * setActivityWelcome also wires a detail button that opens ActDetailActivity with the channel's
 * code. The back button only dismisses the dialog.
 */
package com.lorrelix.homeinn.dialog

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.bumptech.glide.Glide
import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.ActDetailActivity
import com.lorrelix.homeinn.base.toast.BaseDialog
import com.lorrelix.homeinn.model.Channel

class WelcomeDialog(context: Context, theme: Int = R.style.AppDialog_Trans, private val itemClick: (Channel) -> Unit = {}) : BaseDialog(context, theme) {

    private lateinit var view: View
    private val contentHeight: Float

    init {
        view = inflater.inflate(R.layout.dialog_welcome, null, false)
        // The height is 35/67 of the screen; for example, a 1920 px tall screen gives 1003.58,
        // which is truncated to 1003 for the layout params.
        contentHeight = metrics.heightPixels * 35 / 67f
        setContentViews(view)
        // The width is 14/19 of the screen (1080 px gives 795), and the bottom margin is 3/67 of
        // the height (1920 px gives 85), placed below the content layout.
        val contentWidth = metrics.widthPixels * 14 / 19f
        val detailButtonHight = metrics.heightPixels * 3 / 67f
        val params = LinearLayout.LayoutParams(contentWidth.toInt(), contentHeight.toInt())
        params.setMargins(0, 0, 0, detailButtonHight.toInt())
        view.findViewById<View>(R.id.welcome_content_layout).layoutParams = params
        view.findViewById<View>(com.bthhotels.rulv.R.id.back_btn).setOnClickListener(object : View.OnClickListener {
            @Instrumented
            override fun onClick(view: View) {
                VdsAgent.onClick(this, view)
                dismiss()
            }
        })
    }

    fun setLocationWelcome(title: String?, image: String?): WelcomeDialog {
        view.findViewById<View>(R.id.welcome_activity_detail_btn).visibility = View.VISIBLE
        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        view.findViewById<View>(R.id.welcome_content_img).layoutParams = params
        // Glide is called only while the activity is not finishing, so no image request is tied to
        // an activity that is closing; a null image is passed as an empty string.
        val act = mContext as Activity?
        if (act != null && !act.isFinishing) {
            Glide.with(act).load(image?:"")
                    .placeholder(R.drawable.default_homeinns_icon).into(view.findViewById(R.id.welcome_content_img) as ImageView)
        }
        // Ends with the detail button hidden, so the location welcome offers no detail action.
        view.findViewById<View>(R.id.welcome_activity_detail_btn).visibility = View.GONE
        return this
    }

    fun setActivityWelcome(channel: Channel?): WelcomeDialog {
        view.findViewById<View>(R.id.welcome_activity_detail_btn).visibility = View.VISIBLE
        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        view.findViewById<View>(R.id.welcome_content_img).layoutParams = params
        val act = mContext as Activity?
        if (act != null && !act.isFinishing) {
            Glide.with(act).load(channel?.image ?: "")
                    .placeholder(R.drawable.default_homeinns_icon).into(view.findViewById(R.id.welcome_content_img) as ImageView)
        }
        // The channel code travels in the button's tag. A null channel or code stores an empty
        // string, so the click then starts nothing; otherwise the code is sent under the
        // "event_code" extra.
        view.findViewById<View>(R.id.welcome_activity_detail_btn).tag = channel?.code ?: ""
        view.findViewById<View>(R.id.welcome_activity_detail_btn).setOnClickListener(object : View.OnClickListener {
            @Instrumented
            override fun onClick(view: View) {
                VdsAgent.onClick(this, view)
                val tag = view.tag as String?
                if (!tag.isNullOrEmpty()) {
                    val intent = Intent(mContext, ActDetailActivity::class.java)
                    intent.putExtra("event_code", tag)
                    mContext.startActivity(intent)
                }
            }
        })
        return this
    }

}
