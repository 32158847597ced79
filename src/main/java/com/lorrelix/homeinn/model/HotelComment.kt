package com.lorrelix.homeinn.model

/**
 * A guest's comment on a hotel, with the hotel's reply.
 */
class HotelComment {
    var content = ""
    var grade = ""
    var reply: String? = null
    var created_at: String? = null
}
