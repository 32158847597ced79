/*
 * Builds a HotelHistory snapshot from a Hotel by copying its display fields one by one, rebuilding
 * each coloured tag as an inner tag object of the new history, and stamping the copy with the
 * current time.
 */
package com.lorrelix.homeinn.model

import java.sql.Timestamp

fun toHistory(info: Hotel): HotelHistory {
    val history = HotelHistory()
    history.hotel_code = info.hotel_code
    history.name = info.name
    history.photo = info.photo
    history.lat = info.lat
    history.lng = info.lng
    history.region_name = info.region_name
    history.brand = info.brand
    history.comments_num = info.comments_num
    history.price = info.price
    history.sum_avg = info.sum_avg
    // The !! throws NullPointerException when info.tags is null, so callers must pass a Hotel with
    // tags set.
    history.tags = info.tags!!
    // A null tags_with_colour is skipped, leaving the history's own list untouched.
    info.tags_with_colour?.forEach {
        val tag = history.HotelHistoryTag()
        tag.content = it.content
        tag.colour = it.colour
        history.tags_with_colour += tag
    }
    // Timestamp of when the conversion ran, not when the hotel was viewed.
    history.timestamp = Timestamp(System.currentTimeMillis())
    return history
}
