/*
 * Shows a full-screen, non-cancelable loading dialog with an animated GIF. The constructor
 * inflates the layout sized to the display, and onCreate picks the animation resource by asking
 * DateRangeUtil whether a promotion period is active. makeCancelable can be chained after
 * construction to let the user dismiss it with back or an outside touch.
 */
package com.lorrelix.homeinn.base.toast

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import com.lorrelix.homeinn.base.R
import com.lorrelix.homeinn.base.rom.DateRangeUtil
import com.lorrelix.homeinn.base.view.GifMovieView

class ProgressDialog(private val context: Context) : Dialog(context, R.style.AppDialog_Progress) {

    init {
        val display = DisplayMetrics()
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getMetrics(display)
        val layParams = ViewGroup.LayoutParams(display.widthPixels, display.heightPixels)
        val layout = LayoutInflater.from(this.context).inflate(R.layout.dialog_progress, null)
        setContentView(layout, layParams)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
    }

    fun makeCancelable(): ProgressDialog {
        setCancelable(true)
        setCanceledOnTouchOutside(true)
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both branches make the view visible and looping; only the movie resource differs.
        val gifView = findViewById<GifMovieView>(R.id.festival_progress) as GifMovieView
        if (DateRangeUtil.isPromotionPeriod()) {
            gifView.visibility = View.VISIBLE
            gifView.setOneShot(false)
            gifView.setMovieResource(R.drawable.festival_progress)
        } else {
            gifView.visibility = View.VISIBLE
            gifView.setOneShot(false)
            gifView.setMovieResource(R.drawable.normal_progress)
        }
    }

    override fun show() {
        // show does nothing once the Activity is finishing, and the cast requires an Activity
        // context.
        if (!(this.context as Activity).isFinishing) {
            super.show()
        }
    }

}
