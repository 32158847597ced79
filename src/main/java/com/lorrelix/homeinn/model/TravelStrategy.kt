/*
 * Travel strategy record; days and created_at stay strings rather than parsed numbers or dates.
 */
package com.lorrelix.homeinn.model

data class TravelStrategy (
    public var id: String = "",
    public var name: String = "",
    public var desp: String = "",
    public var image: String = "",
    public var days:String = "",
    public var created_at: String = ""
)
