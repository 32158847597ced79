/*
 * Builds the scrolling hotel page as a RecyclerView adapter: a header card for the hotel, a date
 * row, one row per room, optional price rows under each room, and a nearby row at the end. setData
 * stores the hotel and rooms, and countItems rebuilds three position-keyed maps (view type, bound
 * object, sale index). onCreateViewHolder and onBindViewHolder read those maps to pick and fill a
 * holder. Tapping a room's right side toggles it in selectedRooms, which re-runs countItems and
 * redraws everything. Booking buttons share one click listener that reads view tags and forwards
 * to onSaleClick. Every other action reaches the host through the public callback properties.
 */
package com.lorrelix.homeinn.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.bumptech.glide.Glide
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.HotelDetailActivity
import com.lorrelix.homeinn.model.HotelInfo
import com.lorrelix.homeinn.model.MemberInfo
import com.lorrelix.homeinn.model.RoomInfo
import com.lorrelix.homeinn.model.UserPrefs
import com.lorrelix.homeinn.model2.Point2
import com.lorrelix.homeinn.util.AppPreferences
import com.lorrelix.homeinn.util.DateRange
import com.lorrelix.homeinn.util.HotelUtils
import com.lorrelix.homeinn.util.LocalDataStore
import com.lorrelix.homeinn.view.RoundImageView

import java.util.ArrayList
import java.util.Arrays
import java.util.Calendar
import java.util.Comparator
import java.util.HashMap

/**
 * The context must be an Activity, because init casts it to read the display size and holders cast
 * it again before loading images with Glide. type is stored as roomType: 0 selects the normal date
 * row and allows rooms to expand, and any other value selects the special date row.
 */
