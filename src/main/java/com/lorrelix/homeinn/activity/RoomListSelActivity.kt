/*
 * Lets the user choose the rooms an order needs from the list the hotel service returns, then
 * submits that choice. onCreate reads the order extras, rebuilds the local Room table, wires four
 * filter toggles and three bottom slots, and onRetry fetches the rooms. roomCallback saves the
 * rooms through RoomDao, and RoomGroupAdapter reads them back in groups per building and floor,
 * narrowed by the active filters. Selection lives both in each Room's sel flag, saved with
 * dbHelper.updateRoom, and in the selectedRooms map, which refreshSelection draws into the slots.
 * The confirm button posts the chosen rooms as comma-joined lists and, on success, opens
 * SelResultActivity.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.util.SparseArray
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.j256.ormlite.table.TableUtils
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.HotelAPIService
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.db.RoomDao
import com.lorrelix.homeinn.db.RoomSaveCallable
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.BuildingInfo
import com.lorrelix.homeinn.model.Room
import com.lorrelix.homeinn.util.AppPreferences
import com.lorrelix.homeinn.util.HotelUtils
import kotlinx.android.synthetic.main.activity_room_sel.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RoomListSelActivity : BaseActivity() {

    private var orderCode: String? = null

    private var orderStatus: String = ""

    /**
     * Set to the building_id of the latest successful room response.
     */
    private var lastRoomKey: String? = null

    /**
     * Number of rooms the order needs; it decides how many bottom slots are visible and caps how
     * many rooms a tap can select.
     */
    private var selAmount: Int = 0

    private lateinit var hotelApi: HotelAPIService

    private lateinit var adapter: RoomGroupAdapter

    private lateinit var dbHelper: RoomDao

    private lateinit var inflater: LayoutInflater

    /**
     * Passed unchanged to both the fetch and the submit request.
     */
    private var selType: Int = 0

    /**
     * The four filter flags are combined and passed to every RoomDao query in refreshGroups, so
     * toggling any one regroups the whole list.
     */
    private var windowFilter = false

    private var smokeFilter = false

    private var specialFilter = false

    private var communityFilter = false

    /**
     * Cleared before each fetch and set by either roomCallback method once the fetch ends.
     */
    private var responseReceived = false

    private var tipDialog: ToastDialog? = null

    /**
     * Keyed by the room's _id as Int; refreshSelection sorts the values by room number, so
     * insertion order does not decide slot order.
     */
    private var selectedRooms:HashMap<Int, Room> = linkedMapOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = intent;
        orderCode = intent.getStringExtra("order_code")
        orderStatus = intent.getStringExtra("order_status")
        selAmount = intent.getIntExtra("sel_amount", 0)
        selType = intent.getIntExtra("sel_type", 0)
        // Later calls still pass orderCode ?: "" because the setup below runs after finish() is
        // called.
        if(orderCode == null) {
            finish()
        }
        setContentView(R.layout.activity_room_sel)
        dbHelper = RoomDao(this)
        try {
            // Dropping and recreating the table empties rooms stored by an earlier visit, so the
            // table holds only rooms saved from this screen's response; any exception here is
            // swallowed.
            TableUtils.dropTable<Room, Int>(dbHelper.helper.connectionSource, Room::class.java, true)
            TableUtils.createTableIfNotExists<Room>(dbHelper.helper.connectionSource, Room::class.java)
        } catch (e: Exception) {
            e.message
        }
        adapter = RoomGroupAdapter()
        tipDialog = ToastDialog(this)
        inflater = LayoutInflater.from(this)
        hotelApi = ServiceFactory.getHotelService()
        // Each filter button follows the same pattern: flip its flag, mark the button selected,
        // show the matching filter_text label with the button's text while active, swap the text
        // colour, and regroup. refreshGroups reads only the flags, so calling it before or after
        // the label change gives the same list.
        filter_fuck.setOnClickListener {
            specialFilter = !specialFilter
            filter_fuck.isSelected = specialFilter
            adapter.refreshGroups()
            if (!specialFilter) {
                filter_text_1.visibility = View.GONE
                filter_fuck.setTextColor(ResourcesCompat.getColor(resources, R.color.special_text_chk, theme))
            } else {
                filter_text_1.visibility = View.VISIBLE
                filter_text_1.text = filter_fuck.text
                filter_fuck.setTextColor(ResourcesCompat.getColor(resources, R.color.white_text_color, theme))
            }
        }
        responseReceived = false
        filter_window.setOnClickListener {
            windowFilter = !windowFilter
            filter_window.isSelected = windowFilter
            if (!windowFilter) {
                filter_text_2.visibility = View.GONE
                filter_window.setTextColor(ResourcesCompat.getColor(resources, R.color.special_text_chk, theme))
            } else {
                filter_text_2.visibility = View.VISIBLE
                filter_text_2.text = filter_window.text
                filter_window.setTextColor(ResourcesCompat.getColor(resources, R.color.white_text_color, theme))
            }
            adapter.refreshGroups()
        }
        filter_smoke.setOnClickListener {
            smokeFilter = !smokeFilter
            filter_smoke.isSelected = smokeFilter
            if (!smokeFilter) {
                filter_text_3.visibility = View.GONE
                filter_smoke.setTextColor(ResourcesCompat.getColor(resources, R.color.special_text_chk, theme))
            } else {
                filter_text_3.visibility = View.VISIBLE
                filter_text_3.text = filter_smoke.text
                filter_smoke.setTextColor(ResourcesCompat.getColor(resources, R.color.white_text_color, theme))
            }
            adapter.refreshGroups()
        }
        filter_community.setOnClickListener {
            communityFilter = !communityFilter
            filter_community.isSelected = communityFilter
            if (!communityFilter) {
                filter_text_4.visibility = View.GONE
                filter_community.setTextColor(ResourcesCompat.getColor(resources, R.color.special_text_chk, theme))
            } else {
                filter_text_4.visibility = View.VISIBLE
                filter_text_4.text = filter_community.text
                filter_community.setTextColor(ResourcesCompat.getColor(resources, R.color.white_text_color, theme))
            }
            adapter.refreshGroups()
        }
        self_sel_btn.setOnClickListener {
            // Sends an analytics event for every tap, before the selection is checked.
            MobclickAgent.onEvent(this, "room_select_confirm")
            if (selectedRooms.size <= 0) {
                tipDialog!!.showMessageRes(R.string.label_sel_room_tips)
            } else if (selectedRooms.size < selAmount) {
                tipDialog!!.showMessage(getString(R.string.label_sel_room_not_tips, selAmount - selectedRooms.size))
            } else {
                showState(STATE_LOADING)
                // All three lists are built in one pass over the same values, so the i-th number,
                // building and floor belong to one room; rooms 301 and 512 give "301,512" once the
                // trailing comma is cut off. At least one room is selected here, so each string
                // ends in a comma that substring drops.
                var roomNumStr = ""
                var buildingStr = ""
                var floorStr = ""
                for (room in selectedRooms.values) {
                    roomNumStr += room.number + ","
                    buildingStr += room.building + ","
                    floorStr += room.floor + ","
                }
                hotelApi.postSelectRoom(orderCode ?: "", roomNumStr.substring(0, roomNumStr.length - 1), buildingStr.substring(0, buildingStr.length - 1), floorStr.substring(0, floorStr.length - 1), selType, AppPreferences.getAuthToken(), "android").enqueue(selectCallback)
            }
        }
        room_list.adapter = adapter
        // selAmount 1 shows only slot 1, 2 shows slots 1 and 2, 3 or more shows all three, and 0
        // hides them all.
        sel_room_layout_1.visibility = if (selAmount > 0) View.VISIBLE else View.GONE
        // A slot click deselects the room stored in that slot's tag by refreshSelection.
        sel_room_layout_1.setOnClickListener { refreshSelection(it) }
        sel_room_layout_2.visibility = if (selAmount >= 2) View.VISIBLE else View.GONE
        sel_room_layout_2.setOnClickListener { refreshSelection(it) }
        sel_room_layout_3.visibility =  if (selAmount >= 3) View.VISIBLE else View.GONE
        sel_room_layout_3.setOnClickListener { refreshSelection(it) }
        // Starts the first load of the room list.
        onRetry()
    }

    override fun onResume() {
        super.onResume()
        // Also runs right after onCreate, before the response arrives, when the freshly recreated
        // table is still empty.
        adapter.refreshGroups()
        // Reloads the map from the stored rooms so the slots match the sel flags saved with
        // updateRoom.
        selectedRooms = dbHelper.selectedRoomMap
        refreshSelection(null)
    }

    override fun onRetry() {
        responseReceived = false
        // Content stays hidden behind the loading state until roomCallback decides what to show.
        main_content.visibility = View.GONE
        showState(STATE_LOADING)
        hotelApi.getSelectRoom(orderCode ?: "", selType, AppPreferences.getAuthToken(), "android").enqueue(roomCallback)
    }

    private val selectCallback = object : Callback<ApiResponse<Array<String>>> {
        override fun onResponse(call: Call<ApiResponse<Array<String>>>, response: Response<ApiResponse<Array<String>>>?) {
            showState(STATE_CONTENT)
            if (response != null && response.isSuccessful) {
                // Success needs result_code 0 and a non-empty data array; the room strings are
                // joined with spaces into room_num. Navigation is handed to the dialog as its unit
                // lambda rather than started here.
                if (response.body()?.result_code == 0 && response.body()?.data?.isNotEmpty() == true) {
                    tipDialog!!.showMessage(response.body()?.result, unit = {
                        var roomListStr = ""
                        for(str in response.body()?.data!!)
                            roomListStr += str + " "
                        val intent = Intent(this@RoomListSelActivity, SelResultActivity::class.java)
                        intent.putExtra("room_num", roomListStr)
                        intent.putExtra("order_status", orderStatus)
                        intent.putExtra("order_code", orderCode)
                        startActivity(intent);
                    })
                } else
                    tipDialog!!.showMessage(response.body()?.result);
            } else
                tipDialog!!.showMessageRes(R.string.label_api_no_response)
        }

        // Transport failures restore the content view and show the same message as an unsuccessful
        // HTTP reply.
        override fun onFailure(call: Call<ApiResponse<Array<String>>>, t: Throwable) {
            showState(STATE_CONTENT)
            tipDialog!!.showMessageRes(R.string.label_api_no_response)
        }

    }

    private val roomCallback = object : Callback<ApiResponse<BuildingInfo>> {
        override fun onResponse(call: Call<ApiResponse<BuildingInfo>>, response: Response<ApiResponse<BuildingInfo>>?) {
            showState(STATE_CONTENT)
            responseReceived = true
            if (response != null && response.isSuccessful) {
                // A non-zero result_code or missing data shows the server's result text in a
                // custom empty state.
                if (response.body()?.result_code == 0 && response.body()?.data != null) {
                    lastRoomKey = response.body()?.data?.building_id
                    // HotelUtils.buildRoomList turns the BuildingInfo into the room collection
                    // counted and saved below.
                    val buildings = HotelUtils.buildRoomList(response.body()?.data)
                    if (buildings.count() <= 0) {
                        main_content.visibility = View.GONE
                        showState(STATE_EMPTY, iconRes = R.drawable.no_data_icon, tip = response.body()?.result)
                    } else {
                        // Fewer rooms than the order needs blocks the screen; for example, 2 rooms
                        // with selAmount 3 shows the not-enough message.
                        if(buildings.count() < selAmount) {
                            main_content.visibility = View.GONE
                            showState(STATE_EMPTY, iconRes = R.drawable.no_data_icon, tip = getString(R.string.label_room_sel_not_enough))
                        } else {
                            try {
                                // Saves all rooms inside one ORMLite batch task; a failure is
                                // swallowed and the list then shows whatever the table holds.
                                dbHelper.helper.getDao(Room::class.java).callBatchTasks(RoomSaveCallable(dbHelper, buildings))
                            } catch (e: Exception) {
                                e.message
                            }
                            // Rebuilds the selection from whatever RoomDao reports as selected
                            // after the save, then redraws the slots and the grouped list.
                            selectedRooms = dbHelper.selectedRoomMap
                            refreshSelection(null)
                            adapter.refreshGroups()
                            main_content.visibility = View.VISIBLE
                        }
                    }
                } else {
                    main_content.visibility = View.GONE
                    showState(STATE_EMPTY_CUSTOM, R.drawable.no_data_icon, response.body()?.result, 0)
                }
            } else {
                main_content.visibility = View.GONE
                showState(STATE_NO_RESPONSE)
            }
        }

        override fun onFailure(call: Call<ApiResponse<BuildingInfo>>, t: Throwable) {
            responseReceived = true
            main_content.visibility = View.GONE
            showState(STATE_NO_RESPONSE)
        }

    }

    private inner class RoomGroupAdapter : BaseAdapter() {

        /**
         * Maps group index to the rooms on one building and floor; keys run from 0 without gaps,
         * so size() and get(pos) match the list positions.
         */
        private val groupedRooms: SparseArray<List<Room>> = SparseArray()

        /**
         * Expansion state per group index; get() defaults to false for unknown indices.
         */
        private var expandedGroups: SparseBooleanArray = SparseBooleanArray()

        override fun getCount(): Int {
            return groupedRooms.size()
        }

        /**
         * Rows are built straight from groupedRooms, so no item object is exposed.
         */
        override fun getItem(position: Int): Any? {
            return null
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(pos: Int, convertView: View?, parent: ViewGroup?): View {
            // The row view is reused when possible, but its room children are always removed and
            // inflated again below.
            val view = convertView ?: inflater.inflate(R.layout.item_sel_room, null, false)
            val floorRoomList = groupedRooms.get(pos)
            // The header reads building and floor from the first room, so the group's list needs
            // at least one room.
            view.findViewById<TextView>(R.id.sel_group).text = getString(R.string.sel_group_format, floorRoomList[0].building, floorRoomList[0].floor, floorRoomList.count())
            val roomContain = view.findViewById<ViewGroup>(R.id.room_contain)
            // Position and container are stored as tags on the header so its click listener can
            // read them from the clicked view, since rows are recycled for other positions.
            view.findViewById<View>(R.id.room_head_layout).setTag(R.id.tag_first, pos)
            view.findViewById<View>(R.id.room_head_layout).setTag(R.id.tag_second, roomContain)
            view.findViewById<View>(R.id.room_head_layout).setOnClickListener { view ->
                val group = view.getTag(R.id.tag_first) as Int
                val roomContainer = view.getTag(R.id.tag_second) as View
                // The new state is saved per group so the next getView for that row restores it,
                // and the arrow and container change at once without a data refresh.
                val expand = !expandedGroups.get(pos)
                expandedGroups.put(group, expand)
                view.findViewById<ImageView>(R.id.sel_direction).setImageResource(if (expand) R.drawable.ic_arrow_down_normal else R.drawable.ic_arrow_up_normal)
                roomContainer.visibility = if (expand) View.VISIBLE else View.GONE
            }
            view.findViewById<ViewGroup>(R.id.room_contain).visibility = if (expandedGroups.get(pos)) View.VISIBLE else View.GONE
            view.findViewById<ImageView>(R.id.sel_direction).setImageResource(if (expandedGroups.get(pos)) R.drawable.ic_arrow_down_normal else R.drawable.ic_arrow_up_normal)
            roomContain.removeAllViews()
            for (room in floorRoomList) {
                val roomView = inflater.inflate(R.layout.item_room_selector, null, false)
                roomView.tag = room
                roomView.setOnClickListener {
                    val room = it.tag as Room
                    // Three cases: an unselected room below the limit becomes selected; a selected
                    // room is deselected; an unselected room at the limit stays unselected and
                    // shows a tip. With selAmount 2 and two rooms chosen, a third tap shows the
                    // full tip.
                    if (selectedRooms.size < selAmount && !room.sel) {
                        room.sel = true
                    }else if (room.sel) {
                        room.sel = false
                    } else if (selectedRooms.size == selAmount) {
                        tipDialog!!.showMessage(getString(R.string.label_sel_room_full_tips, selAmount))
                    }
                    // The checker and map are updated in place, the slots redrawn and the flag
                    // saved, without regrouping the list.
                    it.findViewById<ImageView>(R.id.room_sel_checker).isSelected = room.sel
                    if (room.sel) {
                        selectedRooms[room._id.toInt()] = room
                    } else {
                        selectedRooms.remove(room._id.toInt())
                    }
                    refreshSelection(null)
                    dbHelper.updateRoom(room)
                }
                roomView.findViewById<TextView>(R.id.room_num).text = room.number
                roomView.findViewById<TextView>(R.id.room_desp).text = room.desp
                roomView.findViewById<ImageView>(R.id.room_sel_checker).isSelected = room.sel
                roomContain.addView(roomView)
            }
            return view
        }

        // Groups the stored rooms by building and floor, applying the active filters
        fun refreshGroups() {
            // Rebuilt from the database on every call, with group indices restarting at 0.
            groupedRooms.clear()
            var groupIndex = 0
            for (building in dbHelper.getBuildings(windowFilter, smokeFilter, specialFilter, communityFilter)) {
                val floors = dbHelper.getFloorsOfBuilding(building.building, windowFilter, smokeFilter, specialFilter, communityFilter)
                for (floor in floors) {
                    groupedRooms.put(groupIndex, dbHelper.getRoomsOnFloor(floor.building, floor.floor, windowFilter, smokeFilter, specialFilter, communityFilter))
                    // Every index that is not already true is set to true, so all groups come out
                    // expanded after each refresh and a manual collapse lasts only until the next
                    // regroup.
                    if (!expandedGroups.get(groupIndex, false)) {
                        expandedGroups.put(groupIndex, true)
                    }
                    groupIndex++
                }
            }
            notifyDataSetChanged()
        }
    }

    /**
     * Orders rooms by their number strings using compareValues, which puts null numbers first; the
     * comparison is by text, so "1001" sorts before "301".
     */
    class RoomNumberComparator<T> : Comparator<T> {
        override fun compare(left: T?, right: T?): Int {
            return compareValues((left as Room).number, (right as Room).number)
        }
    }

    // Fills the three bottom slots with the selected rooms; a clicked slot's room is deselected first
    private fun refreshSelection(it: View?) {
        if (it != null) {
            // An empty slot carries a null tag, so clicking it returns without redrawing anything.
            val room = it.tag as Room? ?: return
            selectedRooms.remove(room._id.toInt())
            room.sel = false
            // The deselection is saved and the list regrouped so the room's checker in the list
            // clears as well.
            dbHelper.updateRoom(room)
            adapter.refreshGroups()
        }
        // Slots are filled in room-number order, not tap order: choosing "512" then "301" puts 301
        // in slot 1. Only the first three sorted rooms are drawn.
        val iterator = selectedRooms.values.sortedWith(RoomNumberComparator()).iterator()
        val first = if (iterator.hasNext()) iterator.next() else null
        // An empty slot shows the placeholder label, no padding, a dashed background and no
        // overlay; a filled slot shows the number with 30 px right padding and the overlay
        // visible.
        sel_room_1.text = if (first == null) "选房" else first.number
        sel_room_bg_1.visibility = if (first == null) View.GONE else View.VISIBLE
        if (first == null) sel_room_1.setPadding(0,0,0,0) else sel_room_1.setPadding(0,0,30,0)
        sel_room_layout_1.setBackgroundResource(if (first == null) R.drawable.bg_dash_line else R.drawable.origin_round_btn_normal)
        sel_room_1.setTextColor(ResourcesCompat.getColor(resources, if (first == null) R.color.special_text_chk else R.color.white_text_color, theme))
        // Stores the room so a click on this slot can deselect it.
        sel_room_layout_1.tag = first

        val second = if (iterator.hasNext()) iterator.next() else null
        sel_room_2.text = if (second == null) "选房" else second.number
        if (second == null) sel_room_2.setPadding(0,0,0,0) else sel_room_2.setPadding(0,0,30,0)
        sel_room_2.setTextColor(ResourcesCompat.getColor(resources, if (second == null) R.color.special_text_chk else R.color.white_text_color, theme))
        sel_room_bg_2.visibility = if (second == null) View.GONE else View.VISIBLE
        sel_room_layout_2.setBackgroundResource(if (second == null) R.drawable.bg_dash_line else R.drawable.origin_round_btn_normal)
        sel_room_layout_2.tag = second

        val third = if (iterator.hasNext()) iterator.next() else null
        sel_room_3.text = if (third == null) "选房" else third.number
        if (third == null) sel_room_3.setPadding(0,0,0,0) else sel_room_3.setPadding(0,0,30,0)
        sel_room_3.setTextColor(ResourcesCompat.getColor(resources, if (third == null) R.color.special_text_chk else R.color.white_text_color, theme))
        sel_room_bg_3.visibility = if (third == null) View.GONE else View.VISIBLE
        sel_room_layout_3.setBackgroundResource(if (third == null) R.drawable.bg_dash_line else R.drawable.origin_round_btn_normal)
        sel_room_layout_3.tag = third
    }

}
