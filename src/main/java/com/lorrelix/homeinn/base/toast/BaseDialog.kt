/*
 * Provides a cancelable dialog base whose setters return this for chaining. Screen metrics are
 * read once at construction; setBottomStyle or setFullStyle places the window at the bottom and
 * stores conLay sized from those metrics, and setContentViews applies conLay only if it is already
 * set. A style method must therefore be called before setContentViews for its size to take effect.
 * show is skipped while the owning Activity is finishing.
 */
package com.lorrelix.homeinn.base.toast

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import com.lorrelix.homeinn.base.R

open class BaseDialog(context: Context, theme: Int = R.style.AppDialog) : Dialog(context, theme) {

    var mContext = context
    var metrics = DisplayMetrics()
    var conLay: ViewGroup.LayoutParams? = null
    val inflater: LayoutInflater = LayoutInflater.from(context)

    init {
        setCancelable(true)
        setCanceledOnTouchOutside(true)
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Metrics are filled only here, so a later rotation leaves widthPixels and heightPixels at
        // their first values.
        wm.defaultDisplay.getMetrics(metrics)
    }

    fun setContentViews(i: Int): BaseDialog {
        val view = LayoutInflater.from(mContext).inflate(i, null)
        if ((conLay) != null) setContentView(view, conLay) else setContentView(view)
        return this
    }


    fun setBottomStyle(): BaseDialog {
        setCanceledOnTouchOutside(true)
        val dialogWindow = window
        val lp = WindowManager.LayoutParams()
        lp.x = 0
        lp.y = -1000
        lp.gravity = Gravity.BOTTOM
        dialogWindow.attributes = lp
        dialogWindow.setBackgroundDrawable(ColorDrawable(Color.parseColor("#ffffff")))
        conLay = ViewGroup.LayoutParams(metrics.widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT)
        return this
    }

    fun setFullStyle(): BaseDialog {
        setCanceledOnTouchOutside(true)
        val dialogWindow = window
        val lp = WindowManager.LayoutParams()
        lp.x = 0
        lp.y = -1000
        lp.gravity = Gravity.BOTTOM
        dialogWindow.attributes = lp
        dialogWindow.setBackgroundDrawable(ColorDrawable(Color.parseColor("#ffffff")))
        // Unlike setBottomStyle, the content takes the full screen height as well as its width;
        // window placement is otherwise the same.
        conLay = ViewGroup.LayoutParams(metrics.widthPixels, metrics.heightPixels)
        return this
    }

    override fun show() {
        // The cast means the dialog needs an Activity context; any other Context throws
        // ClassCastException here.
        if (!(this.mContext as Activity).isFinishing) {
            super.show()
        }
    }

    fun setContentViews(v: View): BaseDialog {
        if ((conLay) != null) setContentView(v, conLay) else setContentView(v)
        return this
    }

}
