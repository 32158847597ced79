/*
 * Inserts each room as a new row, in list order, through the RoomDao's helper. An SQLException
 * stops the loop and propagates from call.
 */
package com.lorrelix.homeinn.db

import com.lorrelix.homeinn.model.Room
import java.sql.SQLException
import java.util.concurrent.Callable

class RoomSaveCallable(private val dao: RoomDao, private val rooms: List<Room>) : Callable<Any> {

    @Throws(SQLException::class)
    override fun call(): Any? {
        for (room in rooms) {
            dao.helper.getDao(Room::class.java).create(room)
        }
        return null
    }
}
