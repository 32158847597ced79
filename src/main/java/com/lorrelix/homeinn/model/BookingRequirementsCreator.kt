/*
 * Supplies the Parcelable.Creator that BookingRequirements publishes as CREATOR.
 */
package com.lorrelix.homeinn.model

import android.os.Parcel
import android.os.Parcelable

class BookingRequirementsCreator : Parcelable.Creator<BookingRequirements> {
    override fun createFromParcel(`in`: Parcel): BookingRequirements {
        return BookingRequirements()
    }

    override fun newArray(size: Int): Array<BookingRequirements?> {
        // Returns an array of the requested size with every slot null.
        return arrayOfNulls(size)
    }
}
