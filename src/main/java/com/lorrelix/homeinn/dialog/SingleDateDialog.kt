/*
 * Shows a bottom-sheet dialog with a scrolling list of month grids, from the start date supplied
 * by DateRange through the last day of the following month, and lets the user tap one enabled day.
 * Each time the dialog starts, freshDate rebuilds the date window and a fresh DateTextAdapter,
 * which draws every month row and marks the picked day. A tap stores the day in cur, redraws the
 * list, and after 500 ms the handler can pass the adapter's first and last days back to DateRange.
 * Callers read the pick through date, and must call setDateTitle before the dialog is first shown.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.content.res.ResourcesCompat
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.base.toast.BaseDialog
import com.lorrelix.homeinn.util.DateRange
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class SingleDateDialog(context: Context, theme: Int = R.style.AppDialog_tans_Bottom) : BaseDialog(context, theme) {

    /**
     * Shows one row per month; its adapter is replaced on every onStart.
     */
    private var listView: ListView
    private lateinit var adapter: DateTextAdapter
    private var startDate: Calendar
    private var endDate: Calendar? = null
    /**
     * The picked day. It begins as the initial start date and survives freshDate, so a later show
     * still marks the earlier pick.
     */
    private var cur: Calendar
    /**
     * Shared by every day cell so seven cells fill the screen width; the height of -1 is
     * MATCH_PARENT.
     */
    private var layoutParams: LinearLayout.LayoutParams
    private var clickable = true
    /**
     * String resource for the description line, applied only in onCreate.
     */
    private var text = R.string.label_disney_date_choice

    init {
        setBottomStyle()
        setContentViews(inflater.inflate(R.layout.dialog_date_strategy, null, false))
        listView = findViewById<View>(R.id.date_rv) as ListView
        startDate = DateRange.buildRange()[1]
        cur = startDate
        // Example: a 1080 px wide screen gives day cells 154 px wide.
        layoutParams = LinearLayout.LayoutParams((metrics.widthPixels / 7), -1)
    }

    /**
     * Runs once on first show, so a title set with setDateTitle after that is not displayed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<View>(R.id.date_tip_text).visibility = View.GONE
        findViewById<View>(R.id.date_warning_text).visibility = View.GONE
        (findViewById<View>(R.id.date_desc_text) as TextView).setText(text)
    }

    /**
     * Recomputes the window and adapter on every show, so the selectable range follows the current
     * date.
     */
    override fun onStart() {
        super.onStart()
        freshDate()
        clickable = true
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the dialog, so the
     * update runs there.
     */
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                MSG_UPDATE -> {
                    // Forwards the range only when both ends are set; otherwise it just re-enables
                    // taps.
                    if (adapter.first != null && adapter.last != null) {
                        DateRange.setRange(adapter.first!!, adapter.last!!)
                    }
                    clickable = true
                }
            }
        }
    }

    /**
     * Wires the done button to run the caller's listener and then dismiss. Returns this for
     * chaining.
     */
    fun setDoneButton(listener: View.OnClickListener?): SingleDateDialog {
        findViewById<View>(com.bthhotels.rulv.R.id.btn_done).setOnClickListener {
            listener?.onClick(it)
            dismiss()
        }
        return this
    }

    /**
     * Sets endDate to 23:59:59 on the last day of the month after startDate's month, then rebuilds
     * the adapter around cur.
     */
    private fun freshDate() {
        startDate = DateRange.buildRange()[1]
        val sm: Int = startDate.get(Calendar.MONTH)
        endDate = Calendar.getInstance()
        // avoid rolling over into a later month when today's day does not exist in the target month
        endDate!!.set(Calendar.DAY_OF_MONTH, 1)
        // Months are 0-based, so 11 is December and the end month wraps to January of the next
        // year.
        if (sm < 11) {
            endDate!!.set(Calendar.MONTH, sm + 1)
            endDate!!.set(Calendar.YEAR, startDate.get(Calendar.YEAR))
            // Example: a start in March 2024 gives 2024-04-30 23:59:59.
            val mxd = endDate!!.getActualMaximum(Calendar.DAY_OF_MONTH)
            endDate!!.set(Calendar.DAY_OF_MONTH, mxd)
            endDate!!.set(Calendar.HOUR_OF_DAY, 23)
            endDate!!.set(Calendar.MINUTE, 59)
            endDate!!.set(Calendar.SECOND, 59)
        } else {
            endDate!!.set(Calendar.MONTH, 0)
            // January always has 31 days, so reading the maximum before the year is set gives the
            // same result.
            val mxd = endDate!!.getActualMaximum(Calendar.DAY_OF_MONTH)
            endDate!!.set(Calendar.DAY_OF_MONTH, mxd)
            endDate!!.set(Calendar.YEAR, startDate.get(Calendar.YEAR) + 1)
            endDate!!.set(Calendar.HOUR_OF_DAY, 23)
            endDate!!.set(Calendar.MINUTE, 59)
            endDate!!.set(Calendar.SECOND, 59)
        }
        adapter = DateTextAdapter()
        adapter.setDateText(cur)
        listView.adapter = adapter
    }

    /**
     * Example: a pick of 5 April 2024 gives "2024-04-05".
     */
    val date: String get() {
        return format.format(cur.time)
    }

    fun setDateTitle(title: Int) {
        text = title
    }

    private inner class DateTextAdapter : BaseAdapter() {

        /**
         * Both ends of the marked range. The handler sends them to DateRange only when both are
         * non-null.
         */
        var first: Calendar? = null
        var last: Calendar? = null
        private val listener = DateClickListener()
        private val firstYear = startDate.get(Calendar.YEAR)
        /**
         * Captured when the adapter is built; freshDate sets startDate first, so these match the
         * current window. firstMonth is 1-based.
         */
        private val firstMonth = startDate.get(Calendar.MONTH) + 1

        fun setDateText(firstSel: Calendar) {
            this.first = firstSel
            notifyDataSetChanged()
        }

        /**
         * Counts months from start to end inclusive across a year wrap. Example: December to
         * January gives 0 + 12 - 11 + 1 = 2. Under freshDate's window it is always 2.
         */
        override fun getCount(): Int {
            val lastMonth = endDate!!.get(Calendar.MONTH)
            val firstMonth = startDate.get(Calendar.MONTH)
            if (firstMonth > lastMonth) {
                return lastMonth + 12 - firstMonth + 1
            }
            return lastMonth - firstMonth + 1
        }

        override fun getItem(position: Int): Calendar {
            val cal = Calendar.getInstance()

            return cal
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var row: View? = convertView
            if (row == null) {
                row = inflater.inflate(R.layout.item_month_date, null, false)
            }

            val weekContainer = row!!.findViewById<View>(R.id.date_container) as ViewGroup
            // Maps the 1-based sum back to 1..12. Example: firstMonth 12 at position 1 gives 13 %
            // 12 = 1, January, and the year test gives firstYear + 1. At position 0, 12 % 12 == 0
            // keeps December in firstYear.
            val month: Int = if ((firstMonth + position) % 12 == 0) 12 else (firstMonth + position) % 12
            val year: Int = if ((firstMonth + position) / 12 != 0 && (firstMonth + position) % 12 != 0) firstYear + 1 else firstYear
            val title = row.findViewById<View>(R.id.month_text) as TextView
            title.text = context.getString(R.string.date_act_month_format, year, month)
            val calendar = Calendar.getInstance()
            calendar.set(Calendar.DAY_OF_MONTH, 1)
            calendar.set(Calendar.YEAR, year)
            calendar.set(Calendar.MONTH, month - 1)

            // With Sunday first and a one-day minimum, partial first and last weeks count, so
            // maxWeek is the number of grid rows needed.
            calendar.firstDayOfWeek = Calendar.SUNDAY
            calendar.minimalDaysInFirstWeek = 1
            val maxWeek: Int = calendar.getActualMaximum(Calendar.WEEK_OF_MONTH)
            val maxDay: Int = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
            calendar.set(Calendar.DAY_OF_MONTH, 1)

            //show or hide weeks
            for (i in 0 until weekContainer.childCount) {
                val v = weekContainer.getChildAt(i)
                v.visibility = if (i < maxWeek) View.VISIBLE else View.GONE
            }

            // fill weeks
            for (i in 0 until maxWeek) {
                val od = weekContainer.getChildAt(i)
                val dc = od.findViewById<View>(R.id.date_text_cnt) as ViewGroup
                val extra = od.findViewById<View>(R.id.extra_layout) as ViewGroup
                val extraView = od.findViewById<View>(R.id.extra_view_layout) as ViewGroup
                val extraBg = od.findViewById<View>(R.id.extra_bg_layout) as ViewGroup
                for (j in 0..6) {
                    val d: TextView = dc.getChildAt(j) as TextView
                    d.layoutParams = layoutParams
                    // Cell index k = i*7+j and day = k + 2 - DAY_OF_WEEK of the 1st (Sunday is 1).
                    // Example: if the 1st is a Wednesday (4), cells 0 to 2 are blank and cell 3
                    // shows day 1. Cells past maxDay are also blank.
                    if (i * 7 + j + 1 < calendar.get(Calendar.DAY_OF_WEEK) || i * 7 + j + 2 - calendar.get(Calendar.DAY_OF_WEEK) > maxDay)
                    {
                        d.visibility = View.INVISIBLE
                        // Recycled rows can hold old state, so blank cells clear their tag,
                        // listener and marks.
                        d.tag = null
                        d.setOnClickListener(null)
                        (extra.getChildAt(j) as TextView).text = ""
                        extraView.getChildAt(j).setBackgroundResource(0)
                        (extraView.getChildAt(j) as ImageView).setImageResource(0)
                        (extraBg.getChildAt(j) as ImageView).setImageResource(0)
                        continue
                    }
                    // Sets day 1 before year and month so the month change cannot roll over.
                    // calendar2 keeps the current clock time for the range test.
                    val day = i * 7 + j + 2 - calendar.get(Calendar.DAY_OF_WEEK)
                    val calendar2 = Calendar.getInstance()
                    calendar2.set(Calendar.DAY_OF_MONTH, 1)
                    calendar2.set(Calendar.YEAR, year)
                    calendar2.set(Calendar.MONTH, month - 1)
                    calendar2.set(Calendar.DAY_OF_MONTH, day)
                    d.visibility = View.VISIBLE
                    d.setTextSize(TypedValue.COMPLEX_UNIT_SP, DATE_SIZE.toFloat())
                    d.text = day.toString()

                    //不在日期范围内的设置标记,不可选
                    if (startDate.time.time > calendar2.time.time || calendar2.time.time > endDate!!.time.time) {
                        d.tag = null
                        d.setTextColor(ResourcesCompat.getColor(context.resources, R.color.unable_date_color, context.theme))
                    } else {
                        d.tag = calendar2
                        d.setTextColor(ResourcesCompat.getColor(context.resources, R.color.current_date_color, context.theme))
                    }

                    (extra.getChildAt(j) as TextView).text = ""
                    extraView.getChildAt(j).setBackgroundResource(0)
                    (extraView.getChildAt(j) as ImageView).setImageResource(0)
                    (extraBg.getChildAt(j) as ImageView).setImageResource(0)
                    // The marked day is matched on month and day of month only; the year is not
                    // compared.
                    if (first != null && month - 1 == first!!.get(Calendar.MONTH) && day == first!!.get(Calendar.DAY_OF_MONTH)) {
                        (extraView.getChildAt(j) as ImageView).setImageResource(R.drawable.date_end_tag)
                        if (last != null) {
                            (extraBg.getChildAt(j) as ImageView).setImageResource(R.drawable.date_end_tag)
                        } else {
                            (extraBg.getChildAt(j) as ImageView).setImageResource(0)
                        }
                        (dc.getChildAt(j) as TextView).setTextColor(Color.WHITE)
                    } else if (last != null && month - 1 == last!!.get(Calendar.MONTH) && day == last!!.get(Calendar.DAY_OF_MONTH)) {
                        (extraView.getChildAt(j) as ImageView).setImageResource(R.drawable.date_end_tag)
                        (extraBg.getChildAt(j) as ImageView).setImageResource(R.drawable.date_end_bg)
                        (dc.getChildAt(j) as TextView).setTextColor(Color.WHITE)
                    } else if (first != null && last != null && calendar2.time.time > first!!.time.time && calendar2.time.time < last!!.time.time) {
                        (extraView.getChildAt(j) as ImageView).setImageResource(R.drawable.date_sel_tag)
                    } else {
                        (extraView.getChildAt(j) as ImageView).setImageResource(0)
                    }
                    // Out-of-range cells get the listener too, but it ignores a null tag.
                    d.setOnClickListener(listener)
                }
            }

            return row
        }

        private inner class DateClickListener : View.OnClickListener {
            override fun onClick(v: View) {
                // Taps are ignored while clickable is false.
                if (v.tag == null || !clickable) {
                    return
                }
                cur = v.tag as Calendar
                // Marks the new pick at once, while the range update waits 500 ms.
                setDateText(cur)
                handler.sendEmptyMessageDelayed(MSG_UPDATE, 500)
            }
        }
    }

    companion object {

        /**
         * Message code that the handler checks before acting.
         */
        private const val MSG_UPDATE = 1929
        /**
         * Day number text size, in sp.
         */
        private var DATE_SIZE = 18
        /**
         * A single formatter shared by every dialog, giving numeric dates like 2024-04-05.
         */
        private val format = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
    }
}
