/*
 * Holds flags saying which booker and traveller details a booking must collect, plus a credentials
 * type string, and is Parcelable so it can travel in an Intent or Bundle through the CREATOR
 * below.
 */
package com.lorrelix.homeinn.model

import android.os.Parcel
import android.os.Parcelable

class BookingRequirements : Parcelable {
    var booker_email: Boolean = false
    var booker_name: Boolean= false
    var booker_phone: Boolean= false
    var traveller_credentials: Boolean= false
    var traveller_credentials_type: String = ""
    var traveller_email: Boolean= false
    var traveller_en_name: Boolean= false
    var traveller_name: Boolean= false
    var traveller_phone: Boolean= false

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {

    }

    companion object {
        @JvmField
        val CREATOR = BookingRequirementsCreator()
    }
}
