/*
 * Plain, non-Serializable holder of room detail strings, each empty by default.
 */
package com.lorrelix.homeinn.model

class RoomDetail {

    var photo = ""
    var bed = ""
    var area = ""
    var window = ""
    var people = ""
    var remark = ""
    var facilities = ""
    var recommendation = ""

}
