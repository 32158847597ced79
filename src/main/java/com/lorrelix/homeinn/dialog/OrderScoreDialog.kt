/*
 * Bottom dialog for choosing one score/price option or the "不使用" row, which is tagged -1.
 * setScoreOption fills the container with one row for each option within both limits, tags it with
 * its index in the given array, then appends the "不使用" row. Tapping a row calls setCheckerView,
 * which records currentPos and moves the checker mark. The done button passes currentPos to lis
 * and dismisses, while the left button dismisses without calling lis. If setScoreOption was never
 * called, done reports -1.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.BookingInfo
import com.lorrelix.homeinn.base.toast.BaseDialog

class OrderScoreDialog(context: Context, theme: Int = R.style.AppDialog_tans_Bottom, lis: (Int) -> Unit) : BaseDialog(context, theme) {


    /**
     * -1 means the "不使用" row; any other value is an index into the option array, not a child
     * position in container.
     */
    var currentPos = -1

    var container: LinearLayout

    init {
        setBottomStyle()
        val view = inflater.inflate(R.layout.dialog_order_score_choice, null, false)
        setCanceledOnTouchOutside(true)
        setContentViews(view)

        container = view.findViewById<LinearLayout>(R.id.score_container)

        view.findViewById<View>(R.id.btn_left).setOnClickListener {
            dismiss()
        }

        view.findViewById<View>(com.bthhotels.rulv.R.id.btn_done).setOnClickListener {
            lis(currentPos)
            dismiss()
        }


    }

    fun setScoreOption(option: Array<BookingInfo.ScorePrice>, maxScore: Int, maxPrice: Int, currentPos: Int) {

        // Clearing first means repeated calls rebuild the list instead of appending to it.
        container.removeAllViews()

        this.currentPos = currentPos

        option.forEachIndexed { index, s ->

            if (s.price <= maxPrice && s.score <= maxScore) {
                val item = inflater.inflate(R.layout.item_score_option, null, false)
                item.tag = index
                item.findViewById<TextView>(R.id.score_name_text).text = mContext.getString(R.string.score_sel_format, s.score.toString(), s.price.toString())
                // If currentPos names a filtered-out option, no row starts checked.
                item.findViewById<View>(R.id.checker).isSelected = (index == this.currentPos)
                item.setOnClickListener {
                    (it.tag as Int).let {
                        setCheckerView(it)
                    }
                }
                container.addView(item)
            }

        }

        // The "不使用" row is always added last, even when no option passed the limits.
        val item = inflater.inflate(R.layout.item_score_option, null, false)
        item.tag = -1
        item.findViewById<TextView>(R.id.score_name_text).text = "不使用"
        item.findViewById<View>(R.id.checker).isSelected = (-1 == this.currentPos)
        item.setOnClickListener {
            (it.tag as Int).let {
                setCheckerView(it)
            }
        }
        container.addView(item)

    }

    private fun setCheckerView(pos: Int) {
        currentPos = pos
        // dec() gives the last child index; an empty container gives -1 and the loop is skipped.
        container.childCount.dec().let {
            if (it >= 0) {
                (0..it).forEach { it ->
                    val v = container.getChildAt(it)
                    val p = v.tag as Int
                    // Only the row whose tag equals pos is marked, and every other row is cleared.
                    v.findViewById<View>(R.id.checker).isSelected = pos == p
                }
            }
        }

    }

}
