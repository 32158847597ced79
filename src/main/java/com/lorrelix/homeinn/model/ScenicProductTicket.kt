/*
 * Describes a scenic-area ticket product and flattens it into an Android Parcel. writeToParcel
 * writes the fields in a fixed order, and ScenicProductTicketCreator reads them back in that same
 * order. Notice and BookingRequirements are written inline through their own writeToParcel, and
 * the optional ticket list is written after a presence flag and a count.
 */
package com.lorrelix.homeinn.model

import android.os.Parcel
import android.os.Parcelable
import java.util.ArrayList

data class ScenicProductTicket(var name: String = "", var goods_id: String = "",
                               var price: String = "", var status: String, var payment_type: String = "",
                               var adult_ticket: Int = 0, var child_ticket: Int = 0,
                               var minimum: Int = 0, var maximum: Int = 0,
                               var cost_include: String = "",//成人价格包括门票
                               var notice: Notice,//门票说明
                               var need_ticket: String = "",//入园方式:成人
                               var visit_address: String = "",//景区地址
                               var important_point: String = "",//重要地点提示
                               var important_notice: String = "",//重要资讯提示
                               var refund_rule_notice: String = "",//退款说明
                               var limitaion: BookingRequirements? = null,
                               var selectedTickets: ArrayList<TicketGoods>? = null
) : Parcelable {

    companion object {
        @JvmField
        val CREATOR = ScenicProductTicketCreator()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * This write order must match the argument order in
     * ScenicProductTicketCreator.createFromParcel, because any swap shifts every later read.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(name)
        writeString(goods_id)
        writeString(price)
        writeString(status)
        writeString(payment_type)
        writeInt(adult_ticket)
        writeInt(child_ticket)
        writeInt(minimum)
        writeInt(maximum)
        writeString(cost_include)
        notice.writeToParcel(dest, 0)
        writeString(need_ticket)
        writeString(visit_address)
        writeString(important_point)
        writeString(important_notice)
        writeString(refund_rule_notice)
        // limitaion must be non-null here or the !! throws, and the creator always reads a
        // BookingRequirements payload at this position.
        limitaion!!.writeToParcel(dest, 0)
        selectedTickets?.let {
            // A list of two tickets is written as 1, 2 and then two TicketGoods payloads, while a
            // null list is written as a single 0.
            writeInt(1)
            writeInt(it.size)
            for (mGoods in it) {
                mGoods.writeToParcel(dest, 0)
            }
        } ?: writeInt(0)

    }
}
