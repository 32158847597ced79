/*
 * Shows a bottom-styled dialog with two NumberPickers, one for the month (1–12) and one for a
 * two-digit year. The init block presets both pickers from the current Calendar and wires the done
 * button. Callers register a callback with changeDate, and done hands that callback the picked
 * month and year before dismissing.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.view.View
import android.widget.NumberPicker
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.base.toast.BaseDialog
import java.util.Calendar

class GuaranteeDatePickDialog constructor(context: Context,
                                          theme: Int = R.style.AppDialog_White_Bottom)
    : BaseDialog(context, theme) {

    /**
     * Defaults to a no-op, so pressing done before changeDate is called still just dismisses the
     * dialog.
     */
    private var notifyChange: (month: Int, year: Int) -> Unit = { _: Int, _: Int ->
    }

    fun changeDate(lis: (month: Int, year: Int) -> Unit) {
        notifyChange = lis
    }

    var monthValue: Int
        get() = month.value
        set(value) {
            month.value = value
        }

    var yearValue: Int
        get() = year.value
        set(value) {
            year.value = value
        }

    private var month: NumberPicker
    private var year: NumberPicker

    init {
        setBottomStyle()
        val view = inflater.inflate(R.layout.dialog_date_picker, null, false)
        val instance = Calendar.getInstance()
        // Calendar.MONTH is zero-based, so adding one gives 1–12; March yields 3.
        val currentMonth = instance.get(Calendar.MONTH) + 1
        // in December the preselection rolls over to January of the next year
        val setMonth = if (currentMonth == 12) {
            1
        } else {
            currentMonth
        }
        month = view.findViewById(R.id.month_pick)
        month.maxValue = 12
        month.minValue = 1
        month.setFormatter { value -> String.format("%02d", value) }
        month.value = setMonth

        // Keeps only the last two digits of the year; in 2024 the picker spans 24 to 44.
        val calendarYear = instance.get(Calendar.YEAR) % 100
        year = view.findViewById(R.id.year_pick)
        year.maxValue = calendarYear + 20
        year.minValue = calendarYear
        year.setFormatter { value -> String.format("%02d", value) }
        // Zero-based 11 is December, matching the month rollover above so that January pairs with
        // the next year.
        val setYear = if (instance.get(Calendar.MONTH) == 11) {
            calendarYear + 1
        } else {
            calendarYear
        }
        year.value = setYear

        view.findViewById<View>(com.bthhotels.rulv.R.id.btn_done)
                .setOnClickListener {
                    // The year is passed as the two-digit picker value, not as a full calendar
                    // year.
                    notifyChange.invoke(month.value, year.value)
                    dismiss()
                }
        setContentViews(view)
    }


}
