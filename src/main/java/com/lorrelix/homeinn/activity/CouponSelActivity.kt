/*
 * Lets the user pick at most one coupon for each date and keeps a running total of the chosen
 * coupons' prices. The dates, coupons and current selections arrive as extras. Each date is edited
 * in CouponUseActivity under request code 120, and its result updates the selection map, the
 * coupons' isSel flags and the total. With exactly one date the list is skipped, and the picker
 * for that date opens at once. Back press always returns the whole updated state as RESULT_OK.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.CouponDateAdapter
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.model.Ticket as Coupon
import kotlinx.android.synthetic.main.activity_coupon_sel.*

class CouponSelActivity : BaseActivity() {
    private lateinit var inflater: LayoutInflater
    private var dates = ArrayList<String>()
    // Date to the ticket numbers usable on that date; passed on without changes.
    private var dateTickets = HashMap<String, Array<String>>()
    // Ticket number to coupon; a coupon's isSel flag marks it as chosen for some date, which the
    // picker uses to hide it from other dates.
    private var couponItems = HashMap<String, Coupon>()
    // Date to the ticket number chosen for it, so each date holds at most one choice.
    private var selectedTickets = HashMap<String, String>()
    private lateinit var adapter: CouponDateAdapter
    // Sum of chosen coupons' prices, starting from the "coupon_price" extra or 0 if it is absent.
    private var totalPrice: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        inflater = LayoutInflater.from(this)
        this.dates = intent.getSerializableExtra("ticket_date") as ArrayList<String>
        dateTickets = intent.getSerializableExtra("date_ticket") as HashMap<String, Array<String>>
        couponItems = intent.getSerializableExtra("coupon_item") as HashMap<String, Coupon>
        selectedTickets = intent.getSerializableExtra("sel_ticket") as HashMap<String, String>
        totalPrice = intent.getIntExtra("coupon_price", 0)
        // With a single date the picker opens straight away; the content view is still set below,
        // so the adapter exists when the result arrives.
        if (dates != null && dates.size == 1) {
            val intent = Intent(this, CouponUseActivity::class.java)
            intent.putExtra("time", dates!![0])
            val bundle = Bundle()
            bundle.putSerializable("date_ticket", dateTickets)
            bundle.putSerializable("coupon_item", couponItems)
            bundle.putSerializable("sel_ticket", selectedTickets)
            intent.putExtras(bundle)
            startActivityForResult(intent, 120)
        }
        setContentView(R.layout.activity_coupon_sel)
        adapter = CouponDateAdapter(this)
        coupon_date_list.adapter = adapter
        coupon_date_list.layoutManager = LinearLayoutManager(this)
        coupon_date_list.setPullLoadMoreEnable(false)
        coupon_date_list.setPullRefreshEnable(false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Type 1 means a coupon was chosen and type 0 means none; the -1 default makes a result
        // without a type change nothing.
        if (requestCode == 120) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                val type = data.getIntExtra("type", -1)
                val time = data.getStringExtra("time")
                if (type == 1) {
                    val ticketNo = data.getStringExtra("ticket_no")
                    val oldTicket = selectedTickets[time]
                    // Replacing a choice moves the price over, e.g. old coupon at 30 and new at 50
                    // on total 30: 30 − 30 + 50 = 50, old isSel false, new isSel true.
                    if (oldTicket != null) {
                        val old = couponItems[oldTicket]
                        old!!.isSel = false
                        couponItems!!.remove(oldTicket)
                        totalPrice -= old.price
                        couponItems!![oldTicket] = old
                        selectedTickets!!.remove(time)
                        val sel = couponItems!![ticketNo]
                        sel!!.isSel = true
                        couponItems!!.remove(ticketNo)
                        totalPrice += sel.price
                        couponItems!![ticketNo] = sel
                        selectedTickets!![time] = ticketNo
                    } else {
                        val sel = couponItems!![ticketNo]
                        sel!!.isSel = true
                        totalPrice += sel.price
                        couponItems[ticketNo] = sel
                        selectedTickets!![time] = ticketNo
                    }
                } else if (type == 0) {
                    val oldTicket = selectedTickets!![time]
                    if (oldTicket != null) {
                        val old = couponItems!![oldTicket]
                        old!!.isSel = false
                        couponItems!!.remove(oldTicket)
                        couponItems[oldTicket] = old
                        totalPrice -= old.price
                        selectedTickets!!.remove(time)
                    }
                }
            }
        }
        // In single-date mode any result, even a cancel, ends this screen at once and returns the
        // updated state, so the date list is never used.
        if (dates != null && dates!!.size == 1) {
            onBackPressed()
        } else {
            // Shows the updated state in the list.
            adapter.setData(dates.toTypedArray(), dateTickets, couponItems, selectedTickets)
        }
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
        // The list is refreshed on every resume as well as after each result.
        adapter.setData(dates.toTypedArray(), dateTickets, couponItems, selectedTickets)
    }

    // Back never just closes the screen: the caller always gets RESULT_OK with the three maps and
    // "coupon_price".
    override fun onBackPressed() {
        val intent = Intent()
        val bundle = Bundle()
        bundle.putSerializable("coupon_item", couponItems)
        bundle.putSerializable("date_ticket", dateTickets)
        bundle.putSerializable("sel_ticket", selectedTickets)
        intent.putExtra("coupon_price", totalPrice)
        intent.putExtras(bundle)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }
}
