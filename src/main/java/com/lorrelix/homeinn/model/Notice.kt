/*
 * Carries six text fields of a notice, all empty by default, and writes them into an Android
 * Parcel one after another; CREATOR is a NoticeCreator, and reading them back must follow this
 * same field order.
 */
package com.lorrelix.homeinn.model

import android.os.Parcel
import android.os.Parcelable

data class Notice(

        var get_ticket_time: String = "",
        var get_ticket_place: String = "",
        var ways: String = "",
        var desc: String = "",
        var enter_limit: String = "",
        var limit_time: String = ""

) : Parcelable{

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(get_ticket_time)
        parcel.writeString(get_ticket_place)
        parcel.writeString(ways)
        parcel.writeString(desc)
        parcel.writeString(enter_limit)
        parcel.writeString(limit_time)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField val CREATOR = NoticeCreator()
    }


}
