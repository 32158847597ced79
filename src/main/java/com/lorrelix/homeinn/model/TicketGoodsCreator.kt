/*
 * Rebuilds a TicketGoods from a Parcel, reading date, price, stock, count and ticket in the order
 * writeToParcel wrote them.
 */
package com.lorrelix.homeinn.model

import android.os.Parcel
import android.os.Parcelable

class TicketGoodsCreator: Parcelable.Creator<TicketGoods> {
    override fun createFromParcel(source: Parcel): TicketGoods {
        return TicketGoods(source.readString()!!, source.readString()!!, source.readInt(), source.readInt(), ScenicProductTicket.CREATOR.createFromParcel(source) as ScenicProductTicket)
    }

    /**
     * Returns an array of the requested size filled with nulls.
     */
    override fun newArray(size: Int): Array<TicketGoods?> {
        return arrayOfNulls(size)
    }
}