class HotelRoomAdapter(private val context: Context, type: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The hotel shown in row 0. While it is null, countItems returns 0 and the list is empty.
     */
    private var hotelInfo: HotelInfo? = null
    /**
     * Sorted in place by countItems on every rebuild, so the caller's array order changes too.
     */
    private var rooms: Array<RoomInfo>? = null
    /**
     * 0 shows rooms with RoomHolder and, when roomType is also 0, lets them expand. Any other
     * value shows rooms with RoomDetailHolder and always lists their sale rows.
     */
    private var mode: Int = 0
    /**
     * Cached result of countItems, returned by getItemCount. It must be refreshed before each
     * notifyDataSetChanged.
     */
    private var itemCount = 0
    private val inflater: LayoutInflater
    private val displayMetrics: DisplayMetrics
    private var roomType = 0
    /**
     * Maps a hotel service code, as found in the comma-separated HotelInfo.service string, to a
     * Point2 whose y is used as the icon's drawable resource.
     */
    private val iconMap: HashMap<String, Point2>
    /**
     * Expanded rooms, keyed by room_type. Rooms sharing a room_type therefore expand and collapse
     * together.
     */
    private val selectedRooms = HashMap<String, RoomInfo>()
    /**
     * Position to view type. Positions with no entry fall back to TYPE_ERROR in getItemViewType.
     */
    private val viewTypes = HashMap<Int, Int>()
    /**
     * Position to the object that row binds: a HotelInfo, a RoomInfo, or null for the date row.
     */
    private val items = HashMap<Int, Any?>()
    /**
     * For TYPE_SALE_PRICE rows only: position to an index into that room's sale array, taken after
     * the array is sorted.
     */
    private val saleIndexes = HashMap<Int, Int>()
    /**
     * Signed-in member or null for a guest. It drives price selection in computeMemberPrice, level
     * icons and the points checks.
     */
    private var user: MemberInfo? = null
    /**
     * Preference data whose favor_rts lists room types that FavorComparator moves ahead of the
     * others.
     */
    private var favor: UserPrefs? = null

    /**
     * Icon, text and retry flag shown by ErrorHolder. showError sets them, and they are read only
     * when an error row binds.
     */
    private var errorIcon = R.drawable.no_network_icon
    private var errorText = ""
    /**
     * Starts false, so the retry button stays hidden until showError is called.
     */
    private var retryVisible = false

    /**
     * Host callbacks, all no-ops by default. The host assigns them after construction to react to
     * taps.
     */
    var onCallClick: (String?) -> Unit = {}
    var onRoomClick: (RoomInfo) -> Unit = {}
    var onPriceClick: (RoomInfo) -> Unit = {}
    var onIconsClick: (Array<String>) -> Unit = {}
    var onDateClick: () -> Unit = {}
    /**
     * Receives the room, the sale index (-1 unless a sale row was tapped) and 1 when the booking
     * uses points, else 0.
     */
    var onSaleClick: (RoomInfo, Int, Int) -> Unit = { _, _, _ -> }
    var onRetryClick: () -> Unit = {}


    /**
     * One instance of each comparator is reused by every countItems call.
     */
    private val priceComparator = PriceComparator()
    private val availabilityComparator = AvailabilityComparator()
    private val saleComparator = SaleComparator()
    private val favorComparator = FavorComparator()

    /**
     * Shared layout params for the header photo and its frame. Their height is half the screen
     * width, so the photo area keeps a 2:1 ratio on any device.
     */
    private val linearParams: LinearLayout.LayoutParams
    private val frameParams: FrameLayout.LayoutParams
    /**
     * Square size from R.dimen.icon_width, applied to every service icon added in HotelInfoHolder.
     */
    private var iconParams: LinearLayout.LayoutParams

    /**
     * Shared by the member, sale and score booking buttons. Each binding puts the needed values
     * into the button's tags before setting this listener.
     */
    private val itemClickListener: View.OnClickListener

    /**
     * Loads user and favor once here. setData reloads them, so later sign-ins show up on the next
     * setData.
     */
    init {
        inflater = LayoutInflater.from(context)
        displayMetrics = DisplayMetrics()
        this.roomType = type

        // Loaded once per adapter, so changes to the stored service items are not seen until a new
        // adapter is built.
        iconMap = LocalDataStore.getServiceItems()

        user = AppPreferences.getUserData()
        favor = AppPreferences.getUserTagForToken("")

        errorIcon = R.drawable.no_network_icon
        errorText = ""

        (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)

        // Example: a 1080-pixel-wide screen gives 1080 / 2.0 = 540 pixels of height for both
        // params.
        linearParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (displayMetrics.widthPixels / 2.0f).toInt())
        frameParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (displayMetrics.widthPixels / 2.0f).toInt())

        var frameParamsHalf = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, displayMetrics.widthPixels / 2)

        // The same dimension is used for width and height, so icons are square.
        iconParams = LinearLayout.LayoutParams(
                context.resources.getDimensionPixelOffset(R.dimen.icon_width),
                context.resources.getDimensionPixelOffset(R.dimen.icon_width)
        )

        // The tags are written by the binders: MemberPriceHolder sets thread 0, PriceTypeHolder
        // sets thread 1 with the sale index, and ScorePriceHolder sets thread 2.
        itemClickListener = object : View.OnClickListener {
            override fun onClick(view: View) {
                // tag_thread: 0 = member price, 1 = sale price, 2 = score exchange
                val threadPosition = view.getTag(R.id.tag_thread) as Int
                val roomInfo = view.getTag(R.id.tag_first) as RoomInfo
                var index = -1
                var byScore = 0
                // For a sale row, byScore follows that sale's own score. Example: sale[2].score =
                // 300 gives onSaleClick(room, 2, 1), and score 0 gives onSaleClick(room, 2, 0).
                if (threadPosition == 1) {
                    val idx = view.getTag(R.id.tag_second) as Int
                    index = idx
                    byScore = if (roomInfo.sale[index].score > 0) 1 else 0
                } else if (threadPosition == 2) {
                    byScore = 1
                } else {
                    byScore = 0
                }
                // The callback runs on the click, outside any rebind, so the host may call setData
                // from it.
                onSaleClick(roomInfo, index, byScore)
            }
        }
    }

    /**
     * The view type is read again from viewTypes, so this stays in step with the holder made by
     * onCreateViewHolder only while the maps are not rebuilt between creation and binding.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemHolder = holder as BaseHolder
        val type = getItemViewType(position)
        if (type == TYPE_SALE_PRICE) {
            // Sale rows receive the index into room.sale instead of the adapter position. -1 would
            // only occur if the maps disagreed.
            val index = saleIndexes.get(position) ?: -1
            itemHolder.bind(items.get(position), context, index)
        } else {
            itemHolder.bind(items.get(position), context)
        }
    }

    /**
     * Each type maps to one holder class. RoomHolder and RoomDetailHolder share a layout, and so
     * do the score and sale holders. Any unlisted type, including TYPE_ERROR, gets ErrorHolder.
     */
    override fun onCreateViewHolder(group: ViewGroup, i: Int): RecyclerView.ViewHolder {
        return when (i) {
            TYPE_HOTEL_INFO -> HotelInfoHolder(inflater.inflate(R.layout.item_hotel_info, group, false))
            TYPE_NORMAL_DATE -> DateHolder(inflater.inflate(R.layout.item_normal_date, group, false))
            TYPE_SPECIAL_DATE -> SpecialDateHolder(inflater.inflate(R.layout.item_special_date, group, false))
            TYPE_NEARBY -> NearbyHolder(inflater.inflate(R.layout.item_room_near, group, false))
            TYPE_ROOM -> RoomHolder(inflater.inflate(R.layout.item_room_normal, group, false))
            // Same layout as TYPE_ROOM; RoomDetailHolder differs only in leaving price text empty
            // for rooms in stock.
            TYPE_ROOM_DETAIL -> RoomDetailHolder(inflater.inflate(R.layout.item_room_normal, group, false))
            TYPE_SCORE_PRICE -> ScorePriceHolder(inflater.inflate(R.layout.item_room_price_type, group, false))
            TYPE_SALE_PRICE -> PriceTypeHolder(inflater.inflate(R.layout.item_room_price_type, group, false))
            TYPE_MEMBER_PRICE -> MemberPriceHolder(inflater.inflate(R.layout.item_member_price, group, false))
            else -> ErrorHolder(inflater.inflate(R.layout.item_room_error, group, false))
        }
    }

    /**
     * Replaces all content and redraws. mode keeps its default of 0 unless the caller passes
     * another value. Either array may be null.
     */
    fun setData(info: HotelInfo?, roomInfos: Array<RoomInfo>?, mode: Int = 0) {
        hotelInfo = info
        rooms = roomInfos
        this.mode = mode
        // The item count has to be updated before notifyDataSetChanged so that the RecyclerView
        // sees a count that matches the rebuilt maps.
        itemCount = countItems()
        user = AppPreferences.getUserData()
        // A guest has no token, so null is passed and favor then depends on what
        // getUserTagForToken returns for null.
        favor = AppPreferences.getUserTagForToken(if (user == null) null else user!!.auth_token)

        notifyDataSetChanged()
    }

    /**
     * Stores the error display only. It does not notify, so an error row already on screen keeps
     * its old text until it is bound again.
     */
    fun showError(e: String?, icon: Int = R.drawable.no_network_icon) {
        errorIcon = icon
        errorText = e ?: ""
        // Any call to showError turns on the retry button, and nothing in the adapter turns it off
        // again.
        retryVisible = true
    }

    /**
     * Example: with 9 rows built, position 4 returns whatever countItems stored. A position with
     * no entry returns TYPE_ERROR.
     */
    override fun getItemViewType(position: Int): Int {
        val type = viewTypes.get(position)
        return type ?: TYPE_ERROR
    }

    /**
     * Reflects the last countItems run, which happens only in setData and in the room
     * expand/collapse click handlers.
     */
    override fun getItemCount(): Int {
        return itemCount
    }

    // Rebuilds the position -> view type / item maps and returns the resulting item count
    private fun countItems(): Int {
        // All three maps are cleared together so that no stale positions remain after a shorter
        // rebuild.
        viewTypes.clear()
        items.clear()
        saleIndexes.clear()
        var rIndex = -1
        // Without a hotel, rIndex stays -1 and the method returns 0, so rooms are not shown on
        // their own.
        if (hotelInfo != null) {

            // Row 0 is always the hotel card and row 1 always the date row. Rooms start at row 2.
            viewTypes[0] = TYPE_HOTEL_INFO
            items[0] = hotelInfo
            // The date row binds no object. Both date holders read the shared DateRange instead.
            items[1] = null
            // roomType 0 uses the check-in/check-out row. Other types show the single date of
            // SpecialDateHolder.
            if (roomType == 0) {
                viewTypes[1] = TYPE_NORMAL_DATE
            } else {
                viewTypes[1] = TYPE_SPECIAL_DATE
            }
            // rIndex always points at the last row filled. Each added row increments it first.
            rIndex = 1
            if (rooms != null) {
                if (rooms!!.isNotEmpty()) {

                    // Arrays.sort on objects is stable, so the last sort is the main key and
                    // earlier sorts break ties. The result is rooms in stock first, favoured types
                    // next, then lowest member price. Example: A(in stock, 300), B(sold out, 200),
                    // C(in stock, 250) gives C, A, B.
                    Arrays.sort(rooms, priceComparator)
                    if (user != null && favor != null && favor!!.favor_rts != null) {
                        // Skipped for guests or when no favourite types exist, so the price order
                        // then stands within each stock group.
                        Arrays.sort(rooms, favorComparator)
                    }
                    // Applied last, so availability overrides both price and favour.
                    Arrays.sort(rooms, availabilityComparator)

                    // Each room contributes its room row and then, depending on mode and
                    // expansion, the price rows right after it.
                    for (room in rooms!!) {
                        rIndex++
                        if (mode == 0) {
                            viewTypes.put(rIndex, TYPE_ROOM)
                        } else {
                            viewTypes.put(rIndex, TYPE_ROOM_DETAIL)
                        }
                        items.put(rIndex, room)

                        // Expansion applies only in mode 0 with roomType 0. Any other combination
                        // falls through to always listing sale rows.
                        if (mode == 0 && roomType == 0) {
                            // Looked up by room_type, so the expansion state survives sorting and
                            // a setData with fresh RoomInfo objects of the same types.
                            val selected = selectedRooms.get(room.room_type)
                            if (selected != null && mode == 0) {
                                rIndex++
                                viewTypes.put(rIndex, TYPE_MEMBER_PRICE)
                                items.put(rIndex, room)

                                // The current room's score decides whether a score row is added.
                                // The row itself binds the current room.
                                if (room.score.score > 0) {
                                    rIndex++
                                    viewTypes.put(rIndex, TYPE_SCORE_PRICE)
                                    items.put(rIndex, room)
                                }

                                // Rows appear in this order under an expanded room: member price,
                                // optional score exchange, then one row per sale.
                                if (room.sale.isNotEmpty()) {
                                    // Sorting here reorders room.sale in place, so the indices
                                    // stored in saleIndexes match the array that PriceTypeHolder
                                    // later indexes.
                                    Arrays.sort(room.sale, saleComparator)
                                    for (i in room.sale.indices) {
                                        rIndex++
                                        items.put(rIndex, room)
                                        saleIndexes.put(rIndex, i)
                                        viewTypes.put(rIndex, TYPE_SALE_PRICE)
                                    }
                                }
                            }
                        } else {
                            // Here sale rows are listed for every room, with no member-price or
                            // score rows and no expansion.
                            if (room.sale.isNotEmpty()) {
                                Arrays.sort(room.sale, saleComparator)
                                for (i in room.sale.indices) {
                                    rIndex++
                                    items.put(rIndex, room)
                                    saleIndexes.put(rIndex, i)
                                    viewTypes.put(rIndex, TYPE_SALE_PRICE)
                                }
                            }
                        }
                    }
                } else {
                    // An empty room array puts a single error row at position 2, which is right
                    // after the date row. rIndex is 1 before this step, so it becomes 2.
                    rIndex++
                    viewTypes.put(2, TYPE_ERROR)
                }
            }

            // The nearby row is added after every other row only when both coordinates are
            // positive. A hotel at zero or negative latitude or longitude gets no nearby row.
            if (hotelInfo!!.lat > 0 && hotelInfo!!.lng > 0) {
                rIndex++
                viewTypes.put(rIndex, TYPE_NEARBY)
                items.put(rIndex, hotelInfo)
            }
        }

        // -1 means no hotel, so nothing is shown.
        if (rIndex < 0) {
            return 0
        }

        // rIndex is the last position, so the count is one more. Example: hotel, date, room A
        // expanded with a score row and two sales, room B collapsed, and a nearby row give
        // positions 0 to 8 and a count of 9.
        return rIndex + 1
    }

    /**
     * Orders rooms by the price computeMemberPrice picks for the current user, lowest first. Each
     * comparison rebuilds that room's price map.
     */
    private inner class PriceComparator : Comparator<RoomInfo> {
        override fun compare(room1: RoomInfo, room2: RoomInfo): Int {
            // Rooms with an empty price array compute as 0 and sort ahead of every priced room.
            return (computeMemberPrice(room1.price)).compareTo((computeMemberPrice(room2.price)))
        }
    }

    /**
     * Moves rooms with amount greater than 0 before sold-out ones. Example: room1 sold out and
     * room2 with amount 3 gives 1.compareTo(0) = 1, so room1 sorts later.
     */
    private inner class AvailabilityComparator : Comparator<RoomInfo> {
        override fun compare(room1: RoomInfo, room2: RoomInfo): Int {
            // room2 is placed on the left of compareTo, which inverts the order so that in-stock
            // rooms (flag 1) come first.
            return (if (room2.amount > 0) 1 else 0).compareTo((if (room1.amount > 0) 1 else 0))
        }
    }

    /**
     * Ranks sales to put bookable ones first: rank 1 when amount is above 0 and enable is true,
     * else 3. Ties keep the server's order because the sort is stable.
     */
    private inner class SaleComparator : Comparator<RoomInfo.RoomSale> {
        override fun compare(lhs: RoomInfo.RoomSale, rhs: RoomInfo.RoomSale): Int {
            // The inner test repeats amount > 0, which is already true in that branch, so rank 2
            // is never produced.
            val lhsRank = if (lhs.amount > 0 && lhs.enable) (if (lhs.amount > 0) 1 else 2) else 3
            val rhsRank = if (rhs.amount > 0 && rhs.enable) (if (rhs.amount > 0) 1 else 2) else 3
            return lhsRank.compareTo(rhsRank)
        }
    }

    /**
     * Moves rooms whose type appears in favor_rts ahead of those that do not. It reads user and
     * favor at compare time, so both must stay unchanged during a sort.
     */
    private inner class FavorComparator : Comparator<RoomInfo> {
        override fun compare(room1: RoomInfo, room2: RoomInfo): Int {
            // Guests, or users with no preference data, make every room compare equal, so the sort
            // leaves the order unchanged.
            val f = if (user == null || favor == null) null else favor!!.favor_rts
            // The check is a substring test on the array's text form, for example "[K1, K2]". A
            // room_type of "K" or "1" would also count as found.
            val findB1 = f != null && Arrays.toString(f).contains(room1.room_type)
            val findB2 = f != null && Arrays.toString(f).contains(room2.room_type)
            // findB2 sits on the left of compareTo, which inverts the order so that found rooms
            // (flag 1) come first.
            return (if (findB2) 1 else 0).compareTo(if (findB1) 1 else 0)
        }
    }


    /**
     * Binds the hotel card at position 0. The detail links open HotelDetailActivity with the
     * adapter's current hotelInfo, not the bound object.
     */
    inner class HotelInfoHolder(view: View) : BaseHolder(view) {
        override fun bind(o: Any?, context: Context) {

            val info = o as HotelInfo
            // Every row uses findViewById on each bind. The holders cache no views, so layout ids
            // must match exactly.
            itemView.findViewById<TextView>(R.id.hotel_name_text).setText(info.name)
            itemView.findViewById<ImageView>(R.id.detail_photo).setLayoutParams(frameParams)
            itemView.findViewById<FrameLayout>(R.id.room_image_layout).setLayoutParams(linearParams)
            // Only the first photo is loaded. The tapped view opens PhotosClickListener with the
            // whole hotel, and the tip shows the photo count followed by a suffix.
            if (info.photos != null && info.photos.size > 0) {
                val activity = context as Activity
                if (!activity.isFinishing) {
                    Glide.with(activity).load(info.photos.get(0)).into(itemView.findViewById<ImageView>(R.id.detail_photo))
                }
                itemView.findViewById<ImageView>(R.id.detail_photo).setOnClickListener(PhotosClickListener(context, info))
                val tipLayout = itemView.findViewById<LinearLayout>(R.id.pic_tip_layout)
                tipLayout?.setVisibility(View.VISIBLE)
                val tipText = itemView.findViewById<TextView>(R.id.pic_text)
                // Example: 12 photos produce "12" followed by the suffix character.
                tipText?.setText(info.photos.size.toString() + "张")
            } else {
                // Clearing the listener and image matters because holders are recycled: without
                // it, a card reused for a hotel without photos would keep the previous photo and
                // tap action.
                itemView.findViewById<ImageView>(R.id.detail_photo).setOnClickListener(null)
                itemView.findViewById<ImageView>(R.id.detail_photo).setImageResource(0)
                val tipLayout = itemView.findViewById<LinearLayout>(R.id.pic_tip_layout)
                tipLayout?.setVisibility(View.GONE)
            }
            // An empty address leaves whatever text the view already holds.
            if (!info.address.isNullOrEmpty()) {
                itemView.findViewById<TextView>(R.id.hotel_address_text).setText(info.address)
            }

            // The distance text is always hidden on this card.
            itemView.findViewById<TextView>(R.id.hotel_dis_text).setVisibility(View.GONE)
            // MapClickListener gets this hotel and the context and handles taps on the address
            // area.
            itemView.findViewById<FrameLayout>(R.id.detail_address_layout).setOnClickListener(MapClickListener(info, context))

            itemView.findViewById<ImageView>(R.id.tell_btn).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    onCallClick(info.tel)
                }
            })

            itemView.findViewById<LinearLayout>(R.id.common_info_layout).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Reads the field rather than the bound info, and does nothing if the
                    // adapter's hotel has been cleared by then.
                    if (hotelInfo != null) {
                        MobclickAgent.onEvent(context, "book_detail_hotel_common")
                        val intent = Intent(context, HotelDetailActivity::class.java)
                        val bundle = Bundle()
                        bundle.putSerializable("hotel_info", hotelInfo)
                        intent.putExtra("type", 0)
                        intent.putExtras(bundle)
                        context.startActivity(intent)
                    }
                }
            })

            itemView.findViewById<ProgressBar>(R.id.score_progress).setVisibility(View.VISIBLE)
            // The bar value is the score times ten, truncated. Example: sum_avg 4.6 sets progress
            // 46. The text shows the raw value formatted by score_format.
            itemView.findViewById<ProgressBar>(R.id.score_progress).setProgress((info.sum_avg * 10).toInt())
            itemView.findViewById<TextView>(R.id.hotel_score_text).setText(context.getString(R.string.score_format, info.sum_avg.toString()))
            itemView.findViewById<TextView>(R.id.hotel_common_text).setText(context.getString(R.string.common_num_format, info.comments_num.toString()))

            // A null or empty service string makes the icon strip INVISIBLE, so it keeps its
            // height and the card layout does not shift.
            if (info.service == null || info.service == "") {
                itemView.findViewById<LinearLayout>(R.id.detail_icon_cnt).setVisibility(View.INVISIBLE)
            } else {

                itemView.findViewById<LinearLayout>(R.id.detail_icon_cnt).setVisibility(View.VISIBLE)
                itemView.findViewById<LinearLayout>(R.id.detail_icon_cnt).removeAllViews()

                // Trailing empty pieces are dropped, so "a,b," yields two codes. Empty codes in
                // the middle stay and simply have no icon.
                val icons = info.service.split(",".toRegex()).dropLastWhile { it.length == 0 }.toTypedArray()

                // How many icons fit across: screen width minus padding, divided by icon size.
                // Example: 1080 - 60 = 1020, and 1020 / 120 = 8 (integer division).
                val countInRow = (displayMetrics.widthPixels - context.resources.getDimensionPixelSize(R.dimen.icon_padding)) / context.resources.getDimensionPixelSize(R.dimen.icon_size)
                // This is ceiling division. Example: 19 icons with 8 per row gives 19 / 8 = 2 with
                // a remainder, so 3 rows, and 16 icons give exactly 2.
                val rows = if (icons.size % countInRow == 0) icons.size / countInRow else icons.size / countInRow + 1

                // Rows only split the loop. Every icon goes into the same detail_icon_cnt
                // container, so visual wrapping depends on that container.
                for (i in 0..rows - 1) {
                    var start = 0

                    // Stops at the row width or at the end of the codes. Example: in the last of 3
                    // rows with 19 icons, i = 2, so indices 16 to 18 are visited.
                    while (start < countInRow && start + countInRow * i < icons.size) {
                        // Codes missing from iconMap are skipped without an icon or placeholder.
                        val point = iconMap.get(icons[countInRow * i + start])
                        if (point != null) {
                            val icon = inflater.inflate(R.layout.item_icon, null, false) as ImageView
                            icon.setImageResource(point.y)
                            itemView.findViewById<LinearLayout>(R.id.detail_icon_cnt).addView(icon, iconParams)
                        }
                        start++
                    }
                }
            }

            // This section is always visible and opens the same activity as the review area, with
            // type 1 instead of 0.
            itemView.findViewById<LinearLayout>(R.id.detail_service_layout).setVisibility(View.VISIBLE)
            itemView.findViewById<LinearLayout>(R.id.detail_service_layout).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    MobclickAgent.onEvent(context, "book_detail_hotel_common")
                    val intent = Intent(context, HotelDetailActivity::class.java)
                    val bundle = Bundle()
                    bundle.putSerializable("hotel_info", hotelInfo)
                    intent.putExtra("type", 1)
                    intent.putExtras(bundle)
                    context.startActivity(intent)
                }
            })
        }


    }

    /**
     * Binds the check-in/check-out row for roomType 0. It needs DateRange.range to hold at least
     * three calendars, because indices 1 and 2 are read.
     */
    inner class DateHolder(view: View) : BaseHolder(view) {
        override fun bind(o: Any?, context: Context) {
            // The shared DateRange calendars are copied one by one into new Calendar instances, so
            // formatting and day counting here cannot change the shared dates.
            val back = DateRange.range

            // Each copy takes only the time from the source, and the copy keeps
            // Calendar.getInstance's default time zone.
            val ranges = ArrayList<Calendar>()
            for (c in back) {
                val temp = Calendar.getInstance()
                temp.setTime(c.getTime())
                ranges.add(temp)
            }

            val backRanges = ranges.toTypedArray<Calendar>()

            // Index 1 is shown as the start date and index 2 as the end date. Index 0 is not used
            // here.
            itemView.findViewById<TextView>(R.id.start_date).setText(HotelUtils.formatDate(backRanges[1], "MM月dd日"))
            itemView.findViewById<TextView>(R.id.end_date).setText(HotelUtils.formatDate(backRanges[2], "MM月dd日"))
            // The night count comes from HotelUtils.daysBetween and is formatted with
            // day_text_format.
            itemView.findViewById<TextView>(R.id.date_day).setText(context.getString(R.string.day_text_format, HotelUtils.daysBetween(backRanges[1], backRanges[2])))

            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    onDateClick()
                }
            })
        }
    }

    /**
     * Binds the single-date row for non-zero roomType, using the first calendar in
     * DateRange.range.
     */
    inner class SpecialDateHolder(view: View) : BaseHolder(view) {
        override fun bind(o: Any?, context: Context) {
            val back = DateRange.range
            val dateS = HotelUtils.formatDate(back.get(0), "MM月dd日")
            // roomType 2 shows the bare date. Other types wrap it in room_hour_date_format.
            if (roomType == 2) {
                itemView.findViewById<TextView>(R.id.order_special_date).setText(dateS)
            } else {
                itemView.findViewById<TextView>(R.id.order_special_date).setText(context.getString(R.string.room_hour_date_format, dateS))
            }
        }
    }

    /**
     * Binds a room row in mode 0. In the expandable setup it shows the expand arrow and different
     * price text for the open and closed states.
     */
    inner class RoomHolder(view: View) : BaseHolder(view) {
        override fun bind(o: Any?, context: Context) {
            val room = o as RoomInfo
            itemView.findViewById<TextView>(R.id.room_name).setText(room.room_name)
            itemView.findViewById<TextView>(R.id.room_desc).setText(room.desc)

            // The room is stored as a tag and read back in the listener, so the tap reports the
            // room bound most recently, even after recycling.
            itemView.findViewById<FrameLayout>(R.id.image_layout).setTag(room)
            itemView.findViewById<FrameLayout>(R.id.image_layout).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val room = view.tag as RoomInfo?
                    if (room != null) {
                        onRoomClick(room)
                    }
                }
            })

            // Glide is skipped for a finishing Activity, since loading into one that is being torn
            // down is not allowed. The default icon covers null URLs, errors and loading.
            val activity = context as Activity
            if (!activity.isFinishing) {
                Glide.with(activity).load(room.photo).fallback(R.drawable.default_homeinns_icon).error(R.drawable.default_homeinns_icon).placeholder(R.drawable.default_homeinns_icon).into(itemView.findViewById<RoundImageView>(R.id.room_image))
            }

            // A null or empty tag list hides the tag row with INVISIBLE, which keeps the row
            // height steady.
            val tagColours = room.tags_with_colour
            if (tagColours != null) {
                if (tagColours.isNotEmpty()) {
                    // Tag budget: screen width minus 155 dp. Example: width 1080 px at density 3.0
                    // gives 1080 - 465 = 615 px.
                    var startWidth = (displayMetrics.widthPixels - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 155.0f, displayMetrics))
                    itemView.findViewById<LinearLayout>(R.id.room_tag_cnt).setVisibility(View.VISIBLE)
                    itemView.findViewById<LinearLayout>(R.id.room_tag_cnt).removeAllViews()
                    for (tagClour in tagColours) {
                        // Each tag costs one dp per character of content, or 10 dp when content is
                        // null. Example: "Free WiFi" has 9 chars, costing 27 px at density 3, so
                        // 615 falls to 588.
                        startWidth -= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (if (tagClour.content != null) tagClour.content!!.length else 10).toFloat(), displayMetrics).toInt().toFloat()
                        // Once the budget drops to zero or below, this tag and every later one are
                        // left out, because the budget only decreases.
                        if (startWidth > 0) {
                            val tag = inflater.inflate(R.layout.item_room_tag, null, false)
                            // mutate() gives this tag its own drawable state, so setting one tag's
                            // stroke colour does not change the shared drawable used by other
                            // tags.
                            val tagBack = ResourcesCompat.getDrawable(context.resources, R.drawable.tag_stroke_box, context.theme)?.mutate() as GradientDrawable?
                            val colour = tagClour.colour
                            // Only strings that start with '#' and have length 7 (#RRGGBB) or 9
                            // (#AARRGGBB) are used. Anything else falls back to the default
                            // colour.
                            val select = if (colour == null || colour.isEmpty() || (colour.length != 7 && colour.length != 9) || colour[0] != '#') "#FF4B99EC" else colour
                            tagBack!!.setStroke(context.resources.getDimensionPixelSize(R.dimen.tag_stroke_width), Color.parseColor(select))
                            tag.findViewById<View>(R.id.room_tag).setBackground(tagBack)
                            tag.findViewById<TextView>(R.id.room_tag).setTextColor(Color.parseColor(select))
                            tag.findViewById<TextView>(R.id.room_tag).setText(if (tagClour.content != null) tagClour.content else "")
                            itemView.findViewById<LinearLayout>(R.id.room_tag_cnt).addView(tag)
                        }
                    }
                } else {
                    itemView.findViewById<LinearLayout>(R.id.room_tag_cnt).setVisibility(View.INVISIBLE)
                }
            } else {
                itemView.findViewById<LinearLayout>(R.id.room_tag_cnt).setVisibility(View.INVISIBLE)
            }

            // The assure tag is always hidden on room rows.
            itemView.findViewById<ImageView>(R.id.room_assure_tag).setVisibility(View.GONE)

            // Only this combination lets a room expand. Other modes show the lowest price and no
            // arrow.
            if (mode == 0 && roomType == 0) {
                // Open means this room_type has an entry in selectedRooms, which countItems uses
                // to insert the price rows below.
                val open = selectedRooms.get(room.room_type) != null

                // Sold-out rooms show the full label whether they are open or not, and they hide
                // the description.
                if (room.amount > 0) {
                    // When open, the standard price is struck through in grey and the description
                    // appears, because the member and sale rows below now carry the prices.
                    if (open) {
                        itemView.findViewById<TextView>(R.id.room_price).setTextColor(ResourcesCompat.getColor(context.resources, R.color.gray_text_color, context.theme))
                        val priceNoSpan = SpannableString(context.getString(R.string.balance_format, room.std_price))
                        priceNoSpan.setSpan(StrikethroughSpan(), 0, priceNoSpan.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        itemView.findViewById<TextView>(R.id.room_price).setText(priceNoSpan)
                        itemView.findViewById<TextView>(R.id.room_price_des).setVisibility(View.VISIBLE)
                    } else {
                        // When closed, the lowest price is shown, and the last character of the
                        // formatted string is greyed by the span over its final position.
                        itemView.findViewById<TextView>(R.id.room_price).setTextColor(ResourcesCompat.getColor(context.resources, R.color.price_text_color, context.theme))
                        val priceSpan = SpannableString(context.getString(R.string.low_format, room.lowest_price))
                        // The span covers [length - 1, length), so a format string that yields an
                        // empty result would give a negative start.
                        priceSpan.setSpan(ForegroundColorSpan(ResourcesCompat.getColor(context.resources, R.color.gray_text_color, context.theme)), priceSpan.length - 1, priceSpan.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        itemView.findViewById<TextView>(R.id.room_price).setText(priceSpan)
                        itemView.findViewById<TextView>(R.id.room_price_des).setVisibility(View.GONE)
                    }
                } else {
                    // The full-room label replaces the price in dark grey for rooms with no stock.
                    itemView.findViewById<TextView>(R.id.room_price).setTextColor(ResourcesCompat.getColor(context.resources, R.color.dark_gray_text_color, context.theme))
                    itemView.findViewById<TextView>(R.id.room_price_des).setVisibility(View.GONE)
                    itemView.findViewById<TextView>(R.id.room_price).setText(context.getString(R.string.label_room_full))
                }

                // The arrow points up when the room is open and down when it is closed. The
                // divider is hidden while open so that the price rows join the room row.
                itemView.findViewById<ImageView>(R.id.room_open_tag).setVisibility(View.VISIBLE)
                itemView.findViewById<ImageView>(R.id.room_open_tag).setImageResource(if (open) R.drawable.ic_arrow_up_normal else R.drawable.ic_arrow_down_normal)
                itemView.findViewById<View>(R.id.room_split).setVisibility(if (open) View.GONE else View.VISIBLE)

                // The tag is set, but the listener below uses the captured room directly.
                itemView.findViewById<LinearLayout>(R.id.right_layout).setTag(room)
                itemView.findViewById<LinearLayout>(R.id.right_layout).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        val map = HashMap<String, String>()
                        map["type"] = "room"
                        MobclickAgent.onEvent(context, "room_check", map)

                        // Toggles this room_type. Because the key is room_type, every room with
                        // that type opens or closes together.
                        if (selectedRooms.get(room.room_type) == null) {
                            selectedRooms[room.room_type] = room
                        } else {
                            selectedRooms.remove(room.room_type)
                        }

                        // Adding or removing rows changes every later position, so the whole list
                        // is rebuilt and fully redrawn instead of inserting rows.
                        itemCount = countItems()
                        notifyDataSetChanged()
                    }
                })
            } else {
                // In non-expandable setups the row always shows the lowest price or the full
                // label, and it hides the arrow, divider and description.
                if (room.amount > 0) {
                    itemView.findViewById<TextView>(R.id.room_price).setTextColor(ResourcesCompat.getColor(context.resources, R.color.price_text_color, context.theme))
                    val priceSpan = SpannableString(context.getString(R.string.low_format, room.lowest_price))
                    priceSpan.setSpan(ForegroundColorSpan(ResourcesCompat.getColor(context.resources, R.color.gray_text_color, context.theme)), priceSpan.length - 1, priceSpan.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    itemView.findViewById<TextView>(R.id.room_price).setText(priceSpan)
                } else {
                    itemView.findViewById<TextView>(R.id.room_price).setTextColor(ResourcesCompat.getColor(context.resources, R.color.dark_gray_text_color, context.theme))
                    itemView.findViewById<TextView>(R.id.room_price).setText(context.getString(R.string.label_room_full))
                }

                // These three views are reset on each bind because recycled views may have been
                // shown in the expandable state.
                itemView.findViewById<ImageView>(R.id.room_open_tag).setVisibility(View.GONE)
                itemView.findViewById<View>(R.id.room_split).setVisibility(View.GONE)
                itemView.findViewById<TextView>(R.id.room_price_des).setVisibility(View.GONE)

            }
        }
    }

    /**
     * Binds a room row for modes other than 0. It matches RoomHolder except that rooms in stock
     * show empty price text, and the open state does not change the price.
     */
    inner class RoomDetailHolder(view: View) : BaseHolder(view) {
        override fun bind(o: Any?, context: Context) {

            val room = o as RoomInfo
            itemView.findViewById<TextView>(R.id.room_name).setText(room.room_name)
            itemView.findViewById<TextView>(R.id.room_desc).setText(room.desc)

            itemView.findViewById<FrameLayout>(R.id.image_layout).setTag(room)
            itemView.findViewById<FrameLayout>(R.id.image_layout).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val room = view.tag as RoomInfo?
                    if (room != null) {
                        onRoomClick(room)
                    }
                }
            })

            val activity = context as Activity
            if (!activity.isFinishing) {
                Glide.with(activity).load(room.photo).fallback(R.drawable.default_homeinns_icon).error(R.drawable.default_homeinns_icon).placeholder(R.drawable.default_homeinns_icon).into(itemView.findViewById<RoundImageView>(R.id.room_image))
            }

            val tagColours = room.tags_with_colour
            if (tagColours != null) {
                if (tagColours.isNotEmpty()) {
                    var startWidth = (displayMetrics.widthPixels - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 155.0f, displayMetrics))
                    itemView.findViewById<LinearLayout>(R.id.room_tag_cnt).setVisibility(View.VISIBLE)
                    itemView.findViewById<LinearLayout>(R.id.room_tag_cnt).removeAllViews()
                    for (tagColour in tagColours) {
                        startWidth -= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (if (tagColour.content != null) tagColour.content!!.length else 10).toFloat(), displayMetrics).toInt().toFloat()
                        if (startWidth > 0) {
                            val tag = inflater.inflate(R.layout.item_room_tag, null, false)
                            val tagBack = ResourcesCompat.getDrawable(context.resources, R.drawable.tag_stroke_box, context.theme)?.mutate() as GradientDrawable?
                            val colour = tagColour.colour
                            val select = if (colour == null || colour.isEmpty() || (colour.length != 7 && colour.length != 9) || colour[0] != '#') "#FF4B99EC" else colour

                            tagBack!!.setStroke(context.resources.getDimensionPixelSize(R.dimen.tag_stroke_width), Color.parseColor(select))
                            tag.findViewById<View>(R.id.room_tag).setBackground(tagBack)
                            tag.findViewById<TextView>(R.id.room_tag).setTextColor(Color.parseColor(select))
                            tag.findViewById<TextView>(R.id.room_tag).setText(if (tagColour.content != null) tagColour.content else "")
                            itemView.findViewById<LinearLayout>(R.id.room_tag_cnt).addView(tag)
                        }
                    }
                } else {
                    itemView.findViewById<LinearLayout>(R.id.room_tag_cnt).setVisibility(View.INVISIBLE)
                }
            } else {
                itemView.findViewById<LinearLayout>(R.id.room_tag_cnt).setVisibility(View.INVISIBLE)
            }

            itemView.findViewById<ImageView>(R.id.room_assure_tag).setVisibility(View.GONE)

            // countItems assigns this holder only when mode is not 0, so this expandable branch is
            // not reached through countItems.
            if (mode == 0 && roomType == 0) {
                val open = selectedRooms.get(room.room_type) != null

                // A room in stock gets empty price text. A sold-out room shows the full-room
                // label.
                if (room.amount > 0) {
                    itemView.findViewById<TextView>(R.id.room_price).setTextColor(ResourcesCompat.getColor(context.resources, R.color.price_text_color, context.theme))
                    itemView.findViewById<TextView>(R.id.room_price_des).setVisibility(View.GONE)
                    // Empty text keeps the price colour set above, but nothing is visible.
                    itemView.findViewById<TextView>(R.id.room_price).setText("")
                } else {
                    itemView.findViewById<TextView>(R.id.room_price).setTextColor(ResourcesCompat.getColor(context.resources, R.color.dark_gray_text_color, context.theme))
                    itemView.findViewById<TextView>(R.id.room_price_des).setVisibility(View.GONE)
                    itemView.findViewById<TextView>(R.id.room_price).setText(context.getString(R.string.label_room_full))
                }

                itemView.findViewById<ImageView>(R.id.room_open_tag).setVisibility(View.VISIBLE)
                itemView.findViewById<ImageView>(R.id.room_open_tag).setImageResource(if (open) R.drawable.ic_arrow_up_normal else R.drawable.ic_arrow_down_normal)
                itemView.findViewById<View>(R.id.room_split).setVisibility(if (open) View.GONE else View.VISIBLE)

                itemView.findViewById<LinearLayout>(R.id.right_layout).setTag(room)
                // Same toggle as in RoomHolder: it updates selectedRooms by room_type, recounts
                // and redraws.
                itemView.findViewById<LinearLayout>(R.id.right_layout).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        val map = HashMap<String, String>()
                        map["type"] = "room"
                        MobclickAgent.onEvent(context, "room_check", map)

                        if (selectedRooms.get(room.room_type) == null) {
                            selectedRooms[room.room_type] = room
                        } else {
                            selectedRooms.remove(room.room_type)
                        }

                        itemCount = countItems()
                        notifyDataSetChanged()
                    }
                })
            } else {
                // A room in stock gets empty price text here too, while a sold-out room shows the
                // full label.
                if (room.amount > 0) {
                    itemView.findViewById<TextView>(R.id.room_price).setTextColor(ResourcesCompat.getColor(context.resources, R.color.price_text_color, context.theme))
                    itemView.findViewById<TextView>(R.id.room_price).setText("")
                } else {
                    itemView.findViewById<TextView>(R.id.room_price).setTextColor(ResourcesCompat.getColor(context.resources, R.color.dark_gray_text_color, context.theme))
                    itemView.findViewById<TextView>(R.id.room_price).setText(context.getString(R.string.label_room_full))
                }

                itemView.findViewById<ImageView>(R.id.room_open_tag).setVisibility(View.GONE)
                itemView.findViewById<View>(R.id.room_split).setVisibility(View.GONE)
                itemView.findViewById<TextView>(R.id.room_price_des).setVisibility(View.GONE)

            }
        }
    }

    /**
     * Binds the member-price row added right under an expanded room. Its book button passes thread
     * 0 to the shared listener.
     */
    inner class MemberPriceHolder(view: View) : BaseHolder(view) {
        override fun bind(o: Any?, context: Context) {
            val room = o as RoomInfo
            // The same price that PriceComparator sorted by. For a guest it is the last entry in
            // room.price.
            val price = computeMemberPrice(room.price)

            // Shown as a bare number. The currency and suffix come from the surrounding
            // price_start and price_end views.
            itemView.findViewById<TextView>(R.id.room_member_price).setText("$price")
            itemView.findViewById<TextView>(R.id.room_member_price).setVisibility(View.VISIBLE)
            itemView.findViewById<TextView>(R.id.price_start).setVisibility(View.VISIBLE)
            itemView.findViewById<Button>(R.id.normal_book_btn).setVisibility(View.VISIBLE)

            // Stock decides the colour only. Price text and prefix stay visible either way.
            if (room.amount > 0) {
                itemView.findViewById<TextView>(R.id.room_member_price).setTextColor(ResourcesCompat.getColor(context.resources, R.color.price_text_color, context.theme))
                itemView.findViewById<TextView>(R.id.price_start).setTextColor(ResourcesCompat.getColor(context.resources, R.color.price_text_color, context.theme))
                itemView.findViewById<TextView>(R.id.price_end).setTextColor(ResourcesCompat.getColor(context.resources, R.color.price_text_color, context.theme))
            } else {
                itemView.findViewById<TextView>(R.id.room_member_price).setTextColor(ResourcesCompat.getColor(context.resources, R.color.gray_text_color, context.theme))
                itemView.findViewById<TextView>(R.id.price_start).setTextColor(ResourcesCompat.getColor(context.resources, R.color.gray_text_color, context.theme))
                itemView.findViewById<TextView>(R.id.price_end).setTextColor(ResourcesCompat.getColor(context.resources, R.color.gray_text_color, context.theme))
            }

            // price_end is shown for guests only, and signed-in members see the number alone.
            if (user == null) {
                itemView.findViewById<TextView>(R.id.price_end).setVisibility(View.VISIBLE)
            } else {
                itemView.findViewById<TextView>(R.id.price_end).setVisibility(View.GONE)
            }

            // Guests get an invisible placeholder that keeps the space. Members see the icon for
            // their account_level.
            if (user == null) {
                itemView.findViewById<ImageView>(R.id.room_icon_act).setVisibility(View.INVISIBLE)
            } else {
                itemView.findViewById<ImageView>(R.id.room_icon_act).setVisibility(View.VISIBLE)
                // Only levels 5, 4, 3, 2, 8 and 10 have icons. Any other level leaves the image
                // view's current drawable in place.
                when (user!!.account_level) {
                    5 -> itemView.findViewById<ImageView>(R.id.room_icon_act).setImageResource(R.drawable.member_e_icon)
                    4 -> itemView.findViewById<ImageView>(R.id.room_icon_act).setImageResource(R.drawable.member_s_icon)
                    3 -> itemView.findViewById<ImageView>(R.id.room_icon_act).setImageResource(R.drawable.member_g_icon)
                    2 -> itemView.findViewById<ImageView>(R.id.room_icon_act).setImageResource(R.drawable.member_p_icon)
                    8 -> itemView.findViewById<ImageView>(R.id.room_icon_act).setImageResource(R.drawable.member_y_icon)
                    10 -> itemView.findViewById<ImageView>(R.id.room_icon_act).setImageResource(R.drawable.member_d_icon)
                }
            }

            // Tapping anywhere on the row outside the button reports the room through
            // onPriceClick.
            itemView.setTag(room)
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val room = view.tag as RoomInfo?
                    if (room != null) {
                        onPriceClick(room)
                    }
                }
            })

            // tag_second is 0 here, but the shared listener reads it only when tag_thread is 1, so
            // the member row still sends index -1.
            itemView.findViewById<Button>(R.id.normal_book_btn).setTag(R.id.tag_first, room)
            itemView.findViewById<Button>(R.id.normal_book_btn).setTag(R.id.tag_second, 0)
            // Thread 0 makes the shared listener call onSaleClick(room, -1, 0).
            itemView.findViewById<Button>(R.id.normal_book_btn).setTag(R.id.tag_thread, 0)
            // A sold-out room disables booking and shows the full label in place of the order
            // label.
            itemView.findViewById<Button>(R.id.normal_book_btn).setEnabled(room.amount > 0)
            itemView.findViewById<Button>(R.id.normal_book_btn).setText(context.getString(if (room.amount > 0) R.string.label_order else R.string.label_room_full))

            // This is the same listener instance for all booking buttons, so all behaviour comes
            // from the tags set just above.
            itemView.findViewById<Button>(R.id.normal_book_btn).setOnClickListener(itemClickListener)
        }
    }

    /**
     * Binds one sale under a room. It overrides the three-argument bind, where position is the
     * index into the sorted room.sale, not the adapter position.
     */
    inner class PriceTypeHolder(view: View) : BaseHolder(view) {
        override fun bind(o: Any?, context: Context, position: Int) {
            val room = o as RoomInfo
            // Relies on the index from saleIndexes, which was recorded after room.sale was sorted
            // in countItems.
            val sale = room.sale[position]

            val rules = sale.rules
            // True when the sale asks for points before booking.
            val mustScore = rules != null && rules.need_score > 0
            // solved is true for guests and for members with at least need_score points. It is
            // false for a member short of points or when no points rule applies. Example:
            // need_score 500 and points 300 give false, and a guest gives true.
            val solved = if ((rules == null || rules.need_score <= 0 || user == null || user!!.points < rules.need_score)) (if (user != null) false else true) else true

            itemView.setTag(sale)
            itemView.findViewById<TextView>(R.id.price_type_name).setText(sale.name)

            // Prices are coloured only when room and sale both have stock and any points
            // requirement is met. Otherwise every price view is grey.
            if (!(room.amount <= 0 || sale.amount <= 0 || (!solved && mustScore))) {
                itemView.findViewById<TextView>(R.id.price_type_start).setTextColor(ResourcesCompat.getColor(context.resources, R.color.price_text_color, context.theme))
                itemView.findViewById<TextView>(R.id.price_type_value).setTextColor(ResourcesCompat.getColor(context.resources, R.color.price_text_color, context.theme))
                itemView.findViewById<TextView>(R.id.price_type_end).setTextColor(ResourcesCompat.getColor(context.resources, R.color.price_text_color, context.theme))
                itemView.findViewById<TextView>(R.id.score_type_value).setTextColor(ResourcesCompat.getColor(context.resources, R.color.price_text_color, context.theme))
                itemView.findViewById<TextView>(R.id.score_type_end).setTextColor(ResourcesCompat.getColor(context.resources, R.color.price_text_color, context.theme))
            } else {
                itemView.findViewById<TextView>(R.id.price_type_start).setTextColor(ResourcesCompat.getColor(context.resources, R.color.gray_text_color, context.theme))
                itemView.findViewById<TextView>(R.id.price_type_value).setTextColor(ResourcesCompat.getColor(context.resources, R.color.gray_text_color, context.theme))
                itemView.findViewById<TextView>(R.id.price_type_end).setTextColor(ResourcesCompat.getColor(context.resources, R.color.gray_text_color, context.theme))
                itemView.findViewById<TextView>(R.id.score_type_value).setTextColor(ResourcesCompat.getColor(context.resources, R.color.gray_text_color, context.theme))
                itemView.findViewById<TextView>(R.id.score_type_end).setTextColor(ResourcesCompat.getColor(context.resources, R.color.gray_text_color, context.theme))
            }

            // A sale with a score is paid in points: only the score and its suffix show, and the
            // money views are hidden.
            if (sale.score > 0) {
                itemView.findViewById<TextView>(R.id.price_type_value).setVisibility(View.GONE)
                itemView.findViewById<TextView>(R.id.price_type_start).setVisibility(View.GONE)
                itemView.findViewById<TextView>(R.id.price_type_end).setVisibility(View.GONE)

                itemView.findViewById<TextView>(R.id.score_type_value).setVisibility(View.VISIBLE)
                itemView.findViewById<TextView>(R.id.score_type_end).setVisibility(View.VISIBLE)
                itemView.findViewById<TextView>(R.id.score_type_value).setText(sale.score.toString())
            } else {
                itemView.findViewById<TextView>(R.id.price_type_start).setVisibility(View.VISIBLE)
                itemView.findViewById<TextView>(R.id.price_type_value).setVisibility(View.VISIBLE)

                // As in the member row, price_type_end is shown for guests only.
                if (user == null) {
                    itemView.findViewById<TextView>(R.id.price_type_end).setVisibility(View.VISIBLE)
                } else {
                    itemView.findViewById<TextView>(R.id.price_type_end).setVisibility(View.GONE)
                }

                // A money sale shows its price and, when need_score is set, "+" and the points
                // required. Example: price 199 with need_score 500 shows 199 and +500.
                itemView.findViewById<TextView>(R.id.price_type_value).setText(sale.price.toString())

                // Without rules, or with need_score 0, the score views are hidden.
                if (rules != null) {
                    if (rules.need_score > 0) {
                        itemView.findViewById<TextView>(R.id.score_type_value).setText("+" + rules.need_score)
                        itemView.findViewById<TextView>(R.id.score_type_value).setVisibility(View.VISIBLE)
                        itemView.findViewById<TextView>(R.id.score_type_end).setVisibility(View.VISIBLE)
                    } else {
                        itemView.findViewById<TextView>(R.id.score_type_value).setVisibility(View.GONE)
                        itemView.findViewById<TextView>(R.id.score_type_end).setVisibility(View.GONE)
                    }
                } else {
                    itemView.findViewById<TextView>(R.id.score_type_value).setVisibility(View.GONE)
                    itemView.findViewById<TextView>(R.id.score_type_end).setVisibility(View.GONE)
                }
            }

            // Thread 1 with the sale index lets the shared listener report this sale and whether
            // it is a points sale.
            itemView.findViewById<LinearLayout>(R.id.price_type_book_btn).setTag(R.id.tag_first, room)
            itemView.findViewById<LinearLayout>(R.id.price_type_book_btn).setTag(R.id.tag_second, position)
            itemView.findViewById<LinearLayout>(R.id.price_type_book_btn).setTag(R.id.tag_thread, 1)

            // Score sales read as an exchange and money sales as an order. Either switches to the
            // full label when room or sale stock is 0.
            if (sale.score > 0) {
                itemView.findViewById<TextView>(R.id.price_btn_up).setText(context.getString(if (room.amount > 0 && sale.amount > 0) R.string.label_exchange else R.string.label_room_full))
            } else {
                itemView.findViewById<TextView>(R.id.price_btn_up).setText(context.getString(if (room.amount > 0 && sale.amount > 0) R.string.label_order else R.string.label_room_full))
            }

            // Booking is enabled only when room and sale have stock, the points rule is met or
            // absent, and the sale is enabled. The button and both labels get the same state.
            itemView.findViewById<LinearLayout>(R.id.price_type_book_btn).setEnabled(room.amount > 0 && sale.amount > 0 && (solved || !mustScore) && sale.enable)
            itemView.findViewById<TextView>(R.id.price_btn_up).setEnabled(room.amount > 0 && sale.amount > 0 && (solved || !mustScore) && sale.enable)
            itemView.findViewById<TextView>(R.id.price_btn_down).setEnabled(room.amount > 0 && sale.amount > 0 && (solved || !mustScore) && sale.enable)
            itemView.findViewById<LinearLayout>(R.id.price_type_book_btn).setOnClickListener(itemClickListener)

            // must_pay takes priority over guarantee, and score sales get neither style. Each
            // branch sets all three properties so that recycled rows do not keep an old style.
            if (rules != null && rules.must_pay && sale.score <= 0) {
                itemView.findViewById<LinearLayout>(R.id.price_type_book_btn).setBackgroundResource(R.drawable.special_stoke_btn)
                itemView.findViewById<TextView>(R.id.price_btn_up).setBackgroundResource(R.drawable.special_round_up_btn)
                itemView.findViewById<TextView>(R.id.price_btn_down).setVisibility(View.VISIBLE)
                itemView.findViewById<TextView>(R.id.price_btn_down).setText(context.getString(R.string.label_order_must_pay))
            } else if (rules != null && rules.guarantee && sale.score <= 0) {
                itemView.findViewById<LinearLayout>(R.id.price_type_book_btn).setBackgroundResource(R.drawable.tag_stroke_btn)
                itemView.findViewById<TextView>(R.id.price_btn_up).setBackgroundResource(R.drawable.tag_round_up_btn)
                itemView.findViewById<TextView>(R.id.price_btn_down).setVisibility(View.VISIBLE)
                itemView.findViewById<TextView>(R.id.price_btn_down).setText(context.getString(R.string.label_order_must_guarantee))
            } else {
                // The default style hides the second label and clears the upper label's
                // background.
                itemView.findViewById<LinearLayout>(R.id.price_type_book_btn).setBackgroundResource(R.drawable.special_round_btn)
                itemView.findViewById<TextView>(R.id.price_btn_up).setBackgroundResource(0)
                itemView.findViewById<TextView>(R.id.price_btn_down).setVisibility(View.GONE)
            }

            // When the points rule is met or absent, the sale's own reason is shown if present.
            // Otherwise the not-enough-points text takes its place.
            if (solved || !mustScore) {
                val reason = sale.reason
                if (reason == null || reason.isEmpty()) {
                    itemView.findViewById<TextView>(R.id.room_sale_warning).setVisibility(View.GONE)
                    itemView.findViewById<TextView>(R.id.room_sale_warning).setText("")
                } else {
                    // Either warning is shown only while room and sale have stock, since a
                    // sold-out row already says so on its button.
                    itemView.findViewById<TextView>(R.id.room_sale_warning).setVisibility(if (room.amount > 0 && sale.amount > 0) View.VISIBLE else View.GONE)
                    itemView.findViewById<TextView>(R.id.room_sale_warning).setText(sale.reason)
                }
            } else {
                // This is reached only when need_score is above 0 and solved is false, which means
                // a member with too few points.
                itemView.findViewById<TextView>(R.id.room_sale_warning).setVisibility(if (room.amount > 0 && sale.amount > 0) View.VISIBLE else View.GONE)
                itemView.findViewById<TextView>(R.id.room_sale_warning).setText(context.getString(R.string.label_oder_score_unable))
            }

            // The same tag layout as room rows, with a smaller budget of screen width minus 185 dp
            // because this row has more fixed content.
            val tagColours = sale.tags_with_colour
            if (tagColours != null) {
                if (tagColours.isNotEmpty()) {
                    // Example: width 1080 px at density 3.0 gives 1080 - 555 = 525 px for tags.
                    var startWidth = (displayMetrics.widthPixels - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 185.0f, displayMetrics))
                    itemView.findViewById<LinearLayout>(R.id.price_tag_cnt).setVisibility(View.VISIBLE)
                    itemView.findViewById<LinearLayout>(R.id.price_tag_cnt).removeAllViews()
                    for (tagColour in tagColours) {
                        startWidth -= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (if (tagColour.content != null) tagColour.content!!.length else 10).toFloat(), displayMetrics).toInt().toFloat()
                        if (startWidth > 0) {
                            val tag = inflater.inflate(R.layout.item_room_tag, null, false)
                            val tagBack = ResourcesCompat.getDrawable(context.resources, R.drawable.tag_stroke_box, context.theme)?.mutate() as GradientDrawable?
                            val colour = tagColour.colour
                            // Colours follow the same rule as in room rows: '#' plus length 7 or
                            // 9, or else the default colour.
                            val select = if (colour == null || colour.isEmpty() || (colour.length != 7 && colour.length != 9) || colour[0] != '#') "#FF4B99EC" else colour
                            tagBack!!.setStroke(context.resources.getDimensionPixelSize(R.dimen.tag_stroke_width), Color.parseColor(select))
                            tag.findViewById<View>(R.id.room_tag).setBackground(tagBack)
                            tag.findViewById<TextView>(R.id.room_tag).setTextColor(Color.parseColor(select))
                            tag.findViewById<TextView>(R.id.room_tag).setText(if (tagColour.content != null) tagColour.content else "")
                            itemView.findViewById<LinearLayout>(R.id.price_tag_cnt).addView(tag)
                        }
                    }
                } else {
                    itemView.findViewById<LinearLayout>(R.id.price_tag_cnt).setVisibility(View.GONE)
                }
            } else {
                itemView.findViewById<LinearLayout>(R.id.price_tag_cnt).setVisibility(View.GONE)
            }

            // Descriptions are rendered as HTML through HotelUtils.fromHtml, one view each. A null
            // or empty list hides the container with GONE.
            val descriptions = sale.price_desc
            if (descriptions != null) {
                if (descriptions.isNotEmpty()) {
                    itemView.findViewById<LinearLayout>(R.id.price_des_cnt).setVisibility(View.VISIBLE)
                    itemView.findViewById<LinearLayout>(R.id.price_des_cnt).removeAllViews()
                    for (desc in descriptions) {
                        // Null or empty entries are skipped. A list made only of these still shows
                        // an empty visible container.
                        if (desc.isNullOrEmpty()) continue;
                        val des = inflater.inflate(R.layout.item_room_des, null, false)
                        // Each description gets a fresh inflated view. The container was cleared
                        // first, so rebinding does not duplicate entries.
                        des.findViewById<TextView>(R.id.room_des).setText(HotelUtils.fromHtml(desc))
                        itemView.findViewById<LinearLayout>(R.id.price_des_cnt).addView(des)
                    }
                } else {
                    itemView.findViewById<LinearLayout>(R.id.price_des_cnt).setVisibility(View.GONE)
                }
            } else {
                itemView.findViewById<LinearLayout>(R.id.price_des_cnt).setVisibility(View.GONE)
            }
        }
    }

    /**
     * The row for room.score, which exchanges points for the room. It is added only under expanded
     * rooms whose current score is positive.
     */
    inner class ScorePriceHolder(view: View) : BaseHolder(view) {
        /**
         * The row shows the score name and the points it costs, coloured by stock, with the money
         * views hidden.
         */
        override fun bind(o: Any?, context: Context) {
            val room = o as RoomInfo
            // The row's tag is the score object. The booking button carries its own tags for the
            // shared listener.
            itemView.setTag(room.score)
            itemView.findViewById<TextView>(R.id.price_type_name).setText(room.score.name)
            itemView.findViewById<TextView>(R.id.price_type_value).setText(room.score.score.toString())

            // Stock here uses room.score.mount together with room.amount. Both must be above 0 for
            // price colouring and for the exchange label.
            if (room.amount > 0 && room.score.mount > 0) {
                itemView.findViewById<TextView>(R.id.price_type_start).setTextColor(ResourcesCompat.getColor(context.resources, R.color.price_text_color, context.theme))
                itemView.findViewById<TextView>(R.id.price_type_value).setTextColor(ResourcesCompat.getColor(context.resources, R.color.price_text_color, context.theme))
                itemView.findViewById<TextView>(R.id.price_type_end).setTextColor(ResourcesCompat.getColor(context.resources, R.color.price_text_color, context.theme))
                itemView.findViewById<TextView>(R.id.score_type_end).setTextColor(ResourcesCompat.getColor(context.resources, R.color.price_text_color, context.theme))
            } else {
                itemView.findViewById<TextView>(R.id.price_type_start).setTextColor(ResourcesCompat.getColor(context.resources, R.color.gray_text_color, context.theme))
                itemView.findViewById<TextView>(R.id.price_type_value).setTextColor(ResourcesCompat.getColor(context.resources, R.color.gray_text_color, context.theme))
                itemView.findViewById<TextView>(R.id.price_type_end).setTextColor(ResourcesCompat.getColor(context.resources, R.color.gray_text_color, context.theme))
                itemView.findViewById<TextView>(R.id.score_type_end).setTextColor(ResourcesCompat.getColor(context.resources, R.color.gray_text_color, context.theme))
            }

            // Thread 2 makes the shared listener call onSaleClick(room, -1, 1). tag_second is not
            // read for thread 2.
            itemView.findViewById<LinearLayout>(R.id.price_type_book_btn).setTag(R.id.tag_first, room)
            itemView.findViewById<LinearLayout>(R.id.price_type_book_btn).setTag(R.id.tag_second, 0)
            itemView.findViewById<LinearLayout>(R.id.price_type_book_btn).setTag(R.id.tag_thread, 2)

            // Guests can tap. A signed-in user needs at least room.score.score points. The
            // warning below appears when points fall short of that score and stock exists.
            itemView.findViewById<LinearLayout>(R.id.price_type_book_btn).setEnabled(room.amount > 0 && room.score.mount > 0 && (user == null || user!!.points >= room.score.score))
            // The background is fixed, because this row never takes the must-pay or guarantee
            // styles that sale rows can leave on a recycled view.
            itemView.findViewById<LinearLayout>(R.id.price_type_book_btn).setBackgroundResource(R.drawable.special_round_btn)
            itemView.findViewById<LinearLayout>(R.id.price_type_book_btn).setOnClickListener(itemClickListener)

            itemView.findViewById<TextView>(R.id.price_btn_up).setBackgroundResource(0)
            // Passes a string resource id, which TextView resolves to text.
            itemView.findViewById<TextView>(R.id.price_btn_up).setText(if (room.amount > 0 && room.score.mount > 0) R.string.label_exchange else R.string.label_room_full)

            // Guests never see the points warning. Members see it only while stock exists.
            if (user != null) {
                if (user!!.points < room.score.score) {
                    itemView.findViewById<TextView>(R.id.room_sale_warning).setVisibility(if (room.amount > 0 && room.score.mount > 0) View.VISIBLE else View.GONE)
                    itemView.findViewById<TextView>(R.id.room_sale_warning).setText(R.string.label_oder_score_unable)
                } else {
                    itemView.findViewById<TextView>(R.id.room_sale_warning).setVisibility(View.GONE)
                }
            } else {
                itemView.findViewById<TextView>(R.id.room_sale_warning).setVisibility(View.GONE)
            }
            // The score suffix is always shown and the money prefix and suffix are always hidden,
            // so a view recycled from a money sale is reset.
            itemView.findViewById<TextView>(R.id.score_type_end).setVisibility(View.VISIBLE)
            itemView.findViewById<TextView>(R.id.price_type_start).setVisibility(View.GONE)
            itemView.findViewById<TextView>(R.id.price_type_end).setVisibility(View.GONE)
        }
    }

    /**
     * Shows the stored error icon and text. The retry button appears only after showError and
     * calls onRetryClick.
     */
    inner class ErrorHolder(view: View) : BaseHolder(view) {
        override fun bind(o: Any?, context: Context) {
            // The values are read at bind time, so a showError call after this row was bound shows
            // up only when it binds again.
            itemView.findViewById<ImageView>(R.id.tip_icon).setImageResource(errorIcon)
            itemView.findViewById<TextView>(R.id.tip_text).setText(errorText)
            // The listener is set even while the button is hidden, so it is ready once
            // retryVisible becomes true.
            itemView.findViewById<Button>(R.id.retry_btn).setVisibility(if (retryVisible) View.VISIBLE else View.GONE)
            itemView.findViewById<Button>(R.id.retry_btn).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    onRetryClick()
                }
            })
        }
    }

    /**
     * The final row. Its click opens NearbyClickListener, which reads the hotel from the row's
     * tag.
     */
    inner class NearbyHolder(view: View) : BaseHolder(view) {
        override fun bind(o: Any?, context: Context) {
            // The coordinate check repeats the one in countItems. A row bound with a null or
            // unplaced hotel gets no new tag or listener.
            val hotel = o as HotelInfo?
            if (hotel != null && hotel.lat > 0 && hotel.lng > 0) {
                // The hotel is stored as a tag for NearbyClickListener rather than passed in
                // directly.
                itemView.setTag(hotel)
                itemView.setOnClickListener(NearbyClickListener(context))
            }
        }
    }

    /**
     * Picks the price entry matching the user's account_level, or the last entry for guests and
     * for unmatched levels. An empty array gives 0. Example: [(2, 300), (5, 280)] gives 280 for
     * level 5 and 280 for a guest or level 3.
     */
    private fun computeMemberPrice(prices: Array<RoomInfo.RoomPrice>): Int {
        var price = 0
        val priceMap = HashMap<Int, RoomInfo.RoomPrice>()

        // When two entries share a level, the later one wins, because put replaces the earlier
        // value.
        for (item in prices) {
            priceMap.put(item.account_level, item)
        }

        // The map is empty only when prices is empty, so the last-entry fallback always has an
        // element to read.
        if (priceMap.size > 0) {
            // The fallback uses array order, not the map, so "last" is the server's final entry
            // whatever its level.
            val p = if (user == null || !priceMap.containsKey(user!!.account_level)) prices[prices.size - 1] else priceMap[user!!.account_level]
            price = p!!.price
        }

        // The result feeds PriceComparator and MemberPriceHolder, so the sort order and the
        // displayed member price always agree.
        return price
    }

    /**
     * Both bind forms do nothing by default. Each holder overrides the one onBindViewHolder calls
     * for its type, and only PriceTypeHolder uses the form with an index.
     */
    abstract class BaseHolder(view: View) : RecyclerView.ViewHolder(view) {
        open fun bind(o: Any?, context: Context) {
        }

        /**
         * Called only for TYPE_SALE_PRICE rows, with an index into the room's sale array in place
         * of an adapter position.
         */
        open fun bind(o: Any?, context: Context, position: Int) {
        }
    }

    /**
     * The view type ids are all distinct, which getItemViewType, onCreateViewHolder and countItems
     * rely on. Only TYPE_SALE_PRICE also takes an index from saleIndexes.
     */
    companion object {
        private var TYPE_HOTEL_INFO = 1
        private var TYPE_NEARBY = 2
        private var TYPE_NORMAL_DATE = 17
        private var TYPE_SPECIAL_DATE = 18
        private var TYPE_ROOM = 33
        private var TYPE_ROOM_DETAIL = 34
        private var TYPE_SCORE_PRICE = 35
        private var TYPE_SALE_PRICE = 36
        private var TYPE_MEMBER_PRICE = 37
        private var TYPE_ERROR = 38
    }
}
