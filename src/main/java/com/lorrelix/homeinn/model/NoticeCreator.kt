package com.lorrelix.homeinn.model

import android.os.Parcel
import android.os.Parcelable

class NoticeCreator : Parcelable.Creator<Notice> {
    // Reads in the order Notice.writeToParcel writes; change both together.
    override fun createFromParcel(source: Parcel): Notice = with(source) {
        Notice(readString(), readString(), readString(), readString(), readString(), readString())
    }

    override fun newArray(size: Int): Array<Notice?> = arrayOfNulls(size)
}
