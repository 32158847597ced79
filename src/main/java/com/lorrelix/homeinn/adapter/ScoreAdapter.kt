/*
 * Shows a scrolling screen whose first row holds three point totals from the stored member data
 * and whose other rows lay out services as tiles. setItems groups the given services by their
 * sequence value and passes the groups to buildRows. buildRows walks them in ascending sequence
 * order and fills two position-keyed maps: viewTypes, which getItemViewType and onCreateViewHolder
 * use to pick a holder and layout, and items, which onBindViewHolder hands to that holder. A
 * group's display_type decides its row kind and how many services share a row, and an optional
 * title row comes before the group. Tapping a service tile passes that service to the
 * constructor's listener, and tapping a header total opens the score detail screen.
 */
package com.lorrelix.homeinn.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.UserScoreDetailActivity
import com.lorrelix.homeinn.model.MemberInfo
import com.lorrelix.homeinn.model.Service
import com.lorrelix.homeinn.util.AppPreferences

/**
 * The context must be an Activity, because init reads the display from it and every service holder
 * casts it; any other Context fails with a ClassCastException. listener receives the Service whose
 * tile was tapped.
 */
class ScoreAdapter(private val context: Context, private val listener: (Service) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val inflater = LayoutInflater.from(context)
    /**
     * Row kind for each adapter position, rebuilt by buildRows. A position missing here yields -1
     * from getItemViewType, and onCreateViewHolder turns that into the split layout.
     */
    private val viewTypes = HashMap<Int, Int>()
    /**
     * Row data for each position: null for the header, a group name String for a title row, one
     * Service for a large row, or an Array of Service for the other tile rows. Each holder casts
     * to the shape it expects, so this map must stay in step with viewTypes.
     */
    private val items = HashMap<Int, Any?>()
    /**
     * Number of rows, set only by setItems from the result of buildRows; it stays 0 until the
     * first setItems call.
     */
    private var itemCount = 0
    /**
     * Filled in init with the screen width and density that size the tiles.
     */
    private val metrics = DisplayMetrics()
    /**
     * Read once when the adapter is built, so the header shows the values as they were at that
     * moment; a null result makes all three totals show 0.
     */
    private var scoreInfo: MemberInfo? = AppPreferences.getUserData()



    /**
     * Height rules computed in init. Each instance is assigned to every row of its kind, so
     * changing one changes all of those rows; the mid instance serves both the normal and the
     * middle rows.
     */
    private val midLayoutParams: FrameLayout.LayoutParams
    private val largeLayoutParams: FrameLayout.LayoutParams
    private val minLayoutParams: FrameLayout.LayoutParams

    companion object {
        /**
         * Row kind codes returned by getItemViewType and matched in onCreateViewHolder; only their
         * distinctness matters.
         */
        private const val HEADER_TYPE = 0x301
        private const val GROUP_TITLE_TYPE = 0x400
        private const val MIN_TYPE = 0x410
        private const val NORMAL_TYPE = 0x420
        private const val LARGE_TYPE = 0x430
        private const val MIDDLE_TYPE = 0x440
        private const val SPLIT_TYPE = 0x404
        /**
         * Ratios that turn a tile width into a height in init; integer arithmetic truncates after
         * each step.
         */
        private const val midWidthNumerator = 17
        private const val midWidthDenominator = 28
        private const val largeHeightNumerator = 24
        private const val largeHeightDenominator = 58
    }


    init {

        (context as Activity).windowManager.defaultDisplay.getMetrics(metrics)

        // Converts the dp margins to pixels and rounds to the nearest pixel by adding 0.5 before
        // truncating.
        val minMargin = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, metrics) + 0.5f).toInt()
        val midMargin = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40f, metrics) + 0.5f).toInt()
        val largeMargin = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, metrics) + 0.5f).toInt()

        // Example at 1080 px wide and density 3: min is (1080 - 150) / 3 = 310, mid is (1080 -
        // 120) / 2 * 17 / 28 = 291, and large is (1080 - 90) * 24 / 58 = 409.
        minLayoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (metrics.widthPixels - minMargin) / 3)
        midLayoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                (metrics.widthPixels - midMargin) / 2 * midWidthNumerator / midWidthDenominator)
        largeLayoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                (metrics.widthPixels - largeMargin) * largeHeightNumerator / largeHeightDenominator)
    }

    /**
     * Common base that lets onBindViewHolder bind any row without knowing its kind. The default
     * bind does nothing, which the split row relies on.
     */
    abstract class BaseHolder(view: View) : RecyclerView.ViewHolder(view) {
        open fun bind(o: Any?, context: Context) {

        }
    }

    /**
     * Every holder made by onCreateViewHolder extends BaseHolder, so the cast holds.
     * items[position] is null for the header and for any position buildRows did not fill.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {


        (holder as BaseHolder).bind(items[position], context)
    }

    inner class ScoreHeaderHolder(view: View) : BaseHolder(view) {

        override fun bind(o: Any?, context: Context) {

            // Each total shows "0" when the member data or that field is null.
            itemView.findViewById<TextView>(R.id.score_a_value).text = scoreInfo?.points?.toString() ?: "0"
            itemView.findViewById<TextView>(R.id.score_b_value).text = scoreInfo?.B_points?.toString() ?: "0"
            itemView.findViewById<TextView>(R.id.score_c_value).text = scoreInfo?.carbon_points?.toString() ?: "0"

            // Each total logs a score_detail analytics event and opens the detail screen, using
            // the same letter both as the event's type value and as the Intent's type extra.
            itemView.findViewById<LinearLayout>(R.id.layout_score_a).setOnClickListener {
                MobclickAgent.onEvent(context, "score_detail", HashMap<String, String>().apply {
                    put("type", "a")
                })

                context.startActivity(Intent(context, UserScoreDetailActivity::class.java).putExtra("type", "a"))
            }
            itemView.findViewById<LinearLayout>(R.id.layout_score_b).setOnClickListener {
                MobclickAgent.onEvent(context, "score_detail", HashMap<String, String>().apply {
                    put("type", "b")
                })
                context.startActivity(Intent(context, UserScoreDetailActivity::class.java).putExtra("type", "b"))
            }
            itemView.findViewById<LinearLayout>(R.id.layout_score_c).setOnClickListener {
                MobclickAgent.onEvent(context, "score_detail", HashMap<String, String>().apply {
                    put("type", "c")
                })
                context.startActivity(Intent(context, UserScoreDetailActivity::class.java).putExtra("type", "c"))
            }
        }
    }

    inner class ServiceTitleHolder(view: View) : BaseHolder(view) {
        override fun bind(o: Any?, context: Context) {
            // A null title clears the text instead of leaving the text from a recycled row.
            val title = o as String?
            itemView.findViewById<TextView>(R.id.service_title).text = title ?: ""
        }
    }

    /**
     * Row of up to three small tiles. buildRows never stores an empty array for this kind, so
     * list[0] is always present.
     */
    inner class MinServiceHolder(view: View) : BaseHolder(view) {

        override fun bind(o: Any?, context: Context) {
            val list: Array<Service>? = o as Array<Service>?
            val activity = context as Activity
            // Replaces the inflated height with the one computed in init.
            itemView.findViewById<LinearLayout>(R.id.min_service_layout).layoutParams = minLayoutParams
            if (list != null) {

                list[0].let {
                    // Image loads are skipped once the activity is finishing, which leaves the
                    // previous image in place.
                    if (!activity.isFinishing) {
                        Glide.with(activity).load(it.icon)
                                .into(itemView.findViewById<ImageView>(R.id.min_tab_left_image))
                    }
                    // The Service comes from the tapped view's tag, so a recycled tile always
                    // reports the service it was last bound to.
                    itemView.findViewById<FrameLayout>(R.id.min_tab_left).tag = it
                    itemView.findViewById<FrameLayout>(R.id.min_tab_left).setOnClickListener { v ->
                        (v.tag as Service?)?.apply {
                            listener(this)
                        }
                    }
                }

                // The middle and right slots are shown only when the row has enough services.
                // Otherwise they become INVISIBLE, which keeps their space in the layout, and they
                // lose their click listener.
                if (2 <= list.size) {
                    itemView.findViewById<FrameLayout>(R.id.min_tab_mid).visibility = View.VISIBLE
                    list[1].let {
                        if (!activity.isFinishing) {
                            Glide.with(activity).load(it.icon)
                                    .into(itemView.findViewById<ImageView>(R.id.min_tab_mid_image))
                        }
                        itemView.findViewById<FrameLayout>(R.id.min_tab_mid).tag = it
                        itemView.findViewById<FrameLayout>(R.id.min_tab_mid).setOnClickListener { v ->
                            (v.tag as Service?)?.apply {
                                listener(this)
                            }
                        }
                    }
                } else {

                    itemView.findViewById<FrameLayout>(R.id.min_tab_mid).visibility = View.INVISIBLE
                    itemView.findViewById<FrameLayout>(R.id.min_tab_mid).setOnClickListener(null)
                }

                if (3 <= list.size) {
                    itemView.findViewById<FrameLayout>(R.id.min_tab_right).visibility = View.VISIBLE
                    list[2].let {
                        if (!activity.isFinishing) {
                            Glide.with(activity).load(it.icon)
                                    .into(itemView.findViewById<ImageView>(R.id.min_tab_right_image))
                        }
                        itemView.findViewById<FrameLayout>(R.id.min_tab_right).tag = it
                        itemView.findViewById<FrameLayout>(R.id.min_tab_right).setOnClickListener { v ->
                            (v.tag as Service?)?.apply {
                                listener(this)
                            }
                        }
                    }
                } else {
                    itemView.findViewById<FrameLayout>(R.id.min_tab_right).visibility = View.INVISIBLE
                    itemView.findViewById<FrameLayout>(R.id.min_tab_right).setOnClickListener(null)
                }
            }
        }
    }

    /**
     * Row of one or two cards at the mid height. When the row has one service, the right card is
     * hidden and its tag cleared.
     */
    inner class MidServiceHolder(view: View) : BaseHolder(view) {
        override fun bind(o: Any?, context: Context) {
            val list: Array<Service>? = o as Array<Service>?
            val activity = context as Activity
            itemView.findViewById<LinearLayout>(R.id.mid_service_layout).layoutParams = midLayoutParams
            if (list != null) {
                list[0].let {
                    if (!activity.isFinishing) {
                        Glide.with(activity).load(it.icon)
                                .into(itemView.findViewById<ImageView>(R.id.min_tab_left_image))
                    }
                    itemView.findViewById<CardView>(R.id.mid_tab_left).tag = it
                    itemView.findViewById<CardView>(R.id.mid_tab_left).setOnClickListener { v ->
                        (v.tag as Service?)?.apply {
                            listener(this)
                        }
                    }
                }
                if (2 <= list.size) {
                    itemView.findViewById<CardView>(R.id.mid_tab_right).visibility = View.VISIBLE
                    list[1].let {
                        if (!activity.isFinishing) {
                            Glide.with(activity).load(it.icon)
                                    .into(itemView.findViewById<ImageView>(R.id.mid_tab_right_image))
                        }
                        itemView.findViewById<CardView>(R.id.mid_tab_right).tag = it
                        itemView.findViewById<CardView>(R.id.mid_tab_right).setOnClickListener { v ->
                            (v.tag as Service?)?.apply {
                                listener(this)
                            }
                        }
                    }
                } else {
                    itemView.findViewById<CardView>(R.id.mid_tab_right).visibility = View.INVISIBLE
                    itemView.findViewById<CardView>(R.id.mid_tab_right).tag = null
                    itemView.findViewById<CardView>(R.id.mid_tab_right).setOnClickListener(null)
                }
            }
        }
    }

    /**
     * Same two-card pattern as the middle row, also at the mid height. Each card's name text is
     * filled in but kept GONE.
     */
    inner class NormalServiceHolder(view: View) : BaseHolder(view) {
        override fun bind(o: Any?, context: Context) {
            val list: Array<Service>? = o as Array<Service>?
            val activity = context as Activity
            itemView.findViewById<LinearLayout>(R.id.nor_service_layout).layoutParams = midLayoutParams
            if (list != null) {
                list[0].let {
                    if (!activity.isFinishing) {
                        Glide.with(activity).load(it.icon)
                                .into(itemView.findViewById<ImageView>(R.id.nor_tab_left_image))
                    }
                    itemView.findViewById<TextView>(R.id.nor_tab_left_text).text = it.name
                    itemView.findViewById<TextView>(R.id.nor_tab_left_text).visibility = View.GONE
                    itemView.findViewById<CardView>(R.id.nor_tab_left).tag = it
                    itemView.findViewById<CardView>(R.id.nor_tab_left).setOnClickListener { v ->
                        (v.tag as Service?)?.apply {
                            listener(this)
                        }
                    }
                }
                if (2 <= list.size) {
                    itemView.findViewById<CardView>(R.id.nor_tab_right).visibility = View.VISIBLE
                    list[1].let {
                        if (!activity.isFinishing) {
                            Glide.with(activity).load(it.icon)
                                    .into(itemView.findViewById<ImageView>(R.id.nor_tab_right_image))
                        }
                        itemView.findViewById<TextView>(R.id.nor_tab_right_text).text = it.name
                        itemView.findViewById<TextView>(R.id.nor_tab_right_text).visibility = View.GONE
                        itemView.findViewById<CardView>(R.id.nor_tab_right).tag = it
                        itemView.findViewById<CardView>(R.id.nor_tab_right).setOnClickListener { v ->
                            (v.tag as Service?)?.apply {
                                listener(this)
                            }
                        }
                    }
                } else {
                    itemView.findViewById<CardView>(R.id.nor_tab_right).visibility = View.INVISIBLE
                    // Keeps the hidden card's text GONE even if a recycled row had changed it.
                    itemView.findViewById<TextView>(R.id.nor_tab_right_text).visibility = View.GONE
                    itemView.findViewById<CardView>(R.id.nor_tab_right).tag = null
                    itemView.findViewById<CardView>(R.id.nor_tab_right).setOnClickListener(null)
                }
            }
        }
    }

    /**
     * Binds a single Service rather than an array, matching what buildRows stores for display type
     * L. A null item leaves the view as it was.
     */
    inner class LargeServiceHolder(view: View) : BaseHolder(view) {
        override fun bind(o: Any?, context: Context) {
            val it: Service? = o as Service?
            val activity = context as Activity
            itemView.findViewById<CardView>(R.id.lar_tab_layout).layoutParams = largeLayoutParams

            if (it != null) {
                if (!activity.isFinishing) {
                    Glide.with(activity).load(it.icon)
                            .into(itemView.findViewById<ImageView>(R.id.lar_tab_image))
                }
                itemView.findViewById<CardView>(R.id.lar_tab_layout).tag = it
                itemView.findViewById<CardView>(R.id.lar_tab_layout).setOnClickListener { v ->
                    (v.tag as Service?)?.apply {
                        listener(this)
                    }
                }
            }
        }
    }


    /**
     * Holder for any view type not matched in onCreateViewHolder. It keeps the base bind, so its
     * layout stays as inflated.
     */
    inner class SplitServiceHolder(view: View) : BaseHolder(view)

    /**
     * Maps each view type to its layout. Anything else, including the -1 from getItemViewType,
     * gets the split layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when {
            viewType == HEADER_TYPE -> ScoreHeaderHolder(inflater.inflate(R.layout.score_item_header, parent, false))
            viewType == GROUP_TITLE_TYPE -> ServiceTitleHolder(inflater.inflate(R.layout.item_service_title, parent, false))
            viewType == MIN_TYPE -> MinServiceHolder(inflater.inflate(R.layout.item_service_min, parent, false))
            viewType == MIDDLE_TYPE -> MidServiceHolder(inflater.inflate(R.layout.item_service_middle, parent, false))
            viewType == LARGE_TYPE -> LargeServiceHolder(inflater.inflate(R.layout.item_service_large, parent, false))
            viewType == NORMAL_TYPE -> NormalServiceHolder(inflater.inflate(R.layout.item_service_normal, parent, false))
            else -> SplitServiceHolder(inflater.inflate(R.layout.item_service_split, parent, false))
        }

    }

    /**
     * Null input counts as empty, which still leaves the header row. Every element must be
     * non-null or the !! throws. Services are grouped by sequence and keep their input order
     * inside each group: for sequences 2, 1, 2 the map becomes 1 -> [second] and 2 -> [first,
     * third].
     */
    fun setItems(bqs: Array<out Service?>?) {
        val _bqs = bqs ?: arrayOf()
        val _map = HashMap<Int, Array<Service>>()
        _bqs.forEach {
            _map[it!!.sequence] = _map[it.sequence]?.plus(it) ?: arrayOf(it)
        }
        itemCount = buildRows(_map)

        // Full refresh, since any position may now hold a different kind of row.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return itemCount
    }


    /**
     * Positions beyond what buildRows filled return -1.
     */
    override fun getItemViewType(position: Int): Int {
        return viewTypes[position] ?: -1
    }

    /**
     * Rebuilds both maps from scratch. Positions count up from 0 with no gaps and the header
     * always sits at 0, so the result is at least 1.
     */
    private fun buildRows(bqs: HashMap<Int, Array<Service>>): Int {
        var count = -1

        viewTypes.clear()
        items.clear()

        viewTypes[++count] = HEADER_TYPE
        items[count] = null

        // Groups are laid out in ascending sequence order, whatever the input order.
        val sortedList = bqs.keys.sorted()
        sortedList.forEach {
            val sortArray = bqs[it]
            val dt = sortArray?.firstOrNull()
            // The group's title and layout come from its first service.
            sortArray?.takeIf { dt != null }?.apply {
                // A title row is added only when the first service has both a non-empty group_name
                // and a non-empty display_type. A non-empty display_type other than S, M, L or A
                // therefore gives a title with no rows under it.
                if (dt!!.group_name.isNullOrEmpty().not() && dt.display_type.isNullOrEmpty().not()) {//如果是分组
                    viewTypes[++count] = GROUP_TITLE_TYPE
                    items[count] = dt?.group_name
                }
                val arrayLen = sortArray.size
                when (dt?.display_type) {
                    "S" -> {
                        // The row count is the ceiling of arrayLen / 3; for example, 7 services
                        // give 7 / 3 + 1 = 3 rows.
                        for (index in 0 until if (arrayLen % 3 == 0) arrayLen / 3 else arrayLen / 3 + 1) {
                            viewTypes[++count] = MIN_TYPE
                            val range = index * 3..index * 3 + 3
                            items[count] = range.filter { it < sortArray.size }.map { sortArray[it] }.toTypedArray<Service>()
                        }
                    }
                    "M" -> {
                        // The row count is the ceiling of arrayLen / 2; 5 services give 3 rows,
                        // and each is bound by NormalServiceHolder.
                        for (index in 0 until if (arrayLen % 2 == 0) arrayLen / 2 else arrayLen / 2 + 1) {
                            viewTypes[++count] = NORMAL_TYPE
                            val range = index * 2..index * 2 + 2
                            items[count] = range.filter { it < sortArray.size }.map { sortArray[it] }.toTypedArray<Service>()
                        }
                    }
                    "L" -> {
                        // Each service gets its own row, and the item is the Service itself, not
                        // an array.
                        for (index in 0 until arrayLen) {
                            viewTypes[++count] = LARGE_TYPE
                            items[count] = sortArray[index]
                        }
                    }
                    "A" -> {
                        // Same row count as M, but the rows are bound by MidServiceHolder.
                        for (index in 0 until if (arrayLen % 2 == 0) arrayLen / 2 else arrayLen / 2 + 1) {
                            viewTypes[++count] = MIDDLE_TYPE
                            val range = index * 2..index * 2 + 2
                            items[count] = range.filter { it < sortArray.size }.map { sortArray[it] }.toTypedArray<Service>()
                        }

                    }
                }
            }
        }
        // count is the last position filled, so adding one gives the number of rows.
        return if (count < 0) 0 else count + 1
    }


}
