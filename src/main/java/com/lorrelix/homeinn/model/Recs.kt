/*
 * Groups recommendation entries and their more-links into one read-only model; every Rec and More
 * property has a default.
 */
package com.lorrelix.homeinn.model

/**
 * Generated equals and hashCode compare the arrays by reference, not by content.
 */
data class Recs(val rec: Array<Rec>, val more: Array<More>) {
    data class Rec(
        val code: String = "",
        val icon: String = "",
        val name: String = "",
        val sequence: Int = 0,
        val sub_sequence: Int = 0,
        val redirect_type: String = "",
        val android_url: String = "",
        val desp: String = "",
        val group_name: String = "",
        val display_type: String = ""
    )

    data class More(val group_name: String = "", val android_url: String = "", val redirect_type: String = "")
}
