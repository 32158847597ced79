/*
 * Builds a centered dialog whose content box and image are sized from the screen in metrics. A
 * caller restyles and wires its right button through credit. left_btn only dismisses.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.base.toast.BaseDialog
import com.lorrelix.homeinn.view.RoundImageView

class CreditDialog(context: Context, theme: Int = R.style.AppDialog_Trans) : BaseDialog(context, theme) {

    private var view: View
    private val contentHeight: Float

    init {
        view = inflater.inflate(R.layout.dialog_credit, null, false)
        // Example on a 1340-pixel-high screen: 1340 * 35 = 46900, then / 67.0f = 700.0 px. The Int
        // product is taken before the float division.
        contentHeight = metrics.heightPixels * 35 / 67.0f

        setContentViews(view)
        // On a 1080-pixel-wide screen this gives 15120 / 19 = 795.8, which toInt truncates to 795
        // px. The bottom margin on a 1340 px screen is 1340 * 3 / 67 = 60 px.
        val contentWidth = metrics.widthPixels * 14 / 19.0f
        val contentBottomMargin = metrics.heightPixels * 3 / 67.0f
        var param = LinearLayout.LayoutParams(contentWidth.toInt(), contentHeight.toInt())
        param.setMargins(0, 0, 0, contentBottomMargin.toInt())
        view.findViewById<View>(R.id.credit_content_layout).layoutParams = param

        // The height keeps a 64:36 ratio to the unrounded width: 795.8 / 64 * 36 = 447.6, so 447
        // px.
        val imageHeight = contentWidth / 64.0f * 36.0f
        param = LinearLayout.LayoutParams(contentWidth.toInt(), imageHeight.toInt())
        view.findViewById<View>(R.id.manual_image).layoutParams = param
        // 8 dp is converted to pixels with the density in metrics, then passed as the first two
        // radii with zero for the other two.
        val radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0f, metrics)
        (view.findViewById<View>(R.id.manual_image) as RoundImageView).setCornerRadii(radius, radius, 0.0f, 0.0f)

        view.findViewById<View>(R.id.left_btn).setOnClickListener { dismiss() }
    }

    /**
     * str picks one of two label and background pairs. The listener is replaced on each call, runs
     * click and then dismisses. Returning this allows chaining before show.
     */
    fun credit(str: Boolean, click: () -> Unit = {}): CreditDialog {
        //改变得分活动的样式
        if (str) {
            (view.findViewById<View>(com.bthhotels.rulv.R.id.right_btn) as TextView).text = "不参与"
            view.findViewById<View>(com.bthhotels.rulv.R.id.right_btn).setBackgroundResource(R.drawable.special_round_btn)
        } else {
            (view.findViewById<View>(com.bthhotels.rulv.R.id.right_btn) as TextView).text = "立即参与"
            view.findViewById<View>(com.bthhotels.rulv.R.id.right_btn).setBackgroundResource(R.drawable.origin_round_btn)
        }
        view.findViewById<View>(com.bthhotels.rulv.R.id.right_btn).setOnClickListener {
            click()
            dismiss()
        }
        return this
    }

}
