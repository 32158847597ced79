/*
 * Shows a fixed-size dialog with a title, a description and two buttons, set up through chained
 * calls that each return the same dialog. The layout is inflated and sized once in init, and
 * title, content and speed only change views afterwards, so they can be called in any order before
 * the dialog is shown.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.text.Spanned
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.base.toast.BaseDialog

class SpeedDialog(context: Context, theme:Int = R.style.AppDialog_Trans):BaseDialog(context,theme){

    private var view:View = inflater.inflate(R.layout.dialog_speed_up,null,false)

    /**
     * Height is 35/67 of the screen height; a 1920 px screen gives 67200/67, about 1002.99, which
     * init truncates to 1002.
     */
    private val contentHeight = metrics.heightPixels*(35).toFloat()/(67).toFloat()

    init {
        setContentViews(view)
        // The Int product is taken first and then divided as a float, so a 1080 px width gives
        // 15120/19, about 795.8, which becomes 795.
        val width = metrics.widthPixels*14/19.toFloat()
        // The bottom gap is 3/67 of the screen height, so 1920 px gives 5760/67, truncated to 85.
        val marginBottom = metrics.heightPixels* 3/67.toFloat()
        val layout = LinearLayout.LayoutParams(width.toInt(),contentHeight.toInt())
        layout.setMargins(0,0,0,marginBottom.toInt())
        view.findViewById<View>(R.id.speed_content_layout).layoutParams = layout
        // The left button only closes the dialog; the right button gets its label and action in
        // speed.
        view.findViewById<View>(R.id.left_btn).setOnClickListener {
            dismiss()
        }
    }

    fun title(str:String):SpeedDialog{
        view.findViewById<TextView>(R.id.speed_dialog_title).setText(str)
        return this
    }

    fun content(str:String):SpeedDialog{
        view.findViewById<TextView>(R.id.speed_desc_text).setText(str)
        return this
    }

    fun content(str:Spanned):SpeedDialog{
        view.findViewById<TextView>(R.id.speed_desc_text).setText(str)
        return this
    }

    /**
     * joined picks the right button's label and background. Each call replaces the button's
     * listener, which runs click first and then closes the dialog, so a callback still sees the
     * dialog open.
     */
    fun speed(joined: Boolean, click: () ->Unit ={}):SpeedDialog{
        if(joined){

            view.findViewById<TextView>(com.bthhotels.rulv.R.id.right_btn).text = "不参与"
            view.findViewById<View>(com.bthhotels.rulv.R.id.right_btn).setBackgroundResource(R.drawable.special_round_btn)
        }else{
            view.findViewById<TextView>(com.bthhotels.rulv.R.id.right_btn).text = "立即参与"
            view.findViewById<View>(com.bthhotels.rulv.R.id.right_btn).setBackgroundResource(R.drawable.origin_round_btn)
        }
        view.findViewById<View>(com.bthhotels.rulv.R.id.right_btn).setOnClickListener {
            click()
            dismiss()
        }
        return this
    }
}
