/*
 * Lists the coupons usable on one date and returns the user's choice to CouponSelActivity. The
 * date comes from the "time" extra, and the screen closes at once if that date has no tickets.
 * Only the date's current choice and coupons not chosen for any other date are shown, with the
 * chosen one first. Tapping a coupon returns type 1 with its ticket number. Tapping the no-coupon
 * row returns type 0.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.CouponAdapter2
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.model.Ticket as Coupon
import kotlinx.android.synthetic.main.activity_coupon_use.*
import java.util.Arrays

class CouponUseActivity : BaseActivity() {
    private lateinit var inflater: LayoutInflater
    private var dateTickets = HashMap<String, Array<String>>()
    private var couponItems = HashMap<String, Coupon>()
    private var selectedTickets = HashMap<String, String>()
    private lateinit var adapter: CouponAdapter2
    private var curDate: String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        inflater = LayoutInflater.from(this)
        dateTickets = intent.getSerializableExtra("date_ticket") as HashMap<String, Array<String>>
        couponItems = intent.getSerializableExtra("coupon_item") as HashMap<String, Coupon>
        selectedTickets = intent.getSerializableExtra("sel_ticket") as HashMap<String, String>
        val time = intent.getStringExtra("time")
        // Finishes before any view is set up and sets no result, so the caller sees a cancel.
        if (time == null || dateTickets[time] == null || dateTickets[time]!!.isEmpty()) {
            finish()
            return
        } else {
            curDate = time
        }
        setContentView(R.layout.activity_coupon_use)
        // Drops the first five characters of the date for the title, so the date string must have
        // at least five characters.
        val dateTitle = curDate.substring(5, curDate.length)
        val title = getString(R.string.coupon_use_title_format, dateTitle)
        setTitleText(title)
        // With a non-null coupon the choice is stored as the result before backing out; with null,
        // it backs out without setting a result.
        adapter = CouponAdapter2(this, 1) { coupontickets ->
            if (coupontickets != null) {
                val intent = Intent()
                intent.putExtra("time", curDate)
                intent.putExtra("ticket_no", coupontickets.ticket_no)
                intent.putExtra("type", 1)
                setResult(Activity.RESULT_OK, intent)
            }
            onBackPressed()
        }
        coupon_list.adapter = adapter
        coupon_list.layoutManager = LinearLayoutManager(this)
        // Type 0 tells the caller to clear this date's choice.
        no_coupon_layout.setOnClickListener {
            val intent = Intent()
            intent.putExtra("time", curDate)
            intent.putExtra("type", 0)
            setResult(Activity.RESULT_OK, intent)
            onBackPressed()
        }
        val coupons: Array<Coupon> = getSelectedCoupons(time)
        // Object sorting in Arrays.sort is stable, so coupons that tie keep the date's ticket
        // order.
        Arrays.sort(coupons, SelectedFirstComparater())
        adapter.setCoupons(coupons)
        coupon_list.setPullLoadMoreEnable(false)
        coupon_list.setPullRefreshEnable(false)
    }

    /**
     * For the date's tickets A, B, C, with A chosen here and B chosen on another date, this
     * returns A and C. Each ticket number must be a key in couponItems.
     */
    private fun getSelectedCoupons(time: String): Array<Coupon> {
        val selectedCoupons = ArrayList<Coupon>()
        for (no in dateTickets[time].orEmpty()) {
            if (selectedTickets[time] != null && no == selectedTickets[time]) {
                selectedCoupons.add(couponItems[no]!!)
            } else {
                if (!couponItems[no]!!.isSel) {
                    selectedCoupons.add(couponItems[no]!!)
                }
            }
        }
        return selectedCoupons.toTypedArray()
    }

    // Puts the coupons already selected first
    private inner class SelectedFirstComparater : Comparator<Coupon> {
        override fun compare(ticket1: Coupon, ticket2: Coupon): Int {
            // The arguments are swapped, so true sorts before false.
            return java.lang.Boolean.compare(ticket2.isSel, ticket1.isSel)
        }

    }
}
