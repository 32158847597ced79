/*
 * Bottom dialog offering two entries. Each one logs an analytics event with MobclickAgent, opens
 * WebViewActivity on a page under ServiceFactory.bikeShareBaseUrl and then closes the dialog; a
 * back button just closes it.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View

import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.WebViewActivity
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.base.toast.BaseDialog

class ScoreDialog(context: Context, theme: Int = R.style.AppDialog_tans_Bottom) : BaseDialog(context, theme) {
    init {
        setBottomStyle()
        // this.context is the dialog's own context, while the click handlers below use the
        // constructor's context parameter for events, strings and startActivity.
        val view = LayoutInflater.from(this.context).inflate(R.layout.dialog_score_sel, null, false);
        setCanceledOnTouchOutside(true)
        setContentViews(view)


        view.findViewById<View>(R.id.film_layout).setOnClickListener {
            MobclickAgent.onEvent(context, "danche_film")
            val intent = Intent(context, WebViewActivity::class.java)
            // The auth_code value is left as the %1$s format placeholder and the url is passed
            // unformatted, with need_token set to true alongside it.
            val url = "${ServiceFactory.bikeShareBaseUrl}rujia?auth_code=%1\$s&client_info=android"
            intent.putExtra("web_title", context.getString(R.string.label_film))
            intent.putExtra("url_data", url)
            intent.putExtra("need_token", true)
            context.startActivity(intent)
            dismiss()
        }

        view.findViewById<View>(R.id.match_layout).setOnClickListener {
            MobclickAgent.onEvent(context, "danche_match")
            val intent = Intent(context, WebViewActivity::class.java)
            // Same launch as the film entry, differing only in event name, title and the yanchu
            // path.
            val url = "${ServiceFactory.bikeShareBaseUrl}rujia/yanchu?auth_code=%1\$s&client_info=android"
            intent.putExtra("web_title", context.getString(R.string.label_match))
            intent.putExtra("url_data", url)
            intent.putExtra("need_token", true)
            context.startActivity(intent)
            dismiss()
        }

        view.findViewById<View>(com.bthhotels.rulv.R.id.back_btn).setOnClickListener {
            this@ScoreDialog.dismiss()
        }

    }
}
