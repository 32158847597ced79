/*
 * Holds one scenic spot as mutable fields. Every parameter has a default, so an instance can be
 * built with no arguments, with lat and lng starting at 0.0.
 */
package com.lorrelix.homeinn.model

data class Scenic(var id: String = "",
                  var name: String = "",
                  var desp: String = "",
                  var score: Int= 0,
                  var lat: Double = 0.toDouble(),
                  var lng: Double = 0.toDouble(),
                  var address: String = "",
                  var open_time: String = "",
                  var comment_count: Int = 0,
                  var comment_url: String = "",
                  var avatar: String = "",
                  var traffic: String = "")
