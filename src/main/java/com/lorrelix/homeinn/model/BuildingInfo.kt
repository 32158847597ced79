/*
 * Mutable holder for a building id, its room codes and its room records, all defaulting to empty.
 */
package com.lorrelix.homeinn.model

class BuildingInfo {
    var building_id = ""
    var room_codes = arrayOf<String>()
    var rooms = arrayOf<Room>()

    /**
     * As an inner class, a Room can only be created through an enclosing BuildingInfo instance.
     */
    inner class Room {
        var building: String = ""
        var floor: String = ""
        var number: String = ""
        var window = ""
        var smoking = ""
        var direction = ""
        var community = ""
        var description = ""
    }
}
