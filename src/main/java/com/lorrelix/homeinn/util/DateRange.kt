/*
 * Holds a shared three-slot Calendar array. Slot 0 is the day the array was built, and slots 1 and
 * 2 are a selected start and end. setRange overwrites the selection, and refresh rebuilds the
 * whole array once the calendar day changes.
 */
package com.lorrelix.homeinn.util

import java.util.Calendar

object DateRange {
    /**
     * 存放今日和承住时间
     */
    @JvmField
    var range = buildRange()

    fun setRange(first: Calendar, last: Calendar) {
        range[1] = first
        range[2] = last
    }

    fun getRange(): Array<Calendar> {
        return range
    }

    /**
     * Returns true only when a new day forced a rebuild; a short array is also rebuilt but reports
     * false.
     */
    fun refresh(): Boolean {
        if (range.size < 3) {
            range = buildRange()
            return false
        }
        val c = Calendar.getInstance()
        if (c.get(Calendar.YEAR) == range[0].get(Calendar.YEAR) &&
            c.get(Calendar.DAY_OF_YEAR) == range[0].get(Calendar.DAY_OF_YEAR)
        ) {
            //同一天啥都不干
            return false
        } else {
            // 日期过了，刷新
            range = buildRange()
            return true
        }
    }

    /**
     * Start is today at 00:00:00 and end is tomorrow at 23:59:59, and slots 0 and 1 share one
     * object. roll does not carry into the year, so Dec 31 is moved to Jan 1 explicitly.
     */
    fun buildRange(): Array<Calendar> {
        val start = Calendar.getInstance().apply {
            this[Calendar.HOUR_OF_DAY] = 0
            this[Calendar.MINUTE] = 0
            this[Calendar.SECOND] = 0
        }

        val end = Calendar.getInstance().apply {
            this[Calendar.HOUR_OF_DAY] = 23
            this[Calendar.MINUTE] = 59
            this[Calendar.SECOND] = 59

            if (this[Calendar.MONTH] == Calendar.DECEMBER && this[Calendar.DAY_OF_MONTH] == 31) {
                roll(Calendar.YEAR, 1)
                this[Calendar.DAY_OF_YEAR] = 1
            } else {
                roll(Calendar.DAY_OF_YEAR, 1)
            }
        }

        return arrayOf(start, start, end)
    }
}
