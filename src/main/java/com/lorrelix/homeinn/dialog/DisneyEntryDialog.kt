/*
 * Shows a dialog that closes on an outside touch and holds an image, a description, an optional
 * tip that opens ActDetailActivity, and confirm and cancel buttons. The init block inflates the
 * layout once into conView and sizes the image. Each chained setter then finds its views in that
 * same conView and returns the dialog, so the setters can be called in any order.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.ActDetailActivity
import com.lorrelix.homeinn.base.toast.BaseDialog

class DisneyEntryDialog constructor(context: Context, theme: Int = R.style.AppDialog_tans_Bottom) : BaseDialog(context, theme) {
    /**
     * Only the ratio height/width of these two values is used, to size the image.
     */
    private val width = 84.0f
    private val height = 25.0f
    private val conView: View

    init {
        setBottomStyle()
        setCanceledOnTouchOutside(true)
        val layoutInflater = LayoutInflater.from(this.context)
        conView = layoutInflater.inflate(R.layout.dialog_disney_entry, null, false)
        setContentViews(conView)
        // The image fills the screen width, and its height is width*25/84, truncated: a width of
        // 1080 px gives 27000/84 = 321.4, so 321 px.
        val layoutParams = FrameLayout.LayoutParams(metrics.widthPixels, (metrics.widthPixels * height / width).toInt())
        conView.findViewById<View>(R.id.disney_image).layoutParams = layoutParams
        conView.findViewById<View>(R.id.cancel_btn).setOnClickListener { dismiss() }
    }

    fun setImage(image: String): DisneyEntryDialog {
        Glide.with(mContext).load(image).into(conView.findViewById<View>(R.id.disney_image) as ImageView)
        return this
    }

    fun setCode(url: String): DisneyEntryDialog {
        // An empty code hides the tip and swaps in an empty listener, so a listener set by an
        // earlier call no longer fires.
        if (url.isEmpty()) {
            conView.findViewById<View>(R.id.disney_tip).visibility = View.GONE
            conView.findViewById<View>(R.id.disney_tip).setOnClickListener { }
        } else {
            conView.findViewById<View>(R.id.disney_tip).visibility = View.VISIBLE
            conView.findViewById<View>(R.id.disney_tip).setOnClickListener {
                val intent = Intent(mContext, ActDetailActivity::class.java)
                val bundle = Bundle()
                // The code string is sent to ActDetailActivity under the extra key event_code.
                bundle.putSerializable("event_code", url)
                intent.putExtras(bundle)
                mContext.startActivity(intent)
            }
        }
        return this
    }

    fun setDesc(desc: String): DisneyEntryDialog {
        conView.findViewById<TextView>(R.id.disney_desc).text = desc
        return this
    }

    fun setConfirm(confirm: View.OnClickListener): DisneyEntryDialog {
        conView.findViewById<View>(R.id.confirm_btn).setOnClickListener(confirm)
        return this
    }
}
