/*
 * Mutable data class for one travel service entry; every field is a string that defaults to empty.
 */
package com.lorrelix.homeinn.model

data class TravelService (
    public var code: String = "",
    public var name: String = "",
    public var icon: String = "",
    public var redirect_type: String = "",
    public var android_url: String = "",
    public var message: String = "",
    public var desc: String = ""
)
