/*
 * Builds a month-by-month ticket calendar for a ViewPager. CalendarPager splits the tickets by the
 * year-month prefix of their dates and creates one CalendarViewFragment per month. It gives each
 * fragment that month's tickets and the selection callback. Each fragment shows a seven-column
 * grid whose CalendarAdapter lays out blank cells and day cells, making days with a sellable
 * ticket clickable. Tapping a day moves a single selection within that month's grid and passes the
 * day's ticket to the callback given to CalendarPager.
 */
package com.lorrelix.homeinn.adapter

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.TicketGoods
import kotlinx.android.synthetic.main.item_month.*
import kotlinx.android.synthetic.main.item_month_of_day.view.*
import java.util.Calendar
import java.util.Locale

class CalendarPager(fm: FragmentManager,
                    private val tickets: Array<TicketGoods>,
                    private val onTicketSelected: (ticket: TicketGoods) -> Unit
) :
        FragmentStatePagerAdapter(fm) {

    private val pages = ArrayList<CalendarViewFragment>()
    /**
     * Distinct "yyyy-MM" prefixes in order of first appearance. ticketsByMonth below groups by the
     * same key, so index i of both lists refers to the same month. For dates 2018-03-30,
     * 2018-04-01 and 2018-03-31 this gives [2018-03, 2018-04] and [[03-30, 03-31], [04-01]].
     */
    private val months = tickets.map { it.date.substring(0, it.date.lastIndexOf("-")) }.groupBy { it }.keys.toList()
    private val ticketsByMonth = tickets.groupBy { it.date.substring(0, it.date.lastIndexOf("-")) }.values.toList()

    init {
        months.forEach {
            val date = it.split("-")
            pages.add(CalendarViewFragment
                    .newInstance(date[0], date[1])
                    .apply {
                        // pages.size is read before the add, so it equals this month's index and
                        // picks the matching ticket group.
                        tickets = ticketsByMonth[pages.size]
                        selectedListener = onTicketSelected
                    })
        }
    }

    override fun getItem(position: Int) = pages[position]

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The state adapter may hand back a fragment rebuilt from saved state rather than one from
        // pages. Tickets and the callback are not in its arguments, so they are set again here.
        // Setting tickets also rebuilds the grid if the view already exists.
        val page = super.instantiateItem(container, position) as CalendarViewFragment
        page.selectedListener = onTicketSelected
        page.tickets = ticketsByMonth[position]
        return page
    }

    override fun getCount() = pages.size

    /**
     * Month part of the key followed by 月, e.g. "2018-04" gives "04月".
     */
    override fun getPageTitle(position: Int) = months[position].split("-")[1] + "月"

    /**
     * Only year and month travel in the arguments. CalendarPager sets tickets and selectedListener
     * on the instance, and sets them again on an instance restored from saved state.
     */
    class CalendarViewFragment : Fragment() {

        companion object {
            fun newInstance(year: String, month: String): CalendarPager.CalendarViewFragment {
                val f = CalendarPager.CalendarViewFragment()
                val args = Bundle()
                args.putString("year", year)
                args.putString("month", month)
                f.arguments = args
                return f
            }
        }

        /**
         * Defaults used only until onCreate reads the arguments.
         */
        private var year: String = "2018"
        private var month: String = "01"
        lateinit var selectedListener: (ticket: TicketGoods) -> Unit
        var tickets: List<TicketGoods> = ArrayList()
            set(value) {
                field = value
                // Without a view the value is only stored, and onViewCreated builds the adapter
                // from it. The wrapping lambda reads selectedListener at click time, so a later
                // reassignment takes effect without rebuilding the adapter.
                if (view != null) rv_month_of_days.adapter = CalendarAdapter(year, month, value, { selectedListener(it) })
            }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            if (!arguments.isEmpty) {
                year = arguments.getString("year")
                month = arguments.getString("month")
            }
        }

        override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            val ctx = view!!.context
            // Seven columns, one per weekday, so the leading blank cells from CalendarAdapter put
            // day 1 in its weekday's column.
            rv_month_of_days.layoutManager = GridLayoutManager(ctx, 7)
            rv_month_of_days.adapter = CalendarAdapter(year, month, tickets, { selectedListener(it) })
        }

        override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            super.onCreateView(inflater, container, savedInstanceState)
            return inflater?.inflate(R.layout.item_month, container, false)
        }
    }

    class CalendarAdapter(year: String, month: String, mStocks: List<TicketGoods>, private val click: (ticket: TicketGoods) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val items = ArrayList<DayItem>()
        private val enabledViewType = 1
        private val emptyViewType = 0
        private val selectedViewType = 2

        init {
            val stocks = mStocks.groupBy { it.date }
            val calendar = Calendar.getInstance(Locale.CHINESE)
            // Calendar months are zero-based, hence month - 1.
            calendar.set(year.toInt(), month.toInt() - 1, 1)
            val maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
            // empty cells before the first day of the month
            (0..calendar.get(Calendar.DAY_OF_WEEK) - 2).forEach {
                // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so this adds DAY_OF_WEEK -
                // 1 blanks. A month starting on Wednesday (4) gets three blanks; one starting on
                // Sunday gets none.
                items.add(DayItem())
            }
            items.addAll((1..maxDay).map { day ->
                DayItem(day = day.toString())
                        .apply {
                            // Built from the same year and month strings that were cut from the
                            // ticket dates, with the day zero-padded, so it matches a ticket date
                            // of that form.
                            val date = "$year-$month-${String.format("%02d", day)}"
                            if (stocks.containsKey(date)) {
                                // Only the first ticket of a date is used. Stock 0 leaves the day
                                // disabled with a sold-out label; every other stock value enables
                                // the day and attaches its ticket.
                                stocks[date]!![0].let {
                                    price = when (it.stock) {
                                        0 -> {
                                            "已售罄"
                                        }
                                        -1 -> {
                                            enable = true
                                            ticket = it
                                            "¥${it.price}"
                                        }
                                        in -1..0 -> {
                                            enable = true
                                            ticket = it
                                            "¥${it.price}"
                                        }
                                        else -> {
                                            enable = true
                                            ticket = it
                                            "¥${it.price}"
                                        }
                                    }
                                }
                            }
                        }
            })
        }

        /**
         * Tracks at most one selected day per grid; -1 means none.
         */
        private var selectedItem: DayItem? = null
        private var selectedPosition = -1

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as DayViewHolder).bind(items[position], position)
        }

        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == enabledViewType) {
                EnabledDayViewHolder(LayoutInflater.from(parent?.context).inflate(R.layout.item_month_of_day_enabled, parent, false))
            } else selectedViewType.takeIf { it == viewType }?.let {
                SelectedDayViewHolder(LayoutInflater.from(parent?.context).inflate(R.layout.item_month_of_day_selected, parent, false))
            } ?: DayViewHolder(LayoutInflater.from(parent?.context).inflate(R.layout.item_month_of_day, parent, false))
        }

        /**
         * Disabled cells (blanks, sold-out days, days without a ticket) use the plain holder with
         * no click handling. Enabled cells switch between the enabled and selected layouts as
         * selected flips.
         */
        override fun getItemViewType(position: Int): Int {
            return items[position].let {
                if (it.enable) {
                    if (it.selected) selectedViewType else enabledViewType
                } else emptyViewType
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        open inner class DayViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            open fun bind(item: DayItem, position: Int) {
                itemView.apply {
                    txt_day.text = item.day
                    txt_status.text = item.price
                }
            }
        }

        inner class EnabledDayViewHolder(v: View) : DayViewHolder(v) {
            override fun bind(item: DayItem, position: Int) {
                itemView.apply {
                    txt_day.text = item.day
                    txt_status.text = item.price
                    // Clears the previous selection first, then selects this day. item.ticket is
                    // non-null here because enable is only set together with ticket.
                    // notifyItemChanged rebinds the cell, which then gets the selected view type.
                    // position is the one captured at bind time.
                    setOnClickListener {
                        if (item.enable) {
                            if (selectedItem != null) {
                                selectedItem!!.selected = !selectedItem!!.selected
                                notifyItemChanged(selectedPosition)
                                selectedItem = null
                                selectedPosition = -1
                            }
                            item.selected = !item.selected
                            selectedItem = item
                            selectedPosition = position
                            click(item.ticket!!)
                            notifyItemChanged(position)
                        }
                    }
                }
            }
        }

        inner class SelectedDayViewHolder(v: View) : DayViewHolder(v) {
            override fun bind(item: DayItem, position: Int) {
                itemView.apply {
                    txt_day.text = item.day
                    txt_status.text = item.price
                    setOnClickListener {
                        // Tapping the selected day only clears the selection; the ticket callback
                        // is not invoked.
                        if (selectedItem != null) {
                            selectedItem!!.selected = !selectedItem!!.selected
                            notifyItemChanged(selectedPosition)
                            selectedItem = null
                            selectedPosition = -1
                        }
                    }
                }
            }
        }
    }

    /**
     * Holds both blank cells (all defaults) and day cells. The fields are mutable because the
     * adapter flips selected in place.
     */
    data class DayItem(
            var day: String = "",
            var price: String = "",
            var selected: Boolean = false,
            var enable: Boolean = false,
            var ticket: TicketGoods? = null
    )
}
