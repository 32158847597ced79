/*
 * Compares score-price options by score so that higher scores come first; equal scores compare
 * equal.
 */
package com.lorrelix.homeinn.adapter

import com.lorrelix.homeinn.model.BookingInfo

internal object ScoreDescComparator : Comparator<BookingInfo.ScorePrice> {
    override fun compare(p1: BookingInfo.ScorePrice, p2: BookingInfo.ScorePrice): Int {
        return p2.score.compareTo(p1.score)
    }

}
