/*
 * Serializable recommendation group nesting hotels by date: the group holds DailyHotels entries,
 * and each holds RecommendedHotel entries.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class RecommendationGroup : Serializable {

    var id = 0
    var kind = ""
    /**
     * Nullable, but starts as an empty array.
     */
    var rec_hotels: Array<DailyHotels>? = emptyArray()

    class DailyHotels : Serializable {
        var date = ""
        var hotels: Array<RecommendedHotel>? = emptyArray()
    }

    class RecommendedHotel : Serializable {
        var agenda_id = 0
        var id = 0
        var price = 0
        var code = ""
        var name = ""
        var reason = ""
        var photo = ""
    }

}
