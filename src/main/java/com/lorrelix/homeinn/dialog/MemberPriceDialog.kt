/*
 * Shows a bottom dialog that lists a room's price for each member level, with the level's icon and
 * label taken from a fixed table. The constructor fills memberMap and wires the back button to
 * dismiss. Callers then set the title with setRoom and the rows with setMemberPrice.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.RoomInfo.RoomPrice
import com.lorrelix.homeinn.base.toast.BaseDialog

import java.util.HashMap

class MemberPriceDialog(
    context: Context,
    theme: Int = R.style.AppDialog_tans_Bottom
) : BaseDialog(context, theme) {
    private val view: View
    /**
     * Maps the account_level codes 2, 3, 4, 5, 8 and 10 to an icon and a label; other levels have
     * no entry.
     */
    private val memberMap: HashMap<Int, MemberInfo>

    init {
        setBottomStyle()
        view = LayoutInflater.from(context).inflate(R.layout.dialog_member_price, null, false)
        setContentViews(view)

        memberMap = hashMapOf()
        memberMap[5] = MemberInfo(R.drawable.member_e_icon, "E会员")
        memberMap[4] = MemberInfo(R.drawable.member_s_icon, "银会员")
        memberMap[3] = MemberInfo(R.drawable.member_g_icon, "金会员")
        memberMap[2] = MemberInfo(R.drawable.member_p_icon, "白金会员")
        memberMap[8] = MemberInfo(R.drawable.member_y_icon, "青春会员")
        memberMap[10] = MemberInfo(R.drawable.member_d_icon, "钻石会员")
        view.findViewById<View>(com.bthhotels.rulv.R.id.back_btn).setOnClickListener { dismiss() }
    }

    fun setRoom(room: String) {
        view.findViewById<TextView>(com.bthhotels.rulv.R.id.top_title).text = room
    }

    fun setMemberPrice(prices: Array<RoomPrice>) {
        val priceContainer = view.findViewById<ViewGroup>(R.id.price_container)
        // Emptying the container first makes repeated calls replace the rows instead of appending
        // to them.
        priceContainer.removeAllViews()
        for (i in prices.indices) {
            val it = prices[i]
            val item = inflater.inflate(R.layout.item_member_value, null, false)
            // Prices for member levels without a known icon/name are skipped
            memberMap[it.account_level]?.run {
                item.findViewById<ImageView>(R.id.member_icon).setImageResource(icon)
                item.findViewById<TextView>(R.id.member_name).text = name
                item.findViewById<TextView>(R.id.member_desp).text = it.desp
                item.findViewById<TextView>(R.id.member_price).text = mContext.getString(R.string.price_format, it.price)
                priceContainer.addView(item)
            }
        }
    }

    inner class MemberInfo(var icon: Int, var name: String)
}
