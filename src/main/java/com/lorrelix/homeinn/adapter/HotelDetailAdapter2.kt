/*
 * Turns one hotel record and an optional list of comments into a flat list of RecyclerView rows
 * for a hotel detail screen. setData runs first: it walks the data in a fixed order and fills two
 * maps keyed by adapter position, one with each row's view type and one with its bound object,
 * then stores the row count. RecyclerView then calls getItemViewType to read the type map,
 * onCreateViewHolder to turn that type into a layout and holder, and onBindViewHolder to pass the
 * matching itemData entry to that holder's bind. The mode passed at construction chooses between a
 * hotel-info layout (header, description, services) and a review layout (scores, comment title,
 * comments or an error row). The error row reads the adapter's message, icon, retry flag and
 * retryAction when it binds, so these fields are shared between setData and ErrorHolder.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.content.Intent
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.bumptech.glide.Glide
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.WebViewActivity
import com.lorrelix.homeinn.model.HotelComment as Comment
import com.lorrelix.homeinn.model.HotelInfo
import com.lorrelix.homeinn.model2.Point2
import com.lorrelix.homeinn.util.HotelUtils
import com.lorrelix.homeinn.util.LocalDataStore

class HotelDetailAdapter2 constructor(private val context: Context, ty: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val inflater = LayoutInflater.from(context)

    private var hotelInfo: HotelInfo? = null
    /**
     * setData overwrites this, possibly with null, and null differs from empty: in review mode a
     * null list adds no row under the comment title, while an empty list adds one error row.
     */
    private var comments: ArrayList<Comment>? = ArrayList()
    /**
     * viewTypes and itemData are cleared and refilled together in setData, so both always hold the
     * same keys, running from 0 to itemCount - 1.
     */
    private val viewTypes = HashMap<Int, Int>()
    private val itemData = HashMap<Int, Any?>()
    /**
     * A value of 1 selects the hotel-info rows in setData; any other value selects the score and
     * comment rows.
     */
    private var detailMode = ty
    /**
     * Stays 0 until setData has run, so the list is empty until then.
     */
    private var itemCount = 0
    private var emptyMessage = ""
    /**
     * errorIcon, emptyMessage and retryVisible are read only by ErrorHolder.bind, so a new setData
     * call changes what the error row shows.
     */
    private var errorIcon = R.drawable.no_network_icon
    private var retryVisible = false

    /**
     * Maps service code strings to Point2 values; ServiceHolder uses x as a string resource id and
     * y as a drawable id.
     */
    private val serviceMap = LocalDataStore.getServiceItems()

    /**
     * Runs when the error row's retry button is clicked; it does nothing until the owner assigns a
     * lambda.
     */
    var retryAction: () -> Unit = {}

    /**
     * Every holder built by onCreateViewHolder extends BaseHolder, so the cast holds; itemData is
     * null for split, service-title and error rows, and those holders ignore it.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        (holder as BaseHolder?)?.bind(itemData[position], context)
    }

    /**
     * Any view type it does not know becomes a split row, the same fallback getItemViewType uses;
     * title and comment-title rows share one layout but bind it in different ways.
     */
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        val holder: BaseHolder
        when (viewType) {
            viewTypeHeader -> {
                val headerView = inflater.inflate(R.layout.detail_item_header, parent, false)
                holder = HotelHeaderHolder(headerView)
            }
            viewTypeInfo -> {
                val infoView = inflater.inflate(R.layout.detail_item_info, parent, false)
                holder = HotelInfoHolder(infoView)
            }
            viewTypeService -> {
                val serviceView = inflater.inflate(R.layout.detail_item_service, parent, false)
                holder = ServiceHolder(serviceView)
            }
            viewTypeScore -> {
                val scoreView = inflater.inflate(R.layout.detail_item_score, parent, false)
                holder = ScoreHolder(scoreView)
            }
            viewTypeComment -> {
                val commentView = inflater.inflate(R.layout.item_hotel_common, parent, false)
                holder = CommentHolder(commentView)
            }
            viewTypeError -> {
                val commentView = inflater.inflate(R.layout.item_room_error, parent, false)
                holder = ErrorHolder(commentView)
            }
            viewTypeTitle -> {
                val titleView = inflater.inflate(R.layout.detail_item_title, parent, false)
                holder = TitleHolder(titleView)
            }
            viewTypeCommentTitle -> {
                val commentTitleView = inflater.inflate(R.layout.detail_item_title, parent, false)
                holder = CommentTitleHolder(commentTitleView)
            }
            viewTypeSplit -> {
                val splitView = inflater.inflate(R.layout.item_service_split, parent, false)
                holder = SplitHolder(splitView)
            }
            else -> {
                val splitView = inflater.inflate(R.layout.item_service_split, parent, false)
                holder = SplitHolder(splitView)
            }
        }
        return holder
    }

    /**
     * If hotelInfo is null no rows are built, even when comments are given, and itemCount becomes
     * 0.
     */
    fun setData(hotelInfo: HotelInfo?, comments: ArrayList<Comment>? = null, emptyMessage: String = "", icon: Int = R.drawable.no_network_icon, retryVisible: Boolean = false) {
        this.hotelInfo = hotelInfo
        this.comments = comments
        this.emptyMessage = emptyMessage
        this.errorIcon = icon
        this.retryVisible = retryVisible
        viewTypes.clear()
        itemData.clear()
        // Starting at -1 lets each ++pos give the next free position starting from 0, and
        // afterwards pos is the index of the last row added.
        var pos = -1
        if (hotelInfo != null) {
            if (detailMode == 1) {
                viewTypes[++pos] = viewTypeHeader
                itemData[pos] = hotelInfo
                viewTypes[++pos] = viewTypeInfo
                itemData[pos] = hotelInfo
                //服务
                val service = hotelInfo.service
                if (!service.isNullOrEmpty()) {
                    // Trailing empty pieces are dropped but inner ones stay, so "a,b,," gives
                    // ["a","b"] and "a,,b" gives ["a","","b"]; an input of only commas leaves
                    // nothing, which is why the next check is needed.
                    val serviceSplit = service.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    if (serviceSplit.isNotEmpty()) {
                        viewTypes[++pos] = viewTypeSplit
                        itemData[pos] = null
                        viewTypes[++pos] = viewTypeTitle
                        itemData[pos] = null
                        // This is the number of rows of three needed to hold every code, rounded
                        // up: 7 codes give 7 / 3 + 1 = 3 rows.
                        val maxRow = if (serviceSplit.size % 3 == 0) (serviceSplit.size / 3) else (serviceSplit.size / 3 + 1)
                        for (i in 0 until maxRow) {
                            // Takes the codes at positions i*3 to i*3+2 that exist; with 7 codes,
                            // row 2 keeps only position 6 and gets a one-element array.
                            val array = (0..2).filter {
                                i * 3 + it < serviceSplit.size
                            }.fold(arrayOf<String>()) { a, b ->
                                a.plus(serviceSplit[i * 3 + b])
                            }
                            viewTypes[++pos] = viewTypeService
                            itemData[pos] = array
                        }
                    }
                }
            } else {
                // Review mode always adds the score, split and comment-title rows, so it has at
                // least three rows.
                viewTypes[++pos] = viewTypeScore
                itemData[pos] = hotelInfo
                //split
                viewTypes[++pos] = viewTypeSplit
                itemData[pos] = null
                viewTypes[++pos] = viewTypeCommentTitle
                itemData[pos] = hotelInfo
                // The error row is added only for a list that is empty but not null.
                if (comments == null || comments.isEmpty()) {
                    if (comments != null) {
                        viewTypes[++pos] = viewTypeError
                        itemData[pos] = null
                    }
                } else {
                    for (info in comments!!) {
                        ++pos
                        viewTypes[pos] = viewTypeComment
                        itemData[pos] = info
                    }
                }
            }
        }
        // If pos is still -1, no rows were added.
        itemCount = if (pos < 0) 0 else pos + 1
        // All rows are rebound, because positions can move between calls.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return itemCount
    }

    /**
     * A position missing from the map reads as a split row.
     */
    override fun getItemViewType(position: Int): Int {
        viewTypes[position]?.let {
            return it
        }
        return viewTypeSplit
    }

    /**
     * The default bind does nothing; every holder in this adapter overrides it.
     */
    abstract class BaseHolder(view: View) : RecyclerView.ViewHolder(view) {
        open fun bind(data: Any?, context: Context) {

        }
    }

    inner class HotelHeaderHolder(view: View) : BaseHolder(view) {
        override fun bind(data: Any?, context: Context) {
            // setData puts the HotelInfo itself at header and info positions, so this cast
            // matches.
            val hotelInfo = data as HotelInfo
            // If no brand icon is found the image is hidden instead of loaded.
            val brandIcon = LocalDataStore.getBrandIcon(context, hotelInfo.brand)
            if (brandIcon != null) {
                itemView.findViewById<ImageView>(R.id.detail_hotel_icon).visibility = View.VISIBLE
                Glide.with(context).load(brandIcon).into(itemView.findViewById<ImageView>(R.id.detail_hotel_icon))
            } else itemView.findViewById<ImageView>(R.id.detail_hotel_icon).visibility = View.GONE
        }
    }

    inner class HotelInfoHolder(view: View) : BaseHolder(view) {
        override fun bind(data: Any?, context: Context) {
            val hotelInfo = data as HotelInfo
            itemView.findViewById<TextView>(R.id.detail_hotel_des).text = hotelInfo.desp
            // A null description hides the text view; an empty one stays visible.
            itemView.findViewById<TextView>(R.id.detail_hotel_des).visibility = if (hotelInfo.desp != null) View.VISIBLE else View.GONE
            // collapse the description to four lines once it is laid out
            itemView.findViewById<TextView>(R.id.detail_hotel_des).viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                private val textView = itemView.findViewById<TextView>(R.id.detail_hotel_des)
                private val controlView = itemView.findViewById<LinearLayout>(R.id.detail_expand_layout)
                // Each bind adds a new listener, and this flag together with the self-removal
                // below means each listener measures only once.
                private var measured = false

                // lineCount is only known after layout, which is why the check runs just before
                // drawing; returning true lets that drawing go on.
                override fun onPreDraw(): Boolean {
                    if (!measured) {
                        measured = true
                        textView.viewTreeObserver.removeOnPreDrawListener(this)
                        // Text longer than four lines is clamped and the expand control shown; the
                        // else branch clears the limit, so a recycled view that was clamped before
                        // is reset.
                        if (textView.lineCount > 4) {
                            textView.maxLines = 4
                            controlView.visibility = View.VISIBLE
                        } else {
                            textView.maxLines = Integer.MAX_VALUE
                            controlView.visibility = View.GONE
                        }
                    }
                    return true
                }

            })
            // Expanding removes the line limit and hides the control that was clicked, so it works
            // only once per bind.
            itemView.findViewById<LinearLayout>(R.id.detail_expand_layout).setOnClickListener {
                itemView.findViewById<TextView>(R.id.detail_hotel_des).maxLines = Integer.MAX_VALUE
                it.visibility = View.GONE
            }
            itemView.findViewById<TextView>(R.id.detail_hotel_tell).text = hotelInfo.tel
            itemView.findViewById<TextView>(R.id.detail_hotel_tell).visibility = if (hotelInfo.tel.isNullOrEmpty()) View.GONE else View.VISIBLE
            itemView.findViewById<TextView>(R.id.detail_hotel_tell).visibility = if (hotelInfo.tel.isNullOrEmpty()) View.GONE else View.VISIBLE

            // Each message becomes a "name:content" line and the substring removes the last
            // newline, so two messages give "A:x\nB:y"; an empty list shows the placeholder
            // string.
            val msgs: String = if (hotelInfo.hotel_msg.isEmpty()) context.getString(R.string.label_no_content) else {
                val sb = hotelInfo.hotel_msg
                        .fold(StringBuilder(), { acc, hotelMsg ->
                            return@fold acc.append(hotelMsg.name).append(":").append(hotelMsg.content).append("\n")
                        })
                sb.substring(0, sb.length - 1)
            }
            itemView.findViewById<TextView>(R.id.detail_hotel_special).text = msgs
            itemView.findViewById<TextView>(R.id.detail_hotel_special).visibility = if (msgs.isNullOrEmpty()) View.GONE else View.VISIBLE
            itemView.findViewById<TextView>(R.id.detail_hotel_special_tag).visibility = if (msgs.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
    }

    /**
     * Shows a fixed heading in the normal text color and always hides the side button that the
     * shared layout contains.
     */
    inner class TitleHolder(view: View) : BaseHolder(view) {
        override fun bind(data: Any?, context: Context) {
            itemView.findViewById<TextView>(R.id.detail_item_title).setTextColor(ResourcesCompat.getColor(context.resources, R.color.normal_text_color, context.theme))
            itemView.findViewById<TextView>(R.id.detail_item_title).text = "服务及设施"
            itemView.findViewById<TextView>(R.id.detail_item_title_btn).visibility = View.GONE
        }
    }

    inner class ServiceHolder(view: View) : BaseHolder(view) {
        override fun bind(data: Any?, context: Context) {
            // setData stores each service row as an array of one to three codes.
            with(data as Array<String>) {
                // All three slots are bound each time, so slots past the array's end or with
                // unknown or empty codes are hidden and keep no stale icon from a recycled view.
                for (i in 0..2) {
                    if (i < this.size) {
                        if (this[i].isNullOrEmpty() || serviceMap[this[i]] == null) {
                            bindService(null, i)
                        } else {
                            bindService(serviceMap[this[i]], i)
                        }
                    } else {
                        bindService(null, i)
                    }
                }
            }
        }

        /**
         * Indexes 0 and 1 fill slots 1 and 2, and any other index fills slot 3; INVISIBLE keeps
         * the empty slot's space so the columns stay lined up.
         */
        private fun bindService(point: Point2?, index: Int) {
            when (index) {

                0 -> {
                    if (point != null) {
                        itemView.findViewById<ImageView>(R.id.service_icon_1).visibility = View.VISIBLE
                        itemView.findViewById<TextView>(R.id.service_title_1).visibility = View.VISIBLE
                        itemView.findViewById<ImageView>(R.id.service_icon_1).setImageResource(point.y)
                        itemView.findViewById<TextView>(R.id.service_title_1).setText(point.x)
                    } else {
                        itemView.findViewById<ImageView>(R.id.service_icon_1).visibility = View.INVISIBLE
                        itemView.findViewById<TextView>(R.id.service_title_1).visibility = View.INVISIBLE
                    }
                }

                1 -> {
                    if (point != null) {
                        itemView.findViewById<ImageView>(R.id.service_icon_2).visibility = View.VISIBLE
                        itemView.findViewById<TextView>(R.id.service_title_2).visibility = View.VISIBLE
                        itemView.findViewById<ImageView>(R.id.service_icon_2).setImageResource(point.y)
                        itemView.findViewById<TextView>(R.id.service_title_2).setText(point.x)
                    } else {
                        itemView.findViewById<ImageView>(R.id.service_icon_2).visibility = View.INVISIBLE
                        itemView.findViewById<TextView>(R.id.service_title_2).visibility = View.INVISIBLE
                    }
                }

                else -> {
                    if (point != null) {
                        itemView.findViewById<ImageView>(R.id.service_icon_3).visibility = View.VISIBLE
                        itemView.findViewById<TextView>(R.id.service_title_3).visibility = View.VISIBLE
                        itemView.findViewById<ImageView>(R.id.service_icon_3).setImageResource(point.y)
                        itemView.findViewById<TextView>(R.id.service_title_3).setText(point.x)
                    } else {
                        itemView.findViewById<ImageView>(R.id.service_icon_3).visibility = View.INVISIBLE
                        itemView.findViewById<TextView>(R.id.service_title_3).visibility = View.INVISIBLE
                    }
                }

            }
        }
    }

    inner class ScoreHolder(view: View) : BaseHolder(view) {
        override fun bind(data: Any?, context: Context) {
            // Fills the overall score and four sub-scores from the HotelInfo that setData placed
            // at the score position.
            data as HotelInfo
            itemView.findViewById<TextView>(R.id.info_hotel_sum_score).text = data.sum_avg.toString()
            // The bar shows the average scaled by 10 with the fraction cut off, so an average of
            // 4.5 sets progress to 45.
            itemView.findViewById<ProgressBar>(R.id.score_progress).progress = (data.sum_avg * 10).toInt()
            itemView.findViewById<TextView>(R.id.score_value_1).text = data.shower_grade_avg.toString()
            itemView.findViewById<TextView>(R.id.score_value_2).text = data.sleep_grade_avg.toString()
            itemView.findViewById<TextView>(R.id.score_value_3).text = data.clean_grade_avg.toString()
            itemView.findViewById<TextView>(R.id.score_value_4).text = data.service_grade_avg.toString()
        }
    }

    inner class CommentTitleHolder(view: View) : BaseHolder(view) {
        override fun bind(data: Any?, context: Context) {
            data as HotelInfo
            itemView.findViewById<TextView>(R.id.detail_item_title).setTextColor(ResourcesCompat.getColor(context.resources, R.color.dark_gray_text_color, context.theme))
            itemView.findViewById<TextView>(R.id.detail_item_title).text = "用户评论"
            // The link button is shown only when comment_url has a value; clicking it opens
            // WebViewActivity and passes a title, show_more=false and that URL as extras.
            if (data.comment_url.isNullOrEmpty()) itemView.findViewById<TextView>(R.id.detail_item_title_btn).visibility = View.GONE else {
                itemView.findViewById<TextView>(R.id.detail_item_title_btn).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.detail_item_title_btn).setTextColor(ResourcesCompat.getColor(context.resources, R.color.normal_text_color, context.theme))
                itemView.findViewById<TextView>(R.id.detail_item_title_btn).text = "第三方评论"
                itemView.findViewById<TextView>(R.id.detail_item_title_btn).setOnClickListener {
                    val intent = Intent(context, WebViewActivity::class.java)
                    intent.putExtra("web_title", context.getString(R.string.label_third_common))
                    intent.putExtra("show_more", false)
                    intent.putExtra("url_data", data.comment_url)
                    context.startActivity(intent)
                }
            }
        }

    }

    inner class CommentHolder(view: View) : BaseHolder(view) {
        override fun bind(data: Any?, context: Context) {
            // Shows one comment's content, grade, an optional reply and a date; the reply text is
            // put into a format string resource and rendered through HotelUtils.fromHtml.
            val comment = data as Comment
            itemView.findViewById<TextView>(R.id.common_content).text = comment.content
            itemView.findViewById<TextView>(R.id.common_score).text = comment.grade
            if (comment.reply.isNullOrEmpty()) {
                itemView.findViewById<TextView>(R.id.common_replay).visibility = View.GONE
                // The separator is visible in both branches; only the reply text depends on
                // whether a reply exists.
                itemView.findViewById<View>(R.id.replay_split).visibility = View.VISIBLE
            } else {
                itemView.findViewById<TextView>(R.id.common_replay).visibility = View.VISIBLE
                itemView.findViewById<View>(R.id.replay_split).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.common_replay).text = HotelUtils.fromHtml(String.format(context.getString(R.string.common_replay_format), comment.reply))
            }
            // Keeps the first 10 characters of created_at, so it needs at least 10 characters; a
            // null value leaves the text empty.
            itemView.findViewById<TextView>(R.id.common_date).text = comment.created_at?.substring(0, 10)
        }
    }

    inner class ErrorHolder(view: View) : BaseHolder(view) {
        override fun bind(data: Any?, context: Context) {
            // The icon, message and retry flag come from the latest setData call, read at bind
            // time.
            itemView.findViewById<ImageView>(R.id.tip_icon).setImageResource(errorIcon)
            itemView.findViewById<TextView>(R.id.tip_text).text = emptyMessage
            itemView.findViewById<Button>(R.id.retry_btn).visibility = if (retryVisible) View.VISIBLE else View.GONE
            // The lambda is looked up when the click happens, so a retryAction assigned after
            // binding still runs.
            itemView.findViewById<Button>(R.id.retry_btn).setOnClickListener {
                retryAction()
            }
        }
    }

    inner class SplitHolder(view: View) : BaseHolder(view) {
        override fun bind(data: Any?, context: Context) {
            // Of the layout's three separator views, only the normal one is shown.
            itemView.findViewById<View>(R.id.split_normal).visibility = View.VISIBLE
            itemView.findViewById<View>(R.id.split_white).visibility = View.GONE
            itemView.findViewById<View>(R.id.split_shadow).visibility = View.GONE
        }
    }

    /**
     * These values serve as RecyclerView view types, so each must differ from the others for
     * onCreateViewHolder to tell the rows apart.
     */
    companion object {
        private var viewTypeHeader = 0x0301
        private var viewTypeInfo = 0x0302
        private var viewTypeService = 0x0304
        private var viewTypeTitle = 0x0309
        private var viewTypeCommentTitle = 0x0402
        private var viewTypeScore = 0x0401

        private var viewTypeComment = 0x0403
        private var viewTypeError = 0x0406

        private var viewTypeSplit = 0x0504
    }

}
