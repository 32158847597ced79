/*
 * Parcelable date-and-price ticket item, written here and rebuilt by TicketGoodsCreator in the
 * same field order.
 */
package com.lorrelix.homeinn.model

import android.os.Parcel
import android.os.Parcelable

/**
 *@Description: 门票的日期-价格项目
 **/
data class TicketGoods(
    var date: String,
    var price: String,     // 日期  价格
    var stock: Int = -1,
    var count: Int = 0,         // 预定数量
    var ticket: ScenicProductTicket? = null
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(date)
        parcel.writeString(price)
        parcel.writeInt(stock)
        parcel.writeInt(count)
        // Requires a non-null ticket; writing one whose ticket is null throws
        // NullPointerException.
        ticket!!.writeToParcel(parcel, 0)
    }

    companion object {
        @JvmField
        val CREATOR = TicketGoodsCreator()
    }
}
