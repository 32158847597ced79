/*
 * Shows a bottom dialog of sort options in a RadioGroup and keeps the chosen option as a short
 * code in sort. The group's change listener maps each radio id to its code. setSortCheck goes the
 * other way, from a code to a radio, and setSortSupport shows or hides the distance option.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.view.View
import android.widget.RadioGroup

import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.base.toast.BaseDialog

class HotelSortDialog(
    context: Context,
    theme: Int = R.style.AppDialog_tans_Bottom,
    val done: (String) -> Unit = {}
) : BaseDialog(context, theme) {
    // Holds the recommended order until a radio is checked or setSortCheck runs.
    private var sort = "rec"
    private val filterView: View
    private val sortGroup: RadioGroup

    init {
        setBottomStyle()
        filterView = inflater.inflate(R.layout.dialog_sort_choice, null, false)
        setContentViews(filterView)
        sortGroup = filterView.findViewById<RadioGroup>(R.id.sort_group)
        // Any id other than the six listed leaves sort unchanged.
        sortGroup.setOnCheckedChangeListener { group, checkedId ->
            when (checkedId) {
                R.id.search_tab_distance -> {
                    sort = "dis"
                }
                R.id.search_tab_recommend -> {
                    sort = "rec"
                }
                R.id.search_tab_price_asc -> {
                    sort = "price_up"
                }
                R.id.search_tab_price_dsc -> {
                    sort = "price_down"
                }
                R.id.search_tab_score -> {
                    sort = "score"
                }
                R.id.search_tab_vas -> {
                    sort = "vas"
                }
            }
        }
    }

    fun setSortCheck(filter: String) {
        when (filter) {
            "rec" -> sortGroup.check(R.id.search_tab_recommend)
            "price_up" -> sortGroup.check(R.id.search_tab_price_asc)
            "price_down" -> sortGroup.check(R.id.search_tab_price_dsc)
            "dis" -> sortGroup.check(R.id.search_tab_distance)
            "vas" -> sortGroup.check(R.id.search_tab_vas)
            "score" -> sortGroup.check(R.id.search_tab_score)
        }
        // This runs even when no case matched, so an unknown code such as "xyz" leaves the checked
        // radio as it was but still becomes sort; for a known code it equals what the listener
        // stores.
        sort = filter
    }

    // Hides the distance radio and its divider together; a distance choice that is already checked
    // stays checked and stays in sort.
    fun setSortSupport(sup: Boolean) {
        sortGroup.findViewById<View>(R.id.search_tab_distance).visibility = if (sup) View.VISIBLE else View.GONE
        sortGroup.findViewById<View>(R.id.distance_split).visibility = if (sup) View.VISIBLE else View.GONE
    }
}
