/*
 * Queries Room rows through an ORMLite DAO from this class's own SqlOpenHelp. It answers three
 * nested questions: which buildings, which floors in a building, and which rooms on a floor. Each
 * query takes the same four flags. A true flag adds an AND that requires that column to be true,
 * and a false flag adds no condition at all. selectedRoomMap collects the rows marked sel, keyed
 * by id. Errors yield the empty result.
 */
package com.lorrelix.homeinn.db

import android.content.Context
import com.lorrelix.homeinn.model.Room
import java.sql.SQLException
import java.util.HashMap

class RoomDao(context: Context) {


    val helper: SqlOpenHelp = SqlOpenHelp(context)

    /**
     * A failed update is ignored, and the caller is not told.
     */
    fun updateRoom(room: Room) {
        try {
            helper.getDao(Room::class.java).update(room)
        } catch (e: Exception) {
            e.message
        }
    }

    /**
     * Returns one Room per distinct building and floor pair, ordered by floor. Only the building
     * and floor fields are loaded, so other fields keep their defaults.
     */
    fun getFloorsOfBuilding(build: String, window: Boolean, smoking: Boolean, direction: Boolean, community: Boolean): List<Room> {
        var rooms: List<Room> = ArrayList()
        try {
            var builder = helper.getDao(Room::class.java).queryBuilder()
            var where = builder.selectColumns("building", "floor")
                    .distinct()
                    .orderBy("floor", true)
                    .where()
                    .eq("building", build)
            // A flag set to false means no filter, not "must be false." For example, window=true
            // with the rest false keeps floors that have at least one window room.
            if (window) {
                where = where.and().eq("window", true)
            }
            if (smoking) {
                where = where.and().eq("smoking", true)
            }
            if (direction) {
                where = where.and().eq("direction", true)
            }
            if (community) {
                where = where.and().eq("community", true)
            }
            rooms = where.query()
        } catch (e: Exception) {
            e.message
        }

        return rooms
    }

    /**
     * Returns full Room rows for one building and floor that pass the flag filters.
     */
    fun getRoomsOnFloor(build: String, floor: String, window: Boolean, smoking: Boolean, direction: Boolean, community: Boolean): List<Room> {
        var rooms: List<Room> = ArrayList()
        try {
            var builder = helper.getDao(Room::class.java).queryBuilder()
            var where = builder.orderBy("building", true)
                    .orderBy("floor", true)
                    .where()
                    .eq("building", build)
                    .and()
                    .eq("floor", floor)
            if (window) {
                where = where.and().eq("window", true)
            }
            if (smoking) {
                where = where.and().eq("smoking", true)
            }
            if (direction) {
                where = where.and().eq("direction", true)
            }
            if (community) {
                where = where.and().eq("community", true)
            }
            rooms = where.query()
        } catch (e: SQLException) {
            e.message
        }
        return rooms
    }


    /**
     * Returns one Room per distinct building, ordered by name. Only the building field is loaded.
     */
    fun getBuildings(window: Boolean, smoking: Boolean, direction: Boolean, community: Boolean): List<Room> {
        var result: List<Room> = ArrayList()
        try {
            var builder = helper.getDao(Room::class.java).queryBuilder()
            var where = builder.selectColumns("building")
                    .distinct()
                    .orderBy("building", true)
                    .where().ge("_id", 0)
            if (window) {
                where = where.and().eq("window", true)
            }
            if (smoking) {
                where = where.and().eq("smoking", true)
            }
            if (direction) {
                where = where.and().eq("direction", true)
            }
            if (community) {
                where = where.and().eq("community", true)
            }
            result = where.query()
        } catch (e: Exception) {
            e.message
        }

        return result
    }

    /**
     * Builds a fresh map on each access, keyed by _id converted to Int. It holds only rows whose
     * sel column is true.
     */
    val selectedRoomMap: HashMap<Int, Room>
        get() {
            val rooms = HashMap<Int, Room>()
            try {
                val queryRooms = helper.getDao(Room::class.java).queryBuilder().where()
                        .eq("sel", true)
                        .query()
                for (room in queryRooms) {
                    rooms[room._id.toInt()] = room
                }
            } catch (e: SQLException) {
                e.message
            }

            return rooms
        }
}
