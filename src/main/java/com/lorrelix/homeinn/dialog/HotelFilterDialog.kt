/*
 * Builds a bottom dialog that lists the filters from LocalDataStore as checkable rows and reports
 * the chosen ones through the done callback. Each row's click toggles a flag stored on its view.
 * It also adds the filter to selFilters, keyed by its parameter, or removes it. filterViews maps
 * each filter to its row so setFilters can redraw the check marks later. The left button empties
 * the selection before reporting it, the done button reports it unchanged, and both then dismiss
 * the dialog.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.FilterItem
import com.lorrelix.homeinn.util.LocalDataStore
import com.lorrelix.homeinn.base.toast.BaseDialog

import java.util.HashMap

class HotelFilterDialog(
    context: Context,
    theme: Int = R.style.AppDialog_tans_Bottom,
    private val done: (HashMap<String, FilterItem>) -> Unit = {}
) : BaseDialog(context, theme) {
    // Selected filters are keyed by parameter, so two filters that share a parameter occupy one
    // slot and the later tap wins.
    private var selFilters = hashMapOf<String, FilterItem>()
    private val filterViews = hashMapOf<FilterItem, View>()

    init {
        setBottomStyle()
        selFilters = hashMapOf()
        filterViews.clear()
        val view = inflater.inflate(R.layout.dialog_filter_choice, null, false)
        setContentViews(view)
        val filterGroup = view.findViewById<ViewGroup>(R.id.filter_group)
        filterGroup.removeAllViews()
        filterViews.clear()
        LocalDataStore.getFilters(context).let {
            if (it.isNotEmpty()) {
                for (filter in it) {
                    val item = inflater.inflate(R.layout.item_checker, null, false)
                    val checkLayout = item.findViewById<View>(com.bthhotels.rulv.R.id.check_layout)
                    // tag_first holds the filter, tag_second its current checked state
                    checkLayout.setTag(R.id.tag_first, filter)
                    checkLayout.setTag(R.id.tag_second, false)
                    val nameTv = checkLayout.findViewById<TextView>(R.id.check_text)
                    nameTv.text = filter.name
                    // Example: the first tap reads false, stores the filter and shows the mark; a
                    // second tap reads true, removes the filter and hides the mark.
                    checkLayout.setOnClickListener {
                        val itemData = it.getTag(R.id.tag_first) as FilterItem
                        val flag = it.getTag(R.id.tag_second) as Boolean
                        val select = !flag
                        if (select) {
                            selFilters[itemData.parameter] = itemData
                        } else {
                            selFilters.remove(itemData.parameter)
                        }
                        item.findViewById<View>(R.id.check_tag).isSelected = select
                        it.setTag(R.id.tag_second, select)
                    }
                    filterViews[filter] = item
                    filterGroup.addView(item)
                }
            }
        }
        view.findViewById<View>(R.id.btn_left).setOnClickListener {
            selFilters.clear()
            // done receives the dialog's own map rather than a copy, and at this point that map is
            // already empty.
            done(selFilters)
            dismiss()
        }
        view.findViewById<View>(com.bthhotels.rulv.R.id.btn_done).setOnClickListener {
            done(selFilters)
            dismiss()
        }
    }

    // Clears every row's mark, then marks each row whose FilterItem appears among the values of f;
    // values with no matching row are ignored.
    fun setFilters(f: HashMap<String, FilterItem>) {
        for (v in filterViews.values) {
            v.findViewById<ImageView>(R.id.check_tag).isSelected = false
        }
        f.values
            .filter { filterViews[it] != null }
            .forEach { filterViews[it]!!.findViewById<View>(R.id.check_tag).isSelected = true }
    }
}
