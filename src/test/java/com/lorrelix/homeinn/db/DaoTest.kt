/*
 * Tests the city, room and message DAOs against Robolectric's application database. Each test
 * fills a table through its batch callable inside callBatchTasks, then queries the same DAO.
 * Cities are looked up by pinyin letters, name, hot flag and recent use. Rooms are filtered by
 * building and floor, with the order's chosen rooms kept apart. Messages are read by type together
 * with their read state.
 */
package com.lorrelix.homeinn.db

import com.lorrelix.homeinn.model.BuildingInfo
import com.lorrelix.homeinn.model.City2
import com.lorrelix.homeinn.model.Message2
import com.lorrelix.homeinn.model.Room
import com.lorrelix.homeinn.util.HotelUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DaoTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun city(code: String, name: String, pinyin: String, hot: Boolean) =
            City2().apply { this.code = code; this.name = name; this.pinyin = pinyin; is_hot = hot }

    @Test
    fun citiesAreFoundByPinyinAndByName() {
        val dao = CityDao(app)
        dao.helper.getDao(City2::class.java).callBatchTasks(CityInsertCallable(dao, listOf(
                city("0100", "北京", "beijing", true), city("0210", "上海", "shanghai", true),
                city("0250", "南京", "nanjing", false))))

        // Letters are pinyin in order, with anything between them: "bj" is b..j.
        assertEquals(listOf("北京"), dao.searchCities("bj").map { it.name })
        // A run of letters matches inside the pinyin: jing is in beijing and nanjing but not in
        // shanghai.
        assertEquals(listOf("北京", "南京"), dao.searchCities("jing").map { it.name })
        assertEquals(listOf("南京"), dao.searchCities("南").map { it.name })
        // A character matches anywhere in the name, and both cities come back in the order they
        // were inserted.
        assertEquals(listOf("北京", "南京"), dao.searchCities("京").map { it.name })
        assertEquals(setOf("0100", "0210"), dao.hotCities.map { it.code }.toSet())

        assertTrue(dao.recentCities.isEmpty())
        // Marking one city as used makes it the only recent city, since the list started out
        // empty.
        dao.updateCity(dao.findCity("0250", false)!!)
        assertEquals(listOf("0250"), dao.recentCities.map { it.code })
        // An unknown code falls back to a stored city only when asked to.
        assertEquals(null, dao.findCity("9999", false))
        assertEquals(1, dao.findCity("9999", true)!!.type)
    }

    @Test
    fun roomsChosenForAnOrderAreFilteredByBuildingAndFloor() {
        val info = BuildingInfo()
        fun room(building: String, floor: String, number: String, window: String) =
                info.Room().apply { this.building = building; this.floor = floor; this.number = number; this.window = window }
        // A302 is listed as already chosen for the order and is expected back from
        // selectedRoomMap.
        info.room_codes = arrayOf("A302")
        info.rooms = arrayOf(room("A", "3", "A301", "有窗"), room("A", "3", "A302", ""),
                room("A", "5", "A501", "有窗"), room("B", "2", "B201", ""))
        val dao = RoomDao(app)
        dao.helper.getDao(Room::class.java).callBatchTasks(RoomSaveCallable(dao, HotelUtils.buildRoomList(info)))

        assertEquals(listOf("A", "B"), dao.getBuildings(false, false, false, false).map { it.building })
        // The first flag keeps only buildings with a room whose window is 有窗; B has none, so only
        // A is left.
        assertEquals(listOf("A"), dao.getBuildings(true, false, false, false).map { it.building })
        // Floors come back distinct and ascending: two rooms on floor 3 give a single entry.
        assertEquals(listOf("3", "5"), dao.getFloorsOfBuilding("A", false, false, false, false).map { it.floor })
        // With the window flag set, A302 on floor 3 is left out because its window text is empty.
        assertEquals(listOf("A301"), dao.getRoomsOnFloor("A", "3", true, false, false, false).map { it.number })
        assertEquals(listOf("A302"), dao.selectedRoomMap.values.map { it.number })
    }

    @Test
    fun messagesAreKeptPerMemberWithTheirReadState() {
        val dao = MessageDao(app)
        fun message(id: Long, type: String, read: Boolean) = Message2().apply { _id = id; msg_type = type; this.read = read; title = "消息$id" }
        dao.helper.getDao(Message2::class.java).callBatchTasks(MessageSaveCallable(dao,
                arrayOf(message(1, "M001", true), message(2, "M001", false), message(2, "M001", true), message(3, "0", true))))

        // Messages fetched together share their _id, and each is kept.
        assertEquals(listOf("消息2", "消息2", "消息1"), dao.getMessagesByType("M001").map { it.title })
        assertEquals(listOf("消息3"), dao.allMessages.map { it.title })
        // The one unread copy of message 2 is enough for M001 to count as having unread messages.
        assertFalse(dao.hasNoUnread("M001"))
        assertTrue(dao.hasNoUnread("0"))
    }
}
