package com.lorrelix.homeinn.adapter

import android.support.v7.widget.RecyclerView

import com.lorrelix.homeinn.model.BookingInfo

/**
 * guaranteeMonth and guaranteeYear keep the raw picker values. guaranteeDate keeps their display
 * form.
 */
internal abstract class OrderAdapter3 : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var guaranteeDate: String? = null
    private var guaranteeYear: Int = 0
    private var guaranteeMonth: Int = 0
    var guaranteeCardType = ""

    /**
     * Stores the chosen card type, then rebinds every row so the new value is shown.
     */
    class SetFieldAndRefresh(private val adapter: OrderAdapter3) : Function1<String, Unit> {
        override fun invoke(p1: String) {
            adapter.guaranteeCardType = p1
            adapter.notifyDataSetChanged()
        }

    }

    /**
     * p1 is the month and p2 the year. Example: (3, 27) gives "03/27".
     */
    class DateFormatCallback(private val adapter: OrderAdapter3) : Function2<Int, Int, Unit> {
        override fun invoke(p1: Int, p2: Int) {
            adapter.guaranteeMonth = p1
            adapter.guaranteeYear = p2
            // "%02d" only pads to two digits and never truncates, so a year of 2027 stays "2027".
            val month = String.format("%02d", p1)
            val year = String.format("%02d", p2)
            adapter.guaranteeDate = "$month/$year"
            // Rebinds every row so the new date is shown.
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Does nothing. It can be passed where a callback is required.
     */
    internal object ToggleCallback : Function1<Boolean, Unit> {
        override fun invoke(p1: Boolean) {

        }
    }

    internal object FourMapListCallback : Function5<HashMap<*, *>, ArrayList<*>, HashMap<*, *>, HashMap<*, *>, Int, Unit> {
        override fun invoke(
            p1: HashMap<*, *>,
            p2: ArrayList<*>,
            p3: HashMap<*, *>,
            p4: HashMap<*, *>,
            p5: Int
        ) {
        }
    }

    internal object CloseCallback : Function0<Unit> {
        override fun invoke() {

        }
    }

    internal object ClearCallback : Function0<Unit> {
        override fun invoke() {

        }

    }

    internal object ConfirmCallback : Function0<Unit> {
        override fun invoke() {

        }

    }

    internal object DismissCallback : Function0<Unit> {
        override fun invoke() {

        }

    }
    internal object CancelCallback : Function0<Unit> {
        override fun invoke() {

        }
    }

    internal object ItemConsumer : Function1<BookingInfo.YxProduct, Unit> {
        override fun invoke(p1: BookingInfo.YxProduct) {

        }

    }

    internal object BooleanNoOpCallback : Function1<Boolean, Unit> {
        override fun invoke(p1: Boolean) {
        }
    }

    internal object ResetCallback : Function0<Unit> {
        override fun invoke() {
        }
    }


}
