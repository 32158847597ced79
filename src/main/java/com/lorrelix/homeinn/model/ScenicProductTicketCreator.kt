/*
 * Rebuilds a ScenicProductTicket from a Parcel by reading the values in the order that
 * writeToParcel wrote them. Kotlin evaluates constructor arguments from left to right, so each
 * argument's position fixes its read order.
 */
package com.lorrelix.homeinn.model

import android.os.Parcel
import android.os.Parcelable
import java.util.ArrayList

class ScenicProductTicketCreator : Parcelable.Creator<ScenicProductTicket> {
    override fun createFromParcel(source: Parcel): ScenicProductTicket = with(source) {
        ScenicProductTicket(readString(), readString(), readString(), readString(), readString(), readInt(),
                readInt(), readInt(), readInt(), readString(), Notice.CREATOR.createFromParcel(source),
                readString(), readString(), readString(), readString(), readString(),
                BookingRequirements.CREATOR.createFromParcel(source),
                if(readInt() != 0) {
                    // The flag was non-zero, so the next int is the element count and that many
                    // TicketGoods follow. A count of 0 yields an empty list, not null.
                    var count = readInt()
                    ArrayList<TicketGoods>(count).apply {
                        while (count != 0) {
                            add(TicketGoods.CREATOR.createFromParcel(source))
                            count -- ;
                        }
                    }
                } else {
                    null
                })
    }

    override fun newArray(size: Int): Array<ScenicProductTicket?> = arrayOfNulls(size)
}
