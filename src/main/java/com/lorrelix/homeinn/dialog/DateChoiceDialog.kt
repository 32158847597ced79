/*
 * Shows a bottom-sheet calendar where the guest taps a check-in day and then a check-out day, and
 * saves the pair to DateRange. Each time the dialog starts, freshDate sets the selectable window
 * from today's midnight to 364 days later and builds a new DateTextAdapter, which draws one
 * RecyclerView row per calendar month in that window. A shared DateClickListener runs the two-step
 * choice through selStart and writes each pick back into the adapter. A valid check-out locks
 * clicks and posts a delayed message; the handler then stores the range and closes the dialog, and
 * it also times how long warning text stays on screen.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.base.toast.BaseDialog
import com.lorrelix.homeinn.util.AppPreferences
import com.lorrelix.homeinn.util.DateRange
import com.lorrelix.homeinn.util.HotelUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class DateChoiceDialog(context: Context, theme: Int = R.style.AppDialog_tans_Bottom) : BaseDialog(context, theme) {
    private var listView: RecyclerView
    private var tip: TextView
    private var warning: TextView
    /**
     * Festival labels keyed by a "yyyy-MM-dd" date string; the first array element replaces the
     * day number in that day's cell.
     */
    private var festival: Map<String, Array<String>>? = null
    /**
     * Shared by every day cell so each takes one seventh of the screen width.
     */
    private var layoutParams: LinearLayout.LayoutParams
    private lateinit var adapter: DateTextAdapter
    /**
     * True once a check-in day is chosen, so the next tap is read as the check-out day.
     */
    private var selStart = false
    /**
     * Cleared during the 500 ms wait before auto-dismiss so that further taps are ignored.
     */
    private var clickable = true
    /**
     * Number of one-second ticks the warning text stays visible; the handler counts it down.
     */
    private var showTime = SHOW_TIME

    companion object {
        private val DATE_SIZE = 18
        private val FESTIVAL_SIZE = 12
        private val SHOW_TIME = 2
        /**
         * The window covers today plus 364 more days, so it spans 365 days in all.
         */
        private val MAX_DAY = 365
        /**
         * Builds festival map keys; tabFormat is only used by getTabDate.
         */
        private val format = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
        private val tabFormat = SimpleDateFormat("MM月dd日", Locale.CHINA)
    }

    init {
        setBottomStyle()
        setContentViews(inflater.inflate(R.layout.dialog_date_choice, null, false))
        listView = findViewById(R.id.date_rv) as RecyclerView
        tip = findViewById(R.id.date_tip_text) as TextView
        warning = findViewById(R.id.date_warning_text) as TextView
        // Unchecked cast; a null result just means cells always show plain day numbers.
        festival = AppPreferences.getFestivalData() as Map<String, Array<String>>?
        layoutParams = LinearLayout.LayoutParams(metrics.widthPixels / 7, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Confirms by hand: the range is stored only when both ends are set, and otherwise the
        // dialog closes without changing DateRange.
        findViewById<View>(com.bthhotels.rulv.R.id.btn_done).setOnClickListener {
            selStart = false
            if (adapter.getFirst() != null && adapter.getLast() != null) {
                DateRange.setRange(adapter.getFirst()!!, adapter.getLast()!!)
            }
            dismiss()
        }
    }

    override fun onStart() {
        super.onStart()
        // Must run before setDateTexts, because freshDate replaces the adapter and resets the
        // window to today.
        freshDate()
        val dates = DateRange.getRange()
        adapter.setDateTexts(dates[1], dates[2])
        tip.visibility = View.VISIBLE
        tip.text = context.getString(R.string.label_start_sel_tip)
        // Month distance from dates[0] to dates[1], counting the year difference. For example,
        // November (10) to February (1) of the next year gives 12 + 1 - 10 = 3.
        var monthOffset = (dates[1].get(Calendar.YEAR) - dates[0].get(Calendar.YEAR)) * 12 + dates[1].get(Calendar.MONTH) - dates[0].get(Calendar.MONTH)
        // A negative distance is shifted forward one year, so for example -2 becomes position 10.
        if (monthOffset < 0) {
            monthOffset += 12
        }
        listView.layoutManager = LinearLayoutManager(context)
        listView.scrollToPosition(monthOffset)
        clickable = true
        selStart = false
    }

    private fun getTabDate(cal: Calendar?): String = if (cal != null) tabFormat.format(cal.time) else ""


    private var startDate: Calendar? = null
    private var endDate: Calendar? = null
    /**
     * Recomputes the window on every start so that a dialog left open across midnight still begins
     * at the current day; the adapter depends on these two fields.
     */
    private fun freshDate() {
        startDate = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
        }
        endDate = Calendar.getInstance()
        val startDay = startDate!!.get(Calendar.DAY_OF_YEAR)
        val max = startDate!!.getActualMaximum(Calendar.DAY_OF_YEAR)
        // Example: day 100 of a 365-day year gives 364 + 100 = 464 > 365, so the window crosses
        // into the next year.
        if (MAX_DAY - 1 + startDay > max) { //如果结束时间末尾超出了本年度的最大日期
            endDate?.let {
                it.set(Calendar.DAY_OF_MONTH, 1)
                it.set(Calendar.YEAR, startDate!!.get(Calendar.YEAR) + 1)
                it.set(Calendar.MONTH, 0)
                it.set(Calendar.DAY_OF_YEAR, 1)
                it.set(Calendar.HOUR_OF_DAY, 23)
                it.set(Calendar.MINUTE, 59)
                it.set(Calendar.SECOND, 59)
                // Starting from 1 January, rolling by 100 + 363 - 365 = 98 lands on day 99 of the
                // next year, which is 364 days after day 100, at 23:59:59.
                it.roll(Calendar.DAY_OF_YEAR, startDay + MAX_DAY - 2 - max)
            }
        } else {
            endDate?.let {
                // Reached only when today plus 364 days stays in this year (day 1 of a 365-day
                // year), so rolling within the year cannot wrap.
                it.roll(Calendar.DAY_OF_YEAR, MAX_DAY - 1);
                it.set(Calendar.HOUR_OF_DAY, 23)
                it.set(Calendar.MINUTE, 59)
                it.set(Calendar.SECOND, 59)
            }
        }
        // A new adapter is needed because it captures the window's first year and month when it is
        // built.
        adapter = DateTextAdapter()
        listView.adapter = adapter
    }

    private inner class DateTextAdapter : RecyclerView.Adapter<DateTextAdapter.DateViewHolder>() {
        /**
         * Row 0 is the month of startDate; every later row is counted from these two values.
         */
        private val firstYear = startDate!!.get(Calendar.YEAR)
        private val firstMonth = startDate!!.get(Calendar.MONTH) + 1
        private val listener = DateClickListener()
        private var first: Calendar? = null
        private var last: Calendar? = null

        inner class DateViewHolder(view: View) : RecyclerView.ViewHolder(view)

        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): DateViewHolder {
            val view = inflater.inflate(R.layout.item_month_date, parent, false)
            return DateViewHolder(view)
        }

        override fun onBindViewHolder(holder: DateViewHolder?, position: Int) {
            holder!!.let {
                // Example: firstMonth 11 (November), position 1 gives 12 % 12 = 0, shown as 12 in
                // the same year; position 2 gives 13 % 12 = 1, and 13 / 13 = 1 moves the year
                // forward by one.
                var month = (firstMonth + position) % 12
                month = if (month == 0) 12 else month
                val year = firstYear + (firstMonth + position) / 13
                val dateLayout = it.itemView.findViewById(R.id.date_container) as ViewGroup
                (it.itemView.findViewById(R.id.month_text) as TextView).text = context.getString(R.string.date_act_month_format, year, month)
                val cal = Calendar.getInstance().apply {
                    set(Calendar.DAY_OF_MONTH, 1)
                    set(Calendar.YEAR, year)
                    set(Calendar.MONTH, month - 1)
                }     //该月的时间,方便设置初始日和终止日
                // With Sunday-first weeks and a minimum of one day, WEEK_OF_MONTH's maximum equals
                // the number of grid rows this month needs.
                cal.firstDayOfWeek = Calendar.SUNDAY
                cal.minimalDaysInFirstWeek = 1
                val maxWeek = cal.getActualMaximum(Calendar.WEEK_OF_MONTH)  //该月占的星期数量
                val maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH)    //该月最大日期
                cal.set(Calendar.DAY_OF_MONTH, 1)
                // Rows are recycled between months, so unused week rows are hidden again on every
                // bind.
                for (i in 0 until dateLayout.childCount) {  //设置空余的星期隐藏
                    dateLayout.getChildAt(i).visibility = if (i < maxWeek) View.VISIBLE else View.GONE
                }
                for (week in 0 until maxWeek) { //每一个星期block
                    val dateBlock = dateLayout.getChildAt(week) //星期block
                    val dateText = dateBlock.findViewById(R.id.date_text_cnt) as ViewGroup    //存放日期的ViewGroup
                    val descText = dateBlock.findViewById(R.id.extra_layout) as ViewGroup     //存放额外文字的ViewGroup
                    val extraView = dateBlock.findViewById(R.id.extra_view_layout) as ViewGroup //存放选择view的ViewGroup
                    val bgView = dateBlock.findViewById(R.id.extra_bg_layout) as ViewGroup //存放背景的ViewGroup
                    for (day in 0..6) { //这七个位置有可能没有日期
                        val tab = (dateText.getChildAt(day) as TextView)
                        tab.layoutParams = layoutParams
                        // Cell index week*7+day is 0-based and DAY_OF_WEEK is 1 for Sunday. For a
                        // month starting on Wednesday (4), cells 0 to 2 stay blank, and cell 3
                        // shows day 3 + 2 - 4 = 1.
                        if (week * 7 + day + 1 < cal.get(Calendar.DAY_OF_WEEK) || week * 7 + day + 2 - cal.get(Calendar.DAY_OF_WEEK) > maxDay) { //该位置没有日期，将其隐藏
                            tab.visibility = View.INVISIBLE
                            tab.tag = null
                            tab.setOnClickListener(null)
                            (descText.getChildAt(day) as TextView).text = ""
                            extraView.getChildAt(day).setBackgroundResource(0)
                            (extraView.getChildAt(day) as ImageView).setImageResource(0)
                            (bgView.getChildAt(day) as ImageView).setImageResource(0)
                        } else {    //该位置有日期
                            val curDay = week * 7 + day + 2 - cal.get(Calendar.DAY_OF_WEEK)  //该日期是该月第几天
                            val curCal = Calendar.getInstance().apply {
                                set(Calendar.DAY_OF_MONTH, 1)
                                set(Calendar.YEAR, year)
                                set(Calendar.MONTH, month - 1)
                                set(Calendar.DATE, curDay)
                            }     //该日期的Calendar对象，用于从Map中取Festival
                            // Same pattern as the festival map keys.
                            val key = format.format(curCal.time)
                            tab.visibility = View.VISIBLE
                            tab.tag = curCal
                            if (festival != null) {
                                if (festival!![key] != null) {
                                    tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, FESTIVAL_SIZE.toFloat())
                                    tab.text = festival!![key]!![0]
                                } else {
                                    tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, DATE_SIZE.toFloat())
                                    tab.text = curDay.toString()
                                }
                            } else {
                                tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, DATE_SIZE.toFloat())
                                tab.text = curDay.toString()
                            }
                            // curCal keeps the current time of day while startDate is midnight, so
                            // today counts as selectable and greys out only before or after the
                            // window.
                            if (startDate!!.time.time > curCal.time.time || curCal.time.time > endDate!!.time.time) {//不可选日期
                                tab.setTextColor(ResourcesCompat.getColor(context.resources, R.color.unable_date_color, context.theme))
                            } else {
                                tab.setTextColor(ResourcesCompat.getColor(context.resources, R.color.current_date_color, context.theme))
                            }
                            (descText.getChildAt(day) as TextView).text = "";
                            extraView.getChildAt(day).setBackgroundResource(0)
                            (extraView.getChildAt(day) as ImageView).setImageResource(0)
                            (bgView.getChildAt(day) as ImageView).setImageResource(0)
                            // Branches are checked in order: check-in day, then check-out day,
                            // then days strictly between them; only the first match draws.
                            when {
                                first != null && (month - 1) == first!!.get(Calendar.MONTH)
                                        && curDay == first!!.get(Calendar.DATE)
                                        && year == first!!.get(Calendar.YEAR) -> {//如果是起始日
                                    (extraView.getChildAt(day) as ImageView).setImageResource(R.drawable.date_start_tag)
                                    // The range background is drawn only once a check-out exists;
                                    // a lone check-in shows just its tag.
                                    if (last != null) {
                                        (bgView.getChildAt(day) as ImageView).setImageResource(R.drawable.date_start_bg)
                                    } else {
                                        (bgView.getChildAt(day) as ImageView).setImageResource(0)
                                    }

                                    (dateText.getChildAt(day) as TextView).setTextColor(Color.WHITE)
                                    (descText.getChildAt(day) as TextView).text = "入住"
                                }
                                last != null && (month - 1) == last!!.get(Calendar.MONTH)
                                        && curDay == last!!.get(Calendar.DAY_OF_MONTH)
                                        && year == last!!.get(Calendar.YEAR) -> {//如果是结束日
                                    (extraView.getChildAt(day) as ImageView).setImageResource(R.drawable.date_end_tag)
                                    (bgView.getChildAt(day) as ImageView).setImageResource(R.drawable.date_end_bg)
                                    (dateText.getChildAt(day) as TextView).setTextColor(Color.WHITE)
                                    (descText.getChildAt(day) as TextView).text = "离店"
                                }
                                // Strict comparisons leave both end days to the branches above.
                                first != null && last != null && curCal.time.time > first!!.time.time
                                        && curCal.time.time < last!!.time.time -> { //区间中间
                                    (extraView.getChildAt(day) as ImageView).setImageResource(R.drawable.date_sel_tag)
                                }
                                else ->//普通日期，清除选择标记
                                    (extraView.getChildAt(day) as ImageView).setImageResource(0)
                            }
                            tab.setOnClickListener(listener)
                        }
                    }
                }

            }
        }

        /**
         * A null firstSel keeps the current check-in, while lastSel always replaces the check-out,
         * so a null clears it; (cal, null) starts a new range and (null, cal) completes one.
         */
        fun setDateTexts(firstSel: Calendar?, lastSel: Calendar?) {
            if (firstSel != null) this.first = firstSel
            this.last = lastSel
            notifyDataSetChanged()
        }

        fun getFirst(): Calendar? {
            return first
        }

        fun setFirst(first: Calendar?) {
            this.first = first
        }

        fun getLast(): Calendar? {
            return last
        }

        fun setLast(last: Calendar?) {
            this.last = last
        }

        override fun getItemCount(): Int {
            // Inclusive month count: April to the next March gives 12 + 2 - 3 + 1 = 12 rows.
            return (endDate!!.get(Calendar.YEAR) - startDate!!.get(Calendar.YEAR)) * 12 + endDate!!.get(Calendar.MONTH) - startDate!!.get(Calendar.MONTH) + 1
        }

        private inner class DateClickListener : View.OnClickListener {

            override fun onClick(v: View) {
                // Blank cells carry a null tag and are ignored.
                if (v.tag != null && clickable) {
                    val cal = v.tag as Calendar
                    if (!selStart) {//如果是开始选择入住时间
                        val day1 = HotelUtils.daysBetween(startDate, cal)
                        val day3 = HotelUtils.daysBetween(cal, endDate)
                        // A check-in more than 90 days out only shows a warning; the check below
                        // still accepts it.
                        if (day1 > 90 && day3 >= 0) {
                            warning.text = context.getString(R.string.label_90_date)
                            showTime = 2; handler.sendEmptyMessageDelayed(2439, 200)
                        }

                        // Selecting a check-in clears any check-out and switches the tip to ask
                        // for the check-out day.
                        if (cal.compareTo(startDate) > 0 && cal.compareTo(endDate) < 0 && day1 >= 0 && day3 >= 0) {//如果这个时间在可选时间内
                            adapter.setDateTexts(cal, null)
                            tip.visibility = View.VISIBLE
                            tip.text = context.getString(R.string.label_end_sel_tip)
                            selStart = true
                        }
                    } else {
                        val day1 = HotelUtils.daysBetween(startDate, cal)
                        val day2 = HotelUtils.daysBetween(adapter.getFirst(), cal)
                        val day3 = HotelUtils.daysBetween(cal, endDate)
                        // Check-out must be 1 to 30 days after check-in; clicks stay locked until
                        // the delayed message commits the range and closes the dialog.
                        if (day2 in 1..30 && day3 >= 0) {
                            adapter.setDateTexts(null, cal)
                            tip.visibility = View.GONE
                            selStart = false
                            clickable = false
                            handler.sendEmptyMessageDelayed(1929, 500)
                        } else if (day1 >= 0 && day2 <= 0 && day3 >= 0) {
                            adapter.setDateTexts(cal, null)
                            tip.visibility = View.VISIBLE
                            tip.text = context.getString(R.string.label_end_sel_tip)
                        }
                        // More than 30 nights only shows a warning and leaves the current choice
                        // unchanged.
                        if (day1 >= 0 && day2 > 30 && day3 >= 0) {
                            warning.text = context.getString(R.string.label_max_date)
                            showTime = SHOW_TIME
                            handler.sendEmptyMessageDelayed(2439, 200)
                        }

                    }

                }
            }
        }
    }

    /**
     * Processes messages on the thread that created the dialog. Message 1929 commits and closes
     * after a valid check-out; message 2439 drives the warning timer.
     */
    private val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // Re-enables clicks after dismissing so that the next showing accepts taps again.
            if (msg.what == 1929) {
                adapter?.let {
                    if (it.getFirst() != null && it.getLast() != null) {
                        it.getFirst()?.let { first ->
                            it.getLast()?.let { last ->
                                DateRange.setRange(first, last)
                            }
                        }
                    }
                }
                dismiss()
                clickable = true
            } else if (msg.what == 2439) {
                // With showTime at 2, the warning appears at 200 ms, ticks again at 1200 ms and is
                // hidden at 2200 ms.
                if (showTime > 0) {
                    warning.visibility = View.VISIBLE
                    sendEmptyMessageDelayed(2439, 1000)
                    showTime--
                } else {
                    warning.visibility = View.GONE
                }
            }
        }

    }


}
